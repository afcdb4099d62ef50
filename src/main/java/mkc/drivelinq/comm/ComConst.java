package mkc.drivelinq.comm;

public class ComConst {
	
	/**
	 * Framing bytes: STX starts a packet and ETX ends it. A byte after DLE has its top bit cleared
	 * on receive.
	 */
	static final char				PKT_STX				= 0x01;
	static final char				PKT_ETX				= 0x04;
	static final char 				PKT_DLE				= 0x10;

	static final char				PKT_FLAG_ZIP		= 0x80;		// Packet is compressed
	static final char 				PKT_FLAG_ACK_EXP	= 0x80;		// Server is waiting for an ACK for this packet.
	static final char 				PKT_FLAG_TIMED		= 0x80;		// Packet is timestamped.
	
	static final char 				PKT_FLAG_DIR		= 0x08;		// Direction flag
		
	static final char 				PKT_FLAG_GPRS		= 0x20;
	static final char 				PKT_FLAG_LINK		= 0x40;
		
	/**
	 * Checked in byte 3 of a received packet to tell whether the two bytes before ETX are a CRC.
	 */
	static final char 				PKT_FLAG_CRC		= 0x10;		// checksum is inserted
	
	static final String DEBUG_TAG				= "CommsProcessor";
}
