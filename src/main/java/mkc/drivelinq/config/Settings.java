package mkc.drivelinq.config;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mk.utils.Constants;

import java.util.Locale;
import java.util.UUID;

import mkc.drivelinq.R;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.web;

/**
 * The app's settings store. Values live in the preferences named after the package, under the
 * keys of Constants where it has one, so that main, updater, Reporter and the other classes that
 * open those preferences directly see the same values. It also owns the event sounds and the
 * speech engine, and fronts them for the pages.
 */
public class Settings
{
	private static final String TAG = "Settings";
	private static final String PACKAGE = "mkc.drivelinq";

	/**
	 * Root of the downloaded web content, as a file: URI without a trailing slash. Languages other
	 * than English sit in subfolders (en-rGB, fr, sp, nl), and images in Images beside them, the
	 * folder main takes the logo from. LocalWeb serves this folder.
	 */
	public static String CONTENT_PREFIX = "file:///data/data/" + PACKAGE + "/files/config/view";
	/**
	 * Root that the Shared provider serves: the config folder (web.ConfigLocal), where the
	 * downloaded configuration files such as sms.xml are kept.
	 */
	public static String SHARED_PREFIX = "file:///data/data/" + PACKAGE + "/files/config";
	/**
	 * The Shared provider, with no trailing slash; callers append "/" and a file name.
	 */
	public static final String URL_SHARED = "content://" + PACKAGE + ".shared";

	/**
	 * Keys that Constants has no name for.
	 */
	private static final String KEY_PAGE_URL = "PageURL";
	private static final String KEY_SERVICE_URL = "ServiceURL";
	private static final String KEY_PORTAL = "Portal";
	private static final String KEY_GOOGLE_API = "GoogleAPI";
	private static final String KEY_PIN = "PIN";
	private static final String KEY_PIM_HOST = "PIMHost";
	private static final String KEY_TIMEOUT = "Timeout_";
	private static final String KEY_PAYMENT_TIMEOUT = "PaymentTimeOut";
	private static final String KEY_REBOOK_TIME = "ReBookTime";
	private static final String KEY_HEARTBEAT = "Heartbeat";
	private static final String KEY_ZOOM = "Zoom";
	private static final String KEY_EXTRA_INC = "ExtraInc";
	private static final String KEY_METER_FLAGS = "MeterFlags";
	private static final String KEY_METER_KEY = "MeterKey";
	private static final String KEY_LAST_TMS_UPDATE = "LastTMSUpdate";
	private static final String KEY_VERIFIED = "verified";
	private static final String KEY_PRINT_LINE = "PrintLine";
	private static final String KEY_CURB_TYPE = "CurbType";

	/**
	 * Roots the service URLs of Constants are built on. A stored service URL replaces them.
	 */
	private static final String[] SERVICE_ROOTS = {
		Constants.URL_DRIVELINQ_LIVE,
		Constants.URL_DRIVELINQ_TEST,
		Constants.URL_DRIVELINQ_SANDBOX,
		Constants.URL_DRIVELINQ_PORTAL,
		Constants.URL_DRIVELINQ_INSTALL,
		Constants.URL_DRIVELINQ,
		com.common.settings.APP_URL + "/"
	};

	private final web mParent;
	private final Context mContext;
	private final SharedPreferences prefs;
	private final sound snd;

	/**
	 * web builds it once it is created (set = new Settings(this) in onCreate), because the sounds
	 * need the activity: sound starts AudioService through it and logs to its Rec.
	 */
	public Settings(web parent)
	{
		mParent = parent;
		Context app = parent.getApplicationContext();
		mContext = (app != null) ? app : parent;
		prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		// The folders as the app's files folder names them (on a phone, the paths above).
		SHARED_PREFIX = "file://" + new java.io.File(mContext.getFilesDir(), "config").getAbsolutePath();
		CONTENT_PREFIX = SHARED_PREFIX + "/view";

		snd = new sound(parent);
		try
		{
			// The SetItems word carries the sound options (bit 27 raises alerts to full volume).
			snd.init(mContext, getLongValue(Constants.FLAGS, 0L));
			startSpeech();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Sound init err:" + e.getMessage());
		}
	}

