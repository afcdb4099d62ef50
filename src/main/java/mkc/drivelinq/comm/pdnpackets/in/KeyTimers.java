/*
 * Serializable holder of eight int timer values, Callout through Cbook, each 0 until assigned.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class KeyTimers implements Serializable {
	private static final long serialVersionUID = 1L;
	public int Callout;
	public int NoShow;
	public int Advanced;
	public int Book;
	public int Query;
	public int Update;
	public int Accept;
	public int Cbook;
}
