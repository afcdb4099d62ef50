package mkc.drivelinq.comm.pdnpackets;

import java.util.ArrayList;

/**
 * Communications debug info
 */

public class CommsDebug {
	/**
	 * alDebug and sDebug start null and stay so until assigned.
	 */
	public ArrayList<String> alDebug = null;
	public String state;
	public String sDebug = null; // debug message
	
}