	/* ---------- feature flags: bit masks in SetItems .. SetItems6 ---------- */

	public boolean isEnabled(long mask)
	{
		return (getLongValue(Constants.FLAGS, 0L) & mask) != 0;
	}

	public boolean isEnabled2(long mask)
	{
		return (getLongValue(Constants.FLAGS2, 0L) & mask) != 0;
	}

	public boolean isEnabled3(long mask)
	{
		return (getLongValue(Constants.FLAGS3, 0L) & mask) != 0;
	}

	public boolean isEnabled4(long mask)
	{
		return (getLongValue(Constants.FLAGS4, 0L) & mask) != 0;
	}

	public boolean isEnabled5(long mask)
	{
		return (getLongValue(Constants.FLAGS5, 0L) & mask) != 0;
	}

	public boolean isEnabled6(long mask)
	{
		return (getLongValue(Constants.FLAGS6, 0L) & mask) != 0;
	}

	/* ---------- identity, company and version ---------- */

	public String getVehicleID()
	{
		return getStringValue(Constants.VEHICLE, "");
	}

	public String getCompany()
	{
		return getStringValue(Constants.COMPANY, "");
	}

	public String getFleet()
	{
		return getStringValue(Constants.FLEET, "");
	}

	public String getTag()
	{
		return getStringValue(Constants.TAG, "");
	}

	/**
	 * The registration code, which updater stores under "Phone".
	 */
	public String getPhone()
	{
		return getStringValue(Constants.PHONE, "");
	}

	/**
	 * The device UUID that main records on first start and registers as the serial number. It is
	 * made the same way here if main has not stored one yet.
	 */
	public String getSN()
	{
		String sn = getStringValue(Constants.DEVICE_UUID, "");
		if (sn.length() == 0)
		{
			try
			{
				sn = new Identity(mContext, mContext.getContentResolver()).deviceUUID.toString();
			}
			catch (Exception e)
			{
				// Without phone access the identity cannot be read, so a random one is kept.
				sn = UUID.randomUUID().toString();
			}
			prefs.edit().putString(Constants.DEVICE_UUID, sn).apply();
		}
		return sn;
	}

	/**
	 * The modem's IMEI, or "" when there is none or it may not be read.
	 */
	@SuppressWarnings("deprecation")
	public String getIMEI()
	{
		String imei = null;
		try
		{
			if (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
					imei = tm.getDeviceId();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "IMEI not available: " + e.getMessage());
		}
		return (imei != null) ? imei : "";
	}

	/**
	 * The app's version name.
	 */
	public String getVersion()
	{
		PackageInfo info = getPackageInfo();
		return (info != null && info.versionName != null) ? info.versionName : "";
	}

	@SuppressWarnings("deprecation")
	public int getVersionCode()
	{
		PackageInfo info = getPackageInfo();
		return (info != null) ? info.versionCode : 0;
	}

