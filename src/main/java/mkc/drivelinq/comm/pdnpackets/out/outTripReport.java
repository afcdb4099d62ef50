/*
 * Collects a finished trip's details for an outgoing packet of type 0x13: job identity, odometer
 * and time readings, the amount breakdown, pickup and drop-off coordinates, flags, extra charges
 * and payments. The constructor makes both lists and both strings non-null, and toString renders
 * the record as multi-line log text.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;
import java.util.ArrayList;

public class outTripReport implements Serializable
{
	private static final long serialVersionUID = 128;
	public final static char PacketType = 0x13;

	public long JobNumber;
	public int AcceptOdo;
	public long PickUpTime;
	public int PickUpOdo;
	public long DropoffTime;
	public int DropOffOdo;
	
	public int Passengers;
	public int TripDistance;
	public int EnrouteDist;
	public int FareAmount;
	public int TollsAmount;
	public int TaxAmount;
	public int ExtrasAmount;
	public int SurchAmount;
	public int DiscountAmount;
	public int TipsAmount;
	public int FeesAmount;
	public double PickUpLat;
	public double PickUpLon;
	public double DropoffLat;
	public double DropoffLon;
	
	/**
	 * These are boxed Booleans, so they stay null until set; toString does not read them.
	 */
	public Boolean Prepaid;
	public Boolean WheelChair;
	
	public ArrayList<TripCharges> OtherCharges;
	public ArrayList<TripPayments> Payments;

	public String DriverId;
	public String JobGUID;
	
	/**
	 * toString loops over both lists, so it relies on them being created here and never set to
	 * null.
	 */
	public outTripReport()
	{
		OtherCharges	= new ArrayList<TripCharges>();
		Payments		= new ArrayList<TripPayments>();

		DriverId = "";
		JobGUID  = "";
	}
	
	/**
	 * Builds one tab-indented line per field, then a line per charge as Charge <Name>:<Quantity>
	 * and a line per payment as Payment Method:<Method>  Approved:<ApprovedAmount>. Passengers,
	 * EnrouteDist, the coordinates, Prepaid and WheelChair are left out. For JobNumber 42 with no
	 * charges or payments, the text begins Trip Report:42 and ends with the Driver Id and JobGUID
	 * lines.
	 */
	@Override
	public String toString()
	{
		String string = "";
		string  = "Trip Report:" + JobNumber + "\n";
		string += "\tAcceptOdo:" + AcceptOdo+ "\n";
		string += "\tPickUpTime:" + PickUpTime+ "\n";
		string += "\tPickUpOdo:" + PickUpOdo+ "\n";
		string += "\tDropoffTime:" + DropoffTime+ "\n";
		string += "\tDropOffOdo:" + DropOffOdo+ "\n";
		
		string += "\tTripDistance:" + TripDistance+ "\n";
		string += "\tFareAmount:" + FareAmount+ "\n";
		string += "\tExtrasAmount:" + ExtrasAmount+ "\n";
		string += "\tTaxAmount:" + TaxAmount+ "\n";
		string += "\tTollsAmount:" + TollsAmount+ "\n";
		string += "\tSurchAmount:" + SurchAmount+ "\n";
		string += "\tDiscountAmount:" + DiscountAmount+ "\n";
		string += "\tTipsAmount:" + TipsAmount+ "\n";
		string += "\tFeesAmount:" + FeesAmount+ "\n";
		
		int i;
		for (i=0; i<OtherCharges.size(); i++)
		{
			TripCharges charge = OtherCharges.get(i);
			string += "\tCharge "+charge.Name+":" + charge.Quantity + "\n";
		}
		for (i=0; i<Payments.size(); i++)
		{
			TripPayments payment = Payments.get(i);
			string += "\tPayment Method:" + payment.Method;
			string += "  Approved:" + payment.ApprovedAmount + "\n";
		}

		string += "\tDriver Id:" + DriverId + "\n";
		string += "\tJobGUID:" + JobGUID + "\n";

		return string;
	}
}
