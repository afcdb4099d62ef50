// Stand-in for com.ingenico.rba_sdk.ATTRIBUTE_ID (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Library attributes settable with RBA_API.SetAttribute.
 */
public enum ATTRIBUTE_ID {
    MAX_NUMBER_OF_PINGING_DURING_CONNECT
}
