// Stand-in for com.microchip.android.mcp2221comm.Mcp2221Comm (Microchip MCP2221 Android library, not served by any registry).
package com.microchip.android.mcp2221comm;

import android.os.Handler;

import com.microchip.android.microchipusb.MCP2221;

import stubs.devices.Device;
import stubs.devices.Mcp2221Chip;

/**
 * The serial port (UART) and GP pins of an opened MCP2221. It keeps the GP pin settings it is
 * given; the pin levels and what is sent on the UART are kept in the chip's Mcp2221Chip.
 */
public class Mcp2221Comm {
    private final MCP2221 chip;
    private Handler handler;
    private int baudRate = 9600;
    private boolean open;
    private Mcp2221Config gp = new Mcp2221Config();

    public Mcp2221Comm(MCP2221 chip) {
        this.chip = chip;
    }

    public boolean isComOpen() {
        return open;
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
     * Opens the UART at baudRate 8N1; false when the chip is not open.
     */
    public boolean openCOM() {
        open = chip.getConnection() != null;
        return open;
    }

    /**
     * Sends text on the UART, shown as what comes out of the printer on it; the number of bytes
     * sent, or -1.
     */
    public int sendCdcData(String text) {
        if (!open) return -1;
        chip().uart.append(text);
        if (text.trim().length() > 0)
            Device.print("bridge board " + chip.getUsbDevice().getDeviceName() + " prints:\n"
                    + text.replaceAll("\\s+$", "").replaceAll("(?m)^", "    | "));
        return text.length();
    }

    /**
     * Applies the GP pin settings of config when the last flag (GP settings) is set; 0 on success.
     */
    public int setSRamSettings(Mcp2221Config config, boolean clock, boolean dac, boolean adc, boolean interrupt,
                               boolean dacRef, boolean adcRef, boolean gpSettings) {
        if (chip.getConnection() == null) return -1;
        if (gpSettings) {
            gp = config;
            for (byte pin = 0; pin < 4; pin++)
                if (gp.designations[pin] == 0 && gp.directions[pin] == 0) chip().pins[pin] = gp.values[pin];
        }
        return 0;
    }

    /**
     * Level of GP pin (0 or 1), or -1 when the pin is not a GPIO or the chip is not open.
     */
    public int getGpPinValue(byte pin) {
        if (chip.getConnection() == null || pin < 0 || pin > 3 || gp.designations[pin] != 0) return -1;
        return chip().pins[pin];
    }

    public int setGpPinValue(byte pin, byte value) {
        if (chip.getConnection() == null || pin < 0 || pin > 3 || gp.designations[pin] != 0 || gp.directions[pin] != 0) return -1;
        chip().pins[pin] = value;
        return 0;
    }

    private Mcp2221Chip chip() {
        return Mcp2221Chip.chip(chip.getUsbDevice().getDeviceName());
    }
}
