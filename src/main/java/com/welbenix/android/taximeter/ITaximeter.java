/*
 * Wraps a remote taximeter service reached through Android service binding. The constructor
 * registers a broadcast receiver and binds the service. When the connection callback fires, it
 * sends the stored license key, starts the meter app or loads the preset rates, applies the stored
 * meter flags and starts a background monitor thread. The public accessors check that the service
 * handle is non-null, forward one call, and log failures instead of rethrowing them, returning
 * defaults such as false, 0, an empty string or "N/A". The monitor thread calls check() every few
 * seconds to drive the GREEN/YELLOW/RED status colour, and meter broadcasts refresh readiness and
 * OBD speed, then post a change notification to the parent.
 */
package com.welbenix.android.taximeter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.welbenix.android.taximeter.api.Total;
import com.welbenix.android.taximeter.api.TotalArray;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.R;
import mkc.drivelinq.config.Rate;
import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds state shared with the owner: the totals, the parsed rate list, the current rate, and the
 * readiness and OBD fields updated from broadcasts. Methods that need the service return their
 * defaults while mTaximeterService is null, which covers both before connection and after a
 * disconnect.
 */
public class ITaximeter{
	private static final String TAG = "ITaximeter";
	/**
	 * Monitor state, holding one of the THREAD_STATE_* values. It starts at -1 before any monitor
	 * runs and is written by the monitor thread, the pause/resume/close calls and startMonitor.
	 */
	private int iState = -1;
	/**
	 * Counts check() calls. It is reset to 0 once it exceeds 3, so the restart steps in the RED
	 * branch can only run on the fourth call of each cycle.
	 */
	private long iStateCount = 0;
	/**
	 * Opaque ARGB colours used as the status indicator; only GREEN changes the status flag in
	 * setColor.
	 */
	static final int GREEN = 0xff00ff00;
	static final int RED = 0xffff0000;
	static final int YELLOW = 0xffffff00;
	/**
	 * Starts RED, so the first check() that finds the meter not ready goes through the RED branch
	 * before settling on YELLOW.
	 */
	private int currentColor = RED;

	public String Preset = "";
	public Rate CurrentRate = null;
	public String LastError = "";

	/**
	 * Sums of the service's system totals, added together across all currencies; dumpSystemTotals
	 * fills it from scratch on each call.
	 */
	public class Totals
	{
		public int Hires;
		public double Extras;
		public double Fares;
		public double Taxes;
		public double Total;
		public double Discounts;
		public double Tips;
		public double Distance;
		public double Time;
		public String CurrencyCode;
		/**
		 * ExtrasCount is not cleared by reset(), so it survives totals refreshes. It is persisted
		 * separately under METER_SET_EXTRAS_COUNT.
		 */
		public long ExtrasCount = 0;

		public Totals()
		{
			reset();
		}
		
		public void reset()
		{
			Hires = 0;
			// Starts as a single space; dumpSystemTotals appends each fares currency followed by a
			// space, e.g. " EUR USD ".
			CurrencyCode = " ";
		    Extras = 0.0;
		    Fares = 0.0;
		    Taxes = 0.0;
		    Total = 0.0;
		    Discounts = 0.0;
		    Tips = 0.0;
		    Distance = 0.0;
		    Time = 0.0;
	    }
	}		
	public Totals totals = new Totals ();
	
	public ArrayList<Rate> Rates;
	
	/**
	 * Owner object that supplies settings, status flags, notifications and the Context calls
	 * (register, bind, start activity). It is set once in the constructor and must be non-null
	 * before open() runs.
	 */
	private web mParent = null;
	
	private Thread mThread = null;
	private Object mObjLock = new Object();
	private long iStateTime;
	/**
	 * States for the monitor loop; the loop ends when iState becomes THREAD_STATE_EXIT.
	 */
	static final int THREAD_STATE_INIT = 0x00;
	static final int THREAD_STATE_RUNNING = 0x01;
	static final int THREAD_STATE_PAUSED = 0x02;
	static final int THREAD_STATE_RESTART = 0x03;
	static final int THREAD_STATE_EXIT = 0x04;
	/**
	 * Milliseconds between checks in normal operation; RESTART_TIMEOUT is the shorter wait that
	 * applies while the state is THREAD_STATE_RESTART.
	 */
	static final int CHECK_TIMEOUT = 5000;
	static final int RESTART_TIMEOUT = 1000;
	
	/**
	 * Used only to build the monitor thread's name.
	 */
	private int iProcId = 1;
	
	/**
	 * Bit masks tested against the service's getSubstate() value; each cleared bit adds one
	 * message in getSubstateDescription.
	 */
	public static final int SUBSTATE_PRESETS_LOADED = 0x01;
	public static final int SUBSTATE_LICENSE_CHECK_COMPLETE = 0x02;
	public static final int SUBSTATE_API_BOUND = 0x04;
	public static final int SUBSTATE_GPS_READY = 0x08;
	public static final int SUBSTATE_PROMODE_READY = 0x10;
	public static final int SUBSTATE_NOT_SUSPENDED = 0x20;
	public static final int SUBSTATE_NOT_IN_ERROR = 0x40;
	
	/**
	 * Settings key for the persisted extras count; the constructor reads it and ExtrasUpdate
	 * writes it.
	 */
	public static final String METER_SET_EXTRAS_COUNT = "meter_extras_count";

	public boolean isProMode = false;
	/**
	 * Set from each meter broadcast. This is separate from the isMeterReady() method, which
	 * queries the service directly.
	 */
	public boolean isMeterReady = false;
	/**
	 * Holds -1 until a broadcast arrives, and again whenever a broadcast lacks the obd_speed
	 * extra.
	 */
	public double OBDSpeed = -1;
	public boolean OBDEnabled = false;
	
