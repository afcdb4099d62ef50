// Stand-in for com.zcs.sdk.emv.OnEmvListenerImp (ZCS smart-POS EMV kernel library, not served by any registry).
package com.zcs.sdk.emv;

/**
 * The app's side of an EMV transaction: carries APDUs to the card and back.
 */
public abstract class OnEmvListenerImp {
    /**
     * Sends sendData to the card; the card's answer, or null when no card answers.
     */
    public abstract byte[] onExchangeApdu(byte[] sendData);
}
