/*
 * Keeps the settings for a meter, printer, payment terminal, GPS and a hub link, loaded from the
 * private "Peripherals" shared preferences, and routes meter and printer calls to whichever back
 * end exists. The constructor loads the settings through init, creates the APR link, and creates
 * and connects a CMIHandler only when a comm type and a meter or printer type are set. reinit
 * later reads the settings again and updates each device in place. Many meter calls send an XML
 * request over the APR link and also forward to the CMIHandler. Without a CMIHandler, trip, stats
 * and swipe results are kept in local fields that the response methods fill.
 */
package mkc.drivelinq.peripherals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrerex.reader;
import com.eldatro.obd;

import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.web;

public class Peripherals {
	public final static int NONE 					= 0;
	
	/**
	 * The constructor picks one of these by matching a substring of its commType argument.
	 */
	public final static int COMM_TYPE_NONE			= 0;
	public final static int COMM_TYPE_NET			= 2;
	public final static int COMM_TYPE_BLUETOOTH		= 3;

	public final static String TAXILINQ 			= "TaxiLinQ";
	public final static String PERIPHERALS			= "Peripherals";

	/**
	 * Indexed by the POS_TYPE_* values below; init uses its length as the bound, so a stored type
	 * of 10 or more falls back to POS_TYPE_NONE.
	 */
	public final static String[] POSNames = {
		"None",
		"Vivotech",
		"Ingenico",
		"Vivopay",
		"Spire T4220",
		"Moneris",
		"Ingenico ECR",
		"Miura",
		"Global Payment",
		"Credit Call"
	};
	public final static int POS_TYPE_NONE         	= 0;
	public final static int POS_TYPE_VIVO        	= 1;
	public final static int POS_TYPE_ING        	= 2;
	public final static int POS_TYPE_VIVOPAY 		= 3;
	public final static int POS_TYPE_SPIRE_T4220 	= 4;
	public final static int POS_TYPE_MONERIS 		= 5;
	public final static int POS_TYPE_ING_ECR 		= 6;
	public final static int POS_TYPE_MIURA 			= 7;
	public final static int POS_TYPE_GL_PAY 		= 8;
	public final static int POS_TYPE_CC 			= 9;

	public final static String[] SensorNames = {
		"None",
		"VerifEye"
	};
	public final static int SENSOR_VEYE				= 1;

	/**
	 * Passed as the channel in notifications raised by mServerHandler.
	 */
	public final static int CHANNEL_SERVER			= -1;
	public final static int CHANNEL_DEFAULT         = 1;

	public final static int CHANNEL_GPS				= 1;
	public final static int CHANNEL_APR	        	= 2;
	public final static int CHANNEL_METER         	= 3;
	public final static int CHANNEL_PRINTER        	= 4;
	public final static int CHANNEL_POS        		= 5;
	public final static int CHANNEL_OBD        		= 6;
	public final static int CHANNEL_READER        	= 7;
	
	/**
	 * Status values are compared with contains, for example in isMeterConneted; COMM_TRY is set by
	 * useExternalGPS.
	 */
	public final static String COMM_UNKNOWN			= "#000000";
	public final static String COMM_ON				= "#88ff88";
	public final static String COMM_OFF				= "#ff8888";
	public final static String COMM_TRY				= "#ffff88";
	public final static String COMM_DISCON			= "#888888";

	public int CommType 							= COMM_TYPE_NONE;

	public int  MeterType 							= CMI.METER_TYPE_NONE;
	public String MeterDevice						= "";
	public String MeterPort							= "";
	public long   MeterPortId						= 0;
	public int MeterChannel							= CHANNEL_DEFAULT;
	/**
	 * Starts as COMM_UNKNOWN, so isMeterConneted reports false for a configured meter until
	 * meterState(String) stores COMM_ON or the handler reports it.
	 */
	private String MeterStatus						= COMM_UNKNOWN;

	public int  PrinterType 						= CMI.PRINTER_TYPE_NONE;
	public String PrinterDevice						= "";
	public String PrinterPort						= "";
	public long   PrinterPortId						= 0;
	public int PrinterChannel						= CHANNEL_DEFAULT;
	private String PrinterState						= COMM_OFF;
	/**
	 * Cached width; printWidth() only overwrites it with a nonzero value read from the CMI, so a
	 * later 0 keeps the last known width.
	 */
	private int PrinterWidth 						= 0;

	public int  POSType 							= POS_TYPE_NONE;
	public String POSDevice							= "";
	public String POSPort							= "";
	public long   POSPortId							= 0;
	public int POSChannel							= CHANNEL_DEFAULT;
	
	public int SencorType							= 0;

	public int GPSType								= 0;
	public String GPSHost 							= "";
	public String GPSPort 							= "";
	public String GPSConnected        				= COMM_OFF;

