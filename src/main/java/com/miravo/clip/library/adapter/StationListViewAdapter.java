package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.StationCell;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station search list: one StationCell per station of a JSON array of stations.
 */
public class StationListViewAdapter
	extends ArrayAdapter<String> {

	private JSONArray			mStations		= new JSONArray();
	private boolean				mShowCategory	= false;
	private MainActivity		mMainActivity	= null;

	public StationListViewAdapter(MainActivity context, int textViewResourceId) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mMainActivity	= context;
	}

	/**
	 * Shows the stations of a JSON array; with showCategory, the first station of
	 * each category is headed by the category's name.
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
		mShowCategory = showCategory;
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return showCategory(position) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v(String.format("Position: %d", position));
		} catch (Exception e) {}

		if (convertView == null) {
			convertView = new StationCell(mMainActivity, showCategory(position));
		}

		((StationCell)convertView).setLayout(getItem(position));

		return convertView;
	}

	public JSONArray getAllItems() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mStations;
	}

	private boolean showCategory(int position) {
		if (!mShowCategory) {
			return false;
		}
		try {
			String category = General.getText(mStations.getJSONObject(position), "category");
			if (category == null || category.isEmpty()) {
				return false;
			}
			if (position == 0) {
				return true;
			}
			JSONObject previous = mStations.getJSONObject(position - 1);
			return !category.equals(General.getText(previous, "category"));
		} catch (Exception e) {}

		return false;
	}
}
