/*
 * Starts a CaptureMediaTask for photo, video and audio uploads alike, each call with its own task
 * and the callback stored at construction.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ICaptureMedia;
import com.miravo.library.Iadapter.ICaptureMediaCallback;
import com.miravo.library.task.CaptureMediaTask;
import com.miravo.library.utility.General;

public class CaptureMediaAdapter implements ICaptureMedia {
    private ICaptureMediaCallback mListener = null;

    public CaptureMediaAdapter(ICaptureMediaCallback listener){
        try {General.Log.v();} catch (Exception e) {}
        mListener = listener;
    }

    /**
     * All three post methods send the same argument list, so the task is not told which of them
     * was called.
     */
    @Override
    public void postPhoto(String url, String fileName, String contentType, String clipID){
        try {General.Log.v();} catch (Exception e) {}
        // Order: "0", URL, file name, content type, clip ID.
        new CaptureMediaTask(mListener).execute(String.valueOf(0), url, fileName, contentType, clipID);
    }

    @Override
    public void postVideo(String url, String fileName, String contentType, String clipID){
        try {General.Log.v();} catch (Exception e) {}
        new CaptureMediaTask(mListener).execute(String.valueOf(0), url, fileName, contentType, clipID);
    }

    /**
     * Same path as postPhoto and postVideo; unlike CaptureAudioAdapter, the last argument is a
     * clip ID rather than a station code.
     */
    @Override
    public void postAudio(String url, String fileName, String contentType, String clipID){
        try {General.Log.v();} catch (Exception e) {}
        new CaptureMediaTask(mListener).execute(String.valueOf(0), url, fileName, contentType, clipID);
    }
}