	public String TaxiLinQDevice					= "";
	public String TaxiLinQPort						= "";
	/**
	 * Compared against the printer and meter port ids to decide whether printing goes over the hub
	 * link.
	 */
	public long TaxiLinQChannel						= 1;

	/**
	 * Preference keys shared by init, reinitCMI and save; types and ids are stored as longs and
	 * cast to int on reading.
	 */
	public final static String METER_TYPE			= "MeterType";
	public final static String METER_DEVICE			= "MeterDevice";
	public final static String METER_PORT			= "MeterPort";
	public final static String METER_PORT_ID		= "MeterPortId";

	public final static String PRINTER_TYPE			= "PrinterType";
	public final static String PRINTER_DEVICE		= "PrinterDevice";
	public final static String PRINTER_PORT			= "PrinterPort";
	public final static String PRINTER_PORT_ID		= "PrinterPortId";

	public final static String POS_TYPE				= "POSType";
	public final static String POS_DEVICE			= "POSDevice";
	public final static String POS_PORT				= "POSPort";
	public final static String POS_PORT_ID			= "POSPortId";

	public final static String GPS_TYPE				= "GPSType";
	public final static String GPS_HOST				= "GPSHost";
	public final static String GPS_PORT				= "GPSPort";

	public final static int GPS_TYPE_INTERNAL 		= 0;
	public final static int GPS_TYPE_EXTERNAL 		= 1;

	public CMIHandler CMIHandle						= null; 	 //CMI

	public obd OBD									= null;    //OBD

	public APR taxilinq								= null;  //TaxiLinQ

	public reader Reader							= null;  // Built In MSR

	public String POSCommState						= COMM_OFF;

	public final static int SOCKET_GPS				= 9901;
	public final static int SOCKET_APR				= 9902;
	public final static int SOCKET_METER			= 9910;
	public final static int SOCKET_PRINTER			= 9911;
	public final static int SOCKET_POS				= 9912;

	protected web mParent 							= null;
	private Context mContext						= null;

	/**
	 * The next fields are the fallback state that is used only while CMIHandle is null.
	 */
	private CmiInterface.TripData trip				= null;
	private CmiInterface.FareUpdateData fareUpdate	= null;
	private CmiInterface.StatsData stats			= null;
	/**
	 * Bit mask; meterStatsRequest ORs bits in and meterStatsRequestType reads and clears it, both
	 * under mPeripheralLock.
	 */
	private int iMtrStatReqType						= 0;
	private Object mPeripheralLock					= new Object();
	private CmiInterface.SwipeData swipe			= null;

	/**
	 * Uptime milliseconds; waitingForFareInfo compares the last fare request with the last
	 * fallback report.
	 */
	private long lastRequest						= 0;
	private long lastReport							= 0;

	public Peripherals(web main, String commType) {
		mParent = main;
		mContext = mParent.getApplicationContext();

		// "bluetooth" is tested first, so a string that contains both words selects Bluetooth; a
		// string with neither keeps COMM_TYPE_NONE, and then no CMIHandler is created.
		if (commType.contains("bluetooth")) {
			CommType = COMM_TYPE_BLUETOOTH;

		} else if (commType.contains("net")) {
			CommType = COMM_TYPE_NET;
		}

		// Must run before the APR and CMIHandler are created, because they receive the device
		// fields it loads.
		init();

		taxilinq = new APR(mParent, CommType);

		if (MeterType < 0 || MeterType > CMI.meterNames.length - 1) {
			MeterType = CMI.METER_TYPE_NONE;
		}
		// Here the printer type is bounded by printerNames; an out of range value becomes
		// PRINTER_TYPE_NONE.
		if (PrinterType < 0 || PrinterType > CMI.printerNames.length - 1) {
			PrinterType = CMI.PRINTER_TYPE_NONE;
		}

		// Example: CommType NET, meter none, printer type 2 gives a handler that is created and
		// connected at once.
		if (CommType != COMM_TYPE_NONE && (MeterType != CMI.METER_TYPE_NONE || PrinterType != CMI.PRINTER_TYPE_NONE)) {
			CMIHandle = new CMIHandler(CommType, mParent,
					TaxiLinQDevice, TaxiLinQPort, (int)TaxiLinQChannel,
					MeterDevice, MeterPort, (int)MeterPortId, MeterType,
					PrinterDevice, PrinterPort, (int)PrinterPortId, PrinterType);
			connect();
		}

		// POS settings load next; the OBD and reader objects come last and get the same comm type.
		initPOS();
		OBD = new obd(mParent, CommType);
		Reader = new reader(mParent, CommType);
	}

	public void init() {
		// Missing keys read as 0 or "", which leaves each device at its NONE type.
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PERIPHERALS, Context.MODE_PRIVATE);

