/*
 * Tracks a driver's work shift as a state machine saved to disk, collecting taximeter totals when
 * the shift opens and when it closes, and printing a report built from the difference. Public
 * calls such as OpenShift, CloseShift, the two confirmation handlers, ReportMtrStats and
 * ShiftPOSProcess move the shared pShift between states. A background thread runs TimerProc about
 * every 10 ms; it raises confirmation prompts after short delays, falls back when waits time out,
 * and compiles the report once a shift reaches CLOSING. Shifts are serialized to a per-driver
 * file. LoadShift picks that file through sUserPath and WriteShift reuses it, so a shift must be
 * loaded before it is written. Nothing is tracked unless the isEnabled3(4096L) setting is on.
 */
package mkc.drivelinq.Shift;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.R;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.peripherals.Template;
import mkc.drivelinq.support.Files;
import mkc.drivelinq.web;

public class ShiftReport {
    /**
     * The owning web object; it supplies the settings (set), the hardware meter p, the software
     * taximeter, the confirmation dialogs, printing and the refresh handler.
     */
    public web                  mParent;

    // Shift states: 0 none, 1 open, 2 open pending confirmation, 3 awaiting open confirmation,
    // 4 awaiting open meter stats, 5 awaiting close meter stats, 6 close pending confirmation,
    // 7 awaiting close confirmation, 8 compile report
    public ShiftItem pShift = null;

    /**
     * Root for the per-driver folders: the app's internal files directory, captured once in the
     * constructor.
     */
    private String              sAppPath = null;
    /**
     * Shift folder of the most recently loaded driver, for example <files>/User42/Shift for driver
     * 42. Only LoadShift sets it, and WriteShift and BackupShift both target it, so it always
     * follows the last load.
     */
    private String              sUserPath = null;
    /**
     * Current driver; 0 means none. With 0, the timer transitions, CloseShift and tip booking do
     * nothing, and LoadShift(0) creates no file.
     */
    private long                lDriverId = 0;
    private Context             conContext = null;
    private Thread              stateThread = null;
    /**
     * Guards replacing pShift and the multi-field state updates made both by caller threads and by
     * the state thread.
     */
    private Object              mShiftObjLock = new Object();
    /**
     * Text of the most recently compiled report, returned by ShiftLastReport; it stays empty until
     * a CLOSING shift has been processed.
     */
    private  String sLastReport = "";

    /**
     * Timeouts in milliseconds, compared against times derived from the monotonic System.nanoTime:
     * 10 s for a meter stats reply and 11 s for an unanswered confirmation prompt.
     */
    static final int SHIFT_MTR_STATS_REQ_TIMEOUT      = 10000;
    static final int SHIFT_OPEN_CONFIRM_TIMEOUT       = 11000;
    static final int SHIFT_CLOSE_CONFIRM_TIMEOUT      = 11000;
    /**
     * States of the background thread, held in this class's iState and separate from the shift's
     * own iState; the polling loop ends only on EXIT.
     */
    static final int SHIFT_THREAD_STATE_INIT = 0;
    static final int SHIFT_THREAD_STATE_OPEN = 1;
    static final int SHIFT_THREAD_STATE_EXIT = 2;

    public static final String SHIFT_DIRECTORY = "/Shift";
    public static final String USER_DIRECTORY = "/User";
    public static final String SHIFT_OPEN_QUERY = "Shift:Open";
    public static final String SHIFT_CLOSE_QUERY = "Shift:Close";

    /**
     * Thread state plus the monotonic millisecond time it was last set; pShift.iStateTime uses the
     * same clock, so the two can be subtracted.
     */
    private int                 iState = SHIFT_THREAD_STATE_INIT;
    private long                iStateTime = 0;
    public static final String SHIFT_FILE_NAME = "Shift" + ".obj";

    /**
     * Body of the background thread started by the constructor: it seeds a placeholder shift,
     * switches to OPEN and polls TimerProc until the state becomes EXIT.
     */
    private class StateThread implements Runnable
    {
        /**
         * Poll interval in milliseconds; with 0 the loop would spin without sleeping, and a larger
         * value would delay every prompt and timeout by up to that much.
         */
        long sleepTime = 10;
        public void run()
        {
            // Gives ShiftUUid a UUID to return before any driver's shift has been loaded; the
            // first RestoreId or OpenShift replaces this placeholder.
            pShift = new ShiftItem();
            iState = SHIFT_THREAD_STATE_OPEN;
            iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            pShift.sShiftUuid = java.util.UUID.randomUUID().toString();
            while (iState != SHIFT_THREAD_STATE_EXIT) {
                TimerProc();
                if (sleepTime != 0)
                    try { Thread.sleep(sleepTime); } catch (InterruptedException ignored) { }
            }
        }
    }

