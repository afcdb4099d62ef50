/*
 * Serializable snapshot of runtime state: the last packet received of each kind, driver and shift
 * identity, connection and panic flags, meter state, payment form, an odometer reading, vehicle
 * details and key-event timestamps. Its fields are public and are read and written by other code.
 * Serializing an instance requires the object in every non-null field to be Serializable.
 */
package mkc.drivelinq.status;

import java.io.Serializable;

import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.ZoneView;
import mkc.drivelinq.comm.pdnpackets.in.inBidOffer;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inMessageResponse;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inSystemBroadcast;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.comm.pdnpackets.in.inZonePosition;

public class Current implements Serializable {

	/**
	 * Changing this makes streams written with the old value unreadable into this class.
	 */
	private static final long serialVersionUID = 1460L;

	public boolean mIsDataEntry = false;

	public int waiting = Status.WAITNG_NONE;

	public inTerminalConfig lastTerminalConfig = null;
	public inTextMessage lastTextMessage = null;
	public inSystemBroadcast lastFBroadcast = null;
	public ZoneView lastFaresView = null;
	public inSystemBroadcast lastTBroadcast = null;
	public ZoneView lastTaxisView = null;
	public inSystemBroadcast lastBidBroadcast = null;
	public inZonePosition lastZonePosition = null;
	public inMessageResponse lastMessageResponse = null;
	public inPos lastPOS = null;
	public inBidOffer lastBidOffer = null;
	public inJobOffer lastJobOffer = null;

	public String NewDriverID = "0";
	public String NewDriverPIN = "";

	public int previous = 0;
	public int current = 0;
	public boolean OutOfCar = false;
	public boolean GoingHome = false;
	public boolean ArroAvailable = false;
	public long DriverID = 0;
	public String ShiftUuid = "";
	public String PIN = "";

	public String InternalMessage = "";
	public long InternalMessageTimeStamp = 0;

	public KeyEvents Events = new KeyEvents();
	public boolean connected = false;
	public boolean suspended = false;
	public long reason = 0;
	public int runline = 0;
	public boolean panic = false;
	public int discrete = 0;
	public int timeout = 30;
	public boolean keep = false;

	public boolean bShowPOSNotification = false;
	public boolean bForcedPOSNotification = false;

	/**
	 * Starts in the meter-off state defined by CmiInterface.
	 */
	public long iMtrState = CmiInterface.METER_OFF;

	public FormConfig lastFormTx = null;
	public boolean inPayment = false;

	public String DriverInfo = null;
	/**
	 * Each Current creates its own Info and Vehicle, as it does Events above, and serializes them
	 * along with itself.
	 */
	public Info Reading = new Info();
	public Vehicle vehicle = new Vehicle();

	public Current() {
	}

}