	/**
	 * Asks the service to add fDelta to the extras amount. Only if the service accepts does the
	 * local count change, by exactly one per call whatever the size of the delta. A zero or
	 * negative delta decrements the count, clamped at 0: a count of 0 with fDelta -1.5 goes to -1,
	 * then back to 0. The new count is then persisted.
	 */
	public boolean ExtrasUpdate(double fDelta)
	{
		boolean bRC = false;
		if ( mTaximeterService != null)
		{
			try
			{
				bRC = mTaximeterService.incExtras(fDelta);
				if(bRC)
				{
					if(fDelta > 0) {
						totals.ExtrasCount++;
					} else {
						totals.ExtrasCount--;
						if(totals.ExtrasCount < 0) {
							totals.ExtrasCount = 0;
						}
					}
					mParent.set.setMeterInfoLong(METER_SET_EXTRAS_COUNT, totals.ExtrasCount);
				}

			}
			catch(Exception e)
			{
				Log.e(TAG, "ExtrasUpdate Exception", e);
				bRC = false;
			}
		}
		return bRC;

	}
	
	/**
	 * Applies each flag bit in both directions, so a cleared bit actively unsilences, enables or
	 * unlocks. Bit 0x01 is not examined here; onServiceConnected calls this only when that bit is
	 * set. An exception in one step skips all the later steps.
	 */
	public void setFlags(long flags)
	{
		if ( mTaximeterService != null)
		{
			final long lFlagSilent = 0x02;
			final long lFlagReadOnly = 0x04;
			final long lFlagOBDDisabled = 0x08;
			final long lFlagRoofLightDisabled = 0x10;
			final long lFlagSettingsLock = 0x20;
			try
			{
				if((flags & lFlagSilent) == lFlagSilent){
					Log.d(TAG, "setSilenced:true now Enabled:" + mTaximeterService.setSilenced(true));
				} else {
					Log.d(TAG, "setSilenced:false now Enabled:" + mTaximeterService.setSilenced(false));
				}
				if((flags & lFlagReadOnly) == lFlagReadOnly){
					Log.d(TAG, "setMeterReadOnly now Enabled:" + mTaximeterService.setMeterReadOnly());
				} else {
					Log.d(TAG, "setMeterUpdateable now Enabled:" + mTaximeterService.setMeterUpdateable());
				}
				if((flags & lFlagOBDDisabled) == lFlagOBDDisabled){
					Log.d(TAG, "disableOBD now Enabled:" + mTaximeterService.disableOBD());
				} else {
					mTaximeterService.enableOBD();
					Log.d(TAG, "enableOBD now Enabled:" + mTaximeterService.isOBDEnabled());
				}
				if((flags & lFlagRoofLightDisabled) == lFlagRoofLightDisabled){
					mTaximeterService.disableRoofLight();
					Log.d(TAG, "disableRoofLight now Enabled:" + isRLCEnabled());
				} else {
					// The logged value is read before enableRoofLight runs, so it shows the state
					// prior to enabling.
					boolean bIsEnabled = isRLCEnabled();
					mTaximeterService.enableRoofLight();
					Log.d(TAG, "enableRoofLight now Enabled:" + bIsEnabled);
				}
				if((flags & lFlagSettingsLock) == lFlagSettingsLock){
					// SettingsLock also locks the preset first, and SettingsUnlock unlocks it, so
					// this flag controls both locks together.
					SettingsLock();
					Log.d(TAG, "SettingsLock now Locked:" + areSettingsLocked());
				} else {
					SettingsUnlock();
					Log.d(TAG, "SettingsUnLock now Unlocked:" + areSettingsLocked());
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "setFlags", e);
			}
		}

	}

    /**
     * Returns false when the service is unbound or the call throws; otherwise it returns the
     * service's own result.
     */
    public boolean backup()
    {
        boolean bRC = false;
        if ( mTaximeterService != null)
        {
            try
            {
                bRC = mTaximeterService.backupPreferences(true);

            }
            catch(Exception e)
            {
                Log.e(TAG, "Backup Exception", e);
            }
        }
        return bRC;

    }

    public boolean restore()
    {
        boolean bRC = false;
        if ( mTaximeterService != null)
        {
            try
            {
                bRC = mTaximeterService.restorePreferences();

            }
            catch(Exception e)
            {
                Log.e(TAG, "Restore Exception", e);
            }
        }
        return bRC;

    }


    /**
     * Forwards the reason string to either suspend or resume; nothing is done while unbound.
     */
    public void suspend(boolean suspend, String reason)
    {
        if ( mTaximeterService != null)
        {
            try
            {
                if(suspend)
                    mTaximeterService.suspend(reason);
                else
                    mTaximeterService.resume(reason);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Suspend Exception", e);
            }
        }
    }

	/**
	 * Returns "N/A" when unbound or when the call throws.
	 */
	public String getSN()
	{
        if ( mTaximeterService != null)
        {
            try
            {
                return mTaximeterService.getSerialNumber();

            }
            catch(Exception e)
            {
                Log.e(TAG, "getSN Exception", e);
            }
        }
        return "N/A";
	}

    public boolean areSettingsLocked()
    {
        boolean bRC = false;
        if ( mTaximeterService != null)
        {
            try
            {
                bRC = mTaximeterService.areSettingsLocked();

            }
            catch(Exception e)
            {
                Log.e(TAG, "areSettingsLocked Exception", e);
            }
        }
        return bRC;
    }
	
    /**
     * Locks the preset before the settings. The result reflects only lockSettings; the lockPreset
     * result is discarded.
     */
    public boolean SettingsLock()
    {
        boolean bRC = false;
        if ( mTaximeterService != null)
        {
            try
            {
                mTaximeterService.lockPreset();
                bRC = mTaximeterService.lockSettings();
            }
            catch(Exception e)
            {
                Log.e(TAG, "lockSettings Exception", e);
            }
        }
        return bRC;
    }

    /**
     * Mirrors SettingsLock: it unlocks the preset first and returns only the unlockSettings
     * result.
     */
    public boolean SettingsUnlock()
    {
        boolean bRC = false;
        if ( mTaximeterService != null)
        {
            try
            {
                mTaximeterService.unlockPreset();
                bRC = mTaximeterService.unlockSettings();
            }
            catch(Exception e)
            {
                Log.e(TAG, "unlockSettings Exception", e);
            }
        }
        return bRC;
    }

    public boolean isPresetLocked()
    {
        boolean bRC = false;
        if ( mTaximeterService != null)
        {
            try
            {
                bRC = mTaximeterService.isPresetLocked();

            }
            catch(Exception e)
            {
                Log.e(TAG, "isPresetLocked Exception", e);
            }
        }
        return bRC;
    }

