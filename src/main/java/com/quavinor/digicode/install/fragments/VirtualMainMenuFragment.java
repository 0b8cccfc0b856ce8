/*
 * Supplies the virtual-box entry of the main menu: it sets the icon and, on tap, opens
 * VirtualListActivity with a slide transition.
 */
package com.quavinor.digicode.install.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.quavinor.digicode.install.R;
import com.quavinor.digicode.install.VirtualListActivity;

public class VirtualMainMenuFragment extends MainMenuFragment {

    @Override
    protected void assignImageButtonAndLabels(View view) {

        ImageButton iButton = view.findViewById(R.id.ibMainMenuIcon);
        if (null != iButton){
            iButton.setImageResource(R.drawable.mainmenu_2);
            // No work-mode or authentication check is made and no extras are sent; the list screen
            // starts from a bare intent.
            iButton.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), VirtualListActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            });
        }

    }

}
