// Stand-in for com.tellalix.cardeasemobile.IPinPadCheckListener (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * Result of CardEaseMobile.pinPadCheck.
 */
public interface IPinPadCheckListener {
    void checkCompleted(boolean success, CardEaseMobileErrorCode.PortCommsConnectionErrorCode error);
}
