/*
 * Declares a void get taking a url and a feed id.
 */
package com.miravo.library.Iadapter;

public interface IFeedModel 
{
	//Overload Methods
	public void get( String url, String feedId );
}
