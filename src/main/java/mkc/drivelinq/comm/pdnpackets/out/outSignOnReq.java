package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outSignOnReq  implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final char PacketType = '\u000f';
	
	public String DriverId = "";
	public String DriverPin = "";
	public boolean DriverPinAppended = false;
	
}
