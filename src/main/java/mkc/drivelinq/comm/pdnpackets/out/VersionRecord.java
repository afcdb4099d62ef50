/*
 * Pairs a record number with its version, both held as int.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class VersionRecord implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int RecordNumber;
	public int RecordVersion;

}