	/**
	 * Locks only the preset and leaves the settings lock untouched.
	 */
	public boolean PresetLock()
	{
		boolean bRC = false;
		if ( mTaximeterService != null)
		{
			try
			{
				bRC = mTaximeterService.lockPreset();
			}
			catch(Exception e)
			{
				Log.e(TAG, "lockPreset Exception", e);
			}
		}
		return bRC;
	}
	
    public boolean PresetUnlock()
    {
        boolean bRC = false;
        if ( mTaximeterService != null)
        {
            try
            {
                bRC = mTaximeterService.unlockPreset();
            }
            catch(Exception e)
            {
                Log.e(TAG, "unlockPreset Exception", e);
            }
        }
        return bRC;
    }

	/**
	 * Refreshes totals from the service and returns the total fares summed across currencies. It
	 * returns 0.0 when unbound or on failure, and in the failure case totals may already be reset
	 * or partly filled.
	 */
	public double getSystemTotals()
	{
		double dFare = 0.0;
		if ( mTaximeterService != null)
		{
			try
			{
				dumpSystemTotals();
                dFare = totals.Total;
			}
			catch(Exception e)
			{
				Log.e(TAG, "getSystemTotals Exception", e);
			}
		}
		return dFare;

	}

	/**
	 * Clears totals and then adds up every entry of each category regardless of its currency. For
	 * example, fares of 10.00 EUR and 5.00 USD give Fares 15.0 and CurrencyCode " EUR USD ". Only
	 * the fares loop collects currency codes.
	 */
	private void dumpSystemTotals() throws RemoteException
	{
		// The default locale is used only to format the logged amounts.
		Locale lc = Locale.getDefault();
        totals.reset();
		Log.i(TAG, "System Totals -->");	
		Map totalsmap = mTaximeterService.getSystemTotals();
		if(totalsmap != null)
		{
		    TotalArray hires = (TotalArray)totalsmap.get(Total.TOTAL_HIRES);
		    for (Total entry : hires) {
		        // Each hires entry is cast to int before it is added, so any fractional part is
		        // dropped per entry.
		        totals.Hires += (int)entry.total;
		    	Log.i(TAG, "Hires: " + (int)entry.total);
		    }
		    TotalArray extras = (TotalArray)totalsmap.get(Total.TOTAL_EXTRAS);
		    for (Total entry : extras) {
		    	totals.Extras += entry.total;
		    	Log.i(TAG, "Extras (" + entry.currencyCode +"): " + String.format(lc, "%.2f", entry.total));
		    }
		    TotalArray fares = (TotalArray)totalsmap.get(Total.TOTAL_FARES);
		    for (Total entry : fares) {
               totals.Fares += entry.total;
                totals.CurrencyCode += entry.currencyCode + " ";
		        Log.i(TAG, "Fares (" + entry.currencyCode + "): " + String.format(lc, "%.2f", entry.total));
		    }
		    TotalArray taxes = (TotalArray)totalsmap.get(Total.TOTAL_TAXES);
		    for (Total entry : taxes) {
		        totals.Taxes += entry.total;
		    	Log.i(TAG, "Taxes (" + entry.currencyCode +"): " + String.format(lc, "%.2f", entry.total));
		    }
		    TotalArray grandtotals = (TotalArray)totalsmap.get(Total.TOTAL_TOTAL_FARES);
		    for (Total entry : grandtotals) {
		        totals.Total += entry.total;
		    	Log.i(TAG, "Total Fares (" + entry.currencyCode +"): " + String.format(lc, "%.2f", entry.total));
		    }
		    TotalArray discounts = (TotalArray)totalsmap.get(Total.TOTAL_DISCOUNTS);
		    for (Total entry : discounts) {
		        totals.Discounts += entry.total;
		    	Log.i(TAG, "Discounts (" + entry.currencyCode +"): " + String.format(lc, "%.2f", entry.total));
		    }
		    TotalArray tips = (TotalArray)totalsmap.get(Total.TOTAL_TIPS);
		    for (Total entry : tips) {
		        totals.Tips += entry.total;
		    	Log.i(TAG, "Tips (" + entry.currencyCode +"): " + String.format(lc, "%.2f", entry.total));
		    }
		    // Per the log labels, distance totals are in metres and time totals in seconds.
		    TotalArray dist = (TotalArray)totalsmap.get(Total.TOTAL_HIRE_DISTANCE);
		    for (Total entry : dist) {
		        totals.Distance += entry.total;
		    	Log.i(TAG, "Hire Distance (m): " + String.format(lc, "%.2f", entry.total));
		    }
		    TotalArray time = (TotalArray)totalsmap.get(Total.TOTAL_HIRE_TIME);
		    for (Total entry : time) {
		        totals.Time += entry.total;
		    	Log.i(TAG, "Hire Time (s): " + String.format(lc, "%.2f", entry.total));
		    }
		}	
	}
	
	/**
	 * Returns false both when OBD is disabled and when the service is unbound or failing.
	 */
	public boolean isOBDEnabled()
	{
		boolean bRC = false;
		if ( mTaximeterService != null)
		{
			try
			{
				bRC = mTaximeterService.isOBDEnabled();
					
			}
			catch(Exception e)
			{
				Log.e(TAG, "isOBDEnabled Exception", e);
			}
		}
		return bRC;
	}
	public boolean isRLCEnabled()
	{
		boolean bRC = false;
		if ( mTaximeterService != null)
		{
			try
			{
				bRC = mTaximeterService.isRoofLightEnabled();

			}
			catch(Exception e)
			{
				Log.e(TAG, "isRoofLightEnabled Exception", e);
			}
		}
		return bRC;
	}

	/**
	 * Re-reads the preset XML on every call, then builds HTML with the preset name and one table
	 * row per rate. The rate ID is shown in place of the name when the name is empty.
	 */
	public String getRatesDescription()
	{
		String sPreset = "";
		try
		{
			getPresetRates();
			sPreset = "["+Preset+"]<br /><table>";
			for(int i=0;i< Rates.size();i++)
			{
				sPreset += "<tr><td>"+Rates.get(i).ID + "</td><td>" + ((Rates.get(i).Name.length() > 0) ? Rates.get(i).Name : Rates.get(i).ID)+"</td></tr>";
			}
			sPreset += "</table>";
		}
		catch(Exception e)
		{
			Log.e(TAG, "getPreset Exception", e);
		}
		return sPreset;
	}

