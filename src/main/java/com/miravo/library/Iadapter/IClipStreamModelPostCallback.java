/*
 * Callback that delivers a clip live id with its JSONObject content, or an Exception.
 */
package com.miravo.library.Iadapter;

import org.json.JSONObject;

public interface IClipStreamModelPostCallback
{
	//Interface Methods
	public void onClipStreamPostResult( String clipLiveId, JSONObject clipContent );
	public void onClipStreamPostException( Exception e );
}
