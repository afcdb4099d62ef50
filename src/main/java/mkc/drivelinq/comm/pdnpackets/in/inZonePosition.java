/*
 * Reports queue position, packet type 7, in a primary zone and, when Use2nd is set, a secondary
 * zone. It also carries optional text and a zone exit distance.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class inZonePosition implements Serializable {
	  public final static char PacketType = 7;
	  private final static long serialVersionUID = 1L;

	  public long TimeStamp;
	  public int PrimaryZoneNumber;
	  public int PrimaryQueuePosition;
	  public boolean Use2nd = false;
	  public int SecondaryZoneNumber;
	  public int SecondaryQueuePosition;
	  public boolean Alert = false;
	  public boolean TextAppended = false;
	  public String Text="";
	  public boolean UseExit = false;
	  public int ZoneExitDistance;

	  @Override
	  public String toString() {
		  // Prints the secondary zone and exit distance whatever Use2nd and UseExit hold. Leaves
		  // out Alert and TextAppended.
		  return "Zone:" + PrimaryZoneNumber + ", Pos:" + PrimaryQueuePosition + ", Zone2:" + SecondaryZoneNumber + ", Pos2:" + SecondaryQueuePosition + ", Text:" + Text + ", Zone Exit Distance:" + ZoneExitDistance;
	  }
	}
