package mkc.drivelinq.peripherals;

import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

import mkc.drivelinq.Shift.MtrStat;
import mkc.drivelinq.Shift.ShiftItem;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.fares.StateEvent;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.web;

/**
 * Builds receipt and shift report text from the layouts in template/Receipt.ini (see Tags).
 * The values are first gathered in a TempReceipt, then put into the layout lines. The result is
 * plain text, one line per "\n", fitted to the printer width; callers print it or turn it into
 * HTML.
 *
 * Receipt.ini is a properties file read through Tags, so every lookup takes two steps: a name
 * gives a layout id, and the id gives the layout. The names are "Payment", "Trip" and "Shift"
 * (layouts) and "DateFormat" and "TimeFormat" (android.text.format.Time patterns). A layout is
 * one value with its lines separated by "\n":
 * <ul>
 * <li>{@code <Name/>} is replaced by that field, named as in TempReceipt without the type
 * prefix (sPAN is {@code <PAN/>}, iFare is {@code <Fare/>}). A line with a field that has no value
 * is left out.</li>
 * <li>A tab splits a line: the text after it is aligned to the right edge.</li>
 * <li>{@code <Center/>} centres the line.</li>
 * <li>{@code <Rule/>} prints a line of '-' across the width, with any other text of the line
 * centred in it.</li>
 * </ul>
 * Lines longer than the width wrap at spaces. Without the file, or without a layout in it, the
 * built-in DEF_ layouts are used.
 */
public class Template {
	private web mParent;
	private Tags mTags;
	private String mPath;

	// Names looked up in Receipt.ini
	public final static String	TEMPLATE_PAYMENT	= "Payment";
	public final static String	TEMPLATE_TRIP		= "Trip";
	public final static String	TEMPLATE_SHIFT		= "Shift";
	public final static String	DATE_FORMAT			= "DateFormat";
	public final static String	TIME_FORMAT			= "TimeFormat";

	// Layout commands
	public final static String	TAG_CENTER			= "Center";
	public final static String	TAG_RULE			= "Rule";

	/**
	 * Used when the printer reports no width, e.g. no printer at all.
	 */
	public final static int		DEF_WIDTH			= 32;

	public final static String	DEF_DATE_FORMAT		= "%Y-%m-%d";
	public final static String	DEF_TIME_FORMAT		= "%H:%M";

	/**
	 * Payment and trip receipt. The same layout serves both; the lines a receipt has no values
	 * for drop out.
	 */
	public final static String	DEF_RECEIPT =
			"<Center/><Merchant/>\n" +
			"<Center/><Line1/>\n" +
			"<Center/><Line2/>\n" +
			"<Center/><Line3/>\n" +
			"<Center/><Line4/>\n" +
			"<Rule/>\n" +
			"Vehicle\t<Terminal/>\n" +
			"Driver\t<Operator/>\n" +
			"Trip\t<TripId/>\n" +
			"Date\t<TransDate/>\n" +
			"Time\t<TransTime/>\n" +
			"Pick up\t<PickUpDate/> <PickUpTime/>\n" +
			"From <PUAddress/>\n" +
			"Drop off\t<DropOffDate/> <DropOffTime/>\n" +
			"To <DOAddress/>\n" +
			"Rate\t<Rate/>\n" +
			"Distance\t<Distance/>\n" +
			"<Rule/>\n" +
			"Fare\t<Fare/>\n" +
			"Extras\t<Extras/>\n" +
			"Surcharge\t<Surcharge/>\n" +
			"Tolls\t<Tolls/>\n" +
			"Fee\t<Fee/>\n" +
			"Charges\t<Charges/>\n" +
			"Tax\t<Tax/>\n" +
			"Discount\t-<Discount/>\n" +
			"Subtotal\t<SubTotal/>\n" +
			"Tip\t<Tip/>\n" +
			"Total\t<Total/>\n" +
			"<Rule/>\n" +
			"Paid by\t<CardType/>\n" +
			"Card\t<PAN/>\n" +
			"Account\t<Account/>\n" +
			"Type\t<AccountType/>\n" +
			"Auth\t<Auth/>\n" +
			"Seq\t<SeqNum/>\n" +
			"Ref\t<Invoice/>\n" +
			"Approved\t<ApprAmount/>\n" +
			"To collect\t<Collect/>\n" +
			"Balance\t<Balance/>\n" +
			"<Center/><TransType/>\n" +
			"<Center/><AuthText/>\n" +
			"\n" +
			"<Center/>THANK YOU\n";

