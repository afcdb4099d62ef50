/*
 * Reports a finished payment: amounts as long, card and authorization details, extra charges, and
 * job, driver and shift identifiers. Most optional values sit beside an Appended boolean that
 * starts false. PaymentMethod, Field7, OtherCharges, NoTrip, AutoApproved, PairingToken,
 * TransTimeUtcEpoch and PrePaidJob have no such flag. toString builds a multi-line text dump of
 * most fields, then the charges, then four trailing fields.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;
import java.util.ArrayList;

public class outPaymentComplete implements Serializable
{
	public static final char PacketType = '\u0010';
	private static final long serialVersionUID = 1208L;
	
	public long FareAmount;
	public boolean FareAmountAppended = false;
	public long TipAmount;
	public boolean TipAmountAppended = false;
	public long ExtrasAmount;
	public boolean ExtrasAmountAppended = false;
	public String SequenceNumber;
	public boolean SequenceNumberAppended = false;
	public String AuthCode;
	public boolean AuthCodeAppended = false;
	public String ReferenceId;
	/**
	 * Flag for ReferenceId, despite its shorter name.
	 */
	public boolean RefIdAppended = false;
	public long TollsAmount;
	public boolean TollsAmountAppended = false;
	public int PaymentMethod;
	public String Card;
	public boolean CardAppended = false;
	public long SurchargeAmount;
	public boolean SurchargeAmountAppended = false;
	public long Tax;
	public boolean TaxAppended = false;
	public long Discount;
	public boolean DiscountAppended = false;
	public long Approved;
	public boolean ApprovedAppended = false;
	public long Collect;
	public boolean CollectAppended = false;
	public String Field7;
	public String eMail;
	public boolean eMailAppended = false;
	public String CardType;
	public boolean CardTypeAppended = false;
	public ArrayList<TripCharges> OtherCharges = new ArrayList<TripCharges>();
	public boolean NoTrip;
	public String Provider;
	public boolean ProviderAppended = false;
	public String JobRefId;
	/**
	 * Flag for JobRefId, despite its different name.
	 */
	public boolean JobRefNumAppended = false;
	public boolean AutoApproved;
	public String PairingToken = "";
	/**
	 * Held as a string, and starts as "0" rather than empty.
	 */
	public String TransTimeUtcEpoch = "0";
	public boolean PrePaidJob;
	public String ShiftUUid;
	public boolean ShiftUUidAppended = false;
	public boolean DriverIdAppended = false;
	public String DriverId = "";
	public String JobGUID = "";
	public boolean JobGUIDAppended = false;
	

	
	
	public static final int PAY_METH_CASH = 0;
	public static final int PAY_METH_CREDIT_CARD = 1;
	public static final int PAY_METH_DEBIT_CARD = 2;
	public static final int PAY_METH_ACCOUNT = 3;
	/**
	 * PAY_METH_MAPI (4) extends the 0 to 3 set that TripPayments defines.
	 */
	public static final int PAY_METH_MAPI = 4;
	
	public String toString()
	{
		// String fields left null print as the text null; Field7, PrePaidJob and the Appended
		// flags are not printed at all.
		String tmp = "Payment Complete:" + this.PaymentMethod + "\n\tFareAmount:" + this.FareAmount + "\n\tTipAmount:" + this.TipAmount + 
				"\n\tExtrasAmount:" + this.ExtrasAmount + "\n\tTollsAmount:" + this.TollsAmount + "\n\tSurchargeAmount:" + this.SurchargeAmount +
				"\n\tSequenceNumber:" + this.SequenceNumber + "\n\tAuthCode:" + this.AuthCode + "\n\tCard:" + this.Card + "\n\tTax:" + this.Tax +
				"\n\tDiscount:" + this.Discount + "\n\tApproved:" + this.Approved + "\n\tCollect:" + this.Collect + "\n\teMail:" + this.eMail +
				"\n\tCardType:" + this.CardType + "\n\tNoTrip:" + this.NoTrip + "\n\tShiftUUid:" + this.ShiftUUid + "\n\tReferenceId:" + this.ReferenceId +
				"\n\tProvider:" + this.Provider + "\n\tJobRefId:" + this.JobRefId + "\n\tAutoApproved:" + this.AutoApproved + "\n";
		for (int i = 0; i < this.OtherCharges.size(); i++)
		{
			TripCharges charge = this.OtherCharges.get(i);
			// Lists each charge's Name and Quantity only; Amount and Type are left out.
			tmp += "\tCharge " + charge.Name + ":" + charge.Quantity + "\n";
		}
		// These four lines come after the charges, so they end the output even when OtherCharges
		// is empty.
		tmp += "\tPairing Token:" + this.PairingToken + "\n";
		tmp += "\tTransTimeUtcEpoch:" + this.TransTimeUtcEpoch + "\n";
		tmp += "\tDriver Id:" + this.DriverId + "\n";
		tmp += "\tJobGUID:" + this.JobGUID + "\n";
		
		return tmp;
	}
}
