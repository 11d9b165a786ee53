/*
 * Adds an artist favorite the same way the delete adapter removes one: each put call starts a new
 * ArtistFavoritesPutTask that is given the callback stored by the constructor.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistFavoritesModelPut;
import com.miravo.library.Iadapter.IArtistFavoritesModelPutCallback;
import com.miravo.library.task.ArtistFavoritesPutTask;
import com.miravo.library.utility.General;

/**
 * @brief The ArtistFavoritesModelPutAdapter class implements
 *          IArtistFavoritesModelPut interface to perform asynchronous
 *          Artist favorites put task.
 */
public class ArtistFavoritesModelPutAdapter implements IArtistFavoritesModelPut {
	
	/**
	 * Shared by every task this adapter starts; it is never replaced after construction.
	 */
	private IArtistFavoritesModelPutCallback mArtistFavoritesListener = null;
	
	public ArtistFavoritesModelPutAdapter(IArtistFavoritesModelPutCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mArtistFavoritesListener = listener;
	}
	
	@Override
	public void put(String url, String artistCode) {
		try {General.Log.v(String.format("URL: %s Artist: %s", url, artistCode));} catch (Exception e) {}
		// Same argument order as the delete path: "0", URL, artist code.
		new ArtistFavoritesPutTask(mArtistFavoritesListener).execute(String.valueOf(0), url, artistCode);		
	}
	
}
