// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.SaleRequestType (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Kind of sale request.
 */
public enum SaleRequestType {
}
