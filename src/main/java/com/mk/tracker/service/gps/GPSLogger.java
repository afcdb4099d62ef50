/*
 * Runs a foreground Android service that listens to GPS fixes, adds up distance travelled and a
 * vehicle odometer, and writes track points and waypoints through DataHelper while a track is
 * active. Control arrives two ways: location callbacks from LocationManager drive
 * onLocationChanged, and same-app broadcasts handled by the inner receiver start, stop or reset
 * tracking, manage waypoints and set the odometer. Bound clients read the shared state (tracking
 * flag, distances, speed, track id) through the binder's getService(). Events such as odometer
 * steps and lock-speed crossings are sent as intents to LocalService, and the ongoing notification
 * is rebuilt whenever the track or speed changes.
 */
package com.mk.tracker.service.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mk.services.LocalService;
import com.mk.tracker.Tracker;
import com.mk.tracker.db.DataHelper;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

public class GPSLogger extends Service implements LocationListener {

    /**
     * Action name for the event sent when speed crosses lockSpeed, in either direction; the
     * boolean sent with it says which way.
     */
    public static final String LOCK_SPEED_EVENT = "BelowLockSpeed";
    /**
     * Action name for the event sent each time the odometer has advanced past the report
     * threshold.
     */
    public static final String ODOMETER_CHANGE = "OdometerChange";
    private LocationManager lmgr;
    /**
     * Fix before lastLocation; the two are compared to detect speed changes and lock-speed
     * crossings.
     */
    private Location prevLocation;
    private Location lastLocation;
    private final IBinder binder = new GPSLoggerBinder();
    private int lastNbSatellites;
    private boolean isTracking = false;
    private boolean isGpsEnabled = false;
    private long currentTrackId = -1;
    private DataHelper dataHelper;
    /**
     * Minimum gap between processed fixes, in milliseconds; onCreate reads it from preferences as
     * seconds.
     */
    private long gpsLoggingInterval;
    private long lastGPSTimestamp = 0;
    /**
     * Distance in meters summed since the service was created; nothing resets it, unlike
     * currentRun.
     */
    private double Run = 0;
    /**
     * Distance in meters for the current run, reset to zero by startTracking and by the reset
     * intent.
     */
    private double currentRun = 0;
    /**
     * Odometer value at the last report; seeIfNeedNotify reports again only once the odometer is
     * about 100 m past it.
     */
    private double reportedRun = 0;// to know when to report the distance
    private long startedRunTime = 0;
    /**
     * Speed threshold in m/s for lock-speed events; 0 turns the check off.
     */
    private float lockSpeed = 0;
    private double currentVehicleOdometer = 0;
    private static final int NOTIFICATION_ID = 1;

