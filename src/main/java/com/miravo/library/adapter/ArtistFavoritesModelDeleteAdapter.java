/*
 * Forwards an artist-favorite delete to a new ArtistFavoritesDeleteTask built with the callback
 * supplied at construction, so each call runs its own task.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IArtistFavoritesModelDelete;
import com.miravo.library.Iadapter.IArtistFavoritesModelDeleteCallback;
import com.miravo.library.task.ArtistFavoritesDeleteTask;
import com.miravo.library.utility.General;

/**
 * @brief The ArtistFavoritesModelDeleteAdapter class implements
 *          IArtistFavoritesModelDelete interface to perform asynchronous
 *          Artist favorites delete task.
 */
public class ArtistFavoritesModelDeleteAdapter implements IArtistFavoritesModelDelete {
	
	private IArtistFavoritesModelDeleteCallback mArtistFavoritesListener = null;
	
	public ArtistFavoritesModelDeleteAdapter(IArtistFavoritesModelDeleteCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mArtistFavoritesListener = listener;
	}
	
	@Override
	public void delete(String url, String artistCode) {
		// Logging errors are swallowed so they cannot stop the task from starting.
		try {General.Log.v(String.format("URL: %s Artist: %s", url, artistCode));} catch (Exception e) {}
		// Arguments in order: the string "0", the URL, the artist code.
		new ArtistFavoritesDeleteTask(mArtistFavoritesListener).execute(String.valueOf(0), url, artistCode);		
	}
}
