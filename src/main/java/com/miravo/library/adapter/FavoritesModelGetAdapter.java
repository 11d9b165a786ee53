/*
 * Fetches favorites through one of two tasks: get starts a FavoritesGetTask with the plain
 * callback, getFindable a FavoritesGetFindableTask with the findable callback. Each constructor
 * fills only one of these callbacks, so only the method matching the callback an instance was
 * built with hands its task a non-null listener.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IFavoritesModelGet;
import com.miravo.library.Iadapter.IFavoritesModelGetCallback;
import com.miravo.library.Iadapter.IFavoritesModelGetFindableCallback;
import com.miravo.library.task.FavoritesGetFindableTask;
import com.miravo.library.task.FavoritesGetTask;
import com.miravo.library.utility.General;

/**
 * @brief The FavoritesModelGetAdapter class implements IFavoritesModelGet interface to perform
 *          asynchronous favorites get task.
 */
public class FavoritesModelGetAdapter implements IFavoritesModelGet {
	
	private IFavoritesModelGetCallback mFavoritesListener = null;
	/**
	 * Stays null when the other constructor is used, just as mFavoritesListener stays null when
	 * this one is.
	 */
	private IFavoritesModelGetFindableCallback mFavoritesFindableListener = null;
	
	public FavoritesModelGetAdapter(IFavoritesModelGetCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mFavoritesListener = listener;
	}
	
	public FavoritesModelGetAdapter(IFavoritesModelGetFindableCallback listener) {
		try {General.Log.v();} catch (Exception e) {}
		mFavoritesFindableListener = listener;
	}
	
	@Override
	public void get(String url, boolean requireLocationUpdate) {
		try {General.Log.v(String.format("URL: %s", url));} catch (Exception e) {}
		// The boolean travels as text, "true" or "false", in the third slot after "0" and the URL.
		new FavoritesGetTask(mFavoritesListener).execute(String.valueOf(0), url, String.valueOf(requireLocationUpdate));		
	}
	
	@Override
	public void getFindable(String url, boolean requireLocationUpdate) {
		try {General.Log.v(String.format("URL: %s", url));} catch (Exception e) {}
		// Same layout as get, but uses the findable callback and task.
		new FavoritesGetFindableTask(mFavoritesFindableListener).execute(String.valueOf(0), url, String.valueOf(requireLocationUpdate));
	}
}
