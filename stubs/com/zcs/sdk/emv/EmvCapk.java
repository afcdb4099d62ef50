// Stand-in for com.zcs.sdk.emv.EmvCapk (ZCS smart-POS EMV kernel library, not served by any registry).
package com.zcs.sdk.emv;

/**
 * A certification authority public key, identified by RID and key index.
 */
public class EmvCapk {
    private String rid, modul, expDate, checkSum;
    private byte keyId;

    public void setKeyID(byte v) { keyId = v; }
    public void setRID(String v) { rid = v; }
    public void setModul(String v) { modul = v; }
    public void setCheckSum(String v) { checkSum = v; }
    public void setExpDate(String v) { expDate = v; }
}
