// Stand-in for com.here.android.mpa.common.MapEngine of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.common;

import android.os.Handler;
import android.os.Looper;

/**
 * The HERE map engine. It has no map data to load, so it starts at once and says so on the main
 * thread.
 */
public class MapEngine {
    private static final MapEngine sInstance = new MapEngine();

    private MapEngine() {
    }

    public static MapEngine getInstance() {
        return sInstance;
    }

    public void init(ApplicationContext context, final OnEngineInitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
            }
        });
    }
}
