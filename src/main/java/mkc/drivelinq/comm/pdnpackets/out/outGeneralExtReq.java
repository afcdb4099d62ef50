package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outGeneralExtReq implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final char PacketType = '\u000e';
	
	public int RequestType = REQ_TYPE_MANIFEST;
	public long RequestData = 0;
	public long RequestData2 = 0;
	public int RequestSubType;
	
	public static final int REQ_TYPE_MANIFEST = 1;
	public static final int REQ_TYPE_GOING_HOME = 2;
	public static final int REQ_TYPE_MANIFEST_DATA = 3;
	public static final int REQ_TYPE_PAIRING_DATA = 4;
	public static final int REQ_TYPE_SBR = 5;
	public static final int REQ_TYPE_PASSENGER = 6;
	public static final int REQ_TYPE_FARE = 7;
	public static final int REQ_TYPE_PASSENGER_RATE = 8;
	
	public static final int REQ_SUB_FARE_SWITCH = 1;
	public static final int REQ_SUB_FARE_NOTIFY = 2;
	public static final int REQ_SUB_FARE_ENROUTE = 3;
	
	public static final int REQ_SUB_SBR_LATE =0;
	public static final int REQ_SUB_SBR_DONE =1;
	public static final int REQ_SUB_SBR_ONSITE = 2;
	public static final int REQ_SUB_SBR_NOSHOW = 3;
	public static final int REQ_SUB_SBR_CALLOUT = 4;
	public static final int REQ_SUB_SBR_DELETE = 5;

	public static final int REQ_SUB_PASS_ONSCENE = 0;
	public static final int REQ_SUB_PASS_PICKUP = 1;
	public static final int REQ_SUB_PASS_NOSHOW = 2;
	public static final int REQ_SUB_PASS_CALLOUT = 3;
	public static final int REQ_SUB_PASS_DROPOFF = 4;
	
	public static final int REQ_SUB_LOAD = 1;
	public static final int REQ_SUB_UNLOAD = 2;
	public static final int REQ_SUB_ON_SCENE_PICK = 3;
	public static final int REQ_SUB_CALL_OUT = 4;
	public static final int REQ_SUB_NO_SHOW = 5;
	public static final int REQ_SUB_COMPLETE = 6;	
	public static final int REQ_SUB_RETURN = 7;	
	public static final int REQ_SUB_ON_SCENE_DROP = 8;	
	
	public static final int REQ_PAIRING_CODE = 0;
	public static final int REQ_NO_PAIRING = 1;
	
	public static final int REQ_GOING_HOME_REQUEST = 0;
	public static final int REQ_GOING_HOME_CANCEL = 1;
	
}
