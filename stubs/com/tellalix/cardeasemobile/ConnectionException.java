// Stand-in for com.tellalix.cardeasemobile.ConnectionException (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * The link to the pinpad could not be used.
 */
public class ConnectionException extends Exception {
    private final CardEaseMobileErrorCode.PortCommsConnectionErrorCode code;

    public ConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode code) {
        super(code.name() + " (" + code.getCode() + ")");
        this.code = code;
    }

    public CardEaseMobileErrorCode.PortCommsConnectionErrorCode getPortCommsConnectionErrorCode() {
        return code;
    }
}
