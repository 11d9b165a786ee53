/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm): the push registration
 * that LibraryActivity makes. The GCM servers no longer exist and are not rebuilt. register() answers a
 * registration id made from the app's package and the sender ids; the same app and senders always get the same
 * id. A push message itself can be sent to the app as the broadcast com.google.android.c2dm.intent.RECEIVE.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @param senderIds the project numbers allowed to send messages to this app
     * @return the registration id
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder name = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            name.append(':').append(senderId);
        }
        return UUID.nameUUIDFromBytes(name.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }
}
