/*
 * Data holder for a job offer packet of type 0x04 that covers the trip, payment, manifest and
 * extra details of one job. Most optional values come as a pair: a boolean *Appended or *Attached
 * flag and the value itself. The values start at false, zero, empty, -1 or null. TotalAmount sums
 * the tag amounts into one figure. toString builds a multi-line log string that prints optional
 * sections only when their flag or object is present, and it masks account and card numbers
 * through maskTail.
 */
package mkc.drivelinq.comm.pdnpackets.in;

import java.io.Serializable;
import java.util.ArrayList;

public class inJobOffer implements Serializable
{
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 17000L;

	public static final int JOB_GENERIC = 0;
	public static final int JOB_ARRO    = 1;
	public static final int JOB_TAXIHAIL = 2;
	public static final int JOB_CURB    = 3;
	public static final int JOB_ARCUS   = 4;
	public static final int JOB_MEARS   = 5;
	
	/**
	 * These are negative, so they cannot collide with the JOB_OFFER_* values 0 to 5 declared
	 * below.
	 */
	public static final int JOB_OFFER_ON_JOB = -1;
	public static final int JOB_OFFER_THE_SAME = -2;
	
	public static final int JOB_OFFER_JOB_UPDATE = 0;
	public static final int JOB_OFFER_NEW_OFFER = 1;
	public static final int JOB_OFFER_JOB_FORCED = 2;
	public static final int JOB_OFFER_MANIFEST_LEG_PROCESSED = 3;
	public static final int JOB_OFFER_MANIFEST_LEG_REJECTED = 4;
	public static final int JOB_OFFER_MANIFEST_PROCESSED = 5;
	
	/**
	 * The state codes run from 3 to 7 but are declared out of numeric order: pickup is 4 and
	 * payment is 5.
	 */
	public static final int STATE_ENROUTE   = 3;
	public static final int STATE_PAYMENT   = 5;
	public static final int STATE_PICKUP 	= 4;
	public static final int STATE_ONSCENE 	= 6;
	public static final int STATE_ONBOARD 	= 7;

	public static final int MAN_OP_ROOT   = 0;
    public static final int MAN_OP_ADD    = 1;
    public static final int MAN_OP_UPDATE = 2;
    public static final int MAN_OP_DELETE = 3;
	
    /**
     * These have the same values as inJobCancel's MAN_TYPE_* constants, although the leg names
     * differ.
     */
    public static final int MAN_TYPE_TRIP         = 0;
    public static final int MAN_TYPE_ROOT         = 1;
    public static final int MAN_TYPE_PICKUP_LEG   = 2;
    public static final int MAN_TYPE_DROPOFF_LEG  = 3;
    
    public static final char PacketType = 0x04;

    public static final int AMT_TYPE_NOT_AVAIL = 0;
    public static final int AMT_TYPE_FLAT_RATE = 48;
    public static final int AMT_TYPE_PRE_PAID  = 49;
    public static final int AMT_TYPE_PRE_AUTH  = 50;

	public long TimeStamp;
	public boolean Forced = false;
	
	public boolean Display1stLine = false;
	public String FirstLineText = "";
	public String Details = "";
	public boolean EtaRequired = false;
	public String ExtraInfo = "";
	public String PassPhoneNum = "";

	public boolean ExtraInfoAppended = false;
	public boolean PresentHoming = false;

	/**
	 * This is the only boolean in the class that starts out true.
	 */
	public boolean RejectAllowed = true;

	public boolean PickUpCoordAppended = false;
	public float PickLat = 0;
	public float PickLon = 0;

	public boolean DropOffCordAppended = false;
	public float DropLat = 0;
	public float DropLon = 0;

	public boolean MeterOffFormAppended = false;
	public int MeterOffForm = -1;
	public boolean JobNumberAppended = false;
	/**
	 * No initializer, so it is 0 until set, while TagJobNumber below starts at -1.
	 */
	public long JobNumber;
	public boolean DefaultMeterOffFormAppended = false;
	public int DefaultMeterOffForm = -1;

	// Credit card fields
	public String AccountNumber = "";
	public String CardType = "";
	public String CardNumber = "";
	public String CardCvv = "";
	public String CardExpiryDate = "";
	/**
	 * Starts as "00000" rather than empty, and toString never prints it.
	 */
	public String ZipCode = "00000";
	public String Track2Data = "";

