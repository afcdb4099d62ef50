// Stand-in for com.tellalix.cardeasemobile.CardEaseMobileTippingEnum (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Where gratuity is entered.
 */
public enum CardEaseMobileTippingEnum {
    None, OnDevice, EndOfDay, Both
}
