/*
 * Carries an outgoing text message of type 0x16 with its destination, text, user id and message
 * id, each starting as an empty string.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outTextMessage implements Serializable
{
	private static final long serialVersionUID = 2L;
	public final static char PacketType = 0x16;

	public String Destination = "";
	public String Text = "";
	public String UserId = "";
	public String MsgId = "";
}