	public String AuthNumber = "";
	public String SequenceNumber = "";
	public String TransActionDate = "";
	public String TransActionTime = "";

	public String DestAddr = "";
	public String PassengerName = "";
	public String PickUpTime = "";

	/**
	 * Plain ints that TotalAmount adds together. Nothing here bounds them, so a large enough sum
	 * wraps around silently in int arithmetic.
	 */
	public int iTagFareAmount    = 0;
	public int iTagExtrasAmount  = 0;
	public int iTagTaxAmount	   = 0;
	public int iTagTollsAmount 	= 0;
	public int iTagDiscountAmount = 0;
	public int iTagFeeAmount 		= 0;
	public int iTagTipAmount     = 0;
	/**
	 * Starts at AMT_TYPE_NOT_AVAIL (0).
	 */
	public int AmountType        = 0;
	public boolean AmountLocked  = false;

	public long TagJobNumber = -1;
	public String PickAddr = "";
	public String DropTime = "";
	public boolean ManifestJob = false;
	public int ManifestOperation = 0;
	public int ManifestType = 0;
	public long ManifestPartNumber;
	
	public boolean ExtraFlagsAppended = false;

	public boolean ManifestSortIdAppended = false;
	public int ManifestSortId = 0;
	
	public boolean GPSReportingAppended = false;	
	
	public int GPSReporting = 0;
	public boolean ThirdPartyPayment = false;
	public boolean TripChargesRequired = false;
	public boolean NoPaymentButAmountReport = false;
	
	public String Rate = "";
	public String StopAddress = "";
	public String StopPassenger = "";
	public String AnotherPhone = "";
	public String Notes = "";
	public String ExtraNotes = "";

	public boolean GUIDAppended = false;
	public String GUID = "";
	
	public boolean TimeOutAppended = false;
	public long TimeOut = 0;
	public boolean TipIncentiveAppended = false;
	public int TipIncentive = 0;
	
	public boolean SignRequired = false;
	public String CrossStreet = "";
	
	public boolean JobProviderAppended = false;
	public int JobProvider = 0;
	
	public boolean ArroDetaisAppended = false;
	public boolean ArroAutoPayEnabled = false;
	public boolean ArroAutoPay = false;
	public String ArroPassName = "";	
	public String ArroCardNumber = "";
	public String ArroTipPerc = "";
	public String ArroTipAmount = "";
	public long ArroNoShowTimer = 0;
	public String ArroArrivalText = "";
	
	public boolean ForcedJobStateAppended = false;
	public long ForcedJobState = 0;
	
	public boolean PickupRadiusAppended = false;
	public long PickupRadius = 0;
	
	public boolean ETAAppended = false;
	public long ETA = 0;
	
	public boolean StopDetailsAttached = false;
	public boolean ExtendedStopDetailsAttached = false;
	/**
	 * Stays null until assigned. toString prints it only when StopDetailsAttached or
	 * ExtendedStopDetailsAttached is also set.
	 */
	public ArrayList<serviceLocation> ServiceLocations = null;

	public boolean PickupDetailsAttached = false;
	public serviceLocation PickupDetails = null;
	public boolean DropoffDetailsAttached = false;
	public serviceLocation DropoffDetails = null;
	
	public boolean ExtraDetailsAttached = false;
	/**
	 * toString prints this list whenever it is non-null, whether or not ExtraDetailsAttached is
	 * set.
	 */
	public ArrayList<serviceType> ServiceTypes = null;
	
	public boolean PassengersAttached = false;
	/**
	 * toString prints this list only when PassengersAttached is set and the list is non-null.
	 */
	public ArrayList<Customer> passengers = null;
	public int MeterRate = -1;
	public boolean MeterRateAppended = false;
	public long ExtraDetailsFlags = 0;
	
	public boolean PaymentDetailsAttached = false;
	public inPos Payment = null;
	
	public boolean SBR = false;
	
	public boolean AllowMultiTrips = false;
	
	public String eMail = "";

	public inJobOffer()
	{
	}
	
