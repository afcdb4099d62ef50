/*
 * Holds a list of ZoneViewRecord entries, created empty in the constructor, and renders them for
 * logging as one string of Alias-Records-ZoneNumber groups.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

public class ZoneView implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public ArrayList<ZoneViewRecord> Records;
	
	public ZoneView()
	{
		Records = new ArrayList<ZoneViewRecord>();
	}
	
	@Override
	public String toString()
	{
		String retval = "";
		
		for (int i=0; i<Records.size(); i++)
		{
			ZoneViewRecord rec = Records.get(i);
			// An empty list gives an empty string; a record with alias A, records "3" and zone 12
			// adds "A-3-12|".
			retval += rec.Alias+"-"+rec.Records+"-"+rec.ZoneNumber+"|";
		}
		
		return retval;
	}

}
