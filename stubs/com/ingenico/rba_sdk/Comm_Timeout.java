// Stand-in for com.ingenico.rba_sdk.Comm_Timeout (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Link timeouts in milliseconds.
 */
public class Comm_Timeout {
    public int connectTimeOut;
    public int receiveTimeOut;
    public int sendTimeOut;
}
