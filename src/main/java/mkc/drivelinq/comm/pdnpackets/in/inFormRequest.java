/*
 * Data holder for a packet of type 0x09 that carries a timestamp and a form number.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class inFormRequest implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public  static final char PacketType = 0x09;

	public long TimeStamp;
	public int FormNumber;
}
