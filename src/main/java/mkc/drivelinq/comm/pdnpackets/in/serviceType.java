/*
 * Pairs a numeric Type with a Name string.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class serviceType implements Serializable {
	private final static long serialVersionUID = 1L;
	public long Type;
	public String Name;
}
