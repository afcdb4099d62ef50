// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.FallbackReason (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Reason for a magstripe fallback.
 */
public enum FallbackReason {
}
