// Stand-in for com.tellalix.cardeasemobile.PropertyFormatException (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * A property value has the wrong format.
 */
public class PropertyFormatException extends Exception {
    private final CardEaseMobileErrorCode.PropertyFormatErrorCode code;

    public PropertyFormatException(CardEaseMobileErrorCode.PropertyFormatErrorCode code) {
        super(code.name() + " (" + code.getCode() + ")");
        this.code = code;
    }

    public CardEaseMobileErrorCode.PropertyFormatErrorCode getPropertyFormatErrorCode() {
        return code;
    }
}
