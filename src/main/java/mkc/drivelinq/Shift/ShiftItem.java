/*
 * Serializable record of one driver shift: trip and tip counters, three meter snapshots, open and
 * close timestamps, an integer state code and a UUID string. Its only method is a no-argument
 * constructor, so all reads and updates go straight through the public fields.
 */
package mkc.drivelinq.Shift;

import java.io.Serializable;

public class ShiftItem implements Serializable {

    public ShiftItem() { }

    public int iDispatchedTrips;
    public int iMeteredTrips;
    public int iFlatRateTrips;
    public int iStreetHiredTrips;
    public int iTotalTrips;
    public int iTips;

    public long lDriverId;
    public int iCalcTax;
    public int iCalcCommission;

    /**
     * Each snapshot is created with the object, so all three references start non-null with every
     * int field at zero.
     */
    public MtrStat CalcMtrStats = new MtrStat();
    public MtrStat OpenMtrStats = new MtrStat();
    public MtrStat CloseMtrStats = new MtrStat();

    public long OpenTimeStamp = 0;
    public long CloseTimeStamp = 0;
    public long iStateTime;
	private static final long serialVersionUID = 1L;

    /**
     * Starts at SHIFT_STATE_CLOSED; nothing in this class limits it to the constants below.
     */
    public int iState = SHIFT_STATE_CLOSED;

    public static final int SHIFT_STATE_CLOSED  = 0;
    public static final int SHIFT_STATE_OPEN = 1;
    public static final int SHIFT_STATE_OPEN_CONFIRM = 2;

    public static final int SHIFT_STATE_OPEN_CONFIRMING = 3;
    public static final int SHIFT_STATE_OPEN_REQ_MTR_STATS = 4;
    public static final int SHIFT_STATE_CLOSE_REQ_MTR_STATS = 5;
    public static final int SHIFT_STATE_CLOSE_CONFIRM = 6;
    public static final int SHIFT_STATE_CLOSE_CONFIRMING = 7;
    public static final int SHIFT_STATE_CLOSING = 8;

    public String sShiftUuid = "";
}