    /**
     * Records the context and owner, resolves the internal storage root and starts the state
     * thread only when shifts are enabled.
     */
    public ShiftReport(Context c, web p) {
        conContext = c;
        mParent = p;
        sAppPath = conContext.getFilesDir().getAbsolutePath();
        iState = SHIFT_THREAD_STATE_INIT;
        iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        // Without this thread no prompt, timeout fallback or report compilation ever happens, even
        // though the public calls still change state.
        if (mParent.set.isEnabled3(4096L)) { // Shift enabled
            stateThread = new Thread(new StateThread());
            stateThread.setName("ShiftReportStateThread");
            stateThread.start();
        }
    }

    /**
     * Loads the given driver's saved shift and publishes it as pShift. A shift caught in any
     * confirmation or stats-request state is put back to OPEN so it resumes as a plain open shift
     * without a pending prompt. That reset is made in memory only and is not written back until
     * the next save.
     */
    public void RestoreId(long id) {
        lDriverId = id;
        ShiftItem shift = LoadShift(lDriverId);
        synchronized (mShiftObjLock) {
            pShift = shift;
        }

        if (shift != null) {
            if (mParent.set.isEnabled3(4096L)) { // Shift enabled
                if ((lDriverId != 0) &&
                        (pShift.iState == ShiftItem.SHIFT_STATE_OPEN_CONFIRM ||
                                pShift.iState == ShiftItem.SHIFT_STATE_OPEN_CONFIRMING ||
                                pShift.iState == ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS ||
                                pShift.iState == ShiftItem.SHIFT_STATE_CLOSE_REQ_MTR_STATS ||
                                pShift.iState == ShiftItem.SHIFT_STATE_CLOSE_CONFIRM ||
                                pShift.iState == ShiftItem.SHIFT_STATE_CLOSING)
                ) {
                    synchronized (mShiftObjLock) {
                        pShift.iState = ShiftItem.SHIFT_STATE_OPEN;
                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    }
                }
            }
        }
    }

    /**
     * Starts or resumes the shift for driver id and returns true once the shift is saved and
     * published, or false when shifts are disabled or id is 0. An existing open shift waits to be
     * confirmed. Any other case starts a new shift and asks the meter for opening totals.
     */
    public boolean OpenShift(long id) {
        CmiInterface.StatsData MtrStats = null;
        ShiftItem shift = null;

        Time now = new Time();
        now.setToNow();

        boolean bRet = false;

        if (mParent.set.isEnabled3(4096L)) { // Shift enabled
            if (id == 0) {
                // No driver
                return bRet;
            }
            // Open a file based on driver id
            lDriverId = id;
            shift = LoadShift(lDriverId);

            // Confirmation check 1st
            switch (shift.iState) {
                // Transitions interrupted before they finished are treated as an open shift, so
                // the next branch asks the driver whether to continue it.
                case ShiftItem.SHIFT_STATE_CLOSING:
                case ShiftItem.SHIFT_STATE_OPEN_CONFIRM:
                case ShiftItem.SHIFT_STATE_OPEN_CONFIRMING:
                case ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS:
                case ShiftItem.SHIFT_STATE_CLOSE_REQ_MTR_STATS:
                case ShiftItem.SHIFT_STATE_CLOSE_CONFIRM:
                    shift.iState = ShiftItem.SHIFT_STATE_OPEN;
                    shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    break;

                // A closed shift is swapped for a blank one with a fresh UUID; the blank item's
                // starting state then decides which branch below runs.
                case ShiftItem.SHIFT_STATE_CLOSED:
                    shift = new ShiftItem();
                    shift.sShiftUuid = java.util.UUID.randomUUID().toString();
                    break;

                default:
                    break;
            }

            // An existing open shift goes to OPEN_CONFIRM, and TimerProc shows the continue-shift
            // prompt about 1.5 s later.
            if (shift.iState == ShiftItem.SHIFT_STATE_OPEN) {
                Log.d("JD_LOG", "Shift Report:OpenShift: Confirm opening shift for Driver " + lDriverId);

                shift.iState = ShiftItem.SHIFT_STATE_OPEN_CONFIRM;
                shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            } else {
                Log.d("JD_LOG", "Shift Report:OpenShift: New Shift");

                shift.iState = ShiftItem.SHIFT_STATE_OPEN;
                shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                // OpenTimeStamp is local wall-clock milliseconds for the report, unlike
                // iStateTime, which uses the monotonic clock for timeouts.
                shift.OpenTimeStamp = now.toMillis(false);
                shift.sShiftUuid = java.util.UUID.randomUUID().toString();
                shift.lDriverId = lDriverId;

                //check Hardware
                if (mParent.p == null) {
                    if (mParent.taximeter != null) {
                        Log.d("JD_LOG", "Shift Report:OpenShift: New Shift - Request SW Meter Stats");
                        MtrStats = mParent.getSWTaximeterStats();
                        if (MtrStats != null) {
                            shift.iState = ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS;
                            shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        }
                    }
                } else {
                    if (mParent.p.MeterType != 0) {
                        Log.d("JD_LOG", "Shift Report:OpenShift: New Shift - Request Meter Stats");
                        mParent.p.meterStatsRequest(0x0010);
                        shift.iState = ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS;
                        shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    } else if (mParent.taximeter != null) {
                        MtrStats = mParent.getSWTaximeterStats();
                        if (MtrStats != null) {
                            shift.iState = ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS;
                            shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                            Log.d("JD_LOG", "Shift Report:OpenShift: New Shift - SW Meter Stats TotalTrips:" + MtrStats.totalTrips);
                        } else {
                            Log.d("JD_LOG", "Shift Report:OpenShift: New Shift - NO SW Meter Stats");
                        }
                    }

                }

            }
            // The shift is saved and published before ReportMtrStats runs, because ReportMtrStats
            // works on pShift and acts only when pShift is in OPEN_REQ_MTR_STATS.
            WriteShift(shift);

            synchronized (mShiftObjLock) {
                pShift = shift;
            }

            // Software stats are already in hand. Feeding them through ReportMtrStats copies them
            // into both the open and the close totals, moves the shift to OPEN and saves it.
            if (MtrStats != null) {
                Log.d("JD_LOG", "Saving SW Meter Stats TotalTrips:" + MtrStats.totalTrips);

                ReportMtrStats(false, MtrStats);

            }
            bRet = true;
        } else {
            // With shifts disabled, a new untracked shift is published only so ShiftUUid has a
            // UUID; nothing is written and false is returned.
            synchronized (mShiftObjLock) {
                pShift = new ShiftItem();
                pShift.sShiftUuid = java.util.UUID.randomUUID().toString();
            }
        }

        return bRet;
    }

