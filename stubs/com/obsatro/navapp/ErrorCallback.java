// Stand-in for com.obsatro.navapp.ErrorCallback of the TomTom NavApp SDK (IPC client of the NavApp).
package com.obsatro.navapp;

/**
 * Told when the connection to the NavApp fails or is lost.
 */
public interface ErrorCallback {
    void onError(NavAppError error);
}
