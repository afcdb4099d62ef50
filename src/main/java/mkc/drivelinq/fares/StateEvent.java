/*
 * Serializable event record: an id, a timestamp, float coordinates and a description.
 */
package mkc.drivelinq.fares;

import java.io.Serializable;

public class StateEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	public long Id;
	public long TimeStamp;
	public float Lattitude;
	public float Longitude;
	public String Description;

}
