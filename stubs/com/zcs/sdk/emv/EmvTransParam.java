// Stand-in for com.zcs.sdk.emv.EmvTransParam (ZCS smart-POS EMV kernel library, not served by any registry).
package com.zcs.sdk.emv;

/**
 * Parameters of one EMV transaction: kernel (0 contact, 1 contactless) and transaction type.
 */
public class EmvTransParam {
    private byte transKernalType;
    private byte transType;

    public void setTransKernalType(byte v) { transKernalType = v; }

    public void setTransType(byte v) { transType = v; }

    byte getTransKernalType() { return transKernalType; }
}
