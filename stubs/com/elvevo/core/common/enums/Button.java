// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.Button (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Pinpad keys reported to onButtonPressed.
 */
public enum Button {
}
