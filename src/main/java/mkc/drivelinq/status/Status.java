/*
 * Keeps the terminal's live driver state (status code, suspension reasons, flag bits, driver ID,
 * panic and connection) in a serializable Current object, next to the job, mail, manifest,
 * transaction, shift and bid stores that it binds to the driver. setCurrent is the central
 * transition: it clears or arms per-state timers, reports the new state to the meter and comms
 * through the parent, stores the code in the low bits of flags, updates the home-screen widget and
 * posts a status update. Every timer is a Runnable posted on one Handler, so callbacks run on the
 * thread that built this object and share its fields without locking. At construction, Restore
 * reloads the Status.obj snapshot if the app was closed for less than the off_timeout preference
 * and the snapshot holds a terminal config. After each real status change the snapshot is saved
 * again on a repeating period. The terminal config and the Info reading are kept in separate
 * files, so they can be restored or kept on their own.
 */
package mkc.drivelinq.status;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.mk.events.EventList;
import com.mk.utils.Constants;
import com.mk.widgets.Widget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import mkc.drivelinq.R;
import mkc.drivelinq.Shift.ShiftReport;
import mkc.drivelinq.bids.Bids;
import mkc.drivelinq.cmi.Ingenico;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.MDTSync;
import mkc.drivelinq.comm.pdnpackets.in.ZoneView;
import mkc.drivelinq.comm.pdnpackets.in.inJobCancel;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inSystemBroadcast;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralExtReq;
import mkc.drivelinq.comm.pdnpackets.out.outMDTInfo;
import mkc.drivelinq.fares.JobHistory;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.fares.Manifest;
import mkc.drivelinq.mail.MailHistory;
import mkc.drivelinq.transactions.Transactions;
import mkc.drivelinq.web;

import org.json.JSONObject;

public class Status {
	/**
	 * Result codes for a vehicle check; this class only declares them.
	 */
	public final static int VEH_ALLOWED = 0;
	public final static int VEH_BUSY = 1;
	public final static int VEH_NOTALLOWED = 2;
	public final static int VEH_NOT_EXIST = 3;
	public final static int VEH_DISABLED = 4;
	public final static int VEH_WRONG_PIN = 5;
	public final static int VEH_IN_USE = 6;

	/**
	 * Suspension reason bits, ORed into now.reason by setSuspended and tested by
	 * isSuspended(mask).
	 */
	public final static long REASON_HOST = 0x10000;
	public final static long REASON_APR = 0x20000;
	public final static long REASON_GPS = 0x40000;
	/**
	 * Combines two reasons (0x20000 | 0x40000 = 0x60000), so suspending with it sets both bits at
	 * once.
	 */
	public final static long REASON_METER = REASON_APR | REASON_GPS;
	public final static long REASON_POS = 0x100000;
	public final static long REASON_PRINTER = 0x200000;
	public final static long REASON_OBD = 0x400000;
	public final static long REASON_VEYE = 0x800000;
	public final static long REASON_BATTERY = 0x1000000;
	public final static long REASON_SW_METER = 0x8000000;

	//PRESSED
	public final static long PRESSED_STC = 0x1000000;       //BIT 24
	/**
	 * Button bits live in flags above the low 16 bits; setFlag(int) rewrites only those low bits,
	 * so these bits survive status changes.
	 */
	public final static long PRESSED_ONSITE = 0x02000000;   //BIT 25
	public final static long PRESSED_UNAVAIL = 0x4000000;   //BIT 26
	public final static long PRESSED_ARRO = 0x8000000;      //BIT 27
	//ACTIVE BITS END AT 15


	public final static long REASON_WIFI = PRESSED_ONSITE;

	/**
	 * Also passed to the parent's isEnabled settings check in setDriverID, so here it doubles as a
	 * settings mask.
	 */
	public final static long REASON_PIM = 0x10000000L;
	/**
	 * Shares the value 0x4000000 with PRESSED_UNAVAIL.
	 */
	public final static long REASON_RUNLINE = PRESSED_UNAVAIL;
	/**
	 * Values stored in now.waiting by setWaiting; RESPONSE and AUTO_PAY also make the parent reset
	 * its UUIDs.
	 */
	public final static int WAITNG_NONE = 0;
	public final static int WAITNG_ACK = 1;
	public final static int WAITNG_POWERUP = 2;
	public final static int WAITNG_RESPONSE = 3;
	public final static int WAITNG_POS_RESPONSE = 4;
	public final static int WAITNG_AUTO_PAY = 5;
	public final static int WAITNG_ARCUS_API = 6;
	public final static int WAITNG_VEH_SET = 7;


	public final static int ON = 1;
	public final static int OFF = 0;
	public boolean onTop = false;
	public Current now = null;
	public MailHistory mail = null;
	public JobHistory fares = null;
	public Bids bids = null;
	public Manifest manifest = null;
	public Transactions transactions = null;
	public ShiftReport Shift = null;
	public JSONObject Unassigned = null;
	public JSONObject nextHours = null;
	public JSONObject nextDay = null;
	public JSONObject preAssigned = null;
	public JSONObject closestAddresses = null;

	public EventList EventQueue = null;
	/**
	 * -1 is the starting filter value; the class itself never reads it.
	 */
	public int mailFilter = -1;
	public int unreadCount = 0;

	public int dBooked = 0;

	public JobState lastJobOffer = null;
	public inJobCancel lastJobCancel = null;
	public MDTSync lastSync = null;
	/**
	 * The low 16 bits hold the current status code (setFlag(int)); higher bits are single flags
	 * such as 0x10000, which is set while connected and cleared on disconnect.
	 */
	public long flags = 0L;
	public Profile profile = null;
	/**
	 * Autosave period in ms, derived from the off_timeout preference in the constructor; 0 turns
	 * off the timer that timerReset starts.
	 */
	private long mTimeOut = 0L;
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's looper; every
	 * Runnable below runs there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by timerReset and read only for the autosave log line.
	 */
	private long mStartTime = 0L;
	/**
	 * Time of the last non-connection status change; stateChanged measures from it.
	 */
	private long mChangeTime = 0L;

	private boolean mLoginning = false;
	private boolean mLogoffRequested = false;
	private long mLogoffRequestedTime = 0L;

	private web mParent;
	private Context mContext;

	/**
	 * Minutes, as parsed by setETA(String); the timer itself runs on the ms value.
	 */
	public int currentETA = 0;
	public int tempETA = 0;
	public int offerETA = 0;
	/**
	 * Minutes of unavailability; nonzero means the unavailable period is active, which blocks the
	 * re-book attempt and makes clearUnavailable send "998".
	 */
	public int currentUnavail = 0;
	private int SFCount = 0;
	/**
	 * Reset to the current time on every status change, including connect and disconnect.
	 */
	public Time TimeStamp;
	public Time Curr;
	private boolean ExtMeterOn = false;
	public outMDTInfo MDTInfo = null;
	public boolean MDTInfoSent = false;
	public String driverName = "";
	public String driverEmail = "";
	public String driverPhone = "";

	/**
	 * Last zone number that checkCurrentZone found from a position, used to detect a move into a
	 * new zone.
	 */
	private int currentZoneBasedOnGPS = 0;
	/**
	 * Zone check period in ms; mZoneCheck reposts itself only while this is at least 1000, so
	 * zeroing it ends the loop.
	 */
	private long ZoneCheckTimer = 0;
	/**
	 * Same repost rule as ZoneCheckTimer, for mPricingZoneCheck.
	 */
	private long PricingZoneCheckTimer = 0;
	/**
	 * Epoch ms of the last login with a nonzero driver ID, loaded from and saved to preferences.
	 */
	private long LastLoggedIn = 0;
	/**
	 * Cached widget texts, so each single-line update resends the other two lines unchanged.
	 */
	private String tText = "";
	private String mText = "";
	private String bText = "";


