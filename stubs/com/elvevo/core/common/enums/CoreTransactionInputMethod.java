// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.CoreTransactionInputMethod (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * How the card is read for a transaction.
 */
public enum CoreTransactionInputMethod {
    MANUAL_PAN_ENTRY,
    SWIPE,
    SWIPE_OR_INSERT,
    SWIPE_OR_INSERT_OR_TAP,
    TAP
}
