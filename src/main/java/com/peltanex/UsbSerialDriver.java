package com.peltanex;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver bound to one UsbDevice that exposes its serial ports; callers here use only index 0.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this driver.
     *
     * @return the device
     */
    public UsbDevice getDevice();

    /**
     * Returns all available ports for this device.
     *
     * @return the ports
     */
    public List<UsbSerialPort> getPorts();
}
