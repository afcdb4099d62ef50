// Stand-in for com.symevan.spp.SppListener (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

/**
 * Events of the reader link and of reader discovery.
 */
public interface SppListener {
    void onCardDetected(CardDetected card);

    void onParseData(String data);

    boolean onFindReader(BluetoothDevice device);

    void onConnected();

    void onDisconnect();

    void onPinPad(PinPadEvent event);

    void onStartedDiscovery();

    void onFinishedDiscovery();
}
