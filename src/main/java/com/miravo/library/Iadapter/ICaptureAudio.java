/*
 * Declares a void audio upload taking a url, title, listener id and file path.
 */
package com.miravo.library.Iadapter;

public interface ICaptureAudio 
{
	//Overload Methods
	public void postAudio( String url, String title, String listenerId, String audioFilepath );
}
