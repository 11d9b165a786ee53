package com.miravo.library.task;

import com.miravo.library.Iadapter.ICaptureMediaCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.net.URLEncoder;

/**
 * Provides a way to perform background operations, handles the work of posting a media file of a clip to the provided URL and returns the
 * results back to the using thread.
 */
public class CaptureMediaTask extends ClipTask<Boolean> {

    /**
     * The URL address to post the media to.
     */
    private String mPostMedia;
    /**
     * The media file to post.
     */
    private String mMediaFile;
    /**
     * The type of media file that is being captured.
     */
    private String mMediaContentType;
    /**
     * The clip ID identified by a previous request.
     */
    private String mClipID;
    /**
     * The Event Listener which is called when the capture media task callback is fired.
     */
    protected ICaptureMediaCallback mCaptureListener = null;

    /**
     * Creates a new instance of the Asynchronous task to capture media.
     *
     * @param listener
     *     The caller awaiting the {@link ICaptureMediaCallback#onCapture(String, String, boolean)} callback
     */
    public CaptureMediaTask(ICaptureMediaCallback listener) {
        // The listener may be null, in which case both callbacks are skipped.
        this.mCaptureListener = listener;
    }

    /**
     * Extracts the posting URL, media file, media content type, and clip ID, then publishes an exception if it fails to load the request.
     */
    protected Boolean doInBackground(String... data) {

        super.doInBackground(data);
        try { General.Log.v(); } catch(Exception e) {};
        // data[0] is the retry count. Slots 1 to 4 are the URL, media file, content type and clip
        // ID.
        this.mPostMedia = data[1];
        this.mMediaFile = data[2];
        this.mMediaContentType = data[3];
        this.mClipID = data[4];
        String response = null;
        boolean result = false;

        try {

            // All four values, including the clip ID, are required. If any is missing, nothing is
            // posted and the result stays false.
            if ((this.mPostMedia != null) && (this.mMediaFile != null) && (this.mMediaContentType != null) && (this.mClipID != null)) response = this.loadHttpResponse();
            // Any non-null response counts as success, even an empty body.
            if (response != null) result = true;
            else result = false;
        } catch(Exception exception) {

            // On exception the result stays false, and the exception reaches the listener through
            // onProgressUpdate.
            this.publishProgress(exception);
        }

        return(result);
    }

    /**
     * Manages the preparation to post the media file and handles the event responsible for retrieving the response from the HTTP request.
     *
     * @return The response of the HTTP POST request, or <code>null</code> if it failed.
     */
    private String loadHttpResponse() throws Exception {

        try { General.Log.v(); } catch(Exception e) {};

        String response = null;

        try {

            if (prepareHttpURLConnection()) {

                if (super.getMediaPostRequest(this.mMediaFile, this.mMediaContentType)) {

                    response = super.getResponse();
                }
            }
        } finally {

            // Closing in finally releases the connection even when preparation or the upload
            // throws.
            super.closeConnection();
        }

        return(response);
    }

    /**
     * Manages preparation of a HTTP POST {@link java.net.HttpURLConnection} connection object to {@link CaptureMediaTask#mPostMedia} for the
     * {@link CaptureMediaTask#mClipID}.
     *
     * @return <code>true</code> if the HTTP {@link java.net.HttpURLConnection} connection object was properly prepared; otherwise, <code>false</code>.
     */
    private boolean prepareHttpURLConnection() throws Exception {

        try { General.Log.v(); } catch(Exception e) {};
        // The separator is "?" unless the URL already has a query, then "&". "upload?x=1" gives
        // "upload?x=1&clip_id=…". The clip ID is inserted unencoded, and api_version is fixed at
        // 3.6.
        return(super.prepareHttpURLConnection(String.format("%s%sclip_id=%s&app_key=%s&device_id=%s&api_version=3.6", this.mPostMedia, (this.mPostMedia.contains("?") ? "&" : "?"), this.mClipID, URLEncoder.encode(LocalModel.getAppKey(), "UTF-8"), URLEncoder.encode(LocalModel.getDeviceId_2(), "UTF-8")), "POST", false));
    }

    /**
     * Re-executes the task with the current retry count when it is retryable.
     */
    protected void retry() throws Exception {

        try { General.Log.w(); } catch(Exception e) {};
        // Retries whenever retryable, with no authorization check, passing all five original
        // arguments again.
        if (this.isRetryable()) new CaptureMediaTask(this.mCaptureListener).execute(String.valueOf(super.getRetryCount()), this.mPostMedia, this.mMediaFile, this.mMediaContentType, this.mClipID);
    }

    /**
     * The handler called whenever an exception is published by the background work; it is passed on to the listener.
     */
    protected void onProgressUpdate(Object... exception) {

        try { General.Log.v(); } catch(Exception e) {};
        // Only Exception instances are forwarded, wrapped with an empty message and the original
        // as cause.
        if (this.mCaptureListener != null) if (exception[0] instanceof Exception) this.mCaptureListener.onException(new Exception("", (Exception) exception[0]));
    }

    /**
     * The asynchronous task is complete and a callback is fired with the media and clip ID response headers and the result.
     */
    protected void onPostExecute(Boolean data) {

        try { General.Log.v(); } catch(Exception e) {};
        // Both header values are passed even when data is false.
        if (this.mCaptureListener != null) this.mCaptureListener.onCapture(super.getHeaderField("X-Clip-Media-Id"), super.getHeaderField("X-Clip-Id"), data);
    }

}
