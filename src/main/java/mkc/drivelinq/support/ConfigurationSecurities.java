package mkc.drivelinq.support;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;
import android.util.Log;

/**
 * Wi-Fi security helpers: reads the security kind of an access point from its scan capabilities
 * (e.g. "[WPA-PSK-TKIP+CCMP][WPA2-PSK-CCMP][ESS]") and sets up a WifiConfiguration for it.
 */
public class ConfigurationSecurities
{
	private static final String TAG = "DriveLinQ.WiFi";

	// Security kinds returned by getScanResultSecurity and taken back by setupSecurity.
	private static final String OPEN = "OPEN";
	private static final String WEP = "WEP";
	private static final String PSK = "PSK";
	private static final String EAP = "EAP";

	/**
	 * WPA flavour of a pre-shared-key access point.
	 */
	public enum PskType
	{
		UNKNOWN, WPA, WPA2, WPA_WPA2
	}

	private ConfigurationSecurities()
	{
	}

	public static ConfigurationSecurities newInstance()
	{
		return new ConfigurationSecurities();
	}

	/**
	 * Returns "WEP", "PSK", "EAP" or "OPEN". WEP is checked first, then PSK, so an access point
	 * offering both PSK and EAP is joined with the key.
	 */
	public String getScanResultSecurity(ScanResult scanResult)
	{
		String cap = scanResult.capabilities == null ? "" : scanResult.capabilities;
		if (cap.contains(WEP))
			return WEP;
		if (cap.contains(PSK))
			return PSK;
		if (cap.contains(EAP))
			return EAP;
		return OPEN;
	}

	/**
	 * Resets the key management, authentication, cipher and protocol sets of config and fills
	 * them for security, with password as the key. For PSK only the key management and the key
	 * are set; the WPA/RSN protocols are left to the caller (see getPskType).
	 */
	public void setupSecurity(WifiConfiguration config, String security, String password)
	{
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		boolean hasPassword = !TextUtils.isEmpty(password);

		if (WEP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			if (hasPassword) {
				// 10, 26 or 58 hex digits are a raw 40, 104 or 232 bit key; anything else is
				// an ASCII key and goes in quotes.
				int len = password.length();
				boolean raw = (len == 10 || len == 26 || len == 58) && isHex(password);
				config.wepKeys[0] = raw ? password : quote(password);
				config.wepTxKeyIndex = 0;
			}
		} else if (PSK.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (hasPassword) {
				// 64 hex digits are the raw 256 bit key; a passphrase goes in quotes.
				boolean raw = password.length() == 64 && isHex(password);
				config.preSharedKey = raw ? password : quote(password);
			}
		} else if (EAP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			if (hasPassword)
				config.enterpriseConfig.setPassword(password);
		} else {
			if (!OPEN.equals(security))
				Log.w(TAG, "setupSecurity: unknown security " + security + ", set up as open");
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}

	/**
	 * WPA_WPA2 when the access point offers both, WPA2 for "WPA2-PSK" or "RSN-PSK", WPA for
	 * "WPA-PSK", else UNKNOWN.
	 */
	public PskType getPskType(ScanResult scanResult)
	{
		String cap = scanResult.capabilities == null ? "" : scanResult.capabilities;
		boolean wpa2 = cap.contains("WPA2-PSK") || cap.contains("RSN-PSK");
		boolean wpa = cap.contains("WPA-PSK");
		if (wpa2 && wpa)
			return PskType.WPA_WPA2;
		if (wpa2)
			return PskType.WPA2;
		if (wpa)
			return PskType.WPA;
		return PskType.UNKNOWN;
	}

	private static boolean isHex(String s)
	{
		for (int i = 0; i < s.length(); i++) {
			if (Character.digit(s.charAt(i), 16) < 0)
				return false;
		}
		return true;
	}

	private static String quote(String s)
	{
		return "\"" + s + "\"";
	}
}
