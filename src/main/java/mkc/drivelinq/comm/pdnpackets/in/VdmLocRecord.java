/*
 * Serializable job location point: Type codes TYPE_PICK 0 and TYPE_DROP 1, an Index, and float
 * coordinates.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

// Pick/Drop location
public class VdmLocRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_PICK = 0;
	public static final int TYPE_DROP = 1;
	
	public long JobNumber;
	public int Type;
	public int Index;
	public float Lon;
	public float Lat;

}
