/*
 * Application object created by Android before any activity: it installs MultiDex, forces a saved
 * UI language, routes ACRA crash reports to timestamped text files and tracks the foreground
 * activity. Static fields expose the application context and an optional GoogleApiServiceAdapter
 * to other classes, so both are usable only after onCreate has run. Low-memory events go to the
 * AppNotifier observer and are written, with a per-process memory table, to the same folder as
 * crash reports. clearCache and clearCacheFolder prune old files from the app's cache directory.
 */
package mkc.drivelinq;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.rest.client.GoogleApiServiceAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * In TOAST mode a crash shows the crash_toast_text message; the report itself goes to the
 * OwnSender set in onCreate.
 */
@ReportsCrashes(
		formKey = "",
		mode = ReportingInteractionMode.TOAST,
		resToastText=R.string.crash_toast_text


)
// Instantiated by the Android OS on Application Startup
public class drivelinq extends Application {
	public static String TAG = "DriveLinQ.App";

	// Internal Variables
	private AppNotifier mNotifier;
	/**
	 * Stays null unless a saved Language differs from the current one; onConfigurationChanged
	 * reapplies it.
	 */
	private Locale locale = null;

	/**
	 * Set on every resume and cleared on every pause, so it is null while no activity of this app
	 * is in front.
	 */
	private Activity activeActivity;