	public String getWiFiMac()
	{
		String mac = null;
		try
		{
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null)
			{
				WifiInfo info = wm.getConnectionInfo();
				if (info != null)
					mac = info.getMacAddress();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "WiFi MAC not available: " + e.getMessage());
		}
		return (mac != null) ? mac : "";
	}

	/**
	 * What main records as "Model": the build fingerprint.
	 */
	public String getModel()
	{
		return getStringValue(Constants.DEVICE_MODEL, Build.FINGERPRINT);
	}

	/**
	 * The screen diagonal in inches, with one decimal, e.g. "7.0".
	 */
	@SuppressWarnings("deprecation")
	public String getDeviceSize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		try
		{
			mParent.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		}
		catch (Exception e)
		{
			dm = mContext.getResources().getDisplayMetrics();
		}
		if (dm.xdpi <= 0 || dm.ydpi <= 0)
			return "";
		double w = dm.widthPixels / dm.xdpi;
		double h = dm.heightPixels / dm.ydpi;
		return String.format(Locale.US, "%.1f", Math.sqrt(w * w + h * h));
	}

	/**
	 * Address of the passenger information monitor; "" when there is none.
	 */
	public String getPIMHost()
	{
		return getStringValue(KEY_PIM_HOST, "").trim();
	}

	/**
	 * The language code ("en", "en-rGB", "fr", "sp", "nl"), which prefixes the config file names.
	 * It is kept in the default preferences, where drivelinq reads it to set the locale at start.
	 */
	public String getLanguage()
	{
		String lang = null;
		try
		{
			lang = PreferenceManager.getDefaultSharedPreferences(mContext).getString(Constants.LANGUAGE, "");
		}
		catch (ClassCastException e)
		{
			lang = null;
		}
		return (lang != null && lang.length() > 0) ? lang : "en";
	}

	public void setLanguage(String lang)
	{
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString(Constants.LANGUAGE, (lang != null) ? lang.trim() : "")
				.apply();
		setSpeechLanguage();
	}

	/* ---------- driver ---------- */

	/**
	 * The driver ID under the key Status and updater keep it; "" when no driver is stored.
	 */
	public String getDriverID()
	{
		String id = getStringValue(Constants.DRIVER_ID, "").trim();
		return id.equals("0") ? "" : id;
	}

	public void setDriverID(String id)
	{
		prefs.edit().putString(Constants.DRIVER_ID, (id != null) ? id.trim() : "").apply();
	}

	public String getPIN()
	{
		return getStringValue(KEY_PIN, "");
	}

	public void setPIN(String pin)
	{
		prefs.edit().putString(KEY_PIN, (pin != null) ? pin : "").apply();
	}

	/**
	 * Whether the login form is filled in with the stored driver ID and PIN.
	 */
	public boolean getKeepCredentials()
	{
		return getBooleanValue(Constants.KEEP, false);
	}

	/**
	 * Turning it off also forgets the stored PIN.
	 */
	public void setKeepCredentials(boolean keep)
	{
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(Constants.KEEP, keep);
		if (!keep)
			ed.remove(KEY_PIN);
		ed.apply();
	}

	/**
	 * The keep check box value for the login page: "on" as a checked box sends it, or "".
	 */
	public String getKeepIt()
	{
		return getKeepCredentials() ? "on" : "";
	}

	/* ---------- URLs ---------- */

	/**
	 * Base of the HTML pages, ending in "/": the assets unless a page URL is stored.
	 */
	public String getURL()
	{
		String url = getStringValue(KEY_PAGE_URL, "").trim();
		if (url.length() == 0)
			return Constants.URL_MAIN;
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * The billboard page, to which callers append "?" and the unit's details.
	 */
	public String getPortal()
	{
		return getStringValue(KEY_PORTAL, onService(Constants.URL_DRIVELINQ_PORTAL + Constants.PAGE_PORTAL));
	}

	/**
	 * The service API base that registration stores; "" until then.
	 */
	public String getAPIurl()
	{
		return getStringValue(Constants.ARCUS_API, "");
	}

	public String getMediaInURL()
	{
		return getStringValue(Constants.MEDIA_IN_URL, onService(Constants.URL_MEDIA_IN));
	}

	/**
	 * Where recorded events are posted; "" turns event recording off.
	 */
	public String getUrlEventRecording()
	{
		return getStringValue(Constants.URL_EVENTRECORDING, "").trim();
	}

	/**
	 * Same key and default as drivelinq.getGoogleServerApiKey.
	 */
	public String getGoogleAPIPKey()
	{
		return getStringValue(KEY_GOOGLE_API, mContext.getResources().getString(R.string.com_google_android_maps_v2_API_KEY));
	}

	/* ---------- timing ---------- */

	/**
	 * A named timeout ("approval", "ack", "authorize", "charges", "zonecheck", a prompt type), in
	 * the unit its caller uses; def when it is not set.
	 */
	public int getTimeout(String name, int def)
	{
		return (int) getLongValue(KEY_TIMEOUT + name, def);
	}

	/**
	 * Seconds in payment before the fare is paid automatically; 0 is off.
	 */
	public long getPaymentTimeOut()
	{
		return getLongValue(KEY_PAYMENT_TIMEOUT, 0L);
	}

	/**
	 * Seconds before booking in again; 0 is off.
	 */
	public long getReBookTime()
	{
		return getLongValue(KEY_REBOOK_TIME, 0L);
	}

	/**
	 * Seconds of silence after which a device link counts as lost; 0 is off.
	 */
	public int getHeartbeat()
	{
		return (int) getLongValue(KEY_HEARTBEAT, 0L);
	}

	/* ---------- shift report ---------- */

	/**
	 * Tax in percent.
	 */
	public double getShiftReportTax()
	{
		return getDoubleValue(Constants.TAX, 0);
	}

	/**
	 * Commission in percent.
	 */
	public double getShiftReportCommission()
	{
		return getDoubleValue(Constants.COMMISSION, 0);
	}

	public boolean getShiftReportTaxIncludedToFare()
	{
		return getBooleanValue(Constants.INCLUDED_TAX, false);
	}

	/* ---------- payment and peripherals ---------- */

	/**
	 * A stored receipt line: line n of the approved or of the declined message; "" if not set.
	 */
	public String getPrintLine(int line, boolean approved)
	{
		return getStringValue(KEY_PRINT_LINE + (approved ? "Approved" : "Declined") + line, "");
	}

	/**
	 * The Twofish key for encrypted card data.
	 */
	public String getDefaultKey()
	{
		return getStringValue(Constants.ENCRYPT_KEY, Constants.DEFAULT_KEY);
	}

	/**
	 * Currency symbol put before amounts.
	 */
	public String getCurrency()
	{
		return getStringValue(Constants.CURRENCY, "$");
	}

	/**
	 * The TaxiLinQ box's Bluetooth channel.
	 */
	public int getPeripheralsChannel()
	{
		return (int) getLongValue(Constants.CHANNEL, 1L);
	}

	/**
	 * How peripherals are linked: "none", "bluetooth" or "net".
	 */
	public String getWithPeripherals()
	{
		return getStringValue(Constants.PERIPHERALS, "none");
	}

	/**
	 * The CURB device type that DeviceList stores in the Peripherals preferences; 0 is none.
	 */
	public int getCurbType()
	{
		SharedPreferences peripherals = mContext.getSharedPreferences(Constants.PERIPHERALS, Context.MODE_PRIVATE);
		try
		{
			return peripherals.getInt(KEY_CURB_TYPE, 0);
		}
		catch (ClassCastException e)
		{
			return (int) toLong(peripherals.getAll().get(KEY_CURB_TYPE), 0L);
		}
	}

	/**
	 * The request a zone selection sends: "book", "cbook", "xdscbook", "xdsbid"...
	 */
	public String getZoneSelectAction()
	{
		return getStringValue(Constants.CONFIG_ZONESELECT, Constants.X_BOOK);
	}

	/**
	 * Page zoom, as text; 1 is normal size.
	 */
	public String getZoom()
	{
		return getStringValue(KEY_ZOOM, "1.0");
	}

	/**
	 * Extras increment the meter uses when its rate gives none.
	 */
	public double getExtraInc()
	{
		return getDoubleValue(KEY_EXTRA_INC, 0);
	}

	public long getMeterFlags()
	{
		return getLongValue(KEY_METER_FLAGS, 0L);
	}

	/**
	 * Licence key of the software taximeter; "" for none.
	 */
	public String getMeterKey()
	{
		return getStringValue(KEY_METER_KEY, "").trim();
	}

	public long getMeterInfoLong(String name)
	{
		return getLongValue(name, 0L);
	}

	public void setMeterInfoLong(String name, long value)
	{
		prefs.edit().putLong(name, value).apply();
	}

	/**
	 * Time (ms) of the last pinpad TMS update; 0 if none yet.
	 */
	public long getLastTMSUpdate()
	{
		return getLongValue(KEY_LAST_TMS_UPDATE, 0L);
	}

	public void setLastTMSUpdate(long time)
	{
		prefs.edit().putLong(KEY_LAST_TMS_UPDATE, time).apply();
	}

	/**
	 * Time (ms) of the last check with the service; updater stores it as "verified" when a check
	 * succeeds.
	 */
	public long getLastCheck()
	{
		long last = getLongValue(Constants.LAST_CHECK, 0L);
		return (last > 0) ? last : getLongValue(KEY_VERIFIED, 0L);
	}

	/* ---------- sounds ---------- */

	/**
	 * Plays an event sound (sound.MSG_*) once, or looped until stopSound.
	 */
	public void playSound(int id, boolean looped)
	{
		if (looped)
			snd.playLooped(id);
		else
			snd.playOnce(id);
	}

	public void readOut(String text, String utteranceId)
	{
		snd.readout(text, utteranceId);
	}

	/**
	 * Stops the sound playing and any text being read out.
	 */
	public void stopSound()
	{
		snd.stop();
		TextToSpeech tts = snd.getTTS();
		if (tts != null)
		{
			try
			{
				tts.stop();
			}
			catch (Exception e)
			{
				Log.d(TAG, "TTS stop err:" + e.getMessage());
			}
		}
	}

	/**
	 * Releases the sounds and speech and loads them again, with the current flags.
	 */
	public void reinitSound()
	{
		try
		{
			snd.reInit();
			snd.init(mContext, getLongValue(Constants.FLAGS, 0L));
			startSpeech();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Sound reinit err:" + e.getMessage());
		}
	}

	/**
	 * A 100 ms ToneGenerator tone.
	 */
	public void Tone(int tone)
	{
		snd.tone(tone);
	}

	/* ---------- helpers ---------- */

	private void startSpeech()
	{
		snd.setTTS(new TextToSpeech(mContext, new TextToSpeech.OnInitListener()
		{
			public void onInit(int status)
			{
				if (status == TextToSpeech.SUCCESS)
					setSpeechLanguage();
				else
					Log.e(TAG, "TTS init failed: " + status);
			}
		}));
	}

	/**
	 * Speaks in the app's language, or in US English when the engine lacks it.
	 */
	private void setSpeechLanguage()
	{
		TextToSpeech tts = snd.getTTS();
		if (tts == null)
			return;
		try
		{
			int err = tts.setLanguage(toLocale(getLanguage()));
			if (err == TextToSpeech.LANG_MISSING_DATA || err == TextToSpeech.LANG_NOT_SUPPORTED)
				tts.setLanguage(Locale.US);
		}
		catch (Exception e)
		{
			Log.d(TAG, "TTS language err:" + e.getMessage());
		}
	}

	/**
	 * "en-rGB" gives en_GB; "sp" is the app's name for Spanish.
	 */
	private static Locale toLocale(String lang)
	{
		String[] parts = lang.split("-");
		String language = parts[0].equalsIgnoreCase("sp") ? "es" : parts[0];
		if (parts.length > 1)
		{
			String region = parts[1];
			if (region.length() == 3 && (region.charAt(0) == 'r' || region.charAt(0) == 'R'))
				region = region.substring(1);
			return new Locale(language, region);
		}
		return new Locale(language);
	}

	/**
	 * url with its Constants service root replaced by the stored service URL, if one is stored.
	 */
	public String onService(String url)
	{
		return onService(prefs, url);
	}

	/**
	 * The same, for the screens that have the preferences but not web's Settings.
	 */
	public static String onService(SharedPreferences prefs, String url)
	{
		String base = prefs.getString(KEY_SERVICE_URL, "").trim();
		if (base.length() == 0)
			return url;
		if (!base.endsWith("/"))
			base += "/";
		for (String root : SERVICE_ROOTS)
		{
			if (url.startsWith(root))
				return base + url.substring(root.length());
		}
		return url;
	}

	private PackageInfo getPackageInfo()
	{
		try
		{
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The readers below accept a value stored under another type (a number as text, an int for a
	 * long), as a configuration download may store it.
	 */
	private String getStringValue(String key, String def)
	{
		try
		{
			String s = prefs.getString(key, def);
			return (s != null) ? s : def;
		}
		catch (ClassCastException e)
		{
			Object v = prefs.getAll().get(key);
			return (v != null) ? String.valueOf(v) : def;
		}
	}

	private long getLongValue(String key, long def)
	{
		try
		{
			return prefs.getLong(key, def);
		}
		catch (ClassCastException e)
		{
			return toLong(prefs.getAll().get(key), def);
		}
	}

	private double getDoubleValue(String key, double def)
	{
		Object v = prefs.getAll().get(key);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof String)
		{
			try
			{
				return Double.parseDouble(((String) v).trim());
			}
			catch (NumberFormatException e)
			{
				return def;
			}
		}
		return def;
	}

	private boolean getBooleanValue(String key, boolean def)
	{
		Object v = prefs.getAll().get(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).longValue() != 0;
		if (v instanceof String)
		{
			String s = ((String) v).trim();
			return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equals("1");
		}
		return def;
	}

	private static long toLong(Object v, long def)
	{
		if (v instanceof Number)
			return ((Number) v).longValue();
		if (v instanceof String)
		{
			String s = ((String) v).trim();
			try
			{
				if (s.startsWith("0x") || s.startsWith("0X"))
					return Long.parseLong(s.substring(2), 16);
				return Long.parseLong(s);
			}
			catch (NumberFormatException e)
			{
				return def;
			}
		}
		return def;
	}

	/**
	 * The build the TaxiLinQ box reports (its BuildInfo, "a-b-c"), or "" before it has reported.
	 */
	public String getTaxiLinQVersion()
	{
		if (mParent.p == null || mParent.p.taxilinq == null || mParent.p.taxilinq.pio == null)
			return "";
		String ver = mParent.p.taxilinq.pio.AppVersion;
		return (ver != null) ? ver.trim() : "";
	}


	/**
	 * The phone number in the logged-in driver's details, or "".
	 */
	public String getDriverPhone()
	{
		if (mParent.st == null || mParent.st.driverPhone == null)
			return "";
		return mParent.st.driverPhone.trim();
	}


	/**
	 * Keeps the merchant set-up the passenger device reported.
	 */
	public void setMerchantInfo(Passenger.Setup premises)
	{
		if (premises == null)
			return;
		prefs.edit()
				.putString(KEY_MERCHANT + "Token", nonNull(premises.Token))
				.putString(KEY_MERCHANT + "Id", nonNull(premises.Merchant))
				.putString(KEY_MERCHANT + "ECR", nonNull(premises.ECR))
				.putString(KEY_MERCHANT + "Fee", nonNull(premises.Fee))
				.putString(KEY_MERCHANT + "Host", nonNull(premises.HostName))
				.putString(KEY_MERCHANT + "Port", nonNull(premises.HostPort))
				.putLong(KEY_MERCHANT + "TimeOut", premises.TimeOut)
				.apply();
	}


	private static final String KEY_MERCHANT = "Merchant";
	private static String nonNull(String s)
	{
		return (s != null) ? s : "";
	}

}
