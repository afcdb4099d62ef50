// Stand-in for com.symevan.emv.EMVApp (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.emv;

/**
 * A terminal EMV application (AID) with its risk parameters.
 */
public class EMVApp {
    private String appName, aid, tacDefault, tacDenial, tacOnline, acquierId, ddol, tdol, version;
    private byte selFlag, priority, targetPer, maxTargetPer, floorLimitCheck;
    private int floorLimit, threshold;

    public void setAppName(String v) { appName = v; }
    public void setAID(String v) { aid = v; }
    public void setSelFlag(byte v) { selFlag = v; }
    public void setPriority(byte v) { priority = v; }
    public void setTargetPer(byte v) { targetPer = v; }
    public void setMaxTargetPer(byte v) { maxTargetPer = v; }
    public void setFloorLimitCheck(byte v) { floorLimitCheck = v; }
    public void setFloorLimit(int v) { floorLimit = v; }
    public void setThreshold(int v) { threshold = v; }
    public void setTACDefault(String v) { tacDefault = v; }
    public void setTACDenial(String v) { tacDenial = v; }
    public void setTACOnline(String v) { tacOnline = v; }
    public void setAcquierId(String v) { acquierId = v; }
    public void setDDOL(String v) { ddol = v; }
    public void setTDOL(String v) { tdol = v; }
    public void setVersion(String v) { version = v; }
}
