/*
 * Serializable key record, SubType 10, shaped like EncryptKey; Key stays null until assigned.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class GateEncryptKey implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final char SubType = 10;

	public int KeyLength;
	public int KeyVersion;
	public char[] Key;
	public long TimeStamp;
}
