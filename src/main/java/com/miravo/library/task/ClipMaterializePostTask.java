/*
 * Sends a clip materialize request as a POST and hands the parsed reply to a listener.
 * doInBackground copies the string arguments into fields, prepareHttpURLConnection builds the
 * request URL from them, loadHttpResponse sends the request and reads the reply, and the reply is
 * then parsed as JSON. onPostExecute reports either the reply's "chits" array or an all-null
 * reset. retry and onPostExecute read the fields that doInBackground sets, so those fields must be
 * filled first.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipMaterializePostTask extends ClipTask<JSONObject> {
	protected IClipMaterializeModelPostCallback mClipMaterializeListener = null;
	private String mPostClipMaterialize = null;
	private String mClipID = null;
	private String mEntourageIDs = null;
	private String mStationCode = null;
	private String mOnClickCustomURL = null;
	private String mSection = null;
	private String mPosition = null;
	public ClipMaterializePostTask(IClipMaterializeModelPostCallback listener) {
		super();
		mClipMaterializeListener = listener;
	}
	@Override
	protected JSONObject doInBackground(String... params) {
		super.doInBackground(params);
		JSONObject ret = null;
		try { General.Log.v(); } catch(Exception e) { } 		
		// params must hold at least eight entries. params[0] is left to the base class, and retry
		// fills it with the current retry count.
		mPostClipMaterialize = params[1];
		mClipID = params[2];
		mEntourageIDs = params[3];
		mStationCode = params[4];
		mOnClickCustomURL = params[5];
		mSection = params[6];
		mPosition = params[7];
		String result = null;
		try {
			// If any argument is null, no request is made, result stays null, and the listener
			// later gets the all-null reset.
			if ( mPostClipMaterialize != null && mStationCode != null && mOnClickCustomURL != null && mClipID != null && mEntourageIDs != null && mSection != null && mPosition != null ) 
				result = loadHttpResponse();
			if ( result != null ) {
				try {
					ret = new JSONObject(result);
				} catch(JSONException e) {try { General.Log.v(e.getMessage()); } catch(Exception ex) { } }
			}
		} catch(Exception e) {
			// Network and formatting failures end here. onProgressUpdate only logs them, so the
			// task still returns null.
			publishProgress(e);
		}
		return ret;
	}

	private String loadHttpResponse() throws Exception {
		try { General.Log.v(); } catch(Exception e) { }
		String ret = null; 
		try {
			if ( prepareHttpURLConnection() ) {
				boolean bOnCustomURL = true;
				// An empty custom URL counts the same as a missing one. Only in that case is the
				// reply passed to SummaryTask.saveCachedResponse, even when the reply is null.
				if ( ( mOnClickCustomURL == null ) || (mOnClickCustomURL.isEmpty() ) )
					bOnCustomURL = false;
				if ( !bOnCustomURL ) { //we are NOT ON custom URL
					if ( super.getPostRequest() )
						ret = super.getResponse();
					SummaryTask.saveCachedResponse(ret, false);
				} else 
					if ( super.getPostRequest() )
						ret = super.getResponse();
			}
		} finally {
			// Runs even when preparing or sending throws, so the connection is released before the
			// exception reaches doInBackground.
			super.closeConnection();
		}
		return ret;	
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.v(); } catch(Exception e) { }
		// The template receives eight arguments in this order: clip ID, entourage IDs, station
		// code, custom URL, section, position, app key, device ID. Only the custom URL, section,
		// app key and device ID are URL-encoded; the rest go in unchanged.
		return super.prepareHttpURLConnection(String.format(mPostClipMaterialize, mClipID, mEntourageIDs, mStationCode,
				URLEncoder.encode(mOnClickCustomURL, "UTF-8"),
				URLEncoder.encode(mSection, "UTF-8"),
				mPosition,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")),"POST",false); //set as POST connection!
	}

	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch(Exception e) { }
		// A retry starts a fresh task with the same arguments and the same listener, putting the
		// retry count in the first slot.
		if ( isAuthorized() && isRetryable() )
			new ClipMaterializePostTask(mClipMaterializeListener).execute(new String[]{String.valueOf(super.getRetryCount()), mPostClipMaterialize,
					mClipID, mEntourageIDs, mStationCode,
				mOnClickCustomURL,
				mSection,
				mPosition});
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		try { General.Log.e(); } catch(Exception e) { }
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		try { General.Log.v(); } catch(Exception e) { }
		if ( mClipMaterializeListener != null ) {
			// A reply that parsed but has no "chits" key is treated like a failure and produces
			// the reset.
			if ( result != null && result.has("chits") )
				mClipMaterializeListener.onClipMaterializePostResult(mClipID, mEntourageIDs, General.getJSONArray("chits", result), mSection, mPosition);
			else
				mClipMaterializeListener.onClipMaterializePostResult(null,null,null,null,null); //OTHERWISE, reset!
		}
	}
}
