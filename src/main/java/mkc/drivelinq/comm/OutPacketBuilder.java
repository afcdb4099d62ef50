/*
 * Turns outbound message objects into char arrays that hold one byte per char, and wraps each
 * payload in a shared header and trailer. Each Build method fills a fixed-size scratch buffer by
 * moving a write index forward. It sets flag bits that say which optional fields follow, then
 * calls shrink with the number of chars written. WrapPacket adds the vehicle id, type, flags,
 * payload length, an optional GPS record, the current local time and optional job, odometer and
 * meter values. The GPS source, the job flag and the meter flag are kept between calls, so they
 * should be set before wrapping. The builders that end fields with 0x03 pass field bytes through
 * FieldDleStuff so that 0x03 and 0x10 inside a field are escaped.
 */
package mkc.drivelinq.comm;

import android.location.Location;
import android.text.format.Time;
import android.util.Log;

import java.util.Date;

import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.comm.pdnpackets.out.FormFieldRecord;
import mkc.drivelinq.comm.pdnpackets.out.VersionRecord;
import mkc.drivelinq.comm.pdnpackets.out.outBidResponse;
import mkc.drivelinq.comm.pdnpackets.out.outBookRequest;
import mkc.drivelinq.comm.pdnpackets.out.outEmergency;
import mkc.drivelinq.comm.pdnpackets.out.outFormData;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralExtReq;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralRequest;
import mkc.drivelinq.comm.pdnpackets.out.outJobResponse;
import mkc.drivelinq.comm.pdnpackets.out.outMDTInfo;
import mkc.drivelinq.comm.pdnpackets.out.outMdtConfiguration;
import mkc.drivelinq.comm.pdnpackets.out.outMeterEvent;
import mkc.drivelinq.comm.pdnpackets.out.outMeterStats;
import mkc.drivelinq.comm.pdnpackets.out.outPaymentComplete;
import mkc.drivelinq.comm.pdnpackets.out.outSignOnReq;
import mkc.drivelinq.comm.pdnpackets.out.outStatusResponse;
import mkc.drivelinq.comm.pdnpackets.out.outSystemEvent;
import mkc.drivelinq.comm.pdnpackets.out.outTextMessage;
import mkc.drivelinq.comm.pdnpackets.out.outTripReport;
import mkc.drivelinq.comm.pdnpackets.out.outVersionDetails;
import mkc.drivelinq.comm.pdnpackets.out.outVoiceRequest;
import mkc.external.gps.GPS;

/**
 * Holds the GPS source, job state and meter state that WrapPacket reads. Every Build method only
 * writes the payload; WrapPacket must be called on the result to get the framed packet.
 */
public class OutPacketBuilder
{
    /**
     * Public flag for callers to set and read. The constructor resets it to false.
     */
    public boolean termCfgReceived = false;

	/**
	 * Chooses between the two GPS record layouts in WrapPacket. The extended layout is 14 chars:
	 * quality, two floats, speed, bearing and minute-second. The basic layout is 9 chars: quality
	 * and two floats.
	 */
	public boolean useExtendedGps = false;

    /**
     * When true, WrapPacket sets 0x20 in the flags byte of every packet. Set through setOnJob.
     */
    private boolean OnJob   = false;
    /**
     * Set and cleared only as a side effect of BuildMeterEvent. While true, WrapPacket sets both
     * 0x10 and 0x20, so a running meter also raises the job bit.
     */
    private boolean meterOn = false;
    /**
     * Android fix used by WrapPacket only when the gps object is null or fails its quality and
     * coordinate checks.
     */
    private Location gpsLoc = null;
    /**
     * When true, the fallback path sends 0,0 as the coordinates. Fix type, speed, bearing and time
     * still come from gpsLoc.
     */
    private boolean bMock = false;
    private int gpsStatus = 0;
    /**
     * External GPS source. When it passes its checks, WrapPacket uses it ahead of gpsLoc.
     */
    private GPS gps = null;

	/**
	 * Reused by every WrapPacket call. Its time is overwritten each time so the minute and second
	 * of the gpsLoc fix can be read.
	 */
	private Date date = new Date();

    /**
     * Helpers that write 2-char shorts, 4-char integers and floats at an index, and trim a buffer
     * to the count written.
     */
    CommUtils utils = new CommUtils();

    /**
     * The field initializer has already set this flag to false, so this line leaves the state
     * unchanged.
     */
    public OutPacketBuilder()
    {
        termCfgReceived = false;
    }

    /**
     * Stores the Android fallback fix and its mock flag for the next WrapPacket calls. A new call
     * replaces the previous fix.
     */
    public void setLocation(Location location, int status, boolean bMock)
    {
        this.bMock      = bMock;
        this.gpsLoc     = location;
        this.gpsStatus  = status;
    }

    /**
     * Sets the job bit that WrapPacket adds to later packets. The bit stays set until this is
     * called with false.
     */
    public void setOnJob(boolean onJob)
    {
        OnJob = onJob;
    }

