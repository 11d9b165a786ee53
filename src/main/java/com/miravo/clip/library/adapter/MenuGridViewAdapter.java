/*
 * Binds each MenuDrawerItem held by the array adapter to a MenuDrawerGridItem view, and creates a
 * new view only when the list offers none to recycle.
 */
package com.miravo.clip.library.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.view.MenuDrawerGridItem;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.utility.General.Log;

public class MenuGridViewAdapter
	extends ArrayAdapter<MenuDrawerItem>{

	private FragmentActivity	mActivity 	= null;

	public MenuGridViewAdapter(FragmentActivity context, int textViewResourceId) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mActivity 	= context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v(String.format("Position: %d", position));
		} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = super.getItem(position);

		// A recycled view is kept as it is and re-bound through setLayout, so each call applies
		// the current item's data again.
		if (convertView == null) {
			convertView = new MenuDrawerGridItem(mActivity);
		}

		((MenuDrawerGridItem)convertView).setLayout(menuDrawerItem);

		return convertView;
	}
}
