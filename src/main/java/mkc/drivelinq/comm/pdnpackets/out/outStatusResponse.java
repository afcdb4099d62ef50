/*
 * Carries the vehicle's status for an outgoing packet of type 0x08: emergency, meter and sync
 * flags, an extended-GPS flag, a zone number and a trip mode.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class outStatusResponse implements Serializable
{
	private static final long serialVersionUID = 1L;
	public final static char PacketType = 0x08;
	
	/**
	 * Mode takes one of these four values and starts at MODE_IDLE.
	 */
	public final static int MODE_IDLE 		= 0;
	public final static int MODE_BOOKED 	= 1;
	public final static int MODE_ENROUTE 	= 2;
	public final static int MODE_PICKED_UP 	= 3;

	public boolean	Emergency = false;
	public boolean	MeterOn = false;
	public boolean	SyncRequest = false;
	public int 		Mode = MODE_IDLE;
	public boolean	ExtendGps = false;
	public int 		ZoneNumber = 0;
}
