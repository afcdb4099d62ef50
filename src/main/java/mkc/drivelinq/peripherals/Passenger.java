/*
 * Handles the message traffic with a payment device. Outbound methods such as init, login,
 * pre_auth, payment, print, batch, setup and config build XML-like command strings, log them and
 * return them for the caller to send. The process* methods take the device's parsed replies, turn
 * them into Transaction, Batch or referral state, and report them through mParent.Notify. A card
 * swipe either becomes a filled-in credit-card Form sent over com_2, or goes to mParent.payAuth
 * when the BIN lookup or processor type calls for it. State carries across calls: CurrentTransReq
 * and StartedAt are set when a payment starts, bSwipeRxd blocks further swipes until the next
 * payment clears it, receipts feeds getNote, and current holds the last accepted screen read by
 * check and getNote.
 */
package mkc.drivelinq.peripherals;

import android.text.format.Time;
import android.util.Log;

import mkc.drivelinq.Payment;
import mkc.drivelinq.R;
import mkc.drivelinq.comm.TwofishCbc;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.status.Status;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.transactions.Batch;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.web;

public class Passenger
{
	public static final String Names[] = {"None", "Vivotech", "Ingenico", "Vivopay", "Spire T4220", "Moneris", "Ingenico ECR", "CCall", "BribeTix" };	public static final int UNKNOWN = 0;
	/**
	 * Single-bit masks, each on its own bit. Several are passed as the event argument of
	 * mParent.Notify(1008, 6, ...) or of taxilinq.request below, so they can be combined or
	 * excluded as sets.
	 */
	public static final long QUERY = 0x00000001;
	public static final long CONFIG = 0x00000002;
	public static final long CURRENT_SCREEN = 0x00000400;
	public static final long SWIPE = 0x00000800;
	public static final long PAYMENT_APPROVED = 0x00000020;
	public static final long PAYMENT_DECLINED = 0x00000040;
	public static final long PAYMENT_CASH = 0x00000008;
	public static final long PAYMENT_EXIT = 0x00000010;
	public static final long PAYMENT_START = 0x00000004;
	public static final long PAYMENT_VOID = 0x00000080;
	public static final long PASS_SETUP = 0x00004000;
	public static final long PASS_PAYMENT_RECEIPT = 0x00010000;
	public static final long PASS_PAYMENT_RESPONSE = 0x00001000;
	public static final long PASS_RECEIPT_RESP = 0x00008000;
	public static final long PASS_PAYMENT_RECEIVED = 0x80000000;
	public static final long PASS_SIGNATURE_STATE = 0x00020000;
	public static final long PASS_DEVICE_INFORMATION = 0x20000000L;
	public static final long PASS_VOICE_REFERRAL= 0x00040000;
	public static final long PASS_PINPAD_RESET = 0x00080000;
	public static final long PASS_VEND_BUTTONS = 0x00100000;
	public static final long PASS_VEND_BLUE_LED = 0x00200000;
	public static final long PASS_VEND_YELLOW_LED = 0x00400000;
	public static final long PASS_VEND_BUZZER = 0x00800000;
	public static final long PASS_VEND_CLEAR_DISPLAY = 0x01000000;
	public static final long PASS_VEND_LINE1 = 0x02000000;
	public static final long PASS_VEND_LINE2 = 0x04000000;
	public static final long PASS_DRIVER_INFO= 0x08000000;
	public static final long PASS_COMMAND= 0x10000000L;
	public static final long PASS_BATCH_REPORT = 0x00002000;
	public static final long PASS_STORED_PAYMENT = 0x40000000L;

	public static final long DEVICE_CONNECTED = 0x00000100;
	public static final long DEVICE_DISCONNECTED = 0x00000200;

	/**
	 * The int literal 0xffffffff is -1, so widening it to long sets all 64 bits.
	 * ALL_BUT_PAYMENT_RESPONSE then clears only bit 12 (0x1000).
	 */
	public static final long ALL = 0xffffffff;				// All
	public static final long ALL_BUT_PAYMENT_RESPONSE = (ALL & ~PASS_PAYMENT_RESPONSE);		// All but Payment Response

	/**
	 * CmdId values for PASS_CMD. print, deleteItem, deleteAll, batch and force_init write the same
	 * numbers as literals (2, 5, 6, 0, 1), so editing a constant here does not change those
	 * commands.
	 */
	public static final int PASS_CMD_BATCH_CLOSE = 0;
	public static final int PASS_CMD_FORCE_INIT = 1;
	public static final int PASS_CMD_PRINT_RECEIPT = 2;
	public static final int PASS_CMD_RESET_PINPAD = 3;
	public static final int PASS_CMD_RESERVED = 4;
	public static final int PASS_CMD_DELETE_ITEM = 5;
	public static final int PASS_CMD_DELETE_ALL = 6;

	/**
	 * There are two receipt numbering schemes. RECEIPT_TYPE_ starts merchant at 0, while
	 * PASS_RECEIPT_TYPE_ puts unknown at 0 and merchant at 1, so the same receipt kind has
	 * different numbers in each.
	 */
	public static final int RECEIPT_TYPE_MERCHANT = 0;
	public static final int RECEIPT_TYPE_CUSTOMER = 1;
	public static final int  PASS_RECEIPT_TYPE_UNKNOWN	= 0;
	public static final int  PASS_RECEIPT_TYPE_MERCHANT	= 1;
	public static final int  PASS_RECEIPT_TYPE_CUSTOMER	= 2;
	public static final int  PASS_RECEIPT_TYPE_MERCHANT_NOTE = 3;
	public static final int  PASS_RECEIPT_TYPE_CUSTOMER_NOTE = 4;
	public static final int  PASS_RECEIPT_TYPE_RESET = 5;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_VIVO = 1;
	public static final int TYPE_INGENICO_IPP350 = 2;
	public static final int TYPE_VIVOPAY = 3;
	public static final int TYPE_SPIRE_T4220 = 4;
	public static final int TYPE_MONERIS = 5;
	public static final int TYPE_INGENICO_ECR = 6;
	public static final int TYPE_MIURA = 7;
	public static final int TYPE_BRIBETIX = 8;

	/**
	 * PINPAD_RESET_CYCLE equals PINPAD_RESET_OFF | PINPAD_RESET_ON (1 | 2 = 3).
	 */
	public static final int PINPAD_RESET_OFF = 0x00000001;
	public static final int PINPAD_RESET_ON = 0x00000002;
	public static final int PINPAD_RESET_CYCLE = 0x00000003;
	/**
	 * Values written into the PayType attribute of PAYMENT. pre_auth always sends
	 * PAY_TYPE_PRE_AUTH, and only PAY_TYPE_PRE_AUTH_COMPLETE makes payment(int, TransReqInfo) add
	 * an AuthCode attribute.
	 */
	public static final int PAY_TYPE_SALE = 0;
	public static final int PAY_TYPE_PRE_AUTH = 1;
	public static final int PAY_TYPE_PRE_AUTH_COMPLETE = 2;


	/**
	 * Opens payment.log and transactions.log and loads both caption arrays. Only then does it call
	 * mParent.checkPassengerConfig, so anything that call triggers can already log and read Screen
	 * and Action.
	 */
	public Passenger(web mPar)
	{
		mParent = mPar;
		Rec = new EventLog(mParent.getApplicationContext(), "payment.log");
		TransRec = new EventLog(mParent.getApplicationContext(), "transactions.log");

		Screen = mParent.getResources().getStringArray(R.array.screen);
		Action = mParent.getResources().getStringArray(R.array.action);

		try
		{
			Rec.log("-", String.format("Passenger Screens:%d", Screen.length));
			Rec.log("-", String.format("Passenger Actions:%d", Action.length));
		}
		catch(Exception e)
		{
			Rec.log("-", String.format("Loading captions Error :%s", e.getMessage()));
		}

		mParent.checkPassengerConfig();
	}

