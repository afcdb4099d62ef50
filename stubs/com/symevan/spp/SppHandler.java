// Stand-in for com.symevan.spp.SppHandler (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.symevan.enums.CardDetected;

import com.symevan.emv.EMVListener;
import com.symevan.emv.EMVParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import stubs.cards.Swipes;

/**
 * The Bluetooth SPP link to the card reader, and the card data of the last read. The reader
 * answers any address: connect reports onConnected on the main thread. A card swiped through it
 * (stubs.cards.Swipes, the passenger's act) fills the magnetic-stripe data and reports SWIPED.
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
    /** A card swiped while linked: its tracks, and SWIPED to the listeners on the reader's own thread. */
    private final Consumer<Map<String, String>> swiped = card -> {
        cardData.putAll(card);
        new Thread(new Runnable() {
            public void run() {
                for (SppListener l : listeners) l.onCardDetected(CardDetected.SWIPED);
            }
        }, "SppReader").start();
    };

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
     * Opens the SPP link to device: the reader answers on the main thread. A reader linked
     * already keeps its one link, so it hears each swipe once.
     */
    public boolean connect(BluetoothDevice device) {
        if (!connected)
            Swipes.link(swiped);
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (SppListener l : listeners) l.onConnected();
            }
        });
        return true;
    }

    public void close() {
        boolean was = connected;
        connected = false;
        Swipes.unlink(swiped);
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
