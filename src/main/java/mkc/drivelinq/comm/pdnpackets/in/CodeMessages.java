/*
 * Serializable table of numbered text records, SubType 5; Records stays null until assigned, and
 * RecordCount is kept apart from the list's size.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

public class CodeMessages implements Serializable {
	private static final long serialVersionUID = 9135187277758377749L;
	public class Record implements Serializable {
		public int Identifier;
		public boolean Set = false;
		public String Text = "";
	}
	public static final char SubType = 5;
	public long TimeStamp;
	public int Version;
	public int RecordCount;
	public ArrayList<Record> Records = null;
}
