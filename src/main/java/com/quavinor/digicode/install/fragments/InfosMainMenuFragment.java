/*
 * Main menu page whose icon opens AppInfosActivity. Unlike the box menu pages, it passes no extras
 * and makes no work-mode or authentication check before starting the screen.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.quavinor.digicode.install.AppInfosActivity;
import com.quavinor.digicode.install.R;

public class InfosMainMenuFragment extends MainMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibMainMenuIcon = (ImageButton) view.findViewById(R.id.ibMainMenuIcon);
        if(ibMainMenuIcon != null)
        {
            ibMainMenuIcon.setImageResource(R.drawable.mainmenu_3);
            ibMainMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InfosMainMenuFragment.this.getActivity(), AppInfosActivity.class);
                    InfosMainMenuFragment.this.getActivity().startActivity(intent);
                    // Applied after startActivity so this launch uses the right_slide_in and
                    // left_slide_out animations instead of the default.
                    InfosMainMenuFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
            });
        }
    }
}
