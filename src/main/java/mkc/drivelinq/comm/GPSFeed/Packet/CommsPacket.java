package mkc.drivelinq.comm.GPSFeed.Packet;

import android.location.Location;
import android.os.SystemClock;
import android.text.format.Time;

import java.io.Serializable;

import mkc.drivelinq.comm.GPSFeed.CommUtils;
import mkc.external.gps.GPS;

/*

  FLAGS_ACK_REQ			=	An ACK is required for this packet.
  FLAGS_ACK_MESSAGE		=   To identify this is an ACK message.
  FLAGS_NAK_MESSAGE		=	To identify this is an NAK message.
 */


/**
 * The Class CommsPacket.
 *
 *
 */

public class CommsPacket implements Serializable
{
    /**
     * Flag bits share one field that is written as two bytes. Test each bit with its mask, as
     * AckRequired does.
     */
    public static final int FLAGS_ACK_REQ = 0x01;

    public static final int FLAGS_DATA_PAYLOAD_ENCRYPTED = 0x04;
    public static final int FLAGS_GPS_PAYLOAD_ENCRYPTED = 0x08;
    public static final int FLAGS_ACK_MESSAGE = 0x40;
    public static final int FLAGS_NAK_MESSAGE = 0x80;

    /**
     * Every new packet starts with only this high bit set. The ACK, NAK and ack-request bits must
     * be ORed in afterwards.
     */
    public static final int FLAGS_DEFAULT_FLAGS = 0x8000;
    /**
     * RawGenerate builds into a buffer of this size. If the ids, body and GPS block do not fit, it
     * throws ArrayIndexOutOfBoundsException rather than truncating.
     */
    public static final int MAX_PACKET_SIZE = 1024;

    private static final long serialVersionUID = 1L;

    public int ModuloCnt;//number of space needed 2 bytes
    public int Flags;//number of space needed 2 bytes

    public Object Obj;
    public int RetransCnt; //number of space needed 1 byte
    public char PacketType;//number of space needed 1 byte
    public String VehicleId;//number of space needed 1 byte + VehicleId length actual byte
    public String FleetId;//number of space needed 1 byte + FleetId length actual byte
    public String CompanyId;//number of space needed 1 byte + CompanyId length actual byte
    public String UniqueId;//number of space needed 1 byte + UniqueId length actual byte
    public int EncryptKeyVersion;//number of space needed 2 bytes
    public Time TimeStamp = null; //needs 6 bytes reserved for timestamp.
    public long TxTimeStamp = 0;

    public char[] DataPayLoad = null;
    public char[] GPSPayload = null;
    private GPS pGPS = null;
    private Location pGPSLoc = null;
    private int GPSState = 0;


    /**
     * Instantiates a new comms packet.
     */
    public CommsPacket()
    {
        // This form leaves both GPS sources null. RawGenerate on anything but an ACK or NAK
        // reaches GPSData, which then dereferences the null Location.
        Flags = FLAGS_DEFAULT_FLAGS;
        RetransCnt = 0;
        TimeStamp = new Time();
        TimeStamp.setToNow();
        // Uptime counts from boot, so wall-clock changes do not affect it.
        TxTimeStamp = SystemClock.uptimeMillis();
    }

    /**
     * Instantiates a new comms packet.
     *
     * @param GPS is pointer to GPS instaance.
     * @param GPSLoc      the gPS loc
     * @param State the state
     */
    public CommsPacket(GPS GPS, Location GPSLoc, int State)
    {
        // GPS may be null or report Qual -1. In that case GPSLoc is used by every GPS getter and
        // must be non-null.
        pGPS = GPS;
        pGPSLoc = GPSLoc;
        GPSState = State;
        Flags = FLAGS_DEFAULT_FLAGS;
        RetransCnt = 0;
        TimeStamp = new Time();
        TimeStamp.setToNow();
        TxTimeStamp = SystemClock.uptimeMillis();
    }

    /**
     * Ack required.
     *
     * @return true, if successful
     */
    public boolean AckRequired()
    {
        return ((Flags & FLAGS_ACK_REQ) == FLAGS_ACK_REQ);
    }

    /**
     * Ack packet.
     *
     * @return true, if is an ACK packt or this is a maessage.
     */
    public boolean ACKPacket()
    {
        return (Flags & FLAGS_ACK_MESSAGE) == FLAGS_ACK_MESSAGE;
    }

    /**
     * NAK packet.
     *
     * @return true, if is an NAK packt or this is a maessage.
     */
    public boolean NAKPacket()
    {
        return (Flags & FLAGS_NAK_MESSAGE) == FLAGS_NAK_MESSAGE;
    }

