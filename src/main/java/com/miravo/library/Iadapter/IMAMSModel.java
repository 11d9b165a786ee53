/*
 * Declares a void get whose only input is a url.
 */
package com.miravo.library.Iadapter;

public interface IMAMSModel 
{
	//Overload Methods
	public void get( String url );
}
