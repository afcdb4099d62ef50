/*
 * Carries system control commands, packet type 11, as independent boolean flags that all start
 * false, plus an ActionFlag and a Text that starts empty. Several flags may be set in one packet.
 * Nothing here stops opposite pairs, such as MeterSuspend and MeterReinstate, from both being
 * true.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class inSystemControl implements Serializable {
	public final static char PacketType = 11;
	private final static long serialVersionUID = 1L;

	public long TimeStamp;
	public boolean ShutDown = false;
	public boolean ClearStats = false;
	public boolean RequestStats = false;
	public boolean MeterSuspend = false;
	public boolean MeterReinstate = false;
	public boolean ClearEmergency = false;
	public boolean DriverSuspend = false;
	public boolean DriverReinstate = false;
	public boolean DisallowVoice = false;
	public boolean AllowVoice = false;
	public boolean KillMdt = false;
	public boolean ResetKeyTimers = false;
	public boolean SetKeyTimers = false;
	public boolean ClearManifest = false;
	public boolean ActionFlag = false;
	public String Text = "";

	@Override
	public String toString() {
		String body;
		// Prints every flag on one comma-separated line. KillMdt comes last rather than in its
		// declared position, and TimeStamp is not printed.
		body = "System Control: ShutDown:" + ShutDown + ", ClearStats:"	+ ClearStats + ", RequestStats:" + RequestStats + ", MeterSuspend:" + MeterSuspend + ", MeterReinstate:" + MeterReinstate + ", ClearEmergency:"
		+ ClearEmergency + ", DriverSuspend:" + DriverSuspend + ", DriverReinstate:" + DriverReinstate + ", DisallowVoice:" + DisallowVoice + ", AllowVoice:" + AllowVoice + ", ResetKeyTimers:"
		+ ResetKeyTimers + ", SetKeyTimers:" + SetKeyTimers + ", ClearManifest:" + ClearManifest
		+ ", ActionFlag:" + ActionFlag + ", Text:" + Text + ", KillMdt:" + KillMdt; 
		return body;
	}
}
