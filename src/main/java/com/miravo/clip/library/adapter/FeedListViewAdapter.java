/*
 * Shows FeedStreamJSONObject items in a list. Each item uses one of two cell kinds, chosen from
 * its clip-type-text: audio_segment and podcast go to FeedStreamAudioListViewCell, and every other
 * type goes to FeedStreamListViewCell. Each row is bound at once with a 1-based position and a
 * playing flag. The flag is set when the row's unique ID matches the activity's PIN ID, and in
 * that case the row is also registered with the activity as the PIN cell. getAllItems copies the
 * items into a JSONArray in order.
 */
package com.miravo.clip.library.adapter;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedListViewAdapter extends ArrayAdapter<JSONObject> {

	// Data
    private FragmentActivity mActivity = null;

	private FeedFragment mFragment = null;
    
    /****************
     * Lifecycle Methods
     ****************/
    public FeedListViewAdapter(FragmentActivity context, int textViewResourceId, FeedFragment fragment) {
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
        if (item instanceof FeedStreamJSONObject) {
        	// Determine if audio segment
        	String type = General.getText((FeedStreamJSONObject)item, "clip-type-text", null);
        	// A missing clip-type-text gives null, so the item falls back to the standard cell.
        	boolean isAudio = type != null && (type.equals("audio_segment") || type.equals("podcast"));
        	// Determine PIN
        	String pinID = ((MainActivity)mActivity).getPINUniqueID();
        	// Determine unique ID
        	String id = General.getText((FeedStreamJSONObject)item, "clip-id");
        	String uniqueID = General.getText((FeedStreamJSONObject)item, "audio-segment-filename");
        	uniqueID = TextUtils.isEmpty(uniqueID) ? id : uniqueID;
        	// The unique ID prefers audio-segment-filename and falls back to clip-id. For example,
        	// a filename of "" with id "7" gives "7".
        	boolean playing = (uniqueID != null && pinID != null && uniqueID.equals(pinID));
        	// Create cell view
            if (convertView == null || (isAudio && !(convertView instanceof FeedStreamAudioListViewCell)) || 
            		(!isAudio && !(convertView instanceof FeedStreamListViewCell)) || ((MainActivity)mActivity).isPINStarted()) {
            	// A recycled view is kept only when it is the right cell kind for this item and
            	// PIN has not started. An audio item cannot reuse a standard cell, and the reverse
            	// also holds.
            	if (isAudio) {
					convertView = new FeedStreamAudioListViewCell(mActivity, this, mFragment);
				}
				else {
					convertView = new FeedStreamListViewCell(mActivity, this, mFragment);
				}
            }
            
            // Load cell view
            if (isAudio) {
	        	((FeedStreamAudioListViewCell)convertView).setLayout((FeedStreamJSONObject)item, position + 1, playing);
            }
            else {
            	((FeedStreamListViewCell)convertView).setLayout((FeedStreamJSONObject)item, position + 1, playing);
            }
        	
        	// Register playing cell with activity
        	if (playing) {
        		// The cast matches the cell kind, since the branch above made sure of it. Audio
        		// cells register with a null playlist ID, while standard cells pass their own.
        		if (isAudio) {
        			FeedStreamAudioListViewCell feedStreamAudioCell  = (FeedStreamAudioListViewCell) convertView;
                	((MainActivity)mActivity).registerPINCell(mFragment, feedStreamAudioCell, feedStreamAudioCell.getUniqueID(), 
                			feedStreamAudioCell.getClipID(), null, type);
        		}
        		else {
	            	FeedStreamListViewCell feedStreamCell = (FeedStreamListViewCell) convertView;
	            	((MainActivity)mActivity).registerPINCell(mFragment, feedStreamCell, feedStreamCell.getUniqueID(), feedStreamCell.getClipID(),
	            			feedStreamCell.getPlaylistID(), type);
        		}
            }
        }
		
        return convertView;
    }

	/*******************
	 * Data methods
	 *******************/
	public JSONArray getAllItems() {
		// Walks every position in order, and an empty adapter returns an empty array.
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
