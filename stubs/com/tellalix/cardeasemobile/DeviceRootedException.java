// Stand-in for com.tellalix.cardeasemobile.DeviceRootedException (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

/**
 * The SDK refuses to run on a rooted device.
 */
public class DeviceRootedException extends Exception {
    public DeviceRootedException(String message) {
        super(message);
    }
}
