/*
 * Posts event payloads through EventTask, but only when a non-empty URL is given; both post
 * overloads feed the task the same four-slot argument list.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IEventModel;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.task.EventTask;
import com.miravo.library.utility.General;

public class EventModelAdapter implements IEventModel {

    private ISessionModelCallback mListener = null;

    public EventModelAdapter(ISessionModelCallback listener) {
        try {General.Log.v();} catch (Exception e) {}

        mListener = listener;
    }

    @Override
    public void post(String url, String payload) {
        try {General.Log.v(String.format("URL: %s Payload: %s", url, payload));} catch (Exception e) {}

        // A null or empty URL, e.g. post("", "{}"), starts no task and this adapter reports
        // nothing to the listener.
        if (url != null && url.length() > 0)
            new EventTask(mListener).execute(String.valueOf(0), url, payload, null);
    }

    @Override
    public void post(String url, String payload, String actionSource) {
        try {General.Log.v(String.format("URL: %s Payload: %s Button: %s", url, payload, actionSource));} catch (Exception e) {}

        // Same guard; here actionSource fills the fourth slot that the two-argument overload
        // leaves null.
        if (url != null && url.length() > 0)
            new EventTask(mListener).execute(String.valueOf(0), url, payload, actionSource);
    }
}
