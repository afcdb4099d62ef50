// Stand-in for com.symevan.enums.PinPadEvent (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.enums;

/**
 * Keypad events of the reader.
 */
public enum PinPadEvent {
    ENTER
}
