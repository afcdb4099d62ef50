package com.mk.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.mk.receivers.ReceiverAlarm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Sunrise and sunset hours and minutes live in static fields filled by sun(); DayOrNight and
 * isNight only read them.
 */
public final class Watcher {
    public static int h_up, m_up;                                           //wschód
    public static int h_down, m_down;                                       //zachód

    /**
     * Okre¶la porê doby, w której teraz jesteśmy: day|night. Na postawie sunrise/sunset
     *
     * @return stringa "BrightnessDay" lub "BrightnessNight"
     */
    public static String DayOrNight() {
        //Czas wsch.: 4.00, zach.: 22.00, pora: 10.00 (nie noc).
        boolean day = false;
        Time now = new Time();
        now.setToNow();

        // Counts as day only when the sunrise hour is before the sunset hour, so with both fields
        // still 0 it is always night. The sunrise minute itself is night: with rise 4:00 and set
        // 22:00, 4:00 is night, 4:01 and 21:59 are day, and 22:00 is night.
        if (h_up < h_down
                && ((now.hour > h_up && now.hour < h_down)                //dzień: 4-21:59
                || (now.hour == h_up && now.minute > m_up && now.hour < h_down)        //dzień: 4:01-x
                || (now.hour > h_up && now.hour == h_down && now.minute < m_down))    //dzień: x-21:59
        )
            day = true;

        if (day)
            return "BrightnessDay";
        else
            return "BrightnessNight";
    }

    /**
     * Okre¶la porê doby, w której teraz jesteśmy: day|night. Na postawie sunrise/sunset
     *
     * @return <b>true</b> je¶li aktualnie jest noc, <b>false</b>- je¶li dzień.
     */
    public static boolean isNight() {
        boolean day = false;
        Time now = new Time();
        now.setToNow();

        // Same rule as DayOrNight; keep both tests in step.
        if (h_up < h_down
                && ((now.hour > h_up && now.hour < h_down)                //dzień: 4-21:59
                || (now.hour == h_up && now.minute > m_up && now.hour < h_down)        //dzień: 4:01-x
                || (now.hour > h_up && now.hour == h_down && now.minute < m_down))    //dzień: x-21:59
        )
            day = true;

        return !day;
    }

