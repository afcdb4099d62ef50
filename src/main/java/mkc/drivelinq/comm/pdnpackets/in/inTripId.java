/*
 * Packet type 50 linking a TripId and a GUID, with Flags used as a bit set.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class inTripId implements Serializable {
	public final static char PacketType = 50;

    /**
     * Test it with (Flags & FLAG_MULTI_TRIP) != 0.
     */
    public final static byte FLAG_MULTI_TRIP = 0x01;
	
	private final static long serialVersionUID = 3L;
	public long TimeStamp;
	public long TripId;
	public byte Flags = 0;
	public String GUID;
}
