/*
 * Adapts a list of location ID strings into LocationCell rows and highlights the one row whose
 * position matches a stored selection index.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.LocationCell;
import com.miravo.library.utility.General.Log;

public class LocationViewAdapter
	extends ArrayAdapter<String>{
	
	private MainActivity	mLocationActivity = null;
	/**
	 * A value of -1 means no row is selected, because list positions start at 0.
	 */
	private int mSelectedPosition = -1;

	public LocationViewAdapter(MainActivity context, int textViewResourceId) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mLocationActivity = context;
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	/**
	 * Only stores the index and does not notify the list, so rows already on screen keep their old
	 * highlight until they are redrawn.
	 */
	public void setSelectedPosition(int pSelectedPosition) {
		mSelectedPosition = pSelectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v();
		} catch (Exception e) {}

		String locationID = super.getItem(position);

		if (convertView == null) {
			convertView = new LocationCell(mLocationActivity);
		}

		LocationCell locationCell = (LocationCell)convertView;

		// Recycled cells keep their last background, so both branches must set it explicitly.
		if (position == mSelectedPosition) {
			locationCell.setBackgroundResource(R.color.color_light_gray);
		} else {
			locationCell.setBackgroundResource(R.color.color_white);
		}

		locationCell.setLayout(locationID, (position == mSelectedPosition));

		return convertView;
	}
}
