// Stand-in for com.zcs.sdk.emv.EmvApp (ZCS smart-POS EMV kernel library, not served by any registry).
package com.zcs.sdk.emv;

/**
 * A terminal EMV application (AID) with its contact and contactless limits.
 */
public class EmvApp {
    private String aid, tacDefault, tacDenial, tacOnline, version, dDOL, tDOL, clTransLimit, clOfflineLimit, clCVMLimit, ecTTLVal;
    private byte selFlag, targetPer, maxTargetPer, onLinePINFlag;
    private int floorLimit, threshold;

    public void setAid(String v) { aid = v; }
    public void setSelFlag(byte v) { selFlag = v; }
    public void setTargetPer(byte v) { targetPer = v; }
    public void setMaxTargetPer(byte v) { maxTargetPer = v; }
    public void setFloorLimit(int v) { floorLimit = v; }
    public void setOnLinePINFlag(byte v) { onLinePINFlag = v; }
    public void setThreshold(int v) { threshold = v; }
    public void setTacDefault(String v) { tacDefault = v; }
    public void setTacDenial(String v) { tacDenial = v; }
    public void setTacOnline(String v) { tacOnline = v; }
    public void settDOL(String v) { tDOL = v; }
    public void setdDOL(String v) { dDOL = v; }
    public void setVersion(String v) { version = v; }
    public void setClTransLimit(String v) { clTransLimit = v; }
    public void setClOfflineLimit(String v) { clOfflineLimit = v; }
    public void setClCVMLimit(String v) { clCVMLimit = v; }
    public void setEcTTLVal(String v) { ecTTLVal = v; }
}
