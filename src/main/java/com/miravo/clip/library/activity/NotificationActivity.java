/*
 * Turns intents into status-bar notifications and handles taps on them; each intent is one
 * short-lived visit that ends in finish(). onResume reads the intent's action and sends it to one
 * of four handlers. A receive intent makes onNotification build and post a notification. Its
 * content intent and, from Jelly Bean on, its two buttons all point back at
 * getNotificationHandler() with the view, launch or close action. A view or launch intent opens
 * getLaunchActivity() and cancels the notification, while a close intent only cancels it. The
 * protected getters let a subclass change actions, icons and target classes, and both the building
 * and the matching code go through them.
 */
package com.miravo.clip.library.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.SmartImageDownloader;

import java.util.Random;

/**
 * Push-notifications entry and exit point.
 */
public class NotificationActivity extends LibraryActivity {

    // action to launch view
    public static final String ACTION_VIEW_MESSAGE = "com.miravo.activity.NotificationActivity.ACTION_VIEW_MESSAGE";
    /**
     * The launch and close actions share a prefix that differs from the view action; only string
     * equality matters, so each action string must stay distinct from the others.
     */
    public static final String ACTION_CLOSE_MESSAGE = "com.miravo.activity.ClipNotificationActivity.ACTION_CLOSE_MESSAGE";
    public static final String ACTION_LAUNCH_MESSAGE = "com.miravo.activity.ClipNotificationActivity.ACTION_LAUNCH_MESSAGE";

    /**
     * action of a received push message
     * @return default action
     */
    protected String getActionReceiveMessage() {
        // The action compared against incoming intents in onResume to detect a newly received push
        // message; an override must match the action the sender puts on its intent.
        return "com.miravo.receiver.GoogleCloudMessageReceiver.ACTION_GOOGLE_CLOUD_RECEIVE_MESSAGE";
    }

    /**
     * Option to override default action view notification intent
     */
    protected String getActionViewMessage() {
        return ACTION_VIEW_MESSAGE;
    }

    /**
     * Option to override default action cancel notification intent
     */
    protected String getActionCloseMessage() {
        return ACTION_CLOSE_MESSAGE;
    }

    /**
     * Option to override default action launch notification intent
     */
    protected String getActionLaunchMessage() {
        return ACTION_LAUNCH_MESSAGE;
    }

    /**
     * Option to override the activity launched from a notification
     */
    protected Class<?> getLaunchActivity() {
        return MainActivity.class;
    }

    /**
     * Option to override the activity handling notification intents
     */
    protected Class<?> getNotificationHandler() {
        // Target class of every intent built in onNotification, so the notification's taps and
        // buttons come back through onResume of this class or its override.
        return NotificationActivity.class;
    }

    /**
     * Option to override default android-push-notification-icon
     */
    protected int getNotificationIcon() {
        return R.drawable.notification_icon;
    }

    /**
     * Option to override default large android-push-notification-icon
     */
    protected int getLargeNotificationIcon() {
        return R.drawable.notification_icon_large;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // base: create activity
        super.onCreate(savedInstanceState, false);

        try { General.Log.v(); } catch (Exception e) {}
    }

    @Override
    protected void onInitializeState() {
        try { General.Log.v(); } catch (Exception e) {}
    }

    /**
     * handle notification intents
     */
    @Override
    protected void onResume() {
        // resume: initialize the activity
        super.onResume();

        try { General.Log.v(); } catch (Exception e) {}

        // extract push message
        Intent intent = getIntent();
        String intentAction;
        Bundle extras = intent.getExtras();
        // Intents without extras are ignored, and the activity stays open because none of the
        // handlers that call finish() runs.
        if (extras!=null) {
            intentAction = getIntent().getAction();

            // At most one branch runs, since the four getters return different strings; an action
            // that matches none of them is ignored.
            if (intentAction.equals(getActionReceiveMessage())) {
                onNotification();
                super.eventButtonClick("Notification Receive");
            }
            else if (intentAction.equals(getActionViewMessage())) {
                onViewNotification();
                super.eventButtonClick("Notification View");
            }
            else if (intentAction.equals(getActionLaunchMessage())) {
                onLaunchlNotification();
                eventButtonClick("Notification Launch");
            }
            else if (intentAction.equals(getActionCloseMessage())) {
                onCancelNotification();
                eventButtonClick("Notification Cancel");
            }
        }
    }

