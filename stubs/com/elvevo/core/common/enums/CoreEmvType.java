// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.CoreEmvType (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * EMV processing flavour of a sale.
 */
public enum CoreEmvType {
    QUICK_CHIP,
    STANDARD
}
