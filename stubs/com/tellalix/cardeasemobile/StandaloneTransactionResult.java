// Stand-in for com.tellalix.cardeasemobile.StandaloneTransactionResult (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Outcome of a card sale run by the SDK: result, settlement state, amounts, card and receipt.
 */
public class StandaloneTransactionResult {
    /**
     * Settlement state of the transaction on the CardEase host.
     */
    public enum State {
        Committed, UnCommitted, Void, UnCommittedVoid
    }

    /**
     * Card scheme of the card used.
     */
    public enum CardSchemeId {
        Unknown, Visa, Mastercard, Maestro, Amex, Diners, Discover, JCB
    }

    /**
     * Hash identifying the card across transactions.
     */
    public static class CardHash {
        private final String value;

        CardHash(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    TransactionResultEnum transactionResult;
    State state;
    String amount;
    String amountAuthorisedOnline;
    String cardEaseReference;
    String dateTime;
    String maskPan;
    String acquirerResponseCode;
    String cardReference;
    CardHash cardHash;
    CardSchemeId cardSchemeId;
    ReceiptData receiptData;

    public TransactionResultEnum transactionResult() {
        return transactionResult;
    }

    public State state() {
        return state;
    }

    public String amount() {
        return amount;
    }

    public String amountAuthorisedOnline() {
        return amountAuthorisedOnline;
    }

    public String cardEaseReference() {
        return cardEaseReference;
    }

    public String dateTime() {
        return dateTime;
    }

    public String maskPan() {
        return maskPan;
    }

    public String getAcquirerResponseCode() {
        return acquirerResponseCode;
    }

    public String getCardReference() {
        return cardReference;
    }

    public CardHash getCardHash() {
        return cardHash;
    }

    public CardSchemeId getCardSchemeId() {
        return cardSchemeId;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }
}
