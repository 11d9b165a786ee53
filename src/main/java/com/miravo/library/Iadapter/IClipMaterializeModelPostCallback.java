/*
 * Callback for a post result: image url, action url, JSON actions, text and title, or an
 * Exception.
 */
package com.miravo.library.Iadapter;

import org.json.JSONArray;

public interface IClipMaterializeModelPostCallback
{
	//Interface Methods
	public void onClipMaterializePostResult( String imageUrl, String actionUrl, JSONArray actions, String text, String title );
	public void onClipMaterializePostException( Exception e );
	/**
	 * Unlike its siblings, it returns a boolean, so the caller gets an answer back for a
	 * signature.
	 */
	public boolean onClipMaterializedExists( String identifyingSignature );
}
