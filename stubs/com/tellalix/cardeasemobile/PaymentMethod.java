// Stand-in for com.tellalix.cardeasemobile.PaymentMethod (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Payment methods a currency list applies to.
 */
public enum PaymentMethod {
    Card
}
