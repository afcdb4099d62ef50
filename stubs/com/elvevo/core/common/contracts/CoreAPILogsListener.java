// Stand-in for the Core payment SDK interface com.elvevo.core.common.contracts.CoreAPILogsListener (SDK not served by any registry).
package com.elvevo.core.common.contracts;

/**
 * Log lines of the SDK.
 */
public interface CoreAPILogsListener {
    void onLogMessage(String value);
}
