/*
 * Serializable time zone description: a base Bias plus two parallel field groups, prefixed d and
 * s, each with its own bias and its year, month, day of week, day of month, hour, minute and
 * second.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class TimeZoneInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final char SubType = 6;
    public long TimeStamp;

    public int Bias;
    public int dBias;
    public int dYear;
    public int dMonth;
    public int dDayOfWeek;
    public int dDayOfMonth;
    public int dHour;
    public int dMinute;
    public int dSecond;

    public int sBias;
    public int sYear;
    public int sMonth;
    public int sDayOfWeek;
    public int sDayOfMonth;
    public int sHour;
    public int sMinute;
    public int sSecond;

}
