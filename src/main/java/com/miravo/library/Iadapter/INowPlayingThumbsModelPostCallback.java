/*
 * Callback that delivers the now-playing response String from a post, or an Exception on failure.
 */
package com.miravo.library.Iadapter;

public interface INowPlayingThumbsModelPostCallback 
{
	//Interface Methods
	public void onNowPlayingThumbsPostResult( String nowPlayingResponse );
	public void onNowPlayingThumbsPostException( Exception e );
}
