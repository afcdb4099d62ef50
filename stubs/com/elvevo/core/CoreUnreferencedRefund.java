// Stand-in for the Core payment SDK class com.elvevo.core.CoreUnreferencedRefund (SDK not served by any registry).
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A refund not tied to an earlier sale: the card is read again and the amount paid back.
 */
public class CoreUnreferencedRefund extends CoreSale {
    private String encryptedTrackData;
    private String ksn;
    private String reason;
    private String tlvString;

    public CoreUnreferencedRefund(BigDecimal amount) {
        super(amount);
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }
}
