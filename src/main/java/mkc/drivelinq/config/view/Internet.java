/*
 * Gathers a device's network status and manages its Wi-Fi networks for a host object of type web,
 * which supplies system services, a refresh handler and a logger. The constructor builds the
 * status strings once and registers listeners. From then on, connectivity broadcasts, Wi-Fi state
 * broadcasts and signal-strength callbacks keep the shared public fields and the HTML fragments up
 * to date. info() joins those fragments for display. The saveConfig, connectTo and getWiFiList
 * methods add, select and list access points, deriving a pre-shared key from the SSID for networks
 * whose names carry known prefixes. start() and stop() attach and detach the listeners and are
 * guarded by the listening flag.
 */
package mkc.drivelinq.config.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mkc.drivelinq.peripherals.config.ListItem;
import mkc.drivelinq.support.ConfigurationSecurities;
import mkc.drivelinq.support.Crypto;
import mkc.drivelinq.web;

/**
 * Every method here reaches the system through mParent: getSystemService, registerReceiver,
 * hRefresh and Rec all come from it, so it must be non-null before any method runs.
 */
public class Internet
{
	/**
	 * Log tag used only by forceMobileConnectionForAddress; the other methods log under their own
	 * literal tags.
	 */
	private static final String TAG_LOG = "DriveLinQ Internet";

	// =================================================================================================================================================================
	// Enumeration List
	// =================================================================================================================================================================
	public enum Status {
		/**
		 * Initial listener state until the first connectivity broadcast; because it equals neither
		 * other value, that first broadcast always counts as a state change.
		 */
		UNKNOWN,
		CONNECTED,
		NOT_CONNECTED
	}