	/**
	 * Reloads both caption arrays from the current resources; setScreen also calls it while Screen
	 * is null. If Screen loads but Action throws, the error is logged, Screen keeps the new array
	 * and Action keeps the old one.
	 */
	public void language()
	{
		try
		{
			Screen = mParent.getResources().getStringArray(R.array.screen);
			Action = mParent.getResources().getStringArray(R.array.action);
			Rec.log("-", String.format("Passenger Screens:%d", Screen.length));
			Rec.log("-", String.format("Passenger Actions:%d", Action.length));
		}
		catch(Exception e)
		{
			Rec.log("-", String.format("Loading captions Error :%s", e.getMessage()));
		}
	}

	/**
	 * Logs the vehicle id to both logs and returns the INIT command, with VehicleId copied into
	 * the attribute verbatim.
	 */
	public String init(String VehicleId)
	{
		Rec.log(">", String.format("INIT Vehicle ID:%s", VehicleId));
		TransRec.log(">", String.format("INIT Vehicle ID:%s", VehicleId));

		return "<INIT vehicleId=\"" + VehicleId + "\" />";
	}

	public String login(String DriverId)
	{
		Rec.log(">", String.format("LOGIN Driver ID:%s", DriverId));
		TransRec.log(">", String.format("LOGIN Driver ID:%s", DriverId));

		return "<PASS_DRIVER DrvId=\"" + DriverId + "\" />";
	}

	/**
	 * Starts a pre-authorization. It records t as CurrentTransReq, stamps StartedAt for check(),
	 * clears the stored receipt and the swipe latch, and resets receipts. Fare and Amount both
	 * carry t.SubTotal(). With a null t nothing changes and an empty string is returned.
	 */
	public String pre_auth(TransReqInfo t)
	{
		String info = "";

		if(t != null)
		{
			CurrentTransReq = t;

			Time now = new Time();
			now.setToNow();
			StartedAt = now.toMillis(false);
			mParent.st.transactions.Receipt = "";
			bSwipeRxd = (false);
			info = "<PAYMENT PayType=\"" + PAY_TYPE_PRE_AUTH + "\" " +
					"TripId=\"" + t.JobIdInternal + "\" " +
					"HostTripId=\"" + t.JobId + "\" " +
					"Fare=\"" + t.SubTotal() + "\" " +
					"Amount=\"" + t.SubTotal() + "\" />";

			Rec.log(">", info);
			TransRec.log(">",
					"PAYMENT:\r\n" +
					"\tPayType:" + PAY_TYPE_PRE_AUTH +"\r\n" +
					"\tTripId:" + t.JobIdInternal +"\r\n" +
					"\tHostTripId:" + t.JobId +"\r\n" +
					"\tAmount=\"" + t.SubTotal () +"\" " + "\r\n");
			receipts = 0;

			// With no payment processor configured, the command text is kept on t.Notes and the
			// start is reported through pReporter.PaymentStartEvent.
			if(mParent.pay.Type == Payment.PROCESSOR_NONE)
			{
				t.Notes = info;
				mParent.pReporter.PaymentStartEvent(t);
			}
		}

		return info;
	}

	/**
	 * Zeroes StartedAt. It is called when a response arrives or a setup, config or force-init
	 * command is built, after which check() no longer measures a live attempt.
	 */
	public void done()
	{
		StartedAt = 0;
	}


	/**
	 * Builds PAYMENT in one of three layouts chosen by the comm version from mParent.p.taxilinq.
	 * The newest adds TransUuid, DriverId, NoTrip and JobGuid. The middle one sends tax, fee and
	 * discount as separate attributes. Older versions fold those into combined attributes.
	 */
	public String payment(int payType, TransReqInfo t)
	{
		String info = "";

		if(t != null) {
			CurrentTransReq = t;

			Time now = new Time();
			now.setToNow();

			StartedAt = now.toMillis(false);
			mParent.st.transactions.Receipt = "";
			bSwipeRxd = (false);

			// Versions are tested from highest down, so a device at or above
			// VER_PAYMENT_REPORT_WITH_ACK never reaches the tax-split branch.
			if (mParent.p.taxilinq.APRTaxiLinQCommVersion() >= APR.VER_PAYMENT_REPORT_WITH_ACK)
			{
				info = "<PAYMENT " +
						"PayType=\"" + payType + "\" " +
						"TripId=\"" + t.JobIdInternal + "\" " +
						"HostTripId=\"" + t.JobId + "\" ";
				if (payType == PAY_TYPE_PRE_AUTH_COMPLETE)
					info += "AuthCode=\"" + t.PreAuthCode + "\" ";

				// Each amount goes out as its own attribute. The trailing RespModule and RespEvent
				// values are fixed literals, not taken from t.
				info += "Fare=\"" + t.Fare + "\" " +
						"Extras=\"" + t.Extras + "\" " +
						"Tolls=\"" + t.Tolls + "\" " +
						"Others=\"" + t.Charges + "\" " +
						"Tax=\"" + t.Tax + "\" " +
						"Surcharges=\"" + t.Surcharge + "\" " +
						"ConvFee=\"" + t.Fee + "\" " +
						"Discount=\"" + t.Discount + "\" " +
						"Tip=\"" + t.Tip + "\" " +
						"RespModule=\"" + "1" + "\" " +
						"RespEvent=\"" + "64" + "\" " +
						"TransUuid=\"" + t.ReferenceId + "\" " +
						"DriverId=\"" + mParent.st.getDriverID() + "\" " +
						"NoTrip=\"" + t.bNoTrip + "\" " +
						"JobGuid=\"" + t.JobGuid + "\" " +
						"/>";
			}
			else if (mParent.p.taxilinq.APRTaxiLinQCommVersion() >= APR.VER_TAXILINQ_PAYMENT_TAX_SPLIT)
			{
				info = "<PAYMENT " +
						"PayType=\"" + payType + "\" " +
						"TripId=\"" + t.JobIdInternal + "\" " +
						"HostTripId=\"" + t.JobId + "\" ";
				if (payType == PAY_TYPE_PRE_AUTH_COMPLETE)
					info += "AuthCode=\"" + t.PreAuthCode + "\" ";

				info += "Fare=\"" + t.Fare + "\" " +
						"Extras=\"" + t.Extras + "\" " +
						"Tolls=\"" + t.Tolls + "\" " +
						"Others=\"" + t.Charges + "\" " +
						"Tax=\"" + t.Tax + "\" " +
						"Surcharges=\"" + t.Surcharge + "\" " +
						"ConvFee=\"" + t.Fee + "\" " +
						"Discount=\"" + t.Discount + "\" " +
						"Tip=\"" + t.Tip + "\" />";
			} else {
				// Older layouts have no Tax, ConvFee or Discount attributes. Tax is added into
				// Others, Fee into Surcharges, and Discount is left out. Example: Charges 300 and
				// Tax 50 send Others="350".
				info = "<PAYMENT " +
						"PayType=\"" + payType + "\" " +
						"TripId=\"" + t.JobIdInternal + "\" " +
						"HostTripId=\"" + t.JobId + "\" " +
						"Fare=\"" + t.Fare + "\" " +
						"Extras=\"" + t.Extras+ "\" " +
						"Tolls=\"" + t.Tolls + "\" " +
						"Others=\"" + (t.Charges + t.Tax) + "\" " +

						"Surcharges=\"" + (t.Surcharge + t.Fee) + "\" " +
						"Tip=\"" + t.Tip + "\" />";
			}

			Rec.log(">", info);
			// The transaction log always lists every amount separately, whichever wire layout was
			// chosen above.
			TransRec.log(">",
					"PAYMENT:\r\n" +
							"\tPayType:" + payType + "\r\n" +
							"\tTripId:" + t.JobIdInternal + "\r\n" +
							"\tHostTripId:" + t.JobId + "\r\n" +
							(payType == PAY_TYPE_PRE_AUTH_COMPLETE ? "AuthCode=\"" + t.PreAuthCode + "\" " : "") +
							"\tFare:" + t.Fare + "\r\n" +
							"\tExtras:" + t.Extras + "\r\n" +
							"\tTolls:" + t.Tolls + "\r\n" +
							"\tOthers=\"" + t.Charges + "\" " +
							"\tTax=\"" + t.Tax + "\" " +
							"\tSurcharges=\"" + t.Surcharge + "\" " +
							"\tConvFee=\"" + t.Fee + "\" " +
							"\tDiscount=\"" + t.Discount + "\" " +
							"\tTip:" + t.Tip + "\r\n");
			receipts = 0;

			if (mParent.pay.Type == Payment.PROCESSOR_NONE) {
				t.Notes = info;
				mParent.pReporter.PaymentStartEvent(t);
			}
		}

		return info;
	}

