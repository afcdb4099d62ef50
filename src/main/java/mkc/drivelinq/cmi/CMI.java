/*
 * Connects a parent CmiInterface to at most one taxi meter driver and one printer driver at a
 * time. openMeter and openPrinter pick a driver class from a type constant. Raw bytes from the
 * parent go to the open driver through meterRead and printerRead, and the drivers' writes go back
 * to the parent. Drivers report status through the protected callbacks, which cache connection,
 * meter and enable state and send the parent a cmiEvent. The close methods reset that state so
 * another device can be opened.
 */
package mkc.drivelinq.cmi;

import android.util.Log;

public class CMI {
    /**
     * The values 0 to 19 line up by position with the 20 entries of meterNames and meterBTSupport,
     * so METER_TYPE_PULSAR_3x80 = 19 matches "Pulsar 3x80".
     */
    public final static int METER_TYPE_NONE = 0;
    public final static int METER_TYPE_CENTRODYNE_S620 = 1;
    public final static int METER_TYPE_PULSAR_2030R = 2;
    public final static int METER_TYPE_CENTRODYNE_S700 = 3;
    public final static int METER_TYPE_CENTRODYNE_S610 = 4;
    public final static int METER_TYPE_CYGNUS_MR400 = 5;
    public final static int METER_TYPE_CYGNUS_MR500 = 6;
    public final static int METER_TYPE_TAXSIM = 7;
    public final static int METER_TYPE_TAXSIM_RS232 = 8;
    public final static int METER_TYPE_CYGNUS_MR400_RS232 = 9;
    public final static int METER_TYPE_RECORD = 10;
    public final static int METER_TYPE_VERIFONE_TAXITRONIC = 11;
    public final static int METER_TYPE_COMCAB = 12;
    public final static int METER_TYPE_GLEIKI_OLD = 13;
    public final static int METER_TYPE_GLEIKI = 14;
    public final static int METER_TYPE_MK = 15;
    public final static int METER_TYPE_FAKE = 16;
    public final static int METER_TYPE_NGP = 17;
    public final static int METER_TYPE_CURB = 18;
    public final static int METER_TYPE_PULSAR_3x80 = 19;

	/**
	 * The values 0 to 12 line up by position with the 13 entries of printerNames.
	 */
	public final static int PRINTER_TYPE_NONE = 0;
	public final static int PRINTER_TYPE_S160 = 1;
	public final static int PRINTER_TYPE_PORTI_SC30 = 2;
	public final static int PRINTER_TYPE_PORTI_PC40 = 3;
	public final static int PRINTER_TYPE_MOBILE_PRO = 4;
	public final static int PRINTER_TYPE_CYGNUS_PT74 = 5;
	public final static int PRINTER_TYPE_WAYFARER = 6;
	public final static int PRINTER_TYPE_SPRINT = 7;
	public final static int PRINTER_TYPE_BLUEBAMBOO = 8;
	public final static int PRINTER_TYPE_PORTI_KT40 = 9;
    public final static int PRINTER_TYPE_PORTI_NEXT = 10;
	public final static int PRINTER_TYPE_EPSON = 11;
	public final static int PRINTER_TYPE_RONGTA = 12;

	public final static String [] meterNames = {"No Meter", "Centrodyne S620", "Pulsar 2030R", "Centrodyne S700", "Centrodyne S610",
                                                "Cygnus MR400", "Cygnus MR500", "TaxSIM", "TaxSIM RS232", "Cygnus MR400 RS232",
                                                "Record", "Verifone-Taxitronic", "ComCab", "GLEIKI ORIGINAL", "GLEIKI", "MK", "Software", "NGP", "CURB",
                                                "Pulsar 3x80"};
    /**
     * Its 12 entries follow their own order, not the METER_TYPE numbering.
     */
    public final static String [] meterNamesForComms = {"NONE", "DISCRETE", "Pulsar", "Centrodyne", "?", "?","Taxitronic", "Digitax","Software", "Cygnus", "TaxSIM", "Record"};
    /**
     * One flag per meter type: 1 for types 0 to 4 and for type 19, 0 for all the others.
     */
    public final static int[] meterBTSupport =          {  1,        1,          1,           1,          1 ,  0,         0,             0,        0,            0,          0,         0,  0,  0,  0,  0,  0,  0,  0,  1};
	public final static String [] printerNames = {"No Printer", "Centrodyne S160", "PortI SC30", "PortI PC40", "Mobile Pro Plus", "Cygnus PT74", "Wayfarer", "s print-S", "Blue Bamboo", "Porti KT40", "Next", "Epson", "Rongta"};

