/*
 * Deletes one favorite station with an HTTP DELETE and reports the outcome to a callback on the UI
 * thread. aParams are the retry count, the URL pattern and the station code. The result has three
 * states: true when the delete succeeds, false when no connection could be prepared, and null when
 * the request fails, a parameter is missing or an exception is thrown.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IFavoritesModelDeleteCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General.Log;

import java.net.URLEncoder;

public class FavoritesDeleteTask extends ClipTask<Boolean> {

	private String mDeleteFavoritesURL;
	private String mStationCode;
	protected IFavoritesModelDeleteCallback mFavoritesListener = null;


	public FavoritesDeleteTask(IFavoritesModelDeleteCallback aCallback) {
		mFavoritesListener = aCallback;
	}


	@Override
	protected Boolean doInBackground(String... aParams) {
		super.doInBackground(aParams);

		try {
			Log.v();
		} catch (Exception e) {}

		mDeleteFavoritesURL = aParams[1];
		mStationCode = aParams[2];

		Boolean fresponse = null;

		try {
			if (mDeleteFavoritesURL != null && mStationCode != null) {
				fresponse = loadHttpResponse();
			}
		}
		catch (Exception e) {
			publishProgress(e);
		}

		return fresponse;
	} // doInBackground(String...)


	private Boolean loadHttpResponse() throws Exception {
		try {
			Log.v();
		} catch (Exception e1) {}

		// Stays false if prepareHttpURLConnection returns false; null marks a failed or retried
		// request.
		Boolean fdeleted = false;

		try {
			if (prepareHttpURLConnection()) {
				if (super.getRequest()) {
					fdeleted = true;
				}
				else {
					fdeleted = null;
				}
			}
		}
		finally {
			super.closeConnection();
		}

		return fdeleted;
	} // loadHttpResponse()


	private boolean prepareHttpURLConnection() throws Exception {
		try {
			Log.v();
		} catch (Exception e1) {}

		// The pattern takes the station code, the app key and the device id in that order; only
		// the last two are URL-encoded.
		return super.prepareHttpURLConnection(String.format(mDeleteFavoritesURL, mStationCode, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "DELETE", false);
	} // prepareHttpURLConnection()


	protected void retry() throws Exception {
		try {
			Log.w();
		} catch (Exception e1) {}

		// On 401 nothing is retried and the listener is not told here; it receives the null result
		// through onPostExecute.
		if (isAuthorized() && isRetryable()) {
			new FavoritesDeleteTask(mFavoritesListener).execute(String.valueOf(getRetryCount()), mDeleteFavoritesURL, mStationCode);
		}
	} // retry()


	@Override
	protected void onProgressUpdate(Object... aValues) {
		// Exceptions are only logged here; the listener still receives null through onPostExecute.
		try {
			Log.e();
		} catch (Exception e) {}
	} // onProgressUpdate(Object)


	@Override
	protected void onPostExecute(Boolean aDeleted) {
		try {
			Log.v();
		} catch (Exception e) {}

		if (mFavoritesListener != null)
		{
			mFavoritesListener.onFavoritesDeleteResult(aDeleted);
		}
	} // onPostExecute(Boolean)


} // FavoritesDeleteTask
