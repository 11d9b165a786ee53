/*
 * Callback that delivers the posted favorite as a String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelPostCallback
{
	//Interface Methods
	public void onFavoritesPostResult( String favorite );
	public void onFavoritesPostException( Exception e );
}
