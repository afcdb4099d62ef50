/*
 * Carries vehicle data, packet type 15. SubType picks which payload is filled: the location list,
 * the manifest list, or one of three single records.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class inVehDataMsg implements Serializable {
	public final static char PacketType = 15;

	public final static int SUBTYPE_HOMING_LOCATION = 1;
	public final static int SUBTYPE_MANIFEST_SORT_TABLE = 2;
	public final static int SUBTYPE_ARRO_DRIVER_INFO = 3;//For arro
	public final static int SUBTYPE_ARRO_PAIRING = 4;//For arro
	public final static int SUBTYPE_ARRO_PAIRED_INFO = 5;//For arro
	private final static long serialVersionUID = 1L;
	public long TimeStamp;
	public int SubType;
	public int RecordCount = 0;
	/**
	 * Every payload starts null, so readers must null-check the one that matches SubType before
	 * use. RecordCount is kept apart from the list sizes.
	 */
	public ArrayList<VdmLocRecord> LocRec = null; // Homing locations
	public ArrayList<VdmManifestRecord> ManRec = null;
	public VdmArroDriver ArroDrv = null;
	public VdmArroPairing ArroRec = null;
	public VdmArroPairedinfo ArroPaired = null;
}