	/**
	 * Uses the same three layouts without PayType, TripId or HostTripId. Unlike payment(int,
	 * TransReqInfo), it does not stamp StartedAt, write either log, reset receipts or report to
	 * pReporter.
	 */
	public String payment(TransReqInfo t)
	{
		String info = "";

		if(t != null)
		{
			CurrentTransReq = t;

			mParent.st.transactions.Receipt = "";
			bSwipeRxd = (false);

			if(mParent.p.taxilinq.APRTaxiLinQCommVersion() >= APR.VER_PAYMENT_REPORT_WITH_ACK) {
				info = "<PAYMENT " +
						"Fare=\"" + t.Fare + "\" " +
						"Extras=\"" + t.Extras + "\" " +
						"Tolls=\"" + t.Tolls + "\" " +
						"Others=\"" + t.Charges + "\" " +
						"Tax=\"" + t.Tax + "\" " +
						"Surcharges=\"" + t.Surcharge + "\" " +
						"ConvFee=\"" + t.Fee + "\" " +
						"Discount=\"" + t.Discount + "\" " +
						"Tip=\"" + t.Tip + "\" " +
						"RespModule=\"" + "1" + "\" " +
						"RespEvent=\"" + "64" + "\" " +
						"TransUuid=\"" + t.ReferenceId + "\" " +
						"DriverId=\"" + mParent.st.getDriverID() + "\" " +
						"NoTrip=\"" + t.bNoTrip + "\" " +
						"JobGuid=\"" + t.JobGuid + "\" " +
						"/>";
			}
			else if(mParent.p.taxilinq.APRTaxiLinQCommVersion() >= APR.VER_TAXILINQ_PAYMENT_TAX_SPLIT) {
				info = "<PAYMENT " +
						"Fare=\"" + t.Fare + "\" " +
						"Extras=\"" + t.Extras + "\" " +
						"Tolls=\"" + t.Tolls + "\" " +
						"Others=\"" + t.Charges + "\" " +
						"Tax=\"" + t.Tax + "\" " +
						"Surcharges=\"" + t.Surcharge + "\" " +
						"ConvFee=\"" + t.Fee + "\" " +
						"Discount=\"" + t.Discount + "\" " +
						"Tip=\"" + t.Tip + "\" />";
			} else {
				info = "<PAYMENT " +
						"Fare=\"" + t.Fare + "\" " +
						"Extras=\"" + t.Extras+ "\" " +
						"Tolls=\"" + t.Tolls + "\" " +
						"Others=\"" + (t.Charges + t.Tax) + "\" " +
						"Surcharges=\"" + (t.Surcharge + t.Fee) + "\" " +
						"Tip=\"" + t.Tip + "\" />";
			}
		}

		return info;
	}

	/**
	 * Builds a fare-only PAYMENT. It clears the receipt, swipe latch and receipts, but leaves
	 * CurrentTransReq and StartedAt as they were.
	 */
	public String payment(String fare)
	{
		mParent.st.transactions.Receipt = "";
		bSwipeRxd = (false);

		String info = "<PAYMENT Fare=\"" + fare + "\" />";
		Rec.log(">", info);
		receipts = 0;

		return info;
	}

	/**
	 * Only clears the stored receipt and logs. The empty return means there is no command to send.
	 */
	public String cash()
	{
		mParent.st.transactions.Receipt = "";

		Rec.log(">","CASH");

		return "";
	}
	public String approved()
	{
		return("");
	}

	/**
	 * CmdId 2 matches PASS_CMD_PRINT_RECEIPT. type is written as given, unchecked against either
	 * receipt-type scheme.
	 */
	public String print(String RecordId, int type)
	{
		String info = "<PASS_CMD CmdId=\"2\" RecordId=\"" + RecordId + "\" ReceiptType=\"" + type + "\" />";
		Rec.log(">", "PRINT " + info);

		return info;
	}

	public String deleteItem(String RecordId)
	{
		String info = "<PASS_CMD CmdId=\"5\" RecordId=\"" + RecordId + "\" />";
		Rec.log(">", "DELETE ITEM " + info);

		return info;
	}

	public String deleteAll()
	{
		String info = "<PASS_CMD CmdId=\"6\" />";
		Rec.log(">", "DELETE ITEM " + info);

		return info;
	}

	public String batch()
	{
		String info = "<PASS_CMD CmdId=\"0\" />";
		Rec.log(">","BATCH");

		return info;
	}

	/**
	 * Ends any timed attempt through done() before building CmdId 1 (PASS_CMD_FORCE_INIT).
	 */
	public String force_init()
	{
		done();
		String info = "<PASS_CMD CmdId=\"1\" />";
		Rec.log(">", "FORCE INIT");

		return info;
	}

	public String exit()
	{
		return("");
	}

	public String rejected(String Reason)
	{
		Rec.log(">", "REJECT: " + Reason);
		return "<REJECT reason=\"" + Reason + "\" />";
	}

	public String voided()
	{
		return "";
	}

