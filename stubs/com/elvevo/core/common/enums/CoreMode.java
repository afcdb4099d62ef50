// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.CoreMode (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Host environment of the terminal.
 */
public enum CoreMode {
    DEV,
    LIVE,
    TEST
}
