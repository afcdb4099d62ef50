package mkc.drivelinq.comm;

/**
 * Header values OutPacketBuilder.WrapPacket puts around an outbound payload. A value of -1 in
 * JobNumber, Odometer or MeterAmount means absent, so none is sent.
 */
public class OutboundPacket {
	public int VehicleId = 0;
	public char PacketType = 0;
	public boolean SandF = false;		//Sent from the store-and-forward store
	public long JobNumber = -1;
	public long Odometer = -1;
	public long MeterAmount = -1;
}
