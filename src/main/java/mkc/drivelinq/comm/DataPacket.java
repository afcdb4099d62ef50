/*
 * Holds one packet's type, length, header flags, destination and display values, and its raw chars
 * in Pkt.
 */
package mkc.drivelinq.comm;

public class DataPacket {
	
	public char PacketType = 0;
	public int PacketLength = 0;
	
	public boolean AckExp = false;
    public boolean Timed = false;
    public boolean Dest = false;
    public boolean Zip = false;
    public int DestId = 0;
    public int DisplayTime = 0;
    
    
	public char[] Pkt = null;

}
