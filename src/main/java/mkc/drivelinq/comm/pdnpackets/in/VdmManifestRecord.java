/*
 * Serializable leg record; its TYPE_ codes are 2 and 3, so an unassigned Type of 0 matches
 * neither.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

// Leg Manifest Record
public class VdmManifestRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_PICK_LEG = 2;
	public static final int TYPE_DROP_LEG = 3;

	public int Type;
	public long PartNumber;
	public int SortId;

}
