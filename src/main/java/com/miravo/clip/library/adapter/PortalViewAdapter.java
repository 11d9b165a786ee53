/*
 * Binds each JSONObject item of the portal list to a view chosen by the item's runtime class. A
 * station, add-station, search, clip or empty-station model each gets its own cell type. getView
 * reuses the recycled convertView only when it is already the matching cell class; otherwise it
 * builds a new cell, then lays that cell out from the item. The activity and fragment given to the
 * constructor are passed on to the cells, and binding a station item also asks the fragment to
 * enable swipe-to-dismiss.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.json.model.PortalClipJSONObject;
import com.miravo.clip.library.json.model.PortalSearchJSONObject;
import com.miravo.clip.library.json.model.PortalStationAddJSONObject;
import com.miravo.clip.library.json.model.PortalStationEmptyJSONObject;
import com.miravo.clip.library.json.model.PortalStationJSONObject;
import com.miravo.clip.library.view.PortalClipCell;
import com.miravo.clip.library.view.PortalSearchCell;
import com.miravo.clip.library.view.PortalStationAddCell;
import com.miravo.clip.library.view.PortalStationCell;
import com.miravo.clip.library.view.PortalStationEmptyCell;
import com.miravo.library.utility.General.Log;

import org.json.JSONObject;

/**
 * The portal ("my stations") list: a search row, the favourite stations, "add a station" rows
 * and the station-detect row, each item shown by the cell of its model class.
 */
public class PortalViewAdapter
	extends ArrayAdapter<JSONObject> {

	private MainActivity		mMainActivity	= null;
	/**
	 * Only station cells receive this fragment, and it is told to enable swipe-to-dismiss each
	 * time a station row is bound.
	 */
	private PortalFragment		mFragment		= null;

	public PortalViewAdapter(MainActivity context, PortalFragment fragment, int textViewResourceId) {
		super(context, textViewResourceId);
		try {
			Log.v();
		} catch (Exception e) {}

		mMainActivity	= context;
		mFragment		= fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Log.v(String.format("Position: %d", position));
		} catch (Exception e) {}

		JSONObject item = super.getItem(position);

		if (item instanceof PortalStationJSONObject) {
			// A list can offer a recycled row of any type for any position, so instanceof decides
			// reuse rather than a null check: a search cell offered for a station row is replaced,
			// not cast.
			if (!(convertView instanceof PortalStationCell)) {
				convertView = new PortalStationCell(mMainActivity, mFragment);
			}
			((PortalStationCell)convertView).setLayout((PortalStationJSONObject)item);
			// a favourite station is listed: it may be swiped away
			mFragment.enableSwipeToDismiss();
		}
		else if (item instanceof PortalStationAddJSONObject) {
			if (!(convertView instanceof PortalStationAddCell)) {
				convertView = new PortalStationAddCell(mMainActivity);
			}
			((PortalStationAddCell)convertView).setLayout((PortalStationAddJSONObject)item);
		}
		else if (item instanceof PortalSearchJSONObject) {
			if (!(convertView instanceof PortalSearchCell)) {
				convertView = new PortalSearchCell(mMainActivity);
			}
			((PortalSearchCell)convertView).setLayout();
		}
		else if (item instanceof PortalClipJSONObject) {
			if (!(convertView instanceof PortalClipCell)) {
				convertView = new PortalClipCell(mMainActivity);
			}
			((PortalClipCell)convertView).setLayout();
		}
		else if (item instanceof PortalStationEmptyJSONObject) {
			if (!(convertView instanceof PortalStationEmptyCell)) {
				convertView = new PortalStationEmptyCell(mMainActivity);
			}
			((PortalStationEmptyCell)convertView).setLayout((PortalStationEmptyJSONObject)item);
		}

		// An item of none of the five model classes leaves convertView as it was passed in.
		return convertView;
	}
}
