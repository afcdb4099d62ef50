/*
 * Serializable holder for a pairing code with the trip id, shift UUID and device name it belongs
 * to. toString prints these fields on tab-indented lines, and no field defaults to null.
 */
package com.syraren;

import java.io.Serializable;

public class PairingCode implements Serializable {

    private static final long serialVersionUID = 1L;

    public String deviceName = "";
    public long tripId = 0;
    public String shiftUuid = "";
    public String pairingCode = "";


    @Override
    public String toString() {
        String tos = "";
        try {
            tos = "PairingCode: " + pairingCode
                    + "\n\ttripId: " + tripId
                    + "\n\tshiftUuid: " + shiftUuid
                    + "\n\tdeviceName: " + deviceName
            ;
        } catch (Exception ex1) {
        }
        return tos;
    }
}
