/*
 * Callback that delivers the findable favorites as a String, or an Exception on failure.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelGetFindableCallback
{
	//Interface Methods
	public void onFavoritesGetFindableResult( String favoritesFindable );
	public void onFavoritesGetFindableException( Exception e );
}
