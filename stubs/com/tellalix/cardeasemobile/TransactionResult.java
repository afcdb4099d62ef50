// Stand-in for com.tellalix.cardeasemobile.TransactionResult (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Result of a cash, cheque or refund transaction.
 */
public class TransactionResult {
}