	/**
	 * Null until onCreate assigns it; getGoogleServerApiKey depends on it.
	 */
	private static Context sContext;
	private static GoogleApiServiceAdapter googleApiAdapter;
	//DriveLinQ Application init - executed during App Create

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so classes in secondary dex files can load before any app code
		// uses them.
		MultiDex.install(this);
	}
	@Override
	public void onCreate() {
		try {
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
			Configuration config = getBaseContext().getResources().getConfiguration();

			String lang = prefs.getString("Language","");
			// An empty Language preference keeps the system locale.
			if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {

				locale = null;
				String parts[];
				// Splits on the hyphen: "pt-BR" gives Locale("pt","BR") and "de" gives
				// Locale("de"); anything after a second hyphen is ignored.
				parts = lang.split("-");
				if ( parts.length>1 ) {
					locale = new Locale(parts[0], parts[1]);
				} else {
					locale = new Locale(lang);
				}

				Locale.setDefault(locale);

				config.locale = locale;

				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			}




			// Initialize Trigger on Low Memory
			mNotifier = new AppNotifier();

			// Initialize ACRA
			ACRA.init(this);
			OwnSender osender = new OwnSender();
			ErrorReporter.getInstance().setReportSender(osender);
			
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

			builder.detectFileUriExposure();

		} catch (Exception e) {
			// A failure here is only logged; super.onCreate and the lines after it still run.
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		super.onCreate();

		sContext = this;
		setupActivityListener();
		try {
			// The adapter is built only when bit 16 (value 65536) of the SetItems5 flags is set;
			// otherwise googleApi() returns null.
			if (isEnabled("SetItems5", 65536)) {
				googleApiAdapter = new GoogleApiServiceAdapter(R.string.endpoint_google_api);;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}


	}
	/**
	 * Reads a long from the preferences file named after the package; a missing key reads as 0 and
	 * yields false. Example: flags 65537 with mask 65536 give a nonzero AND, so true.
	 */
	private boolean isEnabled(String key, long mask){
		SharedPreferences preferences = getSharedPreferences(getPackageName(), Application.MODE_PRIVATE);
		long flags = preferences.getLong(key,0);
		if ((flags & mask)!= 0) {
			return true;
		}
		return false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies the saved language so the new configuration keeps it instead of the system
		// locale.
		if (locale!=null) {
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
		}

	}

	public AppNotifier getObserver() { return mNotifier; }

	@Override
	public void onLowMemory() {
		
		// Observers get value 1 before the memory report is written.
		mNotifier.setValue(1); // low memory event
		save("On Low Memory..." + "\r\n" + getMemStatus());
		super.onLowMemory();
		
	}


	protected void save(CrashReportData Report) {
		this.save(Report.toString());
	}
	
	protected void save(String Report) {

		// Each report is a file named by the current time, such as 20240115093005.txt, under
		// mkc/errors on external storage.
		String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mkc/errors";
		Time Now = new Time();
		Now.setToNow();	
		String FileName =  Now.format("%Y%m%d%H%M%S") + ".txt";

	    File ErrorsFile;
	    BufferedWriter bw = null;
	    
	    // mkdir creates only the errors folder, so the mkc folder must already exist for the write
	    // to succeed.
	    new File(cacheDir).mkdir();
	    ErrorsFile = new File(cacheDir,FileName);

    	try  {
    	      
    	      // createNewFile returns false when that name exists, so a second report within the
    	      // same second is dropped.
    	      boolean result = ErrorsFile.createNewFile();
    	      if (result) {
    	    	  bw = new BufferedWriter(new FileWriter(ErrorsFile));
    	    	  bw.write(Report);
    	    	  bw.close();
    	      }
    	 }
    	catch (IOException e) {
    	        Log.i("CrashReportData", "Write IO Exception");
    	}
    	finally {
    		// Closes the writer when write threw; a second close after a normal write does
    		// nothing.
    		if (bw != null) {
    			try {
    				bw.close();
    			} catch (IOException e) {
    				Log.i("CrashReportData", "Close IO Exception");
    			}
    		}
    	}
	}
	
	/**
	 * Exact, case-sensitive comparison against the names ActivityManager reports; a null name
	 * returns false.
	 */
	boolean isNamedProcessRunning(String processName){
		
		if (processName == null) return false;		
	
	    ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
	
	    for(ActivityManager.RunningAppProcessInfo process : procList){	    	    
	        if(processName.equals(process.processName))
	                 return true;	        	
	     }
	     return false;
	}

	/**
	 * Clear files in all cache folders older than a specified number of days.
	 * Files in sub folders are recursive deleted even if the parent folder is
	 * newer than the allotted number of days.
	 * @param dir The directory that is the starting point for the recursion.
	 * @param numDays An integer specifying the age of files to be deleted.
	 * @return The number of files deleted.
	 */
	static int clearCacheFolder(final File dir, final int numDays) {
		int deletedFiles = 0;
		if (dir!= null && dir.isDirectory()) {
			try {
				for (File child:dir.listFiles()) {

					//first delete subdirectories recursively
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}

					//then delete the files and subdirectories in this dir
					//only empty directories can be deleted, so subdirs have been done first
					if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			}
			catch(Exception e) {
				Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		return deletedFiles;
	}

	/**
	 * Delete the files older than numDays days from the application cache
	 * 0 means all files.
	 * @param context the application context.
	 * @param numDays An integer specifying the age of files to be deleted.
	 * @return The number of files deleted.
	 */
	public static int clearCache(final Context context, final int numDays) {
		Log.i(TAG, String.format("Starting cache prune, deleting files older than %d days", numDays));
		// Prunes only the internal cache directory from getCacheDir.
		int numDeletedFiles = clearCacheFolder(context.getCacheDir(), numDays);
		Log.i(TAG, String.format("Cache pruning completed, %d files deleted", numDeletedFiles));
		return numDeletedFiles;
	}

	public String getMemStatus() {
		String Info = "";
		
		ActivityManager am =  (ActivityManager)getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    am.getMemoryInfo(mi);
	    
		Info += "Memory" + "\r\n";
		Info += "Available:" + String.valueOf(mi.availMem)  + "\r\n"; 
		Info += "LowMemory:" + String.valueOf(mi.lowMemory) + "\r\n";
		Info += "Threshold:" + String.valueOf(mi.threshold) + "\r\n"; 
				
		List<ActivityManager.RunningAppProcessInfo> pids =  am.getRunningAppProcesses();
		// TreeMap sorts the rows by ascending pid.
		Map<Integer, String> pidMap = new TreeMap<>();
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : pids) {
		    pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
		}
		Collection<Integer> keys = pidMap.keySet();
		
		Info += "PID\tPrivate\tPss\tShared\tName" + "\r\n";
		for(int key : keys){
	        int pids2[] = new int[1];
	        pids2[0] = key;
	        // Queries one pid per call so each row matches its pid; Debug.MemoryInfo totals are in
	        // kilobytes, while availMem and threshold above are bytes.
	        android.os.Debug.MemoryInfo[] MI = am.getProcessMemoryInfo(pids2);
	        for(android.os.Debug.MemoryInfo memoryInfo : MI){
	            Info += String.format("%d\t", pids2[0]);
	        	Info += memoryInfo.getTotalPrivateDirty() + "\t";
	            Info += memoryInfo.getTotalPss() + "\t";
	            Info += memoryInfo.getTotalSharedDirty() + "\t";
	            Info += pidMap.get(pids2[0]) + "\r\n";
	        }
	    } 		
	    
		return Info;
	}
		
	/**
	 * Writes each ACRA report to a local file through save instead of sending it anywhere.
	 */
	public class OwnSender implements ReportSender {

	    @Override
	    public void send(CrashReportData report) throws ReportSenderException {
	    	save(report);
	    }   
	}

	private void setupActivityListener() {
		// Lifecycle callbacks exist from API 14; on older versions activeActivity stays null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;
		this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				Log.i(TAG, String.format("onActivityResumed: %s", activity.getComponentName()));
				activeActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				Log.i(TAG, String.format("onActivityPaused: %s", activity.getComponentName()));
				activeActivity = null;
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	public Activity getActiveActivity() {
		return activeActivity;
	}

	public static Context getContext() {
		return sContext;
	}

public static GoogleApiServiceAdapter googleApi() {
	return googleApiAdapter;
}
	/**
	 * Returns the GoogleAPI value stored in the package-named preferences, or the Maps API key
	 * string resource when none is stored; needs sContext set by onCreate.
	 */
	public  static String getGoogleServerApiKey() {
		SharedPreferences preferences = sContext.getSharedPreferences(sContext.getPackageName(), Application.MODE_PRIVATE);
		return preferences.getString("GoogleAPI",sContext.getResources().getString(R.string.com_google_android_maps_v2_API_KEY) );
	}
}
