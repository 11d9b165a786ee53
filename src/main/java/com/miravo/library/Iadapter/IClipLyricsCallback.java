/*
 * Callback that delivers the result as a String named live, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IClipLyricsCallback 
{
	//Interface Methods
	public void onClipLyricsResult( String live );
	public void onClipLyricsException( Exception e );
}
