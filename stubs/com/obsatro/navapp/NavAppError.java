// Stand-in for com.obsatro.navapp.NavAppError of the TomTom NavApp SDK (IPC client of the NavApp).
package com.obsatro.navapp;

import android.util.Log;

/**
 * An error of the NavApp connection, with the stack where it was detected.
 */
public class NavAppError {
    private final String mErrorMessage;
    private final Throwable mWhere;

    NavAppError(String errorMessage) {
        mErrorMessage = errorMessage;
        mWhere = new Throwable(errorMessage);
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getStackTraceString() {
        return Log.getStackTraceString(mWhere);
    }
}
