/*
 * Requests clip lyrics by launching a ClipStreamLyricsTask for each get call with the
 * constructor's callback; no state beyond that callback is kept.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipLyrics;
import com.miravo.library.Iadapter.IClipLyricsCallback;
import com.miravo.library.task.ClipStreamLyricsTask;
import com.miravo.library.utility.General;

/**
 * @brief The ClipLyricsAdapter class implements IClipLyrics interface to perform
 *        asynchronous clip lyrics task.
 */
public class ClipLyricsAdapter implements IClipLyrics {
	
	private IClipLyricsCallback mClipLyricsListener = null;
	
	public ClipLyricsAdapter(IClipLyricsCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mClipLyricsListener = listener;
	}
	
	@Override
	public void get(String url, String clipCode, String location,
                    String section, String layout) {
		// Logs only entry, not the arguments.
		try {General.Log.v();} catch (Exception e) {}
		// Arguments passed in the caller's order after "0": URL, clip code, location, section,
		// layout.
		new ClipStreamLyricsTask(mClipLyricsListener).execute(String.valueOf(0), url, clipCode, location, section, layout);
	}

}
