/*
 * Acts as a launch screen that forwards an incoming "action" string to the web activity. It holds
 * a full wake lock from creation to destruction, and its window shows over the lock screen, turns
 * the screen on and dims what lies behind it. onResume starts a one-second MyCount that shows the
 * seconds left. When the timer finishes or the logo is tapped, SelectWebView opens the web
 * activity and this activity finishes. If the web activity already heads a running task, the
 * splash is skipped at once, and no permissions are requested here.
 */
package mkc.drivelinq;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mk.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import mkc.drivelinq.config.Identity;

public class sneakpreview extends Activity {
    /**
     * Acquired in onCreate before either branch, and released in onDestroy, so the pair also holds
     * when onCreate finishes early.
     */
    private PowerManager.WakeLock wl;
    private CountDownTimer countDownTimer;
    private TextView info;
    private ImageView img;
    /**
     * getStringExtra returns null when the intent has no "action", so this may be null rather than
     * empty. ShowWebView passes it on as is.
     */
    String act = "";
    public static String PrevUpdate;
    private Intent webApp;
    
	protected Boolean isActivityRunning(String name){
		ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if ( name.equalsIgnoreCase(task.baseActivity.getClassName()))
				return true;
		}
		return false;
	}
	
	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			act = getIntent().getStringExtra("action");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d( "sneakpreview", "OnCreate: " + act );

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness while this activity lives. The tag
        // is the local class name.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getLocalClassName());
        wl.acquire(); 

		if( isActivityRunning( String.format( "%s.web", web.PACKAGE_NAME)) ){
			Log.d( "sneakpreview", "Already running ... skip splash screen" );
			SelectWebView( act);
			finish();
		}
		else {
			setContentView(R.layout.main);
			setResult(0);
			// Stores the device identity before the views are set up, the same as in main.
			Init();

			info = (TextView) findViewById(R.id.info);

			// The dim level is set on the window attributes before FLAG_DIM_BEHIND is applied. The
			// mask equals the flags, so exactly these bits are turned on.
			getWindow().getAttributes().dimAmount = 0.50f;
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND |
									WindowManager.LayoutParams.FLAG_FULLSCREEN |
									WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
									WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							,
							WindowManager.LayoutParams.FLAG_DIM_BEHIND |
									WindowManager.LayoutParams.FLAG_FULLSCREEN |
									WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
									WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					);

			img = (ImageView) findViewById(R.id.logo);
			try {
				String imageInSD = getBaseContext().getFilesDir().getAbsolutePath() + "/config/view/Images/" + "logo.png";
				File f = new File(imageInSD);
				FileInputStream fs;

				fs = new FileInputStream(f);

				img.setImageBitmap(BitmapFactory.decodeStream(fs));
				fs.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Unlike main, the tap listener is attached even when the logo file cannot be read.
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					countDownTimer.cancel();
					SelectWebView(act);
					finish();
				}
			});
			
		}
	}

    @Override
    protected void onDestroy() {
    	wl.release(); // Release wake lock
    	super.onDestroy();
    }


	@Override
	protected void onPause() {
		SharedPreferences prefs = getSharedPreferences(
				"DriveLinQ", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		countDownTimer.cancel();
		super.onPause();
	}

	@Override
	protected void onResume() {
		SharedPreferences prefs = getSharedPreferences("DriveLinQ",
				Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		countDownTimer = new MyCount(1000, 1000).start();
		super.onResume();
	}

	/**
	 * Built with 1000 ms and a 1000 ms interval, so it finishes about one second after each
	 * resume.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			SelectWebView(act);
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the remaining time, so 1500 ms shows "1s." and 999 ms shows
			// "0s.".
			info.setText((millisUntilFinished / 1000) + "s.");
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) { // Handle menu
		// selections
		switch (item.getItemId()) {
			case R.id.gps: // Show GPS settings page
				ShowWebView("file:///android_asset/GPS.htm");
				break;
			case R.id.view:
				Toast.makeText(this, "Interface", Toast.LENGTH_SHORT).show();
				break;
			case R.id.network: // Show Network settings page
				ShowWebView("file:///android_asset/Network.htm");
				break;
			case R.id.registration: // Show Web Activity
				ShowWebView(mkc.drivelinq.config.Settings.onService(getSharedPreferences(getPackageName(), MODE_PRIVATE), Constants.getServiceURL() + "Registration.aspx"));
				break;
			case R.id.ident: // Show Vehicle page
				ShowWebView("file:///android_asset/Vehicle.htm");
				break;
			default:
				if (!item.hasSubMenu())
					Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
				else
					return false;
		}
		return true;
	}

	/**
	 * Tapping the notification opens the web activity. The vibrate pattern alternates between
	 * pause and buzz: wait 100 ms, vibrate 250, wait 100, vibrate 500. Using R.string.app as the
	 * id means each new call replaces the previous notification.
	 */
	protected void showNotification(String title, String message) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(ns);
		CharSequence text = title.subSequence(0, title.length());
		CharSequence msg = message.subSequence(0, message.length());
		Intent notificationIntent = new Intent(this, web.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		Notification note = new Notification(R.drawable.icon, msg,
				System.currentTimeMillis());
		long[] vibrate = new long[] { 100, 250, 100, 500 };
		note.vibrate = vibrate;
		note.setLatestEventInfo(this, text, msg, contentIntent);
		
		nm.notify(R.string.app, note);
	}
	
	/**
	 * Rebuilds the status message on any change to the "DriveLinQ" preferences. It is registered
	 * and removed with the resume and pause cycle.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			final String newMessage = getUpdateMessage(sneakpreview.this, sharedPreferences);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView info = (TextView) findViewById(R.id.info);
					info.setText(newMessage);
				}
			});

		}
	};
	
	public static String getUpdateMessage(Context context,
			SharedPreferences pref) {
		String format = context.getResources()
				.getString(R.string.message_format);
		return String.format(format, pref.getString("PREFS_CUR_UPDATE", "N/A"),
				pref.getString("LAST_CHECK", "N/A"));
	}
	
	 public boolean Init() {
	    SharedPreferences Prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		String DevUUID = Prefs.getString("DeviceUUID", "");
		SharedPreferences.Editor prEditor = Prefs.edit();
	    if( DevUUID.length() == 0 ) { // If no device UUID stored yet do new Identification
            DevUUID = new Identity(getBaseContext(), getContentResolver()).deviceUUID.toString();
            prEditor.putString("DeviceUUID", DevUUID);
	        }
        prEditor.putString("Model", Build.FINGERPRINT);
        prEditor.putString("Manufacturer", Build.MANUFACTURER);
	    prEditor.commit();
	    return true;
	}

    /**
     * Adds the act field as the "action" extra next to "url". Unlike main, no no-animation flag is
     * added.
     */
    public void ShowWebView( String uri ){	// Display embedded web browser window
    	Bundle extras = new Bundle(); 
    	extras.putString( "url", uri );
		extras.putString( "action", act );
    	if (webApp == null)
    		webApp = new Intent(getApplicationContext(), web.class);
    	webApp.putExtras(extras);
		webApp.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
    	if (webApp != null)
    		startActivity(webApp);
    }

    /**
     * The action reaches the web activity through the act field in ShowWebView, not through this
     * parameter. Unlike main, no environment code is set before the registration URL is built.
     */
    public void SelectWebView( String action ){	// If unregistered load registration form from 
		// WEB, if registered load caution page
		SharedPreferences Prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE); // Get preferences
		if (Prefs.getString("Company", "").length() > 0) // Show caution if license exists
			ShowWebView("file:///android_asset/Caution.htm");
		else
			ShowWebView(mkc.drivelinq.config.Settings.onService(getSharedPreferences(getPackageName(), MODE_PRIVATE), Constants.getServiceURL() + "Registration.aspx"));
    }

}
