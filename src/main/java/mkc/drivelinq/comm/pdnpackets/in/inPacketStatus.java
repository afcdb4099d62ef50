/*
 * Status record for one packet, holding a status code, a resolved packet type, an app count and an
 * attached object. It is stamped with its creation time because the constructor calls setToNow on
 * its Time field.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import android.text.format.Time;

import java.io.Serializable;

public class inPacketStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final char PacketType = 0x00;
	public static final char STATUS_HOST_ACK = 0x01;
	public static final char STATUS_HOST_NAK = 0x02;
	public static final char STATUS_FAILED = 0x03;
	public static final char STATUS_STORED = 0x04;

	/**
	 * Starts at 0, which matches none of the STATUS_* codes 1 to 4.
	 */
	public int Status = 0;

	public char PacketTypeResolved = 0;
	public Time TimeStamp = new Time();
	
	public int AppModCount = 0;
	public Object Obj = null;

	public inPacketStatus()
	{
		TimeStamp.setToNow();
	}
}
