// Stands in for the MCP2221 chips on the USB bus behind the Microchip library stand-in (com.microchip.android.*).
package stubs.devices;

import java.util.HashMap;
import java.util.Map;

/**
 * What one chip on the bus holds, by USB device name, whichever MCP2221 object opens it: the
 * levels of its GP pins (an output's as the app set it, an input's as wired to it, which a test
 * sets, such as a pressed panic button) and the text its UART sent.
 */
public class Mcp2221Chip {
    public final byte[] pins = new byte[4];
    public final StringBuffer uart = new StringBuffer();

    private static final Map<String, Mcp2221Chip> chips = new HashMap<>();

    public static synchronized Mcp2221Chip chip(String deviceName) {
        Mcp2221Chip c = chips.get(deviceName);
        if (c == null) chips.put(deviceName, c = new Mcp2221Chip());
        return c;
    }
}