    /**
     * Dispatches the app's tracking broadcasts by action; actions that carry extras are ignored
     * when the intent has no extras bundle.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Received intent " + intent.getAction());
            if (Tracker.INTENT_TRACK_WP.equals(intent.getAction())) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    // Waypoints take the provider's last known GPS fix, not the last processed
                    // one, and that fix also replaces lastLocation; with no fix yet, no waypoint
                    // is written.
                    lastLocation = lmgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastLocation != null) {
                        // Bundle.getLong returns 0 when "track_id" is missing, so an intent
                        // without it files the waypoint under track 0.
                        Long trackId = bd.getLong("track_id");
                        String uuid = bd.getString("uuid");
                        String l_name = bd.getString("name");
                        String l_link = bd.getString("link");
                        dataHelper.wayPoint(trackId, lastLocation, lastNbSatellites, l_name, l_link, uuid);
                   }
                }
            } else if (Tracker.INTENT_UPDATE_WP.equals(intent.getAction())) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    Long trackId = bd.getLong("track_id");
                    String uuid = bd.getString("uuid");
                    String l_name = bd.getString("name");
                    String l_link = bd.getString("link");
                    dataHelper.updateWayPoint(trackId, uuid, l_name, l_link);
                }
            } else if (Tracker.INTENT_DELETE_WP.equals(intent.getAction())) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    String uuid = bd.getString("uuid");
                    dataHelper.deleteWayPoint(uuid);
                }
            } else if (Tracker.INTENT_START_TRACKING.equals(intent.getAction())) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    Long trackId = bd.getLong("track_id");
                    startTracking(trackId);
                }
            } else if (Tracker.INTENT_STOP_TRACKING.equals(intent.getAction())) {
                stopTrackingAndSave();
            } else if (Tracker.INTENT_RESET_TRACKING.equals(intent.getAction())) {
                // Clears only the current-run distance; tracking state, Run and the odometer are
                // kept.
                resetTracking();
            } else if (Tracker.INTENT_SET_ODOMETER.equals(intent.getAction())) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    double odms = bd.getDouble("odometer");
                    setOdometerValue(odms);
                }
            }
        }

        private void resetTracking() {
            currentRun =0;
        }
    };

    private static final String TAG = GPSLogger.class.getSimpleName();

    /**
     * Returned from onBind so in-process clients can call the public getters and setters on this
     * service directly.
     */
    public class GPSLoggerBinder extends Binder {
        public GPSLogger getService() {
            return GPSLogger.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Service onBind()");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "Service onUnbind()");
        // A client unbinding while no track is being logged stops the service; during tracking it
        // keeps running.
        if (!isTracking) {
            Log.v(TAG, "Service self-stopping");
            stopSelf();
        }
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Sends the value as a broadcast rather than setting it directly, so it reaches
     * setOdometerValue through the receiver like other tracking commands.
     */
    public void setVehicleOdometer(double odometer) {
        Intent intent = new Intent(Tracker.INTENT_SET_ODOMETER);
        intent.putExtra("odometer", odometer);
        sendBroadcast(intent);
    }

    /**
     * Called on service creation.
     */
    @Override
    public void onCreate() {
        Log.v(TAG, "Service onCreate()");
        this.dataHelper = new DataHelper(this);
        // The stored preference is a string of seconds, so "1" becomes 1000 ms; a non-numeric
        // value makes parseLong throw and aborts creation.
        this.gpsLoggingInterval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("gps.logging.interval", "1")) * 1000;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Tracker.INTENT_TRACK_WP);
        filter.addAction(Tracker.INTENT_UPDATE_WP);
        filter.addAction(Tracker.INTENT_DELETE_WP);
        filter.addAction(Tracker.INTENT_START_TRACKING);
        filter.addAction(Tracker.INTENT_STOP_TRACKING);
        filter.addAction(Tracker.INTENT_RESET_TRACKING);
        filter.addAction(Tracker.INTENT_SET_ODOMETER);
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);

