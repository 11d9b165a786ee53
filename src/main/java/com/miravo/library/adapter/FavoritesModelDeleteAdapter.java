/*
 * Sends a favorites delete for a station by starting a FavoritesDeleteTask per delete call,
 * passing it the callback stored at construction.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IFavoritesModelDelete;
import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.task.FavoritesDeleteTask;
import com.miravo.library.utility.General;

/**
 * @brief The FavoritesModelDeleteAdapter class implements IFavoritesModelDelete interface to perform
 *          asynchronous favorites delete task.
 */
public class FavoritesModelDeleteAdapter implements IFavoritesModelDelete {

	private IFavoritesModelDeleteCallback mFavoritesListener = null;
	
	public FavoritesModelDeleteAdapter(IFavoritesModelDeleteCallback listener) {
		// Logging failures are swallowed so construction always completes.
		try {General.Log.v();} catch (Exception e) {}
		mFavoritesListener = listener;
	}
	
	@Override
	public void delete(String url, String station) {
		try {General.Log.v(String.format("URL: %s Station: %s", url, station));} catch (Exception e) {}
		// Arguments: "0", URL, station; the same layout FavoritesModelPostAdapter uses for its
		// post.
		new FavoritesDeleteTask(mFavoritesListener).execute(String.valueOf(0), url, station);
	}

}
