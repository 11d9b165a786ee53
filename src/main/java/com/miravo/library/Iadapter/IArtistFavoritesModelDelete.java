/*
 * Declares a void delete keyed by an artist favorite id and a user id.
 */
package com.miravo.library.Iadapter;

public interface IArtistFavoritesModelDelete
{
	//Overload Methods
	public void delete(String artistFavoriteId, String userId );
}
