/*
 * Mutable, serializable record of one job: a bit-coded State that starts at OFFERED, a StateEvent
 * per state, meter readings, payment type, pairing data, messages and added stops. Meter data
 * arrives through the two setTripInfo overloads, which fill trip or fareUpdate and recompute
 * Amount, and through setPayInfo, which fills tripPay. getAmount then reconciles trip and
 * fareUpdate into one fare. Callers read and write the public fields directly.
 */
package mkc.drivelinq.fares;

import android.text.format.Time;

import com.syraren.PairingCode;
import com.syraren.PairingState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.comm.pdnpackets.in.serviceLocation;
import mkc.drivelinq.comm.pdnpackets.out.outTripReport;
import mkc.drivelinq.transactions.AmountData;

@SuppressWarnings("serial")
public class JobState implements Serializable
{
  /**
   * Java serialization checks this value, so changing it makes earlier serialized JobState objects
   * fail to load; each non-transient field's type must also be Serializable.
   */
  private static final long serialVersionUID = 13080L;

  /**
   * Each state code is a distinct single bit, but the listing order does not follow bit order:
   * CANCELED is 0x40 while ON_SCENE is 0x04.
   */
  public static final int JOB_STATE_OFFERED      = 0x00000001;
  public static final int JOB_STATE_ACCEPTED     = 0x00000002;
  public static final int JOB_STATE_CANCELED     = 0x00000040;
  public static final int JOB_STATE_ON_SCENE     = 0x00000004;
  public static final int JOB_STATE_NO_SHOW      = 0x00000008;
  public static final int JOB_STATE_CALLOUT      = 0x00000010;
  public static final int JOB_STATE_SOON_CLEAR   = 0x00000200;
  public static final int JOB_STATE_ON_BOARD     = 0x00000100;
  public static final int JOB_STATE_DROPPED_OFF  = 0x00000400;
  public static final int JOB_STATE_REJECTED     = 0x00000020;
  public static final int JOB_STATE_ENROUTE      = 0x00000080;
  public static final int JOB_STATE_PAID         = 0x00000800;
  public static final int JOB_STATE_DONE         = 0x00001000;
  public static final int JOB_STATE_UPDATED      = 0x00002000;
  public static final int JOB_STATE_TIME_OFF     = 0x00004000;
  
  /**
   * Rate is -1 for flat and 0 for metered; getRate shows any other value as a numbered meter rate.
   */
  public static final int    RATE_FLAT           = -1;
  public static final int    RATE_METERED        = 0;
  
  //Job types:
  public static final int JOB_TYPE_STREET = 0x0001;
  public static final int JOB_TYPE_DIPATCHED = 0x0002;

  // Payment Types
  public static final int PAY_TYPE_NOT_DONE = 0;
  public static final int PAY_TYPE_CREDIT_CARD = 1;
  public static final int PAY_TYPE_DEBIT_CARD = 2;
  public static final int PAY_TYPE_CASH = 3;
  public static final int PAY_TYPE_ACCOUNT = 4;
  public static final int PAY_TYPE_OTHER = 5;

  public int Amount;
  public int Surcharge;
  public int Tax;
  public int Discount;
  public int Tolls;
  public int Amounts;
  public long Number = 0;
  public long Flags;
  public int Fee;
  public int Tip;
  public int Type;

  public int MeterType;
  public int Rate = RATE_FLAT;
  
  public inJobOffer Job         = null; // Job Offer
  public StateEvent Received = new StateEvent(); // Time of job reception
  public StateEvent Offered  = new StateEvent(); // Time of job offer
  public StateEvent Accepted = new StateEvent(); // Time of job acceptance
  public StateEvent Cancel   = new StateEvent(); // Time of job cancel
  public StateEvent OnScene  = new StateEvent(); // Time driver on scene
  public StateEvent NoShow   = new StateEvent(); // Time passenger did not show up
  public StateEvent Callout  = new StateEvent(); // Time driver called
  public StateEvent OnBoard  = new StateEvent(); // Time passenger got in
  public StateEvent SoonClear  = new StateEvent(); // Time before clear
  public StateEvent DropOff  = new StateEvent(); // Time of drop off
  public StateEvent Paid     = new StateEvent(); // Time paided
  public StateEvent Done     = new StateEvent(); // Finished
  public StateEvent Updated  = new StateEvent(); // Time of updates
  public StateEvent TimeOff  = new StateEvent();
  public int        State;                    // Job state
  public int  PaymentType = PAY_TYPE_NOT_DONE;

  public CmiInterface.TripData trip = new CmiInterface.TripData();	// Trip update
  public CmiInterface.TripData tripPay = new CmiInterface.TripData();	// Trip payoff update
  public CmiInterface.FareUpdateData fareUpdate = new CmiInterface.FareUpdateData();	// Trip update	
  public inPos      Appoval  = null;

  public AmountData       TripCharges = new AmountData();
  public ArrayList<Item>  Items       = null;
  public String sJobUuid;  
  public outTripReport Report = new outTripReport();
  
  public PairingCode PC = null;
  public PairingState PS = null;
  public boolean SignSent = true;

  public boolean  StartedinPricingZone   = false;  
  public boolean  inPricingZone = false;
  
