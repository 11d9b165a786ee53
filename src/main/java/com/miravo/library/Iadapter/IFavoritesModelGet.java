/*
 * Declares two void fetches, each taking a url and a refresh flag.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelGet
{
	//Overload Methods
	public void get( String url, boolean refresh );
	public void getFindable( String url, boolean refresh );
}
