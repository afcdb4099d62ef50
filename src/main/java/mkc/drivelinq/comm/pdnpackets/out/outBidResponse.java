package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outBidResponse implements Serializable
{
	private static final long serialVersionUID = 3L;
	public static final char PacketType = '\u0004';
	
	public static int TYPE_BIDLIST = 0;
	public static int TYPE_ZONE = 1;
	public static int TYPE_CVD_OPEN = 2;
	public static int TYPE_CVD = 3;
	
	public static int RESPONSE_ACCEPT = 0;
	public static int RESPONSE_REJECT = 1;
	public static int RESPONSE_TIMEOUT = 2;
	
	public static int REJECT_USER = 0;
	public static int REJECT_AUTO = 1;
	public static int REJECT_MULTI_FARE = 2;
	public static int REJECT_METER_ON = 3;
	public static int REJECT_LOGGED_OFF = 4;
	public static int REJECT_EMERGENCY = 5;
	public static int REJECT_SUSPENDED = 6;
	
	public long BidNumber;
	public int Response;
	public int RejectReason;
	public int DriveTime;
	public int DriveDistance;
	public int BidType;
	
	public boolean RejectReasonAppended = false;
	public boolean DriveTimeAppended = false;
	public boolean DriveDistanceAppended = false;
	public boolean BidTypeAppended = false;
}
