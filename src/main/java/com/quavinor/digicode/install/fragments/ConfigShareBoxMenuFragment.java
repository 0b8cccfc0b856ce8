/*
 * Box menu page that asks the hosting activity to share the configuration when its icon is tapped.
 * On each tap the host is cast to BoxCommon, for the work mode and connector, and to
 * BoxMenuActivity, for shareConfiguration. The host must therefore be both types, or the click
 * throws ClassCastException.
 */
package com.quavinor.digicode.install.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxMenuActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.R;

public class ConfigShareBoxMenuFragment extends BoxMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.boxmenu_8);
            ibBoxMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes when the work mode is not CDVIInstallModeConnected, or when it is and
                    // the connector reports authenticated. In connected mode without
                    // authentication the tap does nothing and shows nothing.
                    if(((BoxCommon) ConfigShareBoxMenuFragment.this.getActivity()).getWorkMode() != Constants.CDVIInstallMode.CDVIInstallModeConnected
                            || (((BoxCommon) ConfigShareBoxMenuFragment.this.getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected
                            && ((BoxCommon) ConfigShareBoxMenuFragment.this.getActivity()).getCommonBleConnector().isAuthenticated()))
                    {
                        ((BoxMenuActivity)ConfigShareBoxMenuFragment.this.getActivity()).shareConfiguration();
                    }
                }
            });
        }
        TextView tvBoxMenuLabel1 = (TextView) view.findViewById(R.id.tvBoxMenuLabel1);
        if(tvBoxMenuLabel1 != null)
        {
            tvBoxMenuLabel1.setText(R.string.share);
        }
        TextView tvBoxMenuLabel2 = (TextView) view.findViewById(R.id.tvBoxMenuLabel2);
        if(tvBoxMenuLabel2 != null)
        {
            tvBoxMenuLabel2.setText(R.string.configuration_lc);
        }
    }
}
