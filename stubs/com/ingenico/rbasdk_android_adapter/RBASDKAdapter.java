// Stand-in for com.ingenico.rbasdk_android_adapter.RBASDKAdapter (Ingenico RBA SDK Android adapter, not served by any registry).
package com.ingenico.rbasdk_android_adapter;

import android.app.Activity;
import android.content.Context;

/**
 * Gives the RBA library the Android context and activity it opens USB and Bluetooth links with.
 */
public class RBASDKAdapter {
    private static Context applicationContext;
    private static Activity activity;

    public static void SetApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void SetActivity(Activity a) {
        activity = a;
    }

    /** The context the library opens its links with. */
    public static Context context() {
        return applicationContext != null ? applicationContext : activity;
    }
}
