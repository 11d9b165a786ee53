/*
 * Declares a void post carrying url, track metadata, an identifying signature, a user id and a
 * clip id.
 */
package com.miravo.library.Iadapter;

public interface IClipMaterializePost 
{
	//Overload Methods
	public void post( String url, String artist, String title, String album, String identifyingSignature, String userId, String clipId );
}
