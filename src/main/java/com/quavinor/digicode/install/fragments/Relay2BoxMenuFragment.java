/*
 * Box menu page for relay 2, matching the relay 1 page except for its icon and label. A tap opens
 * BoxRelayActivity with the host's reference, address and work mode, plus a relay extra of 2. The
 * host activity must implement BoxCommon, and the launch happens only outside connected mode or
 * once its connector is authenticated.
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

public class Relay2BoxMenuFragment extends BoxMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.boxmenu_3);
            ibBoxMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: in connected mode with isAuthenticated true, the second branch
                    // passes and the screen opens. With it false nothing happens, and in any other
                    // mode the connector is never consulted.
                    if(((BoxCommon) Relay2BoxMenuFragment.this.getActivity()).getWorkMode() != Constants.CDVIInstallMode.CDVIInstallModeConnected
                            || (((BoxCommon) Relay2BoxMenuFragment.this.getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected
                            && ((BoxCommon) Relay2BoxMenuFragment.this.getActivity()).getCommonBleConnector().isAuthenticated()))
                    {
                        Intent intent = new Intent(Relay2BoxMenuFragment.this.getActivity(), BoxRelayActivity.class);
                        intent.putExtra("reference", ((BoxCommon) Relay2BoxMenuFragment.this.getActivity()).getDeviceReference());
                        intent.putExtra("address", ((BoxCommon) Relay2BoxMenuFragment.this.getActivity()).getDeviceAddress());
                        intent.putExtra("workMode", ((BoxCommon) Relay2BoxMenuFragment.this.getActivity()).getWorkMode());
                        // Set last here but first in the relay 1 page; the order does not matter
                        // since extras are looked up by key, and only the value 2 differs.
                        intent.putExtra("relay", 2);
                        Relay2BoxMenuFragment.this.getActivity().startActivity(intent);
                        Relay2BoxMenuFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                }
            });
        }
        TextView tvBoxMenuLabel1 = (TextView) view.findViewById(R.id.tvBoxMenuLabel1);
        if(tvBoxMenuLabel1 != null)
        {
            tvBoxMenuLabel1.setText(R.string.change_user_codes);
        }
        TextView tvBoxMenuLabel2 = (TextView) view.findViewById(R.id.tvBoxMenuLabel2);
        if(tvBoxMenuLabel2 != null)
        {
            // Together with the boxmenu_3 icon, this label is what tells this page apart from the
            // relay 1 page on screen.
            tvBoxMenuLabel2.setText(R.string.relay_2_lc);
        }
    }
}
