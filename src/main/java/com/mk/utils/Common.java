/*
 * Inspects the running processes, tasks and services through ActivityManager to tell which app and
 * activity are in the foreground, and adds small unrelated helpers for empty checks, a
 * location-settings prompt, lenient JSON parsing, name/value pairs, car UI mode and battery
 * temperature. isStillActive chains getForegroundApp into getActivityForApp and compares the
 * result with what the caller saw earlier. Each method that takes an ActivityManager accepts null
 * and then fetches one from the Context. All members are static and no state is kept between
 * calls.
 */
package com.mk.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import mkc.drivelinq.netutils.NameValue;

import org.json.JSONException;
import org.json.JSONObject;

public final class Common {
	/**
	 * Returns the first process in the system list whose importance is exactly
	 * IMPORTANCE_FOREGROUND, skipping null entries. If several processes are foreground, list
	 * order decides which one is returned; if none is, the result is null.
	 */
	static RunningAppProcessInfo getForegroundApp(Context ctx, ActivityManager mgr) {
        if (mgr == null) mgr = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
    	for (RunningAppProcessInfo process : processes) {
    		if (process != null) if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return process;
    	}
    	return null;
    }
    /**
     * Matches the process name against the package name of each task's base activity and returns
     * the top activity of the first task that matches. A match needs exact string equality, so it
     * returns null when no task's base package equals the process name, or when app is null.
     */
    static ComponentName getActivityForApp(Context ctx, ActivityManager mgr, RunningAppProcessInfo app) {
    	if (app == null) return null;
        if (mgr == null) mgr = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
    	// 9999 is the maximum number of tasks requested, so the loop can see every task the system
    	// reports.
    	List<RunningTaskInfo> tasks = mgr.getRunningTasks(9999);
    	for (RunningTaskInfo task : tasks) {
    		if (task.baseActivity.getPackageName().equals(app.processName)) return task.topActivity;
    	}
    	return null;
    }
    /**
     * Returns true only when the current foreground process has the same name as callerApp, and
     * either caller is null, meaning any activity of that process counts, or the current top
     * activity compares equal to caller. For example, the same process with a different top
     * activity falls through to the log line and returns false.
     */
    static boolean isStillActive(Context ctx, ActivityManager mgr, RunningAppProcessInfo callerApp, ComponentName caller) {
    	if (callerApp == null) return false;
        RunningAppProcessInfo currentApp = getForegroundApp(ctx, mgr);
        ComponentName currentActivity = getActivityForApp(ctx, mgr, currentApp); 
        if (currentApp != null) if (currentApp.processName.equals(callerApp.processName)) {
        	if (caller == null) return true;
        	if ((currentActivity != null) && (currentActivity.compareTo(caller) == 0)) return true;
        }
        Log.i("UTILS", "isStillActive returns false - CallerProcess: " +
        	callerApp.processName + " CurrentProcess: " + ((currentApp == null)?"null":currentApp.processName) + 
			" CallerActivity:" + ((caller == null)?"null":caller.toString()) + 
			" CurrentActivity: " + ((currentActivity == null)?"null":currentActivity.toString()));
        return false;
    }
    /**
     * Scans the running services for one whose process name equals process exactly. A null or
     * empty name returns false before any system call. The foreground app is looked up only for
     * the log line.
     */
    public static boolean isRunningService(Context ctx, ActivityManager mgr, String process) {
    	if ((process == null) || process.isEmpty()) return false;
        if (mgr == null) mgr = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        RunningAppProcessInfo currentApp = getForegroundApp(ctx, mgr);
    	List<RunningServiceInfo> services = mgr.getRunningServices(9999);
    	for (RunningServiceInfo service : services) {
    		if (service.process.equals(process)) {
    			Log.i("UTILS", "Process: " + process + " CurrentProcess: " + ((currentApp == null)?"null":currentApp.processName));
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * A whitespace string such as " ", an empty array or an empty Map counts as non-empty; only
     * null, "" and an empty List count as empty.
     */
    public static boolean isEmpty(final Object o) {
        return (o==null) || ((o instanceof String) && ((String)o).equals("")) || ((o instanceof List<?>) && ((List<?>)o).isEmpty());
    }
    /**
     * The dialog is built on ctx, and the Settings button starts the location-source settings
     * screen through that same context, so ctx must be able to start activities.
     */
    public static void showSettingsAlert(final Context ctx) { 
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx); 
        alertDialog.setTitle("GPS is settings"); 
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?"); 
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog,int which) {
            	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
                ctx.startActivity(intent); 
            }       
        }); 
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            dialog.cancel(); 
            }
        }); 
        alertDialog.show();  
    }
    /**
     * Never returns null: when s does not parse, s is replaced by the word "JSONException" or
     * "Exception" and parsed again; that word is not a JSON object, so the second parse throws and
     * the empty object made first is returned.
     */
    public static JSONObject stringInJson(String s) {
        JSONObject temp = new JSONObject();
        boolean done = false;
        try {
            temp = new JSONObject(s);
            done = true;
        }
        catch (JSONException e) {
            s = "JSONException";
        }
        catch (Exception e) {
            s = "Exception";
        }
        if (!done) {
            try {
                temp = new JSONObject(s);
            }
            catch (Exception e) {
                // keep the empty object
            }
        }
        return temp;
    }
    public static NameValue getNvp(String name, String val ) {
        return new NameValue(name, val);
    }

    /**
     * Compares the current UI mode type with UI_MODE_TYPE_CAR and logs which case applied.
     */
    public static boolean isCarUiMode(Context context)
    {
        UiModeManager mUiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if(mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR){
            Log.d("DriveLinQ", "Running in Car mode");
            return true;
        }else{
            Log.d("DriveLinQ", "Running on a non-Car mode");
            return false;
        }
    }

    public static float batteryTemperature(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // Intent without leaving a receiver registered.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2; when the extra
        // is missing, the default 0 gives 0.0.
        int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        float temperature = temp/10f;
        Log.d("DriveLinQ", "Battery Temperature:" + temperature);

        return temperature;
    }
}
