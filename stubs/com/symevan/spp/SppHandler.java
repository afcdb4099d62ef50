// Stand-in for com.symevan.spp.SppHandler (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.symevan.emv.EMVListener;
import com.symevan.emv.EMVParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth SPP link to the card reader, and the card data of the last read. No reader answers
 * here: connect fails, the link stays down and no card data arrives.
 */
public class SppHandler {
    private static final String TAG = "SppHandler";
    private final Context context;
    private final List<SppListener> listeners = new CopyOnWriteArrayList<>();
    private final List<EMVListener> emvListeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> cardData = new HashMap<>();
    private boolean showApdu, bluetooth, debug;
    private boolean connected;
    private EMVParam emvParam;

    public SppHandler(Context context) {
        this.context = context;
    }

    public void setShowAPDU(boolean v) { showApdu = v; }

    public void setBlueTooth(boolean v) { bluetooth = v; }

    public void setDebug(boolean v) { debug = v; }

    public void addSppListener(SppListener l) { listeners.add(l); }

    public void addEMVListener(EMVListener l) { emvListeners.add(l); }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Opens the SPP link to device; false when the reader does not answer.
     */
    public boolean connect(BluetoothDevice device) {
        connected = false;
        Log.w(TAG, "connect " + device + ": reader does not answer");
        return false;
    }

    public void close() {
        boolean was = connected;
        connected = false;
        cardData.clear();
        if (was) for (SppListener l : listeners) l.onDisconnect();
    }

    public void onDestroy() {
        close();
        listeners.clear();
        emvListeners.clear();
    }

    public void kernelInit(EMVParam param) {
        emvParam = param;
    }

    /**
     * Powers the chip card up; its ATR as hex, or null when there is no reader or card.
     */
    public String icReset() {
        return connected ? cardData.get("atr") : null;
    }

    /**
     * Runs the EMV kernel (kernelInit parameters, EMV listeners) on the powered card; without a
     * card nothing runs.
     */
    public void process() {
        if (icReset() == null || emvParam == null) Log.w(TAG, "process: no card or no kernel parameters");
    }

    public void icOff() {
        cardData.remove("atr");
    }

    public String getTLVData(int tag) { return cardData.get(Integer.toHexString(tag)); }

    public String getIcSeq() { return cardData.get("icSeq"); }

    public String getIcPan() { return cardData.get("icPan"); }

    public String getICTrack2Data() { return cardData.get("icTrack2"); }

    public String getField55() { return cardData.get("field55"); }

    public String getMagAllData() { return cardData.get("magAll"); }

    public String getMagPan() { return cardData.get("magPan"); }

    public String getMagExpDate() { return cardData.get("magExp"); }

    public String getTrack1Data() { return cardData.get("track1"); }

    public String getTrack2Data() { return cardData.get("track2"); }

    public String getTrack3Data() { return cardData.get("track3"); }

    public String getPINBlock() { return cardData.get("pinBlock"); }
}
