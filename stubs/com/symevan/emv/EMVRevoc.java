// Stand-in for com.symevan.emv.EMVRevoc (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.emv;

/**
 * A revoked issuer certificate: RID, CA key index and certificate serial.
 */
public class EMVRevoc {
    private String ucRid, ucCertSn;
    private byte ucIndex;

    public void setUCRID(String v) { ucRid = v; }
    public void setUCIndex(byte v) { ucIndex = v; }
    public void setUCCertSn(String v) { ucCertSn = v; }
}
