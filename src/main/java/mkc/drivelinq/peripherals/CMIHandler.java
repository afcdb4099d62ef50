/*
 * Connects the CMI driver to the meter and printer links and to the parent activity. The
 * constructor stores the port settings and builds a CMI. For each device whose type is set and
 * whose port or id differs from the TaxiLinQ port, it also builds a NetComm or BluetoothComm; the
 * links are opened later by connect(), meterConnect or printerConnect. Bytes and link changes from
 * each Comm arrive through mMeterHandler or mPrinterHandler and are passed to cmi, which answers
 * through meterWrite, printerWrite and cmiEvent. cmiEvent caches trip, fare, stats and swipe data,
 * tracks the meter state, logs to peripherals.log and sends a toast to the parent's hRefresh
 * handler, while callers read the cache through getters and use lastRequest and lastReport to tell
 * whether a fare request is still pending.
 */
package mkc.drivelinq.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.web;

public class CMIHandler implements CmiInterface {

	/**
	 * Values held in meterState; cmiEvent sets them through MeterState and isMeterOn reads them.
	 */
	public final static int METER_STATE_UNKNOWN	= 0;
	public final static int METER_STATE_IDLE	= 1;
	public final static int METER_STATE_HIRED	= 2;
	public final static int METER_STATE_TIMEOFF	= 3;
	public final static int METER_STATE_TIME_ON	= 4;
	public final static int METER_STATE_DISABLED= 5;
	
	/**
	 * State that meterState held before its latest change; only MeterState updates it.
	 */
	public int PrevMeterState = 0;
	public int meterState = 0;

	public CMI cmi = null;	// The CMI object that does all the work.
	public EventLog Rec = null;

	private CmiInterface.TripData		trip = null;
	private CmiInterface.FareUpdateData fareUpdate = null;
	private CmiInterface.StatsData		stats = null;
	private CmiInterface.SwipeData		swipe = null;
	/**
	 * Uptime in millis of the latest fare request and of the latest trip or fare report;
	 * waitingForFareInfo compares the two.
	 */
	private long lastRequest = 0;
	private long lastReport = 0;
	/**
	 * Chooses NetComm or BluetoothComm whenever a Comm is built here.
	 */
	private int commType = 0;

	private web mParent = null;
	private Context mContext = null;

	private Comm meterComm;
	private Comm printerComm;

	private String tlDevice;
	private String tlPort;
	private long   tlPortId;
	private String meterDevice;
	private String meterPort;
	private long   meterPortId;
	private int    meterChannel = Peripherals.CHANNEL_DEFAULT;
	private int    meterType = CMI.METER_TYPE_NONE;
	/**
	 * Link state string: "#ff8888" while down, "#ffff88" once the Comm reports connected,
	 * "#88ff88" once CMI reports the meter connected; callers can read or overwrite it through
	 * meterState().
	 */
	private String meterCommState = "#ff8888";
	private String printerDevice;
	private String printerPort;
	private long   printerPortId;
	private int    printerChannel = Peripherals.CHANNEL_DEFAULT;
	private int    printerType = CMI.PRINTER_TYPE_NONE;
	/**
	 * Takes the same three values as meterCommState, for the printer.
	 */
	private String printerCommState = "#ff8888";
	
