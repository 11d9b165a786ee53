/*
 * Declares three void uploads with one shape: url, title, user id and file path.
 */
package com.miravo.library.Iadapter;

public interface ICaptureMedia 
{
	//Overload Methods
	public void postAudio( String url, String title, String userId, String audioFilepath );
	/**
	 * Only the media kind and the path's meaning differ between the overloads.
	 */
	public void postPhoto( String url, String title, String userId, String photoFilepath );
	public void postVideo( String url, String title, String userId, String videoFilepath );
}
