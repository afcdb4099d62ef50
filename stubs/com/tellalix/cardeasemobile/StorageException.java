// Stand-in for com.tellalix.cardeasemobile.StorageException (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * The SDK's local storage failed.
 */
public class StorageException extends Exception {
    private final CardEaseMobileErrorCode.StorageErrorCode code;

    public StorageException(CardEaseMobileErrorCode.StorageErrorCode code) {
        super(code.name() + " (" + code.getCode() + ")");
        this.code = code;
    }

    public CardEaseMobileErrorCode.StorageErrorCode getStorageErrorCode() {
        return code;
    }
}
