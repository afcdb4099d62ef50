package mkc.drivelinq.comm;

/**
 * The link header.
 */
public class LinkHeader {
	/**
	 * Plain holder for one link packet header; the constructor zeroes, clears or nulls every
	 * field.
	 */
	int PacketLen;						//Length of Packet
	boolean AckExpected;				//Server expects an ack for this packet
	boolean LinkMsg;
	boolean GprsMsg;
	boolean CrcAppeneded;
	boolean Inbound;
	int RetryCount;
	int ModCount;
	char[] Pkt;

	public LinkHeader() {
		PacketLen = 0;
		AckExpected = false;
		LinkMsg = false;
		GprsMsg = false;
		CrcAppeneded = false;
		Inbound = false;
		RetryCount = 0;
		ModCount = 0;
		Pkt = null;
	}
}
