/*
 * Posts a thumb state for a clip by launching a NowPlayingThumbsPostTask per call, with the
 * callback supplied at construction handed to each task.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsPost;
import com.miravo.library.task.NowPlayingThumbsPostTask;
import com.miravo.library.utility.General;

/**
 * @brief The NowPlayingThumbsModelPostAdapter class implements INowPlayingThumbsPost interface to perform
 *          asynchronous Clip thumb post task.
 */
public class NowPlayingThumbsModelPostAdapter implements INowPlayingThumbsPost {

	private INowPlayingThumbsModelPostCallback mThumbsListener = null;

	public NowPlayingThumbsModelPostAdapter(INowPlayingThumbsModelPostCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mThumbsListener = listener;
	}

	@Override
	public void post(String url, String clipCode, String location, String thumb) {
		// Logs every argument; a failure here is ignored so the post still starts.
		try {General.Log.v(String.format("URL: %s Clip ID: %s Station: %s Thumb State: %s", url, clipCode, location, thumb));} catch (Exception e) {}
		// Order: "0", URL, clip code, location, thumb; thumb is passed as the caller's string
		// unchanged.
		new NowPlayingThumbsPostTask(mThumbsListener).execute(String.valueOf(0), url, clipCode, location, thumb);
	}

}
