/*
 * Callback contract that delivers favorites as one String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelGetCallback
{
	//Interface Methods
	public void onFavoritesGetResult( String favorites );
	public void onFavoritesGetException( Exception e );
}
