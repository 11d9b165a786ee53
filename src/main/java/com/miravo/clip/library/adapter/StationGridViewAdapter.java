/*
 * Shows a JSON array of station objects as a grid of ImageView tiles, one tile per station.
 * setStations replaces the array and refreshes the grid. getCount and getItem read that array
 * instead of ArrayAdapter's own list, and getItem returns each station as JSON text. getView makes
 * each tile square at the grid's column width, fills its background from "background_color", sets
 * "name" as its content description and downloads its "tile_url" image into it through
 * LocalModel's shared image manager.
 */
package com.miravo.clip.library.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.General.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The grid of stations available at the user's location: one square tile per station,
 * showing the station's tile image.
 */
public class StationGridViewAdapter
	extends ArrayAdapter<String> {

	private JSONArray			mStations		= new JSONArray();
	private MainActivity		mMainActivity	= null;

	public StationGridViewAdapter(MainActivity context) {
		super(context, 0);
		try {
			Log.v();
		} catch (Exception e) {}

		mMainActivity	= context;
	}

	/**
	 * Shows the stations of a JSON array (nothing for null).
	 */
	public void setStations(String stations) {
		try {
			Log.v();
		} catch (Exception e) {}

		// The array is reset first, so a null or unparseable argument leaves an empty grid rather
		// than the previous stations.
		mStations = new JSONArray();
		if (stations != null) {
			try {
				mStations = new JSONArray(stations);
			} catch (JSONException e) {
				try {
					Log.w(e.getMessage());
				} catch (Exception e1) {}
			}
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

		ImageView tile = (ImageView)convertView;
		if (tile == null) {
			tile = new ImageView(mMainActivity);
			tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// square tiles, as wide as the grid's columns
		tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((GridView)parent).getColumnWidth()));

		try {
			JSONObject station = mStations.getJSONObject(position);

			String backgroundColor = General.getText(station, "background_color", null);
			if (backgroundColor == null) {
				tile.setBackgroundColor(Color.TRANSPARENT);
			} else {
				// A colour without "#" gets one added, so "FF8800" becomes "#FF8800" for
				// Color.parseColor.
				if (!backgroundColor.contains("#")) {
					backgroundColor = String.format("#%s", backgroundColor);
				}
				tile.setBackgroundColor(Color.parseColor(backgroundColor));
			}
			tile.setContentDescription(General.getText(station, "name"));

			// Clears the image a recycled tile last showed, so it does not keep the previous
			// station's picture.
			tile.setImageBitmap(null);
			LocalModel.getSharedImageManager().download(General.getText(station, "tile_url"), -1, -1, tile, null, null);
		} catch (Exception e) {
			try {
				Log.w(e.getMessage());
			} catch (Exception e1) {}
		}

		return tile;
	}
}
