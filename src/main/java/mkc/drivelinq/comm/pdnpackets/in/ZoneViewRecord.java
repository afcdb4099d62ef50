/*
 * One zone entry with an alias, a zone number and a records string that starts empty rather than
 * null.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class ZoneViewRecord implements Serializable
{
	private static final long serialVersionUID = 2L;

	public String Alias;
	public int ZoneNumber;
	public String Records = "";

	public ZoneViewRecord()
	{
	}
}
