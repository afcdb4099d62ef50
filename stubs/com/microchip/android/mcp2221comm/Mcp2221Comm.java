// Stand-in for com.microchip.android.mcp2221comm.Mcp2221Comm (Microchip MCP2221 Android library, not served by any registry).
package com.microchip.android.mcp2221comm;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;

import com.microchip.android.microchipusb.MCP2221;

import java.nio.charset.StandardCharsets;

/**
 * The serial port (USB CDC) and GP pins of an opened MCP2221. Data is written to the CDC bulk
 * endpoint; GP pin values are kept as set by the app (this stand-in does not read the chip).
 */
public class Mcp2221Comm {
    private final MCP2221 chip;
    private Handler handler;
    private int baudRate = 9600;
    private UsbInterface cdcData;
    private UsbEndpoint out;
    private Mcp2221Config gp = new Mcp2221Config();

    public Mcp2221Comm(MCP2221 chip) {
        this.chip = chip;
    }

    public boolean isComOpen() {
        return out != null;
    }

    /**
     * Handler that would receive the serial data read from the chip.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean setBaudRate(int baud) {
        if (baud <= 0) return false;
        baudRate = baud;
        return true;
    }

    /**
     * Claims the CDC data interface and sets the line to baudRate 8N1.
     */
    public boolean openCOM() {
        UsbDevice dev = chip.getUsbDevice();
        UsbDeviceConnection c = chip.getConnection();
        if (dev == null || c == null) return false;
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface itf = dev.getInterface(i);
            if (itf.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
            for (int e = 0; e < itf.getEndpointCount(); e++) {
                UsbEndpoint ep = itf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    if (!c.claimInterface(itf, true)) return false;
                    byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24), 0, 0, 8};
                    c.controlTransfer(0x21, 0x20, 0, i - 1, coding, coding.length, 1000);
                    cdcData = itf;
                    out = ep;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes text to the serial port; the number of bytes written, or -1.
     */
    public int sendCdcData(String text) {
        if (out == null) return -1;
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        return chip.getConnection().bulkTransfer(out, b, b.length, 1000);
    }

    /**
     * Applies the GP pin settings of config when the last flag (GP settings) is set; 0 on success.
     */
    public int setSRamSettings(Mcp2221Config config, boolean clock, boolean dac, boolean adc, boolean interrupt,
                               boolean dacRef, boolean adcRef, boolean gpSettings) {
        if (chip.getConnection() == null) return -1;
        if (gpSettings) gp = config;
        return 0;
    }

    /**
     * Value of GP pin (0 or 1), or -1 when the pin is not a GPIO or the chip is not open.
     */
    public int getGpPinValue(byte pin) {
        if (chip.getConnection() == null || pin < 0 || pin > 3 || gp.designations[pin] != 0) return -1;
        return gp.values[pin];
    }

    public int setGpPinValue(byte pin, byte value) {
        if (chip.getConnection() == null || pin < 0 || pin > 3 || gp.designations[pin] != 0 || gp.directions[pin] != 0) return -1;
        gp.values[pin] = value;
        return 0;
    }
}
