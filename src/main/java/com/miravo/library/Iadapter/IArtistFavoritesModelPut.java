/*
 * Declares a void put that pairs an artist id with a user id.
 */
package com.miravo.library.Iadapter;

public interface IArtistFavoritesModelPut
{
	//Overload Methods
	public void put(String artistId, String userId );
}
