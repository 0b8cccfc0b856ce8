/*
 * Box menu page, labeled with the master_code text, that opens BoxMCodeActivity for the device
 * held by the host activity. The host must implement BoxCommon, since every tap casts it to read
 * the work mode, connector, reference and address. The screen starts only when the host is not in
 * connected mode or its connector is authenticated. It receives the reference, address and
 * workMode extras under those exact keys.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxMCodeActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.R;

public class MCodeBoxMenuFragment extends BoxMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.boxmenu_7);
            ibBoxMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, in CDVIInstallModeConnected with isAuthenticated false, both
                    // sides of the or are false, so nothing is launched. Any other work mode
                    // launches without asking the connector.
                    if(((BoxCommon) MCodeBoxMenuFragment.this.getActivity()).getWorkMode() != Constants.CDVIInstallMode.CDVIInstallModeConnected
                            || (((BoxCommon) MCodeBoxMenuFragment.this.getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected
                            && ((BoxCommon) MCodeBoxMenuFragment.this.getActivity()).getCommonBleConnector().isAuthenticated()))
                    {
                        Intent intent = new Intent(MCodeBoxMenuFragment.this.getActivity(), BoxMCodeActivity.class);
                        intent.putExtra("reference", ((BoxCommon) MCodeBoxMenuFragment.this.getActivity()).getDeviceReference());
                        intent.putExtra("address", ((BoxCommon) MCodeBoxMenuFragment.this.getActivity()).getDeviceAddress());
                        intent.putExtra("workMode", ((BoxCommon) MCodeBoxMenuFragment.this.getActivity()).getWorkMode());
                        MCodeBoxMenuFragment.this.getActivity().startActivity(intent);
                        MCodeBoxMenuFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                }
            });
        }
        TextView tvBoxMenuLabel1 = (TextView) view.findViewById(R.id.tvBoxMenuLabel1);
        if(tvBoxMenuLabel1 != null)
        {
            tvBoxMenuLabel1.setText(R.string.master_code);
        }
        TextView tvBoxMenuLabel2 = (TextView) view.findViewById(R.id.tvBoxMenuLabel2);
        if(tvBoxMenuLabel2 != null)
        {
            // Hidden with GONE so the single label is laid out without the second label's space.
            tvBoxMenuLabel2.setVisibility(View.GONE);
        }
    }
}
