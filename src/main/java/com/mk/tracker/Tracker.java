package com.mk.tracker;

/**
 * Broadcast actions that steer GPSLogger's track logging. Senders put the extras named beside
 * each action; GPSLogger registers for them as not exported, so only this app can send them.
 */
public final class Tracker {

    private static final String PREFIX = "com.mk.tracker.intent.";

    /** Records a way point at the last GPS fix: track_id (long), uuid, name, link. */
    public static final String INTENT_TRACK_WP = PREFIX + "TRACK_WP";
    /** Renames a way point: track_id (long), uuid, name, link. */
    public static final String INTENT_UPDATE_WP = PREFIX + "UPDATE_WP";
    /** Deletes a way point: uuid. */
    public static final String INTENT_DELETE_WP = PREFIX + "DELETE_WP";
    /** Starts logging fixes into a track: track_id (long). */
    public static final String INTENT_START_TRACKING = PREFIX + "START_TRACKING";
    /** Stops logging and closes the current track. */
    public static final String INTENT_STOP_TRACKING = PREFIX + "STOP_TRACKING";
    /** Sets the current run back to 0. */
    public static final String INTENT_RESET_TRACKING = PREFIX + "RESET_TRACKING";
    /** Sets the vehicle odometer: odometer (double, metres). */
    public static final String INTENT_SET_ODOMETER = PREFIX + "SET_ODOMETER";

    private Tracker() {
    }
}
