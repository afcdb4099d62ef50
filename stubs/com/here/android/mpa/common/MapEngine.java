// Stand-in for com.here.android.mpa.common.MapEngine of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The HERE map engine. It starts only with the app's HERE credentials, which the manifest gives
 * as meta-data (com.here.android.maps.appid, .apptoken and .license.key). The licence key cannot
 * be checked here, so the engine never starts: without credentials it answers
 * MISSING_APP_CREDENTIAL, with them INVALID_CREDENTIALS.
 */
public class MapEngine {
    private static final MapEngine sInstance = new MapEngine();
    private static final String[] CREDENTIALS = {
            "com.here.android.maps.appid", "com.here.android.maps.apptoken", "com.here.android.maps.license.key"};

    private MapEngine() {
    }

    public static MapEngine getInstance() {
        return sInstance;
    }

    public void init(ApplicationContext context, final OnEngineInitListener listener) {
        OnEngineInitListener.Error error = OnEngineInitListener.Error.INVALID_CREDENTIALS;
        try {
            ApplicationInfo info = context.context.getPackageManager()
                    .getApplicationInfo(context.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            for (String key : CREDENTIALS) {
                if (meta == null || meta.getString(key) == null) {
                    error = OnEngineInitListener.Error.MISSING_APP_CREDENTIAL;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            error = OnEngineInitListener.Error.MISSING_APP_CREDENTIAL;
        }
        final OnEngineInitListener.Error result = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEngineInitializationCompleted(result);
            }
        });
    }
}
