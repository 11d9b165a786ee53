/*
 * Registers the device with a service by POSTing to a URL built from a format string, or reads a
 * canned .json response when the URL is not http. doInBackground takes the retry count, the URL
 * and an optional id, and keeps the URL and id in fields so retry can resubmit them as a fresh
 * task. Failures pass through publishProgress to onProgressUpdate, which forwards them to the
 * listener's onException along with the URL. A non-null result reaches onRegistered.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IPlayServicesModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class PlayServiceTask extends ClipTask<String> {
	
	protected IPlayServicesModelCallback mListener = null;
	private String mURL;
	private String mId;
	
	public PlayServiceTask(final IPlayServicesModelCallback listener) {
		mListener = listener;
	}

	@Override
    protected String doInBackground(String... params) {
		super.doInBackground(params);

		try { General.Log.v(); } catch (Exception e) {}

        // params[0] goes to super.doInBackground, and retry fills it with the retry count, so the
        // URL sits at index 1 and the id, when present, at index 2.
        mURL = params[1];
		if (params.length > 2)
			mId = params[2];
		else
			mId = null;

		String response = null;
		
		try {
			if (mURL.trim().toLowerCase().startsWith("http"))
				response = loadHttpResponse();
			else if (mURL.trim().toLowerCase().endsWith(".json"))
				response = LocalModel.loadCannedResponse(mURL);
			
		} catch (Exception ex) {
			publishProgress(ex);
		}
		
		return response;
    }

	/**
	 * Returns mId rather than the body, so with no id even a successful POST yields null and
	 * onRegistered is not called.
	 */
	private String loadHttpResponse() throws Exception {
		String response = null;
		try {
			if (prepareHttpURLConnection()) {
				if (super.getPostRequest()) {
					response = super.getResponse();
				}
				// a successful registration reports the id rather than the server response
				if (response != null)
					response = mId;
			}
		} finally {
			closeConnection();
		}
		
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		String url;
		// mURL must carry two placeholders (app key, device id) when there is no id and three when
		// there is, and each value is URL-encoded as UTF-8.
		if (mId == null)
			url = String.format(mURL,
					URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
					URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		else
			url = String.format(mURL,
					URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
					URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"),
					URLEncoder.encode(mId, "UTF-8"));
		try { General.Log.v(url); } catch (Exception e) {}
		return prepareHttpURLConnection(url, "POST", false);
	}
	
	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch (Exception e) {}
		if (isAuthorized()) {
			if (isRetryable()) {
				final PlayServiceTask task = new PlayServiceTask(mListener);
				task.execute(String.valueOf(super.getRetryCount()), mURL, mId);
			}
		} else {
			if (mListener != null)
				mListener.onSessionExpired();
		}
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		try { General.Log.e(); } catch (Exception e) {}
		if (mListener != null && progress[0] instanceof Exception) {
			mListener.onException(new Exception((getURL() == null ? "" : String.format("\n\nURL: %s", getURL())), (Throwable) progress[0]));
		}
	}

	@Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        
		try { General.Log.v(); } catch (Exception e) {}

		if (response != null && mListener != null) {
			mListener.onRegistered(response);
		}
    }
}