	/**
	 * Stores the settings and builds the CMI driver and any Comm objects but opens no link; call
	 * connect() afterwards.
	 */
	public CMIHandler(	int commType,
						web parent,
						String tldevice, String tlport, int tlportID,
						String mDevice, String mPort, int mChannel, int mType,
						String pDevice, String pPort, int pChannel, int pType) {
		this.commType = commType;
		mParent = parent;
		mContext = parent.getApplicationContext();
		Rec = new EventLog(mContext,"peripherals.log");

		tlDevice = tldevice;
		tlPort = tlport;
		tlPortId = tlportID;
		
		meterDevice = mDevice;
		meterPort = mPort;
		// The meter channel argument also becomes the port id that connect() compares with the
		// TaxiLinQ id and passes to the Comm.
		meterPortId = mChannel;
		meterType = mType;

		printerDevice = pDevice;
		printerPort = pPort;
		printerPortId = pChannel;
		printerType = pType;

		// Only a TaxiLinQ device keeps the given channel; any other device uses the default
		// channel.
		if (meterDevice.contains("TaxiLinQ"))
			meterChannel = mChannel;
		else
			meterChannel = Peripherals.CHANNEL_DEFAULT;
		
		if (printerDevice.contains("TaxiLinQ"))
			printerChannel = pChannel;
		else
			printerChannel = Peripherals.CHANNEL_DEFAULT;
		
		// construct the CMI driver
		cmi = new CMI(this);

		// The meter gets its own Comm and openMeter only when its type is set and it is not on the
		// TaxiLinQ port with the same id. If commType is neither network nor Bluetooth, meterComm
		// stays null until connect() makes a Bluetooth one.
		if (meterType != CMI.METER_TYPE_NONE && (!tlPort.contains(mPort) || tlportID != mChannel)) {
			switch(commType) {
			case	Peripherals.COMM_TYPE_NET:	// network connection
				meterComm = new NetComm(mContext,mMeterHandler);
				break;
			case	Peripherals.COMM_TYPE_BLUETOOTH:	// bluetooth connection
				meterComm = new BluetoothComm(mContext,mMeterHandler);
				break;
			}
			cmi.openMeter(meterType);
		}
		
		// Same gate as for the meter, using the printer's port and channel.
		if (printerType != CMI.PRINTER_TYPE_NONE && (!tlPort.contains(pPort) || tlportID != pChannel)) {
			switch(commType) {
			case	Peripherals.COMM_TYPE_NET:	// network connection
				printerComm = new NetComm(mContext,mPrinterHandler);
				break;
			case	Peripherals.COMM_TYPE_BLUETOOTH:	// bluetooth connection
				printerComm = new BluetoothComm(mContext,mPrinterHandler);
				break;
			}
			cmi.openPrinter(printerType);
		}
	}

	/**
	 * channel is stored under the "channel" key: 3 for meter messages, 4 for printer messages.
	 */
	private void Notify(String toast, int channel, int eventType) {
		// The message is taken from mMeterHandler's pool, but sendMessage on the parent's hRefresh
		// makes hRefresh its target. The event type is stored as a long.
		Message msg = mMeterHandler.obtainMessage(1003);
		Bundle bundle = new Bundle();
		bundle.putString("toast",toast);
		bundle.putInt("channel",channel);
		bundle.putLong("event",eventType);
		msg.setData(bundle);
		mParent.hRefresh.sendMessage(msg);
	}
    
	public void connect() throws Exception {
		// Uses the same gate as the constructor but with the stored port id; a missing Comm is
		// filled in with Bluetooth whatever commType is.
		if (meterType != CMI.METER_TYPE_NONE && (!tlPort.contains(meterPort) || tlPortId != meterPortId)) {
			if (meterComm == null)
				meterComm = new BluetoothComm(mContext,mMeterHandler);
			meterComm.connect(meterPort,meterPortId,meterChannel);
		}
		
		if (printerType != CMI.PRINTER_TYPE_NONE && (!tlPort.contains(printerPort) || tlPortId != printerPortId)) {
			if (printerComm == null)
				printerComm = new BluetoothComm(mContext,mPrinterHandler);
			printerComm.connect(printerPort,printerPortId,printerChannel);
		}
	}

	/*********************************************************************
     * The CMI library interface implementation for feedback
     *********************************************************************/

