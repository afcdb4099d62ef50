/*
 * Serializable driver record; the constructor sets all three strings to empty and both int flags
 * to 0, so no field starts null.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class VdmArroDriver implements Serializable {
	private static final long serialVersionUID = 1L;

	public String DriverUID;
	public String ShiftUID;
	public String DriverLinkCode;
	public int Flag1;  
	public int Flag2;

	public VdmArroDriver() {
		DriverUID = "";
		ShiftUID = "";
		DriverLinkCode = "";
		Flag1 = 0;
		Flag2 = 0;
	}
}
