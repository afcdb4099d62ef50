/*
 * Serializable extended terminal settings, SubType 11: a timestamp, three int timers, a
 * MeterSource code and many boolean switches, each initialized to false.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class ExtTermCfg implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final char SubType = 11;
	/**
	 * The METER_SRC_ codes start at 1, so an unassigned MeterSource keeps the int default 0 and
	 * matches none of them.
	 */
	public static final int METER_SRC_SOFT_KEY = 1;
	public static final int METER_SRC_DISCRETE = 2;
	public static final int METER_SRC_METER = 3;

	public long TimeStamp;
	/**
	 * BookTimer, DbookTimer and InfoTimer are plain ints with no unit given here, and they default
	 * to 0.
	 */
	public int BookTimer;
	public int DbookTimer;
	public int InfoTimer;
	public boolean UseStoreAndForward = false;
	public int MeterSource; // one of METER_SRC_*
	public boolean UseEmergency = false;
	public boolean ManOnSceneUnload = false;
	public boolean ManOnSceneLoad = false;
	public boolean DriverIdSwipeOnly = false; // disable manual logon
	public boolean MeterDisableLogoff = false;
	public boolean Code01MeterEvent = false;
	public boolean ReportMeterState = false; // report meter state changes
	public boolean DisableCardValidation = false;
	public boolean DefaultTransactionRateFlat = false;
	public boolean SuspendOnMeterDisconnect = false;
	public boolean VivoUseMeterTimeOff = false;
	public boolean VivoSuspendOnDisconnect = false;
	public boolean VivoEnable = false;
	public boolean VivoSlideShow = false;
	public boolean GpsTrackNoComms = false;
	public boolean SuspendMeterOnGpsDisconnect = false;
	public boolean PaymentAutoApprove = false;
}
