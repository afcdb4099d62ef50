/*
 * Carries one system event for an outgoing packet of type 0x0C: a single EventId taken from the
 * constants below, which toString renders for logs. The codes fall into groups by their upper 16
 * bits (0x0001, 0x0002, 0x0003). Within a group they are not declared in numeric order, so a new
 * code must be checked against every existing value. As declared, no two constants share a value.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outSystemEvent implements Serializable
{
	@Override
	public String toString()
	{
		// %08X pads to eight uppercase hex digits, so EventId 0x0001000A prints as
		// SystemEvent:0x0001000A and a small value such as 0x1F prints as SystemEvent:0x0000001F.
		return String.format("SystemEvent:0x%08X", EventId);
	}

	private static final long serialVersionUID = 1L;
	public final static char PacketType = 0x0C;
	
	/**
	 * The sender sets this before the packet is serialized. Left unset it is Java's default 0,
	 * which matches none of the constants.
	 */
	public long EventId;
	
	/**
	 * Paired events (connected/disconnected, on/off, set/cleared) mostly take two adjacent codes,
	 * for example 0x00010005 and 0x00010006 for the antenna.
	 */
	public static final long EVENT_GPS_ANTENA_CONNECTED 	= 0x00010005;	// GPS Antenna
	public static final long EVENT_GPS_ANTENA_DISCONNECTED 	= 0x00010006;	// GPS Antenna
	public static final long EVENT_GPS_OFF 					= 0x00010007;	// GPS
	public static final long EVENT_GPS_ON 					= 0x00010008;	// GPS
	public static final long EVENT_REAR_SEAT_ABUSE 			= 0x00010009;	// Rear Seat
	public static final long EVENT_IGNORE_METER_ON 			= 0x0001000A;	// Ignore Meter
	public static final long EVENT_IGNORE_METER_OFF 		= 0x0001000B;	// Ignore Meter
	public static final long EVENT_VERIFEYE_LOSS_VIDEO 		= 0x0001000C;	// VerifEye
	public static final long EVENT_VERIFEYE_MEM_CARD_ERR 	= 0x0001000D;	// VerifEye
	public static final long EVENT_VERIFEYE_LOSS_VIDEO_CLEARED = 0x0001000E;	// VerifEye
	public static final long EVENT_VERIFEYE_MEM_CARD_ERR_CLEARED = 0x0001000F;	// VerifEye
	public static final long EVENT_PRINTER_CONNECTED 		= 0x00010010;	// Printer
	public static final long EVENT_PRINTER_DISCONNECTED 	= 0x00010011;	// Printer
	public static final long EVENT_CAMERA_CONNECTED 		= 0x0001001B;	// Camera
	public static final long EVENT_CAMERA_DISCONNECTED 		= 0x0001001C;	// Camera
	public static final long EVENT_TAXILINQ_CONNECTED 		= 0x0001001D;	// TaxiLinQ
	public static final long EVENT_TAXILINQ_DISCONNECTED 	= 0x0001001E;	// TaxiLinQ
	public static final long EVENT_GPS_RESET 				= 0x0001001F;	// GPS
	public static final long EVENT_BT_ON 					= 0x00010024;	// Bluetooth
	public static final long EVENT_BT_OFF 					= 0x00010025;	// Bluetooth
	public static final long EVENT_WIFI_ON 					= 0x00010022;	// Wifi
	public static final long EVENT_WIFI_OFF 				= 0x00010023;	// Wifi
	public static final long EVENT_BATT_LOW 				= 0x00010026;	// Battery
	public static final long EVENT_BATT_GOOD 				= 0x00010027;	// Battery
	public static final long EVENT_POWER_BUTTON 			= 0x00010028;	// Power Button
	public static final long EVENT_SCREEN_UNLOCK 			= 0x0001002D;	// User Interaction
	public static final long EVENT_SCREEN_OFF 				= 0x0001002E;	// User Interaction
	public static final long EVENT_BOOTED 					= 0x0001002F;	// DriveLinQ
	public static final long EVENT_AIRPLANE_MODE_ON 		= 0x00010020;	// Airplane Mode
	public static final long EVENT_AIRPLANE_MODE_OFF 		= 0x00010021;	// Airplane Mode

	/**
	 * These link codes are interleaved: in the low half, PMR down is 0x15, PDN down 0x16, PMR up
	 * 0x17 and PDN up 0x18.
	 */
	public static final long EVENT_PDN_LINK_DOWN 			= 0x00010016;	// PDN Link
	public static final long EVENT_PMR_LINK_DOWN 			= 0x00010015;	// PMR Link
	public static final long EVENT_PMR_LINK_UP 				= 0x00010017;	// PMR Link
	
	public static final long EVENT_PDN_LINK_UP 				= 0x00010018;	// PDN Link
	public static final long EVENT_SERVICE_AREA_EXIT 		= 0x00010019;	// Service Area
	public static final long EVENT_SERVICE_AREA_ENTER 		= 0x0001001A;	// Service Area
	
	/**
	 * From here on the codes use 0x0002 as the upper half. The one exception is the text-message
	 * code, the only one with 0x0003.
	 */
	public static final long EVENT_RADIO_MANUAL	 			= 0x00020001;	// Radio
	public static final long EVENT_RADIO_AUTO	 			= 0x00020002;	// Radio
	public static final long EVENT_TEXT_MSG_READ	 		= 0x00030001;	// Text Messaging
	
	/**
	 * Each direction has a LO code followed by a HI code, two consecutive values per direction,
	 * running from 0x00020005 through 0x0002000C.
	 */
	public static final long EVENT_VERIFEYE_EXCEED_LO_BRAKE	= 0x00020005;	// VerifEye
	public static final long EVENT_VERIFEYE_EXCEED_HI_BRAKE	= 0x00020006;	// VerifEye
	public static final long EVENT_VERIFEYE_EXCEED_LO_ACCEL	= 0x00020007;	// VerifEye
	public static final long EVENT_VERIFEYE_EXCEED_HI_ACCEL	= 0x00020008;	// VerifEye
	public static final long EVENT_VERIFEYE_EXCEED_LO_LEFT	= 0x00020009;	// VerifEye
	public static final long EVENT_VERIFEYE_EXCEED_HI_LEFT	= 0x0002000A;	// VerifEye
	public static final long EVENT_VERIFEYE_EXCEED_LO_RIGHT	= 0x0002000B;	// VerifEye
	public static final long EVENT_VERIFEYE_EXCEED_HI_RIGHT	= 0x0002000C;	// VerifEye
	
	public static final long EVENT_JOB_COMPLETE	 		= 0x0002000E;	// Trip Finished
	public static final long EVENT_IGNITION_OFF	 			= 0x0002000F;	// MDT Ignition Off
	public static final long EVENT_IGNITION_ON	 			= 0x00020010;	// MDT Ignition On
	/**
	 * 0x0002000D falls numerically between the VerifEye block and the job-complete code, although
	 * it is declared after both.
	 */
	public static final long EVENT_USER_SOFT_RESET 			= 0x0002000D;	// User Soft Reset
	
	public static final long EVENT_PAYMENT_DIRECT_DECLINED	= 0x00020011;	// Payment Declined
	public static final long EVENT_PAYMENT_DIRECT_FAILURE 	= 0x00020012;	// Payment Failure
	public static final long EVENT_PAYMENT_DIRECT_CONNECT 	= 0x00020013;	// Payment Connect
	/**
	 * 0x00020003 and 0x00020004 fill the gap below the VerifEye block.
	 */
	public static final long EVENT_MDT_POWERING_DOWN        = 0x00020003;   // MDT Powering Down
	public static final long EVENT_MDT_POWERING_UP          = 0x00020004;

	/**
	 * These two continue the sequence after the payment codes, at 0x00020014 and 0x00020015.
	 */
	public static final long EVENT_MOCK_LOC_ENABLED			= 0x00020014;
	public static final long EVENT_MOCK_LOC_OFF				= 0x00020015;
}
