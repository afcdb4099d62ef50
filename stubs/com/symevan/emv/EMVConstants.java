// Stand-in for com.symevan.emv.EMVConstants (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.emv;

/**
 * Constants of the EMV kernel.
 */
public class EMVConstants {
    /** Application selection: the card AID may extend the terminal AID. */
    public static final byte PART_MATCH = 0x00;
}
