/*
 * Carries a single Reason code for an outgoing packet of type 0x09.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outVoiceRequest implements Serializable
{
	private static final long serialVersionUID = 1L;
	public final static char PacketType = 0x09;

	public int Reason;
}
