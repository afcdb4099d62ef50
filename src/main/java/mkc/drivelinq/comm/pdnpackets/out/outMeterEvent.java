package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outMeterEvent implements Serializable
{
	public static final char PacketType = '\u0007';
	private static final long serialVersionUID = 128L;
	
	public static final int EVENT_METER_ON = 0x01;
	public static final int EVENT_METER_OFF = 0x02;
	public static final int EVENT_METER_FAILURE = 0x03;
	public static final int EVENT_METER_DISCONNECTED = 0x04;
	public static final int EVENT_METER_CONNECTED = 0x05;
	public static final int EVENT_METER_VERSION = 0x06;
	
	public static final char DISCRETE_METER = 0x01;
	public static final char PULSAR_METER = 0x02;
	public static final char CENTRODYNE_METER = 0x03;
	public static final char TAXITRONIC_METER = 0x06;
	public static final char DIGITAX_METER = 0x07;
	public static final char COMMON_METER = 0x08;
	public static final char CYGNUS_METER = 0x09;
	public static final char TAXSIM_METER = 0x0a;
	public static final char RECORD_METER = 0x0b;
	public static final char FAKE_METER = 0x10;
	public static final char CURB_METER = 0x11;
	public static final char NO_METER = 0x00;
	
	public boolean OnJob = false;
	public long JobNumber;
	public String JobGUID;
	public int MeterType;
	public int Event;
	public long Data;
	public boolean JobNumberAppended = false;
	public boolean JobGUIDAppended = false;
}
