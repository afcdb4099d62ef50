// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.DeviceConnectionType (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Link used to reach a payment device.
 */
public enum DeviceConnectionType {
    AUDIO,
    BLUETOOTH,
    USB,
    USB_CDC
}
