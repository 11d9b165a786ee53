package com.miravo.library.task;

import com.miravo.library.Iadapter.IArtistFavoritesModelPutCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * Provides a way to perform background operations, handles the work of putting the Caller's favorite artist to the provided URL and returns the
 * results back to the using thread.
 */
public class ArtistFavoritesPutTask extends ClipTask<Boolean> {

    /**
     * The formatted URL string to put an artist favorite.
     */
    private String mPutFavoritesURL;
    /**
     * The ID of the artist favorite to put.
     */
    private String mArtistCode;
    /**
     * The Event Listener which is called when the artist favorites task callback is fired.
     */
    protected IArtistFavoritesModelPutCallback mArtistFavoritesListener = null;

    /**
     * Creates a new instance of the Asynchronous task to add an artist favorite.
     *
     * @param listener
     *     The caller awaiting the {@link IArtistFavoritesModelPutCallback#onArtistFavoritesPutResult(Boolean)} callback
     */
    public ArtistFavoritesPutTask(IArtistFavoritesModelPutCallback listener) {
        // The listener may be null, in which case the result callback is skipped.
        this.mArtistFavoritesListener = listener;
    }

    /**
     * Extracts the put URL and artist code and publishes an exception if it fails to load the request.
     */
    protected Boolean doInBackground(String... data) {

        // data[0] is the retry count, data[1] the URL template and data[2] the artist code.
        super.doInBackground(data);
        try { General.Log.v(); } catch(Exception e) {};
        this.mPutFavoritesURL = data[1];
        this.mArtistCode = data[2];
        Boolean result = null;

        try {

            // Without both URL and artist code no request is made and the listener receives null.
            if ((this.mPutFavoritesURL != null) && (this.mArtistCode != null)) result = this.loadHttpResponse();
        } catch(Exception exception) {

            // Exceptions only reach onProgressUpdate, which logs them, so the listener sees a null
            // result.
            this.publishProgress(exception);
        }

        return(result);
    }

    /**
     * Manages the preparation to put the artist favorite and handles the event responsible for retrieving the response from the HTTP request.
     */
    private Boolean loadHttpResponse() throws Exception {

        try { General.Log.v(); } catch(Exception e) {};

        // Starts as null, so a failed preparation or request yields null rather than false.
        Boolean result = null;

        try {

            if (prepareHttpURLConnection()) {

                if (super.getRequest()) {

                    if (super.getRequest()) result = true;
                    else result = null;
                }
            }
        } finally {

            // Closing in finally releases the connection even when preparation or the request
            // throws.
            super.closeConnection();
        }

        return(result);
    }

    /**
     * Manages preparation of a HTTP PUT {@link java.net.HttpURLConnection} connection object.
     *
     * @return <code>true</code> if the HTTP {@link java.net.HttpURLConnection} connection object was properly prepared; otherwise, <code>false</code>.
     */
    private boolean prepareHttpURLConnection() throws Exception {

        try { General.Log.v(); } catch(Exception e) {};
        // The format specifiers take the artist code, the URL-encoded app key and the URL-encoded
        // device ID in that order. The artist code goes in unencoded.
        return(super.prepareHttpURLConnection(String.format(this.mPutFavoritesURL, this.mArtistCode, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "PUT", false));
    }

    /**
     * Re-executes the task with the current retry count when the request is authorized and retryable.
     */
    protected void retry() throws Exception {

        try { General.Log.w(); } catch(Exception e) {};
        // Retries only when authorized and retryable, with the same template, code and the current
        // retry count.
        if ((this.isAuthorized()) && (this.isRetryable())) new ArtistFavoritesPutTask(this.mArtistFavoritesListener).execute(String.valueOf(super.getRetryCount()), this.mPutFavoritesURL, this.mArtistCode);
    }

    /**
     * The handler called whenever an exception is published by the background work; it only logs.
     */
    protected void onProgressUpdate(Object... totalSize) {

        try { General.Log.e(); } catch(Exception e) {};
    }

    /**
     * The asynchronous task is complete and a callback is fired with the {@link Boolean} result.
     */
    protected void onPostExecute(Boolean data) {

        super.onPostExecute(data);
        try { General.Log.v(); } catch(Exception e) {};
        // The listener receives null as well as true.
        if (this.mArtistFavoritesListener != null) this.mArtistFavoritesListener.onArtistFavoritesPutResult(data);
    }

}
