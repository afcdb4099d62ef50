package mkc.drivelinq.comm.GPSFeed.Packet;

/**
 * The Class MsgHdr.
 *
 *
 */
public class MsgHdr
{
    /**
     * Pairs a packet type with its body object, like CommsPacket's PacketType and Obj.
     */
    public char PacketType;
    public Object Obj;

    /**
     * Instantiates a new msg hdr.
     */
    public MsgHdr()
    {
        //Nothing to do.
    }
}
