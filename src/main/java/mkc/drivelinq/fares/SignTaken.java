/*
 * Serializable record of a sign-taken event with position, service type, file name and amount,
 * plus a sync State that holds one of the four STATE_ constants and starts at STATE_NEW.
 */
package mkc.drivelinq.fares;

import java.io.Serializable;

public class SignTaken implements Serializable {
	private static final long serialVersionUID = 13071L;
	
	public final static int STATE_NEW = 0;
	public final static int STATE_BEING_SENT = 1;
	public final static int STATE_SENT = 2;
	public final static int STATE_STORED = 3;
	
	public int id = 0;

	public long TimeStamp = 0;
	
	public double Lat = 0;
	public double Lon = 0;
	public boolean isNew = false;
	
	public int ServiceTypeCode = 0;
	public String ServiceType = "";
	
	public String FileName = "";
	
	// synch state management
	public int State = STATE_NEW;
	
	public int amount = 0;

	public SignTaken() {
		
	}
	
}
