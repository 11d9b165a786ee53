package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IFeedModel;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.task.FeedTask;
import com.miravo.library.utility.General;

/**
 * @brief The FeedModelAdapter class implements IFeedModel interface to
 *        perform asynchronous feed task.
 */
public class FeedModelAdapter implements IFeedModel {
	
	private IFeedModelCallback mFeedListener = null;
	
	public FeedModelAdapter(IFeedModelCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mFeedListener = listener;
	}

	@Override
	public void get(String url, String stationCodes) {
		// Logging failures are ignored, so the task still starts.
		try {General.Log.v(String.format("URL: %s Stations: %s", url, stationCodes));} catch (Exception e) {}
		// Station codes go through as one string, with arguments "0", URL, station codes.
		new FeedTask(mFeedListener).execute(String.valueOf(0), url, stationCodes);
	}
}
