/*
 * Declares two void location requests, each with its own url; resolving also takes a location
 * string.
 */
package com.miravo.library.Iadapter;

public interface ILocationModel 
{
	//Overload Methods
	public void supportedLocations( String supportedLocationUrl );
	public void resolveLocation( String resolveLocationUrl, String location );
}
