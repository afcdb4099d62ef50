/*
 * Serializable holder for a price quote between two coordinate pairs: the request time, a title,
 * the numeric price and distance, and their display strings.
 */
package mkc.drivelinq.fares;

import java.io.Serializable;

public class PriceRequest implements Serializable{
	private static final long serialVersionUID = 12220L;
	
	// indication of when the request was done
	public long reqTimeStamp = 0;
	
	public String   Title = "";
	
	public double   Lat1 = 0.0;
	public double   Lon1 = 0.0;
	public double   Lat2 = 0.0;
	public double   Lon2 = 0.0;

	public double   Price = 0.0;
	public double   Distance = 0.0;
	public String  formattedPrice = "";
	public String  formattedDistance = "";
	
	public PriceRequest() {
		
	}

}
