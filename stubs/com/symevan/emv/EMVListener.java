// Stand-in for com.symevan.emv.EMVListener (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan.emv;

import java.util.List;

/**
 * Questions the reader's EMV kernel asks the app during SppHandler.process().
 */
public interface EMVListener {
    boolean onReadData();

    void onConfirmData();

    EMVResponse onSubmitData();

    String onReadPin(int pinMode, int counter);

    void onReversalData();

    int onSelectApp(List list);
}
