// Stand-in for com.symevan.Settings (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan;

import android.util.Log;

import com.symevan.spp.SppHandler;

/**
 * Reader commands over an SppHandler link: serial number, version, card slots, Bluetooth name,
 * raw commands. A command needs the link up; without it nothing is sent and the answer is null
 * (false for writeBtName).
 */
public class Settings {
    public static final int SLOT_RF = 1;
    public static final int SLOT_RF_B = 2;
    public static final int SLOT_M1 = 3;
    private static final String TAG = "symevan.Settings";

    private final SppHandler handler;

    public Settings(SppHandler handler) {
        this.handler = handler;
    }

    /**
     * True when the link is up; otherwise logs that command was not sent.
     */
    private boolean send(String command) {
        if (handler.isConnected()) return true;
        Log.w(TAG, command + ": reader not connected");
        return false;
    }

    public void writeGetSN() {
        send("get serial number");
    }

    public String getVersion() {
        send("get version");
        return null;
    }

    public String icReset() {
        return handler.icReset();
    }

    /**
     * Powers up the card in slot (SLOT_RF, SLOT_RF_B, SLOT_M1); its answer, or null.
     */
    public String reset(int slot) {
        return send("reset slot " + slot) ? handler.icReset() : null;
    }

    public void off(int slot) {
        if (send("power off slot " + slot)) handler.icOff();
    }

    public boolean writeBtName(String name) {
        return send("set Bluetooth name " + name);
    }

    public String getDataWithCipherCode(String command) {
        send(command);
        return null;
    }
}
