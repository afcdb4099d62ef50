/*
 * Serializable text table, SubType 4, holding numbered records with a set flag and text; Records
 * stays null until a list is assigned, and RecordCount is stored separately.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Table containing the strings required for a Voice Request Menu
 */
public class VoiceReqText implements Serializable {
	private static final long serialVersionUID = -7461037686126341395L;
	public class Record implements Serializable {
		public int Identifier;
		public boolean Set = false;
		public String Text = "";
	}
	public static final char SubType = 4;
	public long TimeStamp;
	public int Version;
	public int RecordCount;
	public ArrayList<Record> Records = null; 
}
