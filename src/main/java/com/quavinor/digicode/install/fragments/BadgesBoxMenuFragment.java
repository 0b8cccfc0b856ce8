/*
 * Box menu page whose icon opens no screen: a tap shows a dialog with the
 * service_not_available_in_product message and an OK button that only dismisses it. It overrides
 * the hook that BoxMenuFragment.onCreateView calls after inflating the page, and sets its own icon
 * and both label texts.
 */
package com.quavinor.digicode.install.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavinor.digicode.install.R;

public class BadgesBoxMenuFragment extends BoxMenuFragment {
    @Override
    protected void assignImageButtonAndLabels(View view){
        ImageButton ibBoxMenuIcon = (ImageButton) view.findViewById(R.id.ibBoxMenuIcon);
        // Each view lookup is null-checked, so a layout without one of these ids skips that step
        // instead of crashing.
        if(ibBoxMenuIcon != null)
        {
            ibBoxMenuIcon.setImageResource(R.drawable.boxmenu_9);
            ibBoxMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title is an empty string, so the dialog shows only the message and the
                    // button.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("")
                            .setMessage(getActivity().getResources().getString(R.string.service_not_available_in_product))
                            .setPositiveButton(getActivity().getResources().getString(R.string.ok2), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create();
                    alertDialog.show();
                }
            });
        }
        TextView tvBoxMenuLabel1 = (TextView) view.findViewById(R.id.tvBoxMenuLabel1);
        if(tvBoxMenuLabel1 != null)
        {
            tvBoxMenuLabel1.setText(R.string.management);
        }
        TextView tvBoxMenuLabel2 = (TextView) view.findViewById(R.id.tvBoxMenuLabel2);
        if(tvBoxMenuLabel2 != null)
        {
            tvBoxMenuLabel2.setText(R.string.badges);
        }
    }
}
