package com.mk.tracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

/**
 * The track store, an SQLite database (tracker.db) with three tables: track (one row per track
 * id, open while active is 1), trackpoint (the fixes logged into a track) and waypoint (named
 * points, keyed by uuid). Times are milliseconds since the epoch.
 */
public class DataHelper {
    private static final String TAG = DataHelper.class.getSimpleName();

    static final String DB_NAME = "tracker.db";
    static final int DB_VERSION = 1;

    static final String TBL_TRACK = "track";
    static final String TBL_TRACKPOINT = "trackpoint";
    static final String TBL_WAYPOINT = "waypoint";

    private final DatabaseHelper dbHelper;

    public DataHelper(Context context) {
        dbHelper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * Logs one fix into the track; the track's row is made on its first fix.
     */
    public void track(long trackId, Location location) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        openTrack(db, trackId, location.getTime());

        ContentValues values = point(location);
        values.put("track_id", trackId);
        db.insert(TBL_TRACKPOINT, null, values);
    }

    /**
     * Stores a way point at the location. A uuid already stored is replaced.
     */
    public void wayPoint(long trackId, Location location, int nbSatellites, String name, String link, String uuid) {
        Log.v(TAG, "Way point '" + name + "' for track #" + trackId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        openTrack(db, trackId, location.getTime());

        ContentValues values = point(location);
        values.put("track_id", trackId);
        values.put("nb_satellites", nbSatellites);
        values.put("name", name);
        values.put("link", link);
        values.put("uuid", uuid);
        db.insertWithOnConflict(TBL_WAYPOINT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Renames a way point and sets its link; its position stays.
     */
    public void updateWayPoint(long trackId, String uuid, String name, String link) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("link", link);
        int rows = dbHelper.getWritableDatabase().update(TBL_WAYPOINT, values,
                "track_id=? AND uuid=?", new String[]{Long.toString(trackId), String.valueOf(uuid)});
        Log.v(TAG, "Updated " + rows + " way point(s) " + uuid);
    }

    public void deleteWayPoint(String uuid) {
        dbHelper.getWritableDatabase().delete(TBL_WAYPOINT, "uuid=?", new String[]{String.valueOf(uuid)});
    }

    /**
     * Closes the track: active goes to 0 and the stop time is stamped. No track (-1) does nothing.
     */
    public void stopTracking(long trackId) {
        if (trackId < 0) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long now = System.currentTimeMillis();
        openTrack(db, trackId, now);

        ContentValues values = new ContentValues();
        values.put("active", 0);
        values.put("stop_date", now);
        db.update(TBL_TRACK, values, "_id=?", new String[]{Long.toString(trackId)});
    }

    /**
     * Adds the track's row, active and starting at time, unless it is there already.
     */
    private static void openTrack(SQLiteDatabase db, long trackId, long time) {
        ContentValues values = new ContentValues();
        values.put("_id", trackId);
        values.put("start_date", time);
        values.put("active", 1);
        db.insertWithOnConflict(TBL_TRACK, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static ContentValues point(Location location) {
        ContentValues values = new ContentValues();
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        if (location.hasAltitude())
            values.put("elevation", location.getAltitude());
        if (location.hasAccuracy())
            values.put("accuracy", location.getAccuracy());
        if (location.hasSpeed())
            values.put("speed", location.getSpeed());
        values.put("point_timestamp", location.getTime());
        return values;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TBL_TRACK + " (_id INTEGER PRIMARY KEY, start_date INTEGER,"
                    + " stop_date INTEGER, active INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TBL_TRACKPOINT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " track_id INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL,"
                    + " elevation REAL, accuracy REAL, speed REAL, point_timestamp INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE " + TBL_WAYPOINT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " track_id INTEGER NOT NULL, uuid TEXT UNIQUE, name TEXT, link TEXT,"
                    + " latitude REAL NOT NULL, longitude REAL NOT NULL, elevation REAL, accuracy REAL,"
                    + " speed REAL, nb_satellites INTEGER, point_timestamp INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A newer schema starts over; logged tracks are not carried across.
            db.execSQL("DROP TABLE IF EXISTS " + TBL_WAYPOINT);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_TRACKPOINT);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_TRACK);
            onCreate(db);
        }
    }
}