	public final static String	DEF_SHIFT =
			"<Center/><Merchant/>\n" +
			"<Rule/>SHIFT REPORT\n" +
			"Vehicle\t<Terminal/>\n" +
			"Driver\t<Operator/>\n" +
			"Start\t<ShiftStartDate/> <ShiftStartTime/>\n" +
			"End\t<ShiftEndDate/> <ShiftEndTime/>\n" +
			"<Rule/>\n" +
			"Trips\t<ShiftTrips/>\n" +
			"Meter trips\t<MStatsTrips/>\n" +
			"Fares\t<MStatsFare/>\n" +
			"Extras\t<MStatsExtra/>\n" +
			"Surcharges\t<MStatsSurcharge/>\n" +
			"Tax\t<ShiftCalcTax/>\n" +
			"Total\t<Total/>\n" +
			"Tips\t<Tip/>\n" +
			"Commission\t<ShiftCalcCommission/>\n" +
			"<Rule/>\n" +
			"Distance\t<ShiftTotalDist/>\n" +
			"Paid\t<ShiftPaidDist/>\n" +
			"Unpaid\t<ShiftUnpaidDist/>\n" +
			"<Rule/>\n";

	private String		mCurrency	= "";
	private String		mDateFormat	= DEF_DATE_FORMAT;
	private String		mTimeFormat	= DEF_TIME_FORMAT;

	/**
	 * Tags reads Receipt.ini from ConfigLocal/template; another configPath is read again from
	 * there.
	 */
	public Template(web parent, String configPath) {
		mParent		= parent;
		mTags		= new Tags(mParent);
		mPath		= configPath;

		if (mPath != null && !mPath.equals(mParent.ConfigLocal)) {
			mTags.count = mTags.reload(mPath + "/template");
		}

		String fmt = mTags.find(DATE_FORMAT, DEF_DATE_FORMAT, 0);
		mDateFormat = (fmt != null && fmt.length() > 0) ? fmt : DEF_DATE_FORMAT;
		fmt = mTags.find(TIME_FORMAT, DEF_TIME_FORMAT, 0);
		mTimeFormat = (fmt != null && fmt.length() > 0) ? fmt : DEF_TIME_FORMAT;
	}

	/**
	 * Payment receipt. The job, which may be null, adds the trip details; the amounts are the
	 * transaction's.
	 */
	public String format(Transaction transaction, JobState job) {
		TempReceipt r = newReceipt();

		if (job != null) {
			fill(r, job);
		}
		if (transaction != null) {
			fill(r, transaction, job != null);
		}

		return format(TEMPLATE_PAYMENT, DEF_RECEIPT, r);
	}

	/**
	 * Trip receipt, with the card details of the job's approval when it has one.
	 */
	public String format(JobState job) {
		TempReceipt r = newReceipt();

		if (job != null) {
			fill(r, job);
		}

		return format(TEMPLATE_TRIP, DEF_RECEIPT, r);
	}

	/**
	 * Shift report from a shift whose report values are already built (ShiftReport.BuildReport).
	 */
	public String format(ShiftItem shift) {
		TempReceipt r = newReceipt();

		if (shift != null) {
			fill(r, shift);
		}

		return format(TEMPLATE_SHIFT, DEF_SHIFT, r);
	}

