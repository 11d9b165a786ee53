/*
 * Backs a menu drawer list with a replaceable ArrayList of MenuDrawerItem, inflating
 * menu_drawer_list_item rows and filling an icon text and a title text, each with its own typeface
 * and colour. Colours come from item strings parsed by Color.parseColor, and each parse failure
 * falls back to a resource colour applied to the row background.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General.Log;

import java.util.ArrayList;

public class MenuListViewAdapter
	extends BaseAdapter {
	private Context 					context;
	private ArrayList<MenuDrawerItem> 	mMenuDrawerItems;
	
	public MenuListViewAdapter(Context pContext) {
		try {
			Log.v();
		} catch (Exception e) {}

		context = pContext;
		setMenuDrawerItems(new ArrayList<MenuDrawerItem>());
	}

	public ArrayList<MenuDrawerItem> getMenuDrawerItems() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mMenuDrawerItems;
	}

	/**
	 * Keeps the passed list reference and notifies the list, so the list view queries getCount and
	 * getView again.
	 */
	public void setMenuDrawerItems(ArrayList<MenuDrawerItem> pMenuDrawerItems) {
		try {
			Log.v();
		} catch (Exception e) {}

		mMenuDrawerItems = pMenuDrawerItems;
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mMenuDrawerItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		try {
			Log.v();
		} catch (Exception e) {}

		// An out-of-range position returns null instead of the IndexOutOfBoundsException that
		// ArrayList.get would throw.
		if (position < 0 || position >= mMenuDrawerItems.size()) {
			return null;
		}
		return mMenuDrawerItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		try {
			Log.v();
		} catch (Exception e) {}

		// Item ids are just positions, so they change whenever the list is replaced or reordered.
		return position;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v();
		} catch (Exception e) {}

		MenuDrawerItem menuDrawerItem = mMenuDrawerItems.get(position);
 
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.menu_drawer_list_item, null);
        }
 
        TextView txtIcon = (TextView) convertView.findViewById(R.id.icon);
        txtIcon.setTypeface(LocalModel.getClipAppTypeface());
        txtIcon.setText(menuDrawerItem.getIcon());
        txtIcon.setTextSize(menuDrawerItem.getIconSize());
        // An item with a null icon gets a GONE icon view, which also removes the view from layout,
        // unlike INVISIBLE.
        txtIcon.setVisibility(menuDrawerItem.getIcon() != null ? View.VISIBLE : View.GONE);
 
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        txtTitle.setTypeface(LocalModel.getTypeface());
        txtTitle.setText(menuDrawerItem.getTitle());

        try {
        	// Color.parseColor throws IllegalArgumentException on an unknown or malformed string,
        	// and the catch then paints the row with the orange resource colour.
        	convertView.setBackgroundColor(Color.parseColor(menuDrawerItem.getBackgroundColor()));
		} catch (Exception e) {
	        convertView.setBackgroundColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_orange)));
		}

        try {
        	// A bad icon colour leaves the icon text colour unchanged and recolours the whole row
        	// background yellow, replacing the background set just above.
        	txtIcon.setTextColor(Color.parseColor(menuDrawerItem.getIconColor()));
		} catch (Exception e) {
			convertView.setBackgroundColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_yellow)));
		}

        try {
        	// A bad title colour likewise repaints the row background yellow, so the last failing
        	// parse decides the row colour.
        	txtTitle.setTextColor(Color.parseColor(menuDrawerItem.getTextColor()));
		} catch (Exception e) {
			convertView.setBackgroundColor(Color.parseColor(context.getResources().getString(R.color.color_fluorescent_yellow)));
		}

        return convertView;
	}
	
}