    /**
     * Loads rates only if they have never been loaded. The option whose ID, as a string, equals
     * iRate is marked selected: iRate "2" selects the rate with ID 2.
     */
    public String getRatesSelection(String iRate)
    {
        String sPreset = "";
        try
        {
            if(Rates == null){
                getPresetRates();
            }
            sPreset = "<select id='rates' onchange='switchRate(this.id);' >";
            for(int i=0;i< Rates.size();i++)
            {
                sPreset += "<option value='"+Rates.get(i).ID + "' "+(iRate.equals(String.valueOf(Rates.get(i).ID)) ? "selected" : "")+" >" + Rates.get(i).ID+" - "+ Rates.get(i).Name+"</option>";
            }
            sPreset += "</select>";
        }
        catch(Exception e)
        {
            Log.e(TAG, "getPreset Exception", e);
        }
        return sPreset;
    }

	public void setOBDEnabled(boolean bValue)
	{
		if ( mTaximeterService != null)
		{
			try
			{
				if(bValue)
					mTaximeterService.enableOBD();
				else
					mTaximeterService.disableOBD();
			}
			catch(Exception e)
			{
				Log.e(TAG, "OBDEnable Exception", e);
			}
		}
	}
	public int getColor()
	{
		return currentColor;
	}
	/**
	 * The parent's status flag is written only when the colour actually changes, so repeated
	 * check() calls at the same colour do not rewrite it. GREEN writes 1; every other colour
	 * writes 0.
	 */
	public void setColor(int aColor)
	{
		if(aColor != currentColor)
		{
			// status flag 0x8000000 reflects whether the meter is ready
			if(aColor == GREEN){
				mParent.st.setFlag(134217728L, 1L);
			} else {
				mParent.st.setFlag(134217728L, 0L);
			}
		}
		currentColor = aColor;
	}
	/**
	 * Returns -2 when unbound or failing, which keeps it distinct from the -1 that checkOBD tests
	 * for.
	 */
	public int getOBDSpeed()
	{
		int iValue = -2;
		if ( mTaximeterService != null)
		{
			try
			{
				iValue = mTaximeterService.getOBDSpeed();
					
			}
			catch(Exception e)
			{
				Log.e(TAG, "getOBDSpeed Exception", e);
			}
		}
		return iValue;
	}
	
	/**
	 * Enables OBD only when the speed reads exactly -1 and the service reports OBD disabled. The
	 * -2 returned while unbound never triggers it.
	 */
	public void checkOBD()
	{
		if(getOBDSpeed() == -1 && !isOBDEnabled())
		{
			Log.e(TAG, "Trying to Enable OBD");
			setOBDEnabled(true);
		}
	}

	public String getAPIVersion() {
		String sValue = "UNKNOWN";
		if ( mTaximeterService != null)
		{
			try
			{
				sValue = mTaximeterService.getAPIVersion();

			}
			catch(Exception e)
			{
				Log.e(TAG, "getAPIVersion Exception", e);
			}
		}
		return sValue;
	}

	/**
	 * Called by the monitor thread. A ready meter turns GREEN. Otherwise GREEN drops to YELLOW,
	 * YELLOW stays YELLOW, and RED moves to YELLOW after possibly restarting the meter or
	 * Bluetooth. The OBD check and the restart steps are skipped while paused and when setting
	 * 4096 is off. For example, starting RED and not ready: the first call has count 1, so it
	 * skips the restarts and sets YELLOW.
	 */
	public void check()
	{
		iStateCount++;
		if(isMeterReady())
		{
			setColor(GREEN);				
		}
		else
		{
			if(iState != ITaximeter.THREAD_STATE_PAUSED && mParent.set.isEnabled4(4096L))
				checkOBD();
			if(currentColor == GREEN)
			{
				setColor(YELLOW);				
			}
			else if(currentColor == YELLOW)
			{
				if(iState != ITaximeter.THREAD_STATE_PAUSED && mParent.set.isEnabled4(4096L))
					if(iStateCount == 3)
					{
						
					}
			}
			else if(currentColor == RED)
			{
				if(iState != ITaximeter.THREAD_STATE_PAUSED && mParent.set.isEnabled4(4096L))
					if(iStateCount > 3)
					{
						// These restarts run only while the colour is still RED on the fourth call
						// of a cycle. Because the RED branch always sets YELLOW, they depend on
						// the colour being RED at that point.
						if(!isAppRunning())
							attemptToStartMeter();
						if(!mParent.isBTEnabled())
						{
							Log.i(TAG, "Resetting Bluetooth...");
							mParent.getItem("bt:reset","1");
						}
					}
				setColor(YELLOW);				
			}
		}
		// Wraps the counter after it passes 3, so the "> 3" tests above are true once every four
		// calls.
		if(iStateCount > 3)
			iStateCount = 0;
	}

	/**
	 * Binds first and then registers the receiver for the meter's broadcast action. close() undoes
	 * both, and the receiver must be registered here before close() can unregister it.
	 */
	public void open()
	{
		bindService();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TAXIMETER_BROADCAST);
		mParent.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Stops any earlier monitor first so that this object drives only one thread. The state is set
	 * to INIT before start, and the new thread sets RUNNING itself.
	 */
	public void startMonitor()
	{
		stopMonitor();
		iState = THREAD_STATE_INIT;
		mThread = new Thread(new MonitorThread());
		mThread.setName("MonitorThread:"+iProcId);
		mThread.start();
	}
	
	/**
	 * The monitor keeps running while paused; check() still updates the colour but skips the OBD
	 * check and the restart attempts.
	 */
	public void pauseMonitor(boolean bForced)
	{
		iState = THREAD_STATE_PAUSED;
		if(!bForced)
		{
			mParent.set.isEnabled4(4096L);
		}
	}
	
	/**
	 * Checks OBD before switching back to RUNNING, but only when setting 4096 is on.
	 */
	public void resumeMonitor()
	{
		if(mParent.set.isEnabled4(4096L))
		{
			checkOBD();
		}
		iState = THREAD_STATE_RUNNING;
	}
	
	/**
	 * An interrupt during sleep ends the loop directly. An interrupt during check() leaves the
	 * interrupt flag set, so the next sleep throws and the loop still ends.
	 */
	public void stopMonitor()
	{
		if(mThread != null)
		{
			mThread.interrupt();
			mThread = null;
		}
	}
	
