/*
 * Packet with no payload, identified only by type code '\n' (10).
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outEmergency implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final char PacketType = '\n';
	
}
