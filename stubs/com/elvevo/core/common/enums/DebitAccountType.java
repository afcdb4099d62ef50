// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.DebitAccountType (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Debit account selection.
 */
public enum DebitAccountType {
    NOTSPECIFIED
}
