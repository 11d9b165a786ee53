/*
 * Stand-in for the Localytics SDK (com.localytics.android.Localytics), used for app analytics.
 * LibraryActivity tags events with it (StreamStart, StreamStop, AlarmSet, RegisterGuest, menu items ...) when
 * the app has a Localytics key. Nothing is sent: each event is only logged.
 */
package com.localytics.android;

import android.util.Log;

public class Localytics {

    private static final String TAG = "Localytics";

    public static void tagEvent(String eventName) {
        Log.d(TAG, "tagEvent " + eventName);
    }
}
