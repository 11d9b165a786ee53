/*
 * Callback contract that delivers a schedule as a String, or an Exception.
 */
package com.miravo.library.Iadapter;

public interface IOnAirScheduleModelCallback
{
	//Interface Methods
	public void onOnAirScheduleResult( String schedule );
	public void onOnAirScheduleException( Exception e );
}
