/*
 * Callback that signals session expiry or an Exception, or delivers a JSONObject config.
 */
package com.miravo.library.Iadapter;

import org.json.JSONObject;

public interface ISessionModelCallback 
{
	//Interface Methods
	public void onSessionExpired();
	public void onException( Exception e );
	public void onConfig( JSONObject config );
}