	@Override
	public void cmiEvent(int type, Object data) {
		// This is where events from the CMI library come into the CMIHandler class
		String dbg = new String();
		// Each case sets tag to the meter or printer name and dbg to a message; the event is
		// logged and sent on only when dbg ends up non-empty, so types not listed are dropped.
		String tag = "";
		
		switch (type){
			case METER_CONNECTED:	// meter connected
				meterCommState = "#88ff88";
				// meterType indexes CMI.meterNames directly, so it must be a valid index into that
				// array.
				tag = CMI.meterNames[meterType];
				if (!"".contains(meterCommState))
					dbg = "Meter Connected";
				break;
			case METER_DISCONNECTED:	// meter not connected
				meterCommState = "#ff8888";
				tag = CMI.meterNames[meterType];
				if (!"".contains(meterCommState) && !meterCommState.contains("#ffff88"))
					dbg = "Meter Disconnected";
				break;
			case METER_ENABLED:	// meter enabled
				tag = CMI.meterNames[meterType];
				// Both enable and meter-off return meterState to idle.
				MeterState(METER_STATE_IDLE);
				dbg = "Meter Enabled";
				break;
			case METER_DISABLED:	// meter disabled
				tag = CMI.meterNames[meterType];
				MeterState(METER_STATE_DISABLED);
				dbg = "Meter Disabled";
				break;
			case METER_OFF:	// meter off
				tag = CMI.meterNames[meterType];
				MeterState(METER_STATE_IDLE);
				dbg = "Meter Off";
				break;
			case METER_ON:	// meter on
				tag = CMI.meterNames[meterType];
				MeterState(METER_STATE_HIRED);
				dbg = "Meter On";
				break;
			case METER_TIME_OFF:	// meter paused
				tag = CMI.meterNames[meterType];
				MeterState(METER_STATE_TIMEOFF);
				dbg = "Meter Time Off";
				break;
			case METER_TIME_ON:	// meter unpaused
				tag = CMI.meterNames[meterType];
				MeterState(METER_STATE_TIME_ON);
				dbg = "Meter Time On";
				break;
			case METER_TRIP_DATA:	// trip data
				tag = CMI.meterNames[meterType];
				trip = (CmiInterface.TripData)data;
				// Trip data and fare updates stamp lastReport, which ends a pending request in
				// waitingForFareInfo; stats data does not.
				lastReport = SystemClock.uptimeMillis();
				dbg = lastReport + " Trip Data - Rate: " + trip.rate + " Fare: " + trip.fare + " Extras: " + trip.extras + " Tax: " + trip.tax + " Surcharges: " + trip.surCharges + " Paid Distance: " + trip.paidDist;
				break;
			case METER_STATS_DATA:	// meter statistics
				tag = CMI.meterNames[meterType];
				stats = (CmiInterface.StatsData)data;
				dbg = "Stats Data - Trips: " + stats.totalTrips + " Fare: " + stats.totalFares + " Extras: " + stats.totalExtras + " Tax: " + stats.totalTax + 
						" Surcharges: " + stats.totalSurcharges + 
						" Paid Dist: " + stats.totalPaidDistance + 
						" Distance: " + stats.totalDistance;
				break;
			case METER_FARE_UPDATE:	// fare update
				tag = CMI.meterNames[meterType];
				lastReport = SystemClock.uptimeMillis();
				fareUpdate = (CmiInterface.FareUpdateData)data;
				dbg = "Fare Update - Rate: " + fareUpdate.rate + " Fare: " + fareUpdate.fare + " Extras: " + fareUpdate.extras;
				break;
			case PRINTER_CONNECTED:	// printer connected
				printerCommState = "#88ff88";
				tag = CMI.printerNames[printerType];
				if (!"".contains(printerCommState))
					dbg = "Printer Connected";
				break;
			case PRINTER_DISCONNECTED:	// printer not connected
				printerCommState = "#ff8888";
				tag = CMI.printerNames[printerType];
				if (!"".contains(printerCommState) && !printerCommState.contains("#ffff88"))
					dbg = "Printer Disconnected";
				break;
			case PRINTER_FAULT:	// printer failure
				tag = CMI.printerNames[printerType];
				dbg = "Printer Failure";
				break;
			case PRINTER_DONE:	// printing done
				tag = CMI.printerNames[printerType];
				dbg = "Printing Done";
				break;
			case SWIPE_DATA:	// card swipe data
				// Swipe events are tagged with the printer name.
				tag = CMI.printerNames[printerType];
				swipe = (CmiInterface.SwipeData)data;
				// If swipeType is neither swiped nor RFID, dbg starts empty and only the track
				// notes are added.
				if (swipe.swipeType == SWIPE_TYPE_SWIPED)
					dbg = "Swipe Data: Swiped";
				else if (swipe.swipeType == SWIPE_TYPE_RFID)
					dbg = "Swipe Data: RFID";
				if (swipe.track1Valid)
					dbg = dbg + ", Swipe Track 1 Valid"; 
				else
					dbg = dbg + ", Swipe Track 1 Not Valid";
				if (swipe.track2Valid)
					dbg = dbg + ", Swipe Track 2 Valid"; 
				else
					dbg = dbg + ", Swipe Track 2 Not Valid";
				break;
			case SWIPE_TIME_OUT:	// card swipe timed out
				tag = CMI.printerNames[printerType];
				dbg = "Swipe Timed Out";
				break;
		}

		// Types from PRINTER_CONNECTED to PRINTER_DONE inclusive go to the printer channel; all
		// other types go to the meter channel.
		if (dbg.length() > 0) {
			Rec.log(tag,"CMI Event:" + dbg);
			Notify(dbg,(type >= PRINTER_CONNECTED && type <= PRINTER_DONE) ? Peripherals.CHANNEL_PRINTER : Peripherals.CHANNEL_METER,type);
		}
	}
	
