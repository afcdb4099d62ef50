/*
 * Holds at most one static wake lock that keeps the screen fully on and wakes the device; acquire
 * replaces any held lock and release drops it.
 */
package com.mk.utils;

import android.content.Context;
import android.os.PowerManager;

abstract public class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // Releasing the previous lock first stops repeated acquire calls from leaving an earlier
        // lock held.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }
}
