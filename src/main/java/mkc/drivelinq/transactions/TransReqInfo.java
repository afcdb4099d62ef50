/*
 * Describes one payment request: its type and sub-type, the amount components, card input, and job
 * and shift references. The constructor stamps the current time, sets every string field to empty
 * and every amount to zero. Track2 data is held only in encrypted hex form and is converted on
 * each access. CardType derives the card brand from the decrypted track or, failing that, from the
 * card number. SubTotal and AmountToApprove compute their totals from the public amount fields.
 */
package mkc.drivelinq.transactions;

import android.text.format.Time;

import java.io.Serializable;

import mkc.drivelinq.comm.TwofishCbc;

public class TransReqInfo implements Serializable {
	private static final long serialVersionUID = 128L;

	public static final int TRANS_STATE_NEW_REQUEST = 0;
	public static final int TRANS_STATE_STORED = 1;

	/**
	 * Key text given to TwofishCbc by both Track2Data accessors; they must use the same value or
	 * stored data cannot be read back.
	 */
	private static final String TRANS_REQ_INFO_DEF = "TRANS_REQ_INFO_KEY_PLACEHOLDER";

	public static final int TRANS_CASH = 0;
	public static final int TRANS_CREDIT = 1;
	public static final int TRANS_DEBIT = 2;
	public static final int TRANS_ACCOUNT = 3;
	public static final int TRANS_PLC = 4;

	public static final int TRANS_SUB_TYPE_PURCHASE = 0;
	public static final int TRANS_SUB_TYPE_PRE_AUTH = 1;
	public static final int TRANS_SUB_TYPE_PRE_AUTH_COMPLETE = 2;
	public static final int TRANS_SUB_TYPE_VOID = 3;
	public static final int TRANS_SUB_TYPE_TIMEOUT_REVERSAL = 4;

	public static final int CARD_READER_MANUAL = 0;
	public static final int CARD_READER_MDT_SWIPE = 1;
	public static final int CARD_READER_TAP = 2;
	public static final int CARD_READER_SWIPE = 3;

	public static final String CARD_TYPE_AMEX = "AMEX";
	public static final String CARD_TYPE_CARTE_BLANCHE = "CARTE";
	public static final String CARD_TYPE_DINERS = "DINERS";
	public static final String CARD_TYPE_DISCOVER = "DISCOVER";
	public static final String CARD_TYPE_JCB = "JCB";
	public static final String CARD_TYPE_MC = "MASTERCARD";
	public static final String CARD_TYPE_VISA = "VISA";
	public static final String CARD_TYPE_ENROUTE = "ENROUTE";

	public int iState = TRANS_STATE_NEW_REQUEST;
	public int TransType;
	public int iTransSubType;
	public long DriverId;
	public long iTimeStamp;

	public String Provider;
	public String Terminal;
	public String User;
	public String Notes;
	public int Fare;
	public int Extras;
	public int Tax;
	public int Surcharge;
	public int Fee;
	public int Tolls;
	public int Charges;
	public int Discount;
	public int Tip;

	public int CardReaderMethod;
	/**
	 * Empty, or the hex output of encrypting the track data; the plain value is never stored here.
	 */
	private String sTrack2Data;
	public String CardNumber;
	public String Expiry;
	public String CVV;
	public String ZipCode;
	public String Account;

	public String JobIdInternal;
	public String JobId;
	public String JobGuid;
	public String ShiftUUid;

	public String ReferenceId;
	public String TransactionId;
	public String PreAuthCode;

	public boolean bNoTrip;

