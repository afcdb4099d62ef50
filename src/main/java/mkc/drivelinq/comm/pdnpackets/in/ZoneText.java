/*
 * Serializable zone text table, SubType 2; each record adds a char Type, a zone number, a
 * GpsAppended switch and float Lat and Lon to the usual set flag and text.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

public class ZoneText implements Serializable {
	private static final long serialVersionUID = -8377992363403570776L;
	public class Record implements Serializable {
		public char Type;
		public int  ZoneNumber;
		public boolean Set = false;
		public boolean GpsAppended = false;
                public String Text = "";
                public float Lat;
                public float Lon;
	}
	public static final char SubType = 2;
	public long TimeStamp;
	public int Version;
	public int RecordCount;
	public ArrayList<Record> Records = null; 
}
