/*
 * Declares five void summary operations, each taking a url, so none returns a result directly.
 */
package com.miravo.library.Iadapter;

public interface ISummaryModel 
{
	//Overload Methods
	public void fetchClips( String url, String nextPageKey, boolean storeSessionPageKey );
	/**
	 * The clip ids arrive as one String rather than as a collection.
	 */
	public void deleteClips( String url, String clipIds );
	public void streaming( String url, String clip, String stream );
	public void recording( String url );
	public void commitDeletedClips( String commitUrl );
}