    /**
     * Handles the answer to the continue-shift prompt. Confirming keeps the loaded shift as OPEN.
     * Declining discards it and starts a new shift the same way OpenShift does, overwriting the
     * same file.
     */
    public void OpenShiftConfirmed(boolean bConfirmed) {
        ShiftItem shift = null;
        CmiInterface.StatsData MtrStats = null;

        Time now = new Time();
        now.setToNow();

        // Only acts between TimerProc raising the prompt and the 11 s timeout; an answer arriving
        // in any other state is ignored.
        if (pShift.iState == ShiftItem.SHIFT_STATE_OPEN_CONFIRMING) {
            if (bConfirmed) {
                synchronized (mShiftObjLock) {
                    pShift.iState = ShiftItem.SHIFT_STATE_OPEN;
                    pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    WriteShift(pShift);
                }
            } else {
                // Start a new Shift by de-fault
                shift = new ShiftItem();
                // The old shift's totals and tips are dropped here; only the driver id carries
                // over into the new item.
                shift.iState = ShiftItem.SHIFT_STATE_OPEN;
                shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                shift.OpenTimeStamp = now.toMillis(false);
                shift.sShiftUuid = java.util.UUID.randomUUID().toString();
                shift.lDriverId = lDriverId;

                //check Hardware
                if (mParent.p == null) {
                    if (mParent.taximeter != null) {
                        Log.d("JD_LOG", "Shift Report:OpenShift: New Shift - Request SW Meter Stats");
                        MtrStats = mParent.getSWTaximeterStats();
                        if (MtrStats != null) {
                            shift.iState = ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS;
                            shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        }
                    }
                } else {
                    if (mParent.p.MeterType != 0) {
                        Log.d("JD_LOG", "Shift Report:OpenShift: New Shift - Request Meter Stats");
                        mParent.p.meterStatsRequest(0x0010);
                        shift.iState = ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS;
                        shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    } else if (mParent.taximeter != null) {
                        Log.d("JD_LOG", "Shift Report:OpenShift: New Shift - Request SW Meter Stats");
                        MtrStats = mParent.getSWTaximeterStats();
                        if (MtrStats != null) {
                            shift.iState = ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS;
                            shift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        }
                    }

                }
                WriteShift(shift);

                synchronized (mShiftObjLock) {
                    pShift = shift;
                }

                if (MtrStats != null) {
                    ReportMtrStats(false, MtrStats);
                }
            }
        }
    }

