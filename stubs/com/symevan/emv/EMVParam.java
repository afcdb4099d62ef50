// Stand-in for com.symevan.emv.EMVParam (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.emv;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal and transaction parameters for the reader's EMV kernel, with its AIDs, CA keys and
 * revocation list.
 */
public class EMVParam {
    private byte slot, terminalType, transCurrExp, transType;
    private String merchName, merchCateCode, merchId, termId, capability, exCapability, countryCode,
            transCurrCode, termIFDSn, transDate, transTime;
    private int authAmnt, otherAmnt;
    private final List<EMVApp> apps = new ArrayList<>();
    private final List<EMVCapk> capks = new ArrayList<>();
    private final List<EMVRevoc> revocs = new ArrayList<>();

    public void setSlot(byte v) { slot = v; }
    public void setMerchName(String v) { merchName = v; }
    public void setMerchCateCode(String v) { merchCateCode = v; }
    public void setMerchId(String v) { merchId = v; }
    public void setTermId(String v) { termId = v; }
    public void setTerminalType(byte v) { terminalType = v; }
    public void setCapability(String v) { capability = v; }
    public void setExCapability(String v) { exCapability = v; }
    public void setTransCurrExp(byte v) { transCurrExp = v; }
    public void setCountryCode(String v) { countryCode = v; }
    public void setTransCurrCode(String v) { transCurrCode = v; }
    public void setTransType(byte v) { transType = v; }
    public void setTermIFDSn(String v) { termIFDSn = v; }
    public void setAuthAmnt(int v) { authAmnt = v; }
    public void setOtherAmnt(int v) { otherAmnt = v; }
    public void setTransDate(String v) { transDate = v; }
    public void setTransTime(String v) { transTime = v; }
    public void addApp(EMVApp app) { apps.add(app); }
    public void addCapk(EMVCapk capk) { capks.add(capk); }
    public void addRecov(EMVRevoc revoc) { revocs.add(revoc); }
}
