// Stand-in for com.tellalix.cardeasemobile.TransactionException (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * A transaction request was refused.
 */
public class TransactionException extends Exception {
    private final CardEaseMobileErrorCode.TransactionErrorCode code;

    public TransactionException(CardEaseMobileErrorCode.TransactionErrorCode code) {
        super(code.name() + " (" + code.getCode() + ")");
        this.code = code;
    }

    public CardEaseMobileErrorCode.TransactionErrorCode getTransactionErrorCode() {
        return code;
    }
}