    /**
     * Raw generate.
     *
     * @return Raw Packet in character array format.
     */
    public char[] RawGenerate()
    {
        // Layout: ModuloCnt 2, Flags 2, RetransCnt 1, PacketType 1, four length-prefixed ids, key
        // version 2, timestamp 6, body length 2, body, then the 13-char GPS block.
        char[] SendChars = new char[MAX_PACKET_SIZE];

        int Offset = 0;

        CommUtils.insertShort(SendChars, Offset, ModuloCnt);
        Offset += 2;//number of space needed 2 bytes
        CommUtils.insertShort(SendChars, Offset, Flags);
        Offset += 2;
        SendChars[Offset++] = (char) (0x000000FF & RetransCnt);
        SendChars[Offset++] = PacketType;

        // Each id is one length char followed by its chars. A null id throws NullPointerException,
        // and an empty id sends length 0.
        SendChars[Offset++] = (char) ((0x000000FF & VehicleId.length()));
        char[] TempChar = VehicleId.toCharArray();

        for (char aTempChar2 : TempChar) {
            SendChars[Offset++] = aTempChar2;
        }

        SendChars[Offset++] = (char) ((0x000000FF & FleetId.length()));
        TempChar = FleetId.toCharArray();

        for (char aTempChar : TempChar) {
            SendChars[Offset++] = aTempChar;
        }

        SendChars[Offset++] = (char) ((0x000000FF & CompanyId.length()));
        TempChar = CompanyId.toCharArray();

        for (char aTempChar1 : TempChar) {
            SendChars[Offset++] = aTempChar1;
        }

        SendChars[Offset++] = (char) ((0x000000FF & UniqueId.length()));
        TempChar = UniqueId.toCharArray();

        for (char aTempChar : TempChar) {
            SendChars[Offset++] = aTempChar;
        }

        CommUtils.insertShort(SendChars, Offset, EncryptKeyVersion);
        Offset += 2;

        // Year is sent as an offset from 2000 and month as 1-12, because Time.month counts from 0.
        // Each value is cut to one byte.
        SendChars[Offset++] = (char) ((byte) (TimeStamp.year - 2000) & 0x000000FF);
        SendChars[Offset++] = (char) ((byte) (1 + TimeStamp.month) & 0x000000FF);
        SendChars[Offset++] = (char) (((byte) TimeStamp.monthDay) & 0x000000FF);

        SendChars[Offset++] = (char) ((byte) TimeStamp.hour & 0x000000FF);
        SendChars[Offset++] = (char) (((byte) TimeStamp.minute) & 0x000000FF);
        SendChars[Offset++] = (char) (((byte) TimeStamp.second) & 0x000000FF);

        char[] DLEStuffData = null;
        int DLEStuffDataLength = 0;

        // Only types 0x03 and 0x04 carry a body. Any other type, or a null Obj, sends length 0
        // with no body. Obj must match the type, or the cast throws ClassCastException.
        switch (PacketType) {
            case Pkt03_MDTStatus.PacketType:
                if (Obj != null) {
                    Pkt03_MDTStatus obj = (Pkt03_MDTStatus) Obj;
                    DLEStuffData = obj.PayLoad();
                    DLEStuffDataLength = DLEStuffData.length;
                }
                break;

            case Pkt04_MDTEvent.PacketType:
                if (Obj != null) {
                    Pkt04_MDTEvent obj = (Pkt04_MDTEvent) Obj;
                    DLEStuffData = obj.PayLoad();
                    DLEStuffDataLength = DLEStuffData.length;
                }
                break;
        }

        // The length counts the chars PayLoad returned, after stuffing.
        CommUtils.insertShort(SendChars, Offset, DLEStuffDataLength);
        Offset += 2;

        if (DLEStuffDataLength > 0) {
            for (char aDLEStuffData : DLEStuffData) {
                SendChars[Offset++] = aDLEStuffData;
            }
        }

        // ACK and NAK packets end after the body. All other packets append the GPS block.
        if (!ACKPacket() && !NAKPacket()) {

            char[] GPSData = GPSData();

            for (char aGPSData : GPSData) {
                SendChars[Offset++] = aGPSData;
            }
        }

        // Trims to what was written. Example: ids of 3, 2, 2 and 4 chars with no body give
        // 6+15+2+6+2+13 = 44.
        SendChars = CommUtils.shrink(SendChars, Offset);
        return SendChars;
    }

    /**
     * RawParse routine for raw parsing of incoming data in to structure format.
     *
     * @param Input - The Input
     * @return true, if successful
     */

