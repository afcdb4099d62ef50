// Stand-in for com.here.android.mpa.routing.Router of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

/**
 * Calculates routes.
 */
public interface Router<T, S> {
    /** Told of progress and, on the main thread, of the result. */
    interface Listener<T, S> {
        void onProgress(int percent);

        void onCalculateRouteFinished(T results, S error);
    }
}