	/**
	 * Handles a swipe whose amounts arrive as strings. It decrypts track 2 when flagged, fills
	 * each field of the configured credit-card form from the track and the amounts, reports the
	 * account number to pReporter and sends the form over com_2. A swipe is ignored while
	 * bSwipeRxd is set. With no credit-card form, or one marked Collection, taxilinq is asked to
	 * exit payment instead.
	 */
	public void processSwipe(String Fare, String Tolls, String Extras, String Tax, String Others,
							 String Surcharges, String Discount, String Tip, String Origin,
							 String Encrypted, String Track2Data, String ConvFee)
	{
		mParent.Rec.log("DriveLinQ", "processSwipe: Fare:" +
				Fare + " Tolls:" + Tolls + " Extras:" + Extras + " Tax:" + Tax + " Others:" + Others +
				" Surcharges:" + Surcharges + " Discount:" + Discount + " Tip:" + Tip + " swipeOrigin:" + Origin +
				" ConvFee:" + ConvFee);

		FormConfig form = mParent.getFormByType(FormConfig.TYPE_CREDIT_CARD);
		// bSwipeRxd stays true until a payment builder clears it, so repeated swipes in between
		// are dropped.
		if(bSwipeRxd)
		{
			Rec.log("Passenger", "New Swipe Track2 Length:" + 0 + " but still processing previous one. Ignore");
		}
		else if(form != null && form.Collection == false)
		{
			bSwipeRxd = (true);
            String track2 = "";

            // Only the exact string "1" counts as encrypted. The hex text is then decrypted with
            // TwofishCbc under the default key from mParent.set.
            if(Encrypted.contentEquals("1"))
            {
                TwofishCbc twofish = new TwofishCbc(mParent.set.getDefaultKey());
                track2 = twofish.DecryptHexStringToSring(Track2Data);
            }
            else
            {
                track2 = Track2Data;
            }

            mParent.Rec.log("DriveLinQ", "Swipe Track2 Length:" + track2.length());

			// First pass notes whether the form has its own Extras or Tax field, because an amount
			// without a field is folded into the fare below.
			boolean bExtras = false;
			boolean bTax = false;

			String info = "<Form id=\"" + form.Number + "\" " +
					"ver=\"" + form.Version + "\" " +
					"flds=\"" + form.NumberOfFields + "\" " +
					"type=\"" + form.Type + "\">";

			for(int i = 0; i < form.Fields.size(); i++)
			{
				FormField f = form.Fields.get(i);
				if(f.Fill == FormField.FILL_EXTRAS_AMOUNT)
					bExtras = true;

				if(f.Fill == FormField.FILL_TAX_AMOUNT)
					bTax = true;
			}

			String accNum = "";
			String txt = "CC Form Process...\r\n";
			// Second pass emits one Field element per form field, with its position as id. It
			// builds a parallel debug text in txt that records only lengths for card data.
			for(int i = 0; i < form.Fields.size(); i++)
			{
				FormField f = form.Fields.get(i);
				info += "<Field id=\"" + i + "\" type=\"" + f.Type + "\" ";
				txt += "Field[" + i + "] Type:" + f.Fill + " ";
				if(f.Fill == FormField.FILL_CARD_RAW_TRACK_2)
				{
					info += " value=\"" + track2 + "\" ";
					txt += "FILL_CARD_RAW_TRACK_2, Length:" + track2.length();
				}
				else if(f.Fill == FormField.FILL_CC_TRACK2_ENCRYPT_DATA)
				{
					// Takes the track 2 text between '=' and the end sentinel '?'. Example:
					// ";1234567890123=2512101?" yields "2512101".
					String t2 = track2.substring(track2.indexOf("=") + 1, track2.indexOf("?"));
					info += " value=\"" + t2 + "\" ";
					txt += "FILL_CC_TRACK2_ENCRYPT_DATA, Length:" + t2.length();
				}
				else if(f.Fill == FormField.FILL_CC_TRACK2_ACC_NUM)
				{
					// The account number runs from after the leading start sentinel up to '='. The
					// same example gives "1234567890123".
					accNum = track2.substring(1, track2.indexOf("="));
					info += " value=\"" + accNum + "\" ";
					txt += "FILL_CC_TRACK2_ACC_NUM, Length:" + accNum.length();
				}
				else if(f.Fill == FormField.FILL_CC_TRACK2_EXP_DATE)
				{
					// Track 2 stores expiry as YYMM right after '=', and these two substrings swap
					// it to MMYY, so "=2512..." becomes "1225".
					String expDt = track2.substring(track2.indexOf("=")+3, track2.indexOf("=")+5);
					expDt += track2.substring(track2.indexOf("=")+1, track2.indexOf("=")+3);
					info += " value=\"" + expDt + "\" ";
					txt += "FILL_CC_TRACK2_EXP_DATE, Length:" + expDt.length();
				}
				else if(f.Fill == FormField.FILL_CARD_SWIPED_FLAG)
				{
					// The swiped flag is always sent as 3 whatever Origin says; Origin appears
					// only in the debug text.
					info += " value=\"" + 3 + "\" ";
					txt += "FILL_CARD_SWIPED_FLAG, Data:" + Origin + " but forced to:3";
				}
				else if(f.Fill == FormField.FILL_CC_TRANS_TYPE)
				{
					info += " value=\"" + 1 + "\" ";
					txt += "FILL_CC_TRANS_TYPE, Data:1";
				}
				else if(f.Fill == FormField.FILL_FARE_AMOUNT)
				{
					String newFare = Fare;
					// If the form lacks an Extras or Tax field, the missing amounts are added to
					// the fare. Example: Fare "1000", Extras "200" and Tax "50" on a form with an
					// Extras field but no Tax field gives "1050". Empty Extras or Tax count as 0.
					// A parse failure is logged and the unchanged Fare is sent.
					if(bExtras == false || bTax == false)
					{
						try
						{
							int f1 = Integer.parseInt(Fare);
							int f2 = 0;
							int f3 = 0;
							if(bExtras == false && Extras.length() > 0)
								f2 = Integer.parseInt(Extras);
							if(bTax == false && Tax.length() > 0)
								f3 = Integer.parseInt(Tax);
							newFare = String.valueOf(f1+f2+f3);
						}
						catch(Exception e)
						{
							mParent.Rec.log("DriveLinQ", "Swipe Error:" + e.getMessage());
						}
					}
					info += " value=\"" + newFare + "\" ";
					txt += "FILL_FARE_AMOUNT, Data:" + newFare;
				}
				else if(f.Fill == FormField.FILL_EXTRAS_AMOUNT)
				{
					info += " value=\"" + Extras + "\" ";
					txt += "FILL_EXTRAS_AMOUNT, Data:" + Extras;
				}
				else if(f.Fill == FormField.FILL_TAX_AMOUNT)
				{
					info += " value=\"" + Tax + "\" ";
					txt += "FILL_TAX_AMOUNT, Data:" + Tax;
				}
				else if(f.Fill == FormField.FILL_TIP_AMOUNT)
				{
					info += " value=\"" + Tip + "\" ";
					txt += "FILL_TIP_AMOUNT, Data:" + Tip;
				}
				else if(f.Fill == FormField.FILL_TOLLS)
				{
					info += " value=\"" + Tolls + "\" ";
					txt += "FILL_TOLLS, Data:" + Tolls;
				}
				else if(f.Fill == FormField.FILL_FEE)
				{
					// The form's single fee field carries Surcharges plus ConvFee, so "100" and
					// "25" give "125". An empty ConvFee counts as 0. If either value is
					// non-numeric, the raw Surcharges text is sent.
					String newFare = Surcharges;
					try
					{
						int f1 = Integer.parseInt(Surcharges);
						int f2 = 0;
						if(ConvFee.length() > 0)
							f2 = Integer.parseInt(ConvFee);
						newFare = String.valueOf(f1+f2);
					}
					catch(Exception e)
					{
						mParent.Rec.log("DriveLinQ", "Swipe Error:" + e.getMessage());
					}
					info += " value=\"" + newFare + "\" ";
					txt += "FILL_FEE, Data:" + newFare;
				}
				else if(f.Fill == FormField.FILL_DISCOUNT)
				{
					info += " value=\"" + Discount + "\" ";
					txt += "FILL_DISCOUNT, Data:" + Discount;
				}
				else
				{
					// Unmapped fill types still get a Field element with an empty value, keeping
					// ids aligned with form positions.
					info += "value=\"\"";
				}
				txt += "\r\n";
				info += " />";
			}
			info += "</Form>";

			mParent.Rec.log(">", txt);
			Rec.log("Passenger", "Swipe Track2 Length:" + track2.length());

			// accNum stays empty unless the form has a FILL_CC_TRACK2_ACC_NUM field.
			mParent.pReporter.CardSwipeEvent(accNum);

			mParent.com_2.sendForm(info);
        }
		else
        {
            if(mParent.p != null && mParent.p.taxilinq != null)
            {
                // With no usable form, taxilinq is sent request(MODULE_PASS, PAYMENT_EXIT) instead, when it exists.
                mParent.p.taxilinq.send(mParent.p.taxilinq.request(APR.MODULE_PASS, PAYMENT_EXIT));
            }
        }
	}

    /**
     * Parses track 2 into t: account number, expiry as MMYY, and reader method. It then routes by
     * BIN range. pay is asked first, and pay2 only when pay answers 0. A result of 0 or 4 sends
     * the request to payAuth with PROCESSOR_CMT; any other result goes to sendToHost. track2 must
     * contain '=' or the substring calls throw.
     */
    public void processSwipe(TransReqInfo t, int Origin, String track2, boolean encrypted)
	{
        mParent.Rec.log("DriveLinQ", "processSwipe: Fare:" +
                t.Fare + " Tolls:" + t.Tolls + " Extras:" + t.Extras + " Tax:" + t.Tax
                + " Discount:" + t.Discount + " Tip:" + t.Tip + " swipeOrigin:" + Origin +
                " ConvFee:" + t.Fee);

        t.Track2Data(track2);

        String accNum = track2.substring(1, track2.indexOf("="));
        String expDt = track2.substring(track2.indexOf("=")+3, track2.indexOf("=")+5);
        expDt += track2.substring(track2.indexOf("=")+1, track2.indexOf("=")+3);

        t.CardNumber = accNum;

        t.Expiry = expDt;

        t.CardReaderMethod = Origin;

		// type stays 0 when the account number is empty, which selects the payAuth path.
		int type = 0;

		if(accNum != null && accNum.length() > 0)
		{
			type = mParent.pay.BINRangeDirection(accNum);
			if(type == 0)
			{
				type = mParent.pay2.BINRangeDirection(accNum);
			}
		}

		if(type == 0 || type == 4)
		{
			mParent.payAuth(Payment.PROCESSOR_CMT, 0, t);
		}
		else
		{
	        sendToHost(t);
		}
	}

