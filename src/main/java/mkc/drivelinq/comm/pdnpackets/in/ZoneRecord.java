/*
 * Serializable zone entry: a zone number, a char ZoneType and an int ZoneCount.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class ZoneRecord implements Serializable{
	private static final long serialVersionUID = 2L;
	public int ZoneNumber;
	public char ZoneType;
	public int ZoneCount;
}