    public boolean RawParse(char[] Input)
    {
        // Reads the header RawGenerate writes, up to the key version. Timestamp, body and GPS
        // block are not read. Empty input returns false.
        if (Input.length > 0) {
            int Offset = 0;
            // 6 is the fixed part: ModuloCnt 2, Flags 2, RetransCnt 1, PacketType 1.
            if (Input.length < 6) {
                return false;
            }
            ModuloCnt = CommUtils.getShort(Input, Offset);
            Offset += 2;//number of space needed 2 bytes
            Flags = CommUtils.getShort(Input, Offset);
            Offset += 2;
            RetransCnt = Input[Offset++] & 0x000000FF;
            PacketType = (char) (Input[Offset++] & 0x000000FF);
            // Each length char must exist and its count must fit in what remains, so a truncated
            // packet returns false instead of throwing.
            if (Offset >= Input.length) {
                return false;
            }
            int TempSize = Input[Offset++] & 0x000000FF;
            if (TempSize > Input.length - Offset) {
                return false;
            }
            VehicleId = String.copyValueOf(Input, Offset, TempSize);
            Offset += TempSize;
            if (Offset >= Input.length) {
                return false;
            }
            TempSize = Input[Offset++] & 0x000000FF;
            if (TempSize > Input.length - Offset) {
                return false;
            }
            FleetId = String.copyValueOf(Input, Offset, TempSize);
            Offset += TempSize;
            if (Offset >= Input.length) {
                return false;
            }
            TempSize = Input[Offset++] & 0x000000FF;
            if (TempSize > Input.length - Offset) {
                return false;
            }
            CompanyId = String.copyValueOf(Input, Offset, TempSize);
            Offset += TempSize;
            if (Offset >= Input.length) {
                return false;
            }
            TempSize = Input[Offset++] & 0x000000FF;
            if (TempSize > Input.length - Offset) {
                return false;
            }
            UniqueId = String.copyValueOf(Input, Offset, TempSize);
            Offset += TempSize;
            // The key version needs two more chars.
            if (Input.length - Offset < 2) {
                return false;
            }
            EncryptKeyVersion = CommUtils.getShort(Input, Offset);

            // A status request has no fields, so Obj is set from the type alone.
            if (PacketType == Pkt80_StatusReq.PacketType) {
                Obj = new Pkt80_StatusReq();
            }

            //Raw parsing will get complete here.
            return true;
        } else {
            return false;
        }

    }

    /**
     * GPS latitude in float.
     *
     * @return latitude
     */
    public float GPSLatitude()
    {
        // Uses the external receiver while its Qual is not -1, otherwise pGPSLoc. The double is
        // narrowed to float.
        float Latitude;

        // Then use GPGGA data otherwise use Android API       
        if (pGPS != null && pGPS.status.Qual != -1) {
            Latitude = (Double.valueOf(pGPS.position.Lat)).floatValue();
        } else {
            Latitude = (Double.valueOf(pGPSLoc.getLatitude())).floatValue();
        }

        return Latitude;
    }

    /**
     * GPS longitude in float.
     *
     * @return longitude
     */
    public float GPSLongitude()
    {
        float Longitude;

        // Then use GPGGA data otherwise use Android API       
        if (pGPS != null && pGPS.status.Qual != -1) {
            Longitude = (Double.valueOf(pGPS.position.Lng)).floatValue();
        } else {
            Longitude = (Double.valueOf(pGPSLoc.getLongitude())).floatValue();
        }

        return Longitude;
    }

    /**
     * G ps bearing.
     *
     * @return Bearing Gets float value.
     */
    public float GPSBearing()
    {
        float Bearing;

        // Then use GPGGA data otherwise use Android API       
        if (pGPS != null && pGPS.status.Qual != -1) {
            Bearing = pGPS.movement.Bearing;
        } else {
            Bearing = pGPSLoc.getBearing();
        }

        if (Bearing < 0) {
            Bearing = Bearing * -1;
            Bearing += 180;
        }

        return Bearing;
    }

    /**
     * G ps speed knots.
     *
     * @return Speed in knots
     */
    public float GPSSpeedKnots()
    {
        float Speed;

        // Then use GPGGA data otherwise use Android API       
        if (pGPS != null && pGPS.status.Qual != -1) {
            Speed = Float.valueOf((float) (((double) (pGPS.movement.Speed)) * 3.6 / 1.85)).floatValue();
        } else {
            if (pGPSLoc.hasSpeed()) {
                // getSpeed is metres per second. Times 3.6 gives km/h, and over 1.85 gives about
                // knots: 10 m/s is 36 km/h, about 19.46 knots.
                Speed = Float.valueOf((float) (((double) (pGPSLoc.getSpeed())) * 3.6 / 1.85)).floatValue();

            } else {
                // With no speed reading this reports 0 rather than failing.
                Speed = 0.0f;
            }
        }

        return Speed;
    }

