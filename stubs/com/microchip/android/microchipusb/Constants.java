// Stand-in for com.microchip.android.microchipusb.Constants (Microchip MCP2221 Android library, not served by any registry).
package com.microchip.android.microchipusb;

/**
 * Results and device kinds of the Microchip USB library.
 */
public enum Constants {
    SUCCESS, MCP2221, NO_SUCH_DEVICE, NO_USB_PERMISSION
}
