/*
 * Shows catalog songs as CatalogSongCell rows and marks the row whose unique ID matches the
 * activity's current PIN ID as playing. getAllItems copies the adapter contents into a JSONArray
 * in display order.
 */
package com.miravo.clip.library.adapter;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.CatalogFragment;
import com.miravo.clip.library.json.model.CatalogSongJSONObject;
import com.miravo.clip.library.view.CatalogSongCell;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogViewAdapter extends ArrayAdapter<JSONObject> {

	// Data
    private FragmentActivity mActivity = null;

	private CatalogFragment mFragment = null;
    
    /****************
     * Lifecycle Methods
     ****************/
    public CatalogViewAdapter(FragmentActivity context, int textViewResourceId, CatalogFragment fragment) {
        super(context, textViewResourceId);
        try {General.Log.v();} catch (Exception e) {}
        
        // Set parent activity
        mActivity = context;
        
        // Set fragment
        mFragment = fragment;
	}

	/****************
	 * Overridden list adapter methods
	 ****************/
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		try {General.Log.v(String.format("Position: %d", position));} catch (Exception e) {}
        
		// Get song
		JSONObject item = super.getItem(position);
        // Items of any other type are returned with convertView left as it was.
        if (item instanceof CatalogSongJSONObject) {
        	// Obtain the PIN unique ID
        	String pinID = ((MainActivity)mActivity).getPINUniqueID();
        	// Determine unique ID
        	String id = General.getText((CatalogSongJSONObject)item, "clip-id");
        	// The unique ID prefers audio-segment-filename and falls back to clip-id. For example,
        	// a filename of "" with id "42" gives "42". The row counts as playing only when that
        	// value equals the activity's PIN ID.
        	String uniqueID = General.getText((CatalogSongJSONObject)item, "audio-segment-filename");
        	uniqueID = TextUtils.isEmpty(uniqueID) ? id : uniqueID;
        	boolean playing = (uniqueID != null && pinID != null && uniqueID.equals(pinID));
        	// Create cell view
            if (convertView == null || !(convertView instanceof CatalogSongCell) || ((MainActivity)mActivity).isPINStarted()) {
            	// A new cell is built whenever PIN has started, so recycled cells are not reused
            	// while it runs.
            	convertView = new CatalogSongCell(mActivity, this, mFragment);
            }
            
            // Load cell view
        	((CatalogSongCell)convertView).setLayout((CatalogSongJSONObject)item, position + 1, playing);
        }
		
        return convertView;
    }

	/*******************
	 * Data methods
	 *******************/
	public JSONArray getAllItems() {
		// Walks positions 0 to getCount()-1, so the array keeps the adapter's current order. An
		// empty adapter yields an empty array.
		try {General.Log.v();} catch (Exception e) {}
		
		// Create JSONArray
		JSONArray items = new JSONArray();
		
		// Iterate the items of the adapter
    	for (int i = 0; i < super.getCount(); i++) {
    		JSONObject item = getItem(i);
    		items.put(item);
    	}
		
		return items;
	}
}