    /**
     * Frames a payload from a Build method. Layout: chars 0-1 hold the vehicle id, 2 the type, 3
     * the flags, 4-5 the payload length, then the payload, an optional GPS record, six time chars
     * and optional extended values. Example: a 3-char payload with no GPS and no extras gives
     * 2+1+1+2+3+6 = 15 chars.
     */
    public char[] WrapPacket(OutboundPacket pack, char[] array)
    {
        int pidx;
		float lat;
		float lon;
		int spd;
		int bearing;
		int second;
        // Holds one bit for each extended value present, built from the same -1 tests as the 0x02
        // flag.
        int carry = 0;

        // Room for the 6-char header plus the largest trailer. The trailer is at most 14 GPS
        // chars, 6 time chars, 2 carry chars and 12 value chars, which is 34, so 256 leaves plenty
        // of room.
        char[] out = new char[array.length + 256];

        // The vehicle id takes chars 0 and 1, so the flags byte always lands at index 3. The GPS
        // code later writes to it directly as out[3].
        utils.insertShort(out, 0, pack.VehicleId);
        pidx = 2;

        out[pidx++] = pack.PacketType;                                          // packet type

        // The flags byte starts as 0x01, and 0x04 is added without any condition below. The other
        // bits depend on job, meter, store-and-forward state and extended data.
        out[pidx]   = 0x01;
        if (OnJob)                          out[pidx] |= 0x20;                  // set job in progress
        if (meterOn)                        out[pidx] |= ((0x10) | (0x20));     // set meter running
        if (pack.SandF)                     out[pidx] |= 0x08;                  // store and forward flag
        // A value of -1 means absent for each of the three fields. This test must stay in step
        // with the carry bits below, or the receiver will expect values that are not there.
        if (pack.JobNumber != -1  ||
            pack.Odometer != -1   ||
            pack.MeterAmount != -1)         out[pidx] |= 0x02;                  // set extended data
        out[pidx] |= 0x04;
        pidx++;

        // Only the payload length is recorded; the header and trailer are not counted. Example: a
        // 9-char payload gives a length of 9.
        utils.insertShort(out, pidx, array.length);
        pidx += 2;

        System.arraycopy(array, 0, out, pidx, array.length);

        pidx += array.length;

        // The gps object is used only when its quality is not -1 and both coordinates are
        // non-zero. A reading of exactly 0 in either axis falls through to gpsLoc.
        if(gps != null && gps.status.Qual != -1 && gps.position.Lat != 0 && gps.position.Lng != 0) {
            // The double coordinates are narrowed to float because the record stores 4-char
            // floats.
            lat = (Double.valueOf(gps.position.Lat)).floatValue();
            lon = (Double.valueOf(gps.position.Lng)).floatValue();

            if (useExtendedGps) {
                // Setting 0x80 on the flags byte at index 3 marks that a GPS record follows. The
                // record's first char starts at 0xE0 and then takes the quality code.
                out[3] |= 0x80;
                out[pidx] = 0xE0;

                // Quality 0 adds nothing, 1 adds 0x09, 2 adds 0x0A, and any other value adds 0x0B.
                // For example, quality 5 gives 0xEB. Quality -1 never reaches this point.
                if (gps.status.Qual == 0)
                    out[pidx] |= 0;
                else if (gps.status.Qual == 1)
                    out[pidx] |= 0x09;
                else if (gps.status.Qual == 2)
                    out[pidx] |= 0x0A;
                else
                    out[pidx] |= 0x0B;
                pidx++;

                utils.insertFloat(out, pidx, lat);
                pidx += 4;
                utils.insertFloat(out, pidx, lon);
                pidx += 4;

                // The speed is truncated to an int and only its low 8 bits are kept. For example,
                // 300 is sent as 44.
                spd = (Float.valueOf(gps.movement.Speed)).intValue();
                out[pidx++] = (char) (spd & 0xFF);

                bearing = (Float.valueOf(gps.movement.Bearing)).intValue();
                // Example: a bearing of -30 becomes 30 + 180 = 210 before it is written as a
                // short.
                if (bearing < 0)
                    bearing = (bearing * -1) + 180;
                utils.insertShort(out, pidx, bearing);
                pidx += 2;

                // The minute and second are packed as decimal digits. For example, 12 min 34 s
                // gives 1234. The largest value, 5959, fits in a short.
                second = (gps.time.Minute * 100) + gps.time.Second;
                utils.insertShort(out, pidx, second);
                pidx += 2;
            } else {
                // In the basic layout the quality code and 0x40 share one char, followed by the
                // two floats, with no speed, bearing or time. The OR works because the new buffer
                // starts zeroed.
                out[3] |= 0x80;

                if (gps.status.Qual == 0)
                    out[pidx] |= 0;
                else if (gps.status.Qual == 1)
                    out[pidx] |= 0x09;
                else if (gps.status.Qual == 2)
                    out[pidx] |= 0x0A;
                else
                    out[pidx] |= 0x0B;

                out[pidx] |= 0x40;
                pidx++;

                utils.insertFloat(out, pidx, lat);
                pidx += 4;
                utils.insertFloat(out, pidx, lon);
                pidx += 4;
            }
        } else {
            // If neither source can be used, no GPS record is written and 0x80 stays clear in the
            // flags byte.
            if (gpsLoc != null) {
                if (bMock) {
                    lat = 0.0f;
                    lon = 0.0f;
                } else {
                    lat = (Double.valueOf(gpsLoc.getLatitude())).floatValue();
                    lon = (Double.valueOf(gpsLoc.getLongitude())).floatValue();
                }

                if (useExtendedGps) {
                    out[3] |= 0x80;
                    out[pidx] = 0xE0;
                    // The quality code comes from the fix accuracy here, because an Android
                    // Location has no quality value like the gps object.
                    out[pidx] |= fixType(gpsLoc);
                    pidx++;

                    utils.insertFloat(out, pidx, lat);
                    pidx += 4;
                    utils.insertFloat(out, pidx, lon);
                    pidx += 4;

                    // Android speed is in metres per second, and multiplying by 3.6 gives km/h.
                    // For example, 10 m/s is sent as 36. A fix with no speed sends 0.
                    spd = (gpsLoc.hasSpeed()) ? Float.valueOf((float) (gpsLoc.getSpeed() * 3.6)).intValue() : 0;
                    out[pidx++] = (char) (spd & 0xFF);

                    // A fix with no bearing sends 0. Otherwise the same negative-bearing rule as
                    // in the gps branch is applied.
                    bearing = (gpsLoc.hasBearing()) ? Float.valueOf(gpsLoc.getBearing()).intValue() : 0;
                    if (bearing < 0) {
                        bearing = (bearing * -1) + 180;
                    }
                    utils.insertShort(out, pidx, bearing);
                    pidx += 2;

                    // getMinutes and getSeconds read the fix time in the local time zone. For
                    // example, a fix at 7 min 5 s past the hour gives 705.
                    date.setTime(gpsLoc.getTime());

                    second = (date.getMinutes() * 100) + date.getSeconds();
                    utils.insertShort(out, pidx, second);
                    pidx += 2;
                } else {
                    // This is the basic 9-char layout, with the quality code from fixType and the
                    // 0x40 marker in one char.
                    out[3] |= 0x80;
                    out[pidx] |= fixType(gpsLoc);
                    out[pidx] |= 0x40;
                    pidx++;

                    utils.insertFloat(out, pidx, lat);
                    pidx += 4;
                    utils.insertFloat(out, pidx, lon);
                    pidx += 4;
                }
            }
        }

        // The stamp is the time the packet is built, not the fix time. Time.month counts from 0,
        // so 1 is added. The year is sent as its offset from 2000, kept to 8 bits.
        Time mdTimeTemp = new Time();
        mdTimeTemp.setToNow();

        out[pidx++] = (char)((mdTimeTemp.year - 2000) & 0xFF);
        out[pidx++] = (char)((mdTimeTemp.month + 1) & 0xFF);
        out[pidx++] = (char)(mdTimeTemp.monthDay & 0xFF);
        out[pidx++] = (char)(mdTimeTemp.hour & 0xFF);
        out[pidx++] = (char)(mdTimeTemp.minute & 0xFF);
        out[pidx++] = (char)(mdTimeTemp.second & 0xFF);


        // Carry bits: 0x01 marks the job number, 0x08 the odometer, and 0x20 the meter amount.
        if (pack.JobNumber != -1)           carry = (carry | 0x01);
        if (pack.Odometer != -1)            carry = (carry | 0x08);
        if (pack.MeterAmount != -1)         carry = (carry | 0x20);

        // The carry pair is written only when at least one value is present. Its second char is
        // always 0.
        if (carry != 0)
        {
            out[pidx++] = (char)(carry & 0xFF);
            out[pidx++] = 0;
        }

        // The values follow in a fixed order: job, odometer, meter. Each takes 4 chars. The
        // receiver must read them in the order the carry bits imply.
        if(pack.JobNumber != -1)
        {
            utils.insertLong(out, pidx, pack.JobNumber);
            pidx += 4;
        }

        if(pack.Odometer != -1)
        {
            utils.insertLong(out, pidx, pack.Odometer);
            pidx += 4;
        }

        if(pack.MeterAmount != -1)
        {
            utils.insertLong(out, pidx, pack.MeterAmount);
            pidx += 4;
        }

        // Trims the oversized buffer to the chars actually written.
        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Returns 0x0B when the fix reports an accuracy below 100 metres. Otherwise, including when no
     * accuracy is reported, it returns 0x09. These are the same codes the gps branch uses for
     * quality 3 or above and for quality 1.
     */
    private char fixType(Location location) {
        if (location.hasAccuracy() && location.getAccuracy() < 100.0)
            return 0x0B;
        return 0x09;
    }

    /**
     * Builds the configuration payload in this order: the flag byte, two 3-char version fields,
     * meter type, time zone, and six count/CRC short pairs. After these come the appended items
     * their flags announce.
     */
    public char[] BuildMdtConfiguration(outMdtConfiguration mdtConfig)
    {
        char[] out = new char[1024];
        char[] temp;
        int pidx = 0;
        int len;
        int i;

        // Each flag bit tells the receiver that a matching item appears later in this payload.
        out[pidx]     = 0;
        if (mdtConfig.PowerUpReceived)           out[pidx] |= 0x80;
        if (mdtConfig.SplitPaymentEnabled)       out[pidx] |= 0x40;
        if (mdtConfig.TaxiLinQInfoAppended)      out[pidx] |= 0x20;
        if (mdtConfig.UniFormVerCrc)             out[pidx] |= 0x10;
        if (mdtConfig.EncryptKeyAppended)        out[pidx] |= 0x08;
        if (mdtConfig.OsVersionAppended)         out[pidx] |= 0x04;
        if (mdtConfig.ExtSoftVerAppended)        out[pidx] |= 0x02;
        if (mdtConfig.MeterInfoAppended)         out[pidx] |= 0x01;
        pidx++;

        // A null version leaves three zero chars but still moves the index forward. A non-null
        // version must have at least 3 chars, because getChars copies exactly the first three.
        if (mdtConfig.AppVerShort != null)
            mdtConfig.AppVerShort.getChars(0, 3, out, pidx);
        pidx += 3;

        if (mdtConfig.AppVerReadyToLoad != null)
            mdtConfig.AppVerReadyToLoad.getChars(0, 3, out, pidx);
        pidx += 3;

        // MeterType and TimeZone are copied as single chars without masking.
        out[pidx++] = mdtConfig.MeterType;
        out[pidx++] = mdtConfig.TimeZone;

        // The six record sets each write a count short and then a CRC short, 24 chars in all. With
        // the fields before them, the fixed part is 1+3+3+2+24 = 33 chars.
        utils.insertShort(out, pidx, mdtConfig.FormRecordCount);
        pidx += 2;
        utils.insertShort(out, pidx, mdtConfig.FormRecordCrc);
        pidx += 2;

        utils.insertShort(out, pidx, mdtConfig.ZoneTextRecordCount);
        pidx += 2;
        utils.insertShort(out, pidx, mdtConfig.ZoneTextRecordCrc);
        pidx += 2;

        utils.insertShort(out, pidx, mdtConfig.CommonTextRecordCount);
        pidx += 2;
        utils.insertShort(out, pidx, mdtConfig.CommonTextRecordCrc);
        pidx += 2;

        utils.insertShort(out, pidx, mdtConfig.CodeMessageRecordCount);
        pidx += 2;
        utils.insertShort(out, pidx, mdtConfig.CodeMessageRecordCrc);
        pidx += 2;

        utils.insertShort(out, pidx, mdtConfig.VoiceRequestRecordCount);
        pidx += 2;
        utils.insertShort(out, pidx, mdtConfig.VoiceRequestRecordCrc);
        pidx += 2;

        utils.insertShort(out, pidx, mdtConfig.QueryRecordCount);
        pidx += 2;
        utils.insertShort(out, pidx, mdtConfig.QueryRecordCrc);
        pidx += 2;

        // The appended items are written in this order: OS version, extended software version,
        // meter info, key version, then the info string. This order differs from the order of the
        // flag bits.
        if (mdtConfig.OsVersionAppended)
        {
            // These strings end with a 0 char, not the 0x03 that the newer builders use. OsVersion
            // must not be null when its flag is set.
            temp = mdtConfig.OsVersion.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }

            out[pidx++] = 0;
        }

        if (mdtConfig.ExtSoftVerAppended)
        {
            temp = mdtConfig.ExtSoftVer.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }

            out[pidx++] = 0;
        }

