/*
 * Uploads captured audio by launching a new CaptureAudioTask per postAudio call, handing it the
 * callback stored at construction.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ICaptureAudio;
import com.miravo.library.Iadapter.ICaptureAudioCallback;
import com.miravo.library.task.CaptureAudioTask;
import com.miravo.library.utility.General;

public class CaptureAudioAdapter implements ICaptureAudio {
    private ICaptureAudioCallback mListener = null;

    public CaptureAudioAdapter(ICaptureAudioCallback listener){
        try {General.Log.v();} catch (Exception e) {}
        mListener = listener;
    }

    @Override
    public void postAudio(String url, String fileName, String contentType, String stationCode){
        try {General.Log.v();} catch (Exception e) {}
        // Five task arguments: "0", URL, file name, content type, station code; the log line above
        // records none of them.
        new CaptureAudioTask(mListener).execute(String.valueOf(0), url, fileName, contentType, stationCode);
    }
}
