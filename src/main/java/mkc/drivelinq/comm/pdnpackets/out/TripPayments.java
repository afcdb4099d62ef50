/*
 * Serializable record of one payment on a trip: method, card and authorization details, and fee,
 * tip, approved and collect amounts held as int.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class TripPayments implements Serializable
{
	private static final long serialVersionUID = 2L;
	public int Method;
	public String CardType;
	public String AccountNumber;
	public String AuthCode;
	public String RefID;
	public String Sequence;
	public String eMail;
	public int FeeAmount;
	public int TipAmount;
	public int ApprovedAmount;
	public int CollectAmount;

	/**
	 * Codes for Method, numbered 0 to 3.
	 */
	public static final int PAY_METH_CASH = 0;
	public static final int PAY_METH_CREDIT_CARD = 1;
	public static final int PAY_METH_DEBIT_CARD = 2;
	public static final int PAY_METH_ACCOUNT = 3;
}
