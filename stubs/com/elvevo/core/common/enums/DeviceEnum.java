// Stand-in for the Core payment SDK enum com.elvevo.core.common.enums.DeviceEnum (SDK not served by any registry).
package com.elvevo.core.common.enums;

/**
 * Payment devices the SDK can drive.
 */
public enum DeviceEnum {
    BBPOSDEVICE,
    BLUEPAD,
    IDTECH,
    INGENICO,
    NODEVICE
}
