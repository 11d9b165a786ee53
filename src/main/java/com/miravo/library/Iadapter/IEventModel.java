/*
 * Declares two void post overloads; the second adds an event context string.
 */
package com.miravo.library.Iadapter;

public interface IEventModel
{
	//Overload Methods
	public void post( String url, String event );
	public void post( String url, String event, String eventContext );
}
