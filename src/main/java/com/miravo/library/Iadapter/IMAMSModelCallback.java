/*
 * Callback contract that delivers an application as a String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IMAMSModelCallback
{
	//Interface Methods
	public void onMAMSApplicationResult( String application );
	public void onMAMSApplicationException( Exception e );
}
