/*
 * Declares a void post with a url, clip id, shared flag and target.
 */
package com.miravo.library.Iadapter;

public interface ISharingEventModel
{
	//Overload Methods
	public void post( String url, String clipId, boolean shared, String target );
}