    private Meter mtr = null;
    private int meterType = METER_TYPE_NONE;
    private int meterConState = CmiInterface.METER_DISCONNECTED;
    private int meterState = CmiInterface.METER_OFF;
    /**
     * Zero means the meter has reported no print width, so print() and getPrinterWidth() ignore
     * it.
     */
    private int meterPrintWidth = 0;
    private boolean meterEnabled = true;

    private Printer ptr = null;
    private int printerType = PRINTER_TYPE_NONE;
    private int printerConState = CmiInterface.PRINTER_DISCONNECTED;
    private int printerPrintWidth = 0;

	/**
	 * ASCII escape character; each TAG_ string below is this character followed by one letter,
	 * embedded in text passed to print().
	 */
	private static final char ESC = 0x1b;

	public static final String TAG_NORMAL =        ESC+"N";
	public static final String TAG_BOLD =          ESC+"B";
	public static final String TAG_ITALIC =        ESC+"I";
	public static final String TAG_INVERSE_ON =    ESC+"R";
	public static final String TAG_INVERSE_OFF =   ESC+"F";
	public static final String TAG_DOUBLE_NONE =   ESC+"S";
	public static final String TAG_DOUBLE_BOTH =   ESC+"D";
	public static final String TAG_DOUBLE_WIDTH =  ESC+"W";
	public static final String TAG_DOUBLE_HEIGHT = ESC+"H";
	public static final String TAG_UNDERLINE =     ESC+"U";

    /**
     * Each nonzero value below is a single distinct bit, for example 4 | 128 = 132 keeps both
     * CMI_STATS_REQ_TRIP and CMI_STATS_METER_ON recoverable.
     */
    public static final int CMI_STATS_REQ_DEF = 0;
    public static final int CMI_STATS_REQ_GEN = 1;
    public static final int CMI_STATS_REQ_FORM = 2;
    public static final int CMI_STATS_REQ_TRIP = 4;

    public static final int CMI_STATS_REQ_SHIFT_START = 16;
    public static final int CMI_STATS_REQ_SHIFT_END = 32;
    public static final int CMI_STATS_ACCEPT = 64;
    public static final int CMI_STATS_METER_ON = 128;
    public static final int CMI_STATS_METER_OFF = 256;



	/**
	 * Every event, device write and log line leaves this class through the parent, so a null
	 * parent makes the first such call throw NullPointerException.
	 */
	private CmiInterface cmiParent = null;

	public CMI(CmiInterface parent) {
		cmiParent = parent;
	}

