/*
 * Shows clips as ClipCell rows with alternating even and odd styling. A placeholder first item
 * with no keys is shown as an EmptyCell instead. add and insert reject any item whose clip-id is
 * already present, using a set of IDs built lazily from the current items. notifyDataSetChanged
 * throws that set away so it is rebuilt from the items at the next add or insert.
 */
package com.miravo.clip.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.ClipCell;
import com.miravo.clip.library.view.EmptyCell;
import com.miravo.library.utility.General;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipListViewAdapter extends ArrayAdapter<JSONObject> {
	
	private MainActivity mMainActivity = null;
	
	/**
	 * Cached clip-id set. It is null until the first add or insert and is cleared by
	 * notifyDataSetChanged.
	 */
	private Set<String> mIDs = null;
	
	/*****************
	 * Lifecycle
	 *****************/
	public ClipListViewAdapter(MainActivity context, int resource) {
		super(context, resource);
		try {General.Log.v();} catch (Exception e) {}
		
		mMainActivity = context;
	}
	
	/*****************
	 * List view
	 *****************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {General.Log.v();} catch (Exception e) {}
		
		View itemView = null;
		
		// An empty first item is shown as an empty cell
		if (position == 0 && super.getItem(position).length() == 0) {
			itemView = new EmptyCell(mMainActivity);
		}
		else {
        	// Determine if even cell (otherwise odd)
			boolean isEven = (position % 2 == 0);
			
        	// Create a clip cell if there is no view to reuse or the reusable view is an empty cell
			if (convertView == null || convertView instanceof EmptyCell) {
				// A recycled EmptyCell cannot show a clip, so it is replaced as well.
				convertView = new ClipCell(mMainActivity);
			}
			itemView = (View) convertView;
			
			((ClipCell) itemView).setLayout(super.getItem(position), isEven);
		}
		
		return itemView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		try {General.Log.v();} catch (Exception e) {}
		
		// Clear cached identifiers
		mIDs = null;
	}
	
	@Override
	public void add(JSONObject item) {
		try {General.Log.v();} catch (Exception e) {}
		
		String id = General.getText(item, "clip-id");
		
		// The first item with a given clip-id wins, and later ones are logged and skipped.
		if (notDuplicateID(id)) {
			super.add(item);
		}
		else {
			try {General.Log.i(String.format("ignoring duplicate: %s", id));} catch (Exception e) {}
		}
	}
	
	@Override
	public void insert(JSONObject item, int index) {
		try {General.Log.v();} catch (Exception e) {}
		
		String id = General.getText(item, "clip-id");
		
		if (notDuplicateID(id)) {
			super.insert(item, index);
		}
		else {
			try {General.Log.i(String.format("ignoring duplicate: %s", id));} catch (Exception e) {}
		}
	}
	
	public JSONArray getAllItems() {
		JSONArray items = new JSONArray();
		
		final int clipCount = super.getCount();
		for (int i = 0; i < clipCount; i++) {
			JSONObject clip = getItem(i);
			items.put(clip);
		}
		
		return items;
	}
	
	/**
	 * Returns true and records the ID when it is new. HashSet.add returns false for an ID already
	 * in the set.
	 */
	private boolean notDuplicateID(String id) {
		try {General.Log.v();} catch (Exception e) {}
		
		// If identifiers are not cached, then cache identifiers
		if (mIDs == null) {
			mIDs = new HashSet<String>();
			// Iterate items
			final int clipCount = super.getCount();
			for (int i = 0; i < clipCount; i++) {
				JSONObject clip = super.getItem(i);
				String value = General.getText(clip, "clip-id");
				mIDs.add(value);
			}
			// Ignore notification
			setNotifyOnChange(false);
		}
		
		return mIDs.add(id);
	}
	
	public boolean isLogicallyEmpty() {
		try {General.Log.v();} catch (Exception e) {}
		
		// True when there are no items or the first item has no clip-id, as with the placeholder
		// {} that is shown as an EmptyCell.
		return super.getCount() == 0 || General.getText(super.getItem(0), "clip-id", null) == null;
	}
}
