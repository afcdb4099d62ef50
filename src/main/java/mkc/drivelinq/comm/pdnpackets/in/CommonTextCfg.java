/*
 * Serializable text table, SubType 3, whose records also carry an EscId; Records starts null.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

public class CommonTextCfg implements Serializable {
	private static final long serialVersionUID = -649505513068490823L;
	/**
	 * Non-static inner class: instances are made as cfg.new Record(), and serializing one also
	 * writes its enclosing table.
	 */
	public class Record implements Serializable{
		public int Identifier;
		public int EscId;
		public boolean Set = false;
		public String Text = "";
	}
	public static final char SubType = 3;
	public long TimeStamp;
	public int Version;
	public int RecordCount;
	public ArrayList<Record> Records = null; 
}