  public String Comments = "";	// Pairing Code Comments
  
  public boolean inflatePairingCode = false;
  public ArrayList<inTextMessage> Msgs = null;
  
  public PriceRequest priceEstimate = null;
  
  public ArrayList<SignTaken> signTakens = null;
  public ArrayList<serviceLocation> addedStops = null;
  
  public String eMail = "";
  
  /**
   * Each instance gets its own random UUID string, and all four lists start empty rather than
   * null.
   */
  public JobState()
  {
	this.State = JOB_STATE_OFFERED;
	this.PaymentType = PAY_TYPE_NOT_DONE;
	this.Job = null;
	this.sJobUuid = UUID.randomUUID().toString();
	this.Items = new ArrayList<Item>();
	this.Msgs  = new ArrayList<inTextMessage>();
	signTakens = new ArrayList<SignTaken>();
	addedStops = new ArrayList<serviceLocation>();
  }
  public String toString()
  {
	Time time = new Time(); 
	String str="";
	time.set(Received.TimeStamp); str  = "Received:" +time.toString() +"\n";	
	time.set(OnScene.TimeStamp);  str += "OnScene:"  +time.toString() +"\n";	
	time.set(OnBoard.TimeStamp);  str += "OnBoard:"  +time.toString() +"\n";
	time.set(DropOff.TimeStamp);  str += "DropOff:"  +time.toString() +"\n";
	// Job starts null, so it may be printed as "null" here.
	str += "Details:" +String.valueOf(Job) +"\n";
	str += "e-mail:" +eMail +"\n";
	return str;
  }
  
  public String getRate()
  {
    // Rate 3 gives 'METER RATE# 3', Rate 0 gives 'METERED RATE', and Rate -1 falls through to
    // 'FLAT RATE'.
    if(this.Rate != RATE_FLAT)
      return this.Rate != RATE_METERED ? "METER RATE# " + this.Rate : "METERED RATE";
    return "FLAT RATE";
  }
  
  public void AddMsg(inTextMessage Msg)
  {
    // Msgs is public and may have been set to null, so the list is recreated here when needed.
    if(Msgs==null) Msgs = new ArrayList<inTextMessage>();
    Msgs.add(Msg);
  }

  public void ClearExtraAmounts()
  {
	if(Items!=null) Items.clear();
	Surcharge = Tax = Tolls = Fee = Discount = Tip = 0;
	// Amount is rebuilt from the stored meter trip alone, so fare 1000, tax 50 and extras 200 give
	// 1250; fareUpdate is not consulted.
	Amount = trip.fare + trip.tax + trip.extras;
  }
  
  /**
   * Copies the meter fields one by one into trip and sets Amount to fare + tax + extras.
   */
  public void setTripInfo(CmiInterface.TripData data)
  {	  
	  this.Rate = data.rate;
	  Amount = data.fare + data.tax + data.extras;
	  trip.fare = data.fare;
	  trip.tax = data.tax;
	  trip.extras = data.extras;
	  trip.surCharges = data.surCharges;
	  trip.paidDist = data.paidDist;
	  trip.rate = data.rate;
	  // MtrAmounts receives extras before tax, unlike the order of the assignments above.
	  TripCharges.MtrAmounts(data.fare, data.extras, data.tax, data.surCharges);
  }
  
  public void setTripInfo(CmiInterface.FareUpdateData data)
  {
	  this.Rate = data.rate;
	  // Unlike the TripData overload, this Amount has no tax term, and trip and TripCharges keep
	  // their values.
	  Amount = data.fare + data.extras;
	  fareUpdate.fare = data.fare;
	  fareUpdate.extras = data.extras;	  
	  fareUpdate.rate = data.rate;
  }
  
  /**
   * Example: trip fare 1000, extras 200 and tax 50, with fareUpdate fare 1100 and extras 300, give
   * amt 1250 and total 1400, so 1400 is returned. With noTax, amt drops to 1200 and the result is
   * still 1400, because fareUpdate never adds tax.
   */
  public int getAmount(boolean noExtras, boolean noTax)
  {
    int amt = trip.fare; if(!noExtras) amt += trip.extras;
    if(!noTax) amt += trip.tax;
    int total = fareUpdate.fare; if(!noExtras) total += fareUpdate.extras;

    if(total > amt) amt = total;        
    // Falls back to Amount only when the larger of the two sums is zero.
    if(amt == 0) amt = Amount;
   
    // A nonzero locked tag fare on the offer overrides both meter sums and the fallback.
    if(this.Job!=null && this.Job.AmountLocked && Job.iTagFareAmount != 0) 
    	return Job.iTagFareAmount;
    
    return amt;
  }
  
  /**
   * Fills only tripPay, Rate and Amount; trip, fareUpdate and TripCharges keep their values, and
   * getAmount never reads tripPay.
   */
  public void setPayInfo(CmiInterface.TripData data)
  {
	  Rate = data.rate;
	  Amount = data.fare + data.tax + data.extras;
	  tripPay.fare = data.fare;
	  tripPay.tax = data.tax;
	  tripPay.extras = data.extras;
	  tripPay.surCharges = data.surCharges;
	  tripPay.paidDist = data.paidDist;
	  tripPay.rate = data.rate;
  }
  
}
