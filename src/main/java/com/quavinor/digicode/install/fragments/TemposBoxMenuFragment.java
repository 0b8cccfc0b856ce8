/*
 * Supplies the timer configuration entry of a box menu: it sets the icon and two labels, and a tap
 * opens BoxTemposActivity for the current device. The reference, address and work mode come from
 * the host activity, which must be a BoxCommon or the casts throw ClassCastException.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxTemposActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.R;

public class TemposBoxMenuFragment extends BoxMenuFragment{

    @Override
    protected void assignImageButtonAndLabels(View view) {
        ImageButton iButton = view.findViewById(R.id.ibBoxMenuIcon);
        if (null != iButton){
            iButton.setImageResource(R.drawable.boxmenu_1);
            iButton.setOnClickListener(v -> {

                // In connected mode a tap returns early unless the BLE connector is authenticated;
                // other modes skip the check.
                if ((((BoxCommon) getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected) ) {
                    if (!((BoxCommon) getActivity()).getCommonBleConnector().isAuthenticated()) {
                        return;
                    }
                }

                // Unlike the relay entry, no relay number is added, so BoxTemposActivity gets only
                // the three device extras.
                Intent intent = new Intent(getActivity(), BoxTemposActivity.class);
                intent.putExtra("reference", ((BoxCommon) getActivity()).getDeviceReference());
                intent.putExtra("address", ((BoxCommon) getActivity()).getDeviceAddress());
                intent.putExtra("workMode", ((BoxCommon) getActivity()).getWorkMode());
                getActivity().startActivity(intent);
                // Called after startActivity so the slide animation applies to this transition.
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            });
        }
        TextView tvLabel1 = view.findViewById(R.id.tvBoxMenuLabel1);
        if (null != tvLabel1){
            tvLabel1.setText(R.string.timer);
        }

        TextView tvLabel2 = view.findViewById(R.id.tvBoxMenuLabel2);
        if (null != tvLabel2){
            tvLabel2.setText(R.string.configuration);
        }

    }

}