    /**
     * Liczy czasy wschodu i zachodu s³oñca na podstawie geograficznej pozycji i daty systemowej.
     *
     * @param lat lattitude
     * @param lng longitude
     * @return false if the sun stays up or down all day, true otherwise
     */
    public static boolean sun(double lat, double lng) {
        double D2R = 0.017453292500000002;
        double R2D = 57.29577957855229;

        Time t0 = new Time();
        t0.setToNow();
        // gmtoff is in seconds; this gives minutes east of UTC.
        int minut_przesuniecia_czasowego_w_stosunku_do_GMT = (int) (t0.gmtoff / 60);
        // Integer division truncates toward zero before widening: +330 min gives 5, -210 gives -3.
        double lgo = minut_przesuniecia_czasowego_w_stosunku_do_GMT / 60;        //liczba pe³nych godzin przesuniêcia czasowego
        // Leftover minutes count as half an hour away from zero: +330 becomes 5.5, -210 becomes
        // -3.5, and +345 also becomes 5.5.
        if (minut_przesuniecia_czasowego_w_stosunku_do_GMT % 60 != 0) {
            if (lgo > 0) lgo = lgo + 0.5;        //jak minêlo ju¿ 30 min. od pe³nej godz.
            else if (lgo < 0) lgo = lgo - 0.5;
        }
        // The sign is flipped here and subtracted again below, so 6 - TimeZone equals 6 plus the
        // local offset.
        double TimeZone = lgo * -1;

        double Rlat = lat * D2R;

        // Time.month is 0-based.
        int month = t0.month + 1;
        int day = t0.monthDay;
        // approximate day-of-year offset from the month
        double N = Math.floor(month * 275 / 9) - Math.floor((month + 9) / 12) * 2.0;

        // mean solar longitude in radians
        double L = (N + day - 30 + 0.5 - lng / 360) * 0.0172 + 4.8771;
        double C = Math.sin(1.345 + L) * 0.03342;        // equation of center
        double lambda = L + C;                          // ecliptic longitude
        double eqTime = (Math.atan(Math.tan(lambda)) - Math.atan(Math.tan(lambda) * 0.9175) - C) * R2D;
        double sinDec = Math.sin(lambda) * 0.3978;
        double cosDec = Math.sqrt(1 - sinDec * sinDec);
        // negated cosine of the hour angle at sunrise/sunset
        double negCosH = (sinDec * Math.sin(Rlat) + 0.0145) / (Math.cos(Rlat) * cosDec);

        // There is no sunrise or sunset today. The static rise and set fields keep whatever the
        // previous successful call stored.
        if (Math.abs(negCosH) > 1) {
            if (negCosH > 1)
                Log.i("DriveLinQ", "Sun up all day ");
            if (negCosH < -1)
                Log.i("DriveLinQ", "Sun down all day ");

            return false;
        }

        // atan(x / sqrt(1 - x*x)) equals asin(x), converted here to degrees.
        double hourAngle = R2D * Math.atan(negCosH / Math.sqrt(1 - negCosH * negCosH));
        double lngCorr = lng + eqTime;

        // Fifteen degrees of longitude make one hour. Rise is counted from 06:00 and set from
        // 18:00, shifted to local time by the offset.
        double globalTRise = 6 - TimeZone - (lngCorr + hourAngle) / 15;
        int aux_h = (int) Math.floor(globalTRise);
        // Minutes come from the fractional hour before wrapping: -1.25 gives hour -2 and 45
        // minutes, which wraps to 22:45.
        int aux_m = (int) Math.floor((globalTRise - aux_h) * 60);
        if (aux_h < 0) aux_h += 24;
        else if (aux_h > 24) aux_h -= 24;

        double globalTSet = 18 - TimeZone - (lngCorr - hourAngle) / 15;
        int aux_h_set = (int) Math.floor(globalTSet);
        int aux_m_set = (int) Math.floor((globalTSet - aux_h_set) * 60);
        if (aux_h_set < 0) aux_h_set += 24;
        else if (aux_h_set > 24) aux_h_set -= 24;

        // The four fields change together and only on this path.
        h_up = aux_h;
        m_up = aux_m;
        h_down = aux_h_set;
        m_down = aux_m_set;

        Log.i("DriveLinQ", String.format("Sunrise at %02d:%02d  Sunset at %02d:%02d\n", h_up, m_up, h_down, m_down));
        return true;
    }

    /**
     * Ustawia alarm budzacy urzadzenie ze stanu uspienia.
     *
     * @param a          obiekt Activity
     * @param code       kod alarmu
     * @param godzinaint godzina alarmu
     * @param minutaint  minuta alarmu
     */
    public static void AlarmTimeSet(Activity a, int code, int godzinaint, int minutaint) {
        Calendar c1 = Calendar.getInstance();
        // The clone keeps today's date, so only the clock time is replaced.
        Calendar c2 = (Calendar) c1.clone();
        c2.set(Calendar.HOUR_OF_DAY, godzinaint);
        c2.set(Calendar.MINUTE, minutaint);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        // A time equal to now also moves to tomorrow. At 10:00, both 10:00 and 09:30 are set for
        // the next day.
        if (c2.compareTo(c1) <= 0)        //jesli juz minelo, to dodaj 24h
            c2.add(Calendar.DAY_OF_MONTH, 1);

        setAlarm(a, code, c2);                            //ustaw alarm
    }

