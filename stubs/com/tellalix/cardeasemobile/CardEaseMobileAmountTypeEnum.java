// Stand-in for com.tellalix.cardeasemobile.CardEaseMobileAmountTypeEnum (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Whether a sale amount is final or an estimate.
 */
public enum CardEaseMobileAmountTypeEnum {
    Actual
}
