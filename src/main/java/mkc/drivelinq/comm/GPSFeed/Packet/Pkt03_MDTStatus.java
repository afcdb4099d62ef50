/*
 * Packs a driver terminal status report into the char payload that CommsPacket.RawGenerate places
 * after its header when PacketType is 0x03. Callers set the public fields, then call PayLoad.
 * PayLoadSize only reports the length from the latest PayLoad call, and is 0 before the first one.
 */
package mkc.drivelinq.comm.GPSFeed.Packet;

import java.io.Serializable;

import mkc.drivelinq.comm.GPSFeed.CommUtils;
import mkc.drivelinq.comm.GPSFeed.CommsPacketBuilder;

/**
 * The Class Pkt03_MDTStatus.
 *
 *
 */
public class Pkt03_MDTStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int MAX_PAYLOAD_SIZE = 512;

    //Permenant MDT States Status.
    public static final int STATE_LOGGED_OFF = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_BOOKED_IN = 2;
    public static final int STATE_ENROUTE = 3;
    public static final int STATE_PICKED_UP = 4;
    public static final int STATE_PAYMENT = 5;

    /**
     * Special states sit at the top of the one-byte range so they survive the 0xFF mask in
     * PayLoad; for example STATE_EMERGENCY 255 is sent as 0xFF.
     */
    public static final int STATE_METER_SUSPENDED = 254;
    public static final int STATE_DRIVER_SUSPENDED = 253;
    public static final int STATE_EMERGENCY = 255;


    public static final char PacketType = (char) 0x03;
    public int MDTState;
    public String DriverId;
    public int ZoneId;
    public int JobNumber;

    private char[] sPayLoad;
    private int iPayLoadSize;


    /**
     * Instantiates a new pkt03_ mdt status.
     */
    public Pkt03_MDTStatus() {
        MDTState = STATE_LOGGED_OFF;
        sPayLoad = null;
        iPayLoadSize = 0;
        DriverId = "";
        ZoneId = 0;
        JobNumber = 0;
    }

    /**
     * PayLoad routine to pack the Status structure.
     *
     * @return PayLoad character array.
     */
    public char[] PayLoad() {
        char[] TempArray;
        sPayLoad = new char[MAX_PAYLOAD_SIZE];

        iPayLoadSize = 0;

        // State is written as a single raw char holding its low 8 bits, unlike the later fields,
        // which go as text; a state of 256 would be sent as 0.
        sPayLoad[iPayLoadSize++] = (char) (0x000000FF & MDTState);

        sPayLoad[iPayLoadSize++] = (char) 0x03; //First break.
        TempArray = DriverId.toCharArray();
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        sPayLoad[iPayLoadSize++] = (char) 0x03;

        // ZoneId goes as decimal text, so 12 becomes the two chars '1','2' before stuffing.
        String Buffer = String.valueOf(ZoneId);
        TempArray = Buffer.toCharArray();
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        sPayLoad[iPayLoadSize++] = (char) 0x03;

        Buffer = String.valueOf(JobNumber);
        TempArray = Buffer.toCharArray();
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        sPayLoad[iPayLoadSize++] = (char) 0x03;

        // Trimming makes the returned array exactly iPayLoadSize long; RawGenerate takes its
        // length as the payload length.
        sPayLoad = CommUtils.shrink(sPayLoad, iPayLoadSize);

        return sPayLoad;

    }

    /**
     * Payload size.
     *
     * @return payload size in integer.
     */
    public int PayLoadSize() {
        return iPayLoadSize;
    }

}
