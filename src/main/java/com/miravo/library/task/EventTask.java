/*
 * Sends one event as a JSON POST to a URL built from a format pattern, or loads a canned .json
 * response, and returns the reply body. aParams are the retry count, the URL pattern, the payload
 * as JSON object text and an optional button name. Exceptions reach the listener through
 * publishProgress, and a 401 ends in onSessionExpired.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General.Log;

import java.net.URLEncoder;

public class EventTask extends ClipTask<String> {

	private String mURL;
	private String mPayload;
	private String mButtonName;
	protected ISessionModelCallback mListener = null;


	public EventTask(ISessionModelCallback aCallback) {
		mListener = aCallback;
	} // EventTask(ISessionModelCallback)


	@Override
	protected String doInBackground(String... aParams) {
		super.doInBackground(aParams);

		try {
			Log.v();
		} catch (Exception e) {}

		String fresponse = null;

		mURL = aParams[1];
		mPayload = aParams[2];
		mButtonName = aParams[3];

		// URLs starting with "http" go to the network and others ending in ".json" load a canned
		// response; anything else returns null.
		try {
			if (mURL.trim().toLowerCase().startsWith("http")) {
				fresponse = loadHttpResponse();
			}
			else if (mURL.trim().toLowerCase().endsWith(".json")) {
				fresponse = LocalModel.loadCannedResponse(mURL);
			}
		}
		catch (Exception e) {
			// publishProgress carries the exception to onProgressUpdate on the UI thread.
			publishProgress(e);
		}

		return fresponse;
	} // doInBackground(String...)


	private String loadHttpResponse() throws Exception {
		String fresponse = null;

		try {
			if (prepareHttpURLConnection()) {
				// mPayload becomes the base JSON object of the body, so it must be JSON object
				// text or null.
				if (super.getPostRequest(mPayload)) {
					fresponse = super.getResponse();
				}
			}

			try {
				Log.v(mPayload);
			} catch (Exception e) {}
		}
		finally {
			// Runs even when the request throws.
			super.closeConnection();
		}

		return fresponse;
	} // loadHttpResponse()


	private boolean prepareHttpURLConnection() throws Exception {
		try {
			Log.w();
		} catch (Exception e1) {}

		boolean fconnected = false;
		String surl = null;

		//When the button name is provided via URL, pass the device id and app key also
		if (mButtonName != null && mButtonName.length() > 0) {
			surl = String.format(mURL, URLEncoder.encode(mButtonName, "UTF-8"), URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		}
		else {
			surl = String.format(mURL, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		}

		try {
			Log.v(surl);
		} catch (Exception e) {}

		fconnected = super.prepareHttpURLConnection(surl, "POST", false);

		return fconnected;
	} // prepareHttpURLConnection()


	/**
	 * Retries only when the status is not 401; once retries are used up, isRetryable throws, and
	 * the exception reaches doInBackground's catch. On 401 the listener's onSessionExpired is
	 * called instead.
	 */
	protected void retry() throws Exception {
		try {
			Log.w();
		} catch (Exception e1) {}

		if (isAuthorized()) {
			if (isRetryable()) {
				new EventTask(mListener).execute(String.valueOf(getRetryCount()), mURL, mPayload, mButtonName);
			}
		}
		else if (mListener != null) {
			mListener.onSessionExpired();
		}
	} // retry()


	@Override
	protected void onProgressUpdate(Object... aValues) {
		try {
			Log.e();
		} catch (Exception e) {}

		if (mListener != null)
		{
			if (aValues[0] instanceof Exception) {
				// The wrapper's message is empty when no URL was set, otherwise the URL after two
				// line breaks; the original exception is kept as the cause.
				mListener.onException(new Exception(getURL() == null ? "" : String.format("\n\nURL: %s", getURL()), (Throwable) aValues[0]));
			}
		}
	} // onProgressUpdate(Object)


	@Override
	protected void onPostExecute(String aJsonResponse) {
		super.onPostExecute(aJsonResponse);

		try {
			Log.v();
		} catch (Exception e) {}
	} // onPostExecute(String)


} // EventTask
