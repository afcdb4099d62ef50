/*
 * Serializable GPS reporting settings: nine boolean switches plus distance, time, reference
 * latitude and longitude, and scaling values, all defaulting to false or 0 until assigned.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

/**
 * GPS Reporting Structure
 */
public class GpsReporting implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean whileIdle;
    public boolean whileOnCall;
    public boolean whileBooked;
    public boolean useDistance;
    public boolean useTime;
    public boolean useExtended;
    public boolean useAndOr;
    public boolean useRef;
    public boolean useScalingFactor;
    public int reportingDistance;
    public long reportingTime;
    public long referenceLatitude;
    public long referenceLongitude;
    public int scalingFactor;
}
