/*
 * Holds terminal configuration, packet type 1. It carries vehicle status and driver identification
 * codes, company and vehicle type values each paired with a Valid flag, and encryption and
 * manifest switches. Nested KeyTimers and GpsReporting settings are created along with the packet,
 * and toString reads straight through them into one multi-line log text.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class inTerminalConfig implements Serializable {
	public  final static char PacketType = 1;
	private final static long serialVersionUID = 1L;

	public final static int VEH_STATUS_EMERGENCY = 0;
	public final static int VEH_STATUS_IDLE = 1;
	public final static int VEH_STATUS_SUSPENDED = 2;
	
	public final static int DRV_ID_NONE = 0;
	public final static int DRV_ID_FORM = 1;
	public final static int DRV_ID_FROM_SWIPE_PIN = 2;
	public final static int DRV_ID_MANUAL_PIN = 3;

	public long TimeStamp;
	public boolean cvdIgnored = false;
	public boolean resetKeyTimers = false;
	public boolean allowJobReject = false;
	public int VehicleStatus;				//see VEH_STATUS_ above, i.e. EMERGENCY, IDLE, SUSPENDED
	public int DriverId;					//see DRV_ID_ above. i.e. NONE, FORM, FROM_SWIPE_PIN, MANUAL_PIN
	public int timeZoneIndex;
	public int cvdUnits;
	public boolean ReportMeterStats;
	public boolean SendMeterEventsForStreet;
	/**
	 * toString prints CompanyId and VehicleType whatever their Valid flags hold, so a log line may
	 * show a value whose flag is false.
	 */
	public boolean CompanyIdValid;
	public int CompanyId;
	public boolean FirmwareUpgrade;
	public boolean DoManifest;
	public boolean BroadcastFilter;
	public boolean VehicleTypeValid;
	public long VehicleType;
	public int MeterOffForm;
	public boolean UseDefaultKey;
	public boolean EncryptionEnabled;

	/**
	 * Created here so that toString can read its timers. Setting it to null would make toString
	 * throw NullPointerException.
	 */
	public KeyTimers keyTimers = new KeyTimers();
	/**
	 * The field has the same name as its type. In expressions such as GpsReporting.reportingTime,
	 * Java resolves the name to this field, so toString reads this instance.
	 */
	public GpsReporting GpsReporting = new GpsReporting();
	
	@Override
	public String toString() {
		String body;
		  // Labels are written for reading and differ from the field names, for example Driver Id
		  // Requirement for DriverId and GPS Use Both for useAndOr, so log searches must use the
		  // labels. TimeStamp is not printed.
		  body="Packet: TERMINAL CONFIG\r\n";
		  body+="\tCVD Ignored:" + cvdIgnored + "\r\n";
		  body+="\tKey Timer Reset:"	+ resetKeyTimers + "\r\n";
		  body+="\tReject Allowed:"	+ allowJobReject + "\r\n";
		  body+="\tVehicle Status:" + VehicleStatus + "\r\n";
		  body+="\tDriver Id Requirement:" + DriverId + "\r\n";
		  body+="\tTime Zone:" + timeZoneIndex	+ "\r\n";
		  body+="\tCVD Units:" + cvdUnits + "\r\n";
		  body+="\tReport Meter Stats:" + ReportMeterStats	+ "\r\n";
		  body+="\tMeter Event on Street Pickup:" + SendMeterEventsForStreet + "\r\n";
		  body+="\tCompany ID Valid:" + CompanyIdValid + "\r\n";
		  body+="\tCompany Id:" + CompanyId + "\r\n";
		  body+="\tFirmware Upgrade:" + FirmwareUpgrade	+ "\r\n";
		  body+="\tManifest:" + DoManifest + "\r\n";
		  body+="\tBroadcast Filter:" + BroadcastFilter	+ "\r\n";
		  body+="\tVehicle Type Valid:" + VehicleTypeValid	+ "\r\n";
		  body+="\tVehicle Type:" + VehicleType + "\r\n";
		  body+="\tMeter Off Form:" + MeterOffForm + "\r\n";
		  body+="\tUse Default Key:" + UseDefaultKey + "\r\n";
		  body+="\tEncryption Enabled:" + EncryptionEnabled + "\r\n";
		
		  body+="\tAccept Timer:" + keyTimers.Accept + "\r\n";
		  body+="\tAdvanced Timer:" + keyTimers.Advanced + "\r\n";
		  body+="\tBook Timer:" + keyTimers.Book + "\r\n";
		  body+="\tCallout Timer:" + keyTimers.Callout + "\r\n";
		  body+="\tNoShow Timer:" + keyTimers.NoShow + "\r\n";
		  body+="\tQuery Timer:" + keyTimers.Query + "\r\n";
		  body+="\tUpdate Timer:" + keyTimers.Update + "\r\n";
		  
		  body+="\tGPS Reporting Distance:" + GpsReporting.reportingDistance + "\r\n";
		  body+="\tGPS Reporting Time:" + GpsReporting.reportingTime + "\r\n";
		  body+="\tGPS Use Both:" + GpsReporting.useAndOr + "\r\n";
		  body+="\tGPS Extended:" + GpsReporting.useExtended + "\r\n";
		  body+="\tGPS Use Scaling:" + GpsReporting.useScalingFactor + "\r\n";
		  body+="\tGPS Scaling Factor:" + GpsReporting.scalingFactor + "\r\n";
		  body+="\tGPS While Booked:" + GpsReporting.whileBooked + "\r\n";
		  body+="\tGPS While Idle:" + GpsReporting.whileIdle + "\r\n";
		  body+="\tGPS While On Call:" + GpsReporting.whileOnCall + "\r\n";
		  
		  return body;
	}
}
