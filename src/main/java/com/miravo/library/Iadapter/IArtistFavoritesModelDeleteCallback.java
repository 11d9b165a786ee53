/*
 * Callback contract that reports a delete's Boolean outcome, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IArtistFavoritesModelDeleteCallback 
{
	//Interface Methods
	public void onArtistFavoritesDeleteResult(Boolean deleted );
	public void onArtistFavoritesDeleteException( Exception e );
}