		MeterType = (int) sharedPrefs.getLong(METER_TYPE, 0);
		// Example: a stored -1 or a value past the last meterNames index becomes METER_TYPE_NONE.
		if (MeterType < 0 || MeterType > CMI.meterNames.length - 1) {
			MeterType = CMI.METER_TYPE_NONE;
		}
		
		MeterDevice = sharedPrefs.getString(METER_DEVICE, "");
		MeterPort = sharedPrefs.getString(METER_PORT, "");
		MeterPortId = sharedPrefs.getLong(METER_PORT_ID, 0);

		PrinterType = (int) sharedPrefs.getLong(PRINTER_TYPE, 0);
		if (PrinterType < 0 || PrinterType > CMI.meterNames.length - 1) {
			PrinterType = CMI.PRINTER_TYPE_NONE;
		}
		PrinterDevice = sharedPrefs.getString(PRINTER_DEVICE,	"");
		PrinterPort = sharedPrefs.getString(PRINTER_PORT, "");
		PrinterPortId = sharedPrefs.getLong(PRINTER_PORT_ID, 0);

		GPSType = (int) sharedPrefs.getLong(GPS_TYPE, 0);
		GPSHost = sharedPrefs.getString(GPS_HOST, "");
		GPSPort = sharedPrefs.getString(GPS_PORT, "");

		POSType = (int) sharedPrefs.getLong(POS_TYPE, 0);
		if (POSType < 0 || POSType > POSNames.length - 1) {
			POSType = POS_TYPE_NONE;
		}

		POSDevice = sharedPrefs.getString(POS_DEVICE, "");
		POSPort = sharedPrefs.getString(POS_PORT, "");
		POSPortId = sharedPrefs.getLong(POS_PORT_ID, 0);

