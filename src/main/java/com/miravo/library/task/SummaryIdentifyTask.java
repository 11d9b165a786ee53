/*
 * Sends an identification request by POSTing either a station code, with an optional time, or a
 * recorded audio file to a formatted URL, or by reading a canned .json file. The station code wins
 * when both are given, and the same test picks the branch in both prepareHttpURLConnection and
 * loadHttpResponse, so the two must change together. Each HTTP response, even a null one, is saved
 * to the cache. onPostExecute sends a reply holding "chits" to onIdentify and any other object to
 * onIdentifyStations.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryIdentifyTask extends SummaryTask<JSONObject> {
	
	private String mIdentifyURL;
	private String mServerCode;
	private String mTime;
	private String mAudioFileName;
	
	public SummaryIdentifyTask(ISummaryModelCallback listener) {
		super(listener);
	}

	@Override
    protected JSONObject doInBackground(String... params) {
		super.doInBackground(params);

		try { General.Log.d(); } catch (Exception e) {}

        // params hold the retry count, URL, station code, time and audio file name; retry passes
        // all five back in this order.
        mIdentifyURL = params[1];
        mServerCode = params[2];
        mTime = params[3];
        mAudioFileName = params[4];

		String response = null;
		JSONObject responseData = null;
		
		try {
			if (mIdentifyURL.trim().toLowerCase().startsWith("http"))
				response = loadHttpResponse();
			else if (mIdentifyURL.trim().toLowerCase().endsWith(".json"))
				response = LocalModel.loadCannedResponse(mIdentifyURL);
			if (response != null) {
				// Malformed JSON is only logged and leaves the result null, so the listener gets
				// onIdentify(null) without an onException.
				try {
					responseData = new JSONObject(response);
				} catch (JSONException ex) {
					try { General.Log.v(ex.getMessage()); } catch (Exception e) {}
				}
			}
		} catch (Exception ex) {
			publishProgress(ex);
		}
		
		return responseData;
    }

	private String loadHttpResponse() throws Exception {
		try { General.Log.d(); } catch (Exception e) {}
		String response = null;
		try {
			if (prepareHttpURLConnection()) {
                if (mServerCode != null && mServerCode.length() > 0) {
                    if (super.getPostRequest()) {
                        response = super.getResponse();
                    }
                    // The response is cached even when the POST fails and it is null.
                    saveCachedResponse(response, false);
                } else if (mAudioFileName != null && mAudioFileName.length() > 0) {
                    if (super.getAudioPostRequest(mAudioFileName)) {
                        response = super.getResponse();
                    }
                    saveCachedResponse(response, false);
                }
			}
		} finally {
			closeConnection();
		}
		
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.d(); } catch (Exception e) {}
        if (mServerCode != null && mServerCode.length() > 0) {
            // With a time the URL becomes "<formatted>&station_code=ABC&time=T", otherwise it gets
            // just the station_code part; neither value is URL-encoded.
            if (mTime != null && mTime.length() > 0)
                return super.prepareHttpURLConnection(String.format("%s&%s&%s", 
                        String.format(mIdentifyURL, 
                                URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), 
                                URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), 
                        String.format("station_code=%s", mServerCode), 
                        String.format("time=%s", mTime)
                ), "POST", true);
            return super.prepareHttpURLConnection(String.format("%s&%s",
                    String.format(mIdentifyURL,
                            URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
                            URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), 
                    String.format("station_code=%s", mServerCode)
            ), "POST", true);
        }
        if (mAudioFileName != null && mAudioFileName.length() > 0)
            return super.prepareHttpURLConnection(String.format(mIdentifyURL, 
                    URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), 
                    URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "POST", true);
		// With neither a station code nor an audio file, no connection is prepared and the result
		// is null.
		return false;
	}
	
	@Override
	protected void retry() throws Exception {
		try { General.Log.d(); } catch (Exception e) {}
		if (isAuthorized()) {
			if (isRetryable()) {
				final SummaryIdentifyTask task = new SummaryIdentifyTask(mListener);
				task.execute(String.valueOf(super.getRetryCount()), mIdentifyURL, mServerCode, mTime, mAudioFileName);
			}
		} else {
			if (mListener != null)
				mListener.onSessionExpired();
		}
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		try { General.Log.v(); } catch (Exception e) {}
		if (mListener != null && progress[0] instanceof Exception) {
			mListener.onException(new Exception((getURL() == null ? "" : String.format("\n\nURL: %s", getURL())), (Throwable) progress[0]));
		}
	}

	@Override
    protected void onPostExecute(JSONObject response) {
		try { General.Log.d(); } catch (Exception e) {}
        if (mListener != null) {
            if (response != null) {
                try {
                    // An exception from the chits lookup or from the callback sends
                    // onIdentifyStations(null) instead.
                    if (response.has("chits"))
                        mListener.onIdentify(General.getJSONArray("chits", response));
                    else
                            mListener.onIdentifyStations(response);
                } catch (Exception ex) {
                    mListener.onIdentifyStations(null);
                }
            } else {
                // A null result from any failure is reported as onIdentify(null).
                mListener.onIdentify(null);
            }
        }
    }
}