	/**
	 * Every int starts as not set, except iFare, iTotal and iApprAmount, which TempReceipt starts
	 * at 0. The header values come from the settings.
	 */
	private TempReceipt newReceipt() {
		TempReceipt r = new TempReceipt();

		r.iFlags				= TempReceipt.MTR_RECEIPT_FLAG_DEF;
		r.iDistance				= TempReceipt.DEF_AMOUNT;
		r.iTripId				= TempReceipt.DEF_AMOUNT;
		r.iMStatsFare			= TempReceipt.DEF_AMOUNT;
		r.iMStatsSurcharge		= TempReceipt.DEF_AMOUNT;
		r.iMStatsExtra			= TempReceipt.DEF_AMOUNT;
		r.iMStatsTax			= TempReceipt.DEF_AMOUNT;
		r.iMStatsDistance		= TempReceipt.DEF_AMOUNT;
		r.iMStatsTrips			= TempReceipt.DEF_AMOUNT;
		r.iMStatsPaidDistance	= TempReceipt.DEF_AMOUNT;
		r.iShiftCalcTax			= TempReceipt.DEF_AMOUNT;
		r.iShiftCalcCommission	= TempReceipt.DEF_AMOUNT;
		r.iShiftTotalDist		= TempReceipt.DEF_AMOUNT;
		r.iShiftUnpaidDist		= TempReceipt.DEF_AMOUNT;
		r.iShiftPaidDist		= TempReceipt.DEF_AMOUNT;
		r.iShiftTrips			= TempReceipt.DEF_AMOUNT;

		if (mParent.set != null) {
			r.sMerchant		= text(mParent.set.getCompany());
			r.sTerminal		= text(mParent.set.getVehicleID());
			r.sOperator		= id(mParent.set.getDriverID());
			mCurrency		= text(mParent.set.getCurrency());
		}
		if (mCurrency == null) {
			mCurrency = "";
		}

		return r;
	}

	private void fill(TempReceipt r, JobState job) {
		// Trip
		if (job.Job != null && job.Job.JobNumber != 0) {
			r.iTripId = (int) job.Job.JobNumber;
		} else if (job.Number != 0) {
			r.iTripId = (int) job.Number;
		}
		r.sRate = job.getRate();

		if (job.OnBoard != null) {
			r.sPickUpDate	= date(job.OnBoard.TimeStamp, mDateFormat);
			r.sPickUpTime	= date(job.OnBoard.TimeStamp, mTimeFormat);
		}
		if (job.DropOff != null) {
			r.sDropOffDate	= date(job.DropOff.TimeStamp, mDateFormat);
			r.sDropOffTime	= date(job.DropOff.TimeStamp, mTimeFormat);
		}
		// The address recorded at the event first, then the booked one
		r.sPUAddress = address(job.OnBoard, job.Job != null ? job.Job.PickAddr : null);
		r.sDOAddress = address(job.DropOff, job.Job != null ? job.Job.DestAddr : null);

		// The payoff figures once the meter sent them, else the running trip
		CmiInterface.TripData meter = job.trip;
		if (job.tripPay != null && (job.tripPay.fare != 0 || job.tripPay.paidDist != 0)) {
			meter = job.tripPay;
		}
		if (meter != null && meter.paidDist > 0) {
			r.iDistance = meter.paidDist;
		}

		// Amounts, as the job details show them: the meter split while Amount is the meter
		// total, else Amount as the fare with the job's tax on top.
		int metered	= (meter != null) ? meter.fare + meter.extras + meter.tax : 0;
		int base	= job.Amount;
		int tax		= job.Tax;

		if (base <= 0 || base == metered) {
			base		= metered;
			r.iFare		= meter != null ? meter.fare : 0;
			r.iExtras	= optional(meter != null ? meter.extras : 0);
			tax			+= meter != null ? meter.tax : 0;
		} else {
			r.iFare		= base;
		}
		r.iTax			= optional(tax);
		r.iSurcharge	= optional(job.Surcharge);
		r.iFee			= optional(job.Fee);
		r.iTolls		= optional(job.Tolls);
		r.iDiscount		= optional(job.Discount);
		r.iTip			= optional(job.Tip);
		r.iTotal		= base + job.Fee + job.Tip + job.Tolls + job.Surcharge + job.Tax - job.Discount;
		if (job.Tip != 0) {
			r.iSubTotal	= r.iTotal - job.Tip;
		}

		r.sCardType = payType(job.PaymentType);

		// Approval
		inPos pos = job.Appoval;
		if (pos != null) {
			r.sLine1		= text(pos.Company1);
			r.sLine2		= text(pos.Company2);
			r.sAuth			= text(pos.AuthNumber);
			r.sSeqNum		= text(pos.SequenceNumber);
			r.sInvoice		= text(pos.TransactionId);
			r.sTransDate	= text(pos.TransactionDate);
			r.sTransTime	= text(pos.TransactionTime);
			r.sPAN			= mask(pos.CardNumber);
			r.sExpiry		= text(pos.ExpiryDate);
			r.sAccount		= text(pos.AccountNumber);
			if (text(pos.CardType) != null) {
				r.sCardType	= text(pos.CardType);
			}

			switch (pos.SubType) {
				case inPos.CARD_BALANCE_RESPONSE:
					r.sTransType = "BALANCE";
					break;
				case inPos.CARD_DENIED:
				case inPos.ACCOUNT_DENIED:
					r.sTransType = "SALE";
					r.sAuthText	 = first(pos.Reason, pos.GenericDeclinedText, "DECLINED");
					break;
				default:
					if (pos.Approved) {
						r.sTransType = "SALE";
						r.sAuthText	 = first(pos.GenericApprovalText, "APPROVED", null);
					}
					break;
			}

			r.iApprAmount	= pos.Approved && text(pos.AmountApproved) != null
					? AmountData.CurrencyToInt(pos.AmountApproved) : TempReceipt.DEF_AMOUNT;
			if (text(pos.AmountToCollect) != null) {
				r.iCollect	= AmountData.CurrencyToInt(pos.AmountToCollect);
			}
			if (text(pos.BalanceRemaining) != null) {
				r.iBalance	= AmountData.CurrencyToInt(pos.BalanceRemaining);
			}
		} else {
			r.iApprAmount	= TempReceipt.DEF_AMOUNT;
		}
	}

