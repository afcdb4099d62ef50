// Stand-in for com.microchip.android.microchipusb.MicrochipUsb (Microchip MCP2221 Android library, not served by any registry).
package com.microchip.android.microchipusb;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds which Microchip USB bridge is attached.
 */
public class MicrochipUsb {
    static final int VID = 0x04D8;
    static final int PID_MCP2221 = 0x00DD;

    static boolean isMcp2221(UsbDevice d) {
        return d != null && d.getVendorId() == VID && d.getProductId() == PID_MCP2221;
    }

    /**
     * MCP2221 when one is attached, NO_SUCH_DEVICE otherwise.
     */
    public static Constants getConnectedDevice(Activity activity) {
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb != null) {
            for (UsbDevice d : usb.getDeviceList().values()) {
                if (isMcp2221(d)) return Constants.MCP2221;
            }
        }
        return Constants.NO_SUCH_DEVICE;
    }
}
