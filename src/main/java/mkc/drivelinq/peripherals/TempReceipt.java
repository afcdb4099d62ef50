/*
 * Carries one receipt's data as public fields: POS transaction details, trip dates, times and
 * addresses, meter statistics, shift totals and the money amounts, all set and read by other code.
 */
package mkc.drivelinq.peripherals;

public class TempReceipt {
	 /**
	  * Bits combined into iFlags with bitwise or. 0 means no flag, and MERCHANT plus DUPLICATE
	  * gives 3.
	  */
	 public static final int	MTR_RECEIPT_FLAG_DEF		= (0      ); 
	 public static final int	MTR_RECEIPT_FLAG_MERCHANT	= (1 << 0); 
	 public static final int	MTR_RECEIPT_FLAG_DUPLICATE	= (1 << 1);

	 /**
	  * Marks an amount as not set. Most money fields start at this value, while iFare, iTotal and
	  * iApprAmount start at 0 instead.
	  */
	 public static final int	DEF_AMOUNT					= -1;
	 
	 //POS parameters
	 public String		sMerchant;
	 public String		sTerminal;
	 public String		sInvoice;
	 public String		sTransType;
	 public String		sAuth;
	 public String		sAuthText;
	 public String		sTransDate;
	 public String		sTransTime;
	 public String		sSeqNum;
	 public String		sLine1;
	 public String		sLine2;
	 public String		sLine3;
	 public String		sLine4;
	 public String		sCardType;
	 public String		sOperator;
	 public String		sPAN;
	 public String		sExpiry;
	 public String		sAccountType;
	 public String		sAccount;
	 /**
	  * Holds a combination of the MTR_RECEIPT_FLAG_ bits above.
	  */
	 public int		iFlags;
	 public String		sRate;
	 public String		sShiftEndDate;
	 public String		sShiftStartDate;
	 public String		sPickUpDate;
	 public String		sPickUpTime;
	 public String		sDropOffDate;
	 public String		sDropOffTime;
	 public int		iDistance;
	 public String		sTemplate;
	 public String		sPUAddress;
	 public String		sDOAddress;
			 
	 public int		iMStatsFare;
	 public int		iMStatsSurcharge;
	 public int		iMStatsExtra;
	 public int		iMStatsTax;
	 public int		iMStatsDistance;
	 public int		iMStatsTrips;
	 public int		iMStatsPaidDistance;
	 
	 public int		iShiftCalcTax;
	 public int		iShiftCalcCommission;
	 public int		iShiftTotalDist;
	 public int		iShiftUnpaidDist;
	 public int		iShiftPaidDist;
	 public int		iShiftTrips;
	 
	 public String		sShiftEndTime;
	 public String		sShiftStartTime;
	 
	 public	int		iFare 		= 0;
	 public	int		iExtras 	= DEF_AMOUNT;
	 public	int		iTax 		= DEF_AMOUNT;
	 public	int		iSurcharge 	= DEF_AMOUNT;
	 public	int		iFee 		= DEF_AMOUNT;
	 public	int		iTolls 		= DEF_AMOUNT;
	 public	int		iCharges 	= DEF_AMOUNT;
	 public	int		iSubTotal 	= DEF_AMOUNT;
	 public	int		iTip 		= DEF_AMOUNT;
	 public	int		iDiscount 	= DEF_AMOUNT;
	 public	int		iTotal 		= 0;
	 public	int		iApprAmount	= 0;
	 public	int		iCollect	= DEF_AMOUNT;
	 public	int		iBalance	= DEF_AMOUNT;
	 
	 public int		iTripId;
}