    /**
     * Create a notification from the specified message
     */
    private void onNotification() {
        try {General.Log.d();} catch (Exception e) {}

        // notification text to display
        String message = getIntent().getStringExtra("message");
        // The share extra is read here and copied onto both the view and the launch intents, so it
        // reaches the launch activity through either path.
        String share = getIntent().getStringExtra("share");

        // check for valid message
        if (message!=null && message.length()>0) {

            // create notification
            String tickerText = String.format(getResources().getString(R.string.notification_new_message), LocalModel.getAppName()); // ticker text

            // From Jelly Bean on, the ticker becomes the app name plus the message with runs of
            // whitespace collapsed, cut to its first 45 characters; for example, app "Clip" and
            // message "hi   there" give "Clip - hi there". If formatting throws, the generic
            // new-message text built above is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    tickerText = String.format("%s - %s", LocalModel.getAppName(), message.replaceAll("\\s+"," "));
                    if (tickerText.length()>45)
                        tickerText = tickerText.substring(0, 45);
                } catch (Exception e) {}
            }

            // The random id serves both as the notification id and as the request code of every
            // PendingIntent below, and it is put on the launch and close intents so they can later
            // cancel this exact notification.
            int notificationID = new Random().nextInt();

            // FLAG_ACTIVITY_SINGLE_TOP together with FLAG_ACTIVITY_CLEAR_TOP reuses an existing
            // instance at the top of the task and clears anything stacked above it.
            Intent viewIntent = new Intent(getBaseContext(), getNotificationHandler())
                    .setAction(getActionViewMessage())
                    .putExtra("message", message)
                    .putExtra("share", share)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(SmartImageDownloader.decodeSampledBitmapFromResource(getResources(), getLargeNotificationIcon(), 150, 150))
                    .setContentTitle(String.format("%s", LocalModel.getAppName()))
                    .setTicker(tickerText)
                    .setContentText(message)
                    .setAutoCancel(true);

            // Auto-cancel removes the notification once this content intent is tapped.
            builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), notificationID, viewIntent, 0));

            // Big text style and the action buttons are only added on Jelly Bean and later, so
            // older devices offer just the content tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                Intent launchIntent = new Intent(getBaseContext(), getNotificationHandler())
                        .setAction(getActionLaunchMessage())
                        .putExtra("id", notificationID)
                        .putExtra("share", share)
                        .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // The launch and close PendingIntents share the request code, but their actions
                // differ, so the system keeps them as separate PendingIntents.
                builder.addAction(0, getResources().getString(R.string.action_notification_launch), PendingIntent.getActivity(getBaseContext(), notificationID, launchIntent, 0));

                Intent cancelIntent = new Intent(getBaseContext(), getNotificationHandler())
                        .setAction(getActionCloseMessage())
                        .putExtra("id", notificationID)
                        .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                builder.addAction(0, getResources().getString(R.string.action_notification_dismiss), PendingIntent.getActivity(getBaseContext(), notificationID, cancelIntent, 0));
            }

            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(notificationID, builder.build());
        }

        // Runs whether or not a notification was posted, so an empty or missing message just
        // closes the activity.
        finish();
    }


    /**
     * view notification messages
     */
    private void onViewNotification() {
        try { General.Log.v(); } catch (Exception e) {}

        // launch the application
        onLaunchlNotification();
    }

    /**
     * launch the application from a notification
     */
    private void onLaunchlNotification() {
        try { General.Log.v(); } catch (Exception e) {}

        String share = getIntent().getStringExtra("share");

        // launch intent
        try {
            // The share value taken from the tapped intent is passed on to the launch activity,
            // together with fixed getConfig and fromNotification flags. A failure to start it is
            // only logged, and the cancel and finish() steps below still run.
            Intent newIntent = new Intent(getBaseContext(), getLaunchActivity())
                    .setAction(Intent.ACTION_MAIN)
                    .putExtra("getConfig", true)
                    .putExtra("fromNotification", false)
                    .putExtra("share", share)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(newIntent);

            eventButtonClick("Notification Launch");

        } catch (Exception e) {
            try { General.Log.w(e.getMessage()); } catch (Exception e2) {};
        }

        // dismiss the notification
        int id = getIntent().getIntExtra("id", 0);
        ((NotificationManager)(getSystemService(NOTIFICATION_SERVICE))).cancel(id);

        // return
        finish();
    }

    /**
     * cancel notification messages
     */
    private void onCancelNotification() {
        // Used by the dismiss button: it cancels the notification whose id came on the intent,
        // with 0 used when no id extra is present, and opens nothing.
        try { General.Log.v(); } catch (Exception e) {}

        // dismiss the notification
        int id = getIntent().getIntExtra("id", 0);

        ((NotificationManager)(getSystemService(NOTIFICATION_SERVICE))).cancel(id);

        eventButtonClick("Notification Cancel");

        // return
        finish();
    }

    /**
     * activity is being destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try { General.Log.v(); } catch (Exception e) {};

        // Runs after the base class's onDestroy and calls releaseWakeLock each time this activity
        // is destroyed.
        super.releaseWakeLock();
    }

    @Override
    protected void onRetryable(int tag) {
        try { General.Log.d(); } catch (Exception e) {}
    }
}
