package com.miravo.clip.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miravo.clip.library.activity.BootActivity;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * AutoStartNotifyReceiver is an {@link android.content.BroadcastReceiver}
 * whose purpose is to receive {@link android.content.Intent#ACTION_BOOT_COMPLETED}
 * system broadcasts and start an {@link com.miravo.clip.library.activity.BootActivity}.
 */
public class AutoStartNotifyReceiver extends BroadcastReceiver {

    /**
     * Action used to start the BootActivity after boot.
     */
    public static final String ACTION_BOOT_REGISTER_ALARM = "com.miravo.radio.library.receiver.AutoStartNotifyReceiver.ACTION_BOOT_REGISTER_ALARM";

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

        // Only the boot broadcast is handled and any other action is ignored. An intent with no
        // action throws here, because equals is called on the result of getAction().
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            bootComplete(context);
        }
    }

    /**
     * Called when the device has completed its boot process.
     *
     * @param context application context.
     */
    private void bootComplete(Context context) {
        try {
            General.Log.d();
        } catch (Exception e) {}

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver, which has no
        // task of its own. SINGLE_TOP reuses a BootActivity already on top instead of stacking
        // another. The custom action marks this start as coming from boot.
        Intent intent = new Intent(LocalModel.getContext(), BootActivity.class)
            .setAction(ACTION_BOOT_REGISTER_ALARM)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

        context.startActivity(intent);
    }
}
