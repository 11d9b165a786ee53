/*
 * Declares a void get taking a url, cache base path, user id, clip url and MIME type.
 */
package com.miravo.library.Iadapter;

public interface IClipStreamModel
{
	//Overload Methods
	public void get( String url, String cacheBasePath, String userId, String clipUrl, String clipMimeType );
}
