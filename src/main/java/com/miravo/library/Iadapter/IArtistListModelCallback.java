/*
 * Callback contract that delivers an artist list as one String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IArtistListModelCallback 
{
	//Interface Methods
	public void onArtistListResult(String artistList );
	public void onArtistListException( Exception e );
}
