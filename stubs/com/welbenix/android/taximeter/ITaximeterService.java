// Stand-in for com.welbenix.android.taximeter.ITaximeterService, the AIDL interface of the external
// software-taximeter app (package com.welbenix.android.taximeter), which no registry serves.
package com.welbenix.android.taximeter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface of the taximeter app's TaximeterService: meter state, tariff and fare, locks,
 * OBD and roof light, licence and the app's life cycle. getSystemTotals maps 0..8 to TotalArray
 * lists (hires, extras, fares, taxes, ...).
 */
public interface ITaximeterService extends IInterface {

	boolean isAPIEnabled() throws RemoteException;
	boolean isAppRunning() throws RemoteException;
	boolean isMeterReady() throws RemoteException;
	boolean isOBDEnabled() throws RemoteException;
	boolean isRoofLightEnabled() throws RemoteException;
	boolean isPresetLocked() throws RemoteException;
	boolean areSettingsLocked() throws RemoteException;

	boolean lockPreset() throws RemoteException;
	boolean unlockPreset() throws RemoteException;
	boolean lockSettings() throws RemoteException;
	boolean unlockSettings() throws RemoteException;
	boolean backupPreferences(boolean overwrite) throws RemoteException;
	boolean restorePreferences() throws RemoteException;

	boolean incExtras(double delta) throws RemoteException;
	boolean setTariff(String name) throws RemoteException;
	boolean setState(int state) throws RemoteException;
	boolean setSilenced(boolean silenced) throws RemoteException;
	boolean setMeterReadOnly() throws RemoteException;
	boolean setMeterUpdateable() throws RemoteException;
	boolean enableOBD() throws RemoteException;
	boolean disableOBD() throws RemoteException;
	boolean enableRoofLight() throws RemoteException;
	boolean disableRoofLight() throws RemoteException;
	boolean setLicenseKey(String key) throws RemoteException;
	boolean setLicenseKeyWithData(String key, String data) throws RemoteException;

	void startup(String caller) throws RemoteException;
	void suspend(String reason) throws RemoteException;
	void resume(String reason) throws RemoteException;
	void shutdown() throws RemoteException;
	void bringToFront() throws RemoteException;
	void sendToBack() throws RemoteException;

	String getAPIVersion() throws RemoteException;
	String getSerialNumber() throws RemoteException;
	String getPresetXML() throws RemoteException;
	String getTariff() throws RemoteException;
	String getCurrency() throws RemoteException;
	String getLastError() throws RemoteException;
	double getExtras() throws RemoteException;
	double getFare() throws RemoteException;
	double getTax() throws RemoteException;
	double getTotalFare() throws RemoteException;
	double getDisplayedFare() throws RemoteException;
	int getState() throws RemoteException;
	int getSubstate() throws RemoteException;
	int getOBDSpeed() throws RemoteException;
	Map getSystemTotals() throws RemoteException;

	/**
	 * Base of a service-side implementation. The stand-in has no cross-process proxy: asInterface
	 * answers only with an implementation living in this process, and null for a binder of
	 * another process (the meter client then treats the service as absent).
	 */
	abstract class Stub extends Binder implements ITaximeterService {
		private static final String DESCRIPTOR = "com.welbenix.android.taximeter.ITaximeterService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ITaximeterService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ITaximeterService)
				return (ITaximeterService) iin;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
