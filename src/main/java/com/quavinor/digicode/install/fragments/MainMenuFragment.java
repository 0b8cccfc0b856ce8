/*
 * Base page for the main menu pager. onCreateView inflates viewpager_fragment_mainmenu and passes
 * the root to assignImageButtonAndLabels, the hook each main menu subclass overrides to set its
 * icon and click action.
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

public class MainMenuFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager_fragment_mainmenu, container, false);
        assignImageButtonAndLabels(rootView);
        return rootView;
    }

    /**
     * The default hook looks up ibBoxMenuIcon and sets mainmenu_0 only when that id exists in the
     * inflated layout; the subclasses look up ibMainMenuIcon instead.
     */
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.mainmenu_0);
        }
    }
}
