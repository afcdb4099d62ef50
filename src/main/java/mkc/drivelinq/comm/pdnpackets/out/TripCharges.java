/*
 * One extra charge line of a payment; outPaymentComplete lists these in OtherCharges.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class TripCharges implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String Name;
	public int Amount;
	public int Quantity;
	
	public int Type;
	
	
}
