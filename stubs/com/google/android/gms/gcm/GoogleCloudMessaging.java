// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Cloud Messaging (play-services-gcm, not served by any registry).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * GCM client. Push services are not rebuilt here, so registering always fails as it does on a
 * device without the service; reading the type of a delivered message works as in the SDK.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();

    private GoogleCloudMessaging() {
    }

    /**
     * One client serves the whole app.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return sInstance;
    }

    /**
     * Null for an intent that is not a GCM delivery; a delivery without a message_type extra is
     * a plain message.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Always fails with SERVICE_NOT_AVAILABLE: there is no GCM service to register with.
     */
    public String register(String... senderIds) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
