/*
 * Holds the money amounts of one transaction as integer hundredths and tracks which of them are
 * fixed, using a bitmask of lock flags. Each setter stores its value and sets its flag bit.
 * MtrAmounts and FormDataMtrAmounts set the four meter fields together, but both do nothing once a
 * flat-rate job offer has been loaded through JobOfferAmounts. AmountLocked reports whether a
 * field counts as locked and ClearLock releases flags. Static helpers convert between digit
 * strings and these integer amounts.
 */
package mkc.drivelinq.transactions;

import java.io.Serializable;

// Transaction Amount Data
public class AmountData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each flag is a distinct power of two so several can be OR-ed into one mask; the flat-rate
	 * offer bit sits well above the per-field bits.
	 */
	public static final int FLD_LOCKED_NONE = 0;
	public static final int FLD_LOCKED_FARE = 1;
	public static final int FLD_LOCKED_EXTRAS = 2;
	public static final int FLD_LOCKED_TAX = 4;
	public static final int FLD_LOCKED_SURCHARGE = 8;
	public static final int FLD_LOCKED_FEE = 16;
	public static final int FLD_LOCKED_TOLLS = 32;
	public static final int FLD_LOCKED_CHARGES = 64;
	public static final int FLD_LOCKED_DISCOUNT = 128;
	public static final int FLD_LOCKED_TIP = 256;
	public static final int FLD_LOCKED_OFFER_FLAT_RATE = 65536;

	/**
	 * Bitmask of FLD_LOCKED_* bits currently set; zero means nothing is locked.
	 */
	private int iFldsLocked = FLD_LOCKED_NONE;

	public int Rate = 0;
	private int iFare = 0;
	private int iExtras = 0;
	private int iTax = 0;
	private int iSurCharge = 0;
	private int iFee = 0;
	private int iTolls = 0;
	private int iCharges = 0;
	private int iDiscount = 0;
	private int iTip = 0;
	public int PaidDist = 0;
	public int TotalDist = 0;

	public AmountData() {
	}

	public void Clear() {
		iFldsLocked = FLD_LOCKED_NONE;

		Rate = 0;
		iFare = 0;
		iExtras = 0;
		iTax = 0;
		iSurCharge = 0;
		iFee = 0;
		iTolls = 0;
		iCharges = 0;
		iDiscount = 0;
		iTip = 0;
		PaidDist = 0;
		TotalDist = 0;
	}

	public void MtrAmounts(int iFareIn, int iExtrasIn, int iTaxIn,
			int iSurValue) {
		// Keep the amounts of a flat rate job offer
		if ((iFldsLocked & FLD_LOCKED_OFFER_FLAT_RATE) == FLD_LOCKED_OFFER_FLAT_RATE)
			return;

		iFare = iFareIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_FARE;
		iExtras = iExtrasIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_EXTRAS;
		iTax = iTaxIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_TAX;
		iSurCharge = iSurValue;
		iFldsLocked = iFldsLocked | FLD_LOCKED_SURCHARGE;
	}

	/**
	 * Like MtrAmounts, but also skips the update when a fare is already set and the stored meter
	 * total equals the incoming sum; for example, a stored 1000+200+100+0 and an incoming
	 * 900+300+100+0 both total 1300, so the stored split is kept.
	 */
	public void FormDataMtrAmounts(int iFareIn, int iExtrasIn, int iTaxIn,
			int iSurValue) {
		// Keep the amounts of a flat rate job offer
		if ((iFldsLocked & FLD_LOCKED_OFFER_FLAT_RATE) == FLD_LOCKED_OFFER_FLAT_RATE)
			return;

		// Any Meter Amounts set?
		if ((iFare > 0) && (MtrTotal() == iFareIn + iExtrasIn + iTaxIn + iSurValue))
			return;

		iFare = iFareIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_FARE;
		iExtras = iExtrasIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_EXTRAS;
		iTax = iTaxIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_TAX;
		iSurCharge = iSurValue;
		iFldsLocked = iFldsLocked | FLD_LOCKED_SURCHARGE;
	}

	/**
	 * Loads a job offer's amounts without setting any per-field lock bit; only a flat-rate offer
	 * sets the offer bit, which then blocks both meter updates. Surcharge is reset to 0 and
	 * Charges is left unchanged.
	 */
	public void JobOfferAmounts(boolean bFlatRate, int iFareIn, int iExtrasIn,
			int iTaxIn, int iFeeIn, int iTollsIn, int iDiscountIn, int iTipIn) {
		// Lock Job Offer
		if (bFlatRate)
			iFldsLocked = iFldsLocked | FLD_LOCKED_OFFER_FLAT_RATE;

		// Set values
		iFare = iFareIn;
		iExtras = iExtrasIn;
		iTax = iTaxIn;
		iSurCharge = 0;
		iFee = iFeeIn;
		iTolls = iTollsIn;
		iDiscount = iDiscountIn;
		iTip = iTipIn;

		return;
	}

	/**
	 * True when every bit of iField is set, so FLD_LOCKED_NONE always reports true. Under a
	 * flat-rate offer the four meter fields count as locked regardless, and fee, tolls, charges,
	 * discount and tip count as locked only above zero; for example, with iTolls at 250 the tolls
	 * field is locked, and with 0 it is not.
	 */
	public boolean AmountLocked(int iField) {
		// Locked?
		if ((iFldsLocked & iField) == iField)
			return true;

		// Job Offer?
		if ((iFldsLocked & FLD_LOCKED_OFFER_FLAT_RATE) == FLD_LOCKED_OFFER_FLAT_RATE) {
			switch (iField) {
			case FLD_LOCKED_FARE:
			case FLD_LOCKED_EXTRAS:
			case FLD_LOCKED_TAX:
			case FLD_LOCKED_SURCHARGE:
				return true;
			case FLD_LOCKED_FEE:
				if (iFee > 0)
					return true;
				break;
			case FLD_LOCKED_TOLLS:
				if (iTolls > 0)
					return true;
				break;
			case FLD_LOCKED_CHARGES:
				if (iCharges > 0)
					return true;
				break;
			case FLD_LOCKED_DISCOUNT:
				if (iDiscount > 0)
					return true;
				break;
			case FLD_LOCKED_TIP:
				if (iTip > 0)
					return true;
				break;
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * FLD_LOCKED_NONE clears every flag, including the flat-rate offer bit; any other value clears
	 * only the bits it names.
	 */
	public void ClearLock(int iField) {
		if (iField == FLD_LOCKED_NONE) {
			iFldsLocked = iField;
			iFldsLocked = iFldsLocked
					& ~FLD_LOCKED_OFFER_FLAT_RATE;
		} else
			iFldsLocked = iFldsLocked & ~iField;
	}

	public void Fare(int iFareIn) {
		iFare = iFareIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_FARE;
	}

	public void Extras(int iExtrasIn) {
		iExtras = iExtrasIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_EXTRAS;
	}

	public void Tax(int iTaxIn) {
		iTax = iTaxIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_TAX;
	}

	public void Surcharge(int iSurChargeIn) {
		iSurCharge = iSurChargeIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_SURCHARGE;
	}

	public void Fee(int iFeeIn) {
		iFee = iFeeIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_FEE;
	}

	public void Tolls(int iTollsIn) {
		iTolls = iTollsIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_TOLLS;
	}

	public void Charges(int iChargesIn) {
		iCharges = iChargesIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_CHARGES;
	}

	public void Discount(int iDiscountIn) {
		iDiscount = iDiscountIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_DISCOUNT;
	}

	public void Tip(int iTipIn) {
		iTip = iTipIn;
		iFldsLocked = iFldsLocked | FLD_LOCKED_TIP;
	}

	public int Fare() {
		return iFare;
	}

	public int Extras() {
		return iExtras;
	}

	public int Tax() {
		return iTax;
	}

	public int Surcharge() {
		return iSurCharge;
	}

	public int Fee() {
		return iFee;
	}

	public int Tolls() {
		return iTolls;
	}

	public int Charges() {
		return iCharges;
	}

	public int Discount() {
		return iDiscount;
	}

	public int Tip() {
		return iTip;
	}

	public int MtrTotal() {
		return iFare + iExtras + iTax + iSurCharge;
	}

	/**
	 * All components less the discount; for example, fare 1000, tax 100, tolls 250, discount 50
	 * and tip 200 give 1500.
	 */
	public int Total() {
		return iFare + 0 + iExtras + iTax + iSurCharge + iFee + iTolls + iCharges
				- iDiscount + iTip;
	}

	/**
	 * Appends each digit in order and skips every other character, so "$12.34" and "12.34" both
	 * give 1234; null or empty input gives 0.
	 */
	public static int CurrencyToInt(String str) {
		int iValue = 0;
		if (str != null && str.length() > 0) {
			for (int idx = 0; idx < str.length(); idx++) {
				if (Character.isDigit(str.charAt(idx)))
					iValue = iValue * 10 + (str.charAt(idx) - '0');
			}
		}

		return iValue;
	}

	/**
	 * Formats hundredths with two decimals, padding a one-digit remainder: 1234 gives "12.34" and
	 * 5 gives "0.05".
	 */
	public static String IntToCurrency(int iValue) {

		String sCents = "" + iValue % 100;
		return "" + iValue / 100 + "."
				+ (sCents.length() < 2 ? "0" + sCents : sCents);
	}
}
