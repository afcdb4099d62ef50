package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outGeneralRequest implements Serializable
{
	private static final long serialVersionUID = 1223L;
	public static final char PacketType = '\u0006';
	
	// REQUEST TYPES
	public static final int REQ_TYPE_QUERY				= 0x09;
	public static final int REQ_TYPE_UPDATE				= 0x0B;
	public static final int REQ_TYPE_CBOOK				= 0x0C;
	public static final int REQ_TYPE_NO_SHOW			= 0x0D;
	public static final int REQ_TYPE_XDS_CBOOK			= 0x0E;
	public static final int REQ_TYPE_XDSBID				= 0x0F;
	public static final int REQ_TYPE_DBOOK				= 0x11; // Dispatcher Requested Deadhead
	public static final int REQ_TYPE_INFO				= 0x12; // Tell the dispatcher something about the job before payment
	public static final int REQ_TYPE_CALL_OUT			= 0x13; // Driver Can Not Make appointment, please re-dispatch
	public static final int REQ_TYPE_CODE				= 0x14;
	public static final int REQ_TYPE_BAIL				= 0x1E;
	public static final int REQ_TYPE_ON_SCENE			= 0x1F;
	public static final int REQ_TYPE_ON_BOARD			= 0x20; // Passenger On Board
	public static final int REQ_TYPE_ARRO_AVAILABLE		= 0x21; // ARRO Driver went "Open for Lease"
	public static final int REQ_TYPE_ARRO_UNAVAILABLE	= 0x22; // ARRO Driver went "Close for Lease"
	
	public int Type;
	public int Data;
	
}