	@Override
	public boolean meterWrite(byte[] buffer) {
		// The write is skipped when no meter type is set, and the return value is the same either
		// way.
		if (meterType != CMI.METER_TYPE_NONE)
			meterComm.write(buffer);
		return true;
	}

	@Override
	public boolean printerWrite(byte[] buffer) {
		if (printerType != CMI.PRINTER_TYPE_NONE)
			printerComm.write(buffer);
		return false;
	}

	/**
	 * Marks the link down before closing CMI's meter side and the Comm, so a later idle message
	 * from the Comm finds the state already down and sends no second notice.
	 */
	public void meterDisconnect() {
		meterCommState = "#ff8888";
		cmi.closeMeter();
		if (meterComm != null)
			meterComm.disconnect();
	}

	public String meterState() {
		return meterCommState;
	}

	/**
	 * Acts only when type is set and the port or id differs from the TaxiLinQ port; otherwise
	 * nothing changes. An existing meterComm is reused, so commType matters only when none exists
	 * yet. A TaxiLinQ device gets CHANNEL_METER here rather than a passed channel.
	 */
	public boolean meterConnect(int type, String device, String port, long portid) {
		if (type != CMI.METER_TYPE_NONE && (!tlPort.contains(port) || tlPortId != portid)) {
			meterType = type;
			meterDevice = device;
			meterPort = port;
			meterPortId = portid;
			if (meterComm == null) {
				switch(commType) {
				case	Peripherals.COMM_TYPE_NET:	// network connection
					meterComm = new NetComm(mContext,mMeterHandler);
					break;
				case	Peripherals.COMM_TYPE_BLUETOOTH:	// bluetooth connection
				default:
					meterComm = new BluetoothComm(mContext,mMeterHandler);
					break;
				}
			}
			
			if (meterDevice.contains("TaxiLinQ"))
				meterChannel = Peripherals.CHANNEL_METER;
			else
				meterChannel = Peripherals.CHANNEL_DEFAULT;

			// The link is opened before CMI's meter side.
			meterComm.connect(meterPort,meterPortId,meterChannel);		// Connect to the meter
			cmi.openMeter(meterType);
		}
		return true;
	}

	public void printerDisconnect() {
		printerCommState = "#ff8888";
		cmi.closePrinter();
		if (printerComm != null)
			printerComm.disconnect();
	}

	public void printerState(String state) {
		printerCommState = state;
	}

