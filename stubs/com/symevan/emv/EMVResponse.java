// Stand-in for com.symevan.emv.EMVResponse (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.emv;

/**
 * The host's answer to an online EMV request, handed back to the kernel.
 */
public class EMVResponse {
}
