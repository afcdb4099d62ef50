/*
 * Carries a meter's running or shift totals (trip count, distances, fares, extras and tax, each as
 * a long), tagged with meter type, units and stats type.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outMeterStats implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final char PacketType = '\r';
	
	//Units
	public static final char UNITS_TYPE_RUNNING = 0;
	/**
	 * Units codes start at 0, while the StatsType codes below start at 1.
	 */
	public static final char UNITS_TYPE_SHIFT = 1;
	
	//Stats
	public static final char STATS_TYPE_RUNNING = 1;
	public static final char STATS_TYPE_SHIFT = 2;
	
	public static final char DISCRETE_METER = 0x01;
	public static final char PULSAR_METER = 0x02;
	public static final char CENTRODYNE_METER = 0x03;
	public static final char TAXITRONIC_METER = 0x06;
	public static final char DIGITAX_METER = 0x07;
	public static final char COMMON_METER = 0x08;
	public static final char RECORD_METER = 0x0B;
	public static final char NO_METER = 0x00;
	
	/**
	 * Held as int; the char meter constants widen into it on assignment.
	 */
	public int MeterType;
	public int Units;
	public int StatsType;
	
	public long TotalTrips;
	public long TotalDistance;
	public long TotalPaidDistance;
	public long TotalFares;
	public long TotalExtras;
	public long TotalTax;
	
}
