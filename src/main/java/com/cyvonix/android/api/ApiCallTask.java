/*
 * Runs one Rdio API call on a background thread and delivers the JSON result, or the failure, to
 * the request's callback on the UI thread.
 */
package com.cyvonix.android.api;

import android.os.AsyncTask;

import java.util.List;

import org.json.JSONObject;

final class ApiCallTask extends AsyncTask<ApiRequest, Void, JSONObject> {

    //-----------------------------------------------------------------------------------
    // Class members
    //-----------------------------------------------------------------------------------

    private Rdio rdio;
    /**
     * Set only when the call throws; it is handed to onApiFailure.
     */
    private Exception exception;
    private List params;
    private String method;
    private RdioApiCallback callback;

    //-----------------------------------------------------------------------------------
    // Constructor(s)
    //-----------------------------------------------------------------------------------

    ApiCallTask(Rdio rdio) {
        super();

        this.rdio = rdio;
    }

    //-----------------------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------------------

    private JSONObject callApi(ApiRequest... requests) {
        // Only the first request is used; method and callback are kept in fields so onPostExecute
        // can reach them on the UI thread.
        callback = requests[0].callback;
        params = requests[0].params;
        method = requests[0].method;
        try {
            return rdio.core.a(method, params);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected final JSONObject doInBackground(ApiRequest... apiRequests) {
        return callApi(apiRequests);
    }

    @Override
    protected final void onPostExecute(JSONObject jsonObject) {
        // A null result counts as failure even if nothing was thrown, in which case the callback
        // receives a null exception.
        if (jsonObject == null) {
            callback.onApiFailure(method, exception);
        } else {
            callback.onApiSuccess(jsonObject);
        }
    }
}
