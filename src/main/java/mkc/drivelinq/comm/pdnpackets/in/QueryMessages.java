/*
 * Serializable text table, SubType 7, with the same record shape as CodeMessages; Records is null
 * and RecordCount 0 until filled.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

public class QueryMessages implements Serializable {
	private static final long serialVersionUID = 733415787779688340L;
	public static final char SubType = 7;
    public class Record implements Serializable {
        public int Identifier;
        public boolean Set = false;
        public String Text = "";
    }
    public long TimeStamp;
    public int Version;
    public int RecordCount;
    public ArrayList<Record> Records = null;

}
