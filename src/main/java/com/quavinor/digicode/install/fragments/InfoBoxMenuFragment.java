/*
 * Box menu page that opens BoxInfosActivity for the current device. On a tap it reads the work
 * mode from the host, which must implement BoxCommon. It proceeds only outside connected mode or
 * once the connector is authenticated. The device reference, address and work mode go into the
 * intent as extras keyed reference, address and workMode, so the receiving side must use those
 * exact keys. The second label is hidden because this page uses one label.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxInfosActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.R;

public class InfoBoxMenuFragment extends BoxMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.boxmenu_0);
            ibBoxMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Equivalent to "not in CDVIInstallModeConnected, or authenticated". For
                    // example, in connected mode before authentication the tap is ignored with no
                    // message.
                    if(((BoxCommon) InfoBoxMenuFragment.this.getActivity()).getWorkMode() != Constants.CDVIInstallMode.CDVIInstallModeConnected
                            || (((BoxCommon) InfoBoxMenuFragment.this.getActivity()).getWorkMode() == Constants.CDVIInstallMode.CDVIInstallModeConnected
                            && ((BoxCommon) InfoBoxMenuFragment.this.getActivity()).getCommonBleConnector().isAuthenticated()))
                    {
                        Intent intent = new Intent(InfoBoxMenuFragment.this.getActivity(), BoxInfosActivity.class);
                        intent.putExtra("reference", ((BoxCommon) InfoBoxMenuFragment.this.getActivity()).getDeviceReference());
                        intent.putExtra("address", ((BoxCommon) InfoBoxMenuFragment.this.getActivity()).getDeviceAddress());
                        intent.putExtra("workMode", ((BoxCommon) InfoBoxMenuFragment.this.getActivity()).getWorkMode());
                        InfoBoxMenuFragment.this.getActivity().startActivity(intent);
                        InfoBoxMenuFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                }
            });
        }
        TextView tvBoxMenuLabel1 = (TextView) view.findViewById(R.id.tvBoxMenuLabel1);
        if(tvBoxMenuLabel1 != null)
        {
            tvBoxMenuLabel1.setText(R.string.informations);
        }
        TextView tvBoxMenuLabel2 = (TextView) view.findViewById(R.id.tvBoxMenuLabel2);
        if(tvBoxMenuLabel2 != null)
        {
            // GONE rather than INVISIBLE, so the hidden label takes no space in the layout.
            tvBoxMenuLabel2.setVisibility(View.GONE);
        }
    }
}
