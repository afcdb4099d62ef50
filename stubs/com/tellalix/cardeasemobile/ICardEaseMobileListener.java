// Stand-in for com.tellalix.cardeasemobile.ICardEaseMobileListener (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import java.util.List;

/**
 * Transaction events, set with CardEaseMobile.setListener.
 */
public interface ICardEaseMobileListener {
    void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors);

    void progressUpdated(ProcessUpdate update);

    void closeTransactionCompleted(boolean success, String message, List<CardEaseMobileErrorCode.TransactionErrorCode> errors);

    void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors);

    void chequeTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors);

    void refundCompleted(TransactionResult result, List<CardEaseMobileErrorCode.TransactionErrorCode> errors);

    void deferredAuthorization(boolean pinRequired, boolean onlinePinRequired, DeferredAuthorizationReason reason);

    void voiceReferral(boolean callbackRequired, String phoneNumber, boolean terminalPinRequired);

    void verifySignature(boolean signatureRequired, boolean signatureCaptureSupported, boolean operatorPinRequired, ReceiptData receiptData);

    void testCheckComplete(boolean success, List<CardEaseMobileErrorCode.TransactionErrorCode> errors);

    void confirmPartialApproval(String amount, boolean pinRequired);
}
