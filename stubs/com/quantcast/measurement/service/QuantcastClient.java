/*
 * Stand-in for Quantcast's measurement SDK client (com.quantcast.measurement.service.QuantcastClient): the
 * calls MainActivity makes. MainActivity starts an audience measurement session in onStart and stops it in
 * onStop. Its menu item "Quantcast" opens the about/opt-out screen. Nothing is measured or sent: the session
 * calls are only logged. The about screen is Quantcast's opt-out page, opened in the browser.
 */
package com.quantcast.measurement.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

public class QuantcastClient {

    private static final String TAG = "QuantcastClient";

    private static final String ABOUT_QUANTCAST_URL = "https://www.quantcast.com/opt-out/";

    public static void activityStart(Activity activity, String apiKey, String userIdentifier, String[] labels) {
        // This only logs, where the real client starts a measurement session under apiKey.
        Log.d(TAG, "activityStart " + activity.getClass().getSimpleName() + " apiKey " + apiKey);
    }

    public static void setAppLabels(String... labels) {
        Log.d(TAG, "setAppLabels " + Arrays.toString(labels));
    }

    public static void activityStop() {
        Log.d(TAG, "activityStop");
    }

    public static void showAboutQuantcastScreen(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ABOUT_QUANTCAST_URL)));
    }
}
