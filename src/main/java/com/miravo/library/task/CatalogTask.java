package com.miravo.library.task;

import com.miravo.library.Iadapter.ICatalogModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * Provides a way to perform background operations, handles the work of fetching the catalog from the provided URL and returns the
 * results back to the using thread.
 */
public class CatalogTask extends ClipTask<String> {

    /**
     * The formatted URL string to request the catalog for the specified {@link CatalogTask#mStationCode}.
     */
    private String mCatalogURL;
    /**
     * The featured station for the catalog.
     */
    private String mStationCode;
    /**
     * The Event Listener which is called when the catalog task completes.
     */
    protected ICatalogModelCallback mCatalogListener = null;

    /**
     * Creates a new instance of the Asynchronous task to refresh the catalog.
     *
     * @param listener
     *     The caller awaiting the {@link ICatalogModelCallback#onCatalogResult(String)} callback
     */
    public CatalogTask(ICatalogModelCallback listener) {
        // The listener may be null, in which case the result callback is skipped.
        this.mCatalogListener = listener;
    }

    /**
     * Extracts the catalog URL and station code and publishes an exception if it fails to load the request.
     */
    protected String doInBackground(String... data) {

        // data[0] is the retry count, data[1] the URL template and data[2] the station code.
        super.doInBackground(data);
        try { General.Log.v(); } catch(Exception e) {};
        this.mCatalogURL = data[1];
        this.mStationCode = data[2];
        String result = null;

        try {

            // Without both URL and station code no request is made and the listener receives null.
            if ((this.mCatalogURL != null) && (this.mStationCode != null)) result = this.loadHttpResponse();
        } catch(Exception exception) {

            // Exceptions only reach onProgressUpdate, which logs them, so the listener sees null.
            this.publishProgress(exception);
        }

        return(result);
    }

    /**
     * Manages the preparation to fetch the catalog and handles the event responsible for retrieving the response from the HTTP request.
     */
    private String loadHttpResponse() throws Exception {

        try { General.Log.v(); } catch(Exception e) {};

        String response = null;

        try {

            if (prepareHttpURLConnection()) {

                if (super.getRequest()) {

                    response = super.getResponse();
                }
            }
        } finally {

            // Closing in finally releases the connection even when preparation or the request
            // throws.
            super.closeConnection();
        }

        return(response);
    }

    /**
     * Manages preparation of a HTTP {@link java.net.HttpURLConnection} connection object.
     *
     * @return <code>true</code> if the HTTP {@link java.net.HttpURLConnection} connection object was properly prepared; otherwise, <code>false</code>.
     */
    private boolean prepareHttpURLConnection() throws Exception {

        try { General.Log.v(); } catch(Exception e) {};
        // The format specifiers take the station code, the URL-encoded app key and the URL-encoded
        // device ID in that order. This uses the two-argument base overload, unlike
        // ArtistListTask.
        return(super.prepareHttpURLConnection(String.format(this.mCatalogURL, this.mStationCode, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), false));
    }

    /**
     * Re-executes the task with the current retry count when the request is authorized and retryable.
     */
    protected void retry() throws Exception {

        try { General.Log.w(); } catch(Exception e) {};
        // Retries only when authorized and retryable, with the same template, station code and
        // current retry count.
        if ((this.isAuthorized()) && (this.isRetryable())) new CatalogTask(this.mCatalogListener).execute(String.valueOf(super.getRetryCount()), this.mCatalogURL, this.mStationCode);
    }

    /**
     * The handler called whenever an exception is published by the background work; it only logs.
     */
    protected void onProgressUpdate(Object... totalSize) {

        try { General.Log.e(); } catch(Exception e) {};
    }

    /**
     * The asynchronous task is complete and a callback is fired with the {@link String} response.
     */
    protected void onPostExecute(String data) {

        super.onPostExecute(data);
        try { General.Log.v(); } catch(Exception e) {};

        // A null result means the request failed, was not made, or threw.
        if (this.mCatalogListener != null) this.mCatalogListener.onCatalogResult(data);
    }

}
