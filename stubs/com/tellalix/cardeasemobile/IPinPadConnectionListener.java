// Stand-in for com.tellalix.cardeasemobile.IPinPadConnectionListener (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Events of the pinpad link opened by CardEaseMobile.connectToPinPad.
 */
public interface IPinPadConnectionListener {
    void connected(boolean success, CardEaseMobileErrorCode.PortCommsConnectionErrorCode error);

    void initialisationCompleted(boolean success, CardEaseMobileErrorCode error);

    void updatingConfiguration();

    void rebootingDevice(boolean automatic);

    void disconnected();
}
