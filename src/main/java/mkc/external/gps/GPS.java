package mkc.external.gps;

import android.text.format.Time;

import java.util.Locale;

/**
 * One GPS fix from the TaxiLinQ box. APR fills it from the box's Position, Movement, Status and
 * UTC_Time elements; status.Qual is -1 while there is no fix.
 */
public class GPS {

    public static class Position {
        /** Degrees. */
        public double Lat;
        public double Lng;
        /** Metres. */
        public double Alt;
    }

    public static class Movement {
        /** Metres per second. */
        public float Speed;
        /** Degrees from north. */
        public float Bearing;
    }

    public static class Status {
        /** Fix quality: -1 no data, 0 no fix, 1 poor, 2 and above usable. */
        public int Qual;
        /** Satellites in use. */
        public int Sats;
    }

    /** UTC time of the fix as the box reports it; Year is 0 until a fix has arrived. */
    public static class UtcTime {
        public int Year;
        public int Month;
        public int Day;
        public int Hour;
        public int Minute;
        public int Second;
    }

    public Position position = new Position();
    public Movement movement = new Movement();
    public Status status = new Status();
    public UtcTime time = new UtcTime();
    /** Local time the last full fix was received. */
    public Time TimeStamp;

    public GPS() {
        clear();
    }

    /**
     * Forgets the fix. TimeStamp gets a new object, because other GPS records may share the old
     * one.
     */
    public void clear() {
        position.Lat = 0;
        position.Lng = 0;
        position.Alt = 0;

        movement.Speed = 0;
        movement.Bearing = 0;

        status.Qual = -1;
        status.Sats = 0;

        time.Year = 0;
        time.Month = 0;
        time.Day = 0;
        time.Hour = 0;
        time.Minute = 0;
        time.Second = 0;

        TimeStamp = new Time();
    }

    /**
     * The fix as an HTML snippet in the style of the other providers on the location page:
     * position, UTC time, quality and satellites, then speed in km/h and bearing. A quality
     * below 2 is shown in red.
     */
    public String toHTML() {
        String utc = (time.Year == 0) ? "-"
                : String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d UTC",
                        time.Year, time.Month, time.Day, time.Hour, time.Minute, time.Second);
        String qual = (status.Qual > 1) ? ("" + status.Qual)
                : ("<font color='red'>" + status.Qual + "</font>");

        return " taxilinq:<br /> " + position.Lat +
                "<br /> " + position.Lng +
                "<br /> " + utc +
                "<br /> Qual: " + qual + " Sats: " + status.Sats +
                "<br />" + String.format(Locale.US, "%.2f km/h %.0f&deg;", movement.Speed * 3.6, movement.Bearing);
    }
}
