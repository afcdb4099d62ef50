// Stand-in for the Core payment SDK class com.elvevo.core.CoreSaleTrack (SDK not served by any registry).
package com.elvevo.core;

/**
 * A sale read from the magnetic stripe, sent as encrypted track data with its KSN.
 */
public class CoreSaleTrack extends CoreSale {
    private String encryptedTrackData;
    private String ksn;

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    String getEncryptedTrackData() {
        return encryptedTrackData;
    }
}
