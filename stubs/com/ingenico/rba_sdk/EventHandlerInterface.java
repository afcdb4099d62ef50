// Stand-in for com.ingenico.rba_sdk.EventHandlerInterface (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

/**
 * Receives the messages the pinpad sends.
 */
public interface EventHandlerInterface {
    void PinPadMessageCallBack(MESSAGE_ID msgID);
}