        this.lmgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Zero minimum time and distance ask for every GPS fix; onLocationChanged throttles them
        // with gpsLoggingInterval instead.
        lmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, GPSLogger.this);

        super.onCreate();

        // Android 8 and above need a notification channel before a foreground notification can be
        // shown, which startMyOwnForeground creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();
        else
            startForeground(NOTIFICATION_ID, new Notification());
    }

    private void startMyOwnForeground() {
        // getNotification builds on this same channel id, so the two must stay equal or updated
        // notifications have no channel.
        String NOTIFICATION_CHANNEL_ID = "mkc.drivelinq.gpslogger";
        String channelName = "GPS Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.tracking)
                .setContentTitle("GPS Tracking")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Service onStartCommand(-," + flags + "," + startId + ")");
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * Called on Service destruction.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "Service onDestroy()");
        // Saving the open track before removing location updates keeps its last points.
        if (isTracking) {
            stopTrackingAndSave();
        }
        lmgr.removeUpdates(GPSLogger.this);
        unregisterReceiver(receiver);
        stopNotifyBackgroundService();
        super.onDestroy();
    }

    private void setOdometerValue(double odometer) {
        Log.v(TAG, "setOdometerValue :" + odometer);
        currentVehicleOdometer = odometer;
        // Matching reportedRun to the new value stops the next fix from reporting the jump as
        // travelled distance.
        reportedRun = odometer;// set the reported Odometer in order to do not report it again
    }

    /**
     * Starts logging locations for the given track.
     */
    private void startTracking(final long trackId) {
        // currentTrackId is set before updateNotification so the rebuilt notification already
        // shows the new id and the active icon.
        currentTrackId = trackId;
        Log.v(TAG, "Starting track logging for track #" + trackId);
        updateNotification();
        isTracking = true;
        currentRun = 0;
        startedRunTime = System.currentTimeMillis();
    }

    private void stopTrackingAndSave() {
        isTracking = false;
        // The track is closed in the database before the id is cleared, since stopTracking needs
        // the id.
        this.dataHelper.stopTracking(currentTrackId);
        currentTrackId = -1;
        startedRunTime = 0;
        updateNotification();
    }

    private void postNotification(String event) {
        Intent localServiceIntent = new Intent(getApplicationContext(), LocalService.class);
        localServiceIntent.putExtra("Activity", "gpsLogger");
        localServiceIntent.putExtra("Action", event);
        // Sends the lifetime distance, the run distance and the odometer in meters with the event,
        // plus the speed of the last processed fix.
        localServiceIntent.putExtra("Run", Run);
        localServiceIntent.putExtra("currentRun", currentRun);
        localServiceIntent.putExtra("VehicleOdometer", currentVehicleOdometer);
        localServiceIntent.putExtra("Speed", lastLocation.getSpeed());
        startService(localServiceIntent);
    }
    /**
     * Sends the boolean twice, under "Value" and under a key named after the event itself.
     */
    private void postNotification(String event, boolean value) {
        Intent localServiceIntent = new Intent(getApplicationContext(), LocalService.class);
        localServiceIntent.putExtra("Activity", "gpsLogger");
        localServiceIntent.putExtra("Action", event);
        localServiceIntent.putExtra("Value", value);
        localServiceIntent.putExtra("Speed", lastLocation.getSpeed());
        localServiceIntent.putExtra(event, value);
        startService(localServiceIntent);
    }

    @Override
    public void onLocationChanged(Location location) {
        isGpsEnabled = true;
        // Fixes arriving within the interval are dropped completely, including lastLocation; with
        // lastGPSTimestamp starting at 0 the first fix always passes.
        if (lastGPSTimestamp + gpsLoggingInterval < System.currentTimeMillis()) {
            lastGPSTimestamp = System.currentTimeMillis();

            // On the first processed fix lastLocation is null, so the distance is 0 and nothing is
            // added.
            double RunDiff = getDistanceTravelled(lastLocation, location);
            Run += RunDiff;
            currentRun += RunDiff;

            // Runs before lastLocation moves to the new fix, so an odometer report carries the
            // previous fix's speed.
            seeIfNeedNotify(RunDiff);
            prevLocation = lastLocation;
            lastLocation = location;
            lastNbSatellites = countSatellites();
            if (prevLocation != null && lastLocation != null) {
                if (prevLocation.getSpeed() != lastLocation.getSpeed()) {
                    updateNotification();
                }
                // A crossing needs the threshold strictly between the two speeds, so equal speeds
                // fire nothing; with lockSpeed 5, going from 6 to 4 m/s sends true and from 4 to 6
                // sends false.
                if (lockSpeed != 0 && prevLocation.getSpeed() > lockSpeed && lockSpeed > lastLocation.getSpeed()) {
                    postNotification(LOCK_SPEED_EVENT, true);
                }else if (lockSpeed != 0 && prevLocation.getSpeed() < lockSpeed && lockSpeed < lastLocation.getSpeed()) {
                    postNotification(LOCK_SPEED_EVENT, false);
                }
            }
            // Insert track with trackId unique value in the db
            if (isTracking)
             dataHelper.track(currentTrackId, location);
        }
    }

    /**
     * With reportedRun at 1000, an odometer of 1050 sends nothing and 1100 gives a gap of 100 >
     * 99.9, which reports and moves reportedRun to 1100.
     */
    private void seeIfNeedNotify(double distanceTraveled) {
        if (distanceTraveled >0)
            currentVehicleOdometer += distanceTraveled;
            // report once the odometer has advanced by about 100 meters
            if (currentVehicleOdometer - reportedRun > 99.9) {
                reportedRun = currentVehicleOdometer;
                postNotification(ODOMETER_CHANGE);
            }
    }

    /**
     * Update notification.
     */

    private void updateNotification() {
        NotificationManager mgr = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        mgr.notify(NOTIFICATION_ID, getNotification());
    }


    /**
     * Returns the distance between two geo-locations.
     *
     * @param previous Previous geo-location
     * @param current  Current geo-location
     * @return distance between previous and current geo-location in meters
     */
    private double getDistanceTravelled(Location previous, Location current) {

        double distance = 0;

        if (previous != null && current != null) {

            // Convert degrees to radians
            double lat1 = Math.toRadians(previous.getLatitude());
            double lng1 = Math.toRadians(previous.getLongitude());
            double lat2 = Math.toRadians(current.getLatitude());
            double lng2 = Math.toRadians(current.getLongitude());

            // Using Pythagoras theorem
            double x = (lng2 - lng1) * Math.cos((lat1 + lat2) / 2);
            double y = (lat2 - lat1);
            distance = (Math.sqrt(x * x + y * y) * 6371000);

        }

        return distance;
    }

    /**
     * Count satellites.
     *
     * @return Number of satellites.
     */
    private int countSatellites() {
        // The newer path applies only when the device runs Android 12 or later and the app also
        // targets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
            // GpsStatus throws there; the fix says how many satellites it used.
            Bundle extras = lastLocation != null ? lastLocation.getExtras() : null;
            // Reads the count from the "satellites" extra of the last processed fix, giving 0 when
            // there is no fix or no extras.
            return extras != null ? extras.getInt("satellites", 0) : 0;
        }
        int satellites = 0;
        // On the older path only satellites used in the current fix are counted, not all those
        // visible.
        for (GpsSatellite sat : lmgr.getGpsStatus(null).getSatellites()) {
            if (sat.usedInFix()) {
                satellites++;
            }
        }
        return satellites;
    }

    /**
     * Get notification.
     *
     * @return The notification.
     */

    private Notification getNotification() {
        String appName = getResources().getString(R.string.notification_title);
        // The title's "{0}" placeholder shows the track id during tracking and "?" otherwise.
        appName = appName.replace("{0}", this.currentTrackId > -1 ? Long.toString(this.currentTrackId) : "?");

        // Description
        String description = getResources().getString(R.string.notification_text);
        // The speed text replaces the default description only when the last fix has a positive
        // accuracy and reports a speed.
        if (lastLocation != null && lastLocation.getAccuracy() > 0 && lastLocation.hasSpeed()) {
            description = String.format("Current speed: " + lastLocation.getSpeed() + " m/s");
        }

        // Icon to display
        int smallIcon = this.currentTrackId > -1 ? R.drawable.tracking_on : R.drawable.tracking;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mkc.drivelinq.gpslogger").setSmallIcon(smallIcon).setContentTitle(appName).setContentText(description);

        // Open web.class activity
        Intent notificationIntent = new Intent(this, web.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();

        // Unable to clear
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    /**
     * Stop notify background service.
     */
    private void stopNotifyBackgroundService() {
        NotificationManager mgr = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        mgr.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // isGpsEnabled reflects the latest provider callback or fix; any processed location sets
        // it true again.
        isGpsEnabled = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
        isGpsEnabled = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public boolean isGpsEnabled() {
        return isGpsEnabled;
    }

    public boolean isTracking() {
        return isTracking;
    }

    /**
     * Meters in the current run, not the lifetime total held in Run.
     */
    public double getRunningDistance() {
        return currentRun;
    }
    public  double getCurrentVehicleOdometer() { return  currentVehicleOdometer; }

    public long getStartedRunTime() { return startedRunTime;}

    /**
     * Returns 0 when there is no fix yet or the fix reports an accuracy of exactly 0.
     */
    public float getCurrentSpeed() {
        float result = 0f;
        if (lastLocation != null)
            if (lastLocation.getAccuracy() != 0 ) // check if there is enough accuracy
                result = lastLocation.getSpeed();
        return result;
    }

    /**
     * Returns -1 when no track is being logged.
     */
    public long getCurrentTrack() { return  currentTrackId; }

    /**
     * Takes effect on the next processed fix; passing 0 turns lock-speed events off.
     */
    public void setlockSpeed(float lockSpeed){
        this.lockSpeed = lockSpeed;
    }

}
