/*
 * Lists a JSON array of stations with one StationCell per entry. setStations parses the string
 * into the array that getCount, getItem and getAllItems read, falls back to an empty array when
 * parsing fails, and notifies the list. getView hands each cell the station's JSON text from
 * getItem.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.StationCell;
import com.miravo.library.utility.General.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The station search list: one StationCell per station of a JSON array of stations.
 */
public class StationListViewAdapter
	extends ArrayAdapter<String> {

	private JSONArray			mStations		= new JSONArray();
	private MainActivity		mMainActivity	= null;

	public StationListViewAdapter(MainActivity context, int textViewResourceId) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mMainActivity	= context;
	}

	/**
	 * Shows the stations of a JSON array.
	 */
	public void setStations(String stations, boolean showCategory) {
		try {
			Log.v();
		} catch (Exception e) {}

		try {
			mStations = new JSONArray(stations);
		} catch (JSONException e) {
			try {
				Log.w(e.getMessage());
			} catch (Exception e1) {}
			mStations = new JSONArray();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mStations.length();
	}

	@Override
	public String getItem(int position) {
		try {
			Log.v();
		} catch (Exception e) {}

		String str = null;
		try {
			str = mStations.get(position).toString();
		} catch (JSONException e) {
			try {
				Log.w(e.getMessage());
			} catch (Exception e1) {}
		}
		return str;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v(String.format("Position: %d", position));
		} catch (Exception e) {}

		if (convertView == null) {
			// Recycled views are cast without a type check, so every row this list shows has to be
			// a StationCell.
			convertView = new StationCell(mMainActivity, false);
		}

		((StationCell)convertView).setLayout(getItem(position));

		return convertView;
	}

	/**
	 * Returns the adapter's own array rather than a copy, so changing it changes what getCount and
	 * getItem return.
	 */
	public JSONArray getAllItems() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mStations;
	}
}
