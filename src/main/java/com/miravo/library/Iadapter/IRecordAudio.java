/*
 * Declares a void record taking a title and file path, plus a cancel with no arguments.
 */
package com.miravo.library.Iadapter;

public interface IRecordAudio 
{
	//Overload Methods
	public void record( String title, String filepath );
	public void cancel();
}
