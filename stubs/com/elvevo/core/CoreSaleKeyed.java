// Stand-in for the Core payment SDK class com.elvevo.core.CoreSaleKeyed (SDK not served by any registry).
package com.elvevo.core;

/**
 * A sale with the card number keyed in on the device, sent encrypted with its KSN.
 */
public class CoreSaleKeyed extends CoreSale {
    private String encryptedData;
    private String ksn;

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }
}
