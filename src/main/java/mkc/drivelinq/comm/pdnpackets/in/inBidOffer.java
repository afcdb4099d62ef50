/*
 * Data holder for a bid offer packet of type 0x06: bid type, number, text, zone, vehicle type,
 * timeout, position, radius and a list of bid items. Three boolean *Appended flags, false by
 * default, sit beside the vehicle type, zone and timeout values. toString prints the header fields
 * and then one indented line per item.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

public class inBidOffer implements Serializable
{
	private static final long serialVersionUID = 3L;

	public inBidOffer()
	{
	}
	
	public static final char PacketType = 0x06;
	public static final int BID_LIST = 0;
	public static final int BID_TYPE_ZONE = 1;
	public static final int BID_TYPE_CVD_OPEN = 2;
	public static final int BID_TYPE_CVD = 3;

	public boolean VehTypeAppended = false;
	public boolean ZoneNumAppended = false;
	public boolean TimeOutAppended = false;

	public long TimeStamp;
	public int BidType;		// one of the BID_* constants
	
	public long BidNumber = 0;
	public String Text = "";
	public int ZoneNumber = 0;
	public long VehicleType = 0;
	public long TimeOut = 0;
	public float Lat = 0;
	public float Lon = 0;
	
	public int Radius = 0;
	
	// number of entries expected in Items
	public int Count = 0;
	/**
	 * Stays null until the code that fills the object assigns a list.
	 */
	public ArrayList<inBidItem> Items = null;
	
	@Override
	public String toString()
	{
		String retval = 
		"BidOffer Type:"+BidType+", Number:"+BidNumber+", Text:"+Text+", Zone:"+ZoneNumber+", VehicleType:"+VehicleType+", TimeOut:"+TimeOut+", Lat:"+Lat+", Lon:"+Lon+", Radius:"+Radius+", Count:"+Count;
		
		try
		{
			// The loop runs to Count, not Items.size(). If Items is null or holds fewer than Count
			// entries, the exception is caught, its stack trace is printed and the string built so
			// far is returned.
			for (int i=0; i<Count; i++)
				retval += "\n\t"+Items.get(i).toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return retval;
	}
}