    /**
     * Starts closing the current shift by stamping the close time and gathering closing totals; it
     * always returns false. The shift ends in CLOSE_CONFIRM right away, or in CLOSE_REQ_MTR_STATS
     * while a hardware reply is pending. TimerProc prompts for confirmation once the shift has
     * been in CLOSE_CONFIRM for 2 s.
     */
    public boolean CloseShift() {
        ShiftItem shift = pShift;
        CmiInterface.StatsData MtrStats = null;

        Time now = new Time();
        now.setToNow();

        if (mParent.set.isEnabled3(4096L)) { // Shift enabled
            // Needs both a published shift and a logged-in driver; otherwise the call does
            // nothing.
            if ((shift != null) && (lDriverId != 0)) {
                // Set Close Meter stats request and timeout time
                synchronized (mShiftObjLock) {
                    // CLOSE_CONFIRM is set first so that, when no stats source answers, the close
                    // prompt still follows after 2 s.
                    pShift.iState = ShiftItem.SHIFT_STATE_CLOSE_CONFIRM;
                    pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    pShift.CloseTimeStamp = now.toMillis(false);

                    //Check Hardware and request Stats

                    if (mParent.p == null) {
                        if (mParent.taximeter != null) {
                            MtrStats = mParent.getSWTaximeterStats();
                            if (MtrStats != null) {
                                pShift.iState = ShiftItem.SHIFT_STATE_CLOSE_REQ_MTR_STATS;
                                pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

                            }
                        }
                    } else {
                        if (mParent.p.MeterType != 0) {
                            // Code 0x0020 asks for closing totals, where OpenShift sends 0x0010;
                            // the reply is expected through ReportMtrStats while the shift is in
                            // CLOSE_REQ_MTR_STATS.
                            mParent.p.meterStatsRequest(0x0020);
                            pShift.iState = ShiftItem.SHIFT_STATE_CLOSE_REQ_MTR_STATS;
                            pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        } else if (mParent.taximeter != null) {
                            MtrStats = mParent.getSWTaximeterStats();
                            if (MtrStats != null) {
                                pShift.iState = ShiftItem.SHIFT_STATE_CLOSE_REQ_MTR_STATS;
                                pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                            } else {
                                Log.d("JD_LOG", "Shift Report:CloseShift: - NO SW Meter Stats");
                            }
                        }
                    }
                    WriteShift(pShift);

                    if (MtrStats != null) {
                        Log.d("JD_LOG", "Shift Report:CloseShift: - SW Meter Stats TotalTrips:" + MtrStats.totalTrips);
                        // ReportMtrStats is called while this lock is held; Java monitors are
                        // reentrant, so its own synchronized block does not block. It copies the
                        // close totals and sets CLOSE_CONFIRM, but the save happened above, so
                        // those totals reach disk only on a later write.
                        ReportMtrStats(false, MtrStats);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Handles the answer to the close prompt, and only while the shift is in CLOSE_CONFIRMING.
     * Confirming marks the shift CLOSING for TimerProc to report. Declining reopens it, saves it,
     * then clears the driver and loads the driver-0 shift.
     */
    public void CloseShiftConfirmed(boolean bConfirmed) {
        if (pShift.iState != ShiftItem.SHIFT_STATE_CLOSE_CONFIRMING)
            return;
        if (bConfirmed) {
            // Mark it for compiling into a report
            synchronized (mShiftObjLock) {
                // TimerProc picks up CLOSING on its next tick, with no delay, and builds and
                // prints the report.
                pShift.iState = ShiftItem.SHIFT_STATE_CLOSING;
                pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                WriteShift(pShift);
            }
        } else {
            // Reverse what we did
            synchronized (mShiftObjLock) {
                pShift.iState = ShiftItem.SHIFT_STATE_OPEN;
                pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                WriteShift(pShift);
            }
            // Clearing the driver and loading with id 0 also points sUserPath at the User0 folder;
            // later timer ticks skip every transition until a driver id is set again.
            lDriverId = 0;
            pShift = LoadShift(lDriverId);
        }
    }

    /**
     * Books meter totals into pShift according to its current state; bOpen plays no part. An
     * opening reply fills both the open and close totals, sets OPEN and saves. A closing reply
     * fills only the close totals and sets CLOSE_CONFIRM without saving. It always returns false
     * and needs pShift to be set.
     */
    public boolean ReportMtrStats(Boolean bOpen, CmiInterface.StatsData MtrStats) {
        if (mParent.set.isEnabled3(4096L)) { // Shift enabled
            switch (pShift.iState) {
                // Copying the opening totals into the close totals too keeps the report at zero if
                // closing stats never arrive. For example, with 500 trips at both ends,
                // CalcMtrStats.iTrips comes out as 500 - 500 = 0.
                case ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS:
                    // Handle response
                    synchronized (mShiftObjLock) {
                        Log.d("JD_LOG", "Shift Report:ReportMtrStats: SHIFT_STATE_OPEN_REQ_MTR_STATS -> SHIFT_STATE_OPEN");

                        pShift.OpenMtrStats.iTrips = MtrStats.totalTrips;
                        pShift.OpenMtrStats.iFare = MtrStats.totalFares;
                        pShift.OpenMtrStats.iExtra = MtrStats.totalExtras;
                        pShift.OpenMtrStats.iTax = MtrStats.totalTax;
                        pShift.OpenMtrStats.iSurcharge = MtrStats.totalSurcharges;
                        pShift.OpenMtrStats.iDistance = MtrStats.totalDistance;
                        pShift.OpenMtrStats.iPaidDistance = MtrStats.totalPaidDistance;

                        pShift.CloseMtrStats.iTrips = MtrStats.totalTrips;
                        pShift.CloseMtrStats.iFare = MtrStats.totalFares;
                        pShift.CloseMtrStats.iExtra = MtrStats.totalExtras;
                        pShift.CloseMtrStats.iTax = MtrStats.totalTax;
                        pShift.CloseMtrStats.iSurcharge = MtrStats.totalSurcharges;
                        pShift.CloseMtrStats.iDistance = MtrStats.totalDistance;
                        pShift.CloseMtrStats.iPaidDistance = MtrStats.totalPaidDistance;

                        pShift.iState = ShiftItem.SHIFT_STATE_OPEN;
                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        WriteShift(pShift);
                    }
                    break;

                // Moving to CLOSE_CONFIRM lets TimerProc raise the close prompt 2 s later; nothing
                // is written to disk in this case.
                case ShiftItem.SHIFT_STATE_CLOSE_REQ_MTR_STATS:
                    synchronized (mShiftObjLock) {
                        // Got Stats, book it
                        Log.d("JD_LOG", "Shift Report:ReportMtrStats: SHIFT_STATE_CLOSE_REQ_MTR_STATS -> SHIFT_STATE_CLOSE_CONFIRM");

                        pShift.CloseMtrStats.iTrips = MtrStats.totalTrips;
                        pShift.CloseMtrStats.iFare = MtrStats.totalFares;
                        pShift.CloseMtrStats.iExtra = MtrStats.totalExtras;
                        pShift.CloseMtrStats.iTax = MtrStats.totalTax;
                        pShift.CloseMtrStats.iSurcharge = MtrStats.totalSurcharges;
                        pShift.CloseMtrStats.iDistance = MtrStats.totalDistance;
                        pShift.CloseMtrStats.iPaidDistance = MtrStats.totalPaidDistance;

                        pShift.iState = ShiftItem.SHIFT_STATE_CLOSE_CONFIRM;
                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    }
                    break;

                // Replies that arrive after a timeout fallback, or in any other state, are
                // dropped.
                default:
                    // Not in right state, ignore
                    break;
            }

        }

        return false;
    }

    public String ShiftLastReport() { return sLastReport; }

    /**
     * Creates a placeholder shift with a fresh UUID when none is published, so the returned UUID
     * is never null here.
     */
    public String ShiftUUid() {
        if (pShift == null) {
            pShift = new ShiftItem();
            pShift.sShiftUuid = java.util.UUID.randomUUID().toString();
        }
        return (pShift != null ? pShift.sShiftUuid : "");
    }

    /**
     * Fills the calculated fields of rpt from its close totals minus its open totals, then works
     * out tax and commission from the percentage settings. Results are rounded to whole units with
     * Math.round. A null rpt is ignored.
     */
    public void BuildReport(ShiftItem rpt) {
        float RoundFares = 0;
        if (rpt != null) {
            rpt.CalcMtrStats.iTrips = rpt.CloseMtrStats.iTrips - rpt.OpenMtrStats.iTrips;
            rpt.CalcMtrStats.iFare = rpt.CloseMtrStats.iFare - rpt.OpenMtrStats.iFare;
            rpt.CalcMtrStats.iExtra = rpt.CloseMtrStats.iExtra - rpt.OpenMtrStats.iExtra;
            rpt.CalcMtrStats.iTax = rpt.CloseMtrStats.iTax - rpt.OpenMtrStats.iTax;
            rpt.CalcMtrStats.iSurcharge = rpt.CloseMtrStats.iSurcharge - rpt.OpenMtrStats.iSurcharge;
            rpt.CalcMtrStats.iDistance = rpt.CloseMtrStats.iDistance - rpt.OpenMtrStats.iDistance;
            rpt.CalcMtrStats.iPaidDistance = rpt.CloseMtrStats.iPaidDistance - rpt.OpenMtrStats.iPaidDistance;

            // Unpaid distance is the shift's total distance less its paid distance; for example,
            // 120 - 90 gives 30.
            rpt.CalcMtrStats.iUnPaidDistance = rpt.CalcMtrStats.iDistance - rpt.CalcMtrStats.iPaidDistance;

            rpt.iMeteredTrips = rpt.CalcMtrStats.iTrips;
            // iFlatRateTrips is not set in this method; whatever value the shift already holds is
            // added to the metered trips.
            rpt.iTotalTrips = rpt.iMeteredTrips + rpt.iFlatRateTrips;

            //calculate Tax and Commission

            float t = (float) mParent.set.getShiftReportTax();
            // The setting is a whole percentage, so a setting of 13 becomes 0.13.
            t = t / (float) 100;    //so converting xx to 0.xx needed

            float c = (float) mParent.set.getShiftReportCommission();
            c = c / (100);          //so converting xx to 0.xx needed

            // Example with tax included: a fare of 1130 at 13% becomes round(1130 / 1.13) = 1000,
            // tax becomes round(1000 * 0.13) = 130, and with extras of 50 and 10% commission, the
            // commission is round((1000 + 50 + 130) * 0.10) = 118.
            if (mParent.set.getShiftReportTaxIncludedToFare()) {
                //remove already included Tax%  iFare = PreTaxFare + (t * PreTaxFare) --> solve for PreTaxFare
                RoundFares = (float) rpt.CalcMtrStats.iFare;
                RoundFares = RoundFares / (1 + t);
                rpt.CalcMtrStats.iFare = Math.round(RoundFares);
            }

            RoundFares = (float) rpt.CalcMtrStats.iFare; //round iFare for next calculation
            rpt.iCalcTax = Math.round(RoundFares * t);

            RoundFares = (float) (rpt.CalcMtrStats.iFare + rpt.CalcMtrStats.iExtra + rpt.iCalcTax);
            // Commission is taken on fare plus extras plus the calculated tax, not on the fare
            // alone.
            rpt.iCalcCommission = Math.round(RoundFares * c);
        }
    }

    /**
     * Adds the tip of an approved card, account, card-balance or cash payment to the current
     * shift's tips. It needs a logged-in driver, shifts enabled and pShift set.
     */
    public void ShiftPOSProcess(inPos p) {
        if (p != null) {
            if ((lDriverId != 0) && mParent.set.isEnabled3(4096L)) { // Shift enabled
                if ((p.SubType == inPos.CARD_APPROVED) ||
                        (p.SubType == inPos.ACCOUNT_APPROVED) ||
                        (p.SubType == inPos.CARD_APPROVED_BALANCE) ||
                        (p.SubType == inPos.CASH_APPROVED)) {
                    if (p.Tip != null) {
                        int ii = 0;
                        int i = 0;
                        // Only digit characters count, so separators and symbols are skipped; a
                        // tip string of "$12.50" adds 1250.
                        for (; i < p.Tip.length(); i++) {
                            char c = p.Tip.charAt(i);
                            if (Character.isDigit(c)) {
                                ii = (ii * 10) + ((int) c - '0');
                            }
                        }

                        synchronized (mShiftObjLock) {
                            pShift.iTips += ii;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the shift saved for driver uid, or a new one with a fresh UUID when shifts are
     * disabled or no readable file exists. On the way it creates the User<uid>/Shift folders,
     * repoints sUserPath and backs the folder up. A new shift is written straight away only for a
     * nonzero uid.
     */
    private ShiftItem LoadShift(long uid) {
        ShiftItem data = null;
        String[] files = null;
        File file;

        if (mParent.set.isEnabled3(4096L)) { // Shift enabled
            // Create user directory
            sUserPath = sAppPath + USER_DIRECTORY + uid;
            file = new File(sUserPath);
            file.mkdir();
            sUserPath += SHIFT_DIRECTORY;
            file = new File(sUserPath);
            file.mkdir();

            //ensure back up is made
            BackupShift();

            // The backup is made before reading, because ReadShift deletes files it cannot
            // deserialize.
            files = file.list();
            if (files != null) {
                for (String s : files) {
                    // Look for shift files
                    if (s.matches(SHIFT_FILE_NAME)) {
                        // Read Shift file
                        data = ReadShift(sUserPath + "/" + s);
                        if (data != null)
                            break;
                    }
                }
            }
        }
        // When nothing could be read, a new shift is created; for driver 0 it stays in memory
        // only.
        if (data == null) {
            data = new ShiftItem();
            data.sShiftUuid = java.util.UUID.randomUUID().toString();

            // Open new
            if (uid != 0)
                WriteShift(data);
        }
        return data;
    }

    /**
     * Copies the current shift folder to a matching folder on external storage through the Files
     * helper, after calling Files.delete on the backup folder. IO errors are logged and otherwise
     * ignored.
     */
    protected void BackupShift() {
        String sBackupRoot = "mkc/data";
        String sExtPath = Environment.getExternalStorageDirectory().getPath();
        // For driver 42 this is <external>/mkc/data/User42/Shift. It uses lDriverId, which
        // LoadShift's callers set to the id being loaded, so the backup matches sUserPath.
        String sBackupPath = sExtPath + "/" + sBackupRoot + USER_DIRECTORY + lDriverId + SHIFT_DIRECTORY;
        File bkup, frms;

        frms = new File(sUserPath);
        bkup = new File(sBackupPath);

        try {
            bkup.mkdirs();
            Files.delete(bkup);
            Files.copy(frms, bkup);
        } catch (IOException ignored) {
            Log.i("DriveLinQ", "Frames:Backup IO Exception");
        }
    }

    /**
     * Deserializes one ShiftItem from the given path with Java object serialization and returns
     * it, or null on any failure.
     */
    private ShiftItem ReadShift(String file) {
        ShiftItem data = null;
        try {
            File f = new File(file);
            FileInputStream fis = new FileInputStream(f);
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                ShiftItem readData = (ShiftItem) is.readObject();
                is.close();
                data = readData;
            } finally {
                fis.close();
            }

        } catch (FileNotFoundException ignored) {
            android.util.Log.e("ShiftReport", file + " Read File Not Found Exception");
        } catch (StreamCorruptedException ignored) {
            android.util.Log.e("ShiftReport", file + " Read Stream Corrupted Exception");
        } catch (IOException e) {
            // Generic read failures and unknown classes delete the file, so the next load starts a
            // new shift. FileNotFound and StreamCorrupted are IOException subclasses caught
            // earlier, so they leave the file in place.
            android.util.Log.e("ShiftReport", file + " Read IO Exception");
            (new File(file)).delete();
        } catch (ClassNotFoundException e) {
            android.util.Log.e("ShiftReport", file + " Read Class Not Found Exception");
            (new File(file)).delete();
        }

        return data;
    }

    /**
     * Serializes data over the Shift.obj file in the current sUserPath folder, replacing its
     * contents. It returns true only when shifts are enabled, data is non-null and the write
     * succeeds; errors are logged and return false.
     */
    private boolean WriteShift(ShiftItem data) {
        boolean bRet = false;

        try {
            if (mParent.set.isEnabled3(4096L)) {
                if (data != null) {
                    // The target depends on the last LoadShift, so writing a shift after another
                    // driver has been loaded saves it into that driver's folder.
                    String file = sUserPath + "/" + SHIFT_FILE_NAME;
                    File f = new File(file);
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        ObjectOutputStream os = new ObjectOutputStream(fos);
                        os.writeObject(data);
                        os.close();
                    } finally {
                        fos.close();
                    }
                    bRet = true;
                }
            }
        } catch (FileNotFoundException ignored) {
            android.util.Log.e("ShiftReport", "Save File Not Found Exception", ignored);
        } catch (IOException ignored) {
            android.util.Log.e("ShiftReport", "Save IO Exception", ignored);
        }
        return bRet;
    }

    /**
     * One tick of the state thread. With the thread OPEN, a published shift and a logged-in
     * driver, it moves pShift along by elapsed time. It prompts 1.5 s after OPEN_CONFIRM and 2 s
     * after CLOSE_CONFIRM. It falls back when a prompt or stats request times out, and compiles,
     * prints and finishes a CLOSING shift.
     */
    private void TimerProc() {
        ShiftItem CompShift = null;

        // Elapsed times are differences of monotonic milliseconds, so changes to the wall clock do
        // not shorten or stretch these delays.
        long iCurrentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        switch (iState) {
            case SHIFT_THREAD_STATE_OPEN:
                // Check for Current Shift
                if (pShift != null) {
                    synchronized (mShiftObjLock) {
                        // A valid driver is logged in
                        if (lDriverId != 0) {
                            switch (pShift.iState) {
                                case ShiftItem.SHIFT_STATE_OPEN_CONFIRM:
                                    // OpenShiftConfirmed acts only once the shift has moved to
                                    // OPEN_CONFIRMING here; the dialog is tagged with the
                                    // Shift:Open query.
                                    if ((iCurrentTime - pShift.iStateTime) >= 1500) {
                                        // After 1.5 sec delay...ask to confirm opening
                                        pShift.iState = ShiftItem.SHIFT_STATE_OPEN_CONFIRMING;
                                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                        mParent.Confirmation(SHIFT_OPEN_QUERY,
                                                mParent.string(R.string.CONFIRM),
                                                mParent.string(R.string.OPEN_SHIFT), "", "", "");
                                    }
                                    break;

                                case ShiftItem.SHIFT_STATE_OPEN_CONFIRMING:
                                    // An unanswered open prompt keeps the existing shift, as if it
                                    // had been confirmed.
                                    if ((iCurrentTime - pShift.iStateTime) >= SHIFT_OPEN_CONFIRM_TIMEOUT) {
                                        pShift.iState = ShiftItem.SHIFT_STATE_OPEN;
                                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                        // Save file
                                        WriteShift(pShift);
                                    }
                                    break;

                                case ShiftItem.SHIFT_STATE_OPEN_REQ_MTR_STATS:
                                    // Without a meter reply within 10 s, the shift opens with its
                                    // totals unchanged.
                                    if ((iCurrentTime - pShift.iStateTime) >= SHIFT_MTR_STATS_REQ_TIMEOUT) {
                                        pShift.iState = ShiftItem.SHIFT_STATE_OPEN;
                                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                        // Save file
                                        WriteShift(pShift);
                                    }
                                    break;

                                case ShiftItem.SHIFT_STATE_CLOSE_CONFIRM:
                                    // A longer delay than the open prompt; CloseShiftConfirmed
                                    // acts only after this change to CLOSE_CONFIRMING, and the
                                    // dialog is tagged Shift:Close.
                                    if ((iCurrentTime - pShift.iStateTime) >= 2000) {
                                        // After 2.0 sec delay...ask to confirm closing
                                        pShift.iState = ShiftItem.SHIFT_STATE_CLOSE_CONFIRMING;
                                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                        mParent.Confirmation(SHIFT_CLOSE_QUERY,
                                                mParent.string(R.string.CONFIRM),
                                                mParent.string(R.string.CLOSE_SHIFT), "", "", "");
                                    }
                                    break;

                                case ShiftItem.SHIFT_STATE_CLOSE_REQ_MTR_STATS:
                                    // On timeout, the close totals keep whatever they held, which
                                    // is the opening totals when the opening stats were booked,
                                    // and the close prompt follows 2 s later.
                                    if ((iCurrentTime - pShift.iStateTime) >= SHIFT_MTR_STATS_REQ_TIMEOUT) {
                                        pShift.iState = ShiftItem.SHIFT_STATE_CLOSE_CONFIRM;
                                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                        WriteShift(pShift);
                                    }
                                    break;

                                case ShiftItem.SHIFT_STATE_CLOSE_CONFIRMING:
                                    // An unanswered close prompt reopens the shift, saves it, then
                                    // clears the driver and loads the driver-0 shift, in the same
                                    // way as declining.
                                    if ((iCurrentTime - pShift.iStateTime) >= SHIFT_CLOSE_CONFIRM_TIMEOUT) {
                                        // Save file
                                        pShift.iState = ShiftItem.SHIFT_STATE_OPEN;
                                        pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                        WriteShift(pShift);
                                        lDriverId = 0;
                                        // Load NEW default shift
                                        CompShift = LoadShift(lDriverId);
                                    }
                                    break;

                                // Runs on the first tick after CLOSING is set, with no time check:
                                // the calculated totals are built, the report is formatted with
                                // Template and printed, and the text is kept for ShiftLastReport.
                                case ShiftItem.SHIFT_STATE_CLOSING:
                                    // Compile a report
                                    BuildReport(pShift);
                                    Template temp = new Template(mParent, mParent.ConfigLocal);
                                    sLastReport = temp.format(pShift);
                                    // Print report
                                    mParent.Printing(sLastReport);
                                    if (mParent.hRefresh != null) {
                                        // Sends message 1008 with subType 100801 to the owner's
                                        // refresh handler once the report has gone to the printer;
                                        // this is skipped when no handler is set.
                                        Message m = mParent.hRefresh.obtainMessage(1008);
                                        Bundle b = new Bundle();
                                        b.putInt("subType", 100801);
                                        m.setData(b);
                                        mParent.hRefresh.sendMessage(m);
                                    }

                                    pShift.iState = ShiftItem.SHIFT_STATE_CLOSED;
                                    pShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                    WriteShift(pShift);
                                    lDriverId = 0;
                                    // The closed shift is saved in its driver's folder first; then
                                    // the driver-0 shift is loaded, and it is marked CLOSED in
                                    // memory only, so the next OpenShift starts a new shift.
                                    CompShift = LoadShift(lDriverId);
                                    CompShift.iState = ShiftItem.SHIFT_STATE_CLOSED;
                                    CompShift.iStateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                                    break;

                                default:
                                    break;
                            }
                        }
                        // The replacement is published inside the outer lock, and the nested
                        // synchronized block on the same lock is reentrant, so it does not block.
                        if (CompShift != null) {
                            synchronized (mShiftObjLock) {
                                pShift = CompShift;
                            }
                        }
                    }
                }
                break;

            case SHIFT_THREAD_STATE_EXIT:
                break;
        }
    }
}
