/*
 * Packs a terminal event report into the char payload that CommsPacket.RawGenerate appends after
 * its header when PacketType is 0x04. Callers fill the public fields and call PayLoad. PayLoad
 * writes five text fields, each passed through CommsPacketBuilder.FieldDleStuff and followed by a
 * 0x03 terminator, then trims the buffer to the used length. PayLoadSize returns the length from
 * the most recent PayLoad call, or 0 before any.
 */
package mkc.drivelinq.comm.GPSFeed.Packet;

import java.io.Serializable;

import mkc.drivelinq.comm.GPSFeed.CommUtils;
import mkc.drivelinq.comm.GPSFeed.CommsPacketBuilder;

/**
 * The Class Pkt04_MDTEvent.
 *
 *
 */
public class Pkt04_MDTEvent implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int MAX_PAYLOAD_SIZE = 512;

    public static final char PacketType = (char) 0x04;

    //MDT Event Types
    public static final int EVENT_TYPE_HARDWARE = 1;
    public static final int EVENT_TYPE_SYSTEM = 2;

    //MDT Hardware Events specific to EVENT_TYPE_HARDWARE
    public static final int EVENT_HARDWARE_MTR_CONNECTED = 1;
    public static final int EVENT_HARDWARE_MTR_DISCONNECTED = 2;
    public static final int EVENT_HARDWARE_GPS_ANTENNA_CONNECTED = 3;
    public static final int EVENT_HARDWARE_GPS_ANTENNA_DISCONNECTED = 4;
    public static final int EVENT_HARDWARE_POS_CONNECTED = 5;
    public static final int EVENT_HARDWARE_POS_DISCONNECTED = 6;
    public static final int EVENT_HARDWARE_CAMERA_CONNECTED = 7;
    public static final int EVENT_HARDWARE_CAMERA_DISCONNECTED = 8;
    public static final int EVENT_HARDWARE_PRINTER_CONNECTED = 9;
    public static final int EVENT_HARDWARE_PRINTER_DISCONNECTED = 10;
    public static final int EVENT_HARDWARE_TAXILINQ_CONNECTED = 11;
    public static final int EVENT_HARDWARE_TAXILINQ_DISCONNECTED = 12;

    //MDT System events specific to EVENT_TYPE_SYSTEM
    public static final int EVENT_SYSTEM_MDT_POWERING_UP = 1;
    public static final int EVENT_SYSTEM_MDT_POWERING_DOWN = 2;
    public static final int EVENT_SYSTEM_IGNITION_ON = 3;
    public static final int EVENT_SYSTEM_IGNITION_OFF = 4;
    public static final int EVENT_SYSTEM_SOFT_RESET = 5;
    public static final int EVENT_SYSTEM_EMERGENCY_PRESSED = 6;
    public static final int EVENT_SYSTEM_DRIVER_SUSPENDED = 7;
    public static final int EVENT_SYSTEM_METER_SUSPENDED = 8;

    //MDT Job events
    public static final int EVENT_SYSTEM_JOB_ACCEPTED = 50;
    public static final int EVENT_SYSTEM_JOB_REJECTED = 51;
    public static final int EVENT_SYSTEM_METER_ON = 52;
    public static final int EVENT_SYSTEM_METER_OFF = 53;
    public static final int EVENT_SYSTEM_JOB_DONE = 54;
    public static final int EVENT_SYSTEM_JOB_CANCELLED = 55;
    public int EventType;
    public int EventId;
    public String DriverId;
    public int ZoneId;
    public int JobNumber;
    private char[] sPayLoad;
    private int iPayLoadSize;

    /**
     * Pkt04_MDTEvent constructor.
     */
    public Pkt04_MDTEvent() {
        // DriverId is left null here, unlike in Pkt03_MDTStatus, so it must be assigned before
        // PayLoad calls toCharArray on it.
        EventType = 0;
        EventId = 0;
        ZoneId = 0;
        JobNumber = 0;
        sPayLoad = null;
        iPayLoadSize = 0;
    }

    /**
     * PayLoad routine.
     *
     * @return Returns the charcter array format parkt structure.
     */
    public char[] PayLoad() {
        char[] TempArray;
        sPayLoad = new char[MAX_PAYLOAD_SIZE];
        iPayLoadSize = 0;

        // For example, EventType 2 and EventId 6 start the payload as '2',0x03,'6',0x03. DriverId,
        // ZoneId and JobNumber then follow in the same form.
        String Buffer = String.valueOf(EventType);
        TempArray = Buffer.toCharArray();
        // The value FieldDleStuff returns, not the field length, advances the index, so any chars
        // the stuffing adds are counted before the terminator is placed.
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        sPayLoad[iPayLoadSize++] = (char) 0x03;

        Buffer = String.valueOf(EventId);
        TempArray = Buffer.toCharArray();
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        sPayLoad[iPayLoadSize++] = (char) 0x03;

        TempArray = DriverId.toCharArray();
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        sPayLoad[iPayLoadSize++] = (char) 0x03;

        Buffer = String.valueOf(ZoneId);
        TempArray = Buffer.toCharArray();
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        sPayLoad[iPayLoadSize++] = (char) 0x03;

        Buffer = String.valueOf(JobNumber);
        TempArray = Buffer.toCharArray();
        iPayLoadSize += CommsPacketBuilder.FieldDleStuff(sPayLoad, iPayLoadSize, TempArray);
        // The last field also gets its 0x03, so the payload always ends in that terminator.
        sPayLoad[iPayLoadSize++] = (char) 0x03;


        // After trimming, the returned array length equals iPayLoadSize, and RawGenerate writes
        // that length ahead of the payload.
        sPayLoad = CommUtils.shrink(sPayLoad, iPayLoadSize);

        return sPayLoad;
    }

    /**
     * PayloadSize routine that gets called to return the total PayLoad size needed for the packet.
     *
     * @return Total size of the charcter array is returned.
     */
    public int PayLoadSize() {
        return iPayLoadSize;
    }
}
