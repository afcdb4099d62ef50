// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.TransactionType (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Kind of transaction.
 */
public enum TransactionType {
}
