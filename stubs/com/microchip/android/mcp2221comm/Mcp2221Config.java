// Stand-in for com.microchip.android.mcp2221comm.Mcp2221Config (Microchip MCP2221 Android library, not served by any registry).
package com.microchip.android.mcp2221comm;

/**
 * GP pin settings for the MCP2221 SRAM: designation (0 = GPIO), direction (1 = input) and output
 * value of pins GP0 to GP3.
 */
public class Mcp2221Config {
    byte[] designations = new byte[4];
    byte[] directions = new byte[4];
    byte[] values = new byte[4];

    public void setGpPinDesignations(byte[] v) {
        designations = v.clone();
    }

    public void setGpPinDirections(byte[] v) {
        directions = v.clone();
    }

    public void setGpPinValues(byte[] v) {
        values = v.clone();
    }
}
