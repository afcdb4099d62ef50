// Stand-in for com.tellalix.cardeasemobile.TransactionResultEnum (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Outcome of a transaction.
 */
public enum TransactionResultEnum {
    Approved, Declined
}
