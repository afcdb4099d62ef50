// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.LogLevel (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * SDK log verbosity.
 */
public enum LogLevel {
    LEVEL_ERROR,
    LEVEL_FULL,
    LEVEL_INFO
}