	/**
	 * Setting EXIT also ends the loop even if the interrupt is missed. The monitor stops before
	 * the receiver is unregistered and the service unbound.
	 */
	public void close()
	{
		iState = THREAD_STATE_EXIT;
		stopMonitor();
		mParent.unregisterReceiver(mReceiver);
		unbindService();
	}
	
	/**
	 * The ordinals are sent to the service's setState and used by getStateString (FOR_HIRE 0,
	 * HIRED 1, STOPPED 2). They must stay in the same order as the STATE_* constants below.
	 */
	private enum States {
  	  FOR_HIRE("FOR HIRE"),
  	  HIRED("HIRED"),
  	  STOPPED("STOPPED");
  	  private final String text;
  	  States(String text) {
  	    this.text = text;
  	  }
  	  @Override
  	  public String toString() {
  	    return text;
  	  }
  	}
	public static final int STATE_FOR_HIRE = 0;
	public static final int STATE_HIRED = 1;
	public static final int STATE_STOPPED = 2;

	/**
	 * Maps a service state number to its label: 1 gives "HIRED", and 5 or -1 gives "".
	 */
	private static String getStateString(int state)
	{		
		States[] states = States.values();
		if(state < 0 || state >= states.length)
			return "";
		return states[state].toString();
	}

	/**
	 * Wakes every 100 ms and runs check() once enough monotonic time has passed since the last
	 * check.
	 */
	private class MonitorThread implements Runnable
    {
        long sleepTime = 100; //ms

