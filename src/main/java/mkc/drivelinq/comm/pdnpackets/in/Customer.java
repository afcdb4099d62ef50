/*
 * Serializable customer entry: the text fields start as empty strings and the int fields start at
 * 0, so State begins equal to STATE_ENROUTE until assigned.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class Customer implements Serializable {
	private static final long serialVersionUID = 14040L;
	public static final int STATE_ENROUTE = 0;
	public static final int STATE_ONSITE = 1;
	public static final int STATE_CALLOUT = 2;
	public static final int STATE_NOSHOW = 3;
	public static final int STATE_PICKUP = 4;
	public static final int STATE_DROPOFF = 5;
	    
    public int id;
    public String Name = "";
    public String PhoneNumber = "";
    public String Comments = "";
    public int State;
    public int payWith;
    public int pickupId;
    public int dropoffId;
}
