/*
 * Carries an Info code, a RecordCount and a list of VersionRecord entries for an outgoing packet
 * of type 0x0B; the INFO_REQ constants declared here number kinds of information from 1 to 5.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;
import java.util.ArrayList;

public class outVersionDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	public final static char PacketType = 0x0B;
	
	public static final int INFO_REQ_FORM_VER		= 1;
	public static final int INFO_REQ_ZONE_TEXT		= 2;
	public static final int INFO_REQ_COMMON_TEXT	= 3;
	public static final int INFO_REQ_VOICE_REQ_REASON  = 4;
	public static final int INFO_REQ_CODE_MSG       = 5;
	
	public int Info;
	/**
	 * This is set separately from VerRecords; nothing in this class keeps it equal to
	 * VerRecords.size().
	 */
	public int RecordCount;
	public ArrayList<VersionRecord> VerRecords;

	/**
	 * VerRecords starts empty, so records can be appended without a null check.
	 */
	public outVersionDetails()
	{
		VerRecords = new ArrayList<VersionRecord>();
	}
}
