/*
 * Declares a void post taking a url and a favorite id.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelPost 
{
	//Overload Methods
	public void post( String url, String favoriteId );
}
