/*
 * Deletes clips by id, either on the server with a DELETE request or, when the URL is null or
 * empty, only in the cached response. params hold the retry count, the URL and the ids.
 * onPostExecute checks for commit mode again to choose between onCommitDelete and onDelete.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

public class SummaryDeleteTask extends SummaryTask<Boolean> {
	
	private String mCliplistURL;
	private String mCliplistIDs;
	
	public SummaryDeleteTask(ISummaryModelCallback listener) {
		super(listener);
	}

	@Override
    protected Boolean doInBackground(String... params) {
		super.doInBackground(params);

		try { General.Log.d(); } catch (Exception e) {}

        mCliplistURL = params[1];
        mCliplistIDs = params[2];

		Boolean response = false;

		// The result is true after a commit, a successful DELETE or a .json URL. It is null when
		// the DELETE request fails, and false when the connection could not be prepared, the URL
		// matches neither form, or an exception occurs on the HTTP path.
		try {
			if (committingDelete()) {
				response = true;
				updateCachedResponse(mCliplistIDs);
			} else if (mCliplistURL.trim().toLowerCase().startsWith("http"))
				response = loadHttpResponse();
			else if (mCliplistURL.trim().toLowerCase().endsWith(".json"))
				response = true;
			
		} catch (Exception ex) {
			// Errors in commit mode are not published, and the listener still receives
			// onCommitDelete.
			if (!committingDelete())
				super.publishProgress(ex);
		}
		
		return response;
    }

	private Boolean loadHttpResponse() throws Exception {
		try { General.Log.d(); } catch (Exception e) {}
		Boolean response = false;
		try {
			if (prepareHttpURLConnection()) {
				if (super.getRequest()) {
					response = true;
				} else {
					response = null;
				}
			}
		} finally {
			closeConnection();
		}
		
		return response;
	}
	
	private boolean prepareHttpURLConnection() throws Exception {
		try { General.Log.d(); } catch (Exception e) {}
		// The ids fill the third placeholder as given, without URL encoding.
		String url = String.format(mCliplistURL,
				URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), 
				URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8"), 
				mCliplistIDs);
		return prepareHttpURLConnection(url, "DELETE", false);
	}
	
	// without a URL the delete is only committed to the cached response
	private boolean committingDelete() {
		return mCliplistURL == null || mCliplistURL.length() == 0;
	}
	
	@Override
	protected void retry() throws Exception {
		try { General.Log.d(); } catch (Exception e) {}
		if (isAuthorized()) {
			if (super.isRetryable()) {
				final SummaryDeleteTask task = new SummaryDeleteTask(mListener);
				task.execute(String.valueOf(super.getRetryCount()), mCliplistURL, mCliplistIDs);
			}
		} else {
			if (mListener != null)
				mListener.onSessionExpired();
		}
	}

	@Override
    protected void onPostExecute(Boolean response) {
		try { General.Log.d(); } catch (Exception e) {}
		if (mListener != null) {
			if (committingDelete()) {
				mListener.onCommitDelete(response);
			} else {
				mListener.onDelete(response, mCliplistIDs);
			}
		}
    }
}
