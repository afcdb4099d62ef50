// Stand-in for com.ingenico.rba_sdk.LogTraceInterface (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Receives the library's trace lines.
 */
public interface LogTraceInterface {
    void Log(String line);
}
