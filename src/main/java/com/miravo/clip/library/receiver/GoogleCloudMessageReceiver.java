package com.miravo.clip.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miravo.clip.library.activity.NotificationActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * GoogleCloudMessageReceiver is an {@link android.content.BroadcastReceiver}
 * whose purpose is to receive {@code com.google.android.c2dm.intent.RECEIVE}
 * broadcasts and start an {@link com.miravo.clip.library.activity.NotificationActivity}.
 */
public class GoogleCloudMessageReceiver extends BroadcastReceiver {

    /**
     * Action used to start the NotificationActivity for a received message.
     */
    public static final String ACTION_GOOGLE_CLOUD_RECEIVE_MESSAGE = "com.miravo.receiver.GoogleCloudMessageReceiver.ACTION_GOOGLE_CLOUD_RECEIVE_MESSAGE";

    /**
     * Called when an intent is broadcast. You must not perform a long running
     * operation, such as reading saved preferences, within this handler.
     *
     * @param context application context.
     * @param intent the received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        // Only the cloud message receive action is forwarded; other broadcasts are dropped.
        if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // The received intent itself is retargeted, so its message extras reach
            // NotificationActivity unchanged. setFlags replaces any flags it carried, and NEW_TASK
            // is needed to start an activity from a receiver.
            intent
                .setClass(LocalModel.getContext(), NotificationActivity.class)
                .setAction(ACTION_GOOGLE_CLOUD_RECEIVE_MESSAGE)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            context.startActivity(intent);
        }
    }
}