	/**
	 * Builds an APPWIDGET_UPDATE broadcast for the Widget class with the three text lines as
	 * extras. It is sent only when at least one widget instance exists, so with no widget placed
	 * the call does nothing.
	 */
	public static void updateWidget(Context context, String tText, String mText, String bText) {
		Intent intent = new Intent(context, Widget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra("top", tText);
		intent.putExtra("main", mText);
		intent.putExtra("bottom", bText);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, Widget.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * The status line is refreshed from setCurrent after each status change.
	 */
	public void updateStatusWidget(Context context, String tText) {
		this.tText = tText;
		updateWidget(context, tText, mText, bText);
	}

	public void updateMainWidget(Context context, String mText) {
		this.mText = mText;
		updateWidget(context, tText, mText, bText);
	}

	public void updateBottomWidget(Context context, String bText) {
		this.bText = bText;
		updateWidget(context, tText, mText, bText);
	}

	/**
	 * Order matters: the stores, profile and bids must exist before Restore, because a successful
	 * restore calls setDriverId on them and may replace now.
	 */
	public Status(web parent) {
		now = new Current();
		Log.d("DriveLinQ", "init Current");
		mParent = parent;
		mContext = parent.getApplicationContext();
		TimeStamp = new Time();
		TimeStamp.setToNow();
		MDTInfo = new outMDTInfo();
		Curr = new Time();
		Curr.setToNow();
		now.Events = new KeyEvents();
		fares = new JobHistory(mContext, parent);
		Log.d("DriveLinQ", "init Fares:" + fares.Items.size());
		mail = new MailHistory(mContext);
		Log.d("DriveLinQ", "init Mail:" + mail.Items.size());
		manifest = new Manifest(mContext);
		Log.d("DriveLinQ", "init Manifest:" + manifest.Items.size());
		transactions = new Transactions(mContext);
		Log.d("DriveLinQ", "init Transactions:" + transactions.Items.size());
		Shift = new ShiftReport(mContext, parent);
		Log.d("DriveLinQ", "init Shift");
		EventQueue = new EventList();
		Log.d("DriveLinQ", "init EventList:" + EventQueue.Items.size());
		profile = new Profile(parent);
		now.lastFBroadcast = new inSystemBroadcast();
		now.lastFaresView = new ZoneView();
		now.lastTBroadcast = new inSystemBroadcast();
		now.lastTaxisView = new ZoneView();
		now.waiting = WAITNG_NONE;

		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		// off_timeout is in seconds and 0 by default, which leaves mTimeOut at 0 and turns off
		// autosave.
		long timeout = prefs.getLong("off_timeout", 0L);

		if (timeout > 0L) {
			// Above 120 s the save period is two minutes shorter: off_timeout 600 gives (600 -
			// 120) * 1000 = 480000 ms, while 90 gives 90000 ms.
			if (timeout > 2 * 60)
				mTimeOut = (timeout - 2 * 60) * 1000L;
			else
				mTimeOut = timeout * 1000L;
		}

		bids = new Bids();
		// May replace now with the deserialized snapshot, so references to the old now taken
		// before this line go stale.
		Restore();

		LastLoggedIn = prefs.getLong("last_logged_in", 0L);

		Log.d("DriveLinQ", "init AppCheck");
		// The first app check runs after 10 s; after that mAppCheck reposts itself every second.
		mHandler.postDelayed(mAppCheck, 10000L);
	}

	public long getDriverID() {
		return now.DriverID;
	}

	/**
	 * Parses the PIN text as the driver ID and binds every store to it. Text that is not a number
	 * throws before DriverID changes and is swallowed by the catch below, so nothing after the
	 * parse runs. An ID of 0 is treated as a logoff by the meter and login-time steps.
	 */
	public void setDriverID(String pin) {
		try {
			now.DriverID = Long.parseLong(pin);
			mail.setDriverId(now.DriverID);
			// fares receives false here, while manifest and transactions receive true.
			fares.setDriverId(now.DriverID, false);
			manifest.setDriverId(now.DriverID, true);
			transactions.setDriverId(now.DriverID, true);
			transactions.sync(fares);
			profile.load(now.DriverID);
			if (mParent.p != null) {
				mParent.p.meterState();
				mParent.p.meterFareRequest();
			}

			// When this settings bit is on, the meter is enabled for source 2 only while a driver
			// is logged in; ID 0 disables it.
			if (mParent.set.isEnabled(REASON_PIM)) {
				if (now.DriverID != 0)
					mParent.setMeterEnabled(true, 2);
				else
					mParent.setMeterEnabled(false, 2);
			}
			// With keep set, NewDriverPIN becomes the stored PIN and the whole snapshot is written
			// at once.
			if (now.keep) {
				now.PIN = now.NewDriverPIN;
				Save();
				Log.d("setDriverID", "Driver ID:" + now.NewDriverID + " SAVED");
			}

			// Comms takes an int, so the ID is narrowed here; IDs must fit in an int for comms to
			// see the same value.
			mParent.setDriverIdInComms((int) now.DriverID);

			// Only a real login updates the saved login time, so a logoff with ID 0 keeps the
			// previous value.
			if (now.DriverID != 0L) {
				SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				LastLoggedIn = System.currentTimeMillis();
				edit.putLong("last_logged_in", LastLoggedIn);
				edit.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shared MDTInfo instance after a refill, so a later fill changes what earlier
	 * callers hold.
	 */
	public outMDTInfo getMDTInfo() {
		fillMDTInfo();
		return MDTInfo;
	}


	/**
	 * Refreshes each MDTInfo field from the package, settings, meter and payment device. The outer
	 * catch only prints, so a failure partway leaves the earlier fields newly set and the later
	 * ones as they were.
	 */
	public void fillMDTInfo() {
		try {
			String MDTVer = "1A0";
			String TaxiVer = "";
			TimeZone tz = Calendar.getInstance().getTimeZone();
			try {
				PackageInfo pinfo = mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0);
				// The version name gets the CRC appended only when the CRC is nonzero, e.g. "2.1"
				// with CRC 4711 becomes "2.1 4711".
				MDTVer = pinfo.versionName + ((mParent.MyCRC == 0) ? "" : " " + mParent.MyCRC);
				// For a nonzero peripheral type, the version setting is split on '-' and its
				// second part is appended only when there are at least three parts: "a-b-c" adds "
				// b", while "a-b" adds nothing.
				if (mParent.p != null && mParent.p.taxilinq != null && mParent.p.taxilinq.Type != 0) {
					if (mParent.set.getTaxiLinQVersion().length() > 0) {
						String[] parts = mParent.set.getTaxiLinQVersion().split("-");
						if (parts.length > 2) {
							MDTVer += " " + parts[1];
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			MDTInfo.MDTVer = MDTVer + TaxiVer;
			MDTInfo.TimeZone = tz.getID();
			char metertype = 0;
			if (mParent.p != null) {
				// Maps the local meter type onto the code reported in MDTInfo, e.g. 19 is reported
				// as 2 and 10 as 11. An unknown type reports 8 when a taximeter object exists,
				// otherwise 0.
				switch (mParent.p.MeterType) {
					case 1:
					case 3:
					case 4:
						metertype = 3;
						break;
					case 2:
					case 19:
						metertype = 2;
						break;
					case 5:
					case 6:
					case 9:
						metertype = 9;
						break;
					case 7:
					case 8:
						metertype = 10;
						break;
					case 10:
						metertype = 11;
						break;
					case 11:
						metertype = 6;
						break;
					default:
						if (mParent.taximeter != null)
							metertype = 8;
						else
							metertype = 0;

						break;
				}
			} else if (mParent.taximeter != null) metertype = 8;
			MDTInfo.MeterType = metertype;
			MDTInfo.FormRecordCount = mParent.forms.getFormCount();
			MDTInfo.FormRecordCrc = String.valueOf(mParent.forms.getFormCrc());
			MDTInfo.OSVer = "Android " + Build.VERSION.RELEASE;
			MDTInfo.TaxiLinQVer = mParent.set.getTaxiLinQVersion();
			MDTInfo.UUID = mParent.fireBaseRegId;

			if (mParent.set.isEnabled5(1L)) {
				MDTInfo.ARROPairing = true;
			} else {
				MDTInfo.ARROPairing = false;
			}
			if (mParent.set.getPIMHost().length() > 0) {
				MDTInfo.NGPConnected = true;
			} else {
				MDTInfo.NGPConnected = false;
			}
			// The POS ID comes from the first source present: wnetpay device details, then the
			// ccall pinpad name, then a string built from static pinpad fields with " EMV" and "
			// *" markers.
			if (mParent.wnetpay != null) {
				MDTInfo.POSID = mParent.wnetpay.getDeviceDetails();
			} else if (mParent.ccall != null) {
				MDTInfo.POSID = mParent.ccall.pinpadName;
			} else {
				MDTInfo.POSID = Ingenico.DevType + " " + Ingenico.SN + " " + Ingenico.OS + " " + Ingenico.RBA + ((Ingenico.isEMV) ? " EMV" : "") + ((Ingenico.isEncrypted) ? " *" : "");
			}

			MDTInfo.ModemIMEI = mParent.set != null ? mParent.set.getIMEI() : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writing the config to its own file lets restoreTerminalConfig reload it after now is
	 * replaced or its copy is lost.
	 */
	public void setTerminalConfig(inTerminalConfig packet) {
		now.lastTerminalConfig = packet;
		writeTermConfig(now.lastTerminalConfig);
	}

	/**
	 * Replaces now wholesale with the Current read from Status.obj; on any failure now is left as
	 * it was. IO and class errors delete the file so the next start does not read it again.
	 * StreamCorruptedException is an IOException caught first, so a corrupted file is logged but
	 * kept.
	 */
	private void read() {
		String filename = "";
		try {
			filename = mContext.getFilesDir().getAbsolutePath() + "/Status.obj";
			File fileObj = new File(filename);
			FileInputStream fileStream = new FileInputStream(fileObj);
			try {
				ObjectInputStream objectStream = new ObjectInputStream(fileStream);
				now = (Current) objectStream.readObject();
				objectStream.close();
			} finally {
				fileStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("Status", filename + " Read File Not Found Exception");
		} catch (StreamCorruptedException e) {
			Log.e("Status", filename + " Read Stream Corrupted Exception");
		} catch (java.io.IOException e) {
			Log.e("Status", filename + " Read IO Exception");
			File f = new File(filename);
			f.delete();
		} catch (ClassNotFoundException e) {
			Log.e("Status", filename + " Read Class Not Found Exception");
			File f = new File(filename);
			f.delete();
		}
	}

	/**
	 * Returns true whether or not the write worked; failures are only logged.
	 */
	private boolean write() {
		try {
			String filename = mContext.getFilesDir().getAbsolutePath() + "/Status.obj";
			File fileObj = new File(filename);
			FileOutputStream fileStream = new FileOutputStream(fileObj);
			try {
				ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
				objectStream.writeObject(now);
				objectStream.close();
			} finally {
				fileStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("Status", "Save File Not Found Exception", e);
		} catch (java.io.IOException e) {
			Log.e("Status", "Save IO Exception", e);
		}
		return true;
	}

	/**
	 * Empties the event queue and bids and stops the autosave and app check loops. The ETA,
	 * unavailable, re-book, zone and payment timers stay posted.
	 */
	public void clear() {
		if (EventQueue != null) {
			EventQueue.Items.clear();
		}
		bids.clear();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.removeCallbacks(mAppCheck);
	}

	/**
	 * Clears the in-memory copy first, so the config is gone even if the file delete fails.
	 */
	public void deleteTermConfig() {
		String filename = "";
		try {
			now.lastTerminalConfig = null;
			filename = mContext.getFilesDir().getAbsolutePath() + "/inTerminalConfig.obj";
			File f = new File(filename);
			f.delete();
		} catch (Exception e) {
			Log.e("Status", filename + " Exception:" + e.getMessage());
		}
	}

	/**
	 * Returns null for a missing, unreadable or wrong-class file; the last two cases also delete
	 * the file.
	 */
	private inTerminalConfig readTermConfig() {
		String filename = "";
		inTerminalConfig restored = null;
		try {
			filename = mContext.getFilesDir().getAbsolutePath() + "/inTerminalConfig.obj";
			File fileObj = new File(filename);
			FileInputStream fileStream = new FileInputStream(fileObj);
			try {
				ObjectInputStream objectStream = new ObjectInputStream(fileStream);
				restored = (inTerminalConfig) objectStream.readObject();
				objectStream.close();
			} finally {
				fileStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("Status", filename + " Read File Not Found Exception");
		} catch (StreamCorruptedException e) {
			Log.e("Status", filename + " Read Stream Corrupted Exception");
		} catch (java.io.IOException e) {

			Log.e("Status", filename + " Read IO Exception");
			File f = new File(filename);
			f.delete();
		} catch (ClassNotFoundException e) {
			Log.e("Status", filename + " Read Class Not Found Exception");
			File f = new File(filename);
			f.delete();
		}

		return restored;
	}

	private boolean writeTermConfig(inTerminalConfig info) {
		try {
			String filename = mContext.getFilesDir().getAbsolutePath() + "/inTerminalConfig.obj";
			File fileObj = new File(filename);
			FileOutputStream fileStream = new FileOutputStream(fileObj);
			try {
				ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
				objectStream.writeObject(info);
				objectStream.close();
			} finally {
				fileStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("Status", "Save File Not Found Exception", e);
		} catch (java.io.IOException e) {
			Log.e("Status", "Save IO Exception", e);
		}
		return true;
	}

	/**
	 * Never returns null: any read failure falls back to a new Info.
	 */
	private Info readInfo() {
		String filename = "";
		Info restored = null;
		try {
			filename = mContext.getFilesDir().getAbsolutePath() + "/Info.obj";
			File fileObj = new File(filename);
			FileInputStream fileStream = new FileInputStream(fileObj);
			try {
				ObjectInputStream objectStream = new ObjectInputStream(fileStream);
				restored = (Info) objectStream.readObject();
				objectStream.close();
			} finally {
				fileStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("Status", filename + " Read File Not Found Exception");
		} catch (StreamCorruptedException e) {
			Log.e("Status", filename + " Read Stream Corrupted Exception");
		} catch (java.io.IOException e) {
			Log.e("Status", filename + " Read IO Exception");
			File f = new File(filename);
			f.delete();
		} catch (ClassNotFoundException e) {
			Log.e("Status", filename + " Read Class Not Found Exception");
			File f = new File(filename);
			f.delete();
		}
		if (restored == null) restored = new Info();
		return restored;
	}

	/**
	 * Info.obj is separate from Status.obj, so the reading survives when Restore discards the
	 * status snapshot; both discard paths reload it from there.
	 */
	public boolean saveInfo() {
		return writeInfo(now.Reading);
	}

	private boolean writeInfo(Info info) {
		try {
			String filename = mContext.getFilesDir().getAbsolutePath() + "/Info.obj";
			File fileObj = new File(filename);
			FileOutputStream fileStream = new FileOutputStream(fileObj);
			try {
				ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
				objectStream.writeObject(info);
				objectStream.close();
			} finally {
				fileStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("Status", "Save File Not Found Exception", e);
		} catch (java.io.IOException e) {
			Log.e("Status", "Save IO Exception", e);
		}
		return true;
	}

	/**
	 * Returns true only when a snapshot was read within the off_timeout window and carries a
	 * terminal config. Example: off_timeout 300 s and 200000 ms since the last Save gives 200000 <
	 * 300000, so Status.obj is read.
	 */
	private boolean Restore() {
		Time currTime = new Time();
		currTime.setToNow();
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		long timeStamp = prefs.getLong("TimeStamp", 0L);
		// Save stores its TimeStamp with toMillis(true) as well, so both sides of the difference
		// ignore DST the same way.
		long l = currTime.toMillis(true) - timeStamp;
		Log.d("DriveLinQ", "Status: Restore: " + l + " ms. Since closing");
		long timeout = prefs.getLong("off_timeout", 0L);
		// off_timeout 0 turns off restoring entirely, and the snapshot is then never read.
		if ((timeout != 0L) && (l < (timeout * 1000L))) {
			mParent.Rec.log("DriveLinQ", "Status: Restore: " + l + " ms. Since closing");
			// Keeps the fresh Current so it can be put back. If read() failed, now is still this
			// object and lacks a config, so it goes down the same discard path.
			Current fresh = now;
			read();
			if (now.lastTerminalConfig == null) {
				mParent.Rec.log("DriveLinQ", "Status: Restore: No Terminal Config so it is discarded!");
				now = fresh;
				now.Reading = readInfo();
				return false;
			} else {
				// A restored driver rebinds the stores; fares gets true here, where setDriverID
				// passes false.
				if (now.DriverID > 0L) {
					mail.setDriverId(now.DriverID);
					fares.setDriverId(now.DriverID, true);
					transactions.setDriverId(now.DriverID, true);
					profile.load(now.DriverID);
					Shift.RestoreId(now.DriverID);

					mParent.Rec.log("DriveLinQ", "Status: Restore Driver: " + now.DriverID + ", Jobs:" + fares.Items.size() + ", Transations:" + transactions.Items.size() + ", State:" + getStatus());
					// Outside en route, hired, payment and charge verify, the restored current job
					// is dropped.
					if (getStatus() != Constants.STATUS_ENROUTE && getStatus() != Constants.STATUS_HIRED && getStatus() != Constants.STATUS_PAYMENT && getStatus() != Constants.STATUS_CHARGE_VERIFY) {
						fares.currJob = null;
					}
				}

				return true;
			}
		}
		now.Reading = readInfo();
		return false;
	}

	/**
	 * Minutes as text, e.g. "7" stores 7 and arms the ETA timer for 420000 ms. Text that is not a
	 * number leaves both the value and the timer unchanged.
	 */
	public void setETA(String min) {
		try {
			currentETA = Integer.parseInt(min);
			mParent.Rec.log("DriveLinQ", "Set ETA:" + currentETA);
			setETA(currentETA * 60000);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only stores the value; setCurrent resets it to 0 on the next status change.
	 */
	public void setTempETA(String min) {
		try {
			tempETA = Integer.parseInt(min);
		} catch (Exception ignored) {
		}
	}

	public void setOfferETA(String min) {
		try {
			offerETA = Integer.parseInt(min);
		} catch (Exception ignored) {
		}
	}

	public void setOfferETA(int eta) {
		try {
			offerETA = eta;
		} catch (Exception ignored) {
		}
	}

	/**
	 * E.g. "15" gives 900000 ms: the expiry timer is armed and "999" is booked. Text that is not a
	 * number does nothing.
	 */
	public void setUnavailable(String min) {
		try {
			currentUnavail = Integer.parseInt(min);
			long l = currentUnavail * 60000;
			setUnavailable(l);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Converts seconds to ms and removes any pending run first, so only one check is queued. A
	 * value of 0 or less starts nothing, though the stored period takes that value.
	 */
	public void startPricingZoneCheck(long secs) {
		long l = secs * 1000L;
		mHandler.removeCallbacks(mPricingZoneCheck);
		PricingZoneCheckTimer = l;
		Log.d("Drivelinq.Status", "START Pricing Zone Check every:" + l);
		if (l > 0) {
			mHandler.postDelayed(mPricingZoneCheck, l);
		}
	}

	/**
	 * Also refreshes the view and the amount after the pricing loop ends.
	 */
	public void stopPricingZoneCheck() {
		mHandler.removeCallbacks(mPricingZoneCheck);
		PricingZoneCheckTimer = 0;
		Log.d("Drivelinq.Status", "STOP Pricing Zone Check");
		mParent.refresh();
		mParent.AmountUpdate();
	}

	/**
	 * Same scheme as the pricing check; 0 leaves no check posted.
	 */
	public void setZoneCheckTimeOut(long secs) {
		long l = secs * 1000L;
		mHandler.removeCallbacks(mZoneCheck);
		ZoneCheckTimer = l;
		Log.d("Drivelinq.Status", "set Zone Check every:" + l);
		if (l > 0) {
			mHandler.postDelayed(mZoneCheck, l);
		}
	}

	/**
	 * Arms auto-pay only when the setting is nonzero and getCurrent reports payment or charge
	 * verify; while suspended, getCurrent returns SUSPENDED, so nothing is armed. Re-arming
	 * replaces the earlier timer.
	 */
	public void setPaymentTimeOut() {
		long to = mParent.set.getPaymentTimeOut();
		if ((to != 0L) && (getCurrent() == Constants.STATUS_PAYMENT || getCurrent() == Constants.STATUS_CHARGE_VERIFY)) {
			to = to * 1000L;
			mHandler.removeCallbacks(mAutoPay);
			mHandler.postDelayed(mAutoPay, to);
		}
	}

	public void clearPaymentTimeOut() {
		mHandler.removeCallbacks(mAutoPay);
	}

	/**
	 * One-shot: mReBook clears itself after it fires.
	 */
	public void setForReBook() {
		long rebook = mParent.set.getReBookTime() * 1000L;
		mHandler.removeCallbacks(mReBook);
		if (rebook > 0) {
			mHandler.postDelayed(mReBook, rebook);
		}
	}

	/**
	 * num is the ms to wait for a reply: the status is sent now, and if Synced does not cancel the
	 * timer first, mSyncResponse sends a fresh power-up. num of 0 or less only cancels.
	 */
	public void TryToSync(long num) {
		mHandler.removeCallbacks(mSyncResponse);
		if (num > 0L) {
			mHandler.postDelayed(mSyncResponse, num);
			mParent.comm.sendStatus(true);
		}
	}

	public void Synced(MDTSync packet) {
		lastSync = packet;
		mHandler.removeCallbacks(mSyncResponse);
	}

	/**
	 * Any earlier expiry timer is cancelled first; a positive time books "999" again.
	 */
	public void setUnavailable(long num) {
		mHandler.removeCallbacks(mUnavailTask);
		if (num > 0) {
			mHandler.postDelayed(mUnavailTask, num);
			mParent.comm.sendBook("999");
		}
	}

	/**
	 * "998" is sent only if an unavailable period was active and the driver is not booked in; then
	 * the period and its timer are cleared.
	 */
	public void clearUnavailable() {
		if (currentUnavail != 0 && now.current != Constants.STATUS_BOOKED_IN) mParent.comm.sendBook("998");
		currentUnavail = 0;
		mHandler.removeCallbacks(mUnavailTask);
	}

	/**
	 * Fires mETATask once after num ms; 0 or less only cancels.
	 */
	public void setETA(long num) {
		mHandler.removeCallbacks(mETATask);
		if (num > 0) {
			mHandler.postDelayed(mETATask, num);
		}
	}

	public void clearETA() {
		currentETA = 0;
		mHandler.removeCallbacks(mETATask);
	}

	/**
	 * commit() writes the preferences synchronously, so the TimeStamp that Restore compares is on
	 * disk before the object snapshot is written.
	 */
	public void Save() {
		Curr.setToNow();

		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("DriverId", String.valueOf(now.DriverID));
		edit.putLong("State", now.current);
		edit.putLong("TimeStamp", Curr.toMillis(true));
		edit.commit();
		write();
	}

	/**
	 * Assigns the status directly, so none of setCurrent's timers, meter, comms or widget updates
	 * run.
	 */
	public void setToPrevious() {
		now.current = now.previous;
	}

	public void setSuspended(boolean susp, long reason) {
		setSuspended(susp, reason, "");
	}

	/**
	 * Reason bits add up; clearing removes the given bits only when all of them are set. Example:
	 * reason holds only 0x20000 and REASON_METER (0x60000) is cleared: 0x20000 != 0x60000, so the
	 * bit stays. Clearing REASON_HOST wipes every reason.
	 */
	public void setSuspended(boolean susp, long reason, String details) {
		boolean wasSuspended = now.suspended;
		if (susp) {
			now.reason |= reason;
		} else {
			if ((now.reason & reason) == reason) now.reason ^= reason;

			if (reason == REASON_HOST) {
				Log.d("DriveLinQ", "REINSTATING DECISION BY THE HOST :" + details);
				now.reason = 0; //Clear all
			}
		}

		// Reinstated only when no reason bit remains. setCurrent(getCurrent()) re-runs the stored
		// status's side effects now that suspended is false, and the message shows only if the
		// suspension really ended.
		if (susp == false && now.reason == 0L) {
			now.suspended = susp;
			setCurrent(getCurrent());
			if (wasSuspended != now.suspended) {
				String suspReason = mParent.string(R.string.REINSTATED);
				if (reason == REASON_HOST) {
					if (details.length() > 0) suspReason += "\n" + details;
					else
						suspReason += "\n" + mParent.string(R.string.SYSTEM_DECISION); //System Decision
				}

				mParent.showInternalMessage(suspReason, 5, 5);
			}
		} else {
			// The message is chosen by which of the given bits are set, compared to one exact
			// constant. Suspending with REASON_METER gives 0x60000, which matches none of them, so
			// ".." is appended.
			if (susp || now.reason != 0L) {
				now.suspended = susp;
				String suspReason = mParent.string(R.string.DISPATCH_SUSPEND);
				if ((now.reason & reason) == REASON_HOST) {
					if (details.length() > 0) suspReason += "\n" + details;
					else
						suspReason += "\n" + mParent.string(R.string.SYSTEM_DECISION); //System Decision
				} else if ((now.reason & reason) == REASON_APR) {
					//Alert: Possible dispatch suspension
					suspReason = mParent.string(R.string.DISCONNECT_SUSPEND);
				} else if ((now.reason & reason) == REASON_GPS) {
					//Alert: Possible dispatch suspension
					suspReason = mParent.string(R.string.PERIPHERAL_SUSPEND);
				} else if ((reason & now.reason) == REASON_VEYE) {
					//Alert: Possible dispatch suspension
					suspReason = mParent.string(R.string.VEYE_SUSPEND);
				} else suspReason += "..";
				mParent.refresh();
				mParent.showInternalMessage(suspReason, 5, 5);
				mParent.ClearPopups();
			}
		}
	}

	/**
	 * Logs and refreshes only when the panic state changes, but always passes it on to comms.
	 */
	public void setPanic(boolean panic) {
		boolean wasPanic = now.panic;
		now.panic = panic;
		if (wasPanic != now.panic) {
			mParent.Rec.log("DriveLinQ", "Emergency State:" + now.panic);
			mParent.refresh();
		}
		mParent.setEmergStateInComms(panic);
	}

	/**
	 * Only raising panic sends a message to the host; this settings bit also takes a hidden
	 * picture. Clearing panic only updates the local state.
	 */
	public void sendPanic(boolean panic) {
		setPanic(panic);
		if (now.panic) {
			mParent.comm.sendPanic();
			if (mParent.set.isEnabled2(67108864L)) {
				mParent.TakeAPicture("hidden", "");
			}
		}
	}

	public boolean getPanic() {
		return now.panic;
	}

	/**
	 * Central status transition. Connect and disconnect only toggle flag bit 0x10000 and
	 * now.connected; they replace now.current only when it holds the opposite connection state, so
	 * a work status is never overwritten by them.
	 */
	public void setCurrent(int currentValue) {
		boolean d = true;
		if (currentValue == Constants.STATUS_DISCONNECTED) {
			setFlag(0x10000L, 0L);
			now.connected = false;
			if (now.current == Constants.STATUS_CONNECTED) {
				TimeStamp.setToNow();
				now.current = currentValue;
				now.previous = now.current;
			}
			return;
		} else if (currentValue == Constants.STATUS_CONNECTED) {
			setFlag((long) 0x10000, 1L);
			now.connected = true;
			if (now.current == Constants.STATUS_DISCONNECTED) {
				TimeStamp.setToNow();
				now.current = currentValue;
				now.previous = now.current;
			}
			return;
		}
		// Every other status is stamped with the current time, even when it repeats the current
		// one.
		TimeStamp.setToNow();

		// Leaving booked-in drops going home and the zone queue position. The unavailable period
		// survives only into LOGGED_IN, and booking in also ends it.
		if (currentValue != Constants.STATUS_BOOKED_IN) {
			now.GoingHome = false;
			if (now.lastZonePosition != null) {
				now.lastZonePosition.PrimaryZoneNumber = 0;
				now.lastZonePosition.PrimaryQueuePosition = 0;
			}
			if (currentValue != Constants.STATUS_LOGGED_IN) {
				currentUnavail = 0;
				mHandler.removeCallbacks(mUnavailTask);
				now.OutOfCar = false;
			}
		} else {
			currentUnavail = 0;
			mHandler.removeCallbacks(mUnavailTask);
			now.OutOfCar = false;
		}

		if (currentValue != Constants.STATUS_PAYMENT && currentValue != Constants.STATUS_CHARGE_VERIFY)
			clearPaymentTimeOut();

		// now.current still holds the old status here, so previous becomes the status being left,
		// and the temporary ETA is reset.
		if (now.previous != now.current) {
			tempETA = 0;
			now.previous = now.current;
		}
		if (mParent.status != null) {
			// Status names are indexed by code, so both the old and the new code must be inside
			// the array.
			mParent.Rec.log("DriveLinQ", "New Status:'" + mParent.status[currentValue] + "' Previous:'" + mParent.status[now.current] + "'");
		} else {
			mParent.Rec.log("DriveLinQ", "New Status:" + currentValue + " Previous:" + now.current);
		}

		// -1 means no driver state is sent to the meter; each case below picks the value.
		int Meter = -1;

		// The autosave timer restarts only on a real change.
		if (now.current != currentValue) {
			timerReset();
		}

		switch (currentValue) {
			case Constants.STATUS_IDLE:
				mParent.setEnrouteInComms(false);
				profile.card.clear();
				clearReBook();
				clearZoneCheck();

				Meter = 0;
				break;
			case Constants.STATUS_LOGGED_IN:
				mParent.setEnrouteInComms(false);

				mParent.clearFareInView("Status.setCurrent LOGGED IN");
				setForReBook();

				clearZoneCheck();
				if (mParent.set.isEnabled5(8L)) {
					mParent.setMeterEnabled(true, 16);
				}
				if (mParent.set.isEnabled2(16L)) {
					mParent.setMeterEnabled(true, 4);
				}
				if (mParent.set.isEnabled5(1L) && mParent.set.isEnabled5(512L)) {
					mParent.Request("arro:unavailable", "0", "");
				}
				Meter = 10;
				break;
			case Constants.STATUS_BOOKED_IN:
				mParent.clearFareInView("Status.setCurrent BOOKED IN");
				mParent.setEnrouteInComms(true);
				clearReBook();
				setZoneCheckTimeOut(mParent.set.getTimeout("zonecheck", 0));
				if (mParent.set.isEnabled5(8L)) {
					mParent.setMeterEnabled(true, 16);
				}
				if (mParent.set.isEnabled2(16L)) {
					mParent.setMeterEnabled(true, 4);
				}
				Meter = 1;
				break;
			case Constants.STATUS_ENROUTE:
				if (mParent.set.isEnabled2(16L)) {
					mParent.setMeterEnabled(true, 4);
				}
				mParent.setEnrouteInComms(true);
				clearReBook();
				clearZoneCheck();
				Meter = 4;
				// Without onsite pressed, the ETA is checked and the meter gets 3 instead of 4;
				// the meter enable for source 16 follows the onsite bit.
				if ((flags & PRESSED_ONSITE) == 0) {
					mParent.checkETA();
					Meter = 3;
				}
				if (mParent.set.isEnabled5(8L)) {
					if ((flags & PRESSED_ONSITE) != 0) {
						mParent.setMeterEnabled(true, 16);
					} else {
						mParent.setMeterEnabled(false, 16);
					}
				}
				break;
			case Constants.STATUS_HIRED:
				mParent.setEnrouteInComms(false);
				clearReBook();
				clearZoneCheck();
				// A hire that does not come from en route first sends meter state 3, and the
				// switch then sends 5.
				if (now.previous != Constants.STATUS_ENROUTE && mParent.p != null) {
					mParent.p.meterDriverState(3);
				}
				Meter = 5;
				break;
			case Constants.STATUS_PAYMENT:
			case Constants.STATUS_CHARGE_VERIFY:
				if (mParent.set.isEnabled2(16L)) {
					mParent.setMeterEnabled(false, 4);
				}
				mParent.setEnrouteInComms(false);
				clearReBook();
				clearZoneCheck();
				break;
			default:
				mParent.setEnrouteInComms(false);
				clearReBook();
				clearZoneCheck();
				break;
		}

		if (Meter != -1 && mParent.p != null) {
			mParent.p.meterDriverState(Meter);
		}

		// Re-setting the same status still runs the work above, but skips the status post and the
		// screen change below.
		if (now.current == currentValue) {
			d = false;
		}
		now.current = currentValue;
		// The payment timer must be armed after now.current is updated, because setPaymentTimeOut
		// checks getCurrent.
		if (currentValue == Constants.STATUS_PAYMENT || currentValue == Constants.STATUS_CHARGE_VERIFY) setPaymentTimeOut();
		setFlag(now.current);
		mChangeTime = System.currentTimeMillis();

		mParent.setAppStateInComms(currentValue);

		updateStatusWidget(mParent.getApplicationContext(), mParent.getStatusDescription());

		// LOGGED_IN and BOOKED_IN also ask the parent to check trip availability.
		if (now.current == Constants.STATUS_LOGGED_IN || now.current == Constants.STATUS_BOOKED_IN) {
			mParent.postCheckIfItCanBeAvailableForTrips(false);
		}
		if (d) {
			mParent.PostStatusUpdate();
			mParent.showStateScreen();
		}
	}

	/**
	 * The status code must fit in 16 bits; e.g. flags 0x2010005 with stat 7 becomes 0x2010007.
	 */
	private void setFlag(int stat) {
		flags &= ~0xffffL;
		flags |= (long) stat;
	}

	/**
	 * Only when autosave is configured: the first save comes 1 s after the change, and then
	 * mUpdateTimeTask repeats every mTimeOut.
	 */
	private void timerReset() {
		if (mTimeOut > 0L) {
			mStartTime = System.currentTimeMillis();
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 1000L);
		}
	}

	/**
	 * Masks the stored status with SUSPENDED; getStatus returns the raw value.
	 */
	public int getCurrent() {
		if (now.suspended) return Constants.STATUS_SUSPENDED;
		return now.current;
	}

	public int getStatus() {
		return now.current;
	}

	public boolean isConnected() {
		return now.connected;
	}

	public boolean isSuspended() {
		return now.suspended;
	}

	/**
	 * True only when every bit in the mask is set and the terminal is suspended.
	 */
	public boolean isSuspended(long mask) {
		if ((now.reason & mask) == mask) return now.suspended;
		else return false;
	}

	public void ReadyForFare() {
		mParent.Rec.log("DriveLinQ", "Ready for Fare...");
		dBooked = 0;
		// REASON_WIFI has the same value as PRESSED_ONSITE, so this clears the onsite bit in
		// flags.
		setFlag(Status.REASON_WIFI, 0); //Remove Driver ONSITE
		mParent.st.updateMainWidget(mParent.getApplicationContext(), "");
		// A logged-in driver goes to LOGGED_IN and gets the active jobs page if any are open;
		// without a driver the status is IDLE.
		if (getDriverID() != 0L) {
			setCurrent(Constants.STATUS_LOGGED_IN);
			checkActiveFares();
		} else {
			setCurrent(Constants.STATUS_IDLE);
		}
	}

	private void checkActiveFares() {
		if (fares.ActiveItems.size() > 0)
			mParent.postShowPage(mParent.set.getURL() + "ActiveJobs.htm");
	}

	/**
	 * Marks the job done with a timestamp; only manifest jobs are stored further. The root clears
	 * the whole manifest, while other legs are saved and a drop-off leg also removes its trip and
	 * moves to the next leg. The local now hides the field of the same name here.
	 */
	public void JobeDone(JobState job) {
		if (job == null) return;
		long offerRef = job.Job.JobNumber;
		Time now = new Time();
		now.setToNow();
		job.State |= JobState.JOB_STATE_DONE;
		job.Done.TimeStamp = now.toMillis(false);
		Log.d("DriveLinQ", "Job:" + job.Job.JobNumber + " " + job.Job.Details);

		if (job.Job.ManifestJob) {
			if (job.Job.ManifestType == inJobOffer.MAN_TYPE_ROOT) {
				manifest.DeleteAll();
				fares.setJobDone(job);
			} else {
				fares.Save(job);
				if (job.Job.ManifestType == inJobOffer.MAN_TYPE_DROPOFF_LEG) {
					manifest.DeleteTrip(offerRef);
					manifest.Next();
					if (manifest.currLeg == null) {
						mParent.Rec.log("DriveLinQ", "No More jobs in the manifest");
					}
				}
			}
		}
	}

	/**
	 * Manifest jobs are stamped in place; others go to fares. lastPOS is recorded even when the
	 * job is null.
	 */
	public void setJobPayment(JobState job, inPos packet) {
		if (job != null) {
			if (job.Job != null) {
				if (job.Job.ManifestJob) {
					Time now = new Time();
					job.Appoval = packet;
					now.setToNow();
					job.Paid.TimeStamp = now.toMillis(false);
					job.State |= JobState.JOB_STATE_PAID;
				} else {
					fares.setJobPayment(job, packet);
				}
			}
		}
		mParent.st.now.lastPOS = packet;
	}

	/**
	 * The waiting page opens only for a real wait with a nonzero period.
	 */
	public void setWaiting(int type, int period) {
		if (type == WAITNG_RESPONSE || type == WAITNG_AUTO_PAY) mParent.setUuids();
		now.waiting = type;
		now.timeout = period;
		if (type != WAITNG_NONE && period != 0) mParent.showPage(mParent.set.getURL() + "Waiting.htm");
	}

	/**
	 * True if any bit of value is set.
	 */
	public boolean getFlag(long value) {
		return ((value & flags) != 0L);
	}

	/**
	 * op 1 sets the bits, and any other op clears them; callers in this class pass single-bit
	 * values.
	 */
	public void setFlag(long value, long op) {
		if (op == 1L) {
			flags |= value;
		} else {
			if ((flags & value) != 0L) flags ^= value;
		}
	}

	/**
	 * Returns the numeric driver ID as text, not the driverName field.
	 */
	public String getDriverName() {
		return String.valueOf(now.DriverID);
	}

	public boolean GoingHome() {
		return now.GoingHome;
	}

	/**
	 * RunIn is scaled by 1600 and cut to an int, e.g. 2.5 gives 4000, and sent with the profile
	 * angle.
	 */
	public void setGoingHome() {
		now.GoingHome = true;
		int runin = (int) (profile.RunIn * 1600.0);
		mParent.comm.sendExtRequest(outGeneralExtReq.REQ_TYPE_GOING_HOME, outGeneralExtReq.REQ_GOING_HOME_REQUEST, profile.Angle, runin);
		mParent.refresh(true);
	}

	public void cancelGoingHome() {
		now.GoingHome = false;
		int runin = (int) (profile.RunIn * 1600.0);
		if (mParent.p != null)
			mParent.p.meterDriverState(1);
		mParent.comm.sendExtRequest(outGeneralExtReq.REQ_TYPE_GOING_HOME, outGeneralExtReq.REQ_GOING_HOME_CANCEL, profile.Angle, runin);
		mParent.refresh(true);
	}

	public void clearReBook() {
		mHandler.removeCallbacks(mReBook);
	}

	public void clearZoneCheck() {
		mHandler.removeCallbacks(mZoneCheck);
		ZoneCheckTimer = 0;
	}

	public boolean LogoffRequested() {
		return mLogoffRequested;
	}

	/**
	 * Stamps the request time when set and zeroes it when cleared.
	 */
	public void LogoffRequested(boolean requested) {
		mLogoffRequested = requested;

		if (mLogoffRequested) {
			mLogoffRequestedTime = System.currentTimeMillis();
		} else {
			mLogoffRequestedTime = 0L;
		}
	}

	public void Loginning(boolean start) {
		mLoginning = start;
	}

	public boolean Loginning() {
		return mLoginning;
	}

	/**
	 * Runs every second. The counters spread the heavier work out: the GPS check runs every 6th
	 * run, the amount check every 21st and, while checkSF is on, the stored-request warning every
	 * 31st.
	 */
	private Runnable mAppCheck = new Runnable() {
		public void run() {
			mParent.checkTabBadges();
			if (mParent.set.isEnabled3(1L)) {
				mParent.getCurrentSpeed();
			}

			// count resets to 0 and is then incremented, so the next check comes when it reaches 6
			// again.
			if (count > 5) {
				lastGPSFix = mParent.checkGPS(lastGPSFix);
				count = 0;
			}
			count++;

			if (priceCheckCount > 20) {
				// The amount is not verified during payment, but the counter still resets.
				if (getCurrent() != Constants.STATUS_PAYMENT) {
					mParent.VerifyAmount();
				}
				priceCheckCount = 0;
			}
			priceCheckCount++;

			if (checkSF) {
				if (countCheckSF > 30) {
					if (mParent.ccall != null) {
						if (mParent.ccall.numberOfStoredRequests > 0) {
							mParent.postWarning(false);
						}
					}
					countCheckSF = 0;
				}
				countCheckSF++;
			} else {
				// With checkSF off, the counter restarts, so turning it back on waits the full 31
				// runs.
				countCheckSF = 0;
			}

			mHandler.postDelayed(this, 1000);
		}
	};

	public boolean checkSF = false;
	private int countCheckSF = 0;
	/**
	 * Fed back into checkGPS, which returns the updated value.
	 */
	private long lastGPSFix = 0;
	private int count = 0;

	private Runnable mZoneCheck = new Runnable() {
		public void run() {
			checkCurrentZone();
			// A run already executing also stops reposting once clearZoneCheck has zeroed the
			// period.
			if (ZoneCheckTimer > 999L) mHandler.postDelayed(this, ZoneCheckTimer);
		}
	};
	private int priceCheckCount = 0;

	private Runnable mPricingZoneCheck = new Runnable() {
		public void run() {
			checkPricingZone();
			if (PricingZoneCheckTimer > 999L) mHandler.postDelayed(this, PricingZoneCheckTimer);
		}
	};

	/**
	 * Books "1000" only if the driver is still logged in and not unavailable; it fires once.
	 */
	private Runnable mReBook = new Runnable() {
		public void run() {
			mParent.Rec.log("DriveLinQ", "Try To Re-Book");
			if (now.current == Constants.STATUS_LOGGED_IN && currentUnavail == 0)
				mParent.comm.sendBook("1000");
			clearReBook();
		}
	};

	private Runnable mUnavailTask = new Runnable() {
		public void run() {
			mParent.Rec.log("DriveLinQ", "Unavailable has expired");
			clearUnavailable();
		}
	};

	/**
	 * currentETA is read only for the log; processSTC does the work.
	 */
	private Runnable mETATask = new Runnable() {
		public void run() {
			int eta = currentETA;
			mParent.Rec.log("DriveLinQ", "Current ETA:" + eta);
			mParent.processSTC();
		}
	};

	private Runnable mSyncResponse = new Runnable() {
		public void run() {
			mParent.Rec.log("DriveLinQ", "Give Up Waiting for Sync Response... Send New PowerUp");
			mParent.sendPowerUp(true);
		}
	};

	/**
	 * Saves, then reposts itself every mTimeOut while that is above 1 s.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			long start = mStartTime;
			mParent.Rec.log("DriveLinQ", "Status To Save...");
			Save();
			if (mTimeOut > 1000L) {
				if (mHandler.postDelayed(this, mTimeOut)) {
					Log.d("DriveLinQ", "Status To be Saved in " + mTimeOut + " ms. at " + start + mTimeOut);
				} else {
					Log.d("DriveLinQ", "Status To be Saved failed");
				}
			}
		}
	};

	/**
	 * Acts on getCurrent, so a terminal suspended in the meantime does nothing. In payment, the
	 * job's meter-off form is tried, then the default one; a collection form or no form at all
	 * falls back to the cash form. In charge verify the trip charges form is sent, as long as a
	 * job is active.
	 */
	private Runnable mAutoPay = new Runnable() {
		public void run() {
			int c;
			if ((c = getCurrent()) == Constants.STATUS_PAYMENT) {
				mParent.Rec.log("DriveLinQ", "Still in Payment. Auto Pay...");

				FormConfig form = null;
				if (mParent.forms != null && fares.onJob()) {
					JobState job = fares.getCurrent();

					if (job.Job.MeterOffFormAppended) {
						form = mParent.forms.getFormById(job.Job.MeterOffForm);
					}
					if (form == null && job.Job.DefaultMeterOffFormAppended) {
						form = mParent.forms.getFormById(job.Job.DefaultMeterOffForm);
					}
					if (form != null) {
						if (form.Collection) {
							form = mParent.forms.getFormByType(FormConfig.TYPE_CASH);
						}
					} else {
						form = mParent.forms.getFormByType(FormConfig.TYPE_CASH);
					}
					if (form != null) mParent.sendAutoPay(form);
				}

			} else if (c == Constants.STATUS_CHARGE_VERIFY) {
				mParent.Rec.log("DriveLinQ", "Still in Trip Charge. Auto send Charges...");
				FormConfig form = null;

				if (mParent.forms != null) {
					form = mParent.forms.getFormByType(FormConfig.TYPE_TRIP_CHARGES);
					if (form != null && fares.onJob()) {
						mParent.sendAutoTripCharge(form);
					}
				}
			}
		}
	};
	/**
	 * Caps zone-change reports at four until the detected zone matches again.
	 */
	int zoneChangeAttempt = 0;

	/**
	 * Acts only with zones loaded and a nonzero primary zone, which setCurrent clears when leaving
	 * booked-in. The position comes from the peripheral GPS when its quality is above 1, otherwise
	 * from the device location; 0 means no zone. Example: primary 12, last detected 12, now 15:
	 * the first branch reports and stores 15. While the car stays in 15 the second branch reports
	 * again, up to four times, and back in 12 the counter resets.
	 */
	public int checkCurrentZone() {
		int position = 0;
		String description = "";
		if (mParent.grid != null && mParent.grid.Items.size() > 0) {
			if (now.lastZonePosition != null) {
				if (now.lastZonePosition.PrimaryZoneNumber != 0) {
					if (mParent.TaxiLinQGPS != null && (mParent.TaxiLinQGPS.status.Qual > 1)) {
						position = mParent.grid.In(mParent.TaxiLinQGPS.position.Lat, mParent.TaxiLinQGPS.position.Lng);
						description = String.format("Entered Zone:%d, TaxiLinQ Lat:%f, Lon:%f, %d", position, mParent.TaxiLinQGPS.position.Lat, mParent.TaxiLinQGPS.position.Lng, mParent.TaxiLinQGPS.status.Qual);
					} else {
						// The location is requested, but the value read next is whatever
						// CurrentLocation holds now, possibly from an earlier request.
						mParent.requestCurrentLocation();
						if (mParent.CurrentLocation != null) {
							position = mParent.grid.In(mParent.CurrentLocation.getLatitude(), mParent.CurrentLocation.getLongitude());
							description = String.format("Entered Zone:%d, Lat:%f, Lon:%f", position, mParent.CurrentLocation.getLatitude(), mParent.CurrentLocation.getLongitude());
						} else
							description = "checking...";
					}

					if ((position != 0) && (position != currentZoneBasedOnGPS)) {
						Log.d("DriveLinQ.Status", description);
						if (zoneChangeAttempt < 4) {
							mParent.Rec.log("DriveLinQ.Status", description);
							if (mParent.set.isEnabled6(32L)) {
								mParent.comm.sendBook("" + position);
							} else {

								if (mParent.set.isEnabled5(134217728L)) {
									if (mParent.comm.Request("info", "888", "") == 0) {
										mParent.sendStatus();
									}
								} else {
									mParent.sendStatus();
								}
							}
							zoneChangeAttempt++;
						}
						currentZoneBasedOnGPS = position;
					} else if ((position != 0) && (position != now.lastZonePosition.PrimaryZoneNumber)) {
						Log.d("DriveLinQ.Status", description);
						if (zoneChangeAttempt < 4) {
							mParent.Rec.log("DriveLinQ.Status", description);
							if (mParent.set.isEnabled6(32L)) {
								mParent.comm.sendBook("" + position);
							} else {

								if (mParent.set.isEnabled5(134217728L)) {
									if (mParent.comm.Request("info", "888", "") == 0) {
										mParent.sendStatus();
									}
								} else {
									mParent.sendStatus();
								}
							}
							zoneChangeAttempt++;
						}
					} else {
						zoneChangeAttempt = 0;
					}
				}
			}
		}
		return position;
	}


	/**
	 * Acts only when a job is active and flagged as in a pricing zone. A result of 0 clears the
	 * flag and stops the loop; with no location at all inZone also stays 0, so the job counts as
	 * having left.
	 */
	public int checkPricingZone() {
		int inZone = 0;
		String description = "";
		if (mParent.pricing != null && mParent.pricing.Items.size() > 0) {

			if (mParent.TaxiLinQGPS != null && (mParent.TaxiLinQGPS.status.Qual > 1)) {
				inZone = mParent.pricing.In(mParent.TaxiLinQGPS.position.Lat, mParent.TaxiLinQGPS.position.Lng);
				description = String.format("In Pricing Zone:%d, TaxiLinQ Lat:%f, Lon:%f, %d", inZone, mParent.TaxiLinQGPS.position.Lat, mParent.TaxiLinQGPS.position.Lng, mParent.TaxiLinQGPS.status.Qual);
			} else {
				mParent.requestCurrentLocation();
				if (mParent.CurrentLocation != null) {
					inZone = mParent.pricing.In(mParent.CurrentLocation.getLatitude(), mParent.CurrentLocation.getLongitude());
					description = String.format("In Pricing Zone:%d, Lat:%f, Lon:%f", inZone, mParent.CurrentLocation.getLatitude(), mParent.CurrentLocation.getLongitude());
				} else
					description = "checking...";
			}

			if (mParent.st.fares.onJob()) {
				JobState js = mParent.st.fares.getCurrent();
				if (js.inPricingZone) {
					if (inZone == 0) {
						js.inPricingZone = false;

						Log.d("DriveLinQ.Status", description + " LEFT PRICING ZONES");

						stopPricingZoneCheck();
					} else {
						Log.d("DriveLinQ.Status", description);
					}
				}
			}

		}
		return inZone;
	}

	/**
	 * One JobState wrapper is reused: only its Job is replaced, and its other fields carry over
	 * from earlier offers.
	 */
	public void setLastJobOffer(inJobOffer offer) {
		if (lastJobOffer == null)
			lastJobOffer = new JobState();
		lastJobOffer.Job = offer;
		now.lastJobOffer = offer;
	}

	/**
	 * True within 2 s of the last setCurrent that was not a connect or disconnect; with
	 * mChangeTime still 0 it is false.
	 */
	public boolean stateChanged() {
		long l = System.currentTimeMillis();
		l = l - mChangeTime;
		return (l < 2000L);
	}

	public void setSFCount(int count) {
		SFCount = count;
		mParent.PostStatusUpdate();
	}

	public int getSFCount() {
		return SFCount;
	}

	/**
	 * The file is read only when the in-memory copy is missing.
	 */
	public boolean restoreTerminalConfig() {
		boolean restored;
		if (now.lastTerminalConfig == null) {
			mParent.Rec.log("DriveLinQ", "Status: Trying to Restore Terminal Config...");
			now.lastTerminalConfig = readTermConfig();
		}
		if (now.lastTerminalConfig != null) {
			mParent.Rec.log("DriveLinQ", "Status: Restored Terminal Config: " + now.lastTerminalConfig.toString());
			restored = true;
		} else {
			mParent.Rec.log("DriveLinQ", "Status: Failed To Restore Terminal Config");
			restored = false;
		}
		return restored;
	}

	public void OnMeter(boolean ON) {
		ExtMeterOn = ON;
	}

	public boolean isOnMeter() {
		return ExtMeterOn;
	}

	public String getShiftUUid() {
		return now.ShiftUuid;
	}

	/**
	 * Each call makes a new random ID and replaces the old one.
	 */
	public void setShiftUUid() {
		now.ShiftUuid = UUID.randomUUID().toString();
		Log.d("DriveLinQ.Status", "Generated ShiftUUID:" + now.ShiftUuid);
	}

	/**
	 * Stores the raw JSON first, so it is kept even if parsing fails. A missing key throws and is
	 * caught, giving false. The fields are assigned before the checks, so partial values remain;
	 * the result is true only when name, email and phone are all non-empty.
	 */
	public boolean processDriverDetails(JSONObject js) {
		boolean result = false;
		try {
			now.DriverInfo = js.toString();
			Log.d("Arcus", js.toString());
			JSONObject info = js.getJSONObject("info");
			if (info != null) {
				driverName = info.getString("name");
				driverEmail = info.getString("email");
				driverPhone = info.getString("phone_number");
				if (driverName != null && driverName.length() > 0) {
					if (driverEmail != null && driverEmail.length() > 0) {
						if (driverPhone != null && driverPhone.length() > 0) {
							Log.d("Arcus", driverName + "," + driverEmail + "," + driverPhone);
							result = true;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d("Arcus", "processDriverDetails error:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Both the general_info and license objects are required, since getJSONObject throws on a
	 * missing key. The result is true when the manufacturer is non-empty, or else when the license
	 * plate is. now.vehicle must be non-null.
	 */
	public boolean processVehicleDetails(JSONObject js) {
		boolean result = false;
		try {
			now.vehicle.json = js.toString();
			Log.d("Arcus","processVehicleDetails:" + js.toString());
			JSONObject general_info = js.getJSONObject("general_info");
			if (general_info != null) {
				now.vehicle.number = general_info.getLong("vehicle_number");
				now.vehicle.alias = general_info.getString("alias");
				now.vehicle.manufacturer = general_info.getString("manufacturer");
				now.vehicle.model = general_info.getString("model");
				now.vehicle.color = general_info.getString("colour");
			}
			JSONObject license = js.getJSONObject("license");
			if (license != null) {
				now.vehicle.license = license.getString("license_plate");
				now.vehicle.licensing_city = license.getString("licensing_city");
			}
			if (now.vehicle.manufacturer != null && now.vehicle.manufacturer.length() > 0) {
				result = true;
			} else {
				if (now.vehicle.license != null) {
					if (now.vehicle.license.length() > 0) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			Log.d("Arcus", "processVehicleDetails error:" + e.getMessage());
		}
		return result;
	}

	/**
	 * A PIN that is null or not a number gives 0.
	 */
	public long getPIN() {
		long pin = 0L;
		try {
			pin = Long.parseLong(now.PIN);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pin;
	}

	/**
	 * The result is only the "status" value, or 0 when it is missing; the path is just logged and
	 * split.
	 */
	public int processVehicleCheck(String path, JSONObject js) {
		int status = 0;
		try {
			Log.d("Arcus", path + "\n\t " + js.toString());
			status = js.getInt("status");
			String parts[] = path.split("/");
			if (parts != null) {
				int len = parts.length;
			}
		} catch (Exception e) {
			Log.d("Arcus", "processVehicleCheck error:" + e.getMessage());
		}
		return status;
	}

	public String getCompanyId() {
		int eId = 0;
		if (now.lastTerminalConfig != null) {
			eId = now.lastTerminalConfig.CompanyId;
		}
		// Gives "0" when there is no terminal config or the company ID is not positive.
		return (eId > 0) ? String.valueOf(eId) : "0";

	}
}