	public TransReqInfo() {
		Time timeNow = new Time();
		timeNow.setToNow();

		TransType = TRANS_CASH;

		iTransSubType = TRANS_SUB_TYPE_PURCHASE;

		// toMillis(false) gives the current moment as milliseconds since the epoch.
		iTimeStamp = timeNow.toMillis(false);
		Fare = 0;
		Extras = 0;
		Tax = 0;
		Surcharge = 0;
		Fee = 0;
		Tolls = 0;
		Charges = 0;
		Discount = 0;
		Tip = 0;

		CardReaderMethod = CARD_READER_SWIPE;
		sTrack2Data = "";
		CardNumber = "";
		Expiry = "";
		CVV = "";
		ZipCode = "";
		Account = "";

		JobIdInternal = "";
		JobId = "";
		JobGuid = "";
		ShiftUUid = "";

		ReferenceId = "";
		TransactionId = "";
		PreAuthCode = "";

		iState = TRANS_STATE_NEW_REQUEST;

		bNoTrip = false;

		Provider = "";
		Notes = "";
	}

	public int SubTotal() {
		return Fare + Extras + Tax + Surcharge + Fee + Tolls + Charges
				- Discount;
	}

	/**
	 * SubTotal plus tip; for example, fare 1000, tax 100, discount 50 and tip 200 give a subtotal
	 * of 1050 and 1250 to approve.
	 */
	public int AmountToApprove() {
		return SubTotal() + Tip;
	}

	/**
	 * A null value is ignored and leaves any stored track data unchanged.
	 */
	public void Track2Data(String psValue) {
		if (psValue != null) {
			TwofishCbc crypt = new TwofishCbc(TRANS_REQ_INFO_DEF);
			sTrack2Data = crypt.EncryptStringToHex(psValue);
		}
	}

	/**
	 * Decrypts on each call, and returns empty without decrypting when nothing is stored.
	 */
	public String Track2Data() {
		if (sTrack2Data.length() > 0) {
			TwofishCbc crypt = new TwofishCbc(TRANS_REQ_INFO_DEF);
			return crypt.DecryptHexStringToSring(sTrack2Data);
		}
		return "";
	}

	/**
	 * Tries prefix rules in turn: two digits, then four, then three, then one. For example,
	 * "6011..." misses 60 and matches 6011 as DISCOVER, while "4111..." falls through to the
	 * one-digit rule and gives VISA. Any exception, such as a prefix too short for the check it
	 * reaches or one that is not a number, leaves the result empty.
	 */
	public String CardType() {
		String sType = "";
		String sIdx = "";
		int iStart = 0;
		// Check Track2 Data
		String str = Track2Data();
		try {
			if (str.length() > 0) {
				// Locate start position
				iStart = str.indexOf(';');

				// Set value to check
				sIdx = str.substring(iStart + 1);
			} else if (CardNumber.length() > 0)
				sIdx = CardNumber;

			if (sIdx.length() > 0) {
				switch (Integer.parseInt(sIdx.substring(0, 2))) {
				// American Express
				case 34:
				case 37:
					sType = CARD_TYPE_AMEX;
					break;
				// Diners is 300,301,302,303,304,305 and 36
				case 36:
					sType = CARD_TYPE_DINERS;
					break;
				case 38:
					sType = CARD_TYPE_CARTE_BLANCHE;
					break;
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
					sType = CARD_TYPE_MC;
					break;
				default:
					switch (Integer.parseInt(sIdx.substring(0, 4))) {
					case 2014:
					case 2149:
						sType = CARD_TYPE_ENROUTE;
						break;
					case 1800:
					case 2131:
						sType = CARD_TYPE_JCB;
						break;
					case 6011:
						sType = CARD_TYPE_DISCOVER;
						break;
					default:
						switch (Integer.parseInt(sIdx.substring(0, 3))) {
						case 300:
						case 301:
						case 302:
						case 303:
						case 304:
						case 305:
							sType = CARD_TYPE_DINERS;
							break;
						default:
							switch (Integer.parseInt(sIdx.substring(0, 1))) {
							// If card number started with 3, and can not match
							// above example, then it must be JCB!
							case 3:
								sType = CARD_TYPE_JCB;
								break;
							case 4:
								sType = CARD_TYPE_VISA;
								break;
							}// Default 1

						}// Default 3

					}// Default 4

				}// Default 2

			}// length > 0
		} catch (Exception e) {
		}

		return sType;
	}
}