	/**
	 * Receives signal-strength callbacks once Tel.listen has been called with
	 * LISTEN_SIGNAL_STRENGTHS, and rebuilds modemState each time.
	 */
	private class myPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// The SignalStrength text is appended after the modem status line, so modemState
			// always reflects the latest reading.
			ModemInfo(signalStrength.toString());
		}
	};

	// =================================================================================================================================================================
	// Constant List
	// =================================================================================================================================================================
	public static final String TAXILINQ_SSID_PREFIX = "TaxiLinQ_";
	/**
	 * Prefixes are matched with contains, so they can appear anywhere in an SSID, not just at its
	 * start.
	 */
	public static final String TLQ_SSID_PREFIX = "TLQ_";
	public static final String NGP_SSID_PREFIX = "NGP_";
	/**
	 * Salt that saveConfig appends to a matching SSID before SHA-1 hex hashing, to derive that
	 * network's pre-shared key.
	 */
	private static final String TLQ_SALT = "SALT_PLACEHOLDER_1";
	private static final String NGP_SALT = "SALT_PLACEHOLDER_2";
	public static final String MOFI_SSID_PREFIX = "MOFI_";
	private static final String MOFI_SALT = "SALT_PLACEHOLDER_2";

	// =================================================================================================================================================================
	// Properties List
	// =================================================================================================================================================================
	public String currentSSID= "";
	/**
	 * Written by isConnected and by the connectivity receiver; isConnected also sets it for an
	 * ethernet connection.
	 */
	public boolean isWiFi = false;
	public boolean isMobile = false;
	public boolean isConnected = false;
	/**
	 * Text in the form of the type name plus a state, such as "WIFI CONNECTED", set by
	 * ConnectionInfo and by each connectivity broadcast.
	 */
	public String state = "";
	/**
	 * HTML fragment rebuilt by WiFiInfo; info() concatenates it unescaped, so every SSID and
	 * capability string in it is passed through htmlText first.
	 */
	public String wifiState = "";
	/**
	 * HTML fragment; it stays empty while Tel is null.
	 */
	public String modemState = "";
	/**
	 * HTML fragment built by TaxiLinQInfo and cleared by TaxiLinQStateClear.
	 */
	public String TaxiLinQState = "";
	/**
	 * PPP status code from 1 to 8 that info() turns into text; 0 and any other value add nothing.
	 */
	public int TaxiLinQPPPState = 0;
	public String phoneNumber = "";
	public String ESNNumber = "";
	public String WiFiMAC = "";
	/**
	 * Guards start() and stop() so the connectivity receiver is registered and unregistered at
	 * most once per cycle.
	 */
	private boolean listening = false;
	/**
	 * Time in milliseconds of the last list refresh; the initial 0 makes the first updatedList
	 * call always refresh.
	 */
	public long lastRequest = 0;
	/**
	 * Created lazily and then cleared and refilled on each getWiFiList call, so callers holding
	 * the reference see the contents change.
	 */
	public ArrayList<ListItem> APList;

	// =================================================================================================================================================================
	// Object and Variable List
	// =================================================================================================================================================================
	TelephonyManager Tel;
	/**
	 * A single instance shared by the constructor, start and stop, so LISTEN_NONE in stop detaches
	 * the same listener that was attached.
	 */
	private myPhoneStateListener phonestate;
	/**
	 * Static, so every Internet instance shares one helper for reading scan-result security and
	 * setting it up.
	 */
	public static final ConfigurationSecurities ConfigSec = ConfigurationSecurities.newInstance();

	private web mParent = null;

	/**
	 * Null whenever it is not registered; initializeSupplicantReceiver and
	 * unregisterSupplicantReceiver rely on this to avoid registering or unregistering twice.
	 */
	private SupplicantActivityReceiver supplicantIntentReceiver;
	/**
	 * Created in the constructor but only registered for broadcasts by start().
	 */
	public NetworkConnectivityListener connmon;

	// =================================================================================================================================================================
	// C'TOR List
	// =================================================================================================================================================================
	public Internet(web mParent) {
		// The outer try makes sure a failure anywhere still leaves a usable object, with some
		// fields at their defaults.
		try {
			this.mParent = mParent;
			connmon = new NetworkConnectivityListener();
			ConnectionInfo();
			// Tel is still null at this point, so this call leaves modemState empty until the
			// first signal-strength callback arrives.
			ModemInfo("");

			// The nested try keeps a telephony failure, such as a missing permission, from
			// skipping the Wi-Fi and connectivity setup below.
			try {
				// The receiver and the phone listener are attached here without setting listening,
				// which is why stop() still detaches them when listening is false.
				initializeSupplicantReceiver();
				Tel = (TelephonyManager) this.mParent.getSystemService(Context.TELEPHONY_SERVICE);
				phonestate = new myPhoneStateListener();
				Tel.listen(phonestate, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

				// Either value can be null; getMy10DigitPhoneNumber maps a null number to an empty
				// string.
				phoneNumber = Tel.getLine1Number();
				ESNNumber = Tel.getDeviceId();
			}
			catch (Exception e) {
				Log.e("DriveLinQ", "Telephony Error:" + e.getMessage());
			}

			WiFiInfo();
			// If no network is active, this call runs start(), so the connectivity receiver is
			// registered during construction.
			isConnected();
		}
		catch (Exception e) {
			Log.e("DriveLinQ", String.valueOf(e.getMessage()));
		}
	}

	// =================================================================================================================================================================
	// Function List
	// =================================================================================================================================================================
	protected void ModemInfo(String sSignal) {
		// Cleared first so that a null Tel or an exception leaves an empty string rather than
		// stale text.
		modemState = "";

		try {
			if (Tel != null) {
				modemState = "Modem Status: ";
				// A data state outside these four cases adds nothing after the label.
				switch (Tel.getDataState()) {
					case TelephonyManager.DATA_CONNECTED:
						modemState += "Connected";
						break;
					case TelephonyManager.DATA_CONNECTING:
						modemState += "Connecting";
						break;
					case TelephonyManager.DATA_DISCONNECTED:
						modemState += "Disconnected";
						break;
					case TelephonyManager.DATA_SUSPENDED:
						modemState += "Suspended";
						break;
				}

				if (Tel.getNetworkOperatorName().length() > 0) {
					// For example, DATA_CONNECTED, operator "abc" and signal text s produce "Modem
					// Status: Connected, ABC<br />&nbsp;s" followed by the rule.
					modemState += ", " + htmlText(Tel.getNetworkOperatorName().toUpperCase());
				}
				if (sSignal.length() > 0) {
					modemState += "<br />&nbsp;" + sSignal;
				}
				modemState += "<hr width='100%'>";
			}
		}
		catch (Exception e) {
			Log.e("DriveLinQ", "ModemInfo Error:" + e.getMessage());
		}
	}

    /**
     * Builds the full HTML status in a fixed order: Wi-Fi flag, Wi-Fi block, modem block,
     * modem-status block, then PPP text; isOnWiFi is queried live and also refreshes WiFiMAC.
     */
    public String info() {
		String sInfo = (isOnWiFi() ? "WiFi: connected<br />" : "") + wifiState + modemState + TaxiLinQState;
		// For example, with Wi-Fi linked and code 2 the result starts with "WiFi: connected<br />"
		// and ends with "PPP: Running".
		switch (TaxiLinQPPPState) {
			case 1:
				sInfo += "PPP: Not Configured";
				break;
			case 2:
				sInfo += "PPP: Running";
				break;
			case 3:
				sInfo += "PPP: Stopped";
				break;
			case 4:
				sInfo += "PPP: Restarting";
				break;
			case 5:
				sInfo += "PPP: Restarted";
				break;
			case 6:
				sInfo += "PPP: Failed";
				break;
			case 7:
				sInfo += "PPP: IP Assigned";
				break;
			case 8:
				sInfo += "PPP: IP Failed";
				break;
		}
		return sInfo;
    }

	/**
	 * Idempotent: once listening is true, later calls do nothing until stop() resets it.
	 */
	public void start() {
		if (listening)
			return;

		try {
			if (connmon != null) {
				connmon.startListening(this.mParent.getApplicationContext());
			}
			// Guarded by a null check inside, so it does not register twice when the constructor
			// has already registered the receiver.
			initializeSupplicantReceiver();
			if (Tel != null) {
				Tel.listen(phonestate, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Set even when a step above threw, so a partial start is not retried by a later call.
		listening = true;
	}

	public void stop() {
		// Not listening may still mean the constructor attached the phone listener and the Wi-Fi
		// receiver, so both are detached here while connmon is left alone.
		if (listening == false) {
			try {
				if (Tel != null) {
					Tel.listen(phonestate, PhoneStateListener.LISTEN_NONE);
				}
				unregisterSupplicantReceiver();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		try {
			if (connmon != null) {
				connmon.stopListening();
			}
			if (Tel != null) {
				Tel.listen(phonestate, PhoneStateListener.LISTEN_NONE);
			}
			unregisterSupplicantReceiver();
			listening = false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes isMobile and isWiFi from scratch on each call; the result is true only when the
	 * active network is both available and connected.
	 */
	public boolean isConnected() {
        ConnectivityManager connec = (ConnectivityManager) mParent.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean status = false;
		isMobile = false;
		isWiFi = false;

		if (connec != null) {
			if ((connec.getActiveNetworkInfo() != null) && (connec.getActiveNetworkInfo().isAvailable()) && (connec.getActiveNetworkInfo().isConnected())) {
				status = true;
				switch (connec.getActiveNetworkInfo().getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						isMobile = true; // mobile connection
						break;
					case ConnectivityManager.TYPE_WIFI:
					// Ethernet is grouped with Wi-Fi, so isWiFi means any non-mobile local link.
					case ConnectivityManager.TYPE_ETHERNET:
						isWiFi = true; // Wifi or ethernet connection
						break;
				}
			}
			else {
				// With no usable connection, listening starts so that later connectivity
				// broadcasts update the fields when a network appears.
				start();
			}
		}
		return status;
	}

	// =================================================================================================================================================================
	// List
	// =================================================================================================================================================================
	protected void ConnectionInfo() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mParent.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo activeNet = cm.getActiveNetworkInfo();
				// For example, an active Wi-Fi network gives "WIFI CONNECTED"; if this step
				// throws, the catch logs it and state keeps its previous value.
				state = activeNet.getTypeName().toUpperCase() + " " + activeNet.getState().toString();
			}
		}
		catch (Exception e) {
			Log.e("DriveLinQ", String.valueOf(e.getMessage()));
		}
	}

	public boolean isOnWiFi() {
		// This local shadows the isWiFi field, so the field is not touched here.
		boolean isWiFi = false;
		try {
			WifiManager WiFi = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (WiFi != null) {
				WifiInfo info = WiFi.getConnectionInfo();
				// WiFiMAC is updated as a side effect of each check.
				WiFiMAC = info.getMacAddress();
				// A positive link speed is taken as being associated with an access point.
				if (info.getLinkSpeed() > 0)
					isWiFi = true;
			}
		}
		catch (Exception e) {
			Log.e("DriveLinQ", "WiFi Info Error:" + e.getMessage());
		}
		return isWiFi;
	}

	public boolean isOnMobile() {
		try {
			ConnectivityManager connec = (ConnectivityManager) mParent.getSystemService(Context.CONNECTIVITY_SERVICE);
			isMobile = false;
			if (connec != null) {
				if ((connec.getActiveNetworkInfo() != null) && (connec.getActiveNetworkInfo().isAvailable()) && (connec.getActiveNetworkInfo().isConnected())) {
					if (connec.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
						isMobile = true;
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("DriveLinQ", "Mobile Info Error:" + e.getMessage());
		}

		return isMobile;
	}

	protected void WiFiInfo() {
		try {
			WifiManager WiFi = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (WiFi != null) {
				WifiInfo wInfo = WiFi.getConnectionInfo();
				// The supplicant state name leads the block, followed by the configured and
				// scanned networks, each section separated by a horizontal rule.
				wifiState = "WiFi Status: " + wInfo.getSupplicantState().name().toUpperCase();
				wifiState += "<hr width='100%'>";
				wifiState += "Configured Networks:";
				List<WifiConfiguration> configs = WiFi.getConfiguredNetworks();
				for (WifiConfiguration config : configs) {
					// Status 0 is WifiConfiguration.Status.CURRENT: that entry is marked with " *
					// ", shown in bold with the live RSSI and speed, and its quoted SSID is stored
					// in currentSSID.
					if (config.status == 0) {
						currentSSID = config.SSID;
						wifiState += "<br /><strong>&nbsp;" + htmlText(config.SSID) + " * " + ", RSSI:" + wInfo.getRssi() + ", Speed:" + wInfo.getLinkSpeed() + "</strong>";
					}
					else {
						wifiState += "<br />&nbsp;" + htmlText(config.SSID);
					}
				}

				// One table row per scan result: SSID, signal level and capability string.
				wifiState += "<hr width='100%'>Available Networks:<table width='100%'>";
				List<ScanResult> scanRes = WiFi.getScanResults();
				for (ScanResult res : scanRes) {
					wifiState += "<tr><td>&nbsp;" + htmlText(res.SSID) + "</td><td>" + res.level + "</td><td width='60%'>" + htmlText(res.capabilities) + "</td></tr>";
				}
				wifiState += "</table>";
				wifiState += "<hr width='100%'>";
			}
		}
		catch (Exception e) {
			Log.e("DriveLinQ", "WiFi Info Error:" + e.getMessage());
		}
	}

	/**
	 * Escapes text before it goes into HTML fragments; a null becomes the literal text "null"
	 * rather than throwing.
	 */
	private static String htmlText(String s) {
		return (s == null) ? "null" : TextUtils.htmlEncode(s);
	}

	/**
	 * Plain-text form of WiFiInfo, using CRLF and tabs instead of HTML; the connectivity receiver
	 * writes it to the log. It also updates currentSSID.
	 */
	public String getWiFiInfo() {
		String sWiFiInfo = "";
		try {
			WifiManager WiFi = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (WiFi != null) {
				WifiInfo wInfo = WiFi.getConnectionInfo();
				sWiFiInfo = "WiFi Status: " + wInfo.getSupplicantState().name().toUpperCase();
				sWiFiInfo += "\r\n\t\t";

				sWiFiInfo += "Configured Networks:";
				List<WifiConfiguration> configs = WiFi.getConfiguredNetworks();
				for (WifiConfiguration config : configs) {
					if (config.status == 0) {
						currentSSID = config.SSID;
						sWiFiInfo += "\r\n\t\t\t" + config.SSID + " * " + ", RSSI:" + wInfo.getRssi() + ", Speed:" + wInfo.getLinkSpeed();
					}
					else {
						sWiFiInfo += "\r\n\t\t\t" + config.SSID;
					}
				}

				sWiFiInfo += "\r\n\t\tAvailable Networks:";
				List<ScanResult> scanRes = WiFi.getScanResults();
				for (ScanResult res : scanRes) {
					sWiFiInfo += "\r\n\t\t\t" + res.SSID + " " + res.level + " " + res.capabilities;
				}

			}
		}
		catch (Exception e) {
			Log.e("DriveLinQ", "WiFi Info Error:" + e.getMessage());
		}
		return sWiFiInfo;
	}

	// =================================================================================================================================================================
	// Notification List
	// =================================================================================================================================================================
	public void Notify(int command, int param1, String noteMsg) {
		// The message's what is command; the bundle carries "toast" for display text and "event"
		// for the numeric flag. The no-argument Handler needs a Looper on the calling thread.
		Message msg = new Handler().obtainMessage(command);
		Bundle myBundle = new Bundle();
		myBundle.putString("toast", noteMsg);
		myBundle.putInt("event", param1);
		msg.setData(myBundle);
		// Delivered through the parent's hRefresh handler, so the message is processed on that
		// handler's thread.
		mParent.hRefresh.sendMessage(msg);
	}

	// =================================================================================================================================================================
	// Connection Manager List
	// =================================================================================================================================================================
	public boolean forceMobileConnectionForAddress(Context context, String address) {
		// Only reports whether the TYPE_MOBILE_HIPRI network is CONNECTED or CONNECTING; it
		// returns false when the manager or that network info is unavailable.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			Log.d(TAG_LOG, "ConnectivityManager is null, cannot try to force a mobile connection");

			return false;
		}

		NetworkInfo.State iRet = null;
		NetworkInfo hipriInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		if (hipriInfo == null) {
			return false;
		}
		iRet = hipriInfo.getState();
		Log.d(TAG_LOG, "TYPE_MOBILE_HIPRI network state: " + iRet);

		if ((iRet.compareTo(NetworkInfo.State.CONNECTED) == 0) || (iRet.compareTo(NetworkInfo.State.CONNECTING) == 0)) {
			return true;
		}

		// Neither connected nor connecting
		return false;
	}

	public static String extractAddressFromUrl(String url) {
		String reducedUrl = url;
		String token = "://";
		int location;
		location = url.indexOf(token);
		// Requires location above 0, so a string starting with "://" keeps its full text for the
		// steps below.
		if (location > 0) {
			reducedUrl = url.substring(location + token.length());
		}
		// Cutting at ":" before "/" also drops the port, because the port always sits between the
		// host and the path.
		token = ":";
		location = reducedUrl.indexOf(token);
		if (location >= 0) {
			reducedUrl = reducedUrl.substring(0, location);
		}
		token = "/";
		location = reducedUrl.indexOf(token);
		if (location >= 0) {
			reducedUrl = reducedUrl.substring(0, location);
		}
		token = "?";
		location = reducedUrl.indexOf(token);
		if (location >= 0) {
			reducedUrl = reducedUrl.substring(0, location);
		}
		return reducedUrl;
	}

	/**
	 * Resolves the name and packs the first four address bytes into an int; an unresolvable name
	 * returns -1.
	 */
	private static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		}
		catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		// The bytes are packed with the first byte lowest, so address bytes 1,2,3,4 give
		// 0x04030201.
		addr = ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8)
				| (addrBytes[0] & 0xff);
		return addr;
	}

	// =================================================================================================================================================================
	// Network information List
	// =================================================================================================================================================================
	public String getMyPhoneNumber() {
		return this.phoneNumber;
	}

	public String getMy10DigitPhoneNumber() {
		String s = "";
		try {
			s = getMyPhoneNumber();
			// A null from telephony becomes an empty string, so callers can concatenate the result
			// directly.
			if (s == null)
				s = "";
		}
		catch (Exception e) {}
		return s;
	}

	public void checkWiFi() {
		WifiManager wAdmin = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Turning Wi-Fi off first when it is on forces a restart; when it is off, it is simply
		// enabled.
		if (wAdmin.isWifiEnabled()) {
			wAdmin.setWifiEnabled(false);
		}
		wAdmin.setWifiEnabled(true);
	}

	public void TaxiLinQInfo(int sType, int iStatus, String sMsgTmp, String sMsgTmp1, String sMsgTmp2, String sMessage) {
		TaxiLinQState = "";
		try {
			TaxiLinQState = "TaxiLinQ Modem Status: ";
			// Codes 0 to 3 map to labels; only code 3 adds the detail line. Any other code leaves
			// just the "Modem Status" label.
			switch (iStatus) {
				case 0:
					TaxiLinQState += "FAILED";
					break;
				case 1:
					TaxiLinQState += "UNKNOWN";
					break;
				case 2:
					TaxiLinQState += "Disconnected";
					break;
				case 3:
					TaxiLinQState += "Connected";
					TaxiLinQState += "<br />" + sMsgTmp + ": " + sMsgTmp2 + ", " + sMessage;
					break;
			}
			// Logged with line breaks turned into spaces and before the rule is added, so the log
			// entry is a single line.
			mParent.Rec.log("DriveLinQ", TaxiLinQState.replace("<br />", " "));
			TaxiLinQState += "<hr width='100%'>";
		}
		catch (Exception e) {
			Log.e("DriveLinQ", "TaxiLinQState Error:" + e.getMessage());
		}
	}

	/**
	 * Stores the code that info() turns into PPP text.
	 */
	public void TaxiLinQPPP(int sType) {
		TaxiLinQPPPState = sType;
	}

	/**
	 * Resets both the PPP code and the modem block, so info() drops both.
	 */
	public void TaxiLinQStateClear() {
		TaxiLinQPPPState = 0;
		TaxiLinQState = "";
	}

	public void connectTo(String sSSID, boolean newWiFi) {
		WifiManager wAdmin = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wAdmin.getConfiguredNetworks();
		for (WifiConfiguration wc : configs) {
			// Configured SSIDs are stored in quotes, so the raw name is wrapped before comparing;
			// the first match wins.
			if ((wc.SSID != null) && (wc.SSID.equals("\"" + sSSID + "\""))) {
				wAdmin.disconnect();
				// The second argument is enableNetwork's disableOthers flag, so newWiFi also
				// decides whether every other network is disabled.
				wAdmin.enableNetwork(wc.networkId, newWiFi);
				wAdmin.reconnect();
				return;
			}
		}
		// Not configured yet: added, a box's key made from its name.
		saveConfig(sSSID, "", newWiFi);
	}

	public void saveWepConfig(String sSSID, String sKey, boolean newWiFi) {
		WifiManager wAdmin = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + sSSID + "\"";
		// Marked hidden so the network is probed even when it does not broadcast its SSID;
		// priority 40 ranks it among the saved networks.
		wc.hiddenSSID = true;
		wc.status = WifiConfiguration.Status.DISABLED;
		wc.priority = 40;
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		// The key is wrapped in quotes, which tells Android to treat it as an ASCII key rather
		// than hex.
		wc.wepKeys[0] = "\"" + sKey + "\"";
		wc.wepTxKeyIndex = 0;

		((WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

		// addNetwork returns the new network ID or -1; that value is passed to enableNetwork
		// unchanged.
		int res = wAdmin.addNetwork(wc);
		Log.d("saveWepConfig", "add Network returned " + res);
		Log.d("saveWepConfig", "saveConfiguration returned " + wAdmin.saveConfiguration());
		boolean b = wAdmin.enableNetwork(res, newWiFi);
		Log.d("saveWepConfig", "enableNetwork returned " + b);
	}

	public int saveConfig(String inputSSID, String pass, boolean removeOthers) {
		String sPsk = pass;
		// Checks run TLQ, then NGP, then MOFI, and the first prefix found wins; an SSID with none
		// of them uses pass as given.
		if (inputSSID.contains(TLQ_SSID_PREFIX)) {
			sPsk = Crypto.sha1Hex(inputSSID + TLQ_SALT);
		}
		else if (inputSSID.contains(NGP_SSID_PREFIX)) {
			sPsk = Crypto.sha1Hex(inputSSID + NGP_SALT);
		}
		else if (inputSSID.contains(MOFI_SSID_PREFIX)) {
			sPsk = Crypto.sha1Hex(inputSSID + MOFI_SALT);
		}

		Log.d("DriveLinQ", "SSID:" + inputSSID);

		WifiManager wifimanager = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> AirRes = wifimanager.getScanResults();
		ScanResult AirSpot = null;

		// Looks for an exact SSID match among the latest scan results so that the security type
		// can be read from the access point itself.
		for (ScanResult res : AirRes) {
			if (inputSSID.equals(res.SSID)) {
				Log.v("DriveLinQ", "Found AP:" + res.SSID + " Level:" + res.level + " " + res.capabilities);
				AirSpot = res;
				break;
			}
		}

		WifiConfiguration wc = new WifiConfiguration();
		WifiManager wAdmin = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wAdmin.setWifiEnabled(true);

		if (AirSpot != null) {
			String sCap = ConfigSec.getScanResultSecurity(AirSpot);
			Log.v("DriveLinQ", "Config AP:" + AirSpot.SSID + " Level:" + AirSpot.level + " " + sCap);
			wc.SSID = String.format("\"%s\"", AirSpot.SSID);
			wc.preSharedKey = String.format("\"%s\"", sPsk);
			wc.BSSID = AirSpot.BSSID;
			wc.status = WifiConfiguration.Status.ENABLED;
			// Security is set up from the scan result's capability string before the protocol and
			// cipher bits below are added on top.
			ConfigSec.setupSecurity(wc, sCap, sPsk);

			// Adds protocol and cipher flags by PSK type; any other type keeps only what
			// setupSecurity configured.
			switch (ConfigSec.getPskType(AirSpot)) {
				case WPA_WPA2:
					wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					break;
				case WPA:
					wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					break;
				case WPA2:
					wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					break;
				default:
					break;
			}

			// TKIP is allowed as a group cipher whatever the PSK type.
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		}
		else {
			// Without a scan result the security type cannot be read, so WPA-PSK is assumed: WPA
			// with TKIP/CCMP group ciphers for NGP names, and RSN with CCMP otherwise.
			wc.SSID = String.format("\"%s\"", inputSSID);
			wc.preSharedKey = String.format("\"%s\"", sPsk);

			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (inputSSID.contains(NGP_SSID_PREFIX)) {
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			}
			else {
				wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			}
		}

		int res = wAdmin.addNetwork(wc);
		Log.d("saveConfig", "add Network returned " + res);
		// -1 means the network was not added, so nothing is removed, enabled or saved, and -1 is
		// returned.
		if (res != -1) {
			if (removeOthers) {
				List<WifiConfiguration> others = wAdmin.getConfiguredNetworks();
				for (int i = 0; i < others.size(); i++) {
					WifiConfiguration wifiConfig = others.get(i);
					// Saved SSIDs carry quotes and wc.SSID is quoted too, so every saved network
					// whose SSID does not contain the new quoted name is removed.
					if (wifiConfig.SSID.contains(wc.SSID) == false) {
						Log.d("WifiPreference", "remove: " + wifiConfig.SSID);
						wAdmin.removeNetwork(wifiConfig.networkId);
					}
				}
			}

			// removeOthers is also passed as disableOthers, so a full replacement connects to the
			// new network exclusively.
			boolean b = wAdmin.enableNetwork(res, removeOthers);
			Log.d("saveConfig", "enableNetwork returned " + b);
			b = wAdmin.saveConfiguration();
			Log.d("saveConfig", "saveConfiguration returned " + b);
			wAdmin.reconnect();
		}

		// Returns the network ID from addNetwork, or -1 on failure.
		return res;
	}

	public void resetWiFi() {
		checkWiFi();
	}

	public void initializeSupplicantReceiver() {
		try {
			// The null check keeps repeated calls from the constructor and start() from
			// registering a second receiver.
			if (supplicantIntentReceiver == null) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				this.supplicantIntentReceiver = new SupplicantActivityReceiver();
				this.mParent.registerReceiver(supplicantIntentReceiver, intentFilter);
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Resetting the field to null lets a later initializeSupplicantReceiver register a fresh
	 * receiver.
	 */
	public void unregisterSupplicantReceiver() {
		if (supplicantIntentReceiver != null) {
			this.mParent.unregisterReceiver(supplicantIntentReceiver);
			supplicantIntentReceiver = null;
		}
	}

	/**
	 * Turns each Wi-Fi network-state broadcast into a Notify message with code 1007 for the
	 * parent's refresh handler.
	 */
	public class SupplicantActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.DetailedState state = info.getDetailedState();
				switch (state) {
					case AUTHENTICATING:
						// Each state listed below sends its label with event 0, except CONNECTED;
						// a state not listed sends nothing.
						Notify(1007, 0, "AUTHENTICATING...");
						break;
					case BLOCKED:
						Notify(1007, 0, "BLOCKED");
						break;
					case CAPTIVE_PORTAL_CHECK:
						Notify(1007, 0, "BLOCKED");
						break;
					case CONNECTED:
						// Event 1 is sent only for CONNECTED, so the handler can tell a finished
						// connection from the intermediate states.
						Notify(1007, 1, "CONNECTED");
						break;
					case CONNECTING:
						Notify(1007, 0, "CONNECTING...");
						break;
					case DISCONNECTED:
						Notify(1007, 0, "DISCONNECTED");
						break;
					case DISCONNECTING:
						Notify(1007, 0, "DISCONNECTING...");
						break;
					case FAILED:
						Notify(1007, 0, "FAILED");
						break;
					case IDLE:
						Notify(1007, 0, "IDLE");
						break;
					case OBTAINING_IPADDR:
						Notify(1007, 0, "IP ADDRESS OBTAINING...");
						break;
					case SCANNING:
						Notify(1007, 0, "SCANNING...");
						break;
					case SUSPENDED:
						Notify(1007, 0, "SUSPENDED");
						break;
					case VERIFYING_POOR_LINK:
						Notify(1007, 0, "POOR LINK VERIFYING...");
						break;
				}
			}
		}
	}

	/**
	 * Lists scanned access points whose SSID contains one of the four prefixes, marking those that
	 * are configured and the one currently connected, sorted by Alias.
	 */
	public ArrayList<ListItem> getWiFiList() {
		try {
			if (APList == null) {
				APList = new ArrayList<ListItem>();
			}
			else {
				APList.clear();
			}

			WifiManager wifimanager = (WifiManager) mParent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifimanager != null) {
				WifiInfo wInfo = wifimanager.getConnectionInfo();
				wInfo.getSupplicantState();

				String sSpot = "";
				// First takes the connection's SSID; the loop below then replaces it with the
				// first configured network whose status is CURRENT, if one exists.
				if (SupplicantState.isValidState(SupplicantState.COMPLETED)) {
					sSpot = wInfo.getSSID();
				}
				List<WifiConfiguration> wconfigs = wifimanager.getConfiguredNetworks();
				for (WifiConfiguration config : wconfigs) {
					Log.v("DriveLinQ", "Configured AP:" + config.SSID + " Status:" + config.status);
					// Status 0 is CURRENT; the SSID taken here is in quoted form, matching the
					// comparison below.
					if (config.status == 0) {
						sSpot = config.SSID;
						break;
					}
				}
				List<ScanResult> AirRes = wifimanager.getScanResults();

				for (ScanResult res : AirRes) {
					Log.v("DriveLinQ", "Available AP:" + res.SSID + " Level:" + res.level + " " + res.capabilities);
					// Scan results without any of these prefixes are left out of the list.
					if (res.SSID.contains(TAXILINQ_SSID_PREFIX) || res.SSID.contains(TLQ_SSID_PREFIX) || res.SSID.contains(MOFI_SSID_PREFIX) || res.SSID.contains(NGP_SSID_PREFIX)) {
						ListItem AP = new ListItem(res.SSID, res.BSSID);
						// The level stays 0 unless the network is configured; then inView is set
						// and the scan's signal level is copied, so unconfigured points all report
						// 0.
						AP.level = 0;
						for (WifiConfiguration config : wconfigs) {
							if (("\"" + res.SSID + "\"").equals(config.SSID)) {
								AP.inView = true;
								AP.level = res.level;
								break;
							}
						}

						// sSpot is quoted, so the scan SSID is wrapped before comparing; this
						// marks at most the entries that share the connected name.
						if ((sSpot != null) && (sSpot.length() > 0) && (sSpot.equals("\"" + res.SSID + "\""))) {
							AP.Connected = true;
						}
						APList.add(AP);
					}
				}
				// Sorted by Alias only when there are two or more entries; on an exception the
				// list returns with whatever was added so far.
				if (APList.size() > 1)
					Collections.sort(APList, new ByAlias());
			}
		}
		catch (Exception e) {
			Log.e("DriveLinQ", "WiFi List Error:" + e.getMessage());
		}
		return APList;
	}

	/**
	 * Rate limit: refreshes only when more than 10000 ms have passed since lastRequest; for
	 * example, calls at t and t+4000 return true and then false.
	 */
	public boolean updatedList() {
		boolean bUpdated = false;
		long currMS = System.currentTimeMillis();
		if ((currMS - lastRequest) > 10000) { // every 10 sec
			getWiFiList();
			lastRequest = currMS;
			bUpdated = true;
		}
		return bUpdated;
	}

	/**
	 * Orders items by the natural String order of their Alias.
	 */
	public class ByAlias implements Comparator<ListItem> {
		@Override
		public int compare(ListItem obj1, ListItem obj2) {
			return obj1.Alias.compareTo(obj2.Alias);
		}
	}

	/**
	 * Orders items by ascending signal level.
	 */
	public class ByLevel implements Comparator<ListItem> {
		@Override
		public int compare(ListItem obj1, ListItem obj2) {
			return obj1.level > obj2.level ? +1 : -1;
		}
	}

	/**
	 * Tracks system connectivity broadcasts while registered; it updates the outer object's fields
	 * and status strings and forwards a message to each registered Handler.
	 */
	public class NetworkConnectivityListener {
		private static final boolean DBG = false;
		private static final String TAG = "NetworkConnectivity";

		private Context mContext;

		/**
		 * Maps each Handler to the what code it receives after every handled broadcast.
		 */
		private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();

		private Status mState;

		private boolean mListening;

		private String mReason;

		private boolean mIsFailover;

		private NetworkInfo mNetworkInfo, mOtherNetworkInfo;

		private ConnectivityBroadcastReceiver mReceiver;

		private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();

					// Broadcasts that arrive while not listening, or that carry another action,
					// are only logged.
					if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || mListening == false) {
						Log.w(TAG, "onReceived() called with " + mState.toString() + " and " + intent);
						return;
					}

					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					boolean stateChanged = false;

					if (noConnectivity) {
						// stateChanged compares against the previous mState before it is
						// overwritten; for example, two broadcasts in a row with connectivity give
						// true, then false.
						stateChanged = (mState != Status.NOT_CONNECTED);
						mState = Status.NOT_CONNECTED;
					}
					else {
						stateChanged = (mState != Status.CONNECTED);
						mState = Status.CONNECTED;
					}

					mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					int iType = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
					// The outer flags follow the broadcast's network type; unlike isConnected(),
					// ethernet leaves isWiFi false here.
					isWiFi = (iType == ConnectivityManager.TYPE_WIFI);
					isMobile = (iType == ConnectivityManager.TYPE_MOBILE);
					final android.net.NetworkInfo info = connec.getNetworkInfo(iType);
					// isConnected is read from the current NetworkInfo of that type rather than
					// from the broadcast extra.
					isConnected = info.isConnected(); // detect changes here

					mOtherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

					mReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
					mIsFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

					state = mNetworkInfo.getTypeName().toUpperCase() + " " + mState.toString();
					String sToast = "NETWORK: " + mNetworkInfo.getTypeName().toUpperCase() + " " + mState.toString() + ((mOtherNetworkInfo == null) ? "" : ("\nOTHER: " + mOtherNetworkInfo.getTypeName() + " CONNECTED: " + noConnectivity));

					// Logging and user notification happen only on transitions, while the refresh
					// of the Wi-Fi block and the handler messages below run on every broadcast.
					if (stateChanged) {
						mParent.Rec.log("DriveLinQ.Net", getWiFiInfo());
						Notify(1007, noConnectivity ? 0 : 1, sToast);
					}
					WiFiInfo();

					try {
						// Each registered handler gets a fresh Message carrying its own what code;
						// an exception while sending stops the remaining sends and is logged.
						for (Handler target : mHandlers.keySet()) {
							Message message = Message.obtain(target, mHandlers.get(target));
							target.sendMessage(message);
						}
					}
					catch (Exception e) {
						Log.e("DriveLinQ", "ConnectivityBroadcastReceiver Handler Iterator error: " + e.getMessage());
					}
				}
				catch (Exception e) {
					Log.e("DriveLinQ", "ConnectivityBroadcastReceiver e:" + e.getMessage());
				}
			}
		}

		/**
		 * Synchronized and idempotent; the context is stored so that stopListening unregisters
		 * from the same context.
		 */
		public synchronized void startListening(Context context) {
			if (!mListening) {
				mContext = context;

				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				mContext.registerReceiver(mReceiver, filter);
				mListening = true;
			}
		}

		/**
		 * Clears the cached broadcast data but keeps mState, so the next broadcast after a restart
		 * is compared with the last known state.
		 */
		public synchronized void stopListening() {
			if (mListening) {
				mContext.unregisterReceiver(mReceiver);
				mContext = null;
				mNetworkInfo = null;
				mOtherNetworkInfo = null;
				mIsFailover = false;
				mReason = null;
				mListening = false;
			}
		}

		/**
		 * Registering the same Handler again replaces its what code.
		 */
		public void registerHandler(Handler target, int what) {
			mHandlers.put(target, what);
		}

		public void unregisterHandler(Handler target) {
			mHandlers.remove(target);
		}

		/**
		 * The receiver is created once here and reused for every start and stop cycle.
		 */
		public NetworkConnectivityListener() {
			mState = Status.UNKNOWN;
			mReceiver = new ConnectivityBroadcastReceiver();
		}

		public Status getState() {
			return mState;
		}

		public NetworkInfo getNetworkInfo() {
			return mNetworkInfo;
		}

		public NetworkInfo getOtherNetworkInfo() {
			return mOtherNetworkInfo;
		}

		public boolean isFailover() {
			return mIsFailover;
		}

		public String getReason() {
			return mReason;
		}
	}
}
