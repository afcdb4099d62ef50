// Stand-in for com.ingenico.rba_sdk.ConnectedHandlerInterface (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Told when the pinpad link comes up.
 */
public interface ConnectedHandlerInterface {
    void ConnectedCallBack();
}
