package mkc.drivelinq.comm;

/**
 * One link-level message, the payload of a frame with the link flag set. Plain holder filled by
 * InPacketParser.parseLinkMsg.
 */
public class LinkPacket {
	/**
	 * 'A' ack (ModCnt, and VehId when sent), 'P' ping and 'R' ping reply (VehId, DependData),
	 * 'I' keep-alive setup (SendKeepAlive, PingTime).
	 */
	public char Type;
	public int VehId;					//Vehicle the message is for, -1 when the ack leaves it out
	public int DependData;				//Ping sequence, echoed in the reply
	public int ModCnt;					//Mod count of the frame being acked
	public int PingTime;				//Keep-alive period in ms
	public boolean SendKeepAlive;		//Host wants keep-alive pings from the MDT
}
