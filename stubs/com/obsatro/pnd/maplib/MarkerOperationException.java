// Stand-in for com.obsatro.pnd.maplib.MarkerOperationException of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

/**
 * A marker operation failed, for example on a marker that belongs to no layer.
 */
public class MarkerOperationException extends Exception {
    public MarkerOperationException(String message) {
        super(message);
    }
}
