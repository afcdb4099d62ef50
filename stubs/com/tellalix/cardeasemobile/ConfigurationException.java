// Stand-in for com.tellalix.cardeasemobile.ConfigurationException (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * The SDK is not in a state that allows the request.
 */
public class ConfigurationException extends Exception {
    private final CardEaseMobileErrorCode.ConfigurationErrorCode code;

    public ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode code) {
        super(code.name() + " (" + code.getCode() + ")");
        this.code = code;
    }

    public CardEaseMobileErrorCode.ConfigurationErrorCode getConfigurationErrorCode() {
        return code;
    }
}
