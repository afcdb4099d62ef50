// Stand-in for com.here.android.mpa.search.ErrorCode of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.search;

/**
 * How a search request ended.
 */
public enum ErrorCode {
    NONE, NETWORK_COMMUNICATION
}
