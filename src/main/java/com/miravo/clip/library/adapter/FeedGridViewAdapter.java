/*
 * Shows FeedStreamJSONObject items as FeedStreamGridViewCell tiles. The view is returned at once,
 * but binding is posted to the Handler, so the tile is filled in on a later message. The deferred
 * step works out whether the item is the one now playing in the activity and registers that tile
 * with the activity. It also asks the fragment to record a grid impression for that position.
 * getAllItems copies the items into a JSONArray in order.
 */
package com.miravo.clip.library.adapter;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedGridViewAdapter extends ArrayAdapter<JSONObject> {

	// Data
    private FragmentActivity mActivity = null;

	private FeedFragment mFragment = null;
    
    /****************
     * Lifecycle Methods
     ****************/
    public FeedGridViewAdapter(FragmentActivity context, int textViewResourceId, FeedFragment fragment) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
		try {General.Log.v(String.format("Position: %d", position));} catch (Exception e) {}
        
		// Declared final together with position so that the posted runnable binds this exact item,
		// even though getView returns before it runs.
		final JSONObject object = super.getItem(position);
		 
        if (object instanceof FeedStreamJSONObject) {
        	// Create cell view
            if (convertView == null || !(convertView instanceof FeedStreamGridViewCell) || ((MainActivity)mActivity).isPINStarted()) {
            	convertView = new FeedStreamGridViewCell(mActivity, this, mFragment);
            }
            final View view = convertView;
            
            // Post runnable to main thread
            new Handler().post(new Runnable() {
				@Override
				public void run() {
					 // Load cell view
		        	String type = General.getText((FeedStreamJSONObject)object, "clip-type-text", null);
		        	// Determine PIN
		        	String pinID = ((MainActivity)mActivity).getPINUniqueID();
		        	// Determine unique ID
		        	String id = General.getText((FeedStreamJSONObject)object, "clip-id");
		        	String uniqueID = General.getText((FeedStreamJSONObject)object, "audio-segment-filename");
		        	// Prefers audio-segment-filename and falls back to clip-id. The tile is
		        	// playing only when that ID equals the activity's PIN ID.
		        	uniqueID = TextUtils.isEmpty(uniqueID) ? id : uniqueID;
		        	boolean playing = (uniqueID != null && pinID != null && uniqueID.equals(pinID));
		        	((FeedStreamGridViewCell)view).setLayout((FeedStreamJSONObject)object, position + 1, playing);
		        	
		        	// Register playing cell with activity
		        	if (playing) {
		            	// The registration passes the tile's own IDs and playlist along with the
		            	// clip-type-text read above.
		            	FeedStreamGridViewCell feedStreamCell = (FeedStreamGridViewCell) view;
		            	((MainActivity)mActivity).registerPINCell(mFragment, feedStreamCell, feedStreamCell.getUniqueID(), feedStreamCell.getClipID(),
		            			feedStreamCell.getPlaylistID(), type);
		            }
				
					// Runs on every bind, so scrolling an item back into view reports it again
					// with its 1-based position.
					mFragment.collectFeedGridImpression(id, (FeedStreamJSONObject) object, position + 1);
				}
            });
        }
		
        return convertView;
    }

	/*******************
	 * Data methods
	 *******************/
	public JSONArray getAllItems() {
		// An empty adapter returns an empty array, and otherwise the order matches the adapter
		// positions.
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
