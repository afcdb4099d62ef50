// Stand-in for com.symevan.helper.M1Helper (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.helper;

/**
 * Builds MIFARE Classic (M1) commands as space-separated hex: authenticate a sector with key A
 * (0x60) or key B (0x61) and read 16-byte blocks (0x30).
 */
public class M1Helper {
    /** Authenticate with key A. */
    public static final byte PWD_TYPE_0A = 0x0A;

    public static String getCheckPWDCommand(int sector, byte pwdType, String key) {
        return (pwdType == PWD_TYPE_0A ? "60" : "61") + String.format(" %02x ", sector * 4) + key;
    }

    public static String getReadBlockCommand(int block) {
        return String.format("30 %02x", block);
    }

    /**
     * Authentication of the sector followed by reads of its three data blocks.
     */
    public static String getReadSectorCommand(int sector, byte pwdType, String key) {
        StringBuilder sb = new StringBuilder(getCheckPWDCommand(sector, pwdType, key));
        for (int b = 0; b < 3; b++) sb.append(' ').append(getReadBlockCommand(sector * 4 + b));
        return sb.toString();
    }
}
