/*
 * Shows podcast feed items, held as JSON objects, as PodcastFeedCell rows, giving each cell its
 * object, its row parity and the adapter's colour strings.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.PodcastFeedCell;
import com.miravo.library.utility.General.Log;

import org.json.JSONObject;

public class PodcastFeedViewAdapter
	extends ArrayAdapter<JSONObject>{

	/**
	 * Both colour strings stay null until their setters run, and each cell receives them as they
	 * are.
	 */
	private String				mBackgroundColor 	= null;
	private String				mTextColor 			= null;
	private MainActivity		mPodcastActivity 	= null;

	public PodcastFeedViewAdapter(MainActivity context, int textViewResourceId) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mPodcastActivity 	= context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v();
		} catch (Exception e) {}

		JSONObject showCategoryCellView = super.getItem(position);

		// Position 3 is odd and position 4 is even, so a recycled cell is re-bound with the parity
		// of its new row.
		boolean isEvenRow = position % 2 == 0;
		if (convertView == null) {
			convertView = new PodcastFeedCell(mPodcastActivity);
		}

		PodcastFeedCell podcastCell = (PodcastFeedCell)convertView;		
		podcastCell.setLayout(showCategoryCellView, isEvenRow, mBackgroundColor, mTextColor);

		return convertView;
	}

	/**
	 * Only stores the colour; it takes effect for rows bound after this call, or once the list is
	 * refreshed.
	 */
	public void setBackgroundColor(String backgroundColor) {
		try {
			Log.v();
		} catch (Exception e) {}

		mBackgroundColor = backgroundColor;
	}

	/**
	 * Takes effect the same way as the background colour, on the next getView for each row.
	 */
	public void setTextColor(String pTextColor) {
		try {
			Log.v();
		} catch (Exception e) {}

		mTextColor = pTextColor;
	}
}
