/*
 * Android service that starts a background thread on each start request. The thread logs its start
 * and finish and then stops the service. The old onStart callback and onStartCommand both lead to
 * the same helper. showNotification builds a vibrating notification that opens the web screen with
 * an empty "url" extra.
 */
package mkc.drivelinq.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

public class ReportService extends Service
{
	private static final String DEBUG_TAG = "ReportService";
	
	private ReportThread background;
		  
	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate()	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        // Only the thread from the latest start is held here, because each start replaces
        // background.
        background.interrupt();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		doServiceStart(intent, startId);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		doServiceStart(intent, startId);
		
		// If the service is killed before stopSelf runs, the system restarts it and delivers the
		// last intent again.
		return START_REDELIVER_INTENT;
	}

	private void doServiceStart(Intent intent, int startId)
	{
		background = new ReportThread();
		background.start();
	}

    private class ReportThread extends Thread 
    { 
    	@Override
    	public void run()
    	{
    		Log.i(DEBUG_TAG, "Started.");
    		
    		Log.i(DEBUG_TAG, "Finished.");
    		// stopSelf with no start id stops the service even if a later start request has its
    		// own thread still running.
    		stopSelf();
    	}
    }
    
    protected void showNotification(String title, String msg)
    {
        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
    	// subSequence over the full length gives the same text as a CharSequence for the
    	// notification calls.
    	CharSequence from = title.subSequence(0, title.length());
        CharSequence message = msg.subSequence(0, msg.length());

    	Bundle bundle = new Bundle();
    	bundle.putString("url", "");
    	 
        Intent notificationIntent = new Intent(getApplicationContext(), web.class);
        notificationIntent.putExtras(bundle);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notify = new Notification(R.drawable.icon, message, System.currentTimeMillis());
        // Pattern in milliseconds: wait 100, vibrate 250, wait 100, vibrate 500.
        notify.vibrate = new long[]{ 100, 250, 100, 500};
        notify.setLatestEventInfo(this, from, message, contentIntent);

        // R.string.app is used as the notification id, so each call replaces the notification
        // shown before.
        mManager.notify(R.string.app, notify);
     }
}
