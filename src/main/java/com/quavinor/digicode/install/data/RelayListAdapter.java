/*
 * Shows relay codes, one row per RelayCode, with its name, code, rank and optional label. A code
 * with no name falls back to the adapter's relayName. removeItem works directly on the list given
 * to the constructor.
 */
package com.quavinor.digicode.install.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavinor.digicode.install.R;

import java.util.ArrayList;
import java.util.List;

public class RelayListAdapter extends BaseAdapter {

    private List<RelayCode> mRelays;
    private LayoutInflater mInflator;
    private String relayName;

    public RelayListAdapter(Activity activity) {
        super();
        mRelays = new ArrayList<>();
        mInflator = activity.getLayoutInflater();
        // The empty default means rows for unnamed codes show an empty name.
        this.relayName = "";
    }

    public RelayListAdapter(Activity activity, List<RelayCode> relays, String relayName) {
        // Uses the caller's list directly, so removeItem also removes the code from that list.
        this.mRelays = relays;
        this.relayName = relayName;
        mInflator = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mRelays.size();
    }

    @Override
    public Object getItem(int i) {
        return mRelays.get(i);
    }

    public boolean removeItem(int position) {
        mRelays.remove(position);
        return true;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Each row is inflated once and its TextViews cached in the tag, which recycled rows
            // then reuse.
            view = mInflator.inflate(R.layout.listitem_relay, null);
            holder = new ViewHolder();
            holder.relayName = (TextView) view.findViewById(R.id.tvRelayName);
            holder.relayCode = (TextView) view.findViewById(R.id.tvCode);
            holder.relayRow = (TextView) view.findViewById(R.id.tvRow);
            holder.relayLabel = (TextView) view.findViewById(R.id.tvLabel);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        RelayCode relayCode = mRelays.get(i);
        // A missing or empty name shows relayName instead.
        if (relayCode.getName() != null && relayCode.getName().length() > 0) {
            holder.relayName.setText(relayCode.getName());
        } else {
            holder.relayName.setText(relayName);
        }

        holder.relayCode.setText(view.getResources().getString(R.string.code_invite) + " " + relayCode.getCode());
        holder.relayRow.setText(view.getResources().getString(R.string.row_invite) + " " + relayCode.getRank());
        // Visibility is set in both branches because a recycled row may still be showing the
        // previous row's label.
        if(relayCode.getLabel() != null && relayCode.getLabel().length() > 0) {
            holder.relayLabel.setVisibility(View.VISIBLE);
            holder.relayLabel.setText(view.getResources().getString(R.string.relay_label_invite) + " "+relayCode.getLabel());
        }
        else {
            holder.relayLabel.setVisibility(View.GONE);
        }

        return view;
    }

    static class ViewHolder {
        TextView relayName;
        TextView relayCode;
        TextView relayRow;
        TextView relayLabel;
    }
}
