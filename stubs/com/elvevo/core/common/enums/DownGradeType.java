// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.DownGradeType (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Downgrade of an EMV sale.
 */
public enum DownGradeType {
}
