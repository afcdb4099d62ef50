/*
 * One bid entry with a number, text, pickup time and coordinates, all starting at zero or empty,
 * plus a one-line toString that lists every field for logs.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

public class inBidItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public long BidNumber = 0;
	public String Text = "";
	public String PickupTime = "";
	public float Lat = 0;
	public float Lon = 0;

	public inBidItem()
	{
		super();
	}
	
	@Override
	public String toString()
	{
		return "BidRecord Number:"+BidNumber+", Text:"+Text+", Pickup Time:"+PickupTime+", Lat:"+Lat+", Lon:"+Lon;
	}
}
