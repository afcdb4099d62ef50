/*
 * Serializable state snapshot, SubType 12: a status code, emergency and suspend flags, and driver,
 * zone, position, job and shift values. toString renders every field except TimeStamp as a
 * tab-indented line ending in CRLF, calling the private stateDescription to append a label to
 * Status.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

/**
 * Use this message to get the server up to speed with the state of the MDT
 */

public class MDTSync implements Serializable {
	private static final long serialVersionUID = 2L;
	public static final char SubType = 12;
        public static final int STATUS_IDLE = 0;
        public static final int STATUS_LOGGED_IN = 1;
        public static final int STATUS_BOOKED_IN = 2;
        public static final int STATUS_ENROUTE = 3;
        public static final int STATUS_PICKUP = 4;
        public static final int STATUS_PAYMENT = 5;
        public static final int STATUS_ONSITE = 6;

        /**
         * The initializers give a fresh instance Status 0 (IDLE), false flags, empty DriverID and
         * ShiftUuid, and 0 for Zone, Position and JobNumber.
         */
        public long TimeStamp;
        public int Status = STATUS_IDLE;     // see above
        public boolean Emergency = false;
        public boolean Meter_Suspend = false;
        public boolean Driver_Suspend = false;
        public String DriverID = "";
        public int Zone = 0;
        public int Position = 0;
        public long JobNumber = 0;            // which job
        public String ShiftUuid = "";
        
        /**
         * Builds the text by string concatenation, one line per field; e.g. Status 2 yields the
         * line Status:2 BOOKED IN after a tab and before CRLF.
         */
        @Override
        public String toString(){
   	   String str = "Packet: MDT Sync\r\n";
   	   str += "\tStatus:" + Status + " " + stateDescription(Status) + "\r\n";
   	   str += "\tEmergency:" + Emergency + "\r\n";
   	   str += "\tMeter Suspend:" + Meter_Suspend + "\r\n";
   	   str += "\tDriver Suspend:" + Driver_Suspend + "\r\n";
   	   str += "\tDriverID:" + DriverID + "\r\n";
   	   str += "\tZone:" + Zone + "\r\n";
   	   str += "\tPosition:" + Position + "\r\n";
   	   str += "\tJobNumber:" + JobNumber + "\r\n";
   	   str += "\tShiftUuid:" + ShiftUuid + "\r\n";
   	  return str;
        }
        
    /**
     * Maps a status code to its upper-case label; every case breaks, and a value outside 0 to 6
     * keeps the preset text, e.g. 9 gives UNKNOWN: 9.
     */
    private static String stateDescription(int state){
        String s = "UNKNOWN: "+state;
        switch(state){
            case STATUS_IDLE:
                s = "IDLE";
                break;
            case STATUS_LOGGED_IN:
                s = "LOGGED IN";
                break;
            case STATUS_BOOKED_IN:
                s = "BOOKED IN";
                break;
            case STATUS_ENROUTE :
                s = "ENROUTE";
                break;
            case STATUS_PICKUP:
                s = "PICKUP";
                break;
            case STATUS_PAYMENT :
                s = "PAYMENT";
                break;
            case STATUS_ONSITE  :
                s = "ONSITE";
                break;
        }
        return s;
    }
        
}
