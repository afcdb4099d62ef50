package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outBookRequest implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final char PacketType = '\u0005';
	
	public int ZoneNumber;
	
}
