/*
 * Requests the stream reply for a station and playlist and hands the raw reply string to a
 * listener, keyed by station code. doInBackground stores the arguments, and
 * prepareHttpURLConnection fills the URL template from them. loadHttpResponse sends the request
 * and reads the reply, and onPostExecute reports it. retry reuses the stored fields to start an
 * identical task.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class ClipStreamTask extends ClipTask<String> {
	protected IClipStreamModelCallback mClipStreamListener = null;
	private String mClipStreamURL = null;
	private String mStationCode = null;
	private String mPlaylistCode = null;
	private String mOnlyNowPlaying = null;
	private String mStreaming = null;
	public ClipStreamTask(IClipStreamModelCallback listener) {
		super();
		mClipStreamListener = listener;
	}
	@Override
	protected String doInBackground(String... params) {
		super.doInBackground(params);
		try { General.Log.v(); } catch(Exception e) { }
		String result = null;
		// params must hold at least six entries. params[0] is left to the base class and holds the
		// retry count when retry starts the task.
		mClipStreamURL = params[1];
		mStationCode = params[2];
		mPlaylistCode = params[3];
		mOnlyNowPlaying = params[4];
		mStreaming = params[5];
		try {
			// The only-now-playing and streaming flags arrive as strings and must be non-null for
			// a request to be made.
			if ( mClipStreamURL != null && mStationCode != null && mPlaylistCode != null && mOnlyNowPlaying != null && mStreaming != null )
				result = loadHttpResponse();
		} catch(Exception e) {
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
			super.closeConnection();
		}
		return ret;	
	}
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.v(); } catch(Exception e) { }
		// Template arguments in order: station code, playlist code, only-now-playing, streaming,
		// app key, device ID. Only the last two are URL-encoded.
		return super.prepareHttpURLConnection(String.format(mClipStreamURL, mStationCode, mPlaylistCode,
				mOnlyNowPlaying, mStreaming,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"),
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")),true,false);
	}

	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch(Exception e) { }
		if ( isAuthorized() && isRetryable() )
			new ClipStreamTask(mClipStreamListener).execute(new String[]{String.valueOf(super.getRetryCount()), mClipStreamURL, mStationCode, mPlaylistCode,
				mOnlyNowPlaying, mStreaming});
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		try { General.Log.e(); } catch(Exception e) { }
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try { General.Log.v(result); } catch(Exception e) { }
		if ( mClipStreamListener != null )
			mClipStreamListener.onClipStreamResult(mStationCode, result, false);
	}
}
