/*
 * Handles incoming cloud messages on the IntentService worker thread. onHandleIntent sorts each
 * intent by message type and posts a status notification. For data messages it then calls
 * generateNotification, which may post an alert notification and then either broadcasts the
 * payload inside the app or launches the web activity with it. Every notification uses the same
 * id, so each post replaces the one before. The receiver's wake lock is released once handling
 * ends.
 */
package com.mk.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mk.receivers.GcmBroadcastReceiver;
import com.mk.utils.WakeLocker;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

public class GcmIntentService extends IntentService {		
	public static final String DISPLAY_MESSAGE_ACTION = "mkc.drivelinq.pushnotifications.DISPLAY_MESSAGE";
	public static final String EXTRA = "extra";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_TYPE = "type";
	static final String TAG = "GcmIntentService";
	/**
	 * Shared by every notify call here, so only the latest notification stays on screen.
	 */
	public static final int NOTIFICATION_ID = 1; 
	NotificationCompat.Builder builder;

    /**
     * Assigned in both sendNotification and generateNotification, so neither relies on the other
     * having run first.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Classifies the intent as a send error, a deleted-messages notice or an ordinary message;
        // other types fall through unhandled.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message type not
             * handled here is ignored.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // The whole extras bundle is rendered into the notification text.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            }else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Runs before generateNotification and uses the same NOTIFICATION_ID, so an alert
                // message replaces "Notification!".
                sendNotification("Notification!");
                generateNotification(intent);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        // On API 26 and later a notification is shown only on a channel that exists. Creating the
        // channel again with the same id on every call leaves an existing channel in place.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification is shown only on a channel that exists; generateNotification
        // posts to the same one.
        if (Build.VERSION.SDK_INT >= 26)
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    getString(R.string.default_notification_channel_id), getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));

        // Request code 0, so every call yields the same PendingIntent for web.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, web.class), PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle lets a long message expand beyond the single collapsed line set by
        // setContentText.
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(msg))
                .setContentText(msg);

        bldr.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, bldr.build());
    }
	private void generateNotification(Intent intent) {
		// Any of these extras may be absent and then read as null.
		String id = intent.getStringExtra("deviceid");
		String source = intent.getStringExtra("source");
		String type = intent.getStringExtra("type");
		String message = intent.getStringExtra("message");
		String alert = intent.getStringExtra("alert");

		Log.d("FireBase GCM","Source:" + id + "| id:" + source + "| type:" + type + "| Message:" + message);
		// The alert is posted only when the alert extra contains the substring "true". The check
		// is case-sensitive, so "true" passes and "TRUE" does not.
		if ((alert != null) && (alert.contains("true"))) {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			// It uses the same request code 0 and the same target as sendNotification, so both
			// notifications open the web activity the same way.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, web.class), PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder bldr = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id))
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message);
			bldr.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, bldr.build());
		}
		// If the foreground app's label matches this app's name, the payload goes out as a
		// broadcast. Otherwise the web activity is started with the same extras.
		if(isRunning(this, getString(R.string.app_name))) {
			displayMessage(this, type, message);
		} else {
			try {
				WakeLocker.acquire(this);
				Intent messageIntent = new Intent(getApplicationContext(), web.class);
				messageIntent.putExtra("Activity", DISPLAY_MESSAGE_ACTION);
				messageIntent.putExtra("type", type);
				messageIntent.putExtra("message", message);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
				messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(messageIntent);

				WakeLocker.release();
			} catch (Exception e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
		}
	}

	    /**
     * Notifies the activity through a broadcast.
     */
    static void displayMessage(Context context, String type, String message) {
		// The wake lock is held only around sending the broadcast.
		try {			
			WakeLocker.acquire(context);
			Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(context.getPackageName());
			// These extras use the same keys as the activity launch in generateNotification, so a
			// receiver can treat both paths alike.
			intent.putExtra("Activity", DISPLAY_MESSAGE_ACTION);
			intent.putExtra("type", type);
			intent.putExtra("message", message);
			context.sendBroadcast(intent);
			WakeLocker.release();
		} catch (Exception e) {
			Log.e("GcmIntentService", "Error:" + e.getMessage());
		}
    }
    
	/**
	 * Takes the top activity of the first running task and resolves its package's label. It then
	 * reports whether that label contains appName. Any failure, such as an empty task list or an
	 * unknown package, yields false, which sends the payload down the activity-launch path.
	 */
	private static boolean isRunning(Context context,String appName){
		try {
			ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.RunningTaskInfo foregroundTaskInfo = manager.getRunningTasks(1).get(0);
			String foregroundTaskPackageName = foregroundTaskInfo .topActivity.getPackageName();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo foregroundAppInfo = pm.getPackageInfo(foregroundTaskPackageName, 0).applicationInfo;
			String foregroundTaskAppName = foregroundAppInfo.loadLabel(pm).toString();
			return (foregroundTaskAppName.contains(appName));   
		} catch (Exception e) {
			Log.e("GcmIntentService", "Error:" +  e.getMessage());
			return false;
		}
	}

}
