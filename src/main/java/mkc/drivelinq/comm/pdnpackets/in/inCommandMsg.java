/*
 * Data holder for a command packet of type 0x31: a timestamp plus nine independent boolean flags,
 * each false until set, so any number of them can be true at once.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class inCommandMsg implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final char PacketType = 0x31;
	
	public long TimeStamp;

	public boolean OtaDynamic = false;
	public boolean OtaSoftware = false;
	public boolean OtaContent = false;
	public boolean OtaTicker = false;
	public boolean OtaGeneral = false;
	public boolean GpsRequest = false;
	public boolean UploadLogs = false;
	public boolean FirmwareUpdate = false;
	public boolean OtaKey = false;
}