	public String printerState() {
		return printerCommState;
	}

	/**
	 * Works like meterConnect for the printer, and a TaxiLinQ printer gets CHANNEL_PRINTER.
	 */
	public boolean printerConnect(int type, String device, String port, long portid) {
		if (type != CMI.PRINTER_TYPE_NONE && (!tlPort.contains(port) || tlPortId != portid)) {
			printerType = type;
			printerDevice = device;
			printerPort = port;
			printerPortId = portid;
			if (printerComm == null) {
				switch(commType) {
				case	Peripherals.COMM_TYPE_NET:	// network connection
					printerComm = new NetComm(mContext,mPrinterHandler);
					break;
				case	Peripherals.COMM_TYPE_BLUETOOTH:	// bluetooth connection
				default:
					printerComm = new BluetoothComm(mContext,mPrinterHandler);
					break;
				}
			}
			
			if (printerDevice.contains("TaxiLinQ"))
				printerChannel = Peripherals.CHANNEL_PRINTER;
			else
				printerChannel = Peripherals.CHANNEL_DEFAULT;

			printerComm.connect(printerPort,printerPortId,printerChannel);		// Connect to the printer
			cmi.openPrinter(printerType);
		}
		return false;
	}

	@Override
	public void cmiLog(String str) {
		// Prints each line to stdout, prefixed with a local timestamp accurate to the millisecond.
		Date dt = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
		System.out.print(sdf.format(dt) + " ");
		System.out.println(str);
	}
	
