/*
 * Main menu page whose icon opens ConnectedListActivity with a right-to-left slide. It overrides
 * the hook that MainMenuFragment.onCreateView calls after inflating the page, and sets only the
 * icon, with no labels.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.quavinor.digicode.install.ConnectedListActivity;
import com.quavinor.digicode.install.R;

public class ConnectedMainMenuFragment extends MainMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibMainMenuIcon = (ImageButton) view.findViewById(R.id.ibMainMenuIcon);
        if(ibMainMenuIcon != null)
        {
            ibMainMenuIcon.setImageResource(R.drawable.mainmenu_0);
            ibMainMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConnectedMainMenuFragment.this.getActivity(), ConnectedListActivity.class);
                    ConnectedMainMenuFragment.this.getActivity().startActivity(intent);
                    // Called right after startActivity so the custom slide replaces the default
                    // transition for this launch.
                    ConnectedMainMenuFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
            });
        }
    }
}
