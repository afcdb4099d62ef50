// Stand-in for com.tellalix.cardeasemobile.PinpadCommandException (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * A command to the pinpad failed.
 */
public class PinpadCommandException extends Exception {
    private final CardEaseMobileErrorCode.PinPadCommandErrorCode code;

    public PinpadCommandException(CardEaseMobileErrorCode.PinPadCommandErrorCode code) {
        super(code.name() + " (" + code.getCode() + ")");
        this.code = code;
    }

    public CardEaseMobileErrorCode.PinPadCommandErrorCode getPinPadCommandErrorCode() {
        return code;
    }
}
