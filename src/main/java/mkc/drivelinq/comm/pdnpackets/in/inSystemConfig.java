/*
 * Packet type 2 carrying a SubType code and an untyped Obj payload that receivers must cast before
 * use.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class inSystemConfig implements Serializable {
	public final static char PacketType = 2;
	private final static long serialVersionUID = 1L;
	public long TimeStamp;
	public int SubType;
	public Object Obj;
}
