/*
 * Callback that reports a capture outcome with url and title, or an Exception through onException.
 */
package com.miravo.library.Iadapter;

public interface ICaptureMediaCallback 
{
	//Interface Methods
	public void onCapture( String url, String title, Boolean capture );
	public void onException( Exception e );
}