	/**
	 * Fills the credit-card form as the string-based processSwipe does, but takes amounts from t
	 * as numbers and reuses the account number and expiry already parsed into t. Without a usable
	 * form it cancels the transaction through mParent. It sets bSwipeRxd but does not check it
	 * first.
	 */
	private void sendToHost(TransReqInfo t) {
		FormConfig form = mParent.getFormByType(FormConfig.TYPE_CREDIT_CARD);
		if (form != null && form.Collection == false) {
			bSwipeRxd = (true);

			mParent.Rec.log("sendToHost", "Swipe Track2 Length:" + t.Track2Data().length());

			boolean bExtras = false;
			boolean bTax = false;

			String info = "<Form id=\"" + form.Number + "\" " +
					"ver=\"" + form.Version + "\" " +
					"flds=\"" + form.NumberOfFields + "\" " +
					"type=\"" + form.Type + "\">";

			for (int i = 0; i < form.Fields.size(); i++) {
				FormField f = form.Fields.get(i);
				if (f.Fill == FormField.FILL_EXTRAS_AMOUNT)
					bExtras = true;

				if (f.Fill == FormField.FILL_TAX_AMOUNT)
					bTax = true;
			}

			String accNum = "";
			String txt = "";
			for (int i = 0; i < form.Fields.size(); i++) {
				FormField f = form.Fields.get(i);
				info += "<Field id=\"" + i + "\" type=\"" + f.Type + "\" ";
				txt += "Field[" + i + "] Type:" + f.Fill + " ";
				if (f.Fill == FormField.FILL_CARD_RAW_TRACK_2) {
					info += " value=\"" + t.Track2Data() + "\" ";
					txt += "FILL_CARD_RAW_TRACK_2, Length:" + t.Track2Data().length();
				} else if (f.Fill == FormField.FILL_CC_TRACK2_ENCRYPT_DATA) {
					// Same '=' to '?' slice as the string version, taken from the track 2 data
					// stored on t.
					String t2 = t.Track2Data().substring(t.Track2Data().indexOf("=") + 1, t.Track2Data().indexOf("?"));
					info += " value=\"" + t2 + "\" ";
					txt += "FILL_CC_TRACK2_ENCRYPT_DATA, Length:" + t2.length();
				} else if (f.Fill == FormField.FILL_CC_TRACK2_ACC_NUM) {
					accNum = t.CardNumber;
					info += " value=\"" + accNum + "\" ";
					txt += "FILL_CC_TRACK2_ACC_NUM, Length:" + accNum.length();
				} else if (f.Fill == FormField.FILL_CC_TRACK2_EXP_DATE) {
					String expDt = t.Expiry;
					info += " value=\"" + expDt + "\" ";
					txt += "FILL_CC_TRACK2_EXP_DATE, Length:" + expDt.length();
				} else if (f.Fill == FormField.FILL_CARD_SWIPED_FLAG) {
					info += " value=\"" + 3 + "\" ";
					txt += "FILL_CARD_SWIPED_FLAG, Data: forced to:3";
				} else if (f.Fill == FormField.FILL_CC_TRANS_TYPE) {
					info += " value=\"" + 1 + "\" ";
					txt += "FILL_CC_TRANS_TYPE, Data:1";
				} else if (f.Fill == FormField.FILL_FARE_AMOUNT) {
					String newFare = String.valueOf(t.Fare);
					if (bExtras == false || bTax == false) {
						try {
							// Adds Extras and Tax to Fare only for the amounts the form has no
							// field for. Example: Fare 1000, Extras 200 and Tax 50 with no Tax
							// field gives 1050.
							newFare = String.valueOf(t.Fare + ((bExtras ? 0 : t.Extras) + (bTax ? 0 : t.Tax)));
						} catch (Exception e) {
							mParent.Rec.log("DriveLinQ", "Swipe Error:" + e.getMessage());
						}
					}
					info += " value=\"" + newFare + "\" ";
					txt += "FILL_FARE_AMOUNT, Data:" + newFare;
				} else if (f.Fill == FormField.FILL_EXTRAS_AMOUNT) {
					info += " value=\"" + t.Extras + "\" ";
					txt += "FILL_EXTRAS_AMOUNT, Data:" + t.Extras;
				} else if (f.Fill == FormField.FILL_TAX_AMOUNT) {
					info += " value=\"" + t.Tax + "\" ";
					txt += "FILL_TAX_AMOUNT, Data:" + t.Tax;
				} else if (f.Fill == FormField.FILL_TIP_AMOUNT) {
					info += " value=\"" + t.Tip + "\" ";
					txt += "FILL_TIP_AMOUNT, Data:" + t.Tip;
				} else if (f.Fill == FormField.FILL_TOLLS) {
					info += " value=\"" + t.Tolls + "\" ";
					txt += "FILL_TOLLS, Data:" + t.Tolls;
				} else if (f.Fill == FormField.FILL_FEE) {
					// Unlike the string version, only t.Fee is sent here; Surcharge is not added.
					info += " value=\"" + t.Fee + "\" ";
					txt += "FILL_FEE, Data:" + t.Fee;
				} else if (f.Fill == FormField.FILL_DISCOUNT) {
					info += " value=\"" + t.Discount + "\" ";
					txt += "FILL_DISCOUNT, Data:" + t.Discount;
				} else {
					info += "value=\"\"";
				}
				txt += "\r\n";
				info += " />";
			}
			info += "</Form>";

			mParent.Rec.log(">", txt);
			Rec.log("Passenger", "Swipe Track2 Length:" + t.Track2Data().length());

			mParent.pReporter.CardSwipeEvent(t.CardNumber);

			mParent.com_2.sendForm(info);
		}
		else
		{
			mParent.cancelTransaction();
		}
	}

	/**
	 * Parses state and screen as integers, stores pay as status, then passes the screen to
	 * setScreen. A non-numeric state changes nothing. A non-numeric screen is caught after state
	 * has already been updated.
	 */
	public void setStatus(String state, String screen, int pay)
	{
		try
		{
			Rec.log("<", String.format("Status: %s %d %s", screen, pay, state));
			this.state = Integer.parseInt(state);
			int scr = Integer.parseInt(screen);
			status = pay;
			setScreen(scr, "");
		}
		catch(Exception e)
		{
			Rec.log("e", "Status Error: " + e.getMessage());
		}
	}

	/**
	 * Accepts screen numbers from NODE_WELCOME up to one below the caption count. Anything else is
	 * ignored and current keeps its value, though extraText is always replaced.
	 */
	public void setScreen(int pass, String extra)
	{
		extraText = extra;
		if(Screen == null) language();

		if(Screen != null && pass >= NODE_WELCOME && pass < Screen.length)
		{
			Log.d("Passenger screen", Integer.toString(pass));

			current = pass;
			// The welcome screen is recorded without a notice. The authorizing screen notifies
			// with its caption text. Every other accepted screen notifies CURRENT_SCREEN with the
			// number and extra.
			switch (current)
			{
				case NODE_WELCOME:
					break;

				case NODE_PAYMENT_AUTHORIZING:
					mParent.Notify(getScreen(pass), 0);
					break;

				default:
					mParent.Notify(1008, 6, CURRENT_SCREEN, pass, extra);
					break;
			}
		}
	}
	/**
	 * Returns the caption for val, or val itself as text when it lies past the end of Screen.
	 * Example: 99 with 40 captions gives "99".
	 */
	public String getScreen(int val)
	{
		String text = "" + val;
		if(val < Screen.length)
			text = Screen[val];

		return text;
	}

