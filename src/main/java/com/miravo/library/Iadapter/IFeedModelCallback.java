/*
 * Callback contract that delivers a feed as a String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IFeedModelCallback 
{
	//Interface Methods
	public void onFeedResult( String feed );
	public void onFeedException( Exception e );
}
