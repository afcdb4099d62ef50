/*
 * Describes one service stop: address, client, phone, comments and coordinates. Three codes are
 * held as plain numbers: Type from the TYPE_ constants, Status from STATUS_ and State from STATE_.
 * Source records who set the stop.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class serviceLocation implements Serializable {
	private final static long serialVersionUID = 4L;
	
	public final static int SOURCE_HOST = 0;
	public final static int SOURCE_DRIVER = 1;
	
	public final static int STATUS_ENROUTE = 0;
	public final static int STATUS_ONSITE = 1;
	public final static int STATUS_LATE   = 2;
	public final static int STATUS_DONE   = 3;
	public final static int STATUS_CALLOUT = 4;
    public final static int STATUS_DELETE = 5;

    public final static int STATE_CREATED = 0;
	public final static int STATE_CONFIRMED = 1;
	public final static int STATE_PROCESSED = 2;
    
	/**
	 * These are long, unlike the other constants, to match the long Type field.
	 */
	public final static long TYPE_PICKUP = 0;
	public final static long TYPE_DROPOFF = 1;
	public final static long TYPE_VIA = 2;
	/**
	 * The defaults make a new object a via stop, from the driver, created and enroute, with id -1
	 * and coordinates 0.0.
	 */
	public int id = -1;
	public long Type = TYPE_VIA;
	public long ServiceType;
	public String TimeDate = "";
	public String Address = "";
	public String Client = "";
	public String Phone = "";
	public String Comments = "";
	public double Lat = 0.0;
	public double Lon = 0.0;
	public int Source = SOURCE_DRIVER;
	public int State = STATE_CREATED;
	public int Status = STATUS_ENROUTE;
	@Override
	public String toString() {
		// Type and Status print as raw numbers. A default object prints serviceLocation:2, 0, ,
		// '', 0, where the 0 after Type is ServiceType.
		return "serviceLocation:" + Type + ", " + ServiceType + ", " + TimeDate + ", '" + Address + "', " + Status;
	}
}
