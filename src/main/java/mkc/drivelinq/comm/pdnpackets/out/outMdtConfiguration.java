package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outMdtConfiguration implements Serializable
{
	private static final long serialVersionUID = 13500L;
	public static final char PacketType = '\u0001';
	
	public String AppVerShort;
	public String AppVerReadyToLoad;
	public boolean PowerUpReceived = false;
	public char TimeZone;
	public int QueryRecordCount;
	public int QueryRecordCrc;
	public int ZoneTextRecordCount;
	public int ZoneTextRecordCrc;
	public int FormRecordCount;
	public int FormRecordCrc;
	public int CommonTextRecordCount;
	public int CommonTextRecordCrc;
	public int VoiceRequestRecordCount;
	public int VoiceRequestRecordCrc;
	public int CodeMessageRecordCount;
	public int CodeMessageRecordCrc;
	public boolean UniFormVerCrc = false;
	public boolean EncryptKeyAppended = false;
	public int EncryptionKeyVersion;
	public boolean OsVersionAppended = false;
	public String OsVersion;
	public boolean ExtSoftVerAppended = false;
	public String ExtSoftVer;
	public boolean MeterInfoAppended = false;
	public String MeterInfo;
	public char MeterType;
	public boolean TaxiLinQInfoAppended = false;
	public String TaxiLinQInfo;
	public boolean SplitPaymentEnabled = false;
	public boolean ModemInfoAppended = false;
	public boolean ARROEnabled = false;
	public boolean NGPConnected = false;
	
	public static final char DISCRETE_METER = 0x01;
	public static final char PULSAR_METER = 0x02;
	public static final char CENTRODYNE_METER = 0x03;
	public static final char TAXITRONIC_METER = 0x06;
	public static final char DIGITAX_METER = 0x07;
	public static final char COMMON_METER = 0x08;
	public static final char CYGNUS_METER = 0x09;
	public static final char TAXSIM_METER = 0x0a;
	public static final char RECORD_METER = 0x0b;
	public static final char NO_METER = 0x00;

}