	/**
	 * Bound to the Looper of the thread that builds this object. Handles three message types from
	 * the Comm: what=1 is a state change with arg1 as the Comm state, what=2 is a read with obj as
	 * the buffer and arg1 as its valid length, and what=5 is a toast.
	 */
	private final Handler mMeterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String who = CMI.meterNames[meterType] + "-" + meterPort;
        	switch (msg.what) {
        	case 1:		// connection state change
        		cmiLog("M STATE CHANGE: " + msg.arg1);
        		Log.d(who,"M STATE CHANGE: " + msg.arg1);
        		switch (msg.arg1) {
        		case Comm.STATE_CONNECTING:
        			Rec.log(who,"CONNECTING...");
        			break;
        		case Comm.STATE_CONNECTED:
        			// The link is up but CMI has not yet confirmed the meter; cmiEvent
        			// METER_CONNECTED moves the state on.
        			meterCommState = "#ffff88";
        			Rec.log(who,"CONNECTED");
        			Notify("Connected to " + meterPort,Peripherals.CHANNEL_METER,3);
        			cmi.MeterComm(true);
        			break;
        		case Comm.STATE_IDLE:
        		case Comm.STATE_LISTEN:
        			// This check makes repeated idle or listen messages report the disconnection
        			// only once.
        			if (!meterCommState.contains("#ff8888")) {
        				meterCommState = "#ff8888";
        				Rec.log(who,"DISCONNECTED");
        				Notify("Disconnected from " + CMI.meterNames[meterType],Peripherals.CHANNEL_METER,2);
        				cmi.MeterComm(false);
        			}
        			break;
        		}
        		break;
        	case 2:		// data read from the meter
        		byte[] readBuf1 = (byte[]) msg.obj;
        		// Only the first arg1 bytes are valid. Only their count is logged, as they may hold
        		// card data; CMI gets the raw buffer.
        		cmiLog("M READ[" + msg.arg1 + "]");
        		cmi.meterRead(readBuf1,msg.arg1);
        		break;
        	case 5:		// toast message
        		String toast = msg.getData().getString("toast");
        		Notify(toast,Peripherals.CHANNEL_METER,-1);
        		break;
        	}
        }
    };

	/**
	 * Uses the same message codes as mMeterHandler.
	 */
	private final Handler mPrinterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
	        String who = CMI.printerNames[printerType] + "-" + printerPort;
	        switch (msg.what) {
	        case 1:		// connection state change
	        	cmiLog("P STATE CHANGE: " + msg.arg1);
	        	switch (msg.arg1) {
	        	case Comm.STATE_CONNECTING:
	        		Rec.log(who,"CONNECTING...");
	        		break;
	        	case Comm.STATE_CONNECTED:
	        		printerCommState = "#ffff88";
	        		Notify("Connected to " + printerPort,Peripherals.CHANNEL_PRINTER,msg.arg1);
	        		Rec.log(who,"CONNECTED");
	        		cmi.printerConnectionState(true);
	        		break;
	        	case Comm.STATE_IDLE:
	        	case Comm.STATE_LISTEN:
	        		// Unlike the meter handler, CMI is told on every idle or listen message, while
	        		// the notice and log entry still appear only on a change.
	        		cmi.printerConnectionState(false);
	        		if (!printerCommState.contains("#ff8888")) {
	        			printerCommState = "#ff8888";
	        			Notify("Disconnected from " + CMI.printerNames[printerType],Peripherals.CHANNEL_PRINTER,msg.arg1);
	        			Rec.log(who,"DISCONNECTED");
	        		}
	        		break;
	        	}
	        	break;
	        case 2:		// data read from the printer
	        	byte[] readBuf1 = (byte[]) msg.obj;
	        	cmiLog("P READ[" + msg.arg1 + "]");
	        	cmi.printerRead(readBuf1,msg.arg1);
	        	break;
	        case 5:		// toast message
	        	String toast = msg.getData().getString("toast");
	        	Notify(toast,Peripherals.CHANNEL_PRINTER,-1);
	        	break;
	        }
        }
	};

	/**
	 * Disconnecting first resets the state string and closes CMI's meter side; the kept Comm then
	 * reconnects to the new port.
	 */
	public void meterReInit(int type, String device, String port, long portid) {
		meterDisconnect();
		meterConnect(type, device, port, portid);
	}

	public void printerReInit(int type, String device, String port, long portid) {
		printerDisconnect();
		printerConnect(type, device, port, portid);
	}

	/**
	 * Closes both sides whether or not they were opened; each disconnect checks for a null Comm.
	 */
	public void close() {
		meterDisconnect();
		printerDisconnect();
	}

	public void meterEnable(boolean on) {
		if (on)
			cmi.enableMeter();
		else
			cmi.disableMeter();
	}

	/**
	 * Stamps lastRequest before asking, so waitingForFareInfo returns true until a report arrives
	 * or 30 seconds pass.
	 */
	public void meterFareRequest() {
		lastRequest = SystemClock.uptimeMillis();
		cmi.requestTripDetails();
	}

	/**
	 * Returns CMI's own meter state, not the meterState field that events set.
	 */
	public int meterStatus() {
		return cmi.getMeterState();
	}

	public void meterState(String state) {
		meterCommState = state;
	}

	public void meterStatsRequest() {
		cmi.requestMeterStats(false);
	}

	public void meterStatsClear() {
	}
	
	public String meterVersion() {
		return null;
	}

	public String printerVersion() {
		return null;
	}

	/**
	 * Zeroes the cached values but keeps the objects, so the getters still return non-null;
	 * clearMeterData nulls them instead.
	 */
	public void meterFareClear() {
		if (trip != null) {
			trip.extras = 0;
			trip.fare = trip.paidDist = trip.rate = trip.surCharges = trip.tax = 0;
		}
		if (fareUpdate != null) {
			fareUpdate.extras = fareUpdate.fare = fareUpdate.rate = 0;
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException on empty or non-numeric text. Fields already
	 * set stay changed, but fareUpdate and lastReport are left alone. Example: fare1 "1200" and
	 * fare2 "350" give a fare of 1550.
	 */
	public void	meterFareResponse(String pulsePresent, String pulseRate1, String fare1, String paidDist1, String pulseRate2, String fare2, String paidDist2, String extras, String surCharges, String tax) {
		if (trip == null)
			trip = new CmiInterface.TripData();
		
		trip.extras = Integer.parseInt(extras);
		trip.fare = Integer.parseInt(fare1) + Integer.parseInt(fare2);
		trip.paidDist = Integer.parseInt(paidDist1) + Integer.parseInt(paidDist2);
		// Any '0' character in pulsePresent selects pulseRate1 as the rate.
		trip.rate = pulsePresent.contains("0") ?Integer.parseInt(pulseRate1): Integer.parseInt(pulseRate2);
		trip.surCharges = Integer.parseInt(surCharges);
		trip.tax = Integer.parseInt(tax);
		
		// fareUpdate mirrors the new trip's extras, fare and rate.
		if (fareUpdate == null)
			fareUpdate = new CmiInterface.FareUpdateData();
		fareUpdate.extras = trip.extras;
		fareUpdate.fare = trip.fare;
		fareUpdate.rate = trip.rate;
		// Stamping lastReport ends any pending request in waitingForFareInfo.
		lastReport = SystemClock.uptimeMillis();
	}

	/**
	 * Parses like meterFareResponse, so a bad number leaves the fields set before it changed.
	 * totalSurcharges is not set here.
	 */
	public void	meterStatsResponse(String totalFares, String totalTax, String totalTrips, String totalExtras, String totalPaidDistance, String totalDistance) {
		if (stats == null)
			stats = new CmiInterface.StatsData();

		stats.totalTrips = Integer.parseInt(totalTrips);
		stats.totalFares = Integer.parseInt(totalFares);
		stats.totalExtras= Integer.parseInt(totalExtras);
		stats.totalDistance = Integer.parseInt(totalDistance);
		stats.totalPaidDistance = Integer.parseInt(totalPaidDistance);
		stats.totalTax = Integer.parseInt(totalTax);
	}

	public TripData getMeterTrip() {
		return trip;
	}

	public StatsData getMeterStats() {
		return stats;
	}

	public FareUpdateData getFareUpdate() {
		return fareUpdate;
	}

	/**
	 * Stats are kept.
	 */
	public void clearMeterData() {
		fareUpdate = null;
		trip = null;
		swipe = null;
	}

	public SwipeData getSwipe() {
		return swipe;
	}

	/**
	 * Pass true to also have CMI cancel the swipe in progress; the cached swipe is dropped either
	 * way.
	 */
	public void clearSwipe(boolean cancelSwipe) {
		if (cancelSwipe) cmi.cancelCardSwipe();
		swipe = null;
	}

	/**
	 * Example: a request at 100000 ms with no later report gives true at 120000 (20000 < 30000)
	 * and false at 131000. A report stamped after the request makes it false at once.
	 */
	public boolean waitingForFareInfo() {
		return (lastReport < lastRequest && SystemClock.uptimeMillis() - lastRequest < 30000);
	}

	/**
	 * Setting lastReport equal to lastRequest fails the strict less-than test, which ends the
	 * wait.
	 */
	public void clearRequestTime() {
		lastReport = lastRequest;
	}

	/**
	 * Called from cmiEvent; PrevMeterState keeps the state being replaced.
	 */
	public void MeterState(int state) {
		PrevMeterState = meterState;
		meterState = state;
	}

	/**
	 * Hired, time off and time on count as on; idle, disabled and unknown do not.
	 */
	public boolean isMeterOn() {
		return meterState == METER_STATE_HIRED || meterState == METER_STATE_TIMEOFF || meterState == METER_STATE_TIME_ON;
	}

	/**
	 * Only a status of 1 counts as valid. Source and EncryptKey are not copied.
	 */
	public void setSwipe(CMI_SWIPE_DATA data) {
		swipe = new SwipeData();
		swipe.swipeType = data.Type;
		swipe.track1Valid = (data.Track1Status == 1) ? true : false;
		swipe.track1Data = data.Track1;
		swipe.track2Valid = (data.Track2Status == 1) ? true : false;
		swipe.track2Data = data.Track2;
	}
}
