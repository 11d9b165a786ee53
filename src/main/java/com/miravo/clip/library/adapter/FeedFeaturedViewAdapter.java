/*
 * Shows FeedFeaturedJSONObject items as FeedFeaturedCell views. A recycled view is reused only
 * when it is already a FeedFeaturedCell, so mixed cell types in the same list are never cast
 * wrongly. Other item types get convertView back untouched.
 */
package com.miravo.clip.library.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.library.utility.General;

import org.json.JSONObject;

public class FeedFeaturedViewAdapter extends ArrayAdapter<JSONObject> {

	// Data
    private FragmentActivity mActivity = null;
    
	private FeedFragment mFragment = null;
    
    /****************
     * Lifecycle Methods
     ****************/
    public FeedFeaturedViewAdapter(FragmentActivity context, int textViewResourceId, FeedFragment fragment) {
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
        
		// Get feed model
		JSONObject item = super.getItem(position);
        if (item instanceof FeedFeaturedJSONObject) {
        	// Create cell view
            if (convertView == null || !(convertView instanceof FeedFeaturedCell)) {
            	convertView = new FeedFeaturedCell(mActivity, mFragment);
            }
            FeedFeaturedCell featuredCell = (FeedFeaturedCell) convertView;
            
            // Load cell view
            featuredCell.setLayout((FeedFeaturedJSONObject)item);
        }
		
        return convertView;
    }
}
