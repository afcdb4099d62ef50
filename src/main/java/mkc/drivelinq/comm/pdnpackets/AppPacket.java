/*
 * Mutable holder for data the app hands over for sending; the constructor clears all three boolean
 * flags and starts JobNumber and Odometer at -1 rather than 0.
 */
package mkc.drivelinq.comm.pdnpackets;

/**
 * Carries data from the app for sending
 */
public class AppPacket {
    public char PacketType;
    public Object Obj;
    public int AppModCount;
	public boolean StorAndFoward;
	public boolean MeterOn;
	public boolean gpsReport;
    public long JobNumber;
    public long Odometer;
    
    public AppPacket(){
		StorAndFoward = false;
		MeterOn = false;
		gpsReport = false;
		JobNumber = -1;
		Odometer = -1;
    }
}
