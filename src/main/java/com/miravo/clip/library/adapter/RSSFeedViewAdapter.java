/*
 * Shows RSS items in a list with one RSSFeedCell per JSONObject item, laying each cell out from
 * its item and from whether its position is even (0, 2, 4 and so on). Any recycled view that is
 * offered is reused as a cell without building a new one.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.RSSFeedCell;
import com.miravo.library.utility.General.Log;

import org.json.JSONObject;

public class RSSFeedViewAdapter
	extends ArrayAdapter<JSONObject>{

	private MainActivity		mRSSActivity 	= null;

	public RSSFeedViewAdapter(MainActivity context, int textViewResourceId) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mRSSActivity 	= context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v();
		} catch (Exception e) {}

		JSONObject rssItem = super.getItem(position);

		boolean isEvenRow = position % 2 == 0;
		if (convertView == null) {
			convertView = new RSSFeedCell(mRSSActivity);
		}

		RSSFeedCell rssCell = (RSSFeedCell)convertView;
		rssCell.setLayout(rssItem, isEvenRow);

		return convertView;
	}
}
