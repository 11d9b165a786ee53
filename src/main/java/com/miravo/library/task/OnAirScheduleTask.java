/*
 * Fetches the on-air schedule for a single station from a web service in the background and passes
 * the response string to an IOnAirScheduleModelCallback. doInBackground takes the URL template and
 * station code from its arguments and sends the request only when both are present.
 * loadHttpResponse prepares and sends the request and closes the connection afterward. Exceptions
 * are published through publishProgress, and the listener then receives null. retry re-runs the
 * same request as a new task.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IOnAirScheduleModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class OnAirScheduleTask extends ClipTask< String > 
{
	/**
	 * May be null; onPostExecute then makes no callback.
	 */
	protected IOnAirScheduleModelCallback mOnAirListener = null;

	private String mOnAirURL;
	private String mStationCode;


	public OnAirScheduleTask(IOnAirScheduleModelCallback listener)
	{
		super();

		mOnAirListener = listener;
	}


	@Override
	protected String doInBackground(String... params)
	{
		String result = null;

		super.doInBackground(params);

		try {General.Log.v();} catch (Exception exception) {;}

		//  On Air status URL.
		mOnAirURL = params[1];

		//  Station code.
		mStationCode = params[2];

		try
		{
			// If either value is null, no connection is opened and result stays null. execute must
			// be given at least three arguments, since indexing happens before this try.
			if (mOnAirURL != null && mStationCode != null)
				result = loadHttpResponse();
		}
		catch (Exception exception)
		{
			publishProgress(exception);
		}

		return result;
	}

	/*************************************************************************************************/
	// Perform GET and return the response, or null on failure
	/*************************************************************************************************/
	private String loadHttpResponse() throws Exception
	{
		String result = null;

		try {General.Log.v();} catch (Exception exception) {;}
		
		try
		{
			//  Perform request to get response using URL
			if (prepareHttpURLConnection() && super.getRequest())
				result = super.getResponse();
		}
		finally
		{	
			// In a finally block so the connection is closed even when preparation returns false
			// or getRequest throws. The exception then propagates to doInBackground, which
			// publishes it.
			super.closeConnection();
		}

		return result;
	}


	/*************************************************************************************************/
	//  URL encoded and delivered
	/*************************************************************************************************/
	private boolean prepareHttpURLConnection() throws Exception
	{
		try {General.Log.v();} catch (Exception exception) {;}

		// The station code fills the first %s without encoding, followed by the UTF-8 URL-encoded
		// app key and device ID. For example, a key of "a b" is sent as "a+b".
		return super.prepareHttpURLConnection(String.format(mOnAirURL, mStationCode, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), false);
	}


	/*************************************************************************************************/
	//  Used for getting On Air Schedule again 
	/*************************************************************************************************/
	@Override
	protected void retry() throws Exception
	{
		try {General.Log.w();} catch (Exception exception) {;}

		// Runs only if both checks pass. The new task receives the current retry count first, then
		// the same URL template and station code.
		if (isAuthorized() && isRetryable())
			new OnAirScheduleTask(mOnAirListener).execute(String.valueOf(super.getRetryCount()), mOnAirURL, mStationCode);
	}


	@Override
	protected void onProgressUpdate(Object... values)
	{
		// values carries the exception published in doInBackground; this body does not read it.
		try {General.Log.e();} catch (Exception exception) {;}
	}


	/*************************************************************************************************/
	//  Result occurs after performing HTTP GET
	/*************************************************************************************************/
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);

		try {General.Log.v();} catch (Exception exception) {;}

		// result is null whenever the request was skipped, a step returned false or an exception
		// was thrown.
		if (mOnAirListener != null)
			mOnAirListener.onOnAirScheduleResult(result);
	}
}
