/*
 * Posts clip-stream context by launching a ClipStreamPostTask for each post call, using the
 * callback given to the constructor.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipStreamModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamPostModel;
import com.miravo.library.task.ClipStreamPostTask;
import com.miravo.library.utility.General;

public class ClipStreamPostModelAdapter implements IClipStreamPostModel {

    /**
     * Fixed at construction and shared by all tasks started here.
     */
    private IClipStreamModelPostCallback mClipStreamPostListener = null;

    public ClipStreamPostModelAdapter(IClipStreamModelPostCallback listener) {
        try {General.Log.v();} catch (Exception e){}
        mClipStreamPostListener = listener;
    }

    @Override
    public void post(String url, String context, String clipID, String station, String section, String position) {
        try {General.Log.v();} catch (Exception e){}
        // Seven arguments: "0", URL, context, clip ID, station, section, position; none are logged
        // above.
        new ClipStreamPostTask(mClipStreamPostListener).execute(String.valueOf(0), url, context, clipID, station, section, position);
    }
}