	/**
	 * Returns false without changes if a meter is already open. Five types share the
	 * CentrodyneS620 driver, and any type without a case returns false with no driver created.
	 */
	public boolean openMeter(int type) {
		if(mtr != null)
			return false;
		meterType = type;
		switch(type) {
			case METER_TYPE_CENTRODYNE_S620:
			case METER_TYPE_CENTRODYNE_S700:
			case METER_TYPE_CENTRODYNE_S610:
            case METER_TYPE_RECORD:
			case METER_TYPE_VERIFONE_TAXITRONIC:
				mtr = new CentrodyneS620(this);
				break;
			case METER_TYPE_PULSAR_2030R:
				mtr = new Pulsar(this);
				break;
			case METER_TYPE_PULSAR_3x80:
                Log.d("CMI", "Pulsar3x80");
                mtr = new Pulsar3x80(this);
                break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Clears the cached state back to its initial values without sending events, so the next
	 * openMeter starts disconnected, off and enabled.
	 */
	public void closeMeter() {
		if(mtr != null) {
			mtr.close();
			mtr = null;
			meterType = METER_TYPE_NONE;
			meterConState = CmiInterface.METER_DISCONNECTED;
			meterState = CmiInterface.METER_OFF;
			meterPrintWidth = 0;
			meterEnabled = true;
		}
	}

	/**
	 * SC30 and PC40 share one driver; printer types with no case return false and leave ptr null.
	 */
	public boolean openPrinter(int type) {
		if(ptr != null)
			return false;
		printerType = type;
		switch(type) {
			case PRINTER_TYPE_S160:
				ptr = new CentrodyneS160(this);
				break;
            case PRINTER_TYPE_PORTI_SC30:
            case PRINTER_TYPE_PORTI_PC40:
                ptr = new PortiSC30(this);
                break;
            case PRINTER_TYPE_MOBILE_PRO:
                ptr = new Fti(this);
                break;
			case PRINTER_TYPE_BLUEBAMBOO:
				ptr = new BlueBamboo(this);
				break;
            case PRINTER_TYPE_EPSON:
                ptr = new Epson(this);
                break;
			case PRINTER_TYPE_RONGTA:
				ptr = new Rongta(this);
				break;
			default:
				return false;
		}
		return true;
	}

	public void closePrinter() {
		if(ptr != null) {
			ptr.close();
			ptr = null;
			printerType = PRINTER_TYPE_NONE;
			printerConState = CmiInterface.PRINTER_DISCONNECTED;
			printerPrintWidth = 0;
		}
	}

	/**
	 * Drivers log through here so their messages reach the parent.
	 */
	protected void cmiLog(String msg) {
		cmiParent.cmiLog(msg);
	}

	/**
	 * Bytes received for the meter are passed to the driver; they are dropped when no meter is
	 * open.
	 */
	public void meterRead(byte[] data, int max) {
		if(mtr != null)
			mtr.meterRead(data, max);
	}

	/**
	 * Drivers send meter bytes through the parent; its result is returned unchanged.
	 */
	protected boolean meterWrite(byte[] buf) {
		return cmiParent.meterWrite(buf);
	}

	public void printerConnectionState(boolean state) {
		if(ptr != null)
			ptr.printerConnectionState(state);
	}

	public void printerRead(byte[] data, int max) {
		if(ptr != null)
			ptr.printerRead(data, max);
	}

	protected boolean printerWrite(byte[] buf) {
		return cmiParent.printerWrite(buf);
	}

    protected boolean hasCardSwipe() {
        boolean hasCS = false;

        // This is true when either the printer or the meter supports swiping, matching
        // activateCardSwipe.
        if(ptr != null)
            hasCS = ptr.hasCardSwipe();

        // The || short-circuits, so the meter is not asked when the printer already supports
        // swiping.
        if(mtr != null)
            hasCS = hasCS || mtr.hasCardSwipe();

        return hasCS;
    }

    /**
     * The meter is checked first, so when both devices support swiping the meter handles it, and
     * its result is returned without trying the printer.
     */
    public boolean activateCardSwipe(int swipeTimeout) {
        if(mtr != null) {
            if(mtr.hasCardSwipe())
                return mtr.activateCardSwipe(swipeTimeout);
        }

        if(ptr != null) {
            if(ptr.hasCardSwipe())
                return ptr.activateCardSwipe(swipeTimeout);
        }

        return false;
    }

    /**
     * Only the printer is asked to cancel; with no printer open this returns false.
     */
    public boolean cancelCardSwipe() {
        if(ptr != null)
            return ptr.cancelCardSwipe();
        return false;
    }

    /**
     * The swipe result code becomes swipeType, and the tracks are copied into one SwipeData sent
     * as SWIPE_DATA.
     */
    protected void swipeData(int result, boolean track1Valid, String track1Data,
                             boolean track2Valid, String track2Data,
                             boolean track3Valid, String track3Data) {
        CmiInterface.SwipeData swipeData = new CmiInterface.SwipeData();
        swipeData.swipeType = result;
        swipeData.track1Valid = track1Valid;
        swipeData.track1Data = track1Data;
        swipeData.track2Valid = track2Valid;
        swipeData.track2Data = track2Data;
        swipeData.track3Valid = track3Valid;
        swipeData.track3Data = track3Data;
        cmiParent.cmiEvent(CmiInterface.SWIPE_DATA, swipeData);
    }

    protected void swipeTimeOut() {
        cmiParent.cmiEvent(CmiInterface.SWIPE_TIME_OUT, null);
    }

	/**
	 * Returns the cached state kept by meterOn, meterOff and meterTimeOff; the device is not
	 * queried.
	 */
	public int getMeterState() {
		return meterState;
	}

	// The meter state value doubles as the event code reported to the parent
	public void requestMeterState() {
		cmiParent.cmiEvent(meterState, null);
	}

	/**
	 * A nonzero printer width wins over the meter's: meter 32 and printer 48 gives 48, printer 0
	 * gives 32, and both 0 gives 0.
	 */
	public int getPrinterWidth() {
		int printerWidth = 0;
		if(meterPrintWidth != 0)
			printerWidth = meterPrintWidth;
		if(printerPrintWidth != 0)
			printerWidth = printerPrintWidth;
		return printerWidth;
	}

	/**
	 * The cached meterEnabled flag is not changed here; it changes only through the meterEnabled
	 * and meterDisabled callbacks.
	 */
	public boolean enableMeter() {
		if(mtr == null)
			return false;
		return mtr.enableMeter();
	}

	public boolean disableMeter() {
		if(mtr == null)
			return false;
		return mtr.disableMeter();
	}

	public boolean requestTripDetails() {
		if(mtr == null)
			return false;
		return mtr.requestTripDetails();
	}

	/**
	 * Asks the driver for the meter state, unlike requestMeterState, which resends the cached
	 * value.
	 */
	public boolean checkMeter() {
		if(mtr == null)
			return false;
		return mtr.requestMeterState();
	}

	public boolean requestMeterStats(boolean request) {
		if(mtr == null)
			return false;
		return mtr.requestMeterStats(request);
	}

    /**
     * The printer is used only once it has reported a nonzero width, otherwise the meter under the
     * same rule; if neither qualifies nothing is printed and false is returned.
     */
    public boolean print(String data, boolean use_both_commands) {
        boolean result = false;

        if((ptr != null) && (printerPrintWidth != 0))
            result = ptr.print(data, use_both_commands);
        else if((mtr != null) && (meterPrintWidth != 0))
            result = mtr.print(data, use_both_commands);
        return result;
    }

	/**
	 * Sends PRINTER_DONE with no payload.
	 */
	protected void printDone() {
		cmiParent.cmiEvent(CmiInterface.PRINTER_DONE, null);
	}

	/**
	 * The connection callbacks send an event only on a real change, so repeated reports of the
	 * same state are silent.
	 */
	protected void meterConnected() {
		if(meterConState == CmiInterface.METER_DISCONNECTED) {
			meterConState = CmiInterface.METER_CONNECTED;
			cmiParent.cmiEvent(CmiInterface.METER_CONNECTED, null);
		}
	}

	protected void meterDisconnected() {
		if(meterConState == CmiInterface.METER_CONNECTED) {
			meterConState = CmiInterface.METER_DISCONNECTED;
			cmiParent.cmiEvent(CmiInterface.METER_DISCONNECTED, null);
		}
	}

	protected void printerConnected() {
		if(printerConState == CmiInterface.PRINTER_DISCONNECTED) {
			printerConState = CmiInterface.PRINTER_CONNECTED;
			cmiParent.cmiEvent(CmiInterface.PRINTER_CONNECTED, null);
		}
	}

	protected void printerDisconnected() {
		if(printerConState == CmiInterface.PRINTER_CONNECTED) {
			printerConState = CmiInterface.PRINTER_DISCONNECTED;
			cmiParent.cmiEvent(CmiInterface.PRINTER_DISCONNECTED, null);
		}
	}

	/**
	 * Holds no state, so every call sends its own METER_FAULT event.
	 */
	protected void meterFault(int faultType) {
		CmiInterface.MeterFault meterFault = new CmiInterface.MeterFault();
		meterFault.type = faultType;
		cmiParent.cmiEvent(CmiInterface.METER_FAULT, meterFault);
	}

	protected void printerFault(int faultType) {
		CmiInterface.PrinterFault printerFault = new CmiInterface.PrinterFault();
		printerFault.type = faultType;
		cmiParent.cmiEvent(CmiInterface.PRINTER_FAULT, printerFault);
	}

	/**
	 * From OFF this sends METER_ON, from TIME_OFF it sends METER_TIME_ON, and when already ON it
	 * sends nothing; the state becomes ON in all cases.
	 */
	protected void meterOn() {
		if(meterState == CmiInterface.METER_OFF)
			cmiParent.cmiEvent(CmiInterface.METER_ON, null);
		else if(meterState == CmiInterface.METER_TIME_OFF)
			cmiParent.cmiEvent(CmiInterface.METER_TIME_ON, null);
		meterState = CmiInterface.METER_ON;
	}

	/**
	 * An event goes out only when leaving ON or TIME_OFF; a repeated off stays silent.
	 */
	protected void meterOff() {
		if(meterState == CmiInterface.METER_ON || meterState == CmiInterface.METER_TIME_OFF)
			cmiParent.cmiEvent(CmiInterface.METER_OFF, null);
		meterState = CmiInterface.METER_OFF;
	}

	/**
	 * Time-off is accepted only while ON, so from OFF it neither changes state nor sends an event.
	 */
	protected void meterTimeOff() {
		if(meterState == CmiInterface.METER_ON) {
			meterState = CmiInterface.METER_TIME_OFF;
			cmiParent.cmiEvent(CmiInterface.METER_TIME_OFF, null);
		}
	}

	/**
	 * The flag starts true and closeMeter resets it to true, so an enable report is silent until a
	 * disable has been seen.
	 */
	protected void meterEnabled() {
		if(meterEnabled == false) {
			meterEnabled = true;
			cmiParent.cmiEvent(CmiInterface.METER_ENABLED, null);
		}
	}

	protected void meterDisabled() {
		if(meterEnabled == true) {
			meterEnabled = false;
			cmiParent.cmiEvent(CmiInterface.METER_DISABLED, null);
		}
	}

	/**
	 * Only prints to standard output; the parent gets no event for a rate change.
	 */
	protected void meterRate(int rateNumber) {
		System.out.println("Meter Rate "+rateNumber);
	}

	/**
	 * Meter fields are renamed for the parent: tip goes to extras, toll to tax and wating to
	 * surCharges.
	 */
	protected void meterTripData(int incRate, int fare, int tip, int toll, int wating, int paid_distance) {
		CmiInterface.TripData tripData = new CmiInterface.TripData();
		tripData.rate = incRate;
		tripData.fare = fare;
		tripData.extras = tip;
		tripData.tax = toll;
		tripData.surCharges = wating;
		tripData.paidDist = paid_distance;

		cmiParent.cmiEvent(CmiInterface.METER_TRIP_DATA, tripData);
	}

	/**
	 * Same renaming as trip data: totalToll goes to totalTax and totalSurcharge to
	 * totalSurcharges.
	 */
	protected void meterStatsData(int trips, int shiftTotalFares, int totalExtras, int totalToll, int totalSurcharge,
                                  int totalPaidDistance, int totalDistance)  {
		CmiInterface.StatsData statsData = new CmiInterface.StatsData();
		statsData.totalTrips = trips;
		statsData.totalFares = shiftTotalFares;
		statsData.totalExtras = totalExtras;
		statsData.totalTax = totalToll;
		statsData.totalSurcharges = totalSurcharge;
		statsData.totalPaidDistance = totalPaidDistance;
        statsData.totalDistance = totalDistance;
		cmiParent.cmiEvent(CmiInterface.METER_STATS_DATA, statsData);
	}

	protected void meterFareUpdate(int rate, int fare, int extras) {
		CmiInterface.FareUpdateData fareData = new CmiInterface.FareUpdateData();
		fareData.rate = rate;
		fareData.fare = fare;
		fareData.extras = extras;
		cmiParent.cmiEvent(CmiInterface.METER_FARE_UPDATE, fareData);
	}

	/**
	 * Stores the width that makes the meter eligible for print(); it is logged only when it
	 * changes.
	 */
	protected void meterPrintWidth(int width) {
		if(meterPrintWidth != width) {
			System.out.println("Meter Print Width: "+width);
			meterPrintWidth = width;
		}
	}

	protected void printerPrintWidth(int width) {
		if(printerPrintWidth != width) {
			System.out.println("Printer Print Width: "+width);
			printerPrintWidth = width;
		}
	}

	/**
	 * Forwards the flag to the driver's Comm method; it is ignored when no meter is open.
	 */
	public void MeterComm(boolean b) {
		if(mtr == null)
			return;
		mtr.Comm(b);
	}

    public void pinpadState(int state) {

    }

}
