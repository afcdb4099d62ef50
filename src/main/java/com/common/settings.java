package com.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.mk.utils.Base64_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Constants and small helpers for updater's registration and licence checks. Values it keeps go
 * into the package-named preferences, like the rest of the app's settings.
 */
public class settings {

    private static final String TAG = "settings";

    /** Base of the registration service; updater appends paths such as "/register/check". */
    public static final String APP_URL = "https://apps.service.example";
    /** The id this app is known by to that service. */
    public static final String APP_ID = "mkc.drivelinq";

    private settings() {
    }

    /**
     * HTTP Basic credentials: "Basic " + Base64("uuid:appId").
     */
    public static String getAuthenticationHeader(String uuid, String appId) {
        return "Basic " + Base64_2.encodeBytes((uuid + ":" + appId).getBytes());
    }

    /**
     * When the app was first installed on this device, as UTC "yyyy-MM-dd'T'HH:mm:ss'Z'". Empty
     * if the package manager cannot tell.
     */
    public static String getInstallationTimeAsString(Context context) {
        try {
            long installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            return fmt.format(new Date(installed));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getInstallationTimeAsString: " + e.getMessage());
            return "";
        }
    }

    public static void setLong(Context context, String key, long value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .apply();
    }

    /**
     * Opens the user's mail app with a message to "to". It may be called off the UI thread and
     * with the application context; with no mail app installed it only logs.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "sendEmail: no mail app for " + to + ": " + subject);
        }
    }
}
