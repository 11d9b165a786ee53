/*
 * Callback that reports capture success as a Boolean with its url and title, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface ICaptureAudioCallback 
{
	//Interface Methods
	public void onCaptureAudio( String url, String title, Boolean capture );
	public void onCaptureAudioException( Exception e );
}
