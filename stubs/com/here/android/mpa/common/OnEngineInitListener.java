// Stand-in for com.here.android.mpa.common.OnEngineInitListener of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.common;

/**
 * Told, on the main thread, how starting the map engine ended.
 */
public interface OnEngineInitListener {
    enum Error {
        NONE, MISSING_APP_CREDENTIAL, INVALID_CREDENTIALS
    }

    void onEngineInitializationCompleted(Error error);
}
