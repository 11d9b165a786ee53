/*
 * Declares a void register taking a client id and a void unregister, each with a url.
 */
package com.miravo.library.Iadapter;

public interface IPlayServiceModel 
{
	//Overload Methods
	public void register( String url, String playServicesClientId );
	public void unregister( String url );
}
