/*
 * Supplies one entry of a box menu: it sets the entry's icon and two labels, and a tap opens
 * BoxRelayActivity for relay 3 of the current device. The device reference, address and work mode
 * are read from the host activity, which must be a BoxCommon or the casts throw
 * ClassCastException. In connected mode a tap does nothing until the BLE connector reports it is
 * authenticated.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxRelayActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.R;

public class Relay3BoxMenuFragment extends BoxMenuFragment{

    @Override
    protected void assignImageButtonAndLabels(View view) {
        ImageButton iButton = view.findViewById(R.id.ibBoxMenuIcon);
        // findViewById returns null when the layout lacks the id, so each widget is set up only if
        // it is present.
        if (null != iButton){
            iButton.setImageResource(R.drawable.boxmenu_4);
            iButton.setOnClickListener(v -> {

                // Only connected mode needs an authenticated BLE link; any other work mode skips
                // the check and opens the screen directly.
                if ((((BoxCommon) getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected) ) {
                    if (!((BoxCommon) getActivity()).getCommonBleConnector().isAuthenticated()) {
                        return;
                    }
                }

                Intent intent = new Intent(getActivity(), BoxRelayActivity.class);
                intent.putExtra("reference", ((BoxCommon) getActivity()).getDeviceReference());
                intent.putExtra("address", ((BoxCommon) getActivity()).getDeviceAddress());
                intent.putExtra("workMode", ((BoxCommon) getActivity()).getWorkMode());
                // This number tells BoxRelayActivity which relay to edit, and this entry always
                // sends 3.
                intent.putExtra("relay", 3);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            });
        }
        TextView tvLabel1 = view.findViewById(R.id.tvBoxMenuLabel1);
        if (null != tvLabel1){
            tvLabel1.setText(R.string.change_user_codes);
        }

        TextView tvLabel2 = view.findViewById(R.id.tvBoxMenuLabel2);
        if (null != tvLabel2){
            tvLabel2.setText(R.string.relay_3_lc);
        }

    }

}
