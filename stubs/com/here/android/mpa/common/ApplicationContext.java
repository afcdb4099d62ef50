// Stand-in for com.here.android.mpa.common.ApplicationContext of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.common;

import android.content.Context;

/**
 * The app context the map engine starts with.
 */
public class ApplicationContext {
    final Context context;

    public ApplicationContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
