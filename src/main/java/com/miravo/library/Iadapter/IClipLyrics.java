/*
 * Declares a void get taking a url, artist, title, album and user id.
 */
package com.miravo.library.Iadapter;

public interface IClipLyrics 
{
	//Overload Methods
	public void get( String url, String artist, String title, String album, String userId );
}
