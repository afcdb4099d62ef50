/*
 * Data holder for a message response packet of type 0x0D: response type, subtype, reason, text and
 * shift UUID, with a one-line toString for logs. The type codes 0 to 4 are declared out of numeric
 * order. The subtype and reason codes reuse the values 0 to 3 across groups, so a code has meaning
 * only when read together with ResponseType.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class inMessageResponse implements Serializable
{
	private static final long serialVersionUID = 2L;
	
	public static final char PacketType = 0x0D;
	
	public static final int RESP_TYPE_LOGON = 0;
	public static final int RESP_TYPE_GOING_HOME = 4;
	public static final int RESP_TYPE_FORM_APPROVED = 2;
	public static final int RESP_TYPE_RESERVED = 1;
	public static final int RESP_TYPE_PAY_COMP_ACK = 3;
	
	public static final int RESP_LOGON_APPROVED = 0;
	public static final int RESP_LOGON_DENIED = 1;

	public static final int RESP_SUBTYPE_LOGON = 0;
	public static final int RESP_GOING_HOME_APPROVED = 0;
	public static final int RESP_GOING_HOME_DENIED = 1;
	public static final int RESP_LOGOFF_APPROVED = 2;
	public static final int RESP_LOGOFF_DENIED = 3;
	
	public long TimeStamp;
	public int ResponseType;
	public int ResponseSubType;
	public int ResponseReason;
	public String Text;
	public String ShiftUuid;

	/**
	 * Text and ShiftUuid start empty rather than null, so toString prints them as blanks until
	 * they are set.
	 */
	public inMessageResponse()
	{
		Text = "";
		ShiftUuid = "";
	}
	
	@Override
	public String toString()
	{
		return "MessageResponse: Type:"+ResponseType+", SubType:"+ResponseSubType+", Reason:"+ResponseReason+", Text:"+Text+", ShiftUuid:"+ShiftUuid;
	}
}
