package com.vellator;

/**
 * This is the interface that needs to be implemented by the user
 * of the PIM package
 *
 */

public interface PIMInterface
{

    /** PIM Event Types */
    static final int CONNECTED          = 1;
    static final int DISCONNECTED       = 2;
    static final int FAULT              = 3;
    static final int ENABLED            = 4;
    static final int DISABLED           = 5;
    static final int PACKET             = 6;

    /** Printing Bars */
    static final int METER_NONE         = 0;
    static final int METER_DISC         = 1;
    static final int METER_PULSAR       = 2;
    static final int METER_CENTR        = 3;
    static final int METER_SW           = 8;

    /** Meter Type */
    static final int METER_TAXITRONIC   = 6;
    static final int METER_S9000        = 8;

    /** Meter On Type - Metered, Flat Rate, Fixed Amount */
    static final int METERON_METERED         = (0);
    static final int METERON_FLATRATE        = (1);
    static final int METERON_FIXED_AMOUNT    = (2);

    /**
     * This function is used to write data to the connected PIM.
     *
     * @param message bytes to send
     * @return true if the data was handed over
     */
    boolean write(byte[] message);

    ///////////////////////////////////////////////////
    void log(String str);

    void event(int event, int eventInt, String evenstr);

}
