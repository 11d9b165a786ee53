/*
 * Sends a clip materialization post by starting a ClipMaterializePostTask per call, handing each
 * task the callback stored at construction.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipMaterializePost;
import com.miravo.library.task.ClipMaterializePostTask;
import com.miravo.library.utility.General;

/**
 * @brief The ClipMaterializeModelPostAdapter class implements IClipMaterializePost interface to perform
 *          asynchronous Clip materialization post task.
 */
public class ClipMaterializeModelPostAdapter implements IClipMaterializePost {
	
	private IClipMaterializeModelPostCallback mClipMaterializeListener = null;
	
	public ClipMaterializeModelPostAdapter(IClipMaterializeModelPostCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mClipMaterializeListener = listener;
	}
	
	@Override
	public void post(String url, String clipCode, String entourageItemCode, String location, String customURL, String section, String layout) {
		// Every argument is logged here, and any logging exception is dropped so the post still
		// starts.
		try {General.Log.v(String.format("URL: %s Clip ID: %s entourageIDs: %s Station: %s Custom URL: %s Section: %s Position: %s", url, clipCode, entourageItemCode, location, customURL, section, layout));} catch (Exception e) {}		
		// Eight task arguments: "0" then the seven parameters in declaration order, so reordering
		// them here changes what the task receives in each slot.
		new ClipMaterializePostTask(mClipMaterializeListener).execute(String.valueOf(0), url, clipCode, entourageItemCode, location, customURL, section, layout);
	}

}
