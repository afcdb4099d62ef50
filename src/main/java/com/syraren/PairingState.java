/*
 * Serializable record of one pairing: driver, trip, shift, customer, payment settings such as auto
 * tip and auto complete, provider details and status flags. Every data field is public and starts
 * with a default, so an unset string reads as empty rather than null.
 */
package com.syraren;

import java.io.Serializable;

public class PairingState implements Serializable {

    private static final long serialVersionUID = 2L;

    public long driverId = 0;
    public String deviceName = "";
    public long tripId = 0;
    public String shiftUuid = "";
    public String pairingCode = "";
    public boolean ackRequired = true;
    public boolean unpair = false;

    public String customerId = "";
    public String customerName = "";
    public long lastUpdated = 0;

    public String callbackUrl = "";
    public int autoTipPercentage = 0;
    public boolean autoCompletePayment = true;
    public String pairingToken = "";
    public String ehailProviderName = "";
    public String ehailProviderId = "";
    public String medallionId = "";

    public int pairingStatus = 0;
    public String type = "";
    public boolean acked = false;
    public String Card = "";


    public int autoTipAmount = 0;


    /**
     * Prints only six fields: code, trip, shift, device and both customer fields. Tokens, payment
     * settings, card text and status flags are left out of the text.
     */
    @Override
    public String toString() {
        String tos = "";
        try {
            tos = "PairingState Code: " + pairingCode
                    + "\n\ttripId: " + tripId
                    + "\n\tshiftUuid: " + shiftUuid
                    + "\n\tdeviceName: " + deviceName
                    + "\n\tcustomerId: " + customerId
                    + "\n\tcustomerName: " + customerName
            ;
        } catch (Exception ex1) {
        }
        return tos;
    }
}
