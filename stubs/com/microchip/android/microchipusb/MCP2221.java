// Stand-in for com.microchip.android.microchipusb.MCP2221 (Microchip MCP2221 Android library, not served by any registry).
package com.microchip.android.microchipusb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Set;
import java.util.TreeSet;

/**
 * One MCP2221 USB-UART/GPIO bridge, chosen by its USB device name and opened through UsbManager
 * (the USB host). The chip itself is stood in by stubs.devices.Mcp2221Chip.
 */
public class MCP2221 {
    private final UsbManager usb;
    private UsbDevice device;
    private UsbDeviceConnection connection;

    public MCP2221(Activity activity) {
        usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * USB device names of the attached MCP2221s, or null when none is attached.
     */
    public Set<String> deviceKeys() {
        Set<String> keys = new TreeSet<>();
        if (usb != null) {
            for (UsbDevice d : usb.getDeviceList().values()) {
                if (MicrochipUsb.isMcp2221(d)) keys.add(d.getDeviceName());
            }
        }
        return keys.isEmpty() ? null : keys;
    }

    /**
     * Opens the MCP2221 named key.
     */
    public Constants openEach(String key) {
        device = usb != null && key != null ? usb.getDeviceList().get(key) : null;
        if (!MicrochipUsb.isMcp2221(device)) return Constants.NO_SUCH_DEVICE;
        if (!usb.hasPermission(device)) return Constants.NO_USB_PERMISSION;
        connection = usb.openDevice(device);
        return connection != null ? Constants.SUCCESS : Constants.NO_SUCH_DEVICE;
    }

    /**
     * Asks the user for access to the device last given to openEach.
     */
    public void requestUsbPermission(PendingIntent intent) {
        if (device != null) usb.requestPermission(device, intent);
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }
}
