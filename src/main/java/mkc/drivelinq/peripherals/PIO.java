package mkc.drivelinq.peripherals;

import android.os.Bundle;
import android.os.Message;

import mkc.drivelinq.web;

/**
 * Discrete I/O of the TaxiLinQ box (APR module PIO). APR fills VehicleID, AppVersion, RunTimer
 * and RunTimerWarn from the box's PIO element and hands every PIO event to process(), with the
 * run-line warning time or the IO value. process() keeps the meter input in discrete and passes
 * the event on to the parent as message 1006 (bundle toast "TAXILINQ", type, module MODULE_PIO,
 * event, data = the value), like the other TaxiLinQ events.
 */
public class PIO {
	/**
	 * The vehicle id and build ("BuildInfo") the box reports; "" until it has.
	 */
	public String VehicleID			= "";
	public String AppVersion		= "";
	/**
	 * Run-line timer and its warning time as set on the box.
	 */
	public int RunTimer				= 0;
	public int RunTimerWarn			= 0;
	/**
	 * The meter input: 1 while the meter is on (hired), 0 when it is off.
	 */
	public int discrete				= 0;

	private web mParent;

	public PIO(web parent) {
		mParent = parent;
	}

	public void process(int type, long event, int value) {
		// The PIO element may lack attributes; keep the strings usable for the status line.
		if (VehicleID == null)
			VehicleID = "";
		if (AppVersion == null)
			AppVersion = "";

		if ((event & APR.PIO_METER) != 0 && event != APR.PIO_ALL)
			discrete = value;

		Message msg = mParent.hRefresh.obtainMessage(1006);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "TAXILINQ");
		bundle.putInt("type", type);
		bundle.putInt("module", APR.MODULE_PIO);
		bundle.putLong("event", event);
		bundle.putInt("data", value);
		msg.setData(bundle);
		mParent.hRefresh.sendMessage(msg);
	}
}
