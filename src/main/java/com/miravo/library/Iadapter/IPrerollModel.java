/*
 * Declares a void get taking a url and a station.
 */
package com.miravo.library.Iadapter;

public interface IPrerollModel 
{
	//Overload Methods
	public void get( String url, String station );
}
