/*
 * Declares a void post with url, cache path, stream content key, user id, clip url and MIME type.
 */
package com.miravo.library.Iadapter;

public interface IClipStreamPostModel 
{
	//Overload Methods
	public void post( String url, String cacheBasePath, String streamContentKey, String userId, String clipUrl, String clipMimeType );
}
