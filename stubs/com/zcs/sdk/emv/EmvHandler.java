// Stand-in for com.zcs.sdk.emv.EmvHandler (ZCS smart-POS EMV kernel library, not served by any registry).
package com.zcs.sdk.emv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The EMV kernel. A transaction starts by selecting the payment directory on the card through the
 * listener; this stand-in has no kernel beyond that step, so emvTrans returns an error code:
 * EMV_NO_CARD when the card does not answer, EMV_KERNEL_UNAVAILABLE otherwise.
 */
public class EmvHandler {
    private static final int EMV_NO_CARD = -1;
    private static final int EMV_KERNEL_UNAVAILABLE = -2;
    private static EmvHandler instance;

    private final List<EmvApp> apps = new ArrayList<>();
    private final List<EmvCapk> capks = new ArrayList<>();
    private final Map<Integer, byte[]> tags = new HashMap<>();
    private EmvTransParam transParam;
    private EmvTermParam termParam;
    private String track2;
    private String pan;

    public static synchronized EmvHandler getInstance() {
        if (instance == null) instance = new EmvHandler();
        return instance;
    }

    public void transParamInit(EmvTransParam p) { transParam = p; }

    public void kernelInit(EmvTermParam p) { termParam = p; }

    public void addApp(EmvApp app) { apps.add(app); }

    public void addCapk(EmvCapk capk) { capks.add(capk); }

    /**
     * Runs a transaction; 0 on success, a negative error code otherwise.
     */
    public int emvTrans(EmvTransParam p, OnEmvListenerImp listener, byte[] outBuf, byte[] useTermAIPFlg, byte[] pinLen) {
        tags.clear();
        track2 = null;
        pan = null;
        String dir = p.getTransKernalType() == 1 ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01";
        ByteArrayOutputStream select = new ByteArrayOutputStream();
        select.write(0x00);
        select.write(0xA4);
        select.write(0x04);
        select.write(0x00);
        select.write(dir.length());
        select.write(dir.getBytes(), 0, dir.length());
        select.write(0x00);
        byte[] resp = listener.onExchangeApdu(select.toByteArray());
        if (resp == null || resp.length < 2) return EMV_NO_CARD;
        return EMV_KERNEL_UNAVAILABLE;
    }

    /**
     * Track 2 and PAN of the last successful transaction (null when there was none).
     */
    public void getTrack2AndPAN(String[] track2Out, String[] panOut) {
        track2Out[0] = track2;
        panOut[0] = pan;
    }

    /**
     * The listed tags of the last transaction as BER-TLV; tags the kernel did not get are left out.
     */
    public byte[] packageTlvList(int[] tagList) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : tagList) {
            byte[] v = tags.get(tag);
            if (v == null) continue;
            if (tag > 0xFF) out.write(tag >> 8);
            out.write(tag & 0xFF);
            out.write(v.length);
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }
}
