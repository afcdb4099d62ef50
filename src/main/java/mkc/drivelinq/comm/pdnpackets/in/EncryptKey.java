/*
 * Serializable key record, SubType 9; Key is a char array left null until assigned.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class EncryptKey implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final char SubType = 9;

	public int KeyLength;
	public int KeyVersion;
	public char[] Key;
	public long TimeStamp;
}