	/**
	 * withJob: the trip details, and the amounts when the transaction has no fare split, are
	 * already filled from the job.
	 */
	private void fill(TempReceipt r, Transaction t, boolean withJob) {
		// POS
		if (text(t.Terminal) != null) {
			r.sTerminal	= text(t.Terminal);
		}
		if (text(t.User) != null) {
			r.sOperator	= text(t.User);
		} else if (t.DriverId != 0) {
			r.sOperator	= "" + t.DriverId;
		}
		r.sInvoice		= text(t.TransRecordId);
		r.sSeqNum		= text(t.SeqNum);
		r.sAuth			= text(t.AuthCode);
		r.sTransDate	= first(t.TransDate, date(t.TimeStamp, mDateFormat), null);
		r.sTransTime	= first(t.TransTime, date(t.TimeStamp, mTimeFormat), null);
		r.sPAN			= mask(t.CardNumber);
		r.sExpiry		= text(t.ExpiryDate);
		r.sAccountType	= text(t.AccountType);
		r.sAccount		= text(t.AccountNumber);
		r.sCardType		= first(t.CardType, subType(t.TransSubType), null);
		r.sTransType	= transType(t.TransType);

		switch (t.POSResp) {
			case Transaction.RESP_APPROVED:
				r.sAuthText = "APPROVED";
				break;
			case Transaction.RESP_DECLINED:
				r.sAuthText = "DECLINED" + (text(t.DeclinedReason) != null ? " " + t.DeclinedReason : "");
				break;
			case Transaction.RESP_ERROR:
				r.sAuthText = "ERROR" + (text(t.DeclinedReason) != null ? " " + t.DeclinedReason : "");
				break;
			default:
				r.sAuthText = null;
				break;
		}

		// Text lines from the POS
		if (text(t.Text) != null) {
			ArrayList<String> lines = new ArrayList<String>();
			for (String line : t.Text.split("\r?\n")) {
				if (line.trim().length() > 0 && lines.size() < 4) {
					lines.add(line.trim());
				}
			}
			r.sLine1 = lines.size() > 0 ? lines.get(0) : r.sLine1;
			r.sLine2 = lines.size() > 1 ? lines.get(1) : r.sLine2;
			r.sLine3 = lines.size() > 2 ? lines.get(2) : r.sLine3;
			r.sLine4 = lines.size() > 3 ? lines.get(3) : r.sLine4;
		}

		if (text(t.TripId) != null) {
			try {
				// The "0" prefix as in JavaScriptInterface: "123" gives 123
				r.iTripId = Integer.parseInt("0" + t.TripId.trim());
			} catch (NumberFormatException e) {
				Log.w("TEMPLATE", "trip id " + t.TripId);
			}
		}

		// Amounts
		if (t.Fare != 0 || !withJob) {
			int others = (int) (t.Extras + t.Tax + t.Surcharge + t.Fee + t.Tolls + t.Charges
					+ t.Tip - t.Discount);

			// Without a split the fare is what the others leave of the total
			r.iFare			= (t.Fare != 0) ? (int) t.Fare : Math.max(0, (int) t.Total - others);
			r.iExtras		= optional((int) t.Extras);
			r.iTax			= optional((int) t.Tax);
			r.iSurcharge	= optional((int) t.Surcharge);
			r.iFee			= optional((int) t.Fee);
			r.iTolls		= optional((int) t.Tolls);
			r.iCharges		= optional((int) t.Charges);
			r.iDiscount		= optional((int) t.Discount);
			r.iTip			= optional((int) t.Tip);
			r.iTotal		= (int) t.Total;
		} else {
			// The job's split; the total and tip are what was charged
			if (t.Total != 0) {
				r.iTotal	= (int) t.Total;
			}
			if (t.Tip != 0) {
				r.iTip		= (int) t.Tip;
			}
		}
		r.iSubTotal		= (r.iTip != TempReceipt.DEF_AMOUNT && r.iTip != 0)
				? r.iTotal - r.iTip : TempReceipt.DEF_AMOUNT;

		r.iApprAmount	= (t.POSResp == Transaction.RESP_APPROVED)
				? (int) (t.ApprovedAmount != 0 ? t.ApprovedAmount : t.Total) : TempReceipt.DEF_AMOUNT;
		r.iCollect		= optional((int) t.Collect);
		r.iBalance		= optional((int) t.Balance);
	}

