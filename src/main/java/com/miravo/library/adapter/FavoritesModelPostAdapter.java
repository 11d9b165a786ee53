package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IFavoritesModelPost;
import com.miravo.library.Iadapter.IFavoritesModelPostCallback;
import com.miravo.library.task.FavoritesPostTask;
import com.miravo.library.utility.General;

/**
 * @brief The FavoritesModelPostAdapter class implements IFavoritesModelPost interface to perform
 *          asynchronous favorites post task.
 */
public class FavoritesModelPostAdapter implements IFavoritesModelPost {

	/**
	 * This listener is shared by every post task started here.
	 */
	private IFavoritesModelPostCallback mFavoritesListener = null;
	
	public FavoritesModelPostAdapter(IFavoritesModelPostCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mFavoritesListener = listener;
	}
	
	@Override
	public void post(String url, String station) {
		try {General.Log.v(String.format("URL: %s Station: %s", url, station));} catch (Exception e) {}
		// Positional order is "0", URL, station. Each call creates a new task bound to the
		// constructor's listener.
		new FavoritesPostTask(mFavoritesListener).execute(String.valueOf(0), url, station);
	}

}
