/*
 * Vehicle name, last update time and five odometer readings as doubles, all blank or zero until
 * set.
 */
package mkc.drivelinq.status;

import java.io.Serializable;

public class Info implements Serializable {

	private static final long serialVersionUID = 1414L;

	public String Vehicle = "";
	public long Updated = 0;

	public double DevOdo = 0.0;
	public double VehOdo = 0.0;
	public double VehOdoSet = 0.0;
	public double ShiftOdo = 0.0;
	public double TripOdo = 0.0;
	
	public Info() {
	}
}
