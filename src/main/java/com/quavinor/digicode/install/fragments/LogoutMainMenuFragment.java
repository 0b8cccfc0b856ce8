/*
 * Main menu page whose icon starts OffLineListActivity and slides the new screen in from the
 * right. The tap does nothing else: it passes no extras and does not finish the current activity
 * here.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.quavinor.digicode.install.OffLineListActivity;
import com.quavinor.digicode.install.R;

public class LogoutMainMenuFragment extends MainMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibMainMenuIcon = (ImageButton) view.findViewById(R.id.ibMainMenuIcon);
        if(ibMainMenuIcon != null)
        {
            ibMainMenuIcon.setImageResource(R.drawable.mainmenu_1);
            ibMainMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain explicit intent with no flags, so the target is pushed on top of the
                    // current back stack.
                    Intent intent = new Intent(LogoutMainMenuFragment.this.getActivity(), OffLineListActivity.class);
                    LogoutMainMenuFragment.this.getActivity().startActivity(intent);
                    LogoutMainMenuFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
            });
        }
    }
}
