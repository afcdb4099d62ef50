// Stand-in for com.symevan.enums.CardDetected (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.enums;

/**
 * Card events of the reader.
 */
public enum CardDetected {
    INSERTED, REMOVED, SWIPED
}
