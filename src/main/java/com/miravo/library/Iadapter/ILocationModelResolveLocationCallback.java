/*
 * Callback that delivers a resolved location String, or an Exception through onException.
 */
package com.miravo.library.Iadapter;

public interface ILocationModelResolveLocationCallback
{
	//Interface Methods
	public void onResolveLocation( String resolvedLocation );
	public void onException( Exception e );
}