	private void fill(TempReceipt r, ShiftItem shift) {
		if (shift.lDriverId != 0) {
			r.sOperator	= "" + shift.lDriverId;
		}
		r.sShiftStartDate	= date(shift.OpenTimeStamp, mDateFormat);
		r.sShiftStartTime	= date(shift.OpenTimeStamp, mTimeFormat);
		r.sShiftEndDate		= date(shift.CloseTimeStamp, mDateFormat);
		r.sShiftEndTime		= date(shift.CloseTimeStamp, mTimeFormat);

		// The close-minus-open meter values
		MtrStat calc = shift.CalcMtrStats != null ? shift.CalcMtrStats : new MtrStat();
		r.iMStatsFare			= calc.iFare;
		r.iMStatsSurcharge		= calc.iSurcharge;
		r.iMStatsExtra			= calc.iExtra;
		r.iMStatsTax			= calc.iTax;
		r.iMStatsDistance		= calc.iDistance;
		r.iMStatsTrips			= calc.iTrips;
		r.iMStatsPaidDistance	= calc.iPaidDistance;

		r.iShiftCalcTax			= shift.iCalcTax;
		r.iShiftCalcCommission	= shift.iCalcCommission;
		r.iShiftTotalDist		= calc.iDistance;
		r.iShiftPaidDist		= calc.iPaidDistance;
		r.iShiftUnpaidDist		= calc.iUnPaidDistance;
		r.iShiftTrips			= shift.iTotalTrips;

		// Total is the commission base: fares, extras and the calculated tax
		r.iFare		= calc.iFare;
		r.iExtras	= calc.iExtra;
		r.iTax		= shift.iCalcTax;
		r.iTip		= shift.iTips;
		r.iTotal	= calc.iFare + calc.iExtra + shift.iCalcTax;
		r.iApprAmount = TempReceipt.DEF_AMOUNT;
	}

