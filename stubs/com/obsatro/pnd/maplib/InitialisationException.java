// Stand-in for com.obsatro.pnd.maplib.InitialisationException of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

/**
 * A map controller could not be set up.
 */
class InitialisationException extends Exception {
    InitialisationException(String message, Throwable cause) {
        super(message, cause);
    }
}