	/**
	 * Records a device payment response as a Transaction. Every numeric field must parse, or the
	 * update stops at the first bad value and is only logged. Earlier assignments to t remain, and
	 * nothing is saved or notified.
	 */
	public void processResponse(String POSResp,String TransType, String TransSubType, String TransRecordId, String RespCode,
								String SeqNum, String AuthCode, String TransDate, String TransTime,
								String CardType, String AcctType, String CardNum, String ExpDate, String Total,
								String Fare, String Extras, String Tax, String Tolls, String Surcharge, String Tip,
								String Fee, String Discount, String DeclinedReason, String TripId, String Stored,
								String TransTimeUtcEpoch, String DriverId, String NoTrip, String JobGuid) {
		Transaction t = null;
		try {
			// Stored replies reuse the transaction whose ids both equal TripId, or a new detached
			// Transaction; live replies get one from the transaction list. A non-numeric TripId is
			// printed and leaves t null.
			if (Stored.contains("1")) {
				long jobId = Long.parseLong(TripId);
				t = mParent.st.transactions.find(jobId, jobId);
				if (t == null) {
					t = new Transaction();
				}
			} else {
				t = mParent.st.transactions.create();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// done() ends the timed attempt, so check() stops counting down once any response
			// arrives.
			done();

			lastResponseTime = System.currentTimeMillis();

			t.Source = 1;
			t.POSResp = Integer.parseInt(POSResp);
			t.TransType = Integer.parseInt(TransType);
			t.TransSubType = Integer.parseInt(TransSubType);
			t.TransRecordId = TransRecordId;
			t.RespCode = RespCode;
			t.SeqNum = SeqNum;
			t.AuthCode = AuthCode;
			t.TransDate = TransDate;
			t.TransTime = TransTime;
			t.CardType = CardType;
			t.AccountType = AcctType;
			t.CardNumber = CardNum;
			t.ExpiryDate = ExpDate;
			t.Total = Long.parseLong(Total);

			t.Fare = Long.parseLong(Fare);
			t.Extras = Long.parseLong(Extras);
			t.Tax = Long.parseLong(Tax);
			t.Tolls = Long.parseLong(Tolls);
			t.Surcharge = Long.parseLong(Surcharge);
			t.Tip = Long.parseLong(Tip);
			t.Fee = Long.parseLong(Fee);
			t.Discount = Long.parseLong(Discount);

			t.DeclinedReason = DeclinedReason;
			t.TripId = TripId;
			t.InternalTripId = TripId;
			t.TransTimeUtcEpoch = TransTimeUtcEpoch;
			t.JobGuid = JobGuid;

			// A missing or non-numeric DriverId is logged and recorded as 0.
			long Driver = 0;
			try {
				Driver = Long.parseLong(DriverId);
			} catch (Exception e) {
				Rec.log("processResponse", e.getMessage());
			}
			t.DriverId = Driver;
			Time now = new Time();
			now.setToNow();
			t.TimeStamp = now.toMillis(false);
			// Terminal is the vehicle id, plus "/" and the ECR when a processor type is set and
			// the ECR is non-empty. Example: vehicle 42 and ECR 7 give "42/7".
			t.Terminal = mParent.set.getVehicleID() + "" + ((mParent.pay.Type > 0 && mParent.pay.getECR().length() > 0) ? ("/" + mParent.pay.getECR()) : "");
			t.User = mParent.st.getDriverName();

			// For stored replies, POSResp 1 is forwarded through com_2.sendPaymentComplete. Any
			// other value tells taxilinq the stored payment is done, keyed by reference id and
			// time. The record is saved only if it belongs to the driver now logged in.
			if (Stored.contains("1")) {
				t.NoTrip = NoTrip.equalsIgnoreCase("1");

				if (t.POSResp == 1) {
					mParent.com_2.sendPaymentComplete(t);
				} else {
					Rec.log("DriveLinQ", "Done with:" + t.ReferenceId + " " + t.TransTimeUtcEpoch);
					mParent.p.taxilinq.send(mParent.p.taxilinq.request(APR.MODULE_PASS, PASS_PAYMENT_RECEIVED,
							mParent.p.taxilinq.DriveLinQ_PaymentRecvInfo(t.ReferenceId, t.TransTimeUtcEpoch, "0", APR.PASS_PAYMENT_RECEIVED_DEL_STAGE_DONE)));
				}

				if (Driver == mParent.st.getDriverID()) {
					mParent.st.transactions.save(t);
				}
			} else {
				// Live replies attach to the current manifest leg, else the manifest job, else the
				// fare job, before PASS_PAYMENT_RESPONSE is notified and the list is saved.
				JobState job = mParent.st.fares.currJob;
				if (null != mParent.st.manifest) {
					if (null != mParent.st.manifest.currLeg)
						job = mParent.st.manifest.currLeg;
					else if (null != mParent.st.manifest.currJob)
						job = mParent.st.manifest.currJob;
				}
				mParent.setJobPayment(job, t);
				mParent.Notify(1008, 6, PASS_PAYMENT_RESPONSE, 0, "");

				mParent.st.transactions.save();
			}

			Rec.log("<", String.format("PAYMENT RESPONSE:%s Response:%s Total:%s Stored:%s time:%s For DriverId: %s, Current Driver Id: %d, NoTrip:%s Trip:%s",
					TransRecordId, RespCode, Total, Stored, TransTimeUtcEpoch, DriverId, mParent.st.getDriverID(), NoTrip, TripId));
			TransRec.log("<", String.format("PAYMENT RESPONSE:\r\n%s", t.toString()));
		} catch (Exception e) {
			Rec.log("-", String.format("PAYMENT RESPONSE: Error %s", e.getMessage()));
		}
	}

	/**
	 * Uses the same field mapping as processResponse but always creates a new transaction and
	 * skips the job and stored-payment handling. receipts is counted and PASS_PAYMENT_RECEIPT
	 * notified only after a successful save, so a parse failure does neither.
	 */
	public void processReceipt(String POSResp,String TransType, String TransSubType, String TransRecordId, String RespCode,
								String SeqNum, String AuthCode, String TransDate, String TransTime,
								String CardType, String AcctType, String CardNum, String ExpDate, String Total,
								String Fare, String Extras, String Tax, String Tolls, String Surcharge, String Tip,
								String Fee, String Discount, String DeclinedReason, String TripId)
	{
		try
		{
			done();

			lastResponseTime = System.currentTimeMillis();

			Transaction t = mParent.st.transactions.create();

			t.Source = 1;
			t.POSResp = Integer.parseInt(POSResp);
			t.TransType = Integer.parseInt(TransType);
			t.TransSubType = Integer.parseInt(TransSubType);
			t.TransRecordId = TransRecordId;
			t.RespCode = RespCode;
			t.SeqNum = SeqNum;
			t.AuthCode = AuthCode;
			t.TransDate = TransDate;
			t.TransTime = TransTime;
			t.CardType = CardType;
			t.AccountType = AcctType;
			t.CardNumber = CardNum;
			t.ExpiryDate = ExpDate;
			t.Total = Long.parseLong(Total);

			t.Fare = Long.parseLong(Fare);
			t.Extras = Long.parseLong(Extras);
			t.Tax = Long.parseLong(Tax);
			t.Tolls = Long.parseLong(Tolls);
			t.Surcharge = Long.parseLong(Surcharge);
			t.Tip = Long.parseLong(Tip);
			t.Fee = Long.parseLong(Fee);
			t.Discount = Long.parseLong(Discount);

			t.DeclinedReason = DeclinedReason;
			t.TripId = TripId;
			t.InternalTripId = TripId;
			Time now = new Time();
			now.setToNow();
			t.TimeStamp = now.toMillis(false);
			t.Terminal = mParent.set.getVehicleID() + "" + ((mParent.pay.Type > 0 && mParent.pay.getECR().length() > 0) ? ("/" + mParent.pay.getECR()) : "");
			t.User = mParent.st.getDriverName();

			mParent.st.transactions.save();

			Rec.log("<", String.format("PAYMENT RECEIPT:%s", TransRecordId));
			TransRec.log("<", String.format("PAYMENT RECEIPT:\r\n%s", t.toString()));

			receipts ++;
			mParent.Notify(1008, 6, PASS_PAYMENT_RECEIPT, 0, "");

		}
		catch(Exception e)
		{
			Rec.log("-", String.format("PAYMENT RECEIPT: Error %s", e.getMessage()));
		}
	}

	/**
	 * Copies a batch totals report into lastBatch field by field and notifies PASS_BATCH_REPORT.
	 * Exceptions are swallowed without logging. Fields assigned before a bad number keep their new
	 * values, while later fields and TimeStamp keep the previous batch's. lastBatchTime is already
	 * updated.
	 */
	public void processBatchReport(String TransDate, String TransTime, String RecordId,
									 String RespCode, String BatchId, String PurchCount,
									 String PurchTotal, String RefundCount, String RefundTotal,
									 String VoidCount, String VoidTotal, String PayCount,
									 String PayTotal, String PayVoidCount, String PayVoidTotal,
									 String CreditCount)
	{
		try
		{
			lastBatchTime = System.currentTimeMillis();

			lastBatch.TransDate = TransDate;
			lastBatch.TransTime = TransTime;
			lastBatch.RecordId = RecordId;
			lastBatch.RespCode = Long.parseLong(RespCode);
			lastBatch.BatchId = Long.parseLong(BatchId);
			lastBatch.PurchaseCount = Long.parseLong(PurchCount);
			lastBatch.PurchaseTotal = Long.parseLong(PurchTotal);
			lastBatch.RefundCount = Long.parseLong(RefundCount);
			lastBatch.RefundTotal = Long.parseLong(RefundTotal);
			lastBatch.VoidCount = Long.parseLong(VoidCount);
			lastBatch.VoidTotal = Long.parseLong(VoidTotal);
			lastBatch.PaymentCount = Long.parseLong(PayCount);
			lastBatch.PaymentTotal = Long.parseLong(PayTotal);
			lastBatch.PaymentVoidCount = Long.parseLong(PayVoidCount);
			lastBatch.PaymentVoidTotal = Long.parseLong(PayVoidTotal);
			lastBatch.CreditCount = Long.parseLong(CreditCount);

			Time now = new Time();
			now.setToNow();
			lastBatch.TimeStamp = now.toMillis(false);

			Rec.log("<", String.format("BATCH REPORT:%s", RecordId));
			mParent.Notify(1008, 6, PASS_BATCH_REPORT, 0, "");
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Stores receipt text under RcptNum after checkText swaps the currency character. An empty
	 * RcptNum falls back to the current fare job's number. The PASS_RECEIPT_RESP notice carries
	 * the current time in milliseconds. Failures are swallowed silently.
	 */
	public void processReceipt(int RcptType, String RcptNum, String RcptData)
	{
		try
		{
			Time now = new Time();
			now.setToNow();
			if(RcptNum.length() == 0 && mParent.st.fares.currJob != null)
			{
				RcptNum = String.valueOf(mParent.st.fares.currJob.Number);
			}

			String Receipt = checkText(RcptData);

			mParent.st.transactions.save(RcptNum, Receipt);

			Rec.log("<", "Type:" + RcptType + " Receipt:" + RcptNum);
			TransRec.log("<", "Type:" + RcptType + " Receipt:" + RcptNum + "\r\n" + Receipt);

			receipts ++;
			mParent.Notify(1008, 6, PASS_RECEIPT_RESP, now.toMillis(false), "");

		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Finds the first character above 127 whose low byte is 163 and replaces every occurrence of
	 * it with the currency text from mParent.set. Text without such a character is only logged and
	 * returned unchanged.
	 */
	private String checkText(String RcptData)
	{
		char[] chars = RcptData.toCharArray();

		StringBuffer currency = new StringBuffer();
		for (int i = 0; i < chars.length; i++ )
		{
			if( chars[ i ] > 127 && ( 0xFF & (int) chars[ i ] ) == 163 )
			{
				currency.append(chars[ i ]);
				break;
			}
		}

		if(currency.length() == 1)
		{
			RcptData = RcptData.replace(currency.toString(), mParent.set.getCurrency());
		}

		Rec.log("Receipt", RcptData);

		return RcptData;
	}

	/**
	 * Negative values give an empty string; values past the end of Action give the number as text.
	 */
	public String getAction(int val)
	{
		if(val < 0)
			return "";

		String text = "" + val;
		if(val < Action.length)
			text = Action[val];

		return text;
	}

	/**
	 * Ends the timed attempt, then builds PASS_SETUP from the current pay settings. Timeout is
	 * pay.AttemptTimeOut, the same limit check() counts down from.
	 */
	public String setup()
	{
		done();
		String info = "<PASS_SETUP " +
				"HostName=\"" + mParent.pay.getHost() + "\" " +
				"HostPort=\"" + mParent.pay.getHostPort() + "\" " +
				"Merchant=\"" + mParent.pay.getProfileID() + "\" " +
				"ECR=\"" + mParent.pay.getECR() + "\" " +
				"Token=\"" + mParent.pay.getToken() + "\" " +
				"Timeout=\"" + mParent.pay.AttemptTimeOut + "\" />";

		Rec.log(">", info);

		return info;
	}

	/**
	 * Applies settings reported by the device. ECR is also copied to MDTInfo.POSID, Timeout
	 * becomes pay.AttemptTimeOut, and pay.check then receives the whole Setup. A non-numeric
	 * Timeout throws before HostName, HostPort and pay.check are reached, leaving Token, Merchant
	 * and ECR already updated.
	 */
	public void setup(String Token, String Merchant, String ECR, String Timeout, String HostName, String HostPort)
	{
		setup.Token = Token;
		setup.Merchant = Merchant;
		setup.ECR = ECR;
		mParent.st.MDTInfo.POSID = setup.ECR;
		setup.TimeOut = Long.parseLong(Timeout);
		mParent.pay.AttemptTimeOut = (int)setup.TimeOut;
		setup.HostName = HostName;
		setup.HostPort = HostPort;

		mParent.pay.check(setup);
		Rec.log("<", String.format("SETUP: %s, %s, %s, %s, %s, %s", Token, Merchant, ECR, Timeout, HostName, HostPort));

	}

	/**
	 * Only logs the reported device details; deviceInfo is not filled here.
	 */
	public void config(int DeviceType, String SerialNumber, String FormVersion, String DeviceTypeString, int PDNMajor, int PDNMinor)
	{
		Rec.log("<", String.format("CONFIG: %d, %s, %s, %s, %d, %d", DeviceType, SerialNumber, FormVersion, DeviceTypeString, PDNMajor, PDNMinor));
	}

	/**
	 * Ends the timed attempt and builds PASS_CONFIG carrying the vehicle id.
	 */
	public String config(String defaultText)
	{
		done();
		String info = "<PASS_CONFIG VehId=\"" + mParent.set.getVehicleID() + "\" />";
		Rec.log(">", info);

		return info;
	}

	// Seconds left before the payment attempt times out
	public long check()
	{
		Time now = new Time();
		now.setToNow();
		long elapsed = now.toMillis(false) - StartedAt;
		// Whole seconds elapsed since StartedAt are subtracted from AttemptTimeOut. With a limit
		// of 60 and 15,400 ms elapsed, 15 is subtracted and 45 returned. After done() sets
		// StartedAt to 0, elapsed spans the whole clock and the result is far below zero.
		long remaining = mParent.pay.AttemptTimeOut - elapsed / 1000;

		// The declined and cancelled-swipe screens report 0 regardless of time left.
		if(current == NODE_PAYMENT_DECLINED || current == NODE_PAYMENT_SWIPE_CANCELLED)
			return 0;

		return remaining;
	}

    /**
     * Picks a hint string resource for the current screen. Screens without one, amount
     * confirmation included, give an empty string.
     */
    public String getNote()
    {
        String text = "";

		int resID = -1;
		int number = 0;
		String debug = "";
        switch(current)
        {
            case NODE_PAYMENT_AUTHORIZING:
            case NODE_PAYMENT_ECR_AUTHORIZING:
                resID = R.string.NOTE_POS_AUTH;
                debug = "NOTE_POS_AUTH";
                break;

            case NODE_PAYMENT_AMOUNT_CONFIRMATION:
                break;

            case NODE_PAYMENT_SIGN_CHECK:
                resID = R.string.NOTE_POS_SIGN_CHECK;
                debug = "NOTE_POS_SIGN_CHECK";
                break;

            case NODE_PAYMENT_TRANS_COMPLETE:
                resID = R.string.NOTE_POS_5;
                debug = "NOTE_POS_5";
                break;

            case NODE_PAYMENT_MONERIS_PURCHASE:
				// On the purchase screen the hint depends on receipts counted since the last
				// reset: none gives NOTE_POS_1, one gives NOTE_POS_2_1, and more gives
				// NOTE_POS_2_2.
				number = receiptCount();
				if(number == 1)
				{
					resID = R.string.NOTE_POS_2_1;
					debug = "NOTE_POS_2_1";
				}
				else if(number > 1)
				{
					resID = R.string.NOTE_POS_2_2;
					debug = "NOTE_POS_2_2";
				}
				else
				{
					resID = R.string.NOTE_POS_1;
					debug = "NOTE_POS_1";
				}
                break;

            default:
                break;
        }

		if(resID != -1)
		{
			text = mParent.string(resID, debug);
		}

        return text;
    }

	public int receiptCount()
	{
		return receipts;
	}

	/**
	 * Keeps the referral details in the Ref fields for later reading and notifies
	 * PASS_VOICE_REFERRAL.
	 */
	public void processReferral(String PhoneNumber, String MerchantID, String HostMessage)
	{
		RefPhoneNumber = PhoneNumber;
		RefMerchantID = MerchantID;
		RefHostMessage = HostMessage;

		Rec.log("<", String.format("VOICE REFERRAL:%s, %s, %s", PhoneNumber, MerchantID, HostMessage));
		mParent.Notify(1008, 6, PASS_VOICE_REFERRAL, 0, "");
	}

	/**
	 * Turns the raw bytes into text with the platform default charset and hands it, with
	 * CurrentTransReq, to the private processSwipe.
	 */
	public void Track2(byte[] data)
	{
		String track2 = new String(data);
		Rec.log("Passenger", "Track2 Length:" + track2.length());
		processSwipe(CurrentTransReq, track2);
	}

	/**
	 * Acts only when a request is current and the processor is PROCESSOR_CMT. It stores track 2 on
	 * t, sets the waiting status with a limit of 60, and takes ReferenceId from the reporter's
	 * transaction UUID, or the current job's UUID when a job exists. It then authorizes through
	 * payAuth.
	 */
	private void processSwipe(TransReqInfo t, String track2)
	{
		if(t != null)
		{
			t.Track2Data(track2);

			if(mParent.pay.Type == Payment.PROCESSOR_CMT)
			{
				mParent.st.setWaiting(Status.WAITNG_RESPONSE, 60);
				t.ReferenceId = mParent.pReporter.transactionUuid;

				JobState job = mParent.st.fares.currJob;
				if(job != null)
				{
					t.ReferenceId = job.sJobUuid;
				}

				mParent.payAuth(Payment.PROCESSOR_CMT, 0, t);
			}
		}
	}

	/**
	 * Makes t the request that later Track2 swipes are applied to, without building a command or
	 * starting the timer.
	 */
	public void paymentStart(TransReqInfo t)
	{
		CurrentTransReq = t;
	}


	/**
	 * Values last reported through setup(...). TimeOut is 10 until the device sends its own.
	 */
	public class Setup
	{
		public String Token = "";
		public String Merchant = "";
		public String ECR = "";
		public String Fee = "";
		public String HostName = "";
		public String HostPort = "";
		public long TimeOut = 10;
	}

	public class PassDeviceInfo
	{
		public String SerialNumber = "";
		public String OsVer = "";
		public String AppVer = "";
		public String FormVer = "";
		public String DeviceType = "";
	}

	/**
	 * Caption arrays indexed by screen and action number; they are null until the constructor or
	 * language() loads them.
	 */
	protected String[] Screen = null;
	protected String[] Action = null;

	/**
	 * Start of the current attempt in milliseconds, or 0 after done().
	 */
	public long StartedAt = 0;
	/**
	 * Receipts seen since pre_auth or a payment builder last reset it; getNote reads it through
	 * receiptCount().
	 */
	private int receipts = 0;
	public String RefPhoneNumber = "";
	public String RefMerchantID = "";
	public String RefHostMessage = "";

	/**
	 * Set when a swipe form goes out and cleared by pre_auth and the payment builders. While set,
	 * the string-based processSwipe drops new swipes.
	 */
	public boolean bSwipeRxd = false;

	public EventLog Rec = null;
	public EventLog TransRec = null;
	public Setup setup = new Setup();
	/**
	 * state and status come from setStatus; current is the last screen number setScreen accepted.
	 */
	public int state = 0;
	public int current = 0;
	public int previous = NODE_WELCOME;
	public int status = 0;
	public String Info = "";
	public String extraText = "";
	public String name = "";
	public int type = TYPE_NONE;
	public PassDeviceInfo deviceInfo = new PassDeviceInfo();
	public long lastResponseTime = 0;
	public long lastBatchTime = 0;
	public Batch lastBatch = new Batch();

	/**
	 * Screen numbers, also used as indexes into Screen. setScreen rejects values below
	 * NODE_WELCOME, so it never stores 0 in current.
	 */
	public static final int NODE_EMV_DEVICE = 40;

	public static final int NODE_WELCOME = 1;
	public static final int NODE_PAYMENT_SELECT = 2;
	public static final int NODE_PAYMENT = 41;
	public static final int NODE_PAYMENT_ENTER_FARE = 3;
	public static final int NODE_PAYMENT_EDIT_AMOUNTS = 4;
	public static final int NODE_PAYMENT_CASH = 5;

	public static final int NODE_PAYMENT_TIP_CHOICE = 6;
	public static final int NODE_PAYMENT_TIP_ENTRY = 7;
	public static final int NODE_PAYMENT_TIP_WARNING = 8;

	public static final int NODE_PAYMENT_PRE_SWIPE = 9;
	public static final int NODE_PAYMENT_SWIPING = 10;
	public static final int NODE_PAYMENT_CARD_SWIPE = 11;
	public static final int NODE_PAYMENT_BAD_SWIPE = 12;
	public static final int NODE_PAYMENT_AUTHORIZING = 13;
	public static final int NODE_PAYMENT_APPROVED = 14;
	public static final int NODE_PAYMENT_DECLINED = 15;
	public static final int NODE_PAYMENT_VOID = 16;
	public static final int NODE_PAYMENT_SWIPE_CANCELLED = 17;

	public static final int NODE_PAYMENT_MONERIS_IDLE = 18;
	public static final int NODE_PAYMENT_MONERIS_PURCHASE = 19;
	public static final int NODE_PAYMENT_MONERIS_PRE_AUTH = 20;
	public static final int NODE_PAYMENT_MONERIS_PRE_AUTH_COMPLETE = 21;
	public static final int NODE_PAYMENT_MONERIS_VOID = 22;
	public static final int NODE_PAYMENT_MONERIS_LOGGED_OFF = 23;
	public static final int NODE_PAYMENT_MONERIS_NOT_CONFIGURED = 24;
	public static final int NODE_PAYMENT_MONERIS_BATCH = 25;
	public static final int NODE_PAYMENT_POWER_OFF = 26;


	public static final int NODE_PAYMENT_POWER_UP = 27;
	public static final int NODE_PAYMENT_SIGN_CHECK = 28;
	public static final int NODE_PAYMENT_VOICE_REFERRAL = 29;
	public static final int NODE_PAYMENT_CONVENIENCE_FEE = 30;
	public static final int NODE_PAYMENT_PIN_ENTRY = 31;
	public static final int NODE_PAYMENT_ECR_AUTHORIZING = 32;
	public static final int NODE_PAYMENT_TRANS_COMPLETE = 33;
	public static final int NODE_CHECK_PINPAD = 34;

	public static final int NODE_PAYMENT_PIN_ENTRY_COMPLETE = 35;
	public static final int NODE_PAYMENT_AMOUNT_CONFIRMATION = 36;
	public static final int NODE_PAYMENT_PROCESSING = 37;
	public static final int NODE_PAYMENT_OFFLINE_PENDING = 38;
	public static final int NODE_PAYMENT_RETRYING = 39;

	private web mParent = null;


	public static final int STATUS_DATA_FLOW_IDLE = 0;
	public static final int STATUS_DATA_FLOW_INBOUND = 1;
	public static final int STATUS_DATA_FLOW_OUTBOUND = 2;

	public static final int STATUS_PAYMENT_UNKNOWN = 0;
	public static final int STATUS_PAYMENT_IDLE = 1;
	public static final int STATUS_PAYMENT_PURCHASE = 2;
	public static final int STATUS_PAYMENT_PRE_AUTH = 3;
	public static final int STATUS_PAYMENT_PRE_AUTH_COMPLETE = 4;
	public static final int STATUS_PAYMENT_VOID = 5;
	/**
	 * The request of the payment in progress, set by pre_auth, the payment overloads that take a
	 * request, and paymentStart. Track2 swipes are applied to it.
	 */
	private TransReqInfo CurrentTransReq = null;
}
