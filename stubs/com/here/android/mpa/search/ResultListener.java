// Stand-in for com.here.android.mpa.search.ResultListener of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.search;

/**
 * Told, on the main thread, of a search request's result.
 */
public interface ResultListener<T> {
    void onCompleted(T data, ErrorCode error);
}