        if (mdtConfig.MeterInfoAppended)
        {
            temp = mdtConfig.MeterInfo.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }

            out[pidx++] = 0;
        }

        // The key version is a bare 2-char short with no terminator.
        if (mdtConfig.EncryptKeyAppended)
        {
            utils.insertShort(out, pidx, mdtConfig.EncryptionKeyVersion);
            pidx += 2;
        }

        if (mdtConfig.TaxiLinQInfoAppended)
        {
            temp = mdtConfig.TaxiLinQInfo.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }

            out[pidx++] = 0;
        }

        out[pidx] = 0;
        if (mdtConfig.ARROEnabled)           out[pidx] |= 0x04;
        if (mdtConfig.NGPConnected)          out[pidx] |= 0x02;

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes four header chars, then for each field its type, its length and its raw data chars.
     * Nothing is escaped and no 0x03 terminators are added, so the receiver has to rely on the
     * length char to split the fields.
     */
    public char[] BuildFormData(outFormData formData)
    {
        char[] out = new char[4096];
        int pidx = 0;

        // In this layout the field count comes before the form type. BuildExtendedFormData swaps
        // these two.
        out[pidx++] = formData.FormNumber;
        out[pidx++] = formData.FormVersion;
        out[pidx++] = formData.NumberOfFields;
        out[pidx++] = formData.FormType;

        FormFieldRecord field;
        char[] temp;
        int len;
        int i;
        int j;
        int fieldLen;

        // NumberOfFields sets the loop count, so FieldRecords must hold at least that many
        // entries. Each FieldData must not be null.
        for(j = 0; j < formData.NumberOfFields; j++)
        {
            field = formData.FieldRecords.get(j);

            // Only the low 8 bits of the type and the length are kept. For example, a length of
            // 260 is sent as 4.
            out[pidx++] = (char)(field.FieldDataType & 0xFF);
            out[pidx++] = (char)(field.FieldLen & 0xFF);

            fieldLen = field.FieldLen;

            temp = field.FieldData.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }
        }

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * The flag byte holds four presence bits and the response code in its low 3 bits. For example,
     * a Response of 9 is sent as 1. The largest payload is 1+4+2+1 = 8 chars, which fits in the
     * 16-char buffer.
     */
    public char[] BuildJobResponse(outJobResponse jobResponse)
    {
        char[] out = new char[16];
        int pidx = 0;

        out[pidx] = 0;
        if (jobResponse.JobNumberAppended)       out[pidx] |= 0x80;
        if (jobResponse.EtaAppended)             out[pidx] |= 0x40;
        if (jobResponse.RejectReasonAppended)    out[pidx] |= 0x20;
        if (jobResponse.UpdatedEtaAppended)      out[pidx] |= 0x10;
        out[pidx] |= (char)(jobResponse.Response & 0x07);
        pidx++;

        if (jobResponse.JobNumberAppended)
        {
            utils.insertLong(out, pidx, jobResponse.JobNumber);
            pidx += 4;
        }
        // Either ETA flag adds the same single Eta short once, even when both flags are set.
        if (jobResponse.EtaAppended || jobResponse.UpdatedEtaAppended)
        {
            utils.insertShort(out, pidx, jobResponse.Eta);
            pidx += 2;
        }
        if (jobResponse.RejectReasonAppended)
        {
            out[pidx++] = (char)jobResponse.RejectReason;
        }

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes the bid number as 4 chars, then a flag byte. The flag byte carries the response kind
     * and the presence bits for drive time (0x01), distance (0x02), reject reason (0x04) and bid
     * type (0x08).
     */
    public char[] BuildBidResponse(outBidResponse bidResponse)
    {
        char[] out = new char[32];
        int pidx = 0;

        utils.insertLong(out, pidx, bidResponse.BidNumber);
        pidx += 4;

        out[pidx] = 0;
        // Reject sets 0x20 and timeout sets 0x40. Any other response leaves both bits clear. The
        // 0x04 reason bit is set only inside these two cases.
        if (bidResponse.Response == outBidResponse.RESPONSE_REJECT)
        {
            out[pidx] |= 0x20;
            if (bidResponse.RejectReasonAppended)
            {
                out[pidx] |= 0x04;
            }
        }
        else if(bidResponse.Response == outBidResponse.RESPONSE_TIMEOUT)
        {
            out[pidx] |= 0x40;
            if (bidResponse.RejectReasonAppended)
            {
                out[pidx] |= 0x04;
            }
        }

        if (bidResponse.DriveTimeAppended)       out[pidx] |= 0x01;
        if (bidResponse.DriveDistanceAppended)   out[pidx] |= 0x02;
        if (bidResponse.BidTypeAppended)         out[pidx] |= 0x08;
        pidx++;

        // The optional fields follow in a fixed order: drive time (1 char), distance (2 chars),
        // reason (1 char), bid type (1 char).
        if (bidResponse.DriveTimeAppended)
        {
            out[pidx++] = (char)bidResponse.DriveTime;
        }
        if (bidResponse.DriveDistanceAppended)
        {
            utils.insertShort(out, pidx, bidResponse.DriveDistance);
            pidx += 2;
        }
        if (bidResponse.RejectReasonAppended)
        {
            out[pidx++] = (char)bidResponse.RejectReason;
        }
        if (bidResponse.BidTypeAppended)
        {
            out[pidx++] = (char)bidResponse.BidType;
        }

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * The payload is the 2-char zone number and nothing else.
     */
    public char[] BuildBookRequest(outBookRequest bookRequest)
    {
        char[] out = new char[16];
        int pidx = 0;

        utils.insertShort(out, pidx, bookRequest.ZoneNumber);
        pidx += 2;

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * The payload is 3 chars: the request type, then a 2-char data short. The OR works because the
     * new buffer starts zeroed.
     */
    public char[] BuildGeneralRequest(outGeneralRequest generalRequest)
    {
        char[] out = new char[16];
        int pidx = 0;

        out[pidx] |= (char)generalRequest.Type;
        pidx++;

        utils.insertShort(out, pidx, generalRequest.Data);
        pidx += 2;

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes flags (0x80 on job, 0x40 job number, 0x20 GUID), then the meter type, the event and 4
     * data chars. The job number and a 0x03-terminated GUID follow when their conditions hold.
     */
    public char[] BuildMeterEvent(outMeterEvent meterEvent)
    {
        char[] out = new char[1024];
        char[] temp;
        int pidx = 0;
        int len;
        int i;

        out[pidx] = 0;
        if (meterEvent.OnJob)                   out[pidx] |= 0x80;
        if (meterEvent.JobNumberAppended)       out[pidx] |= 0x40;
        if (meterEvent.JobGUIDAppended)         out[pidx] |= 0x20;
        pidx++;

        out[pidx++] = (char)meterEvent.MeterType;
        out[pidx++] = (char)meterEvent.Event;
        // This keeps meterOn in step for WrapPacket. Events other than on and off leave meterOn
        // unchanged, so building a meter-on event affects the flags of every packet wrapped after
        // it.
        if(meterEvent.Event == outMeterEvent.EVENT_METER_ON)
        {
            meterOn = true;
        }
        else if (meterEvent.Event == outMeterEvent.EVENT_METER_OFF)
        {
            meterOn = false;
        }

        utils.insertLong(out, pidx, meterEvent.Data);
        pidx += 4;

        if (meterEvent.JobNumberAppended)
        {
            utils.insertLong(out, pidx, meterEvent.JobNumber);
            pidx += 4;
        }

        // The GUID is written only when its flag is set and it is not null. Its chars are copied
        // without escaping.
        if (meterEvent.JobGUIDAppended && meterEvent.JobGUID != null)
        {

            temp = meterEvent.JobGUID.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }

            out[pidx++] = 0x03;     // TODO put this in proper place
        }

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * The status byte packs emergency (0x80), meter (0x40), mode (bits 4-5), extended GPS (0x08)
     * and sync (0x01). The 2-char zone number follows.
     */
    public char[] BuildStatusResponse(outStatusResponse sr)
    {
        char[] out = new char[16];
        int pidx = 0;

        out[pidx] = 0;
        if (sr.Emergency)        out[pidx] |= 0x80;
        if (sr.MeterOn)          out[pidx] |= 0x40;
        if (sr.SyncRequest)      out[pidx] |= 0x01;

        // Only the low 2 bits of Mode survive. For example, Mode 2 gives 0x20, and Mode 5 gives
        // 0x50 & 0x30 = 0x10.
        out[pidx] |= (char)((sr.Mode << 4) & 0x30);
        if (sr.ExtendGps)        out[pidx] |= 0x08;
        pidx++;

        utils.insertShort(out, pidx, sr.ZoneNumber);
        pidx += 2;

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * The payload is a single char holding the low 8 bits of the reason.
     */
    public char[] BuildVoicRequest(outVoiceRequest vReq)
    {
        char[] out = new char[16];
        int pidx = 0;

        out[pidx++] = (char)(vReq.Reason & 0xFF);

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes the info code (low 4 bits) and the record count (low 8 bits). Each record then takes
     * 3 chars: a number short and a version char. The 1024-char buffer holds up to 340 records,
     * since 2 + 3×340 = 1022.
     */
    public char[] BuildVersionDetails(outVersionDetails verDet)
    {
        char[] out = new char[1024];
        int pidx = 0;

        out[pidx++] = (char)(verDet.Info & 0x0F);
        out[pidx++] = (char)(verDet.RecordCount & 0xFF);

        VersionRecord verRec;
        // The loop uses the unmasked RecordCount, so VerRecords must hold at least that many
        // entries.
        for(int i = 0; i < verDet.RecordCount; i++)
        {
            verRec = verDet.VerRecords.get(i);

            utils.insertShort(out, pidx, verRec.RecordNumber);
            pidx += 2;
            out[pidx++] = (char)(verRec.RecordVersion & 0xFF);
        }

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Splits the 32-bit event id into two shorts, high half first. For example, 0x00012345 is sent
     * as 0x0001 then 0x2345.
     */
    public char[] BuildSystemEvent(outSystemEvent systemEvent)
    {
        char[] out = new char[16];
        int pidx = 0;

        utils.insertShort(out, pidx, (int)((systemEvent.EventId >> 16) & 0xFFFF));
        pidx += 2;
        utils.insertShort(out, pidx, (int)(systemEvent.EventId & 0xFFFF));
        pidx += 2;

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes three single chars (meter type, stats type, units), then six 4-char totals, 27 chars
     * in all.
     */
    public char[] BuildMeterStats(outMeterStats meterStats)
    {
        char[] out = new char[32];
        int pidx = 0;

        out[pidx++] = (char)(meterStats.MeterType & 0xFF);
        out[pidx++] = (char)(meterStats.StatsType & 0xFF);
        out[pidx++] = (char)(meterStats.Units & 0xFF);
        utils.insertLong(out, pidx, meterStats.TotalFares);
        pidx += 4;
        utils.insertLong(out, pidx, meterStats.TotalExtras);
        pidx += 4;
        utils.insertLong(out, pidx, meterStats.TotalTax);
        pidx += 4;
        utils.insertLong(out, pidx, meterStats.TotalDistance);
        pidx += 4;
        utils.insertLong(out, pidx, meterStats.TotalPaidDistance);
        pidx += 4;
        utils.insertLong(out, pidx, meterStats.TotalTrips);
        pidx += 4;

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes the type and subtype chars, then two 4-char data values, 10 chars in all.
     */
    public char[] BuildGeneralExtendedRequest(outGeneralExtReq genExtReq)
    {
        char[] out = new char[16];
        int pidx = 0;

        out[pidx++] = (char)(genExtReq.RequestType & 0xFF);
        out[pidx++] = (char)(genExtReq.RequestSubType & 0xFF);

        utils.insertLong(out, pidx, genExtReq.RequestData);
        pidx += 4;
        utils.insertLong(out, pidx, genExtReq.RequestData2);
        pidx += 4;

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * The flag byte has 0x01 set when a PIN follows. Next comes the driver id, then 0x03. The PIN
     * chars, when present, are followed by a second 0x03. DriverId must not be null. Nothing is
     * escaped.
     */
    public char[] BuildSignOnRequest(outSignOnReq signOnReq)
    {
        char[] out = new char[1024];
        char[] temp;
        int pidx = 0;
        int len;
        int i;

        out[pidx] = 0;
        if(signOnReq.DriverPinAppended)
        {
            out[pidx] |= 0x01;
        }
        pidx++;

        temp = signOnReq.DriverId.toCharArray();

        len = temp.length;
        for(i = 0; i < len; i++)
        {
            out[pidx++] = temp[i];
        }

        out[pidx++] = (char)0x03;   // TODO put this in proper place

        if (signOnReq.DriverPinAppended)
        {
            temp = signOnReq.DriverPin.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }
        }

        // This terminator is written even without a PIN, so the payload always ends with an empty
        // or filled PIN field.
        out[pidx++] = (char)0x03;   // TODO put this in proper place

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes two flag bytes and a payment-method char, then the announced fields in the order of
     * their flag bits. The prepaid bit (0x08) and the no-trip bit (0x40) carry no data. An
     * optional third flag byte and its fields follow, then the other-charges list, then the
     * pairing token for one payment method.
     */
    public char[] BuildPaymentComplete(outPaymentComplete paymentComplete)
    {
        char[] out = new char[1024];
        char[] temp;
        char[] temp1 = new char[4];
        int pidx = 0;
        int len;
        int i;
        int j;

        out[pidx] = 0;
        if (paymentComplete.FareAmountAppended)          out[pidx] |= 0x01;
        if (paymentComplete.TipAmountAppended)           out[pidx] |= 0x02;
        if (paymentComplete.ExtrasAmountAppended)        out[pidx] |= 0x04;
        if (paymentComplete.PrePaidJob)                  out[pidx] |= 0x08;
        if (paymentComplete.SequenceNumberAppended)      out[pidx] |= 0x10;
        if (paymentComplete.AuthCodeAppended)            out[pidx] |= 0x20;
        if (paymentComplete.TollsAmountAppended)         out[pidx] |= 0x40;
        if (paymentComplete.SurchargeAmountAppended)     out[pidx] |= 0x80;
        pidx++;

        out[pidx] = 0;
        if (paymentComplete.CardAppended)                out[pidx] |= 0x01;
        if (paymentComplete.TaxAppended)                 out[pidx] |= 0x02;
        if (paymentComplete.DiscountAppended)            out[pidx] |= 0x04;
        if (paymentComplete.ApprovedAppended)            out[pidx] |= 0x08;
        if (paymentComplete.CollectAppended)             out[pidx] |= 0x10;
        if (paymentComplete.eMailAppended)               out[pidx] |= 0x20;
        if (paymentComplete.NoTrip)                      out[pidx] |= 0x40;
        if (paymentComplete.CardTypeAppended)            out[pidx] |= 0x80;
        pidx++;

        out[pidx++] = (char)(paymentComplete.PaymentMethod & 0xFF);

        // The amounts are 4-char values with no terminator. The text fields end with 0x03 and are
        // copied without escaping.
        if (paymentComplete.FareAmountAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.FareAmount);
            pidx += 4;
        }

        if(paymentComplete.TipAmountAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.TipAmount);
            pidx += 4;
        }

        if(paymentComplete.ExtrasAmountAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.ExtrasAmount);
            pidx += 4;
        }

        if (paymentComplete.SequenceNumberAppended && paymentComplete.SequenceNumber != null)
        {
            temp = paymentComplete.SequenceNumber.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }

            out[pidx++] = 0x03;   // TODO do this in proper manner
        }

        // AuthCode must not be null when its flag is set, because it is read without a null check.
        if (paymentComplete.AuthCodeAppended)
        {
            temp = paymentComplete.AuthCode.toCharArray();

            len = temp.length;
            for(i = 0; i < len; i++)
            {
                out[pidx++] = temp[i];
            }

            out[pidx++] = 0x03;   // TODO do this in proper manner
        }

        if(paymentComplete.TollsAmountAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.TollsAmount);
            pidx += 4;
        }

        if(paymentComplete.SurchargeAmountAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.SurchargeAmount);
            pidx += 4;
        }

        // A null card still writes the 0x03 terminator, so the field is present but empty. The
        // card type and email fields work the same way.
        if (paymentComplete.CardAppended)
        {
            if (paymentComplete.Card != null)
            {
                temp = paymentComplete.Card.toCharArray();

                len = temp.length;
                for (i = 0; i < len; i++)
                {
                    out[pidx++] = temp[i];
                }
            }
            out[pidx++] = 0x03;   // TODO do this in proper manner
        }

        if (paymentComplete.TaxAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.Tax);
            pidx += 4;
        }

        if(paymentComplete.DiscountAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.Discount);
            pidx += 4;
        }

        if(paymentComplete.ApprovedAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.Approved);
            pidx += 4;
        }

        if (paymentComplete.CollectAppended)
        {
            utils.insertLong(out, pidx, paymentComplete.Collect);
            pidx += 4;
        }

        if (paymentComplete.eMailAppended)
        {
            if (paymentComplete.eMail != null)
            {
                temp = paymentComplete.eMail.toCharArray();

                len = temp.length;
                for (i = 0; i < len; i++)
                {
                    out[pidx++] = temp[i];
                }
            }
            out[pidx++] = 0x03;   // TODO do this in proper manner
        }

        if (paymentComplete.CardTypeAppended)
        {
            if (paymentComplete.CardType != null)
            {
                temp = paymentComplete.CardType.toCharArray();

                len = temp.length;
                for (i = 0; i < len; i++)
                {
                    out[pidx++] = temp[i];
                }
            }
            out[pidx++] = 0x03;   // TODO do this in proper manner
        }

        // The third flag byte and a zero fourth char are written only when one of these seven
        // conditions holds. Bit 0x08 is never set here.
        if (paymentComplete.ShiftUUidAppended ||
            paymentComplete.RefIdAppended ||
            paymentComplete.ProviderAppended ||
            paymentComplete.JobRefNumAppended ||
            paymentComplete.AutoApproved ||
            paymentComplete.DriverIdAppended ||
            paymentComplete.JobGUIDAppended)
        {
            out[pidx] = 0;
            if (paymentComplete.ShiftUUidAppended)          out[pidx] |= (char)1;
            if (paymentComplete.RefIdAppended)              out[pidx] |= (char)2;
            if (paymentComplete.ProviderAppended)           out[pidx] |= (char)4;
            if (paymentComplete.JobRefNumAppended)          out[pidx] |= (char)(0x10);
            if (paymentComplete.DriverIdAppended)              out[pidx] |= (char)(0x20);
            if (paymentComplete.JobGUIDAppended)            out[pidx] |= (char)(0x40);
            if (paymentComplete.AutoApproved)               out[pidx] |= (char)(0x80);
            pidx++;

            // This fourth char is always 0.
            out[pidx++] = 0;

            // Each of these four strings is written as its chars, or nothing if it is null,
            // followed by 0x03.
            if (paymentComplete.ShiftUUidAppended)
            {
                if (paymentComplete.ShiftUUid != null) {
                    temp = paymentComplete.ShiftUUid.toCharArray();

                    len = temp.length;
                    for (i = 0; i < len; i++) {
                        out[pidx++] = temp[i];
                    }
                }
                out[pidx++] = 0x03;
            }

            if (paymentComplete.RefIdAppended)
            {
                if (paymentComplete.ReferenceId != null) {
                    temp = paymentComplete.ReferenceId.toCharArray();

                    len = temp.length;
                    for (i = 0; i < len; i++) {
                        out[pidx++] = temp[i];
                    }
                }
                out[pidx++] = 0x03;
            }

            if (paymentComplete.ProviderAppended)
            {
                if (paymentComplete.Provider != null) {
                    temp = paymentComplete.Provider.toCharArray();

                    len = temp.length;
                    for (i = 0; i < len; i++) {
                        out[pidx++] = temp[i];
                    }
                }
                out[pidx++] = 0x03;
            }

            if (paymentComplete.JobRefNumAppended)
            {
                if (paymentComplete.JobRefId != null) {
                    temp = paymentComplete.JobRefId.toCharArray();

                    len = temp.length;
                    for (i = 0; i < len; i++) {
                        out[pidx++] = temp[i];
                    }
                }
                out[pidx++] = 0x03;
            }
        }

        // The driver id and GUID are written after the block, but their flags are among the
        // block's conditions. So whenever either field is written, the third flag byte has already
        // been emitted before it.
        if (paymentComplete.DriverIdAppended)
        {
            if (paymentComplete.DriverId != null) {
                temp = paymentComplete.DriverId.toCharArray();

                len = temp.length;
                for (i = 0; i < len; i++) {
                    out[pidx++] = temp[i];
                }
            }
            out[pidx++] = 0x03;
        }

        if (paymentComplete.JobGUIDAppended)
        {
            if (paymentComplete.JobGUID != null) {
                temp = paymentComplete.JobGUID.toCharArray();

                len = temp.length;
                for (i = 0; i < len; i++) {
                    out[pidx++] = temp[i];
                }
            }
            out[pidx++] = 0x03;
        }

        // Other charges
        if(paymentComplete.OtherCharges != null && paymentComplete.OtherCharges.size() > 0) {
            // The count is escaped and then terminated. Each charge then writes its type, name,
            // quantity and amount, each followed by 0x03. A null or empty list writes a single 0
            // count and 0x03.
            pidx += FieldDleStuff(out, pidx, (char) (paymentComplete.OtherCharges.size() & 0xFF));
            out[pidx++] = 0x03;

            for(i = 0; i < paymentComplete.OtherCharges.size(); i++) {
                pidx += FieldDleStuff(out, pidx, (char) (paymentComplete.OtherCharges.get(i).Type & 0xFF));
                out[pidx++] = 0x03;

                // A null name becomes a single 0 char. A non-null name is copied without escaping.
                if (paymentComplete.OtherCharges.get(i).Name != null) {
                    temp = paymentComplete.OtherCharges.get(i).Name.toCharArray();

                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;
                out[pidx++] = 0x03;

                pidx += FieldDleStuff(out, pidx, (char) (paymentComplete.OtherCharges.get(i).Quantity & 0xFF));
                out[pidx++] = 0x03;

                // The amount is first packed into the 4-char temp1 and then escaped. Escaping can
                // make it up to 8 chars; for example, a 0x10 char becomes 0x10 0x90.
                utils.insertLong(temp1, 0, paymentComplete.OtherCharges.get(i).Amount);
                temp = temp1;

                pidx += FieldDleStuff(out, pidx, temp);
                out[pidx++] = 0x03;

            }
        }else{
            out[pidx++] = (char) (0 & 0xFF);
            out[pidx++] = 0x03;
        }

        // include pairing token for payment method 4
        if (paymentComplete.PaymentMethod == outPaymentComplete.PAY_METH_MAPI) {
            // A null token still writes the terminator, which leaves an empty field.
            if (paymentComplete.PairingToken != null) {
                temp = paymentComplete.PairingToken.toCharArray();

                len = temp.length;
                for (i = 0; i < len; i++) {
                    out[pidx++] = temp[i];
                }
            }

            out[pidx++] = 0x03;   // TODO do this in proper manner
        }

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Writes the form number, version, type and field count (in that order), then the 2-char key
     * version. Each field then writes its type, fill type, flags and data, each escaped and
     * followed by 0x03.
     */
    public char[] BuildExtendedFormData(outFormData formData)
    {
        char[] out = new char[2048];
        int pidx = 0;

        out[pidx++] = (char)(formData.FormNumber & 0xFF);
        out[pidx++] = (char)(formData.FormVersion & 0xFF);
        out[pidx++] = (char)(formData.FormType & 0xFF);
        out[pidx++] = (char)(formData.NumberOfFields & 0xFF);

        utils.insertShort(out, pidx, formData.EncryptionKeyVersion);
        pidx += 2;

        // A single cipher object built from the form's key serves every field in this call.
        TwofishCbc cryptic = new TwofishCbc(formData.EncryptionKey);

        byte[] EncryptedString = null;

        for(int i = 0; i < formData.NumberOfFields; i++)
        {
            FormFieldRecord field = formData.FieldRecords.get(i);

            pidx += FieldDleStuff(out, pidx, (char)field.FieldDataType); out[pidx++] = 0x03;    // TODO put this in proper place
            pidx += FieldDleStuff(out, pidx, (char)field.FieldFillType); out[pidx++] = 0x03;    // TODO put this in proper place

            // With DefaultEncryptFields set, the choice comes from the fill-type list in
            // encryptField. Otherwise a field is encrypted only when bit 0x80 of its fill type is
            // set.
            if (formData.DefaultEncryptFields)
            {
                if (encryptField(field.FieldFillType))
                {
                    // This changes the caller's field record, so bit 0x01 stays set on it after
                    // the call. The receiver reads this bit to tell that the data is encrypted.
                    field.FieldFlags |= 1;
                    EncryptedString = cryptic.EncryptString(field.FieldData);
                }
            }
            else
            {
                if ((field.FieldFillType & 0x80) == 0x80)
                {
                    field.FieldFlags |= 1;
                    EncryptedString = cryptic.EncryptString(field.FieldData);
                }
            }

            pidx += FieldDleStuff(out, pidx, (char)field.FieldFlags);
            out[pidx++] = 0x03;    // TODO put this in proper place

            // The output of EncryptString is sent only when it exists and bit 0x01 is set.
            // Otherwise the plain FieldData chars are escaped and sent.
            if( EncryptedString != null &&
                (field.FieldFlags & 1) == 1)
            {
                pidx += FieldDleStuff(out, pidx, EncryptedString);
            }
            else
            {
                pidx += FieldDleStuff(out, pidx, field.FieldData.toCharArray());
            }
            out[pidx++] = 0x03;    // TODO put this in proper place
        }

        out = utils.shrink(out, pidx);

        return out;
    }

    /**
     * Every field ends with 0x03 and most are escaped. The order is job number, prepaid, pickup
     * date/time, pickup coordinates, dropoff date/time, dropoff coordinates, passengers, thirteen
     * 4-char values, other charges, payments, driver id and GUID.
     */
    public char[] BuildTripReport(outTripReport tripReport)
    {
        char[] out = new char[1024];
        char[] temp;
        char[] temp1 = new char[4];
        int pidx = 0;
        int len;
        int i;
        int j;

        utils.insertLong(temp1, 0, tripReport.JobNumber);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        // Prepaid is sent as one char, 1 or 0.
        pidx += FieldDleStuff(out, pidx, (char)((tripReport.Prepaid) ? 1 : 0)); out[pidx++] = 0x03;

        Time mdTimeTemp = new Time();
        // A time of 0 means none, and is written as three zeros, 0x03, then three zeros. Otherwise
        // the time is converted to local date and time chars, each escaped. For example, day 3
        // becomes 0x10 0x83 and hour 16 becomes 0x10 0x90.
        if(tripReport.PickUpTime != 0) {
            mdTimeTemp.set(tripReport.PickUpTime);
            pidx += FieldDleStuff(out, pidx, (char) ((mdTimeTemp.year - 2000) & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) ((mdTimeTemp.month + 1) & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.monthDay & 0xFF));
            out[pidx++] = 0x03;
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.hour & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.minute & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.second & 0xFF));
        }else {
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
            out[pidx++] = 0x03;
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
        }
        // This closes the time-of-day group, so each timestamp takes two 0x03-terminated fields.
        out[pidx++] = 0x03;
        // Each coordinate goes out as a 4-byte float.
        utils.insertFloat(temp1, 0, (float) tripReport.PickUpLat);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertFloat(temp1, 0, (float) tripReport.PickUpLon);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;

        // The dropoff time follows the same rule as the pickup time, with 0 written as two
        // all-zero groups.
        if(tripReport.DropoffTime != 0) {
            mdTimeTemp.set(tripReport.DropoffTime);
            pidx += FieldDleStuff(out, pidx, (char) ((mdTimeTemp.year - 2000) & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) ((mdTimeTemp.month + 1) & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.monthDay & 0xFF));
            out[pidx++] = 0x03;
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.hour & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.minute & 0xFF));
            pidx += FieldDleStuff(out, pidx, (char) (mdTimeTemp.second & 0xFF));
        }else {
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
            out[pidx++] = 0x03;
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
            out[pidx++] = 0x00;
        }
        out[pidx++] = 0x03;

        utils.insertFloat(temp1, 0, (float) tripReport.DropoffLat);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertFloat(temp1, 0, (float) tripReport.DropoffLon);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        // Only the low 8 bits of the passenger count are sent.
        pidx += FieldDleStuff(out, pidx, (char)(tripReport.Passengers & 0xFF)); out[pidx++] = 0x03;

        // Thirteen 4-char values follow, from the enroute distance to the fees amount, each
        // escaped and terminated. The receiver identifies them by position only.
        utils.insertLong(temp1, 0, tripReport.EnrouteDist);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.TripDistance);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.AcceptOdo);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.PickUpOdo);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.DropOffOdo);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.FareAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.ExtrasAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.TaxAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.TollsAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.SurchAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.DiscountAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.TipsAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;
        utils.insertLong(temp1, 0, tripReport.FeesAmount);
        pidx += FieldDleStuff(out, pidx, temp1); out[pidx++] = 0x03;

        // The other-charges list uses the same layout as in BuildPaymentComplete, with a single 0
        // count when it is null or empty.
        if(tripReport.OtherCharges != null && tripReport.OtherCharges.size() > 0) {
            pidx += FieldDleStuff(out, pidx, (char) (tripReport.OtherCharges.size() & 0xFF));
            out[pidx++] = 0x03;

            for(i = 0; i < tripReport.OtherCharges.size(); i++) {
                pidx += FieldDleStuff(out, pidx, (char) (tripReport.OtherCharges.get(i).Type & 0xFF));
                out[pidx++] = 0x03;

                if (tripReport.OtherCharges.get(i).Name != null) {
                    temp = tripReport.OtherCharges.get(i).Name.toCharArray();

                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;
                out[pidx++] = 0x03;

                pidx += FieldDleStuff(out, pidx, (char) (tripReport.OtherCharges.get(i).Quantity & 0xFF));
                out[pidx++] = 0x03;

                utils.insertLong(temp1, 0, tripReport.OtherCharges.get(i).Amount);
                temp = temp1;
                pidx += FieldDleStuff(out, pidx, temp);
                out[pidx++] = 0x03;
            }
        }else{
            out[pidx++] = 0x00;
            out[pidx++] = 0x03;
        }

        // Builds a text summary of each payment's method and amounts for the debug log. None of it
        // goes into the packet.
        String ToLog = "Trip Report Payment: ";
        // The payment count comes first. Each payment then writes its method, a 0 char, and four
        // escaped 4-char amounts (tip, fee, approved, collect). Six strings follow, each a single
        // 0 when null.
        if(tripReport.Payments != null && tripReport.Payments.size() > 0) {
            pidx += FieldDleStuff(out, pidx, (char) (tripReport.Payments.size() & 0xFF));
            out[pidx++] = 0x03;

            for(i = 0; i < tripReport.Payments.size(); i++) {
                ToLog += "\nid:" + i;
                pidx += FieldDleStuff(out, pidx, (char) (tripReport.Payments.get(i).Method & 0xFF));
                out[pidx++] = 0x03;
                ToLog += "\nMethod:" + tripReport.Payments.get(i).Method;

                // This slot is always a single escaped 0 followed by its terminator.
                pidx += FieldDleStuff(out, pidx, (char) 0);
                out[pidx++] = 0x03;

                utils.insertLong(temp1, 0, tripReport.Payments.get(i).TipAmount);
                temp = temp1;
                pidx += FieldDleStuff(out, pidx, temp);
                out[pidx++] = 0x03;
                ToLog += "\nTip:" + tripReport.Payments.get(i).TipAmount;

                utils.insertLong(temp1, 0, tripReport.Payments.get(i).FeeAmount);
                temp = temp1;
                pidx += FieldDleStuff(out, pidx, temp);
                out[pidx++] = 0x03;
                ToLog += "\nFee:" + tripReport.Payments.get(i).FeeAmount;

                utils.insertLong(temp1, 0, tripReport.Payments.get(i).ApprovedAmount);
                temp = temp1;
                pidx += FieldDleStuff(out, pidx, temp);
                out[pidx++] = 0x03;
                ToLog += "\nApproved:" + tripReport.Payments.get(i).ApprovedAmount;

                utils.insertLong(temp1, 0, tripReport.Payments.get(i).CollectAmount);
                temp = temp1;
                pidx += FieldDleStuff(out, pidx, temp);
                out[pidx++] = 0x03;
                ToLog += "\nCollect:" + tripReport.Payments.get(i).CollectAmount;

                // The string fields are copied without escaping. A null value becomes a 0 char, so
                // every payment has the same number of fields.
                if(tripReport.Payments.get(i).AccountNumber != null) {
                    temp = tripReport.Payments.get(i).AccountNumber.toCharArray();
                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;

                out[pidx++] = 0x03;

                if(tripReport.Payments.get(i).CardType != null) {
                    temp = tripReport.Payments.get(i).CardType.toCharArray();
                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;

                out[pidx++] = 0x03;

                if(tripReport.Payments.get(i).Sequence != null) {
                    temp = tripReport.Payments.get(i).Sequence.toCharArray();
                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;

                out[pidx++] = 0x03;

                if(tripReport.Payments.get(i).AuthCode != null) {
                    temp = tripReport.Payments.get(i).AuthCode.toCharArray();
                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;

                out[pidx++] = 0x03;

                if(tripReport.Payments.get(i).eMail != null) {
                    temp = tripReport.Payments.get(i).eMail.toCharArray();
                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;

                out[pidx++] = 0x03;

                if(tripReport.Payments.get(i).RefID != null) {
                    temp = tripReport.Payments.get(i).RefID.toCharArray();
                    len = temp.length;
                    for (j = 0; j < len; j++) {
                        out[pidx++] = temp[j];
                    }
                }else
                    out[pidx++] = 0x00;

                out[pidx++] = 0x03;
            }
        }else{
            out[pidx++] = 0x00;
            out[pidx++] = 0x03;
        }
        Log.d("BuildTripReport", ToLog);

        // A null driver id or GUID becomes a single 0 char plus 0x03, which keeps the field count
        // fixed.
        if(tripReport.DriverId != null) {
            temp = tripReport.DriverId.toCharArray();
            len = temp.length;
            for (i = 0; i < len; i++) {
                out[pidx++] = temp[i];
            }
            out[pidx++] = 0x03;
        }else{
            out[pidx++] = 0x00;
            out[pidx++] = 0x03;
        }
        if(tripReport.JobGUID != null) {
            temp = tripReport.JobGUID.toCharArray();
            len = temp.length;
            for (i = 0; i < len; i++) {
                out[pidx++] = temp[i];
            }
            out[pidx++] = 0x03;
        }else{
            out[pidx++] = 0x00;
            out[pidx++] = 0x03;
        }

        out = utils.shrink(out, pidx);

        return out;
    }

    /**
     * The flag byte always has 0x10 set. It also carries term config (0x80), split payment (0x40),
     * pairing (0x20), NGP (0x02) and extended offer (0x01). A series of 0x03-terminated fields
     * follows.
     */
    public char[] BuildMDTInfo(outMDTInfo MDTInfo)
    {
        char[] out = new char[1024];
        char[] temp;
        int pidx = 0;
        int len;
        int i;

        out[pidx] = 0;
        if(MDTInfo.TermConfigReceived)       out[pidx] |=  0x80;
        if(MDTInfo.SplitPaymentEnabled)      out[pidx] |=  0x40;
        if(MDTInfo.ARROPairing)              out[pidx] |=  0x20;
        if(MDTInfo.NGPConnected)             out[pidx] |=  0x02;
        out[pidx] |=  0x10;
        if(MDTInfo.ExtendedJobOfferSupport)  out[pidx] |=  0x01;
        pidx++;

        // Every string field read here must be non-null, because each is read without a check.
        // None of them is escaped.
        temp = MDTInfo.MDTVer.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.TimeZone.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        // The count is a bare 2-char short followed by 0x03, with no escaping. The CRC that
        // follows is sent as text.
        utils.insertShort(out, pidx, MDTInfo.FormRecordCount);
        pidx += 2;
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.FormRecordCrc.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.OSVer.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        // MeterType is the only field here that goes through escaping. EncryptVer below is copied
        // as a raw char.
        pidx += FieldDleStuff(out, pidx, MDTInfo.MeterType);
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.MeterVer.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        out[pidx++] = MDTInfo.EncryptVer;
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.TaxiLinQVer.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.ModemModel.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.ModemManufacture.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.ModemIMEI.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.ModemVersion.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.PhoneNumber.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.UUID.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.POSID.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = MDTInfo.FleetID.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        out = utils.shrink(out, pidx);
        return out;
    }

    /**
     * Starts with a 0 field. Then come the destination, text, user id and message id, each copied
     * without escaping and followed by 0x03. All four must be non-null.
     */
    public char[] BuildTextMessage(outTextMessage textMessage)
    {
        char[] out = new char[2048];
        char[] temp;

        int pidx = 0;
        int len;
        int i;

        out[pidx++] = 0;
        out[pidx++] = 0x03;         // TODO do this in proper manner

        temp = textMessage.Destination.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = textMessage.Text.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = textMessage.UserId.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        temp = textMessage.MsgId.toCharArray();
        len = temp.length;
        for (i = 0; i < len; i++) {
            out[pidx++] = temp[i];
        }
        out[pidx++] = 0x03;   // TODO do this in proper manner

        out = utils.shrink(out, pidx);
        return out;
    }



    /**
     * Returns a zero-length payload whatever it is given, so wrapping it gives a packet whose
     * length chars are 0.
     */
    public char[] BuildEmergency(outEmergency emerg)
    {
        return new char[0];
    }

    // escapes ETX (0x03) and DLE (0x10) with a DLE prefix; returns the number of chars written
    private int FieldDleStuff(char[] destination, int start, char[] source)
    {
        int c = 0;
        // Example: the source {0x41, 0x10} writes 0x41, 0x10, 0x90 and returns 3. The output can
        // be up to twice as long as the source.
        for (int i=0; i<source.length; i++) {
            if (source[i] == 0x03 || source[i] == 0x10) {
                destination[start + c] = 0x10;
                // The pre-increment moves to the slot after the 0x10 prefix. The c++ that follows
                // then moves past both chars.
                destination[start + ++c] = (char) (source[i] + 0x80 & 0xFF);
            } else {
                destination[start + c] = source[i];
            }
            c++;
        }
        return c;
    }

    /**
     * Applies the same escaping to byte data, such as encrypted field output. Bytes that need no
     * escaping are copied with a char cast.
     */
    private int FieldDleStuff(char[] destination, int start, byte[] source)
    {
        int c = 0;
        for (int i=0; i<source.length; i++) {
            if (source[i] == 0x03 || source[i] == 0x10) {
                destination[start + c] = 0x10;
                destination[start + ++c] = (char) (source[i] + 0x80 & 0xFF);
            } else {
                destination[start + c] = (char) source[i];
            }
            c++;
        }
        return c;
    }

    /**
     * Returns 1 for a plain char and 2 for an escaped one. For example, 0x10 is written as 0x10
     * 0x90.
     */
    private int FieldDleStuff(char[] destination, int start, char source)
    {
        int c = 0;
        if (source == 0x03 || source == 0x10) {
            destination[start + c] = 0x10;
            c++;
            destination[start + c] = (char) (source + 0x80 & 0xFF);
        } else {
            destination[start + c] = source;
        }
        return c + 1;
    }

    /**
     * Sets the GPS source that WrapPacket prefers. Passing null makes WrapPacket fall back to the
     * Android fix.
     */
    public void setLocation(GPS gps) {
        this.gps = gps;
    }

    /**
     * Returns true for the eight card, track, zip and CVV fill types listed. BuildExtendedFormData
     * uses it only when DefaultEncryptFields is set.
     */
    private boolean encryptField(int FillType)
    {
        if(FillType == FormField.FILL_CC_TRACK2_ACC_NUM || FillType == FormField.FILL_CC_TRACK2_EXP_DATE || FillType == FormField.FILL_CC_TRACK2_ENCRYPT_DATA || FillType == FormField.FILL_CC_TRACK1_NAME ||
           FillType == FormField.FILL_CARD_RAW_TRACK_1 || FillType == FormField.FILL_CARD_RAW_TRACK_2 || FillType == FormField.FILL_ZIP_CODE || FillType == FormField.FILL_CCARD_CCV2)
            return true;
        else
            return false;
}

}
