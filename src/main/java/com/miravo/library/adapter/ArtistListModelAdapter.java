/*
 * Starts an ArtistListTask for each get call, passing it the callback held since construction
 * along with the URL and station code.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistListModel;
import com.miravo.library.Iadapter.IArtistListModelCallback;
import com.miravo.library.task.ArtistListTask;
import com.miravo.library.utility.General;

/**
 * @brief The ArtistListModelAdapter class implements IArtistListModel interface to perform
 *        asynchronous Artist list task.
 */
public class ArtistListModelAdapter implements IArtistListModel {

	private IArtistListModelCallback mArtistListListener = null;

	public ArtistListModelAdapter(IArtistListModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		mArtistListListener = listener;
	}

	@Override
	public void get(String url, String stationCode) {
		try {
			// Only the URL is logged; the station code still reaches the task.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {
		}
		// Task receives "0", the URL and the station code, in that order.
		new ArtistListTask(mArtistListListener).execute(String.valueOf(0), url, stationCode);
	}
}
