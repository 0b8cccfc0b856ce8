/*
 * Builds the second tutorial page as a fragment: it reuses the viewpager_fragment_tuto1 layout and
 * fills its title and body with the connected-box title and the second help text, both read from
 * resources.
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

public class Tuto2Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager places the returned view in the
        // container.
        final View view = inflater.inflate(R.layout.viewpager_fragment_tuto1, container, false);


        TextView tvTutoTitle = view.findViewById(R.id.tvTutoTitle);
        TextView tvTutoContent = view.findViewById(R.id.tvTutoContent);

        // Both null checks guard against a layout without these ids, and each text is then simply
        // left unset.
        if (null != tvTutoTitle){
            tvTutoTitle.setText(getActivity().getResources().getString(R.string.connected_box));
        }
        if (null != tvTutoContent){
            tvTutoContent.setText(getActivity().getResources().getString(R.string.help_text_2));
        }

        return view;
    }
}
