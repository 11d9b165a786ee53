/*
 * Starts a ClipStreamTask per get call to load a clip stream, forwarding the station, playlist
 * code and the two option strings together with the callback held since construction.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipStreamModel;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.task.ClipStreamTask;
import com.miravo.library.utility.General;

/**
 * @brief The ClipStreamModelAdapter class implements IClipStreamModel interface to perform
 *          asynchronous clip stream task.
 */
public class ClipStreamModelAdapter implements IClipStreamModel {
	
	private IClipStreamModelCallback mClipStreamListener = null;
	
	public ClipStreamModelAdapter(IClipStreamModelCallback listener) {
		try {General.Log.v();} catch (Exception e){}
		mClipStreamListener = listener;
	}

	@Override
	public void get(String url, String station, String playlistCode, String onlyNowPlaying, String streaming) {
		// The log omits playlistCode and streaming, but both are still passed to the task.
		try {General.Log.v(String.format("URL: %s Stations: %s Only Now Playing: %s", url, station, onlyNowPlaying));} catch (Exception e) {}
		// Order: "0", URL, station, playlist code, onlyNowPlaying, streaming.
		new ClipStreamTask(mClipStreamListener).execute(String.valueOf(0), url, station, playlistCode, onlyNowPlaying, streaming);
	}
}
