/*
 * Declares a void get taking a url and a catalog id.
 */
package com.miravo.library.Iadapter;

public interface ICatalogModel 
{
	//Overload Methods
	public void get( String url, String catalogId );
}
