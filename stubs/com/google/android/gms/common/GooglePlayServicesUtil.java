/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the availability
 * check LibraryActivity makes before it registers for push messages. Play services are not rebuilt. Here they
 * are always available, so there is no error to recover from and no error dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS; Play services check the installed version.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * Answers null: no error is user-recoverable (as Play services do for such errors).
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
