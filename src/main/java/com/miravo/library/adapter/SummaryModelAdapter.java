package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISummaryModel;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.task.SummaryDeleteTask;
import com.miravo.library.task.SummaryIdentifyTask;
import com.miravo.library.task.SummaryRefreshTask;
import com.miravo.library.utility.General;

/**
 * Provides an adapter to the {@link android.os.AsyncTask} class along with other support utility tasks for requesting summaries from the
 * servers and managing the model summary data.
 */
public class SummaryModelAdapter implements ISummaryModel {

    /**
     * The Event Listener which is called when the summary model callback is fired.
     */
    private ISummaryModelCallback mListener = null;

    /**
     * Creates a new instance of a SummaryModel bound to the {@link ISummaryModelCallback} listener.
     *
     * @param listener
     *     The listener waiting to handle the summary callback
     */
    public SummaryModelAdapter(ISummaryModelCallback listener) {

        try { General.Log.v(); } catch(Exception e) {};
        this.mListener = listener;
    }

    /**
     * Creates a new {@link android.os.AsyncTask} with the required parameters to request the summary of clips.
     *
     * @param clipListURL
     *     The clip summary URL to request with the provided parameters
     * @param clipID
     *     The ID of the clip already identified
     * @param cacheOnly
     *     The parameter to determine if the request for the clip summary should only retrieve cached responses
     */
    public void fetchClips(String clipListURL, String clipID, boolean cacheOnly) {

        try { General.Log.v(); } catch(Exception e) {};
        // Slot 0 is the retry count. cacheOnly is passed as the string "true" or "false".
        new SummaryRefreshTask(this.mListener).execute(String.valueOf(0), clipListURL, clipID, String.valueOf(cacheOnly));
    }

    /**
     * Creates a new {@link android.os.AsyncTask} with the required parameters to complete the HTTP request to the clip streaming
     * identification URL.
     *
     * @param streamURL
     *     The URL to request the track identification
     * @param stationCode
     *     The featured station
     * @param streamTimer
     *     The streaming time
     */
    public void streaming(String streamURL, String stationCode, String streamTimer) {

        try { General.Log.v(String.format("URL: %s Station: %s Time: %s", streamURL, stationCode, streamTimer)); } catch(Exception e) {};
        // This identify task takes its arguments in a fixed order: retry count, URL, station code,
        // stream timer, media file. Streaming leaves the file slot null.
        new SummaryIdentifyTask(this.mListener).execute(String.valueOf(0), streamURL, stationCode, streamTimer, null);
    }

    /**
     * Creates a new {@link android.os.AsyncTask} with the required parameters to complete the HTTP request to the clip recording identification
     * URL, using the recorded clip in the private audio cache directory.
     *
     * @param recordURL
     *     The URL to post the recording identification
     */
    public void recording(String recordURL) {

        try { General.Log.v(String.format("URL: %s", recordURL)); } catch(Exception e) {};
        // Recording leaves station and timer null and points at clip.mp4 in the private audio
        // cache directory. The recording must already be written there under that name before this
        // call. Example: cache directory /x/audio gives /x/audio/clip.mp4.
        new SummaryIdentifyTask(this.mListener).execute(String.valueOf(0), recordURL, null, null, String.format("%s/clip.mp4", LocalModel.getPrivateAudioCacheDirectory(LocalModel.getContext()).getAbsolutePath()));
    }

    /**
     * Creates a new {@link android.os.AsyncTask} with the required parameters to complete the HTTP request to remove clips.
     *
     * @param deleteURL
     *     The clip delete URL to request
     * @param clipIDs
     *     The IDs of the clips to remove from the saved clips list
     */
    public void deleteClips(String deleteURL, String clipIDs) {

        try { General.Log.d(String.format("URL: %s Clip IDs: %s", deleteURL, clipIDs)); } catch(Exception e) {};
        new SummaryDeleteTask(this.mListener).execute(String.valueOf(0), deleteURL, clipIDs);
    }

    /**
     * Creates a new {@link android.os.AsyncTask} without a delete URL to commit the removal of the deleted clips.
     *
     * @param clipIDs
     *     The IDs of the clips to commit the removal of
     */
    public void commitDeletedClips(String clipIDs) {

        try { General.Log.v(String.format("Clip IDs: %s", clipIDs)); } catch(Exception e) {};
        // A null delete URL in slot 1 is all that separates a commit from a delete request.
        // clipIDs is passed on unchanged as one string.
        new SummaryDeleteTask(this.mListener).execute(String.valueOf(0), null, clipIDs);
    }
}
