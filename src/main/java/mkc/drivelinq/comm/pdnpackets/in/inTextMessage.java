/*
 * Carries a text message, packet type 3. It has numeric Source, OptSource and Destination codes,
 * Alert and Urgent flags, conversation and user ids, and the Text itself. The SRC_, OPT_ and DES_
 * constants are the codes that match those fields by name.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class inTextMessage implements Serializable {
	public final static char PacketType = 3;
	private final static long serialVersionUID = 16900L;
	
	public final static int DES_MAIL = 0;
	public final static int DES_TAXI = 1;
	public final static int DES_POS = 2;
	public final static int DES_SYS = 3;
	public final static int DES_DRIVER = 4;

	public final static int SRC_SUPER = 0;
	public final static int SRC_GEN = 1;
	public final static int SRC_WARN = 2;
	public final static int SRC_INFO = 3;
	public final static int SRC_FARE = 4;
	public final static int SRC_TAXI = 5;
	public final static int SRC_ARRO_PASSANGER = 6;
	public final static int SRC_ARRO = 7;
	public final static int SRC_PASSENGER = 8;

	public final static int OPT_ARRO_GENERAL = 0;
	public final static int OPT_ARRO_PASSENGER = 1;
	public final static int OPT_ARRO_VOICE = 2;
	public final static int OPT_ARRO_PAIRING = 3;
	public final static int OPT_NO_SHOW = 4;
	public final static int OPT_JOB_CANCEL = 5;
	public final static int OPT_JOB_INFO = 6;
	public long TimeStamp;
	
	//type of message
	public int Source;
	public int OptSource;
	//flags for message
	public boolean Alert;
	public boolean Urgent;
	//message destination
	public int Destination;
	/**
	 * ConversationId and UserId start empty while Text starts null, so an unset Text prints as
	 * null in toString.
	 */
	public String ConversationId = "";
	public int MsgId;
	public String UserId = "";
	//text message
	public String Text;

	@Override
	public String toString() {
		// Uses LF line breaks rather than the CRLF used by inPos and the other multi-line logs.
		// Leaves out OptSource, MsgId and TimeStamp.
		return "Message: Source:" + Source + "\n\tAlert:" + Alert + "\n\tUrgent:" + Urgent + "\n\tDestination:" + Destination + "\n\tText:" + Text + "\n\tUserId:" + UserId + "\n\tConversationId:" + ConversationId;
	}
}
