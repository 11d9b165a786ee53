/*
 * Binds each JSONObject in the list to an ArtistCell. A recycled view is reused when there is one,
 * and a new cell tied to the activity and fragment is built only when there is none.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.view.ArtistCell;
import com.miravo.library.utility.General;

import org.json.JSONObject;

public class ArtistListViewAdapter extends ArrayAdapter<JSONObject> {
	
	private MainActivity mMainActivity = null;
	
	private ArtistListFragment mFragment = null;
	
	/***************
	 * Lifecycle
	 ***************/
	public ArtistListViewAdapter(MainActivity context, int resource, ArtistListFragment fragment) {
		super(context, resource);
		try {General.Log.v();} catch (Exception e) {}
		
		mMainActivity = context;
		mFragment = fragment;
	}
	
	/****************
	 * List Adapter methods
	 ****************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			General.Log.v();}
		catch (Exception e) {}
		
		View itemView = null;
		
		// Create item view
		if (convertView == null) {
			convertView = new ArtistCell(mMainActivity, mFragment);
		}
		// A recycled view is always cast to ArtistCell, since this adapter builds no other kind.
		// The cell gets a 1-based rank, so position 0 shows as 1.
		itemView = (View) convertView;
		
		// Set layout
		((ArtistCell) itemView).setLayout(super.getItem(position), position + 1);
		
		return itemView;
	}
}
