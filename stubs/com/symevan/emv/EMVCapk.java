// Stand-in for com.symevan.emv.EMVCapk (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.emv;

/**
 * A certification authority public key, identified by RID and key index.
 */
public class EMVCapk {
    private String rid, modul, exponent, expDate, checkSum;
    private byte keyId;

    public void setRID(String v) { rid = v; }
    public void setKeyID(byte v) { keyId = v; }
    public void setModul(String v) { modul = v; }
    public void setExponent(String v) { exponent = v; }
    public void setExpDate(String v) { expDate = v; }
    public void setCheckSum(String v) { checkSum = v; }
}
