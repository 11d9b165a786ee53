/*
 * Reports a sharing event by POSTing its id, outcome and optional message to a formatted URL, or
 * reads a canned .json response for a non-http URL. The five params (retry count, URL, id, success
 * flag, message) are kept in fields so retry can rebuild the same request. Failures reach the
 * listener's onException with the URL; the response itself is only logged in onPostExecute.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class SharingEventTask extends ClipTask<String> {
	
	protected ISessionModelCallback mListener = null;
	private String mURL;
	private String mId;
	private boolean mSuccess;
	private String mMessage;
	
	public SharingEventTask(final ISessionModelCallback listener) {
		mListener = listener;
	}

	@Override
    protected String doInBackground(String... params) {
		super.doInBackground(params);

		try { General.Log.v(); } catch (Exception e) {}

        mURL = params[1];
        mId = params[2];
        // Boolean.valueOf yields true only for "true" in any letter case, so null or any other
        // text counts as a failure.
        mSuccess = Boolean.valueOf(params[3]);
        mMessage = params[4];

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

	private String loadHttpResponse() throws Exception {
		try { General.Log.v(); } catch (Exception e) {}
		String response = null;
		try {
			if (prepareHttpURLConnection()) {
				if (super.getPostRequest()) {
					response = super.getResponse();
				}
			}
		} finally {
			closeConnection();
		}
		
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		// Here the id fills the first placeholder, ahead of the app key and device id.
		String url = String.format(mURL,
				URLEncoder.encode(mId, "UTF-8"),
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		// Only failures are flagged and only non-empty messages are appended, encoded: a failed
		// share with message "bad link" adds &success=false&message=bad+link.
		if (!mSuccess)
			url = String.format("%s&success=false", url);
		if (mMessage != null && mMessage.length() > 0)
			url = String.format("%s&message=%s", url, URLEncoder.encode(mMessage, "UTF-8"));
		try { General.Log.v(url); } catch (Exception e) {}
		return prepareHttpURLConnection(url, "POST", false);
	}
	
	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch (Exception e) {}
		// An unauthorized retry reports onSessionExpired instead of resubmitting.
		if (isAuthorized()) {
			if (isRetryable()) {
				final SharingEventTask task = new SharingEventTask(mListener);
				task.execute(String.valueOf(super.getRetryCount()), mURL, mId, String.valueOf(mSuccess), mMessage);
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
    }
}