        @Override
        public void run()
        {
        	iState = THREAD_STATE_RUNNING;
        	// Based on nanoTime, so elapsed-time comparisons are not affected by changes to the
        	// wall clock.
        	iStateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
            while ( iState != THREAD_STATE_EXIT ) {
                if(sleepTime != 0)
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                try
                {
                	// Runs check() after more than 1000 ms when the state is RESTART, and after
                	// more than 5000 ms in any state. With 1200 ms elapsed, RESTART checks but
                	// RUNNING does not.
                	if((iState == THREAD_STATE_RESTART && ((TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS) - iStateTime) > RESTART_TIMEOUT )) 
                			|| (TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS) - iStateTime) > CHECK_TIMEOUT)
                	{
                		check();
            			// The timestamp is reset only after check() returns. If check() throws,
            			// the timestamp stays old and check() is retried on the next 100 ms tick.
            			iStateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
                	}
                }
                catch (Exception e) { Log.e(TAG, "MonitorThread check Exception", e); }
            }
        }
    }
	
    private static final String TAXIMETER_APP = "com.welbenix.android.taximeter";
    private static final String TAXIMETER_SERVICE = "com.welbenix.android.taximeter.TaximeterService";
    private static final String TAXIMETER_BROADCAST = "com.welbenix.intent.action.TAXIMETER";
    /**
     * Null until onServiceConnected assigns it, and set back to null on disconnect. Most methods
     * test it before each call.
     */
    private ITaximeterService mTaximeterService = null;

    /**
     * Connection callbacks for the bound service. All setup that needs the service happens in
     * onServiceConnected.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.w(TAG, "Taximeter Service DISconnected");
            mTaximeterService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	Log.i(TAG, "Taximeter Service connected");
            // Converts the raw binder into the generated proxy interface for the service.
            mTaximeterService = ITaximeterService.Stub.asInterface(service);
            if (mTaximeterService != null)
            {
                try
                {
                	// When the service reports its API as disabled, setup stops here after
                	// notification 1015: no license is sent and no monitor is started.
                	if(mTaximeterService.isAPIEnabled() == false)
                	{
            			mParent.postNotification(1015);
                		return;
                	}

					String sLicenseKey = mParent.set.getMeterKey();
					String apiVer = getAPIVersion();
					Log.d(TAG, "Meter API Version: " + apiVer + " SN:" + getSN());

                    // A license is sent only when a key is stored; an empty key skips licensing
                    // entirely.
                    if(sLicenseKey.length() > 0)
                    {
                    	boolean bNewAPI = false;
                    	if(apiVer.length() > 0)
                    	{

                    		// Expects "major.minor.patch" and picks the newer license call when
                    		// any single part exceeds 1, 1 or 14 respectively. "1.1.15" and
                    		// "2.0.0" qualify; "1.1.14" does not; "UNKNOWN" splits into one part
                    		// and does not.
                    		String[] arr = apiVer.split("\\.");
                    		if(arr.length == 3 && (Integer.parseInt(arr[0]) > 1 || Integer.parseInt(arr[1]) > 1 || Integer.parseInt(arr[2]) > 14))
                    			bNewAPI = true;
                    		
                    	}
                    	Log.d(TAG, "License Entering... with new API:" + bNewAPI);
                    	if(bNewAPI)
                    	{
                    		mTaximeterService.setLicenseKeyWithData(sLicenseKey,mParent.set.getCompany());
                    	}
                    	else
                    		mTaximeterService.setLicenseKey(sLicenseKey);
                    }

                    // If the meter app is not running, only a startup request is sent and rates
                    // are not loaded here. Otherwise the OBD state is cached and the preset rates
                    // are parsed.
                    if(!mTaximeterService.isAppRunning()){
                        attemptToStartMeter();
                    } else {
                    	OBDEnabled = isOBDEnabled();
                    	getPresetRates();
                    }
                    // GetRate matches the service's tariff against Rates, so it can only set
                    // CurrentRate when rates have already been loaded.
                    if(CurrentRate == null){
                        GetRate();
                    }
                    
    				long lMeterFlags = mParent.set.getMeterFlags();
                    Log.d(TAG, "MeterFlags:" + lMeterFlags);
    				// Bit 1 acts as the switch that decides whether the flags apply at all;
    				// setFlags then receives the whole value.
    				if((lMeterFlags & 1) > 0)
    					setFlags(lMeterFlags);

                    
	            	// Notification 1016 is posted only after setup reaches this point, unlike the
	            	// early return with 1015.
	            	mParent.postNotification(1016);
	            	      
	      
                    Log.d(TAG, "Monitor Starting...");
                    // The monitor starts only after a successful connection. A later reconnect
                    // restarts it, because startMonitor stops the old thread first.
                    startMonitor();
                    
                }
                catch(RemoteException e)
                {
                	Log.e(TAG, "RemoteException", e);
                }
            } else {
                Log.e(TAG, "UNABLE TO GET mTaximeterService INSTANCE");
            }
        }

    };
    
    /**
     * Fetches the preset XML and re-parses it. An empty string leaves Rates and Preset as they
     * were.
     */
    private void getPresetRates()
    {
		if ( mTaximeterService != null)
		{
			try
			{
				String sXML = mTaximeterService.getPresetXML();
				Log.v(TAG, "getPresetRates :" + sXML);
				if(sXML.length() > 0)
					parsePrestXML(sXML);
			}
			catch(Exception e)
			{
				Log.e(TAG, "getPresetRates Exception", e);
			}
		}
    }
    
    /**
     * SAX handler that fills Preset from the preset element and adds one Rate per tariff element;
     * only element attributes are read. It appends to Rates, so parsePrestXML must prepare the
     * list before parsing.
     */
    protected class XMLHandler extends DefaultHandler
    {
        Boolean currentElement = false;
        String sValue = null;
        Boolean inCharges = false;
        Boolean inRates = false;
        

        protected XMLHandler()
        {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            currentElement = true;
            Rate rate;
            if (localName.equalsIgnoreCase("preset"))
            {
                try
                {
                	// Preset becomes null when the name attribute is missing; getCurrentPresetName
                	// treats null the same as empty.
                	Preset = attributes.getValue("name");
                    Log.d("DriveLinQ", "PresetXML: " + Preset);
                }
                catch(Exception e)
                {
                	Log.e("DriveLinQ", "PresetXML: error:" + e.getMessage());
                }
            }
            else if (localName.equalsIgnoreCase("tariff"))
            {
                try 
                {
                	rate = new Rate();
                	// The "0" prefix turns an empty id into 0. Id "3" parses as "03", which is 3,
                	// and a missing id parses as "01", which is 1. A non-numeric id throws, and
                	// the catch below then skips that tariff.
                	rate.ID = Integer.parseInt("0" + (attributes.getValue("id") == null ? "1" : attributes.getValue("id")));
                	rate.Display = attributes.getValue("display");
                	rate.Name = attributes.getValue("description");
                	// extrasDelta is given in hundredths: "50" becomes 0.5 and "150" becomes 1.5,
                	// while a missing attribute gives 0.
                	rate.ExtrasInc = Integer.parseInt(attributes.getValue("extrasDelta") != null ? attributes.getValue("extrasDelta") : "0") / 100.0;
                	Log.d("DriveLinQ", "PresetXML: tariff: " + rate.ID +" " + rate.Name);
                	Rates.add(rate);

                }
                catch (Exception e)
                {
                	Log.e("DriveLinQ", "PresetXML: tariff error:" + e.getMessage());
                }               	
            }
            else if (localName.equalsIgnoreCase("unit"))
            {
            }

        }

    }
    
	/**
	 * Reuses the one list and clears it first so rates from an earlier preset do not remain. If a
	 * SAXException occurs mid-parse, the rates added before the error stay.
	 */
	private void parsePrestXML(String preset)
	{
		if(Rates == null)
			Rates = new ArrayList<Rate>();
		else
			Rates.clear();
		XMLHandler xmlHandler = new XMLHandler();
        
        try {
            Xml.parse(preset, xmlHandler);
        } catch (SAXException e) {
            e.printStackTrace();
        }
	}    

    /**
     * Returns the cached preset name and reloads from the service only when that name is null or
     * empty.
     */
    public String getCurrentPresetName()
    {
    	String sTitle = Preset;
    	if(sTitle == null || sTitle.length()==0)
    	{
    		getPresetRates();
    		if(Preset != null && Preset.length() > 0)
    			sTitle = Preset;
    		else
    			sTitle = "";
    	}
    	return sTitle;
    }

    /**
     * Passes this application's package string to the service's startup call. Any exception,
     * including one from an unbound service, is printed and otherwise ignored.
     */
    public void attemptToStartMeter()
    {
    	try {
            mTaximeterService.startup("mkc.drivelinq");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Launches the meter app's launcher activity with a LAUNCH extra naming this package. A
     * missing launch intent is treated as the app not being installed: notification 1015 is posted
     * and false is returned.
     */
    public boolean attemptToStartMeterApp()
    {
		final String packageName = TAXIMETER_APP;
		Intent intent;
		PackageManager manager = mParent.getPackageManager();
		boolean rc =false;
		try {
		    intent = manager.getLaunchIntentForPackage(packageName);
		    if (intent == null)
		    {
		        throw new PackageManager.NameNotFoundException();
		    }
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);
		    intent.putExtra("LAUNCH",mParent.getPackageName());
		    mParent.startActivity(intent);
		    rc = true;
		} catch (PackageManager.NameNotFoundException e) 
		{
			mParent.postNotification(1015);
			Log.e(TAG, "Failed to launch",e);
		}
		return rc;					
    }

    /**
     * Sends the enum ordinal (0) as the new meter state; a refusal is only logged.
     */
    public boolean ForHire()
    {
    	boolean rc = false;
		if ( mTaximeterService != null)
		{
			try
			{
				rc =  mTaximeterService.setState(States.FOR_HIRE.ordinal());
				if(!rc)
				{
					Log.w(TAG, "Failed to set FOR HIRE state");
				}
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return rc;
    }
    
    /**
     * Unlike the other state setters, a refused HIRED request also stores the service's last error
     * in LastError for the caller.
     */
    public boolean Hired()
    {
    	boolean rc = false;
		if ( mTaximeterService != null)
		{
			try
			{
				rc = mTaximeterService.setState(States.HIRED.ordinal());
				if(!rc)
				{
                    LastError = mTaximeterService.getLastError();
                    Log.w(TAG, "Failed to set HIRED state... Last Error:"+LastError);
				}
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return rc;
    }

    public boolean Stopped()
    {
    	boolean rc = false;
		if ( mTaximeterService != null)
		{
			try
			{
				rc =  mTaximeterService.setState(States.STOPPED.ordinal());
				if(!rc)
				{
					Log.w(TAG, "Failed to set STOPPED state");
				}
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return rc;
    }

	/**
	 * Changes the tariff on the service only. CurrentRate is not updated; GetRate re-reads and
	 * matches it.
	 */
	public boolean SetRate(String aRateName)
	{
		boolean rc = false;
		if ( mTaximeterService != null)
		{
			try
			{
				rc = mTaximeterService.setTariff(aRateName);
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return rc;
	}

	/**
	 * Picks the first rate whose Display text occurs anywhere in rateName, so list order matters.
	 * With displays "1", "2", "12", the name "12" matches "1". When nothing matches, CurrentRate
	 * keeps its previous value and false is returned.
	 */
	public boolean setCurrentRate(String rateName)
    {
        boolean bFound = false;
        if(Rates != null && Rates.size() > 0)
        {
            for(int i=0;i< Rates.size();i++)
            {
                if (rateName.contains(Rates.get(i).Display)){
                    bFound = true;
                    CurrentRate = Rates.get(i);
                    Log.d(TAG, "Rate:" + Rates.get(i).Display +" Selected , ExtrasInc:" + CurrentRate.ExtrasInc);
                    break;
                }
            }
        }
        else
        			return bFound;
        return bFound;
    }
	
	public String GetRate()
	{
		String tariff = "";
		if ( mTaximeterService != null)
		{
			try
			{
				tariff = mTaximeterService.getTariff();
                setCurrentRate(tariff);
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return tariff;
	}
	
	/**
	 * Returns "" when unbound and a single space when the amount is zero or less. Otherwise the
	 * currency is followed by two decimals in the default locale, e.g. "€2.50".
	 */
	public String GetExtras()
	{
		String extras = "";
		if ( mTaximeterService != null)
		{
			try
			{
				String currency = mTaximeterService.getCurrency();
				double amount = mTaximeterService.getExtras();
				extras = amount > 0 ? String.format("%s%.2f", currency, amount) : " ";
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return extras;
	}
	
	/**
	 * Unlike GetExtras and GetFare, a zero tax is still formatted, e.g. "€0.00".
	 */
	public String GetTax()
	{
		String tax = "";
		if ( mTaximeterService != null)
		{
			try
			{
				String currency = mTaximeterService.getCurrency();
				double amount = mTaximeterService.getTax();
				tax = String.format("%s%.2f", currency, amount);
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return tax;
	}

    /**
     * Uses the current rate's ExtrasInc and falls back to the global setting when that is 0. A
     * tariff with extrasDelta "50" gives 0.5; a tariff without that attribute gives the global
     * value.
     */
    public double getExtrasIncValue(){
        if(CurrentRate == null){
            GetRate();
        }
        double fRC = CurrentRate != null ? CurrentRate.ExtrasInc : 0;
        if(fRC == 0) {
            fRC = mParent.set.getExtraInc();
        }
        Log.d(TAG, "getExtrasIncValue:"+(CurrentRate != null ? CurrentRate.ExtrasInc : 0)+", Global:" +mParent.set.getExtraInc());
        return fRC;
    }
	
	
	/**
	 * Returns a single space for a zero fare, "" when unbound, and otherwise the formatted amount.
	 */
	public String GetFare()
	{
		String fare = "";
		if ( mTaximeterService != null)
		{
			try
			{
				String currency = mTaximeterService.getCurrency();
				double amount = mTaximeterService.getFare();
				fare = amount > 0 ? String.format("%s%.2f", currency, amount) : " ";
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return fare;
	}
	
	public String GetTotalFare()
	{
		String fare = "";
		if ( mTaximeterService != null)
		{
			try
			{
				String currency = mTaximeterService.getCurrency();
				double amount = mTaximeterService.getTotalFare();
				fare = String.format("%s%.2f", currency, amount);
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return fare;
	}
	
	/**
	 * Reads the displayed fare, whereas GetFareAmount reads getFare, so the two can differ.
	 */
	public double GetFareValue()
	{
		double fare = 0.0;
		if ( mTaximeterService != null)
		{
			try
			{
				fare = mTaximeterService.getDisplayedFare();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return fare;
	}
	
	/**
	 * Converts to whole hundredths by rounding rather than truncating: 4.35 * 100 is
	 * 434.99999999999994 in double, which rounds to 435.
	 */
	public long GetFareAmount()
	{
		double fare = 0.0;
		if ( mTaximeterService != null)
		{
			try
			{
				fare = mTaximeterService.getFare();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return Math.round(fare * 100);
	}

    /**
     * Same rounding to hundredths as GetFareAmount, giving 0 when unbound.
     */
    public long GetExtrasAmount()
    {
        double extras = 0.0;
        if ( mTaximeterService != null)
        {
            try
            {
                extras = mTaximeterService.getExtras();
            }
            catch(RemoteException e)
            {
                Log.e(TAG, "RemoteException", e);
            }
        }
        return Math.round(extras * 100);
    }

    public double GetExtrasValue()
    {
        double extras = 0.0;
        if ( mTaximeterService != null)
        {
            try
            {
                extras = mTaximeterService.getExtras();
            }
            catch(RemoteException e)
            {
                Log.e(TAG, "RemoteException", e);
            }
        }
        return extras;
    }

	/**
	 * Same hundredths rounding, applied to the tax.
	 */
	public long GetTaxAmount()
	{
		double tax = 0.0;
		if ( mTaximeterService != null)
		{
			try
			{
				tax = mTaximeterService.getTax();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return Math.round(tax * 100);
	}
	
	public double GetTotalFareValue()
	{
		double fare = 0.0;
		if ( mTaximeterService != null)
		{
			try
			{
				fare = mTaximeterService.getTotalFare();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return fare;
	}

	public double GetTaxValue()
	{
		double tax = 0.0;
		if ( mTaximeterService != null)
		{
			try
			{
				tax = mTaximeterService.getTax();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return tax;
	}
	
	/**
	 * Same hundredths rounding, applied to the total fare.
	 */
	public long GetTotalFareAmount()
	{
		double fare = 0.0;
		if ( mTaximeterService != null)
		{
			try
			{
				fare = mTaximeterService.getTotalFare();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return Math.round(fare * 100);
	}
	
	/**
	 * Asks the meter app to come to the foreground; nothing happens while unbound.
	 */
	public void bringToFront()
	{
		if ( mTaximeterService != null)
		{
			try
			{
				mTaximeterService.bringToFront();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
	}
	
	public void sendToBack()
	{
		if ( mTaximeterService != null)
		{
			try
			{
				mTaximeterService.sendToBack();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
	}
	
    /**
     * Asks the service to shut down; nothing happens while unbound.
     */
    public void ShutDown()
    {
		if ( mTaximeterService != null)
		{
			try
			{
				mTaximeterService.shutdown();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
    }
    
    /**
     * Returns 0 when unbound, which is the same value as STATE_FOR_HIRE, so callers cannot tell
     * the two cases apart.
     */
    public int GetStatus()
    {
    	int status = 0;
		if ( mTaximeterService != null)
		{
			try
			{
				status = mTaximeterService.getState();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
    	return status;
    }

    /**
     * Returns false both when the meter app is not running and when the service is unbound.
     */
    public boolean isAppRunning()
    {
    	boolean rc = false;
		if ( mTaximeterService != null)
		{
			try
			{
				rc = mTaximeterService.isAppRunning();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
    	return rc;
    }

	/**
	 * Queries the service directly. The isMeterReady field holds the value from the last broadcast
	 * instead.
	 */
	public boolean isMeterReady()
	{
		boolean rc = false;
		if ( mTaximeterService != null)
		{
			try
			{
				rc = mTaximeterService.isMeterReady();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
		return rc;
	}
	
	/**
	 * Concatenates one message per cleared SUBSTATE bit, in bit order. State 0x7F gives "", while
	 * 0x77 (GPS bit cleared) gives only the GPS message. A cleared PROMODE bit also triggers
	 * checkOBD as a side effect, and the result is "" while unbound.
	 */
	public String getSubstateDescription()
	{
		String rc = "";
		try 
		{
			rc = "";
			if(mTaximeterService == null)
				return rc;
			int state = mTaximeterService.getSubstate();
    		
    		if((state & ITaximeter.SUBSTATE_PRESETS_LOADED) == 0)
    			rc += mParent.string(R.string.METER_NO_PRESET);
    		if((state & ITaximeter.SUBSTATE_LICENSE_CHECK_COMPLETE) == 0)
    			rc += mParent.string(R.string.METER_NO_LICENSE);
    		if((state & ITaximeter.SUBSTATE_API_BOUND) == 0)
    			rc += mParent.string(R.string.METER_NEED_RESTART);
    		if((state & ITaximeter.SUBSTATE_GPS_READY) == 0)
    			rc += mParent.string(R.string.METER_NO_GPS);
    		if((state & ITaximeter.SUBSTATE_PROMODE_READY) == 0){
				checkOBD();
    			rc += mParent.string(R.string.METER_NO_OBD);
			}
    		if((state & ITaximeter.SUBSTATE_NOT_SUSPENDED) == 0)
    			rc += mParent.string(R.string.METER_SUSPENDED);
            if((state & ITaximeter.SUBSTATE_NOT_IN_ERROR) == 0)
                rc += mParent.string(R.string.METER_MOCK);

		}
		catch(RemoteException e)
		{
			Log.e(TAG, "RemoteException", e);
		}
		return rc;
	}
	
    private void Shutdown()
    {
		if ( mTaximeterService != null)
		{
			try
			{
				mTaximeterService.shutdown();
			}
			catch(RemoteException e)
			{
				Log.e(TAG, "RemoteException", e);
			}
		}
    }


    /**
     * mParent must be set before the persisted extras count is read. open() then starts the
     * asynchronous binding, so service calls return defaults until onServiceConnected runs.
     */
    public ITaximeter(web obj)
    {
        mParent = obj;
        totals.ExtrasCount = mParent.set.getMeterInfoLong(METER_SET_EXTRAS_COUNT);
        open();
    }

    /**
     * Registered without a handler, so it runs on the main thread. It copies the broadcast extras
     * into fields and then notifies the parent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
        public void onReceive(Context context, Intent intent) {
        String currency = intent.getStringExtra("currency");
        intent.getBooleanExtra("is_total_fare", false);
        mTextPreset = intent.getStringExtra("preset");
        isMeterReady = intent.getBooleanExtra("is_meter_ready", false);
        mTextTariff = intent.getStringExtra("tariff");
        // A missing state extra defaults to 0 and so reads as "FOR HIRE".
        mTextState = getStateString(intent.getIntExtra("state", 0));
        mTextExtras =  String.format("%s%.2f", currency, intent.getDoubleExtra("extras", 0.0));
        mTextFare =  String.format("%s%.2f", currency, intent.getDoubleExtra("fare", 0.0));
        OBDSpeed = intent.getIntExtra("obd_speed", -1);
        // OBDSpeed is a double, so a speed of 42 shows as "42.0 km/h".
        mTextOBDSpeed = (OBDSpeed !=  -1) ? OBDSpeed+" km/h" : "";
        // A missing fuel level formats as "-1.0 %".
        mTextOBDFuelLevel = String.format("%.1f %%", intent.getFloatExtra("obd_fuel_level", -1));
        
        mParent.postNotification(1014);//Notify Meter Data Change
      }


    };

    private String mTextFare,mTextExtras;
    private String mTextOBDSpeed,mTextOBDFuelLevel;
    private String mTextState, mTextTariff, mTextPreset, mTextIsMeterReady;
    private String mTextIsAppRunning, mTextGetExtras, mTextGetFare;

    /**
     * Uses an explicit package and component, since Android requires an explicit intent for
     * bindService. If binding fails, it launches the meter app and retries the bind once, straight
     * after the launch request.
     */
    private void bindService()
    {
        Intent intent = new Intent(TAXIMETER_SERVICE);
        intent.setPackage(TAXIMETER_APP);
        intent.setComponent(new ComponentName(TAXIMETER_APP, TAXIMETER_SERVICE));
        boolean bind = mParent.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.e(TAG, "bindService:" + bind);
        if(!bind)
        {
        	Log.e(TAG, "attemptToStartMeterApp...");
        	if(attemptToStartMeterApp())
        		bind = mParent.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }       
        Log.e(TAG, "bindService:" + bind);
    }

    /**
     * mServiceConnection is assigned at construction, so this always calls unbindService on the
     * parent.
     */
    private void unbindService()
    {
    	if ( mServiceConnection != null)
    	{
    		mParent.unbindService(mServiceConnection);
    	}
    }
}
