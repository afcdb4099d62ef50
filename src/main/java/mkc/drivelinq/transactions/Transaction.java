/*
 * Holds the outcome of one payment transaction as public fields: response and type codes, card and
 * account details, the amount breakdown, and trip, shift and driver references. It also carries
 * receipt texts and several boolean flags. The only behaviour is toString, which renders most
 * fields on their own tab-indented lines, each ended by CRLF, for logging or display.
 */
package mkc.drivelinq.transactions;

import java.io.Serializable;

public class Transaction implements Serializable {
	private static final long serialVersionUID = 135L;

	public static final int RESP_DECLINED = 0;
	public static final int RESP_APPROVED = 1;
	public static final int RESP_ERROR = 2;
	public static final int RESP_NOTIFICATION = 3;

	public static final int TRANS_TYPE_SALE = 0;
	public static final int TRANS_TYPE_PRE_AUTH = 1;
	public static final int TRANS_TYPE_PRE_AUTH_COMPLETE = 2;
	public static final int TRANS_TYPE_VOID = 3;
	public static final int TRANS_TYPE_BALANCE = 4;

	/**
	 * Sub-type codes are not consecutive: the card kinds use 0 to 2 and 4, and cash and account
	 * start at 10.
	 */
	public static final int TRANS_SUB_TYPE_CREDIT = 0;
	public static final int TRANS_SUB_TYPE_DEBIT = 1;
	public static final int TRANS_SUB_TYPE_PLC = 2;
	public static final int TRANS_SUB_TYPE_MAPI = 4;

	public static final int TRANS_SUB_TYPE_CASH = 10;
	public static final int TRANS_SUB_TYPE_ACCOUNT = 11;

	public static final int SOURCE_GATEWAY = 0;
	public static final int SOURCE_EXTERNAL = 1;

	public int Source;
	public int POSResp;
	public int TransType;
	public int TransSubType;
	/**
	 * Strings without an initialiser start as null, and toString prints them as the text null.
	 */
	public String Terminal;
	public String User;
	public String TransRecordId;
	public String RespCode;
	public String SeqNum;
	public String AuthCode;
	public String TransDate;
	public String TransTime;
	public String CardType;
	public String AccountType;
	public String CardNumber;
	public String ExpiryDate;
	/**
	 * Amounts here are long, while TransReqInfo and AmountData hold theirs as int.
	 */
	public long Total = 0;
	public long Fare = 0;
	public long Extras = 0;
	public long Tax = 0;
	public long Tolls = 0;
	public long Surcharge = 0;
	public long Fee = 0;
	public long Tip = 0;
	public long Charges = 0;
	public long Discount = 0;
	public long ApprovedAmount = 0;
	public long Balance = 0;
	public long Collect = 0;
	public String DeclinedReason;
	public String TripId;
	public String InternalTripId;
	public long TimeStamp = 0;
	public String ShiftUUid;
	public String ReferenceId;
	public String AccountNumber;
	public String Text;
	public boolean NoTrip = false;
	public long DriverId;
	public int Flags = 0;
	public boolean bAutoApproved = false;
	public boolean bStoredForward = false;
	public boolean bCompleteSent = false;

	public String XMLResponse = "";

	public String Provider = "";
	public String TransTimeUtcEpoch = "";
	public String JobGuid = "";
	public String ReceiptMerchant = "";
	public String ReceiptCustomer = "";

	@Override
	public String toString() {
		String str = "Transaction:\r\n";
		str += "\tSource:" + Source + "\r\n";
		str += "\tPOSResp:" + POSResp + "\r\n";
		str += "\tTransType:" + TransType + "\r\n";
		str += "\tTransSubType:" + TransSubType + "\r\n";
		str += "\tTerminal:" + Terminal + "\r\n";
		str += "\tUser:" + User + "\r\n";
		str += "\tTransRecordId:" + TransRecordId + "\r\n";
		str += "\tRespCode:" + RespCode + "\r\n";
		str += "\tSeqNum:" + SeqNum + "\r\n";
		str += "\tAuthCode:" + AuthCode + "\r\n";
		str += "\tTransDate:" + TransDate + "\r\n";
		str += "\tTransTime:" + TransTime + "\r\n";
		str += "\tCardType:" + CardType + "\r\n";
		str += "\tAccountType:" + AccountType + "\r\n";
		str += "\tCardNumber:" + CardNumber + "\r\n";
		str += "\tExpiryDate:" + ExpiryDate + "\r\n";
		str += "\tTotal:" + Total + "\r\n";
		str += "\tFare:" + Fare + "\r\n";
		str += "\tExtras:" + Extras + "\r\n";
		str += "\tTax:" + Tax + "\r\n";
		str += "\tTolls:" + Tolls + "\r\n";
		str += "\tSurcharge:" + Surcharge + "\r\n";
		str += "\tFee:" + Fee + "\r\n";
		// Output order differs from declaration order here: Charges is printed before Tip.
		str += "\tCharges:" + Charges + "\r\n";
		str += "\tTip:" + Tip + "\r\n";
		str += "\tDiscount:" + Discount + "\r\n";
		str += "\tApprovedAmount:" + ApprovedAmount + "\r\n";
		str += "\tBalance:" + Balance + "\r\n";
		str += "\tCollect:" + Collect + "\r\n";
		str += "\tDeclinedReason:" + DeclinedReason + "\r\n";
		str += "\tTripId:" + TripId + "\r\n";
		str += "\tInternalTripId:" + InternalTripId + "\r\n";
		str += "\tTimeStamp:" + TimeStamp + "\r\n";
		str += "\tShiftUUid:" + ShiftUUid + "\r\n";
		str += "\tReferenceId:" + ReferenceId + "\r\n";
		str += "\tAccountNumber:" + AccountNumber + "\r\n";
		str += "\tText:" + Text + "\r\n";
		str += "\tProvider:" + Provider + "\r\n";
		str += "\tTransTimeUtcEpoch:" + TransTimeUtcEpoch + "\r\n";
		str += "\tJobGuid:" + JobGuid + "\r\n";
		str += "\tReceiptMerchant:" + ReceiptMerchant + "\r\n";
		str += "\tReceiptCustomer:" + ReceiptCustomer + "\r\n";
		return str;
	}
}
