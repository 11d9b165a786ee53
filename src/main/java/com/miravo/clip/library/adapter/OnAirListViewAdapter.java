/*
 * Presents a JSONArray of shows as OnAirCell rows. It keeps its own array instead of
 * ArrayAdapter's storage, so count, item lookup and clear are overridden to read mShows. Each row
 * builds a fresh cell, tells it whether the show has a category and hands it the show's JSON
 * object.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.OnAirFragment;
import com.miravo.clip.library.view.OnAirCell;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnAirListViewAdapter
	extends ArrayAdapter<String> {

	/**
	 * Starts empty so that getCount is 0 before setShows is called.
	 */
	private JSONArray			mShows 			= new JSONArray();
	private MainActivity 		mMainActivity	= null;
	private OnAirFragment		mFragment		= null;

	public OnAirListViewAdapter(MainActivity context, int textViewResourceId, OnAirFragment fragment) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mMainActivity 	= context;
		mFragment		= fragment;
	}

	public void setShows(JSONArray pShows)	{
		try {
			Log.v();
		} catch (Exception e) {}

		// Swaps in the whole array rather than appending, then notifies so every row is redrawn.
		mShows = pShows;
		super.notifyDataSetChanged();
	}
	
	@Override
	public void clear() {
		try {
			Log.v();
		} catch (Exception e) {}

		// Overrides ArrayAdapter.clear, whose own storage is never read by this adapter.
		mShows = new JSONArray();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mShows.length();
	}

	@Override
	public String getItem(int position) {
		try {
			Log.v();
		} catch (Exception e) {}

		// Returns the element's string form, which for a JSON object is its serialized text, or
		// null when the index is out of range.
		String str = null;
		try {
			 str = mShows.get(position).toString();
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
			Log.v();
		} catch (Exception e) {}

		// The old cell's countdown is stopped before the cell is discarded, because a new cell
		// replaces it on every call.
		if (convertView != null) {
			((OnAirCell)convertView).cancelProgressCountDown();
		}

		convertView = new OnAirCell(mMainActivity, showCategory(position), mFragment);

		try {
			((OnAirCell)convertView).setLayout(mShows.getJSONObject(position));
		} catch (Exception e) {}

		return convertView;
	}

	public JSONArray getAllItems() {
		try {
			Log.v();
		} catch (Exception e) {}

		return mShows;
	}

	public boolean showCategory(int position) {
		try {
			Log.v();
		} catch (Exception e) {}

		try {
			JSONObject show;

			// Parses the element back from its string form; a missing or empty category, or any
			// error, gives false.
			show = new JSONObject(mShows.getString(position));
			String category = General.getText(show, "category");
			if (category != null && !category.isEmpty()) {
				return true;
			}
		} catch (Exception e) {}

		return false;
	}
}
