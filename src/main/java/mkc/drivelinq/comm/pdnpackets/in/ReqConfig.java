/*
 * Serializable request, SubType 0, carrying an Info code chosen from the INFO_REQ_ values and a
 * StartRecord and EndRecord pair; all ints default to 0, so an unassigned Info equals
 * INFO_REQ_MDT_CONFIG.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

/**
 * Use this request to get the MDT to send back configuration info
 */

public class ReqConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final char SubType = 0;
    public static final int INFO_REQ_MDT_CONFIG = 0;
    public static final int INFO_REQ_FORM_VER = 1;
    public static final int INFO_REQ_ZONE_TEXT = 2;
    public static final int INFO_REQ_COMMON_TEXT = 3;
    public static final int INFO_REQ_VOICE_REQ_REASON = 4;
    public static final int INFO_REQ_CODE_MSG = 5;

    public long TimeStamp;

    public int Info;
    public int StartRecord;
    public int EndRecord;
}
