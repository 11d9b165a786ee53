/*
 * Sends a clip stream request, parses the reply as JSON, and returns it to a listener together
 * with a context string supplied by the caller. doInBackground stores the arguments, and
 * prepareHttpURLConnection builds the URL from them. loadHttpResponse sends the request through
 * getPostRequest and reads the reply, which is parsed before onPostExecute hands it over. The
 * context string never enters the request; it is only carried through retries and passed back to
 * the listener.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipStreamPostTask extends ClipTask<JSONObject> {
	protected IClipStreamModelPostCallback mClipStreamPostListener = null;
	private String mContext = null;
	private String mClipStreamURL = null;
	private String mClipID = null;
	private String mStationCode = null;
	private String mSection = null;
	private String mPosition = null;
	public ClipStreamPostTask(IClipStreamModelPostCallback listener) {
		super();
		mClipStreamPostListener = listener;
	}
	@Override
	protected JSONObject doInBackground(String... params) {
		super.doInBackground(params);
		JSONObject ret = null;
		try { General.Log.v(); } catch(Exception e) { } 		
		// params must hold at least seven entries, with params[0] left to the base class for the
		// retry count.
		mClipStreamURL = params[1];
		mContext = params[2];
		mClipID = params[3];
		mStationCode = params[4];
		mSection = params[5];
		mPosition = params[6];
		String result = null;
		try {
			// mContext is not checked, so it may be null while the request still runs.
			if ( mClipStreamURL != null && mClipID != null && mStationCode != null && mSection != null && mPosition != null ) 
				result = loadHttpResponse();
			if ( result != null ) {
				try {
					// A reply that is not valid JSON is logged and yields null rather than an
					// exception.
					ret = new JSONObject(result);
				} catch(JSONException e) {try { General.Log.v(e.getMessage()); } catch(Exception ex) { } }
			}
		} catch(Exception e) {
			publishProgress(e);
		}
		return ret;
	}

	private String loadHttpResponse() throws Exception {
		try { General.Log.v(); } catch(Exception e) { }
		String ret = null; 
		try {
			if ( prepareHttpURLConnection() )
				if ( super.getPostRequest() )
					ret = super.getResponse();
		} finally {
			// Closing in finally releases the connection even when sending throws.
			super.closeConnection();
		}
		return ret;	
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.v(); } catch(Exception e) { }
		// The clip ID fills both of the first two placeholders. It is followed by the station
		// code, encoded section, position, encoded app key and encoded device ID.
		return super.prepareHttpURLConnection(String.format(mClipStreamURL, mClipID, mClipID, mStationCode,
				URLEncoder.encode(mSection, "UTF-8"),
				mPosition,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")),true,false);
	}

	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch(Exception e) { }
		if ( isAuthorized() && isRetryable() )
			new ClipStreamPostTask(mClipStreamPostListener).execute(new String[]{String.valueOf(super.getRetryCount()), mClipStreamURL, mContext,
				mClipID, mStationCode, mSection, mPosition});
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		try { General.Log.e(); } catch(Exception e) { }
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// When result is null, toString throws inside this try and the log is skipped, but the
		// listener is still called with null.
		try { General.Log.v(result.toString(0)); } catch(Exception e) { }
		if ( mClipStreamPostListener != null )
			mClipStreamPostListener.onClipStreamPostResult(mContext, result);
	}
}
