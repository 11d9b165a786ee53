/*
 * Declares a void get taking a url and a station hint.
 */
package com.miravo.library.Iadapter;

public interface IOnAirScheduleModel 
{
	//Overload Methods
	public void get( String url, String stationHint );
}
