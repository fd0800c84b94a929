package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play Services' GoogleCloudMessaging (GCM). There is no GCM service here:
 * register() hands back a registration token made on the device (kept until unregister()), and a
 * push message reaches the app as the broadcast the real service sends: action
 * com.google.android.c2dm.intent.RECEIVE with the message's data as extras, and for the special
 * messages an extra "message_type" (deleted_messages, send_error). getMessageType reads such an
 * intent.
 */
public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_TOKEN = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Makes a new object on each call, unlike Play Services, which hands back one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns this device's registration token for the app, making one on the first call. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // The token is made here at random and never reaches a server; the sender ids are only
            // checked for presence.
            token = "device-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    public synchronized void unregister() throws IOException {
        // Only forgets the stored token; nothing is unregistered with a server.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).commit();
    }

    /**
     * The type of a message intent: its "message_type" extra, else MESSAGE_TYPE_MESSAGE for a
     * RECEIVE broadcast; null for any other intent.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
