// Stand-in for com.symevan.spp.BTReceiver (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.spp;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Searches for card readers over Bluetooth and tells the listeners what it finds. No reader is in
 * range here: a search starts and finishes without finding one.
 */
public class BTReceiver {
    private final Context context;
    private final List<SppListener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered;
    private boolean needsPin;
    private boolean searching;

    public BTReceiver(Context context) {
        this.context = context;
    }

    public void addSppListener(SppListener l) {
        listeners.add(l);
    }

    public void registerReceiver() {
        registered = true;
    }

    public void unregisterReceiver() {
        stop();
        registered = false;
    }

    /**
     * Whether found readers need a PIN to pair.
     */
    public void setNeedsPin(boolean needsPin) {
        this.needsPin = needsPin;
    }

    public void start() {
        if (!registered || searching) return;
        searching = true;
        for (SppListener l : listeners) l.onStartedDiscovery();
        stop();
    }

    public void stop() {
        if (!searching) return;
        searching = false;
        for (SppListener l : listeners) l.onFinishedDiscovery();
    }
}
