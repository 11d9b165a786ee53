/*
 * Declares a void delete taking a url and a favorite id.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelDelete 
{
	//Overload Methods
	public void delete( String url, String favoriteId );
}
