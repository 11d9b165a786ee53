/*
 * Callback contract that receives a Boolean put outcome, or an Exception on failure.
 */
package com.miravo.library.Iadapter;

public interface IArtistFavoritesModelPutCallback 
{
	//Interface Methods
	public void onArtistFavoritesPutResult(Boolean put );
	public void onArtistFavoritesPutException( Exception e );
}
