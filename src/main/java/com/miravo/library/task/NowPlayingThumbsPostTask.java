/*
 * Posts a thumb rating for a clip on a station to a web service in the background and tells an
 * INowPlayingThumbsModelPostCallback the outcome. doInBackground takes the URL template, clip ID,
 * station code and thumb state from its arguments. loadHttpResponse sends a POST whose JSON body
 * carries the station code, always closes the connection, and on success returns the thumb state
 * instead of the response body. Errors are published and yield null. retry resends the same rating
 * as a new task.
 */
package com.miravo.library.task;

import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

import org.json.JSONObject;

public class NowPlayingThumbsPostTask extends ClipTask<String> {
    protected INowPlayingThumbsModelPostCallback mThumbsListener = null;
    private String mPostNowPlayingThumbsURL;
    private String mClipID;
    private String mStationCode;
    private String mThumbState;

    public NowPlayingThumbsPostTask(INowPlayingThumbsModelPostCallback listener) {
        mThumbsListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        super.doInBackground(params);
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        // Now playing thumbs URL.
        mPostNowPlayingThumbsURL = params[1];
        // Clip ID.
        mClipID = params[2];
        // Station code.
        mStationCode = params[3];
        // Thumb state.
        mThumbState = params[4];
        try {
            // All four values must be non-null, or no post is made and the listener gets null.
            // execute must supply five arguments: retry count, URL, clip ID, station code and
            // thumb state.
            if (mPostNowPlayingThumbsURL != null && mStationCode != null && mClipID != null && mThumbState != null)
                result = loadHttpResponse();
        } catch (Exception exception) {
            publishProgress(exception);
        }
        return result;
    }

    private String loadHttpResponse() throws Exception {
        String result = null;
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        try {
            if (prepareHttpURLConnection()) {
                // The body holds only the station code, e.g. {"station_code":"K1"}. The clip ID
                // and thumb state travel in the URL.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("station_code", mStationCode);
                // Sent only after preparation succeeds. getResponse runs only if the post returns
                // true.
                if (super.getPostRequest(jsonObject.toString())) // The now playing thumbs post request to the web-service.
                    result = super.getResponse();
            }
        } finally {
            // Closes the connection whether the post succeeded, returned false or threw.
            super.closeConnection();
        }
        // A successful post reports the thumb state that was sent.
        if (result != null)
            result = mThumbState;
        // For example, if params[4] was "1" and a response came back, the listener receives "1".
        // If no response came back, it receives null.
        return result;
    }

    private boolean prepareHttpURLConnection() throws Exception {
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        // The template fills in this order: clip ID and thumb state as given, then the UTF-8
        // URL-encoded app key and device ID.
        return super.prepareHttpURLConnection(String.format(mPostNowPlayingThumbsURL, mClipID, mThumbState, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "POST", false); // The task URL with the data inserted into it.
    }

    @Override
    protected void retry() throws Exception {
        try {
            General.Log.w();
        } catch (Exception exception) {
            ;
        }
        // Passes all five arguments in the same order doInBackground reads them, with the current
        // retry count first.
        if (isAuthorized() && isRetryable())
            new NowPlayingThumbsPostTask(mThumbsListener).execute(String.valueOf(super.getRetryCount()), mPostNowPlayingThumbsURL, mClipID, mStationCode, mThumbState);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        try {
            // The exception from doInBackground arrives in values and is not read.
            General.Log.e();
        } catch (Exception exception) {
            ;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            General.Log.v();
        } catch (Exception exception) {
            ;
        }
        if (mThumbsListener != null)
            mThumbsListener.onNowPlayingThumbsPostResult(result);
    }

}