		// The hub keys are literals; the channel is read from the "TaxiLinQPortId" key.
		TaxiLinQDevice = sharedPrefs.getString("TaxiLinQDevice", "");
		TaxiLinQPort = sharedPrefs.getString("TaxiLinQPort", "");
		TaxiLinQChannel = (int) sharedPrefs.getLong("TaxiLinQPortId", 0);
	}

	/**
	 * Dereferences OBD, taxilinq and Reader without null checks, so it relies on the constructor
	 * having created them; the devices are refreshed in the order CMI, GPS fields, POS, OBD, hub
	 * link, reader.
	 */
	public void reinit() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PERIPHERALS, Context.MODE_PRIVATE);
		TaxiLinQDevice = sharedPrefs.getString("TaxiLinQDevice", "");
		TaxiLinQPort = sharedPrefs.getString("TaxiLinQPort", "");
		TaxiLinQChannel = (int) sharedPrefs.getLong("TaxiLinQPortId", 0);
		reinitCMI();
		
		int GPSTypeNew = (int) sharedPrefs.getLong(GPS_TYPE, 0);
		String	GPSHostNew = sharedPrefs.getString(GPS_HOST, "");
		String	GPSPortNew = sharedPrefs.getString(GPS_PORT, "");

		if ((GPSHostNew.contains(GPSHost) == false) || (GPSPortNew.contains(GPSPort) == false)) {		
		}

		// The GPS fields are replaced every time, whatever the comparison above found.
		GPSType = GPSTypeNew;
		GPSHost = GPSHostNew;
		GPSPort = GPSPortNew;

		reinitPOS();
		
		OBD.reinit();
		
		taxilinq.reinit();
		
		Reader.reinit();
	}

	private void initPOS() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PERIPHERALS, Context.MODE_PRIVATE);
		int posTypeNew = (int) sharedPrefs.getLong(POS_TYPE, 0);
		String posDeviceNew = sharedPrefs.getString(POS_DEVICE, "");
		String posPortNew = sharedPrefs.getString(POS_PORT, "");
		long posPortIdNew = sharedPrefs.getLong(POS_PORT_ID, 0);

		POSType = posTypeNew;
		POSDevice = posDeviceNew;
		POSPort = posPortNew;
		POSPortId = posPortIdNew;
	}

	private void reinitPOS() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PERIPHERALS, Context.MODE_PRIVATE);

		int posTypeNew = (int) sharedPrefs.getLong(POS_TYPE, 0);
		String posDeviceNew = sharedPrefs.getString(POS_DEVICE, "");
		String posPortNew = sharedPrefs.getString(POS_PORT, "");
		long posPortIdNew = sharedPrefs.getLong(POS_PORT_ID, 0);

		POSType = posTypeNew;
		POSDevice = posDeviceNew;
		POSPort = posPortNew;
		POSPortId = posPortIdNew;
	}

	/**
	 * Writes only the meter, printer and GPS fields; POS and hub settings are not stored here, and
	 * commit writes synchronously with its result ignored.
	 */
	public void save() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PERIPHERALS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEd = sharedPrefs.edit();

		prefsEd.putLong(METER_TYPE, MeterType);
		prefsEd.putString(METER_DEVICE, MeterDevice);
		prefsEd.putString(METER_PORT, MeterPort);
		prefsEd.putLong(METER_PORT_ID, MeterPortId);
		prefsEd.putLong(PRINTER_TYPE, PrinterType);
		prefsEd.putString(PRINTER_DEVICE, PrinterDevice);
		prefsEd.putString(PRINTER_PORT,	PrinterPort);
		prefsEd.putLong(PRINTER_PORT_ID, PrinterPortId);

		prefsEd.putLong(GPS_TYPE, GPSType);
		prefsEd.putString(GPS_HOST, GPSHost);
		prefsEd.putString(GPS_PORT, GPSPort);

		prefsEd.commit();
	}

	public void connect() {
		// Any exception, including one from a null CMIHandle, is caught and printed, so callers
		// never see a connect failure.
		try {
			CMIHandle.connect();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int  printWidth() { 
		// When the hub port is set and the printer or the meter shares it (the port contains the
		// hub port and the id equals the channel), the cached width is returned unchanged;
		// otherwise the width is read from the CMI.
		if (TaxiLinQPort.length() > 0 && ((PrinterPort.contains(TaxiLinQPort) 
				&& PrinterPortId == TaxiLinQChannel) 
				|| (MeterPort.contains(TaxiLinQPort) && MeterPortId == TaxiLinQChannel))) {
		} else {
			int width = 0;

			if (CMIHandle != null) {
				width = CMIHandle.cmi.getPrinterWidth();
			}

			// Example: cached 32, CMI reports 0, so 32 is returned.
			if (width != 0) {
				PrinterWidth = width;
			}
		}

		return PrinterWidth; 
		}
	
	public void printWidth(int width) { PrinterWidth = width; }			
	
	public void print(String str) {
		Log.d("Printing", str);

		// Same routing test as printWidth(): a printer or meter on the hub channel prints through
		// the hub link, otherwise through the CMI.
		if (TaxiLinQPort.length() > 0 && ((PrinterPort.contains(TaxiLinQPort) 
				&& PrinterPortId == TaxiLinQChannel) 
				|| (MeterPort.contains(TaxiLinQPort) && MeterPortId == TaxiLinQChannel))) {
					
			taxilinq.print(str, mParent.set.isEnabled2(262144L));

		} else {
			if (CMIHandle == null) {
				return;
			}

			// Output is dropped silently while the CMI reports a width of 0 or less, and also when
			// there is no handler.
			if (CMIHandle.cmi.getPrinterWidth() > 0) {
				CMIHandle.cmi.print(str, mParent.set.isEnabled2(262144L));
			}
		}
	}

	public void close() {
		if (CMIHandle != null) {
			CMIHandle.close();
		}

		if (OBD != null) {
			OBD.close();
		}

		if (Reader != null) {
			Reader.close();
		}

		if (taxilinq != null) {
			taxilinq.close();
		}

		// Switching external GPS off also clears the parent's GPS lists and sets GPSType back to
		// internal.
		if (GPSType == GPS_TYPE_EXTERNAL) {
			useExternalGPS(false, false);
		}
	}

	public void meterState(String status) {
    	// The value is kept locally as well, so meterStateInPeripherals and isMeterConneted can
    	// use it when there is no handler.
    	MeterStatus = status;

		if (CMIHandle != null) {
			CMIHandle.meterState(status);
		}
	}

	public String meterStateInPeripherals() {
		return MeterStatus;
	}

	public String meterState() {
		// The handler's state wins; the local copy is only used when no handler exists.
		if (CMIHandle != null) {
			return CMIHandle.meterState();
		}

		return MeterStatus;
	}

	public String printerState() {
		if (CMIHandle != null) {
			return CMIHandle.printerState();

		}

		return PrinterState;
	}

	public void meterEnable(boolean on, int reason) {
		if (taxilinq != null) {
			// Suspend is the inverse of on: meterEnable(false, 3) sends <METER_SUSPEND Suspend="1"
			// Reason="3" />.
			String xml = "<METER_SUSPEND Suspend=\"" + (on ? "0" : "1")
					+ "\" Reason=\"" + reason + "\" />";

			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_SUSPEND, xml));

		}

		if (CMIHandle != null) {
			CMIHandle.meterEnable(on);
			}
		}

	public void meterState(int state) {
			if (taxilinq != null) {
				// Goes to the hub link only; the CMI handler is not told.
				String xml = "<METER_STATE State=\"" + state + "\" />";
				
				taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_STATE, xml));
				
			}
	}

	public void meterFareRequest() {
		if (taxilinq != null) {
			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_TRIP_DETAILS));
			// The request time is stamped only when the hub link exists; waitingForFareInfo
			// compares it with lastReport.
			lastRequest = SystemClock.uptimeMillis();
		}

		if (CMIHandle != null) {
			CMIHandle.meterFareRequest();
		}
	}

	public CmiInterface.TripData getMeterTrip() {

		if (CMIHandle != null) {
			// Without a handler this returns the fallback object, which stays null until the first
			// meterFareResponse.
			return CMIHandle.getMeterTrip();
		}

		return trip;
	}

	public CmiInterface.StatsData getMeterStats() {

		if (CMIHandle != null) {
			return CMIHandle.getMeterStats();
		}

		return stats;
	}
	
	public CmiInterface.FareUpdateData getFareUpdate() {

		if (CMIHandle != null) {
			return CMIHandle.getFareUpdate();
		}

		return fareUpdate;
	}

	public void meterFareResponse(
			String pulsePresent, String pulseRate1, String fare1, String paidDist1,
			String pulseRate2, String fare2, String paidDist2,
			String extras, String surcharges, String tax) {
		try {
	
			if (CMIHandle != null) {
				CMIHandle.meterFareResponse(pulsePresent, pulseRate1, fare1, paidDist1, pulseRate2, fare2, paidDist2, extras, surcharges, tax);
	
			} else {
				// Fallback path: the two tariff fares and distances are summed. Example: fare1
				// "250", fare2 "100" gives fare 350.
				if (this.trip == null) {
					this.trip = new CmiInterface.TripData();
				}
	
				this.trip.extras = Integer.parseInt(extras);
				this.trip.fare = Integer.parseInt(fare1) + Integer.parseInt(fare2);
				this.trip.paidDist = Integer.parseInt(paidDist1) + Integer.parseInt(paidDist2);
				// A pulsePresent string containing "0" selects the first pulse rate, any other
				// selects the second.
				this.trip.rate = (pulsePresent.contains("0")) ? Integer.parseInt(pulseRate1) : Integer.parseInt(pulseRate2);
				this.trip.surCharges = Integer.parseInt(surcharges);
				this.trip.tax = Integer.parseInt(tax);
	
				if (this.fareUpdate == null) {
					this.fareUpdate = new CmiInterface.FareUpdateData();
				}
				
				this.fareUpdate.extras = this.trip.extras;
				this.fareUpdate.fare = this.trip.fare;
				this.fareUpdate.rate = this.trip.rate;
				// Reached only when every parse succeeds; on a failure the fields set earlier keep
				// their new values, lastReport stays old, and waitingForFareInfo keeps waiting
				// until its timeout.
				lastReport = SystemClock.uptimeMillis();
				}

		} catch (Exception ex) {
			mParent.Rec.log("DriveLinQ.P", "meterFareResponse Error:" + ex.getMessage());
		}
			}
			
	public void useExternalGPS(boolean on, boolean replace) {
		// The parent's GPS lists are cleared on every call, whether turning on or off.
		mParent.TaxiLinQGPS.clear();
		mParent.lastTaxiLinQGPS.clear();
		SharedPreferences.Editor prefEdit;

		// Only turning on with replace and an existing hub link rewrites the default preferences,
		// pointing the Bluetooth GPS device at the hub link's port and selecting the "taxilinq"
		// location provider.
		if (on && replace && this.taxilinq != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent.getBaseContext());
			boolean useGPS = prefs.getBoolean("useGPS", false);			
			String bluetoothDevice = prefs.getString("bluetoothDevice", "");
			boolean startBTGps = prefs.getBoolean("startBTGps", false);

			String taxiLinq = this.taxilinq.Port;
			prefEdit = prefs.edit();
			prefEdit.putString("bluetoothDevice", taxiLinq);
			prefEdit.putBoolean("useGPS", true);
			prefEdit.putBoolean("startBTGps", true);
			prefEdit.putBoolean("replaceStdtGps", replace);
			prefEdit.putString("GPSLocationProviderKey", "taxilinq");
			prefEdit.commit();
		}

		// Both comm-type branches set the same values: external with COMM_TRY only when on and
		// replace are both true, internal otherwise.
		if (this.CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
			if (on && replace) {
				this.GPSConnected = Peripherals.COMM_TRY;
				this.GPSType = Peripherals.GPS_TYPE_EXTERNAL;
				} 
			else {
				this.GPSType = Peripherals.GPS_TYPE_INTERNAL;
				}
			} 
		else {
			if (on && replace) {
				this.GPSConnected = Peripherals.COMM_TRY;
				this.GPSType = Peripherals.GPS_TYPE_EXTERNAL;
				} 
			else {
				this.GPSType = Peripherals.GPS_TYPE_INTERNAL;
				}
			}
		}

	public void meterCheck() {
		if (CMIHandle != null)
			CMIHandle.cmi.checkMeter();
		}

	public void refresh() {
		}

	public void printerState(String status) {
		PrinterState = status;

		if (CMIHandle != null) {
			CMIHandle.printerState(status);

		}
	}
	
	private void Notify(String message, int chan, int event) {
        // The message comes from mServerHandler's pool with what 1003, but sendMessage on hRefresh
        // retargets it, so the parent's handler receives it; the event goes into the bundle as a
        // long.
        Message msg = mServerHandler.obtainMessage(1003);
        Bundle bundle = new Bundle();
        bundle.putString("toast", message);
        bundle.putInt("channel", chan);
        bundle.putLong("event", event);
        msg.setData(bundle);
        mParent.hRefresh.sendMessage(msg);
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds Peripherals.
	 */
	private final Handler mServerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] readBuf;
            String readMessage;

            switch (msg.what) {
            case 1: // connection state changed
                // arg1 carries the new Comm state; the idle and listen states are both reported as
                // disconnected.
                switch (msg.arg1) {
                case Comm.STATE_CONNECTED:
                	Notify("Listener is Connected",  CHANNEL_SERVER, msg.arg1);
                	mParent.Rec.log("DriveLinQ:BTServer", "CONNECTED");
                	break;
                case Comm.STATE_CONNECTING:
                	mParent.Rec.log("DriveLinQ:BTServer", "CONNECTING...");
                	break;
                case Comm.STATE_IDLE:
                case Comm.STATE_LISTEN:
                	Notify("Listener is Disconnected", CHANNEL_SERVER, msg.arg1);
                	mParent.Rec.log("DriveLinQ:BTServer", "DISCONNECTED");
                	break;
                }
                break;
            case 2: // data read
                readBuf = (byte[]) msg.obj;  
                // Only the first arg1 bytes of the buffer form the text, decoded with the platform
                // default charset.
                readMessage = new String(readBuf, 0, msg.arg1);

            	mParent.Rec.log("DriveLinQ:BTServer", "SERVER READ[" + msg.arg1 + "]: " + readMessage);
            	break;
            case 5: // toast
                
            	Notify(msg.getData().getString("toast"), CHANNEL_SERVER, -1);
            	break;
            	}
            }
        };
        
    public void meterStatsRequest(int type) {
    	synchronized(mPeripheralLock) {
    		// Bits add up until read. Example: requests of type 1 and then 2 make the next
    		// meterStatsRequestType return 3 and reset the mask to 0.
    		iMtrStatReqType |= type;
    		}

		if (taxilinq != null) {
			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_STATS));
		}

		if (CMIHandle != null) {
			CMIHandle.meterStatsRequest();
		}
	}

    /**
     * Reading and clearing under the lock means each requested bit is returned once only.
     */
    public int meterStatsRequestType() {
    	synchronized(mPeripheralLock) {
    		int type = iMtrStatReqType;
    		iMtrStatReqType = 0;
    		return type;
    		}
    	}
    
    public void meterStatsClear() {
    	if (taxilinq != null) {
			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_CLEAR_STATS));
		}

		if (CMIHandle != null) {
			CMIHandle.meterStatsClear();
		}
    }
    
    public void meterDriverState(int state) {
    	if (taxilinq != null) {
			// The state is written with %d into the DRIVER_STATE attribute; only the hub link
			// receives it.
			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_DRIVER_STATE, String.format("<DRIVER_STATE State=\"%d\" />", state)));
		}
    }

	public void meterStatsResponse(
			String totalCents, String totalTax, String totalTrips,
			String totalExtras, String totalPaidMeterDist,
			String totalMeterDist) {

		if (CMIHandle != null) {
			CMIHandle.meterStatsResponse(totalCents, totalTax, totalTrips,
					totalExtras, totalPaidMeterDist, totalMeterDist);

		} else {
			// Fallback path: a non-numeric value throws NumberFormatException to the caller, after
			// the fields before it have been set.
			if (this.stats == null) {
				this.stats = new CmiInterface.StatsData();
			}

			this.stats.totalTrips = Integer.parseInt(totalTrips);
			this.stats.totalFares = Integer.parseInt(totalCents);
			this.stats.totalExtras = Integer.parseInt(totalExtras);
			this.stats.totalDistance = Integer.parseInt(totalMeterDist);
			this.stats.totalPaidDistance = Integer.parseInt(totalPaidMeterDist);
			this.stats.totalTax = Integer.parseInt(totalTax);
		}
	}

	public void check() {
		if (taxilinq != null) {
			taxilinq.check();
		}
	}

	public void meterSuspend(int reason, int time) {
		if (taxilinq != null) {
			// Always suspends and adds SuspendTime to the hub request, and disables the meter
			// through the handler.
			String xml = "<METER_SUSPEND Suspend=\"" + "1"
					+ "\" Reason=\"" + reason + "\" SuspendTime=\"" + time + "\" />";

			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_SUSPEND, xml));

		}

		if (CMIHandle != null) {
			CMIHandle.meterEnable(false);
			}
		}

	public void meterReinstate(int reason) {
		if (taxilinq != null) {
			// The reinstate request is a METER_SUSPEND with Suspend="0".
			String xml = "<METER_SUSPEND Suspend=\"" + "0"
					+ "\" Reason=\"" + reason + "\" />";

			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_SUSPEND, xml));

		}

		if (CMIHandle != null) {
			CMIHandle.meterEnable(true);
			}
		}

	public void meterSetExtras(String extra) {
		if (taxilinq != null) {
			// The extras string goes into the Extras attribute as given.
			String xml = "<CMI_METER_EXTRAS Extras=\"" + extra + "\" />";

			taxilinq.send(taxilinq.request(APR.MODULE_CMI, APR.CMI_METER_SET_EXTRAS, xml));

		}

		if (CMIHandle != null) {
			CMIHandle.meterEnable(true);
			}
		}

	public void clearMeterData() {
		if (CMIHandle != null) {
			CMIHandle.clearMeterData();
	
		} else {
			// Fields are zeroed in place rather than the objects dropped, so getMeterTrip and
			// getFareUpdate still return the same non-null objects; the swipe is dropped.
			if (this.fareUpdate != null) {
				this.fareUpdate.extras = 0;
				this.fareUpdate.fare = 0;
				this.fareUpdate.rate = 0;
			}
			
			if (this.trip != null) {
				this.trip.extras = 0;
				this.trip.fare = 0;
				this.trip.paidDist = 0;
				this.trip.rate = 0;
				this.trip.surCharges = 0;
				this.trip.tax = 0;
			}
			this.swipe = null;
			}
		}
	
	public CmiInterface.SwipeData getSwipe() {
		if (CMIHandle != null) {
			return CMIHandle.getSwipe();
		}

		return this.swipe;
	}
	
	public void clearSwipe(boolean keepType) {
		// keepType only reaches the handler; the local swipe is cleared either way.
		if (CMIHandle != null) {
			CMIHandle.clearSwipe(keepType);
			}

		this.swipe = null;
	}

	public boolean waitingForFareInfo() {
		if (CMIHandle != null) {
			return CMIHandle.waitingForFareInfo();
			}

		// True while a request is newer than the last report and less than 30000 ms (30 s) old.
		// Example: request at 10,000, no report, now 25,000 gives true; at 41,000 gives false.
		return (this.lastReport < this.lastRequest && (SystemClock.uptimeMillis() - this.lastRequest) < 30000);
 		}

	public void clearRequestTime() {
		if (CMIHandle != null) {
			CMIHandle.clearRequestTime();
	
		} else {
			// Equal timestamps make the strict less-than test in waitingForFareInfo false, which
			// ends the wait.
			this.lastReport = this.lastRequest;
			}
		}
	
	public void setSwipe(CMI_SWIPE_DATA data) {
		if (CMIHandle != null) {
			CMIHandle.setSwipe(data);

		} else {
			this.swipe = new CmiInterface.SwipeData();
			this.swipe.swipeType = data.Type;
			// A track counts as valid only when its status equals 1.
			this.swipe.track1Valid = (data.Track1Status == 1);
			this.swipe.track1Data = data.Track1;
			this.swipe.track2Valid = (data.Track2Status == 1);
			this.swipe.track2Data = data.Track2;
			}
		}

	public void activateSwipe(int P1value) {
		// swipe will only be activated if using TaxiLinQ or CMI swipe is activated

		if (CMIHandle != null) {
			// The CMI card swipe is started only while the isEnabled3(2L) setting is off; the hub
			// link is always asked when present.
			if (!mParent.set.isEnabled3(2L)){
				CMIHandle.cmi.activateCardSwipe(P1value);					
			}
		}
			
			
		if (taxilinq != null) {
			taxilinq.activateSwipe(P1value);
		}
			
		// check for reader and restart if necessary
		if(mParent.set.isEnabled6(262144L)){
		  // When the isEnabled6 setting is on and the parent's reader has a nonzero ReaderType, it
		  // is reinitialized unless its CommState equals COMM_ON, ignoring case.
		  if(mParent.p != null && mParent.p.Reader.ReaderType != 0){
	       if(!mParent.p.Reader.CommState.equalsIgnoreCase(Peripherals.COMM_ON))
                 mParent.p.Reader.reinit();
			      }
		      }
	    }

	public void getMeterState() {
		// The hub link wins; the CMI is asked only when there is no hub link.
		if (taxilinq != null) {
			taxilinq.requestMeterState();
	
		} else if (CMIHandle != null) {
			CMIHandle.cmi.requestMeterState();
			}
	    }

	public void reinitCMI() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PERIPHERALS, Context.MODE_PRIVATE);
		TaxiLinQDevice = sharedPrefs.getString("TaxiLinQDevice", "");
		TaxiLinQPort = sharedPrefs.getString("TaxiLinQPort", "");
		TaxiLinQChannel = (int) sharedPrefs.getLong("TaxiLinQPortId", 0);
		int meterTypeNew = (int) sharedPrefs.getLong(METER_TYPE, 0);
		String meterDeviceNew = sharedPrefs.getString(METER_DEVICE, "");
		String meterPortNew = sharedPrefs.getString(METER_PORT, "");
		long meterPortIdNew = sharedPrefs.getLong(METER_PORT_ID, 0);

		// Out of range meter types become METER_TYPE_NONE, which disconnects the meter instead of
		// reinitializing it.
		if (meterTypeNew < 0 || meterTypeNew > CMI.meterNames.length - 1) {
			meterTypeNew = CMI.METER_TYPE_NONE;
		}

		if (meterTypeNew == CMI.METER_TYPE_NONE) {
			if (CMIHandle != null) {
				CMIHandle.meterDisconnect();
			}
		} else {
			// A handler created here is not connected on the meter path; only the printer path
			// below calls connect after creating one.
			if (CMIHandle == null) {
				CMIHandle = new CMIHandler(CommType, mParent,
						TaxiLinQDevice, TaxiLinQPort, (int)TaxiLinQChannel,
						meterDeviceNew, meterPortNew, (int) meterPortIdNew,
						meterTypeNew, PrinterDevice, PrinterPort, (int)PrinterPortId, PrinterType);
			}

			// Device and port changes are tested with contains, so a new value that contains the
			// old one counts as unchanged, including any value when the old one is empty.
			if (meterTypeNew != MeterType
					|| meterDeviceNew.contains(MeterDevice) == false
					|| meterPortNew.contains(MeterPort) == false
					|| meterPortIdNew != MeterPortId)
				if (CMIHandle != null) {
					CMIHandle.meterReInit(meterTypeNew, meterDeviceNew,
							meterPortNew, meterPortIdNew);
				}
		}

		MeterType = meterTypeNew;
		MeterDevice = meterDeviceNew;
		MeterPort = meterPortNew;
		MeterPortId = meterPortIdNew;

		int printerTypeNew = (int)sharedPrefs.getLong(PRINTER_TYPE, 0);
		String printerDeviceNew = sharedPrefs.getString(PRINTER_DEVICE, "");
		String printerPortNew = sharedPrefs.getString(PRINTER_PORT, "");
		long printerPortIdNew = sharedPrefs.getLong(PRINTER_PORT_ID, 0);

		if (printerTypeNew < 0 || printerTypeNew > CMI.printerNames.length - 1) {
			printerTypeNew = CMI.PRINTER_TYPE_NONE;
		}

		if (printerTypeNew == CMI.PRINTER_TYPE_NONE) {
			if (CMIHandle != null) {
				CMIHandle.printerDisconnect();
			}
		} else if (printerTypeNew != PrinterType
				|| printerDeviceNew.contains(PrinterDevice) == false
				|| printerPortNew.contains(PrinterPort) == false
				|| printerPortIdNew != PrinterPortId) {
			// A printer whose port id equals the hub channel gets no handler work. Example:
			// channel 1 and new printer id 1 leave the handler alone, though the fields below
			// still change.
			if (TaxiLinQChannel != printerPortIdNew) {
				if (CMIHandle == null) {
					CMIHandle = new CMIHandler(CommType, mParent,
							TaxiLinQDevice, TaxiLinQPort, (int)TaxiLinQChannel,
							MeterDevice, MeterPort, (int)MeterPortId, MeterType,
							printerDeviceNew, printerPortNew, (int) printerPortIdNew, printerTypeNew);

					connect();

				} else {
					CMIHandle.printerReInit(printerTypeNew, printerDeviceNew,
							printerPortNew, printerPortIdNew);
				}
			}

		}

		// The fields are always replaced, even when no handler action was taken, so later change
		// checks compare against these values.
		PrinterType = printerTypeNew;
		PrinterDevice = printerDeviceNew;
		PrinterPort = printerPortNew;
		PrinterPortId = printerPortIdNew;

		mParent.Rec.log("DriveLinQ CMI:", "CMI:"
				+ ((CMIHandle == null) ? "NULL" : CMIHandle.toString())
				+ " Meter:" + MeterType + " " + MeterDevice + " " + MeterPort
				+ " " + MeterPortId
				+ " Printer:" + PrinterType + " " + PrinterDevice + " "
				+ PrinterPort + " " + PrinterPortId);
	}
	
	public boolean isMeterConneted() {
		// True when no meter is configured, when the local status contains COMM_ON, or when the
		// handler's state does. Example: type 2, status COMM_UNKNOWN, no handler gives false.
		boolean noMeter = ((MeterType == CMI.METER_TYPE_NONE) ? true : false);
		boolean isConnected = (MeterStatus.contains(Peripherals.COMM_ON) ? true : noMeter);

		if (CMIHandle != null) {
			if (CMIHandle.meterState().contains(Peripherals.COMM_ON)) {
				isConnected = true;
				}
			}

		return isConnected;
		}
	}
