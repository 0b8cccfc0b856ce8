/*
 * Box menu page, labeled settings, that opens BoxParamsActivity for the current device. The host
 * activity must implement BoxCommon, since a tap casts it to read the work mode, connector,
 * address and reference. The screen starts only outside connected mode or after the connector
 * reports authentication, and gets the address, reference and workMode extras. The order of extras
 * in the intent does not matter because they are read by key.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxParamsActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.R;

public class ParamsBoxMenuFragment extends BoxMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.boxmenu_6);
            ibBoxMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same gate as the other box pages. A connected but unauthenticated host
                    // makes the tap a silent no-op. In any other work mode, short-circuit
                    // evaluation skips the connector check entirely.
                    if(((BoxCommon) ParamsBoxMenuFragment.this.getActivity()).getWorkMode() != Constants.CDVIInstallMode.CDVIInstallModeConnected
                            || (((BoxCommon) ParamsBoxMenuFragment.this.getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected
                            && ((BoxCommon) ParamsBoxMenuFragment.this.getActivity()).getCommonBleConnector().isAuthenticated()))
                    {
                        Intent intent = new Intent(ParamsBoxMenuFragment.this.getActivity(), BoxParamsActivity.class);
                        intent.putExtra("address", ((BoxCommon) ParamsBoxMenuFragment.this.getActivity()).getDeviceAddress());
                        intent.putExtra("reference", ((BoxCommon) ParamsBoxMenuFragment.this.getActivity()).getDeviceReference());
                        intent.putExtra("workMode", ((BoxCommon) ParamsBoxMenuFragment.this.getActivity()).getWorkMode());
                        ParamsBoxMenuFragment.this.getActivity().startActivity(intent);
                        ParamsBoxMenuFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                }
            });
        }
        TextView tvBoxMenuLabel1 = (TextView) view.findViewById(R.id.tvBoxMenuLabel1);
        if(tvBoxMenuLabel1 != null)
        {
            tvBoxMenuLabel1.setText(R.string.settings);
        }
        TextView tvBoxMenuLabel2 = (TextView) view.findViewById(R.id.tvBoxMenuLabel2);
        if(tvBoxMenuLabel2 != null)
        {
            // Hidden with GONE so only the settings label shows and takes space.
            tvBoxMenuLabel2.setVisibility(View.GONE);
        }
    }
}
