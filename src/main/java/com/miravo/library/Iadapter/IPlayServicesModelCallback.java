/*
 * Callback for registration: a private token, an Exception, or a session-expired signal with no
 * arguments.
 */
package com.miravo.library.Iadapter;

public interface IPlayServicesModelCallback 
{
	//Interface Methods
	public void onRegistered( String applicationPrivateToken );
	public void onException( Exception e );
	public void onSessionExpired();
}
