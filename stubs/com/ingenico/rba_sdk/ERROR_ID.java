// Stand-in for com.ingenico.rba_sdk.ERROR_ID (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Result codes of RBA_API calls.
 */
public enum ERROR_ID {
    RESULT_SUCCESS,
    RESULT_ERROR_ALREADY_CONNECTED,
    RESULT_ERROR_NOT_CONNECTED
}
