package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.Iadapter.ISharingEventModel;
import com.miravo.library.LocalModel;
import com.miravo.library.task.SharingEventTask;
import com.miravo.library.utility.General;

/**
 * Provides an adapter for posting sharing events to a URL address.
 */
public class SharingEventModelAdapter implements ISharingEventModel {

    /**
     * The Event Listener which is called when the sharing event task completes.
     */
    private ISessionModelCallback mListener = null;

    /**
     * Creates a new instance of a SharingEventModel bound to the {@link ISessionModelCallback} listener.
     *
     * @param listener
     *     The listener waiting to handle the session callback
     */
    public SharingEventModelAdapter(ISessionModelCallback listener) {

        try { General.Log.v(); } catch(Exception e) {};
        this.mListener = listener;
    }

    /**
     * Creates a new HTTP POST {@link android.os.AsyncTask} to send the provided <code>trackID</code>, <code>success</code> and <code>message</code>
     * parameters to the provided <code>postURL</code> endpoint, if the library is configured.
     *
     * @param postURL
     *     The URL to send the new HTTP POST request
     * @param trackID
     *     The ID of the shared item
     * @param success
     *     The identifier to determine if the sharing succeeded
     * @param message
     *     The message of the sharing event
     */
    public void post(String postURL, String trackID, boolean success, String message) {

        // Logging failures are swallowed, so a null argument in the format call cannot stop the
        // post.
        try { General.Log.v(String.format("URL: %s ID: %s Success: %s Message: %s", postURL, trackID, String.valueOf(success), message)); } catch(Exception e) {};
        // When the library is not configured, nothing is sent and the listener is never called.
        // The success flag travels as the string "true" or "false", after the retry count 0.
        if (LocalModel.getConfigured()) new SharingEventTask(this.mListener).execute(String.valueOf(0), postURL, trackID, String.valueOf(success), message);
    }
}
