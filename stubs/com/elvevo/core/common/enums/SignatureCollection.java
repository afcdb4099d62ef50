// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.SignatureCollection (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * How a cardholder signature is collected.
 */
public enum SignatureCollection {
    AUTOMATIC,
    MANUAL
}
