/*
 * Carries a system broadcast, packet type 14. BroadcastType picks a normal, fare or taxi
 * broadcast, and FieldRecords holds one ZoneRecord per zone. toString prints the header fields and
 * then all records on one line.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class inSystemBroadcast implements Serializable {
	public final static char PacketType = 14;
	private final static long serialVersionUID = 1L;

	public final static int NORMAL_BROADCAST = 0;
	public final static int FARE_BROADCAST = 1;
	/**
	 * Shares the value 1 with FARE_BROADCAST, so BroadcastType alone cannot tell the two apart.
	 */
	public final static int BID_LIST_BROADCAST = FARE_BROADCAST;
	public final static int TAXI_BROADCAST = 2;
	
	public long TimeStamp;
	public boolean Alert = false;
	public int Special;
	public int BroadcastType;		//see above constants
	public int NumberOfRecords;
	public ArrayList<ZoneRecord> FieldRecords = new ArrayList<ZoneRecord>();

	@Override
	public String toString() {
		String log = "Packet: SYSTEM BROADCAST\r\n";
		log += "\tAlert:" + Alert + "\r\n";
		log += "\tSpecial:" + Special + "\r\n";
		log += "\tType:" + BroadcastType + "\r\n";
		log += "\tRecords:" + NumberOfRecords + "\r\n";
		for (int i = 0; i < FieldRecords.size(); i++) {
			ZoneRecord zr = FieldRecords.get(i);
			// No separator sits between ZoneCount and ZoneType, so zone 4 with count 3 and type 1
			// prints as " 4-31". The loop walks the list itself, so the Records count printed
			// above may differ from the entries shown.
			log += " " + zr.ZoneNumber + "-" + zr.ZoneCount + zr.ZoneType;
		}
		log += "\r\n";
		return(log);
	}
}
