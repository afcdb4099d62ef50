package mkc.drivelinq.comm.pdnpackets.in;

/**
 * PacketType 8. Unlike the other inbound packets here, this class is not Serializable.
 */
public class inStatusReq {
	public final static char PacketType = 8;
	public boolean SendWithExtraGps = false;
	public long TimeStamp;
}
