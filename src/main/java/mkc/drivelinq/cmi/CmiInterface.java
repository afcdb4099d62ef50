/*
 * Declares the contract between a meter and printer link and its host: integer event codes, fault
 * and swipe sub-codes, four callbacks for events, raw writes and logging, and plain field holders
 * for the data that goes with events. The holder classes are nested in an interface, so they are
 * implicitly static and can be created without an instance of any implementer.
 */
package mkc.drivelinq.cmi;

import java.io.Serializable;

public interface CmiInterface {
    /**
     * Event codes run from 1 to 18 without gaps across the meter, printer and swipe groups, so
     * each is unique; the later sub-code groups restart at 0 or 1 and are distinct only within
     * their own group.
     */
    public static final int METER_CONNECTED = 1;
    public static final int METER_DISCONNECTED = 2;
    public static final int METER_FAULT = 3;
    public static final int METER_ENABLED = 4;
    public static final int METER_DISABLED = 5;
    public static final int METER_OFF = 6;
    public static final int METER_ON = 7;
    public static final int METER_TIME_OFF = 8;
    public static final int METER_TIME_ON = 9;
    public static final int METER_TRIP_DATA = 10;
    public static final int METER_STATS_DATA = 11;
    public static final int METER_FARE_UPDATE = 12;
    public static final int PRINTER_CONNECTED = 13;
    public static final int PRINTER_DISCONNECTED = 14;
    public static final int PRINTER_FAULT = 15;
    public static final int PRINTER_DONE = 16;

    public static final int SWIPE_DATA = 17;
    public static final int SWIPE_TIME_OUT = 18;

    public static final int SWIPE_TYPE_SWIPED = 1;
    public static final int SWIPE_TYPE_RFID = 2;

    public static final int METER_FAULT_NONE = 0;
    public static final int METER_FAULT_METER = 1;
    public static final int METER_FAULT_PRINTER = 2;

    public static final int PRINTER_FAULT_NONE = 0;
    public static final int PRINTER_FAULT_PAPER_OUT = 1;
    public static final int PRINTER_FAULT_PRINT = 2;


    /**
     * The payload is typed as Object, so a receiver has to cast it according to cmd.
     */
    public void cmiEvent (int cmd, Object data);
    /**
     * Both write methods return a success flag; Cygnus returns meterWrite's result unchanged from
     * its own write.
     */
    public boolean meterWrite (byte[] bytes);
    public boolean printerWrite (byte[] bytes);
    public void cmiLog (String data);

    /**
     * Every field is public and starts as zero, false or null until the producer fills it; the
     * validity flags are kept apart from the track strings, so each track's flag is its own field.
     */
    public class SwipeData implements Serializable {
        private static final long serialVersionUID = 1L;
        public int swipeType;
        public boolean track1Valid;
        public boolean track2Valid;
        public boolean track3Valid;
        public String track1Data;
        public String track2Data;
        public String track3Data;
    }

    /**
     * Unlike the other holders, MeterFault and PrinterFault do not implement Serializable, so Java
     * serialization of either throws NotSerializableException.
     */
    public class MeterFault {
        public int type;
    }

    public class PrinterFault {
        public int type;
    }

    public class FareUpdateData implements Serializable {
        private static final long serialVersionUID = 1L;
        
        public int fare;
        public int rate;
        public int extras;
    }

    public class TripData implements Serializable {
        private static final long serialVersionUID = 1L;
        
        public int fare;
        public int rate;
        public int extras;
        public int surCharges;
        public int tax;
        public int paidDist;
    }

    public class StatsData implements Serializable {
        private static final long serialVersionUID = 1L;
        
        public int totalFares;
        public int totalExtras;
        public int totalSurcharges;
        public int totalTax;
        public int totalDistance;
        public int totalTrips; /* Total trip count */
        public int totalPaidDistance;
    }

}