    /**
     * G ps valid.
     *
     * @return validity of signal in integers 1 or 0 integer valued.
     */
    public int GPSValid()
    {
        int Valid = 0;

        //CHeck first GPGGA frame data and then android API.
        if (pGPS != null && pGPS.status.Qual != -1) {
            // Only Qual 2, 3 or 4 counts as valid. Qual 0 and 1 report 0.
            if (pGPS.status.Qual == 2 || pGPS.status.Qual == 3 || pGPS.status.Qual == 4) {
                Valid = 1; //GPS is active and signal from GPS appear to be valid.
            }
        } else {
            //Either GPGGA frame was not coming or its invalid. Confirm from here.
            char GPSValidStatus = GPSLocationFixType(pGPSLoc);

            // The Location fallback counts as valid only when its accuracy is under 100 m.
            if (GPSValidStatus == 3) {
                Valid = 1;
            }
        }

        return Valid;
    }

    /**
     * GPS location fix type.
     *
     * @param Loc Location Object
     * @return fix type in character
     */
    private char GPSLocationFixType(Location Loc)
    {

        // Without an accuracy reading the type stays 1. Under 100 m it is 3, the same value
        // GPSData sends for a fix.
        char Type = 1;

        if (Loc.hasAccuracy()) {

            if (Loc.getAccuracy() < 100.0) {
                Type = 3; //GPS Fix
            } else {
                Type = 1;
            }
        }

        return Type;
    }

    /**
     * GPS data packed in character array.
     *
     * @return GPS data in character array format as defined in packet formatting.
     */
    private char[] GPSData()
    {
        char[] GPSData;

//		GPS payload is a 13 byte structure:
//		BYTE   fix type / validity
//		float  Latitude (4 bytes)
//		float  Longitude (4 bytes)
//		USINT  Speed
//		USINT  Heading

        if (pGPS != null && pGPS.status.Qual != -1) {
            // Allocated at 26 but shrunk to 13: fix type 0, latitude 1-4, longitude 5-8, speed
            // 9-10, bearing 11-12.
            GPSData = new char[26];

            float Latitude = (Double.valueOf(pGPS.position.Lat)).floatValue();
            float Longitude = (Double.valueOf(pGPS.position.Lng)).floatValue();
            int Speed = 0;
            int Bearing = 0;

            // Qual 0, 1 and 2 pass through unchanged. Any other value is sent as 3.
            if (pGPS.status.Qual == 0) {
                GPSData[0] = 0;
            } else if (pGPS.status.Qual == 1) {
                GPSData[0] = 1;
            } else if (pGPS.status.Qual == 2) {
                GPSData[0] = 2;
            } else {
                GPSData[0] = 3;
            }

            CommUtils.insertFloat(GPSData, 1, Latitude);
            CommUtils.insertFloat(GPSData, 5, Longitude);
            // The fraction is dropped when speed becomes an integer.
            Speed = Float.valueOf(pGPS.movement.Speed).intValue();
            CommUtils.insertShort(GPSData, 9, Speed);
            Bearing = Float.valueOf(pGPS.movement.Bearing).intValue();
            if (Bearing < 0) {
                Bearing *= -1;
                Bearing += 180;
            }
            CommUtils.insertShort(GPSData, 11, Bearing);
            GPSData = CommUtils.shrink(GPSData, 13);
        } else {
            float Latitude;
            float Longitude;
            int Speed = 0;
            int Bearing = 0;
            GPSData = new char[26];

            Latitude = (Double.valueOf(pGPSLoc.getLatitude())).floatValue();
            Longitude = (Double.valueOf(pGPSLoc.getLongitude())).floatValue();
            GPSData[0] = GPSLocationFixType(pGPSLoc);
            CommUtils.insertFloat(GPSData, 1, Latitude);
            CommUtils.insertFloat(GPSData, 5, Longitude);

            if (pGPSLoc.hasSpeed()) {
                // Sent as whole km/h: 10.5 m/s is 37.8, sent as 37.
                Speed = Float.valueOf((float) (((double) pGPSLoc.getSpeed()) * 3.6)).intValue();
            } else {
                Speed = 0;
            }
            CommUtils.insertShort(GPSData, 9, Speed);

            if (pGPSLoc.hasBearing()) {
                Bearing = Float.valueOf(pGPSLoc.getBearing()).intValue();
                if (Bearing < 0) {
                    Bearing *= -1;
                    Bearing += 180;
                }
            } else {
                // With no bearing reading this sends 0.
                Bearing = 0;
            }
            CommUtils.insertShort(GPSData, 11, Bearing);
            GPSData = CommUtils.shrink(GPSData, 13);
        }
        return GPSData;
    }

}
