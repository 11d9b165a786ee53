/*
 * Callback for summary operations: JSON summaries, identify matches and stations, delete and
 * commit outcomes, session expiry and exceptions.
 */
package com.miravo.library.Iadapter;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ISummaryModelCallback 
{
	//Interface Methods
	public void onSummary( JSONArray summary, boolean useCurrentLocation );
	public void onIdentify( JSONArray match );
	public void onIdentifyStations( JSONObject stations );
	public void onSessionExpired();
	/**
	 * Pairs the Boolean delete outcome with the clip id string it concerns.
	 */
	public void onDelete( Boolean deleteSuccess, String dataClipId );
	public void onCommitDelete( Boolean commitSuccess );
	public void onException( Exception e );
}