    /**
     * The request code equals the alarm code, so setting the same code again replaces that alarm
     * instead of adding a second one.
     */
    private static void setAlarm(Activity a, int code, Calendar calendar) {
        Intent intent = new Intent(a.getBaseContext(), ReceiverAlarm.class);
        intent.putExtra("Code", code);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(a.getBaseContext(), code, intent, PendingIntent.FLAG_IMMUTABLE);
        // zaplanuj
        AlarmManager alarmManager = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device from sleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Wylacza alarm budzacy urzadzenie ze stanu uspienia.
     *
     * @param a    obiekt Activity
     * @param code kod alarmu
     */
    public static void AlarmTimeClear(Activity a, int code) {
        // This must match the intent target and request code built in setAlarm, or cancel finds
        // nothing; extras take no part in that match.
        Intent intentAlarm = new Intent(a.getBaseContext(), ReceiverAlarm.class);
        intentAlarm.putExtra("Code", code);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(a.getBaseContext(), code, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
        // wylacz alarm
        AlarmManager alarmManager = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Joins response lines with no separator. Returns an empty or partial string on any failure.
     */
    String get_xml_server_reponse(String url) {
        StringBuilder builder = new StringBuilder();

        try {
            URL web_url = new URL(url);
            try {
                InputStream in = web_url.openConnection().getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    String line;
                    while ((line = reader.readLine()) != null)
                        builder.append(line);

                } catch (IOException e) {
                    Log.e(e.getMessage(), "XML parser, stream2string 1");
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(e.getMessage(), "XML parser, stream2string 2");
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Subtracts the device's offset so the device-zone formatter prints the clock time of the
     * timestamp as if in UTC. On a UTC+2 device, t minus 2 h shows t's UTC time. The offset is the
     * one in force now, not at the timestamp. Any error gives "".
     */
    private String get_UTC_Datetime_from_timestamp(long timestamp) {
        String result = "";
        try {
            //_________ get time zone offset ____________
            long timestamp_UTC_time;
            final TimeZone tz = Calendar.getInstance().getTimeZone();
            int tz_offset = tz.getOffset(System.currentTimeMillis());

            timestamp_UTC_time = timestamp - tz_offset;

            result = new SimpleDateFormat().format(new Date(timestamp_UTC_time));
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Funkcja pobiera czas ze strefy czasowej miejsca podanego argumentami
     *
     * @param lat : szerokoœæ geograficzna (latitude)
     * @param lng : dlugosc geograficzna (longitude)
     * @return : sformatowany czas lokalny lub pusty string, gdy nie udalo sie pobrac czasu NTP
     */
    public String get_time_zone_time(double lat, double lng) {
        // Stays "" when the NTP query fails or yields 0.
        String result = "";

        NTP_UTC_Time tm = new NTP_UTC_Time();
        long now_UTC_timestamp = 0;
        if (tm.requestTime("pool.ntp.org", 2000))
            now_UTC_timestamp = tm.getNtpTime();    //czas w UTC

        if (now_UTC_timestamp != 0) {

            //_________ build request for Google servers ____________
            long timestamp = now_UTC_timestamp / 1000;    //czas w UTC

            String url = "https://maps.googleapis.com/maps/api/timezone/xml?location=" + lat + "," + lng + "&timestamp=" + timestamp + "&sensor=true";

            //_________ make request to Google servers ____________
            String response = get_xml_server_reponse(url);

            //_________ get corrections offsets ____________
            String rawoffset = "";
            String dstoffset = "";

            if (response.compareTo("") != 0) {
                // Cut proper data area
                int i = response.indexOf("<TimeZoneResponse");
                String onlydata = i < 0 ? "" : response.substring(i);

                XmlPullParser xpp;
                try {
                    xpp = XmlPullParserFactory.newInstance().newPullParser();

                    xpp.setInput(new StringReader(onlydata));
                    int eventType = xpp.getEventType();
                    String element_name = "";

                    try {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                element_name = xpp.getName();
                            } else if (eventType == XmlPullParser.TEXT) {
                                // The element name persists past its end tag. Only the first text
                                // after each start tag is kept, so later whitespace cannot
                                // overwrite it.
                                if (element_name.equalsIgnoreCase("raw_offset"))
                                    if (rawoffset.compareTo("") == 0)
                                        rawoffset = xpp.getText();
                                if (element_name.equalsIgnoreCase("dst_offset"))
                                    if (dstoffset.compareTo("") == 0)
                                        dstoffset = xpp.getText();
                            }
                            try {
                                eventType = xpp.next();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    e.toString();
                }
            }

            // Offsets are in seconds, parsed as float and truncated. A missing one counts as 0.
            int correction_for_raw_offset = 0;
            int correction_for_dst_offset = 0;

            if (rawoffset.compareTo("") != 0)
                correction_for_raw_offset = (int) Float.parseFloat(rawoffset);
            if (dstoffset.compareTo("") != 0)
                correction_for_dst_offset = (int) Float.parseFloat(dstoffset);

            // Epoch seconds plus both offsets give the wall time at lat/lng, still in seconds.
            timestamp = timestamp + correction_for_raw_offset + correction_for_dst_offset;
            result = get_UTC_Datetime_from_timestamp(timestamp * 1000);        //*1000 bo w milisekundach

        }

        return result;
    }

    /**
     * SNTP Client for retrieving network time.
     */
    class NTP_UTC_Time {
        private static final String TAG = "SntpClient";

        /**
         * These are byte offsets in the 48-byte packet. Each timestamp is 8 bytes: 32-bit seconds,
         * then a 32-bit fraction.
         */
        private static final int RECEIVE_TIME_OFFSET = 32;
        private static final int TRANSMIT_TIME_OFFSET = 40;
        private static final int NTP_PACKET_SIZE = 48;

        private static final int NTP_PORT = 123;
        private static final int NTP_MODE_CLIENT = 3;
        private static final int NTP_VERSION = 3;

        // Number of seconds between Jan 1, 1900 and Jan 1, 1970
        // 70 years plus 17 leap days
        private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

        // system time computed from NTP server response
        private long mNtpTime;

        /**
         * Sends an NTP request to the given host and processes the response.
         *
         * @param ntpHost host name of the server.
         * @param timeout network timeout in milliseconds.
         */
        public boolean requestTime(String ntpHost, int timeout) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // The timeout bounds the receive. On timeout or any other error the method returns
                // false and mNtpTime keeps its previous value.
                socket.setSoTimeout(timeout);
                InetAddress address = InetAddress.getByName(ntpHost);
                byte[] buffer = new byte[NTP_PACKET_SIZE];
                // Request and response share one buffer, so the reply overwrites the request
                // bytes. The first byte becomes 3 | (3 << 3) = 27.
                DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

                // set mode = 3 (client) and version = 3
                // mode is in low 3 bits of first byte
                // version is in bits 3-5 of first byte
                buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

                // zero the transmit time stamp in the request packet
                writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

                socket.send(request);

                // read the response
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                // The stored time is the server's receive timestamp at offset 32, with no
                // round-trip correction.
                socket.receive(response);
                socket.close();

                // extract the results
                mNtpTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);

                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (socket != null)
                    socket.close();
            }
        }

        public long getNtpTime() {
            return mNtpTime;
        }

        /**
         * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
         */
        private long read32(byte[] buffer, int offset) {
            byte b0 = buffer[offset];
            byte b1 = buffer[offset + 1];
            byte b2 = buffer[offset + 2];
            byte b3 = buffer[offset + 3];

            // convert signed bytes to unsigned values
            int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
            // Same as b & 0xFF: byte -1 becomes 0x7F + 0x80 = 255.
            int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
            int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
            int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

            // Shifting as long keeps a top byte of 128 or more positive.
            return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
        }

        /**
         * Reads the NTP time stamp at the given offset in the buffer and returns
         * it as a system time (milliseconds since January 1, 1970).
         */
        private long readTimeStamp(byte[] buffer, int offset) {
            long seconds = read32(buffer, offset);
            long fraction = read32(buffer, offset + 4);
            // The fraction is in units of 1/2^32 s, so 0x80000000 gives 500 ms. fraction * 1000
            // stays below 2^42, so it cannot overflow.
            return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
        }

        /**
         * Clears the 8-byte NTP time stamp at the given offset in the buffer.
         */
        private void writeTimeStamp(byte[] buffer, int offset) {
            for (int i = offset; i < offset + 8; i++)
                buffer[i] = 0;
        }
    }
}
