/*
 * Holds one incoming point-of-sale result, packet type 12, as a flat set of public fields that are
 * filled in and read directly. SubType picks the kind of reply from the constants numbered 1 to
 * 11. Most amounts and identifiers are kept as Strings, so any arithmetic needs the caller to
 * parse them first. toString builds a multi-line log text that hides card details before printing.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;

@SuppressWarnings("unused")
public class inPos implements Serializable {
	/**
	 * A char used as a small number. The packet classes here each use a different value, so
	 * changing it could collide with another packet.
	 */
	public final static char PacketType = 12;
	private final static long serialVersionUID = 5L;
	public final static int CARD_APPROVED = 1;
	public final static int CARD_DENIED = 2;
	public final static int ACCOUNT_APPROVED = 3;
	public final static int ACCOUNT_DENIED = 4;
	public final static int CARD_APPROVED_BALANCE = 5;
	public final static int CC_TEXT_FIELDS= 6;
	public final static int CARD_BALANCE_RESPONSE = 7;
	public final static int CASH_APPROVED = 8;
	public final static int SPLIT_PAYMENT_RESPONSE = 9;
	public final static int THIRD_PARTY_NOTIFICATION = 10;
	public final static int THIRD_PARTY_AUTHORIZATION = 11;
	
	/**
	 * These values go with PaymentType by name. Nothing here checks that PaymentType stays within
	 * 0 to 3.
	 */
	public final static int PAYMENT_TYPE_CASH = 0;
	public final static int PAYMENT_TYPE_ACCOUNT = 1;
	public final static int PAYMENT_TYPE_CREDIT_PLC = 2;
	public final static int PAYMENT_TYPE_DEBIT = 3;
	
	/**
	 * Values for Source, which starts as SOURCE_HOST.
	 */
	public final static int SOURCE_HOST = 0;
	public final static int SOURCE_EXTERNAL = 1;
	
	public long TimeStamp;
	public int SubType;		//see CARD_ above
	public String Reason;
	public String AuthNumber;
	public String AccountNumber;
	public String CardType;
	public String CardNumber;
	public String ExpiryDate;
	public String TransactionDate;
	public String TransactionTime;
	public String TransactionId;
	public String SequenceNumber;
	public String AmountApproved;
	public String AmountToCollect;
	public String BalanceRemaining;
	public String Tip;		  
	public String Fare;
	public String Extras;
	public String Tax;
	public String Surcharge;
	public String Tolls;
	public String Discount;
	public boolean Approved;
	/**
	 * Defaults to false. Unlike Approved, toString does not print it.
	 */
	public boolean AutoAproveResponse = false;
	public int Source = SOURCE_HOST;
	public String Company1;
	public String Company2;	
	public String Fee;
	public String GenericApprovalText;
	public String GenericDeclinedText;
	public String GenericVoidText;
	public String ShiftUUid;
	public String ReferenceId;
	public String JobNumber;
	public String TransTimeUtcEpoch;
	public boolean NotificationFlag;
	public int PaymentType;
	public int TipPerc = 0;
	
	public int LockedFlags = 0;
	public int AmountType = 0;

	@Override
	public String toString() {
		// Fields are appended in a fixed order, one tab-indented name:value pair per line, each
		// ending in CRLF. A null String prints as the word null. TimeStamp, AutoAproveResponse,
		// Source, Fee and PaymentType are left out.
		String body;
		  body="Packet: POS\r\n";
		  body+="\tType:" + SubType + "\r\n";
		  body+="\tApproved:" + Approved + "\r\n";
		  body+="\tAuthNumber:" + AuthNumber + "\r\n";
		  // Account and card numbers pass through inJobOffer.maskTail instead of being printed
		  // raw.
		  body+="\tAccountNumber:" + inJobOffer.maskTail(AccountNumber) + "\r\n";
		  body+="\tCardType:" + CardType + "\r\n";
		  body+="\tCardNumber:" + inJobOffer.maskTail(CardNumber) + "\r\n";
		  // The expiry value itself is never shown. Any non-empty value becomes ****, while null
		  // or empty leaves nothing after the colon.
		  body+="\tExpiryDate:" + ((ExpiryDate == null || ExpiryDate.length() == 0) ? "" : "****") + "\r\n";
		  body+="\tTransactionDate:" + TransactionDate + "\r\n";
		  body+="\tTransactionTime:" + TransactionTime + "\r\n";
		  body+="\tTransactionId:" + TransactionId + "\r\n";
		  body+="\tSequenceNumber:" + SequenceNumber + "\r\n";
		  body+="\tAmountApproved:" + AmountApproved + "\r\n";
		  body+="\tAmountToCollect:" + AmountToCollect + "\r\n";
		  body+="\tBalanceRemaining:" + BalanceRemaining + "\r\n";
		  body+="\tTip:" + Tip + "\r\n";					
		  body+="\tFare:" + Fare + "\r\n";
		  body+="\tExtras:" + Extras + "\r\n";
		  body+="\tTax:" + Tax + "\r\n";
		  body+="\tSurcharge:" + Surcharge + "\r\n";
		  body+="\tTolls:" + Tolls + "\r\n";
		  body+="\tDiscount:" + Discount + "\r\n";
		  body+="\tReason:" + Reason + "\r\n";
		  body+="\tCompany1:" + Company1 + "\r\n";
		  body+="\tCompany2:" + Company2 + "\r\n";
		  body+="\tGenericApprovalText:" + GenericApprovalText + "\r\n";
		  body+="\tGenericDeclinedText:" + GenericDeclinedText + "\r\n";
		  body+="\tGenericVoidText:" + GenericVoidText + "\r\n";
		  body+="\tShiftUUid:" + ShiftUUid + "\r\n";
		  body+="\tReferenceId:" + ReferenceId + "\r\n";
		  body+="\tNotificationFlag:" + NotificationFlag + "\r\n";
		  body+="\tJobNumber:" + JobNumber + "\r\n";
		  body+="\tTransTimeUtcEpoch:" + TransTimeUtcEpoch + "\r\n";
		  body+="\tNotificationFlag:" + NotificationFlag + "\r\n";
		  body+="\tTipPerc:" + TipPerc + "\r\n";
		  body+="\tLockedFlags:" + LockedFlags + "\r\n";
		  body+="\tAmountType:" + AmountType + "\r\n";
		  
		  return body;
	}
}
