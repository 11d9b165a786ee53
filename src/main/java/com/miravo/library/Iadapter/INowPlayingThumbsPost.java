/*
 * Declares a void post taking a url plus album, artist and song hints.
 */
package com.miravo.library.Iadapter;

public interface INowPlayingThumbsPost 
{
	//Overload Methods
	public void post( String url, String albumHint, String artistHint, String songHint );
}
