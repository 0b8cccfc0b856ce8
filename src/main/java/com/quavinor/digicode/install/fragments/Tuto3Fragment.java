/*
 * Builds the third tutorial page as a fragment: it inflates the shared viewpager_fragment_tuto1
 * layout and sets the title to the log-out-box string and the body to the third help text, read
 * through the host activity's resources.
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

public class Tuto3Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.viewpager_fragment_tuto1, container, false);


        TextView tvTutoTitle = view.findViewById(R.id.tvTutoTitle);
        TextView tvTutoContent = view.findViewById(R.id.tvTutoContent);

        // A missing title or content view is skipped rather than dereferenced, so the page still
        // appears with that text unset.
        if (null != tvTutoTitle){
            tvTutoTitle.setText(getActivity().getResources().getString(R.string.log_out_box));
        }
        if (null != tvTutoContent){
            tvTutoContent.setText(getActivity().getResources().getString(R.string.help_text_3));
        }

        return view;
    }
}
