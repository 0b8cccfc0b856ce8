/*
 * Supplies the users entry of a box menu: it sets the icon and one label, hides the second label,
 * and a tap opens BoxUsersActivity for the current device. The device reference, address and work
 * mode come from the host activity, which must be a BoxCommon or the casts throw
 * ClassCastException. In connected mode the tap is ignored until the BLE connector is
 * authenticated.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxUsersActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.R;

public class UserBoxMenuFragment extends BoxMenuFragment{

    @Override
    protected void assignImageButtonAndLabels(View view) {
        ImageButton iButton = view.findViewById(R.id.ibBoxMenuIcon);
        if (null != iButton){
            iButton.setImageResource(R.drawable.boxmenu_5);
            iButton.setOnClickListener(v -> {

                // Only connected mode requires an authenticated BLE link; other work modes go
                // straight on to build the intent.
                if ((((BoxCommon) getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected) ) {
                    if (!((BoxCommon) getActivity()).getCommonBleConnector().isAuthenticated()) {
                        return;
                    }
                }

                // The extras use the same keys as the other box menu entries, so BoxUsersActivity
                // can read reference, address and workMode the same way.
                Intent intent = new Intent(getActivity(), BoxUsersActivity.class);
                intent.putExtra("reference", ((BoxCommon) getActivity()).getDeviceReference());
                intent.putExtra("address", ((BoxCommon) getActivity()).getDeviceAddress());
                intent.putExtra("workMode", ((BoxCommon) getActivity()).getWorkMode());
                intent.putExtra("workMode", ((BoxCommon) getActivity()).getWorkMode());
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            });
        }
        TextView tvLabel1 = view.findViewById(R.id.tvBoxMenuLabel1);
        if (null != tvLabel1){
            tvLabel1.setText(R.string.users);
        }

        TextView tvLabel2 = view.findViewById(R.id.tvBoxMenuLabel2);
        if (null != tvLabel2){
            // GONE rather than an empty text removes the second label from layout, so it takes no
            // space and the users label stands alone.
            tvLabel2.setVisibility(View.GONE);
        }

    }

}