	/**
	 * Lines are taken from the layout named name in Receipt.ini, else from def.
	 */
	private String format(String name, String def, TempReceipt r) {
		r.sTemplate = name;

		String layout = mTags.find(name, def, 0);
		if (layout == null || layout.length() == 0) {
			layout = def;
		}
		fields(r);

		int width = width();
		StringBuilder out = new StringBuilder();
		String[] lines = layout.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Nothing after the last "\n"
			if (i == lines.length - 1 && line.length() == 0) {
				break;
			}
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			line(out, line, width);
		}

		return out.toString();
	}

	/**
	 * Writes one layout line to out, or nothing when one of its fields has no value.
	 */
	private void line(StringBuilder out, String line, int width) {
		boolean center = false;
		boolean rule = false;
		StringBuilder text = new StringBuilder();

		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == '<') {
				int end = line.indexOf("/>", i);
				String name = (end > i + 1) ? line.substring(i + 1, end).trim() : "";
				if (isName(name)) {
					if (name.equalsIgnoreCase(TAG_CENTER)) {
						center = true;
					} else if (name.equalsIgnoreCase(TAG_RULE)) {
						rule = true;
					} else {
						String value = value(name);
						if (value == null || value.length() == 0) {
							return;
						}
						text.append(value);
					}
					i = end + 2;
					continue;
				}
			}
			text.append(c);
			i++;
		}

		String s = text.toString();
		if (rule) {
			s = s.replace('\t', ' ').trim();
			if (s.length() == 0 || s.length() + 2 >= width) {
				out.append(repeat('-', width)).append('\n');
				if (s.length() > 0) {
					for (String w : wrap(s, width)) {
						out.append(pad(w, width, true)).append('\n');
					}
				}
			} else {
				int left = (width - s.length() - 2) / 2;
				int right = width - s.length() - 2 - left;
				out.append(repeat('-', left)).append(' ').append(s).append(' ')
						.append(repeat('-', right)).append('\n');
			}
			return;
		}

		int tab = s.indexOf('\t');
		if (tab >= 0) {
			String left = trimRight(s.substring(0, tab));
			String right = s.substring(tab + 1).replace('\t', ' ').trim();
			if (left.length() + 1 + right.length() <= width && right.length() > 0) {
				out.append(left).append(repeat(' ', width - left.length() - right.length()))
						.append(right).append('\n');
				return;
			}
			// Too long for one line: the right part goes under the left one
			if (left.trim().length() > 0) {
				for (String w : wrap(left, width)) {
					out.append(w).append('\n');
				}
			}
			if (right.length() > 0) {
				for (String w : wrap(right, width)) {
					out.append(repeat(' ', width - w.length())).append(w).append('\n');
				}
			}
			return;
		}

		s = trimRight(s);
		if (s.length() == 0) {
			out.append('\n');
			return;
		}
		for (String w : wrap(center ? s.trim() : s, width)) {
			out.append(center ? pad(w, width, true) : w).append('\n');
		}
	}

	/**
	 * The field list of the layout: each Tag has the field name as id and its printed value as
	 * text, or a null text when the field has no value.
	 */
	private void fields(TempReceipt r) {
		mTags.Items.clear();

		add("Merchant",				r.sMerchant);
		add("Terminal",				r.sTerminal);
		add("Invoice",				r.sInvoice);
		add("TransType",			r.sTransType);
		add("Auth",					r.sAuth);
		add("AuthText",				r.sAuthText);
		add("TransDate",			r.sTransDate);
		add("TransTime",			r.sTransTime);
		add("SeqNum",				r.sSeqNum);
		add("Line1",				r.sLine1);
		add("Line2",				r.sLine2);
		add("Line3",				r.sLine3);
		add("Line4",				r.sLine4);
		add("CardType",				r.sCardType);
		add("Operator",				r.sOperator);
		add("PAN",					r.sPAN);
		add("Expiry",				r.sExpiry);
		add("AccountType",			r.sAccountType);
		add("Account",				r.sAccount);
		add("Rate",					r.sRate);
		add("ShiftEndDate",			r.sShiftEndDate);
		add("ShiftStartDate",		r.sShiftStartDate);
		add("PickUpDate",			r.sPickUpDate);
		add("PickUpTime",			r.sPickUpTime);
		add("DropOffDate",			r.sDropOffDate);
		add("DropOffTime",			r.sDropOffTime);
		add("Template",				r.sTemplate);
		add("PUAddress",			r.sPUAddress);
		add("DOAddress",			r.sDOAddress);
		add("ShiftEndTime",			r.sShiftEndTime);
		add("ShiftStartTime",		r.sShiftStartTime);

		add("Distance",				number(r.iDistance));
		add("TripId",				number(r.iTripId));

		add("MStatsFare",			amount(r.iMStatsFare));
		add("MStatsSurcharge",		amount(r.iMStatsSurcharge));
		add("MStatsExtra",			amount(r.iMStatsExtra));
		add("MStatsTax",			amount(r.iMStatsTax));
		add("MStatsDistance",		number(r.iMStatsDistance));
		add("MStatsTrips",			number(r.iMStatsTrips));
		add("MStatsPaidDistance",	number(r.iMStatsPaidDistance));

		add("ShiftCalcTax",			amount(r.iShiftCalcTax));
		add("ShiftCalcCommission",	amount(r.iShiftCalcCommission));
		add("ShiftTotalDist",		number(r.iShiftTotalDist));
		add("ShiftUnpaidDist",		number(r.iShiftUnpaidDist));
		add("ShiftPaidDist",		number(r.iShiftPaidDist));
		add("ShiftTrips",			number(r.iShiftTrips));

		add("Fare",					amount(r.iFare));
		add("Extras",				amount(r.iExtras));
		add("Tax",					amount(r.iTax));
		add("Surcharge",			amount(r.iSurcharge));
		add("Fee",					amount(r.iFee));
		add("Tolls",				amount(r.iTolls));
		add("Charges",				amount(r.iCharges));
		add("SubTotal",				amount(r.iSubTotal));
		add("Tip",					amount(r.iTip));
		add("Discount",				amount(r.iDiscount));
		add("Total",				amount(r.iTotal));
		add("ApprAmount",			amount(r.iApprAmount));
		add("Collect",				amount(r.iCollect));
		add("Balance",				amount(r.iBalance));
	}

	private void add(String id, String text) {
		Tags.Tag tag = mTags.new Tag();
		tag.id		= id;
		tag.text	= text;
		mTags.Items.add(tag);
	}

	/**
	 * The value of a field, or null when it has none or the name is unknown.
	 */
	private String value(String name) {
		for (Tags.Tag tag : mTags.Items) {
			if (tag.id.equalsIgnoreCase(name)) {
				return tag.text;
			}
		}
		Log.w("TEMPLATE", "unknown field <" + name + "/>");
		return null;
	}

	private int width() {
		int width = 0;
		try {
			if (mParent.p != null) {
				width = mParent.p.printWidth();
			}
		} catch (Exception e) {
			Log.e("TEMPLATE", "no printer width", e);
		}
		return (width > 0) ? width : DEF_WIDTH;
	}

	private static boolean isName(String name) {
		if (name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isLetterOrDigit(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Currency amount in hundredths: 1250 gives "$12.50" and -5 gives "-$0.05".
	 */
	private String amount(int value) {
		if (value == TempReceipt.DEF_AMOUNT) {
			return null;
		}
		long v = Math.abs((long) value);
		String cents = "" + (v % 100);
		if (cents.length() < 2) {
			cents = "0" + cents;
		}
		return (value < 0 ? "-" : "") + mCurrency + (v / 100) + "." + cents;
	}

	/**
	 * Counts and distances as the meter gives them.
	 */
	private static String number(int value) {
		return (value == TempReceipt.DEF_AMOUNT) ? null : "" + value;
	}

	/**
	 * Amounts that are 0 count as not charged.
	 */
	private static int optional(int value) {
		return (value != 0) ? value : TempReceipt.DEF_AMOUNT;
	}

	private static String date(long millis, String format) {
		if (millis <= 0) {
			return null;
		}
		Time time = new Time();
		time.set(millis);
		return time.format(format);
	}

	private static String address(StateEvent event, String booked) {
		if (event != null && text(event.Description) != null) {
			return event.Description.trim();
		}
		return text(booked);
	}

	/**
	 * All but the last four characters of a card number masked: "4111111111111111" gives
	 * "************1111". Separators stay.
	 */
	private static String mask(String pan) {
		pan = text(pan);
		if (pan == null || pan.length() <= 4) {
			return pan;
		}
		StringBuilder sb = new StringBuilder();
		int keep = pan.length() - 4;
		for (int i = 0; i < pan.length(); i++) {
			char c = pan.charAt(i);
			sb.append((i < keep && Character.isLetterOrDigit(c)) ? '*' : c);
		}
		return sb.toString();
	}

	private static String transType(int type) {
		switch (type) {
			case Transaction.TRANS_TYPE_SALE:				return "SALE";
			case Transaction.TRANS_TYPE_PRE_AUTH:			return "PRE-AUTH";
			case Transaction.TRANS_TYPE_PRE_AUTH_COMPLETE:	return "COMPLETION";
			case Transaction.TRANS_TYPE_VOID:				return "VOID";
			case Transaction.TRANS_TYPE_BALANCE:			return "BALANCE";
			default:										return null;
		}
	}

	private static String subType(int type) {
		switch (type) {
			case Transaction.TRANS_SUB_TYPE_CREDIT:		return "CREDIT";
			case Transaction.TRANS_SUB_TYPE_DEBIT:		return "DEBIT";
			case Transaction.TRANS_SUB_TYPE_CASH:		return "CASH";
			case Transaction.TRANS_SUB_TYPE_ACCOUNT:	return "ACCOUNT";
			default:									return null;
		}
	}

	private static String payType(int type) {
		switch (type) {
			case JobState.PAY_TYPE_CREDIT_CARD:	return "CREDIT";
			case JobState.PAY_TYPE_DEBIT_CARD:	return "DEBIT";
			case JobState.PAY_TYPE_CASH:		return "CASH";
			case JobState.PAY_TYPE_ACCOUNT:		return "ACCOUNT";
			case JobState.PAY_TYPE_OTHER:		return "OTHER";
			default:							return null;
		}
	}

	/**
	 * Text, or null when it is null or blank.
	 */
	private static String text(Object value) {
		if (value == null) {
			return null;
		}
		String s = value.toString().trim();
		return (s.length() > 0) ? s : null;
	}

	/**
	 * Like text, but a 0 id counts as none.
	 */
	private static String id(Object value) {
		String s = text(value);
		return (s == null || s.equals("0")) ? null : s;
	}

	private static String first(String a, String b, String c) {
		if (text(a) != null) return text(a);
		if (text(b) != null) return text(b);
		return text(c);
	}

	private static String repeat(char c, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	private static String trimRight(String s) {
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(0, end);
	}

	private static String pad(String s, int width, boolean center) {
		int room = width - s.length();
		return (room > 0 && center) ? repeat(' ', room / 2) + s : s;
	}

	/**
	 * Splits text into lines of at most width characters, at spaces where it can.
	 */
	private static ArrayList<String> wrap(String text, int width) {
		ArrayList<String> lines = new ArrayList<String>();
		String s = trimRight(text);
		while (s.length() > width) {
			int cut = s.lastIndexOf(' ', width);
			if (cut <= 0) {
				lines.add(s.substring(0, width));
				s = s.substring(width);
			} else {
				lines.add(trimRight(s.substring(0, cut)));
				s = s.substring(cut + 1);
			}
			s = s.replaceFirst("^ +", "");
		}
		if (s.length() > 0 || lines.size() == 0) {
			lines.add(s);
		}
		return lines;
	}
}
