/*
 * Declares a void get keyed by an alphabet segment id and a user id.
 */
package com.miravo.library.Iadapter;

public interface IArtistListModel 
{
	//Overload Methods
	public void get( String artistAlphabetSegmentId, String userId );
}
