/*
 * Loads a clip list in the background, either over HTTP or from a local .json resource, and hands
 * the array under the chits key to the listener. On the first page of an HTTP load, the cached
 * list is published as progress first. The fresh response is then fetched and written into the
 * shared cache, either replacing it or appended to it. Errors are also published as progress and
 * reach the listener's exception callback. retry() starts a new task with the same inputs.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryRefreshTask extends SummaryTask<JSONArray> {
	/**
	 * Format string for the request, or a local resource name ending in .json.
	 */
	private String  mCliplistURL = null;
	/**
	 * Numeric text; "0" selects the first page, any other value is sent as the clip to continue
	 * from.
	 */
	private String  mCliplistID  = null;
	private boolean mCachOnly    = false;

	//
	// 	(non-Javadoc)
	// 	Constructor
	//

	public SummaryRefreshTask(ISummaryModelCallback listener) {
		super(listener);
	}

	//
	// 	(non-Javadoc)
	// 	Event-Handlers
	//

	@Override
	protected JSONArray doInBackground(String... params) {
		super.doInBackground(params);
		
		try { General.Log.v(); } catch (Exception error) { }

		// params[0] goes to the parent, params[1] is the URL, params[2] the clip ID and params[3]
		// the cache-only flag, which any text other than "true" (case ignored) makes false.
		mCliplistURL = params[1];
		mCliplistID  = params[2];
		mCachOnly    = Boolean.valueOf(params[3]);
		
		String     cliplist       = null;
		JSONArray  Chits          = null;
		JSONObject cliplistJSON   = null;
		
		try {
			// A URL starting with http (https included) goes to the network; otherwise one ending
			// in .json is loaded locally, and anything else leaves cliplist null so the task
			// returns null.
			if (mCliplistURL.trim().toLowerCase().startsWith("http"))
				cliplist = loadHttpResponse();
			else if (mCliplistURL.trim().toLowerCase().endsWith(".json"))
				cliplist = LocalModel.loadCannedResponse(mCliplistURL);
			
			if (cliplist != null) {
				cliplistJSON = new JSONObject(cliplist);
				
				Chits = cliplistJSON.getJSONArray(CLIP_LIST_ARRAY_NAME);
			}
		}
		catch (Exception error) {
			super.publishProgress(error);
		}
		
		return Chits;
	}

	//
	// 	(non-Javadoc)
	// 	Methods
	//

	private String loadHttpResponse() throws Exception {
		String  cliplist = null;
		
		try { General.Log.v(); } catch (Exception error) { }

		try {
			// A non-numeric clip ID throws here; the finally block still closes the connection and
			// doInBackground publishes the error.
			boolean isFirstCall   = (Integer.valueOf(mCliplistID) == 0);
			String  cachedContent = SummaryTask.restoreCachedResponse();
			
			// Only the first page shows the cached list early, through onProgressUpdate with the
			// listener's second argument true.
			if ((cachedContent != null) & (isFirstCall)) {
				JSONArray Chits = new JSONObject(cachedContent).getJSONArray(CLIP_LIST_ARRAY_NAME);
				
				super.publishProgress(Chits);
			}
			
			// In cache-only mode nothing is fetched and null is returned.
			if ((!mCachOnly) && (prepareHttpURLConnection()) && (super.getRequest())) {
				// On the first page, or with nothing cached, the fresh list replaces the cache; a
				// later page is appended after the cached items.
				if ((cachedContent == null) | (Integer.valueOf(mCliplistID) == 0)) {
					cliplist = super.getResponse();
					
					SummaryTask.replaceCachedResponse(cliplist);
				}
				else {
					cliplist = super.getResponse();
					
					SummaryTask.saveCachedResponse(cliplist, true);
				}
			}
		}
		finally {
			// Runs even when no connection was prepared, as in cache-only mode.
			super.closeConnection();
		}

		return cliplist;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.v(); } catch (Exception error) { }
		
		String  APP_KEY  = URLEncoder.encode(LocalModel.getAppKey(),   "UTF-8");
		String  DEVICEID = URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8");
		
		// The URL's two %s slots take the encoded app key and device ID, then "&page=1" is added
		// when the clip ID is "0", or "&clip_id=42" when it is "42".
		return super.prepareHttpURLConnection(String.format("%s&%s", String.format(mCliplistURL, APP_KEY, DEVICEID), (Integer.valueOf(mCliplistID) == 0) ? String.format("page=%s", "1") : String.format("clip_id=%s", mCliplistID)), false);
	}

	// 
	//  (non-Javadoc)
	// 	Ancestor overload
	//
	
	@Override
	protected void retry() throws Exception {
		try { General.Log.w(); } catch (Exception error) { }
		
		// An unauthorized response ends in the session-expired callback with no retry.
		if (!super.isAuthorized()) {
			if (mListener != null)
				mListener.onSessionExpired();
		}
		else if (super.isRetryable()) {
			SummaryRefreshTask Task = new SummaryRefreshTask(mListener);
			
			// Arguments follow the order doInBackground reads them: retry count, URL, clip ID,
			// cache-only flag.
			Task.execute(String.valueOf(super.getRetryCount()), mCliplistURL, mCliplistID, String.valueOf(mCachOnly));
		}
	}

	//
	// 	(non-Javadoc)
	// 	Overloads Parent
	//

	@Override
	protected void onProgressUpdate(Object... values) {
		try { General.Log.e(); } catch (Exception error) { }
		
		if (mListener != null) {
			if (values[0] instanceof Exception)
				mListener.onException(new Exception((this.getURL() == null) ? "" : String.format("\n\nURL: %s", this.getURL()), (Throwable) values[0]));
			else if (values[0] instanceof JSONArray)
				mListener.onSummary((JSONArray) values[0], true);
		}
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		try { General.Log.v(); } catch (Exception error) { }
		
		// In cache-only mode the final result is not delivered, so the listener hears only
		// progress updates.
		if ((!mCachOnly) && (mListener != null)) {
			mListener.onSummary(result, false);
		}
	}
}
