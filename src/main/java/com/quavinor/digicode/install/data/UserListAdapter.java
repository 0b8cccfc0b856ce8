/*
 * Feeds a ListView with one row per User from the list it holds. Each row is inflated from
 * listitem_users, and its child views are cached in a ViewHolder stored in the row's tag. getView
 * fills in the name and a code line that starts with the code_invite text, then shows or hides the
 * shared and warning icons for that user. The nbTerms value set through setNbTerms is passed to
 * each user's getCodes. After changing nbTerms or removing items, callers need
 * notifyDataSetChanged for rows already on screen to redraw.
 */
package com.quavinor.digicode.install.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinor.digicode.install.R;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

	/**
	 * Passed to User.getCodes for every row, and stays 5 until setNbTerms changes it.
	 */
	private int nbTerms = 5;
	private LayoutInflater mInflator;
	private List<User> users;
	
	public UserListAdapter(Activity activity) {
		this.users = new ArrayList<>();
		mInflator = activity.getLayoutInflater();
	}

	/**
	 * Keeps the given list itself, so removeItem and any outside change to that list act on the
	 * same data the rows are drawn from.
	 */
	public UserListAdapter(Activity activity, List<User> users) {
		this.users = users;
		mInflator = activity.getLayoutInflater();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder viewHolder;

		// General ListView optimization code.
		if (view == null) {

			// Inflated with no parent, which is why the InflateParams lint warning is suppressed
			// on this method.
			view = mInflator.inflate(R.layout.listitem_users, null);

			viewHolder = new ViewHolder();
			viewHolder.userFullName = (TextView) view.findViewById(R.id.tvUserFullName);
			viewHolder.userCodes = (TextView) view.findViewById(R.id.tvUserCodes);
			viewHolder.userShared = (ImageView) view.findViewById(R.id.ivShared);
			viewHolder.warning = (ImageView) view.findViewById(R.id.ivWarning);

			view.setTag(viewHolder);
			
		} else {
			// A recycled row already carries the ViewHolder set in the branch above, so the
			// findViewById lookups are skipped.
			viewHolder = (ViewHolder) view.getTag();
		}
		
		User user = users.get(position);
		
		viewHolder.userFullName.setText(user.getFullName());
		viewHolder.userCodes.setText(view.getResources().getString(R.string.code_invite) + " " +user.getCodes(nbTerms));
		
		// Both branches set visibility because recycled rows keep the previous user's state;
		// without the else, an icon could stay visible on another user's row.
		if(user.isShared()){
			viewHolder.userShared.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.userShared.setVisibility(View.GONE);
		}
		
		if(user.needsAttention()){
			viewHolder.warning.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.warning.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int i) {
		return users.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	/**
	 * Removes by index from the held list and always returns true; an index outside 0..size-1
	 * throws from the list instead.
	 */
	public boolean removeItem(int i){
		users.remove(i);
		return true;
	}

	static class ViewHolder {
		TextView userFullName;
		TextView userCodes;
		ImageView userShared;
		ImageView warning;
	}

	public void setNbTerms(int nbTerms) {
		this.nbTerms = nbTerms;
	}
}
