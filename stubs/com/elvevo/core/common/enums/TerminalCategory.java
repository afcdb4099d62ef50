// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.TerminalCategory (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Terminal category sent with a sale.
 */
public enum TerminalCategory {
}