	/**
	 * Returns the fare plus extras, tax, tolls, fee and tip, less the discount, or 0 when there is
	 * no fare.
	 */
	public int TotalAmount()
	{
		int retval = 0;
		
		// A zero fare skips the whole sum, so extras, tax or tip on their own still give 0.
		if (iTagFareAmount != 0)
		{
			retval += iTagFareAmount;
			retval += iTagExtrasAmount;
			retval += iTagTaxAmount;
			retval += iTagTollsAmount;
			retval += iTagFeeAmount;
			retval += iTagTipAmount;
			
			// discount is only applied when it is smaller than the total
			if (retval > iTagDiscountAmount)
				retval -= iTagDiscountAmount;
		}
		
		// Example: fare 1000, extras 200, tax 100 and discount 300 give 1300 - 300 = 1000. A
		// discount of 1300 or more leaves 1300, because the subtraction needs the sum to be
		// strictly greater than the discount.
		return retval;
	}
	
	/**
	 * Each flag is a distinct single bit from 1 to 256, so the flags can be combined with | and
	 * tested with &.
	 */
	public static final long EXTRA_FLAG_JOB_ACCEPT_TIMER = 1;
	public static final long EXTRA_FLAG_JOB_PROVIDER     = 2;
	public static final long EXTRA_FLAG_TIP_INCENTIVE    = 4;
	public static final long EXTRA_FLAG_NOSHOW_TIMER     = 8;
	public static final long EXTRA_FLAG_ARRIVAL_TEXT     = 16;
	public static final long EXTRA_FLAG_FORCED_JOB_STATE = 32;
	public static final long EXTRA_FLAG_PICKUP_RADIUS    = 64;
	public static final long EXTRA_FLAG_ETA_TO_PICKUP    = 128;
	public static final long EXTRA_FLAG_SERVICE_TYPE_LIST = 256;
	
	/**
	 * Masks a string for logging, keeping at most its last four characters.
	 */
	static String maskTail(String s)
	{
		// A null or empty string gives "", and one of one to four characters gives just "****", so
		// a short value is never shown.
		if (s == null || s.length() <= 4)
			return (s == null || s.length() == 0) ? "" : "****";
		// For example, "123456789" becomes "****6789".
		return "****" + s.substring(s.length() - 4);
	}

