/*
 * Data holder for a job cancel packet of type 0x05: job number, forced flag, manifest flag and
 * type, reason text, prompt tag and part number, with a one-line toString for logs. Its MAN_TYPE_*
 * codes 0 to 3 have the same values as the MAN_TYPE_* constants in inJobOffer.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class inJobCancel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final char PacketType = 0x05;

    public static final int MAN_TYPE_TRIP     = 0;
    public static final int MAN_TYPE_ROOT     = 1;
    public static final int MAN_TYPE_PICK_LEG = 2;
    public static final int MAN_TYPE_DROP_LEG = 3;

	public long TimeStamp;
	public long JobNumber;
	public boolean JobNumberAppended = false;
	public boolean Forced = false;
	public boolean ManifestJob = false;
	public int ManifestType = 0;
	public String Reason = "";
	public int PromptTag = 0;
	public long PartNumber = 0;
	
	@Override
	public String toString()
	{
		// TimeStamp and JobNumberAppended are left out of this string.
		return "Job Cancel:"+JobNumber+", Manifest:"+ManifestJob+", ManifestType:"+ManifestType+", Forced:"+Forced+", Reason:"+Reason+", PromptTag:"+PromptTag+", PartNumber:"+PartNumber;
	}
}
