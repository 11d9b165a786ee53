/*
 * Fetches a preroll response for a station from a formatted URL and hands the raw body, or null,
 * to the listener's onPrerollResult. doInBackground reads the retry count, URL and station code
 * from params, and keeps the last two so retry can run a new task with them.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class PrerollTask extends ClipTask<String> {

	protected IPrerollModelCallback mPrerollListener = null;
	private String mPrerollURL;
	private String mStationCode;
	
	public PrerollTask(IPrerollModelCallback listener) {
		mPrerollListener = listener;
	}

	@Override
    protected String doInBackground(String... params) {
		super.doInBackground(params);

		try { General.Log.v(); } catch (Exception e) {}

        mPrerollURL = params[1];
        mStationCode = params[2];

		String response = null;
		try {
			// Unless both a URL and a station code are present, no request is made and the
			// listener receives null.
			if (mPrerollURL != null && mStationCode != null)
				response = loadHttpResponse();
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
				// The body is read whether or not getRequest reports success.
				if (super.getRequest()) {
					response = super.getResponse();
				} else {
					response = super.getResponse();
				}
			}
		} finally {
			closeConnection();
		}
		
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.v(); } catch (Exception e) {}
		// The station code fills the first placeholder without encoding, followed by the UTF-8
		// encoded app key and device id.
		String url = String.format(mPrerollURL, mStationCode,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), 
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"));
		return prepareHttpURLConnection(url, false);
	}
	
	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch (Exception e) {}
		// When not authorized, no new task is started and nothing is reported.
		if (isAuthorized()) {
			if (isRetryable()) {
				final PrerollTask task = new PrerollTask(mPrerollListener);
				task.execute(String.valueOf(super.getRetryCount()), mPrerollURL, mStationCode);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		// Errors published from doInBackground are only logged here; the listener still gets a
		// null result in onPostExecute.
		try { General.Log.e(); } catch (Exception e) {}
	}

	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
		try { General.Log.v(); } catch (Exception e) {}

		if (mPrerollListener != null) {
			mPrerollListener.onPrerollResult(result);
		}
    }
}
