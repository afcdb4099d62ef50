/*
 * One weekday's event counters with the time they started counting, serialized whole by Stats.
 */
package mkc.drivelinq.stats;

import java.io.Serializable;

public class StatsItem implements Serializable {

	/**
	 * Stats.read deletes stored files whose class version no longer matches, so changing this
	 * discards saved counts.
	 */
	private static final long serialVersionUID = 2L;

	public int ID = 0;
	public int Started = 0;
	public int Paused = 0;
	public int PowerButton = 0;
	public int Disconnected = 0;
	public int MsgsSent = 0;
	public int MsgsReTries = 0;
	public int MsgsUndelivered = 0;
	public int MsgsRecv = 0;
	public int Booted = 0;
	public int IgnitionOn = 0;
	public int IgnitionOff = 0;
	public int TL_Disconnect = 0;
	public long TimeStamp = 0;

	/**
	 * Zeroes counters and TimeStamp but keeps ID, so the item stays bound to its weekday; Stats
	 * sets a fresh TimeStamp right after.
	 */
	public void clear() {
		Started = 0;
		Paused = 0;
		PowerButton = 0;
		Disconnected = 0;
		MsgsSent = 0;
		MsgsRecv = 0;
		MsgsReTries = 0;
		MsgsUndelivered = 0;
		Booted = 0;
		IgnitionOn = 0;
		IgnitionOff = 0;
		TL_Disconnect = 0;
		TimeStamp = 0;
	}

}
