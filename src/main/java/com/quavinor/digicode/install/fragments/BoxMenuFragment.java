/*
 * Base page for the box menu pager. onCreateView inflates viewpager_fragment_boxmenu, then calls
 * assignImageButtonAndLabels, which subclasses override to set the icon, labels and click action.
 */
package com.quavinor.digicode.install.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quavinor.digicode.install.R;

public class BoxMenuFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager_fragment_boxmenu, container, false);
        assignImageButtonAndLabels(rootView);
        return rootView;
    }

    /**
     * The default hook only sets the boxmenu_1 image and attaches no click listener, so the labels
     * stay as the layout defines them.
     */
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.boxmenu_1);
        }
    }
}
