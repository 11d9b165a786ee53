/*
 * Callback that reports recording state, progress as an int of seconds, exceptions and
 * cancellation.
 */
package com.miravo.library.Iadapter;

public interface IRecordAudioCallback 
{
	//Interface Methods
	public void onRecord( Boolean recording );
	public void onRecordProgress( int seconds );
	public void onException( Exception e );
	public void onRecordCancelled();
}
