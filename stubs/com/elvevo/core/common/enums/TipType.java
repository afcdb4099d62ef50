// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.TipType (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Kind of tip.
 */
public enum TipType {
    FIXED_AMOUNT,
    PERCENTAGE
}
