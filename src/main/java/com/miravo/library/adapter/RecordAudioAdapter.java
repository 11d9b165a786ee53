package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IRecordAudio;
import com.miravo.library.Iadapter.IRecordAudioCallback;
import com.miravo.library.task.RecordTask;
import com.miravo.library.utility.General;

/**
 * Provides an adapter to the {@link RecordTask} {@link android.os.AsyncTask} class for recording audio coming in via the microphone.
 */
public class RecordAudioAdapter implements IRecordAudio {

    /**
     * An instance of the asynchronous task class handling media recording tasks.
     */
    private RecordTask recordTask = null;

    /**
     * The Event Listener which is called when the media recording tasks complete.
     */
    private IRecordAudioCallback mListener = null;

    /**
     * Creates a new instance of a RecordAudioAdapter bound to the {@link com.miravo.library.Iadapter.IRecordAudioCallback} listener.
     *
     * @param listener
     *     The listener waiting to handle the recording callback
     */
    public RecordAudioAdapter(IRecordAudioCallback listener) {

        // Logging failures are swallowed so they can never stop construction. The same guard wraps
        // every log call in these classes.
        try { General.Log.v(); } catch(Exception e) {};
        this.mListener = listener;
    }

    /**
     * Creates a new media recording {@link android.os.AsyncTask} with the required parameters to record the incoming audio into a file.
     *
     * @param maxDuration
     *     The maximum duration of the recording
     * @param recordFile
     *     The path of the file where the recording will be stored
     */
    public void record(String maxDuration, String recordFile) {

        try { General.Log.v(); } catch(Exception e) {};
        // The leading "0" fills slot 0, the retry count that every task's retry passes back in.
        // Only the latest task is kept, so cancel reaches that one alone.
        this.recordTask = (RecordTask) new RecordTask(this.mListener).execute(String.valueOf(0), maxDuration, recordFile);
    }

    /**
     * Cancels the asynchronous recording operation.
     */
    public void cancel() {

        try { General.Log.v(); } catch(Exception e) {};
        // Calling cancel before any record call does nothing.
        if (this.recordTask != null) {

            // Passing true lets AsyncTask interrupt the thread if the recording is already
            // running.
            this.recordTask.cancel(true);
        }
    }
}
