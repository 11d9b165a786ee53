/*
 * Fetches the lyrics text for a clip and hands the raw reply string to a listener. doInBackground
 * stores the arguments in fields, and prepareHttpURLConnection fills the URL template from them.
 * loadHttpResponse sends the request through getRequest and reads the reply, and onPostExecute
 * passes the result on, which is null when anything failed. retry reuses the same fields to start
 * a new task.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IClipLyricsCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class ClipStreamLyricsTask extends ClipTask<String> {
	protected IClipLyricsCallback mClipLyricsListener = null;
	private String mClipStreamURL = null;
	private String mClipID = null;
	private String mStationCode = null;
	private String mSection = null;
	private String mPosition = null;
	public ClipStreamLyricsTask(IClipLyricsCallback listener) {
		super();
		mClipLyricsListener = listener;
	}
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		try { General.Log.v(); } catch(Exception e) { }
		String result = null;
		// params must hold at least six entries. params[0] is left to the base class and carries
		// the retry count when retry starts the task.
		mClipStreamURL = params[1];
		mClipID = params[2];
		mStationCode = params[3];
		mSection = params[4];
		mPosition = params[5];
		try {
			// A null argument skips the request, so the listener receives null.
			if ( mClipStreamURL != null && mClipID != null && mStationCode != null && mSection != null && mPosition != null )
				result = loadHttpResponse();
		} catch(Exception e) {
			// The exception is only logged by onProgressUpdate, and result stays null.
			publishProgress(e);
		}
		return result;
	}
	
	private String loadHttpResponse() throws Exception {
		try { General.Log.v(); } catch(Exception e) { }
		String ret = null; 
		try {
			if ( prepareHttpURLConnection() )
				if ( super.getRequest() )
					ret = super.getResponse();
		} finally {
			// Runs even when preparing or sending throws, so the connection is always closed
			// before returning or rethrowing.
			super.closeConnection();
		}
		return ret;	
	}
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.v(); } catch(Exception e) { }
		// Template arguments in order: clip ID, station code, section, position, app key, device
		// ID. Only the section, app key and device ID are URL-encoded.
		return super.prepareHttpURLConnection(String.format(mClipStreamURL, mClipID, mStationCode,
			URLEncoder.encode(mSection, "UTF-8"),
			mPosition,
			URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
			URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")),true,false);
	}

	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch(Exception e) { }
		if ( isAuthorized() && isRetryable() )
			new ClipStreamLyricsTask(mClipLyricsListener).execute(new String[]{String.valueOf(super.getRetryCount()), mClipStreamURL,
				mClipID, mStationCode, mSection, mPosition});
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		try { General.Log.e(); } catch(Exception e) { }
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try { General.Log.v(result); } catch(Exception e) { }
		if ( mClipLyricsListener != null )
			mClipLyricsListener.onClipLyricsResult(result);
	}
}
