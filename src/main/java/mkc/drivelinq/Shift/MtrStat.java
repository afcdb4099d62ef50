/*
 * Serializable holder of meter counters in public int fields, plus a Boolean unit flag that starts
 * null rather than false.
 */
package mkc.drivelinq.Shift;

import java.io.Serializable;

public class MtrStat implements Serializable {

    private static final long serialVersionUID = 1L;
    public int iFare;
    public int iDistance;
    public int iPaidDistance;
    public int iUnPaidDistance;
    public int iSurcharge;
    public int iExtra;
    public int iTrips;
    public int iTax;
    public Boolean bKilometers;
}
