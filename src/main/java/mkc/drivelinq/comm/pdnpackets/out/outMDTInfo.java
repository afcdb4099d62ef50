/*
 * Reports the terminal's software versions, time zone, meter type and version, modem and identity
 * details, and feature flags. Every string field starts empty and MeterType starts as NO_METER, so
 * untouched strings print blank rather than null. toString covers only part of the fields, leaving
 * out the modem details, form record count and CRC, and most of the flags.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outMDTInfo implements Serializable
{
	private static final long serialVersionUID = 122L;
	public static final char PacketType = '\u0014';
	
	public String MDTVer = "";
	public String TimeZone = "";
	public int FormRecordCount = 0;
	public String FormRecordCrc = "";	
	public String OSVer = "";
	public char MeterType = NO_METER;
	public String MeterVer = "";
	public boolean TermConfigReceived;
	public char EncryptVer = 0;
	public String TaxiLinQVer = "";
	public boolean UniversalFormCRC;
	
	/**
	 * Meter codes skip 4 and 5; outMdtConfiguration and outMeterEvent also define RECORD_METER as
	 * 0x0b, which this list lacks.
	 */
	public static final char DISCRETE_METER = 0x01;
	public static final char PULSAR_METER = 0x02;
	public static final char CENTRODYNE_METER = 0x03;
	public static final char TAXITRONIC_METER = 0x06;
	public static final char DIGITAX_METER = 0x07;
	public static final char COMMON_METER = 0x08;
	public static final char CYGNUS_METER = 0x09;
	public static final char TAXSIM_METER = 0x0a;
	public static final char NO_METER = 0x00;
	
	public String ModemModel = "";
	public String ModemManufacture = "";
	public String ModemIMEI = "";
	public String ModemVersion = "";
	public String PhoneNumber = "";
	public String UUID = "";
	public String POSID = "";
	public String FleetID = "";
	public boolean ExtendedJobOfferSupport;
	public boolean ARROPairing = true;
	public boolean NGPConnected;
	public boolean Flag0;
	public boolean SplitPaymentEnabled;
	public boolean Flag3;
	public boolean Flag5;
	
	@Override
	public String toString()
	{
		// MeterType is a char, so concatenation appends the character itself: DISCRETE_METER shows
		// as U+0001, not the digit 1.
		return "MDT Info:" + this.MDTVer + ", TermConfigReceived:" + this.TermConfigReceived + ", ExtendedJobOfferSupport:" + ExtendedJobOfferSupport + 
				", OSVer:" + this.OSVer + ", MeterType:"+this.MeterType + ", MeterVer:" + this.MeterVer + ", TaxiLinQVer:" + this.TaxiLinQVer + 
				", PhoneNumber:" + this.PhoneNumber + ", UUID:" + this.UUID + ", POSID:" + this.POSID + ", FleetID:" + this.FleetID;
	}

	

	
}
