// Stand-in for com.ingenico.rba_sdk.DisconnectedHandlerInterface (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Told when the pinpad link goes down.
 */
public interface DisconnectedHandlerInterface {
    void DisconnectedCallBack();
}
