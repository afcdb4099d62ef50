package mkc.drivelinq.comm.GPSFeed.Packet;

import java.io.Serializable;

/**
 * The Class Pkt80_StatusReq.
 *
 *
 */
public class Pkt80_StatusReq implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Type 0x80 has no body. RawParse sets Obj to a new instance whenever it reads this type.
     */
    public static final char PacketType = (char) 0x80;
    //Nothing in the payload except Packet Type which will come under standard packet structure..

    /**
     * Instantiates a new pkt80_ status req.
     */
    public Pkt80_StatusReq() {
        //Nothing to do.
    }

    @Override
    public String toString() {
        return "";
    }

}
