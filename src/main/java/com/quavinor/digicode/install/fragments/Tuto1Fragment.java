/*
 * Builds one tutorial page as a fragment: it inflates the tutorial layout and fills its title and
 * body with the about-the-application text and the first help text, both read from resources
 * through the host activity.
 */
package com.quavinor.digicode.install.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinor.digicode.install.R;

public class Tuto1Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.viewpager_fragment_tuto1, container, false);


        TextView tvTutoTitle = view.findViewById(R.id.tvTutoTitle);
        TextView tvTutoContent = view.findViewById(R.id.tvTutoContent);

        // Each text is set only when its view is found, so a layout missing an id leaves that spot
        // empty instead of throwing.
        if (null != tvTutoTitle){
            tvTutoTitle.setText(getActivity().getResources().getString(R.string.about_the_application));
        }
        if (null != tvTutoContent){
            tvTutoContent.setText(getActivity().getResources().getString(R.string.help_text_1));
        }

        return view;
    }
}
