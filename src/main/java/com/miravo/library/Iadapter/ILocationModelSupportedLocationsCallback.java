/*
 * Callback that delivers the supported locations as one String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface ILocationModelSupportedLocationsCallback
{
	//Interface Methods
	public void onSupportedLocations( String supportedLocations );
	public void onException( Exception e );
}
