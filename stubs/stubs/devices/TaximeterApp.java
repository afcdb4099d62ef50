// Stands in for the external software-taximeter app: the service behind its ITaximeterService interface, in this process.
package stubs.devices;

import com.welbenix.android.taximeter.ITaximeterService;

import java.util.HashMap;
import java.util.Map;

/**
 * The taximeter app's TaximeterService as a binder in this process (a test hands it to the phone
 * for the app's component). It keeps the meter state (0 for hire, 1 hired, 2 stopped), the tariff
 * and the extras, and computes the fare while hired: 3.00 plus 0.25 a second. The API is enabled
 * and the app running; a licence key is always refused, and no preset is loaded. Its substate is
 * worked out from that state: the licence check never completes, so the meter is never ready, and
 * a hire or a stop asked of it is refused (getLastError says why): it prices nothing.
 */
public class TaximeterApp extends ITaximeterService.Stub {
	public volatile int state;
	public volatile double extras;
	private volatile long hiredAt;
	private volatile double fare;
	private String tariff = "T1", lastError = "";
	private boolean presetLocked, settingsLocked, obd, roofLight, readOnly, silenced, suspended, error, bound = true;

	public synchronized boolean setState(int s) {
		error = s < 0 || s > 2;
		if (error) {
			lastError = "no state " + s;
			return false;
		}
		if (s != 0 && (getSubstate() & 0x02) == 0) {
			lastError = "licence check incomplete";
			Device.print("taximeter: state " + s + " refused, " + lastError);
			return false;
		}
		fare = getFare();
		if (s == 1 && state != 1)
			hiredAt = System.currentTimeMillis() - (state == 2 ? (long) ((fare - 3) / 0.25 * 1000) : 0);
		if (s == 0)
			fare = extras = 0;
		state = s;
		Device.print("taximeter: state " + s + ", fare " + fare);
		return true;
	}

	public double getFare() {
		return state == 1 ? 3 + (System.currentTimeMillis() - hiredAt) / 1000 * 0.25 : fare;
	}

	public boolean isAPIEnabled() { return true; }
	public boolean isAppRunning() { return true; }
	public boolean isMeterReady() { return getSubstate() == 0x7F; }
	public boolean isOBDEnabled() { return obd; }
	public boolean isRoofLightEnabled() { return roofLight; }
	public boolean isPresetLocked() { return presetLocked; }
	public boolean areSettingsLocked() { return settingsLocked; }
	public boolean lockPreset() { return presetLocked = true; }
	public boolean unlockPreset() { presetLocked = false; return true; }
	public boolean lockSettings() { return settingsLocked = true; }
	public boolean unlockSettings() { settingsLocked = false; return true; }
	public boolean backupPreferences(boolean overwrite) { return false; }
	public boolean restorePreferences() { return false; }
	public boolean incExtras(double delta) { extras += delta; return true; }
	public boolean setTariff(String name) { tariff = name; return true; }
	public boolean setSilenced(boolean s) { silenced = s; return true; }
	public boolean setMeterReadOnly() { return readOnly = true; }
	public boolean setMeterUpdateable() { readOnly = false; return true; }
	public boolean enableOBD() { return obd = true; }
	public boolean disableOBD() { obd = false; return true; }
	public boolean enableRoofLight() { return roofLight = true; }
	public boolean disableRoofLight() { roofLight = false; return true; }
	public boolean setLicenseKey(String key) { lastError = "licence refused"; return false; }
	public boolean setLicenseKeyWithData(String key, String data) { return setLicenseKey(key); }
	public void startup(String caller) { bound = true; }
	public void suspend(String reason) { suspended = true; Device.print("taximeter: suspended, " + reason); }
	public void resume(String reason) { suspended = false; Device.print("taximeter: resumed, " + reason); }
	public void shutdown() { bound = false; }
	public void bringToFront() { }
	public void sendToBack() { }
	public String getAPIVersion() { return "1.1.14"; }
	public String getSerialNumber() { return "TX0001"; }
	public String getPresetXML() { return ""; }
	public String getTariff() { return tariff; }
	public String getCurrency() { return "$"; }
	public String getLastError() { return lastError; }
	public double getExtras() { return extras; }
	public double getTax() { return 0; }
	public double getTotalFare() { return getFare() + extras; }
	public double getDisplayedFare() { return getFare(); }
	public int getState() { return state; }
	/** ITaximeter's SUBSTATE_ bits; its fare runs on time, so GPS is always ready; no key is accepted. */
	public int getSubstate() {
		return (getPresetXML().length() > 0 ? 0x01 : 0) | (bound ? 0x04 : 0) | 0x08 | (obd ? 0x10 : 0)
				| (suspended ? 0 : 0x20) | (error ? 0 : 0x40);
	}
	public int getOBDSpeed() { return -1; }
	public Map getSystemTotals() { return new HashMap<>(); }
}
