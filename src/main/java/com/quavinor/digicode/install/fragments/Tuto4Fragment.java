/*
 * Builds the fourth tutorial page as a fragment: it inflates the same viewpager_fragment_tuto1
 * layout as the other pages and sets the title to the virtual-box string and the body to the
 * fourth help text.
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

public class Tuto4Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is created detached; the fragment manager adds it to the container from the
        // returned value.
        final View view = inflater.inflate(R.layout.viewpager_fragment_tuto1, container, false);


        TextView tvTutoTitle = view.findViewById(R.id.tvTutoTitle);
        TextView tvTutoContent = view.findViewById(R.id.tvTutoContent);

        // Each text is set only if its id exists in the layout, so a missing view leaves that text
        // unset without throwing.
        if (null != tvTutoTitle){
            tvTutoTitle.setText(getActivity().getResources().getString(R.string.virtual_box));
        }
        if (null != tvTutoContent){
            tvTutoContent.setText(getActivity().getResources().getString(R.string.help_text_4));
        }

        return view;
    }
}