	@Override
	public String toString()
	{
		// Account and card numbers pass through maskTail, and the expiry date shows only as "****"
		// or empty. CardCvv, CardType, Track2Data and ZipCode are left out of the string entirely.
		String retval = "Job Details:"+JobNumber+
		", Manifest:"+ManifestJob+
		", ManifestType:"+ManifestType+
		", ManifestSortId:"+ManifestSortId+
		", Display1stLine:"+Display1stLine+
		", FirstLineText:"+FirstLineText+
		", EtaRequired:"+EtaRequired+
		", ExtraInfo:"+ExtraInfo+
		", MeterOffForm:"+MeterOffForm+
		", DefaultMeterOffForm:"+DefaultMeterOffForm+
		", AmountLocked:"+AmountLocked+
		", AmountType:"+AmountType+
		", Forced:"+Forced+
		", Details:"+Details+
		", PickUp:"+PickLat+", "+PickLon+
		", DropOff:"+DropLat+", "+DropLon+
		", PickAddr: '"+PickAddr+"'"+
		", PickUpTime: "+PickUpTime+
		", PassPhoneNum: "+PassPhoneNum+
		", FirstLineText: "+FirstLineText+
		", AccountNumber: "+maskTail(AccountNumber)+
		", CardExpiryDate: "+((CardExpiryDate == null || CardExpiryDate.length() == 0) ? "" : "****")+
		", CardNumber: "+maskTail(CardNumber)+
		", AuthNumber: "+AuthNumber+
		", SequenceNumber: "+SequenceNumber+
		", TransActionDate: "+TransActionDate+
		", TransActionTime: "+TransActionTime+
		", DestAddr: '"+DestAddr+"'"+
		", PassengerName: "+PassengerName+
		", DropTime: "+DropTime+
		", GPSReportingAppended: "+GPSReportingAppended+
		", GPSReporting: "+GPSReporting+
		", ThirdPartyPayment: "+ThirdPartyPayment+
		", TripChargesRequired: "+TripChargesRequired+
		", Locked: "+AmountLocked+
		", FareAmount: "+iTagFareAmount+
		", ExtrasAmount: "+iTagExtrasAmount+
		", TaxAmount: "+iTagTaxAmount+
		", TollsAmount: "+iTagTollsAmount+
		", DiscountAmount: "+iTagDiscountAmount+
		", FeeAmount: "+iTagFeeAmount+
		", TipAmount: "+iTagTipAmount+
		", NoPaymentButAmountReport: "+NoPaymentButAmountReport+
		", Rate: "+Rate+
		", StopAddress: "+StopAddress+
		", StopPassenger: "+StopPassenger+
		", AnotherPhone: "+AnotherPhone+
		", Notes: "+Notes+
		", CrossStreet: "+CrossStreet+
		", GUID: "+GUID+
		", TimeOut: "+TimeOut+
		", Job Provider["+JobProviderAppended+"]:"+JobProvider+
		", Sign required: "+SignRequired+
		", AllowMultiTrips: "+AllowMultiTrips+
		", SBR: "+SBR+
		",eMail: "+eMail
		;
		
		// The Arro block is added only when ArroDetaisAppended is set, and its card number is
		// masked the same way.
		if (ArroDetaisAppended)
		{
			retval += ", Arro Details: "+
					ArroPassName+", "+ 
					maskTail(ArroCardNumber)+", "+ 
					ArroTipAmount+", "+ 
					ArroTipPerc+", "+ 
					ArroNoShowTimer+", "+ 
					ArroArrivalText;
		}

		// ForcedJobState, PickupRadius and ETA each print only when their own *Appended flag is
		// set, so a value with its flag unset leaves no trace in the string.
		if (ForcedJobStateAppended)
		{
			retval += ", ForcedJobState: "+ForcedJobState;
		}

		if (PickupRadiusAppended)
		{
			retval += ", PickupRadius: "+PickupRadius;
		}

		if (ETAAppended)
		{
			retval += ", ETA: "+ETA;
		}

		// PickupDetails and DropoffDetails print whenever they are non-null. PickupDetailsAttached
		// and DropoffDetailsAttached are not checked here.
		if (PickupDetails != null) {
			retval += "\n\t PickUp Address:"+PickupDetails.Address+" "+PickupDetails.Lat+" "+PickupDetails.Lon;
            retval += "\n";
		}
		
		if (DropoffDetails != null) {
			retval += "\n\t DropOff Addr:"+DropoffDetails.Address+" "+DropoffDetails.Lat+" "+DropoffDetails.Lon;
            retval += "\n";
		}

        // The two stop flags are checked independently, so setting both prints the stop list once
        // in each form.
        if (StopDetailsAttached && ServiceLocations != null) {
            for (int i = 0; i < ServiceLocations.size(); i++) {
                retval += "\n\t Stop["+i+"] Type:"+ServiceLocations.get(i).Type+" ServiceType:"+ServiceLocations.get(i).ServiceType+" Addr:"+ServiceLocations.get(i).Address+" "+ServiceLocations.get(i).Lat+" "+ServiceLocations.get(i).Lon;
            }
            retval += "\n";
        }

        if (ExtendedStopDetailsAttached && ServiceLocations != null) {
            for (int i = 0; i < ServiceLocations.size(); i++) {
                // The extended form adds each stop's id, status, time and comments to the basic
                // fields.
                retval += "\n\t Stop["+i+"] Type:"+ServiceLocations.get(i).Type+" ServiceType:"+ServiceLocations.get(i).ServiceType+" Addr:"+ServiceLocations.get(i).Address+" "+ServiceLocations.get(i).Lat+" "+ServiceLocations.get(i).Lon+" Id:"+ServiceLocations.get(i).id+" Status:"+ServiceLocations.get(i).Status+" Time:"+ServiceLocations.get(i).TimeDate+"  Comments:"+ServiceLocations.get(i).Comments;
            }
            retval += "\n";
        }

		if (ServiceTypes != null) {
            for (int i = 0; i < ServiceTypes.size(); i++) {
                retval += "\n\t Service Type:"+ServiceTypes.get(i).Type+" : "+ServiceTypes.get(i).Name;
            }
            retval += "\n";
        }

		if (PassengersAttached && passengers != null) {
			for (int i = 0; i < passengers.size(); i++) {
                retval += "\n\t Passenger["+i+"] "+passengers.get(i).Name+" Phone:"+passengers.get(i).PhoneNumber+" Pickup:"+passengers.get(i).pickupId+" DropOff:"+passengers.get(i).dropoffId+" State:"+passengers.get(i).State+" Id:"+passengers.get(i).id+" PayWith:"+passengers.get(i).payWith+" Comments:'"+passengers.get(i).Comments+"'"; 
			}
            retval += "\n";
		}
		
		// Payment is rendered by its own toString whenever it is non-null, regardless of
		// PaymentDetailsAttached.
		if (Payment != null)
		{
			retval += "\n"+Payment.toString();
		}
		
		return retval;
	}
}
