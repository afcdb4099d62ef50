package mkc.drivelinq.comm.GPSFeed;

import mkc.drivelinq.comm.GPSFeed.Packet.CommsPacket;

/**
 * Reads one frame from the GPS feed host: the buffer holds STX 0x01, the escaped packet and
 * ETX 0x04, possibly followed by unused zero bytes. The byte after 0x10 is kept with its top bit
 * cleared; the result goes to CommsPacket.RawParse.
 */
public class CommsPacketParser {

	private static final int PKT_STX = 0x01;
	private static final int PKT_ETX = 0x04;
	private static final int PKT_DLE = 0x10;

	/**
	 * Returns the packet, or null when the buffer holds no complete frame or the header
	 * (through the key version) is short.
	 */
	public CommsPacket PktParse(byte[] Data) {
		if (Data == null)
			return null;

		int i = 0;
		while ((i < Data.length) && (Data[i] != PKT_STX))
			i++;

		char[] Raw = new char[Data.length];
		int Len = 0;
		boolean Dle = false;
		boolean Ended = false;

		for (i++; i < Data.length; i++) {
			int b = Data[i] & 0xFF;

			if (b == PKT_ETX) {
				Ended = true;
				break;
			}
			if (b == PKT_STX) {
				// A new frame starts; drop what came before it.
				Len = 0;
				Dle = false;
			}
			else if (b == PKT_DLE) {
				Dle = true;
			}
			else {
				Raw[Len++] = (char) (Dle ? (b & 0x7F) : b);
				Dle = false;
			}
		}

		if (!Ended)
			return null;

		Raw = CommUtils.shrink(Raw, Len);

		CommsPacket Pkt = new CommsPacket();
		// HeaderRead is a second check for a header RawParse did not accept.
		if (Pkt.RawParse(Raw) || HeaderRead(Pkt, Len))
			return Pkt;

		return null;
	}

	/**
	 * True when RawParse got through the four ids and the key version fits in Len chars:
	 * Modulo 2, Flags 2, Retx 1, Type 1, four length chars and ids, key version 2.
	 */
	private boolean HeaderRead(CommsPacket Pkt, int Len) {
		if ((Pkt.VehicleId == null) || (Pkt.FleetId == null) || (Pkt.CompanyId == null) || (Pkt.UniqueId == null))
			return false;

		int Need = 6 + 4 + Pkt.VehicleId.length() + Pkt.FleetId.length() + Pkt.CompanyId.length()
				+ Pkt.UniqueId.length() + 2;

		return Len >= Need;
	}
}
