package com.miravo.library.task;

import com.miravo.library.Iadapter.IArtistListModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * Provides a way to perform background operations, handles the work of fetching the artist list from the provided URL and returns the
 * results back to the using thread.
 */
public class ArtistListTask extends ClipTask<String> {

    /**
     * The formatted URL string to request the list of artists for the specified {@link ArtistListTask#mStationCode}.
     */
    private String mArtistListURL;
    /**
     * The featured station for the Artist list.
     */
    private String mStationCode;
    /**
     * The Event Listener which is called when the artist list task completes.
     */
    protected IArtistListModelCallback mArtistListListener = null;

    /**
     * Creates a new instance of the Asynchronous task to refresh the artist list.
     *
     * @param listener
     *     The caller awaiting the {@link IArtistListModelCallback#onArtistListResult(String)} callback
     */
    public ArtistListTask(IArtistListModelCallback listener) {
        // The listener may be null, in which case the result callback is skipped.
        this.mArtistListListener = listener;
    }

    /**
     * Extracts the artist list URL and station code and publishes an exception if it fails to load the request.
     */
    protected String doInBackground(String... data) {

        // data[0] is the retry count, data[1] the URL template and data[2] the station code.
        super.doInBackground(data);
        try { General.Log.v(); } catch(Exception e) {};
        this.mArtistListURL = data[1];
        this.mStationCode = data[2];
        String result = null;

        try {

            // Without both URL and station code no request is made and the listener receives null.
            if ((this.mArtistListURL != null) && (this.mStationCode != null)) result = this.loadHttpResponse();
        } catch(Exception exception) {

            // Exceptions only reach onProgressUpdate, which logs them, so the listener sees null.
            this.publishProgress(exception);
        }

        return(result);
    }

    /**
     * Manages the preparation to fetch the artist list and handles the event responsible for retrieving the response from the HTTP request.
     */
    private String loadHttpResponse() throws Exception {

        try { General.Log.v(); } catch(Exception e) {};

        String response = null;

        try {

            if (this.prepareHttpURLConnection()) {

                if (super.getRequest()) {

                    // The body is read only when the request succeeds. Otherwise the response
                    // stays null.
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
        // device ID in that order. The station code goes in unencoded.
        return(super.prepareHttpURLConnection(String.format(this.mArtistListURL, this.mStationCode,  URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), true, false));
    }

    /**
     * Re-executes the task with the current retry count when the request is authorized and retryable.
     */
    protected void retry() throws Exception {

        try { General.Log.w(); } catch(Exception e) {};
        // Retries only when authorized and retryable, reusing the template, the station code and
        // the current retry count.
        if ((this.isAuthorized()) && (this.isRetryable())) new ArtistListTask(this.mArtistListListener).execute(String.valueOf(super.getRetryCount()), this.mArtistListURL, this.mStationCode);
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
        if (this.mArtistListListener != null) this.mArtistListListener.onArtistListResult(data);
    }

}
