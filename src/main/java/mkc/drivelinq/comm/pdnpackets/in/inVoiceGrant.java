/*
 * Answers a voice request, packet type 10, with Granted and KeyMic flags, a ChanTag, a GrantTime
 * and texts. It has no toString, so it logs as the default class name and hash.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class inVoiceGrant implements Serializable {
	public final static char PacketType = 10;
	private final static long serialVersionUID = 1L;

	public long TimeStamp;
	public int ChanTag;
	public boolean Granted = false;
	public boolean KeyMic = false;
	public int GrantTime;
	public boolean Secret = false;
	public boolean GrantPmr = false;
	public String Text = "";
	public String CallInfo = "";

	
}
