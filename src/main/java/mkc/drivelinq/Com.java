package mkc.drivelinq;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mk.utils.Constants;

import java.util.Calendar;
import java.util.TimeZone;

import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.comm.pdnpackets.AppPacket;
import mkc.drivelinq.comm.pdnpackets.CommsConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.out.TripCharges;
import mkc.drivelinq.comm.pdnpackets.out.outBidResponse;
import mkc.drivelinq.comm.pdnpackets.out.outBookRequest;
import mkc.drivelinq.comm.pdnpackets.out.outEmergency;
import mkc.drivelinq.comm.pdnpackets.out.outFormData;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralExtReq;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralRequest;
import mkc.drivelinq.comm.pdnpackets.out.outJobResponse;
import mkc.drivelinq.comm.pdnpackets.out.outMDTInfo;
import mkc.drivelinq.comm.pdnpackets.out.outMdtConfiguration;
import mkc.drivelinq.comm.pdnpackets.out.outMeterEvent;
import mkc.drivelinq.comm.pdnpackets.out.outMeterStats;
import mkc.drivelinq.comm.pdnpackets.out.outPaymentComplete;
import mkc.drivelinq.comm.pdnpackets.out.outSignOnReq;
import mkc.drivelinq.comm.pdnpackets.out.outStatusResponse;
import mkc.drivelinq.comm.pdnpackets.out.outSystemEvent;
import mkc.drivelinq.comm.pdnpackets.out.outTextMessage;
import mkc.drivelinq.comm.pdnpackets.out.outTripReport;
import mkc.drivelinq.comm.pdnpackets.out.outVoiceRequest;
import mkc.drivelinq.config.Charge;
import mkc.drivelinq.config.CityGridItem;
import mkc.drivelinq.fares.Item;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.personal.DriverIDCard;
import mkc.drivelinq.status.Status;
import mkc.drivelinq.support.FormXMLHandler;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;

import org.xml.sax.SAXException;

public class Com
{
    public static final String CODE_AUTOBOOK    = "1000";
    public static final String CODE_AVAILABLE   = "998";
    public static final String CODE_LOGOFF      = "990";
    public static final String CODE_UNAVAILABLE = "999";
    public static final int EVNT_SYSTEM1        = 65536;
    public static final int EVNT_SYSTEM2        = 131072;
    public static final int INT_CODE_LOGOFF     = 990;
    public static final int METER_CONNECTED     = 5;
    public static final int METER_DISCONNECTED  = 4;
    public static final int METER_FAILED        = 3;
    public static final int METER_OFF           = 2;
    public static final int METER_ON            = 1;
    public static final int METER_TIMEOFF       = 7;
    public static final int METER_VERSION       = 6;
    public static final int REJECT_AUTO         = 1;
    public static final int REJECT_EMERGENCY    = 5;
    public static final int REJECT_LOGGED_OFF   = 4;
    public static final int REJECT_METER_ON     = 3;
    public static final int REJECT_MULTIFARE    = 2;
    public static final int REJECT_NO_ROOT_JOB  = 7;
    public static final int REJECT_SUSPENDED    = 6;
    public static final int REJECT_USER         = 0;

    public boolean isPowerUpSent = false;

    private Messenger mService    = null;
    private web       mParent     = null;
    private int       MsgModCnt   = 1;


    public String   Host    = "";
    public CommsConfig CntInf  = new CommsConfig();
    private long    LastShow    = 0;
    private String   Id          = "";
    private String   Val         = "";
    private String   extraVal    = "";

    public AlertDialog confirm          = null;
    public AlertDialog confirmWithValue = null;

    private long timeToShow           = 0;

    private Handler  mHandler = new Handler();

    private Runnable mTimedOut = new Runnable() {
        public void run() {
            if( (confirm != null) && (confirm.isShowing()) ){
                confirm.dismiss();
                if( Id.equalsIgnoreCase("runline:extend") && mParent.set.isEnabled( 536870912L ) ){
                    if( mParent.isConnected() ){
                        sendBook( CODE_LOGOFF );
                    }else{
                        mParent.logoff();
                    }//end else.
                }//end if...
            }//end if...
            if( (confirmWithValue != null) && (confirmWithValue.isShowing()) ){
                confirmWithValue.dismiss();
            }
        }
    };


    private boolean sendFormData(FormConfig Config, JobState currJob, TransReqInfo Info, outFormData outForm,boolean storAndForward) {
        boolean Sent = false;
        if( (Config != null) && (Info != null) && (outForm != null) ){
            // Set once the form has been handed to a payment or meter action instead of being sent as is.
            boolean handled = false;
            try{
                int CardMethod = 0;

                Info.ShiftUUid = mParent.st.getShiftUUid();
                if( currJob != null ){
                    Info.JobGuid = currJob.sJobUuid;
                    Info.ReferenceId = currJob.sJobUuid;
                }//end if( currJob != null ) ...

                if( (Info.CardNumber != null) && (Info.CardNumber.length() > 0) )
                {
                    CardMethod = mParent.pay.BINRangeDirection(Info.CardNumber);
                    if( CardMethod == 0 ) {
                        CardMethod = mParent.pay2.BINRangeDirection(Info.CardNumber);
                    }//end if( CardMethod == 0 )...
                }

                if( Config.Type == FormConfig.TYPE_EPIN ){
                    String PinNum = "";
                    for( int f = 0; f < Config.Fields.size() ; f++ ){
                        if( outForm.FieldRecords.get(f).FieldFillType == FormField.FILL_MANUALLY_ENTERED ){
                            PinNum = outForm.FieldRecords.get(f).FieldData;
                            break;
                        }
                    }
                    if( !mParent.pEPIN.EPINCheck( PinNum ) ){
                        mParent.refresh( true );
                        String errMsg = mParent.getResources().getString( R.string.INVALID_EPIN );

                        mParent.showInternalMessage(errMsg, 5, 5);
                    }//end if( !mParent.pEPIN.EPINCheck( PinNum ) ...
                    handled = true;
                }//end if( Config.Type == 33 )

                if( !handled && (Config.Type == FormConfig.TYPE_POS_PASSENGER) ){
                    if( (currJob != null) && (currJob.PS != null) && (currJob.PS.acked) ){
                        mParent.Rec.log("sendForm", "Got amounts... Being Paid with ARRO...");
                        mParent.tripEndPairing(currJob);
                        handled = true;
                    }else if( (mParent.p != null ) && (mParent.p.taxilinq != null) && (mParent.p.POSType > 0) ){
                        if (mParent.pay.config.POSid == Payment.PROCESSOR_MIURA) {
                            Log.d("MiuraPay FormData", "use miura");
                            mParent.payAuth(Payment.PROCESSOR_MIURA, 0, Info);
                        }else if (mParent.pay.config.POSid == Payment.PROCESSOR_BRIBETIX)
                        {
                            Log.d("FormData", "use BRIBETIX");
                            mParent.payAuth(Payment.PROCESSOR_BRIBETIX, 0, Info);
                        }
                        else
                            mParent.payAuth( Payment.PROCESSOR_TAXILINQ, 0, Info );
                        handled = true;
                    }else if (mParent.pay.config.POSid == Payment.PROCESSOR_MIURA) {
                        Log.d("MiuraPay FormData", "sec else,miura");
                        mParent.payAuth(Payment.PROCESSOR_MIURA, 0, Info);
                        handled = true;
                    }else if (mParent.pay.config.POSid == Payment.PROCESSOR_BRIBETIX)
                    {
                        Log.d("FormData", "use BRIBETIX");
                        mParent.payAuth(Payment.PROCESSOR_BRIBETIX, 0, Info);
                        handled = true;
                    }
                    if( !handled ){
                        mParent.payAuth( Payment.PROCESSOR_NONE, Info );
                    }
                    handled = true;
                }//end if( !handled && (Config.Type == 23) )...

                if( !handled && (Config.Type == FormConfig.TYPE_POS_CREDIT) )
                {
                    if( (mParent.pay.Type == Payment.PROCESSOR_ADELANTE) ||  (mParent.pay2.Type == Payment.PROCESSOR_ADELANTE) )
                    {
                        if( currJob != null ){
                            if( currJob.Appoval != null ){
                                switch( currJob.Appoval.SubType ){
                                    case inPos.CARD_APPROVED:
                                    case inPos.ACCOUNT_APPROVED:
                                    case inPos.CARD_APPROVED_BALANCE:
                                    case inPos.CASH_APPROVED:
                                        mParent.showInternalMessage(mParent.getResources().getString( R.string.NO_CURRENT_FARE ), 5, 6);
                                        break;
                                    default:
                                        mParent.st.setWaiting(Status.WAITNG_RESPONSE, mParent.set.getTimeout("approval", 60));
                                        Info.ReferenceId = currJob.sJobUuid;
                                        mParent.payAuth( Payment.PROCESSOR_ADELANTE, 0, Info );
                                        break;
                                }
                            }else{
                                mParent.st.setWaiting( Status.WAITNG_RESPONSE, mParent.set.getTimeout("approval", 60) );
                                Info.ReferenceId = currJob.sJobUuid;
                                mParent.payAuth( Payment.PROCESSOR_ADELANTE, 0, Info );
                            }
                        }else{
                            String errMsg = mParent.getResources().getString(R.string.NO_CURRENT_FARE);
                            mParent.showInternalMessage(errMsg, 5, 5);
                        }//end else...
                    }else{
                        mParent.payAuth( Payment.PROCESSOR_TAXILINQ, 0, Info );
                    }
                    handled = true;
                }//end if( !handled && (Config.Type == 17) )
                if( !handled && (Config.Type == FormConfig.TYPE_POS_PREAUTH) ){
                    mParent.payAuth( Payment.PROCESSOR_TAXILINQ, 1, Info );
                    handled = true;
                }//end if( !handled && (Config.Type == 18) )
                if( !handled && (Config.Type == FormConfig.TYPE_CREDIT_CARD_AUTH) ){
                    Transaction TransPreAuth = mParent.st.transactions.TransPreAuth;
                    if( (TransPreAuth != null) && (TransPreAuth.POSResp == Transaction.RESP_APPROVED) && (TransPreAuth.Source == Transaction.SOURCE_EXTERNAL) ){
                        Info.PreAuthCode = TransPreAuth.AuthCode;
                        mParent.payAuth( Payment.PROCESSOR_TAXILINQ, 2, Info );
                        handled = true;
                    }//end if...
                }//end if( !handled && (Config.Type == 4) )

                if( !handled && (Config.Type == FormConfig.TYPE_CREDIT_CARD) && (mParent.pay.Type == Payment.PROCESSOR_CMT) ){
                    mParent.st.setWaiting(Status.WAITNG_RESPONSE, mParent.set.getTimeout("approval", 60));
                    Info.ReferenceId = mParent.pReporter.transactionUuid;
                    if( currJob != null ){
                        Info.ReferenceId = currJob.sJobUuid;
                        Info.JobGuid = currJob.sJobUuid;
                    }//end if( currJob != null ).
                    if( (CardMethod == 0 ) || (CardMethod == 4) ) {
                        mParent.payAuth(Payment.PROCESSOR_CMT, 0, Info);
                        handled = true;
                    }//end if...
                }//end if( !handled && (Config.Type == 3) && (mParent.pay.Type == 4) )...
                if(  !handled &&
                     ((Config.Type == FormConfig.TYPE_CC_COMPLETE) || (Config.Type == FormConfig.TYPE_DC_COMPLETE) ||
                      ((Config.Type == FormConfig.TYPE_CASH) && (mParent.set.isEnabled5(2097152L)) )) )
                {
                    Info.ReferenceId = mParent.pReporter.transactionUuid;
                    if( currJob != null ){
                        Info.ReferenceId = currJob.sJobUuid;
                        Info.JobGuid = currJob.sJobUuid;
                    }//end if( currJob != null ).
                    Info.Provider = "CASH";
                    int subType;
                    if( Config.Type == FormConfig.TYPE_CC_COMPLETE ){
                        Info.Provider = "EXTERNAL";
                        subType = Transaction.TRANS_SUB_TYPE_CREDIT;
                    }else if( Config.Type == FormConfig.TYPE_DC_COMPLETE ){
                        Info.Provider = "EXTERNAL";
                        subType = Transaction.TRANS_SUB_TYPE_DEBIT;
                    }else{
                        subType = Transaction.TRANS_SUB_TYPE_CASH;
                    }
                    mParent.payComplete(Info, subType);
                    handled = true;
                }
                if( !handled ){
                    if( Config.Type == FormConfig.TYPE_TRIP_CHARGES ){
                        if( mParent.set.isEnabled3(16L) ){
                            if( (currJob != null) && (currJob.DropOff.TimeStamp == 0) ){
                                mParent.Rec.log("SendForm", "Sending Meter Off with Amount:" + (Info.Fare + Info.Charges + Info.Tip + Info.Tax));
                                sendMeterOff(16, Info.Fare + Info.Charges + Info.Tip + Info.Tax);
                            }
                            handled = true;
                        }
                    }else if( Config.Type == 201 ){
                        if( (currJob != null) && (currJob.DropOff.TimeStamp == 0) ){
                            mParent.Rec.log("SendForm", "Sending Meter Off with Amount:" + (Info.Fare + Info.Charges + Info.Tip + Info.Tax));
                            sendMeterOff(16, Info.Fare + Info.Charges + Info.Tip + Info.Tax);
                        }
                        handled = true;
                    }
                }
                if( !handled && ((CardMethod == 0 ) || (CardMethod == 1)) ) {
                    if (CardMethod == 1 && mParent.set.isEnabled4(131072L)) {
                        mParent.Rec.log("DriveLinQ", "Checking Fee...");
                        int recIndexFee = -1;
                        int recIndexNoTotal = -1;

                        for (int x = 0; x < Config.NumberOfFields; x++) {
                            if (Config.Fields.get(x).Fill == FormField.FILL_FEE) {
                                try {
                                    mParent.Rec.log("DriveLinQ", "Remove Fee:" + outForm.FieldRecords.get(x).FieldData);
                                    outForm.FieldRecords.get(x).FieldData = "0";
                                    outForm.FieldRecords.get(x).FieldLen = 1;
                                    if (currJob != null) {
                                        currJob.TripCharges.Fee(0);
                                        currJob.Fee = 0;
                                        for (int y = 0; y < currJob.Items.size(); y++) {
                                            Item item = currJob.Items.get(y);
                                            if (item.Fill == FormField.FILL_FEE) {
                                                item.Value = "0";
                                                Info.Fee = 0;
                                                break;
                                            }//end if( item.Fill == 43 )...
                                        }//end for( int y = 0 ; ...
                                    }
                                } catch (Exception e) {
                                    Log.e("DL", "Error:" + e.getMessage());
                                }
                                recIndexFee = x;
                            } else if (Config.Fields.get(x).Fill == FormField.FILL_TOTAL_AMOUNT) {
                                recIndexNoTotal = x;
                            }//end else if( Config.Fields.get(x).Fill == 21 )...
                        }//end for( int x = 0 ; ...

                        if (recIndexFee != -1 && recIndexNoTotal != -1) {
                            try {
                                mParent.Rec.log("DriveLinQ", "No Total");
                                outForm.FieldRecords.get(recIndexNoTotal).FieldData = "";
                            } catch (Exception e) {
                                Log.e("DL", "Error:" + e.getMessage());
                            }
                        }
                    }

                    mParent.Rec.log("DriveLinQ", "Direction:" + CardMethod + " " + outForm.toString(Config));
                    AppPacket msgOut = new AppPacket();
                    msgOut.PacketType = outFormData.PacketType_FormData;
                    if ((mParent.st.now.lastTerminalConfig != null) &&
                            (mParent.st.now.lastTerminalConfig.EncryptionEnabled)) {
                        msgOut.PacketType = outFormData.PacketType_ExtFormData;
                    }//end if...
                    msgOut.Obj = outForm;
                    msgOut.StorAndFoward = storAndForward;
                    msgOut.AppModCount = MsgModCnt++;
                    msgOut.JobNumber = setJobNumberInOutMsg();
                    Message Msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);

                    mService.send(Msg);
                    mParent.st.now.lastFormTx = Config;
                    switch (Config.Type) {
                        case FormConfig.TYPE_TRIP_CHARGES: {
                            if (currJob != null) {
                                currJob.TripCharges.FormDataMtrAmounts(Info.Fare, Info.Extras, Info.Tax, Info.Surcharge);
                                currJob.TripCharges.Fee(Info.Fee);
                                currJob.TripCharges.Tolls(Info.Tolls);
                                currJob.TripCharges.Tax(Info.Tax);
                                currJob.TripCharges.Discount(Info.Discount);
                                currJob.TripCharges.Charges(Info.Charges);
                            }
                            if (mParent.st.getStatus() == Constants.STATUS_CHARGE_VERIFY) {
                                mParent.st.setWaiting(Status.WAITNG_RESPONSE, mParent.set.getTimeout("approval", 60));
                            } else {
                                mParent.st.setWaiting(Status.WAITNG_RESPONSE, mParent.set.getTimeout("charges", 5));
                            }
                        }
                        break;
                        case FormConfig.TYPE_DRIVER_ID:
                            if (mParent.pEPIN.EPINEntered()) {
                                mParent.loggedIn();
                                mParent.postAction(5, 1000);
                            } else {
                                mParent.st.setWaiting(Status.WAITNG_RESPONSE, mParent.set.getTimeout("approval", 60));
                            }
                            break;
                        case FormConfig.TYPE_CREDIT_CARD:
                        case FormConfig.TYPE_CREDIT_CARD_AUTH:
                        case FormConfig.TYPE_TAXI_TAB:
                        case FormConfig.TYPE_ACCOUNT:
                        case FormConfig.TYPE_CASH:
                        case FormConfig.TYPE_BANK_CARD:
                        case FormConfig.TYPE_CARD_BAL_REQ:
                        case FormConfig.TYPE_CREDIT_CARD_PREAUTH:
                        case FormConfig.TYPE_POS_CREDIT:
                        case FormConfig.TYPE_POS_PREAUTH:
                        case FormConfig.TYPE_POS_REFUND:
                        case FormConfig.TYPE_VOUCHER:
                        case FormConfig.TYPE_TPO1:
                        case FormConfig.TYPE_HMO1: {
                            if (currJob != null) {
                                currJob.TripCharges.FormDataMtrAmounts(Info.Fare, Info.Extras, Info.Tax, Info.Surcharge);
                                currJob.TripCharges.Fee(Info.Fee);
                                currJob.TripCharges.Tolls(Info.Tolls);
                                currJob.TripCharges.Tax(Info.Tax);
                                currJob.TripCharges.Discount(Info.Discount);
                                currJob.TripCharges.Charges(Info.Charges);
                            }//end if( currJob != null ) ...
                            mParent.st.setWaiting(Status.WAITNG_RESPONSE, mParent.set.getTimeout("approval", 60));
                        }
                        break;
                        default: {
                            mParent.st.setWaiting(Status.WAITNG_RESPONSE, mParent.set.getTimeout("ack", 3));
                        }
                        break;
                    }//end switch( Config.Type )...
                }//end if( !handled && ((CardMethod == 0 ) || (CardMethod == 1)) )
                return handled;
            }catch(Exception e){
                e.printStackTrace();
                Sent = handled;
            }
        }//end if...

        return Sent;
    }//end sendFormData()..

    private long setJobNumberInOutMsg(){
        long toReturn = -1;

        JobState currJob = mParent.getCurrentJob();

        if( (currJob != null) && (currJob.Job.JobNumberAppended) ) {
            toReturn = currJob.Job.JobNumber;
        }//end if( (currJob != null) && (currJob.Job.JobNumberAppended) ) ...
        return toReturn;
    }//end setJobNumberInOutMsg()...




    Com ( web context, Messenger outSvc ) {
        mParent  = context;
        mService = outSvc;
        context.runOnUiThread( mTimedOut );

        confirm = new AlertDialog.Builder(mParent)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("")
            .setMessage("")
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if( Id.equalsIgnoreCase("book"))
                    {
                        sendBook( Val );
                    }
                    else if( Id.equalsIgnoreCase("cbook"))
                    {
                        Request( Id, Val, "" );
                    }
                    else if( Id.equalsIgnoreCase("xdscbook"))
                    {
                        Request( Id, Val, "" );
                    }
                    else if( Id.equalsIgnoreCase("dbook"))
                    {
                        Request( Id, Val, "" );
                    }
                    else if( Id.equalsIgnoreCase("ext_request") )
                    {
                        ExtRequest( Val );
                    }
                    else if( Id.equalsIgnoreCase("reset") ){
                        if( mParent.isConnected() ){
                            sendSystemEvent( EVNT_SYSTEM2 | 0x0003 );
                        }else{
                            mParent.Reset(false);
                        }//end else.
                    }
                    else if( Id.equalsIgnoreCase("registration") ){
                        // Nothing to send for registration.
                    }
                    else if( Id.equalsIgnoreCase("runline:extend") ){
                        if( (mParent.p != null) && (mParent.p.taxilinq != null) ){
                            mParent.p.taxilinq.send( mParent.p.taxilinq.request( 4, 16L ) );
                        }//end if...
                    }//end else.
                    else
                    {
                        Request( Id, Val, "" );
                    }
                    mHandler.removeCallbacks( mTimedOut );
                }

            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if( Id.equalsIgnoreCase("runline:extend") && mParent.set.isEnabled( 536870912L ) ){
                        if( mParent.isConnected() ){
                            sendBook( CODE_LOGOFF );
                        }else{
                            mParent.logoff();
                        }//end else.
                    }//end if.
                    mHandler.removeCallbacks( mTimedOut );
                }
            }).create();
    }

    private int ConvertStrToInt( String val, int defaultVal )
    {
        int retVal = defaultVal;
        try {
            retVal = Integer.parseInt(val);
        } catch(NumberFormatException ex) {
            // Keep the default value.
        }
        return retVal;
    }

    public void Init(String HostName1, String Port1, String HostName2, String Port2,
                     String HostName3, String Port3, String HostName4, String Port4,
                     String VIO, String SN, String Alias, String Fleet, String Company,
                     long Flags, int iWaitForACKTime, int iMaxRetransmits,
                     int iWaitForRespTime, int iPingMaxRetransmits
    ) {
        try {
            int iVIO = Integer.parseInt(VIO);
            CntInf.VehicleId = iVIO;
            // Send the Name and port to the service
            Host     = HostName1;
            CntInf.HostName[0] = HostName1;
            CntInf.HostPort[0] = ConvertStrToInt(Port1, 0);
            CntInf.HostName[1] = HostName2;
            CntInf.HostPort[1] = ConvertStrToInt(Port2, CntInf.HostPort[0]);
            CntInf.HostName[2] = HostName3;
            CntInf.HostPort[2] = ConvertStrToInt(Port3, CntInf.HostPort[0]);
            CntInf.HostName[3] = HostName4;
            CntInf.HostPort[3] = ConvertStrToInt(Port4, CntInf.HostPort[0]);
            CntInf.SN          = SN;
            CntInf.Alias       = Alias;
            CntInf.Company     = Company;
            CntInf.Fleet       = Fleet;
            CntInf.Flags       = Flags;

            CntInf.iWaitForACKTime = iWaitForACKTime;
            CntInf.iMaxRetransmits = iMaxRetransmits;
            CntInf.PingCfg.iWaitForRespTime = iWaitForRespTime;
            CntInf.PingCfg.iMaxRetransmits  = iPingMaxRetransmits;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_COMMS_CONFIGURE, CntInf );
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }//end Init()...

    public void setTerminalConfigInComms() {
        try {
            if( mParent.st.now.lastTerminalConfig == null ){
                mParent.st.restoreTerminalConfig();
            }//end if...

            if( mParent.st.now.lastTerminalConfig != null ) {
                AppPacket msgOut = new AppPacket();
                msgOut.PacketType = inTerminalConfig.PacketType;
                msgOut.Obj = mParent.st.now.lastTerminalConfig;
                Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_INBOUND_MSG, msgOut);
                mService.send(msg);

                mParent.setGPSAccuracy();
            }//end if( mParent.st.now.lastTerminalConfig != null )...
            else{
                mParent.Rec.log("setTerminalConfigInComms", "No Terminal Config Sending PowerUp");
                sendPowerUp();
            }//end else.
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }//end setTerminalConfigInComms()...

    public void Connect() {
        try {
            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_COMMS_CONNECT);
            mService.send(msg);
        }catch (RemoteException e) {
        }
    }//end Connect()...

    public void Disconnect( ) {
        try {
            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_COMMS_DISCONNECT );
            mService.send(msg);
        }
        catch (RemoteException e) {
        }
    }//end Disconnect()...

    private boolean checkPIN(String sPIN){
        boolean valid = true;
        DriverIDCard currDriver = mParent.st.profile.card;

        if( currDriver.epin.length() > 0 ){
            valid = currDriver.Valid(sPIN);
        }//end if...
        return valid;
    }//end checkPIN()...

    public void sendForm(String xml)
    {
        sendForm(xml,false);
    }

    public void sendForm(String xml, boolean storAndForward)
    {
        try {
            TransReqInfo transInfo = new TransReqInfo();
            Boolean taxSet = false;
            Boolean extrasSet = false;


            JobState currJob = mParent.getCurrentJob();
            if (mParent.st.transactions.get() != null)
                transInfo.bNoTrip = mParent.st.transactions.get().NoTrip;

            Xml.parse(xml, new FormXMLHandler());
            outFormData outForm = FormXMLHandler.Form;
            outForm.EncryptionKeyVersion = 0;
            outForm.EncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
            outForm.DefaultEncryptFields = true;     //ALWAYS Encrypt

            if( currJob != null ) {
                transInfo.JobIdInternal = "" + currJob.Number;
                transInfo.JobId = "" +
                        (((currJob.Job != null) && (currJob.Job.JobNumber != 0) ) ? String.valueOf(currJob.Job.JobNumber) : "");
                currJob.Items.clear();
            }//end if( currJob != null ) ...
            else{
                Time currTime = new Time();
                currTime.setToNow();
                transInfo.JobId = "";
                transInfo.JobIdInternal = "" + (currTime.toMillis(false) / 1000);
            }//end else.
            transInfo.ShiftUUid = mParent.st.getShiftUUid();
            transInfo.Terminal = mParent.set.getVehicleID();
            transInfo.User     = mParent.st.getDriverName();
            transInfo.DriverId = mParent.st.getDriverID();
            transInfo.PreAuthCode = "*";

            if( outForm.FormNumber == FormConfig.ID_AMOUNT_REPORT_FORM )
            {
                String Num = outForm.FieldRecords.get(0).FieldData;
                int SimIdx = Num.indexOf('.',0);
                if( SimIdx > 0 )
                {
                    String Start  = Num.substring(0, SimIdx);
                    String Finish = Num.substring(SimIdx + 1);
                    outForm.FieldRecords.get(0).FieldData = Start + Finish;
                }//end if...
                mParent.Rec.log("Comm", "Sending Code message:" + outForm.FieldRecords.get(0).FieldData);
                Request("code", outForm.FieldRecords.get(0).FieldData, "");
                mParent.st.setWaiting( Status.WAITNG_RESPONSE, mParent.set.getTimeout("authorize", 60) );

                if( currJob != null ){
                    transInfo.Fare = Integer.parseInt("0" + outForm.FieldRecords.get(0).FieldData);
                    currJob.Amount = transInfo.Fare;
                    Item item = new Item();
                    item.Fill = FormField.FILL_FARE_AMOUNT;
                    item.Type = FormField.TYPE_COST;
                    item.Description = "Fare";
                    item.Value       = outForm.FieldRecords.get(0).FieldData;
                    currJob.Items.add(item);
                }//end if( currJob != null )
            }else
                if( outForm.FormNumber == FormConfig.ID_FLAT_RATE_FORM )
            {
                String Num = outForm.FieldRecords.get(0).FieldData;
                int SimIdx = Num.indexOf('.',0);
                if( SimIdx > 0 )
                {
                    String Start  = Num.substring(0, SimIdx);
                    String Finish = Num.substring(SimIdx + 1);
                    outForm.FieldRecords.get(0).FieldData = Start + Finish;
                }//end if...
                if( currJob != null ){
                    transInfo.Fare = Integer.parseInt("0" + outForm.FieldRecords.get(0).FieldData);
                    currJob.Amount = transInfo.Fare;
                    Item item = new Item();
                    item.Fill = FormField.FILL_FARE_AMOUNT;
                    item.Type = FormField.TYPE_COST;
                    item.Description = "Fare";
                    item.Value       = outForm.FieldRecords.get(0).FieldData;
                    currJob.Items.add(item);

                    if( currJob.DropOff.TimeStamp == 0 ) {
                        mParent.Rec.log("SendForm", "Sending Meter Off with Amount:" + transInfo.Fare);
                        Log.d("SendForm", "Sending Meter Off with Amount:" + transInfo.Fare);
                        sendMeterOff(0, transInfo.Fare);
                    }
                }//end if( currJob != null )
            }else {
                FormConfig Config = mParent.forms.getFormById( outForm.FormNumber );


                if( Config != null )
                {
                    boolean BINBlocked = false;

                    if( (mParent.p != null) &&
                        ( (Config.Type == FormConfig.TYPE_CREDIT_CARD ) ||
                          (Config.Type == FormConfig.TYPE_CREDIT_CARD_PREAUTH) ||
                          (Config.Type == FormConfig.TYPE_POS_CREDIT) ||
                          (Config.Type == FormConfig.TYPE_DRIVER_ID ) ||
                          (Config.Type == FormConfig.TYPE_CARD_BAL_REQ) )
                      ){
                        CmiInterface.SwipeData swipe = mParent.p.getSwipe();
                        if( (swipe != null) && (swipe.track2Valid) ){
                            transInfo.Track2Data(swipe.track2Data);
                            if( swipe.swipeType != CmiInterface.SWIPE_TYPE_RFID ){
                                transInfo.CardReaderMethod = TransReqInfo.CARD_READER_SWIPE;
                            }else{
                                transInfo.CardReaderMethod = TransReqInfo.CARD_READER_TAP;
                            }//end else.
                        }
                        mParent.p.clearSwipe(true);
                    }//end if( (mParent.p != null) && ...

                    if (Config.Type == FormConfig.TYPE_POS_PREAUTH){
                        transInfo.iTransSubType = TransReqInfo.TRANS_SUB_TYPE_PRE_AUTH;
                    }//end if( Config.Type == 18 )

                    if( currJob != null ) {
                        currJob.ClearExtraAmounts();
                    }//end if( currJob != null )...
                    if( Config.Type == FormConfig.TYPE_DRIVER_ID )
                    {
                        int pinFldIdx = -1;

                        //Let's get the position of the non EPIN data.
                        if( outForm.FieldRecords.size() > Config.Fields.size() ){
                            pinFldIdx = outForm.FieldRecords.size() - Config.Fields.size();
                        }//end if( outForm.FieldRecords.size() > Config.Fields.size() )...

                        if( (pinFldIdx > 1) || ((pinFldIdx > 0) && !mParent.set.isEnabled(1073741824L)) ){
                            mParent.Rec.log("DriveLinQ", "Check Pin");
                            if( !checkPIN(outForm.FieldRecords.get(outForm.FieldRecords.size() - pinFldIdx).FieldData) ){
                                mParent.showInternalMessage(mParent.string(R.string.MSG_INVALID_PIN), 5, 5);
                                return;
                            }//end if( !checkPIN(...) ){
                        }
                    }//end if( Config.Type == 6 ).
                    for( int x = 0 ; x < Config.Fields.size() ; x++ )
                    {
                        outForm.FieldRecords.get(x).FieldNumber   = x;
                        outForm.FieldRecords.get(x).FieldDataType = (char) Config.Fields.get(x).Type;
                        outForm.FieldRecords.get(x).FieldFillType = (char) Config.Fields.get(x).Fill;
                        if( Config.Fields.get(x).Fill == FormField.FILL_DRIVER_ID_PIN ) {
                            mParent.Rec.log("DriveLinQ", "Check Pin");
                            if( !checkPIN( outForm.FieldRecords.get(x).FieldData ) ){
                                mParent.showInternalMessage( mParent.string(R.string.MSG_INVALID_PIN), 5, 5 );
                                return;
                            }//end if( !checkPIN(outForm.FieldRecords.get(x).FieldData) ){
                        }
                        if( Config.Fields.get(x).Fill == FormField.FILL_CARD_SWIPED_FLAG )
                        {
                            transInfo.CardReaderMethod = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                        }
                        if( Config.Fields.get(x).Fill == FormField.FILL_NUM_PASSENGERS && mParent.st.fares.onJob() )
                        {
                            mParent.st.fares.currJob.Report.Passengers = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                        }//end if...
                        if( Config.Fields.get(x).Fill == FormField.FILL_ODOMETER ) //Odometer
                        {
                            if( outForm.FieldRecords.get(x).FieldData.length() > 0 )
                            {
                                mParent.setVehOdometer( outForm.FieldRecords.get(x).FieldData + "000" );
                            }//end if( outForm.FieldRecords.get(x).FieldData.length() > 0 ) ...
                        }//end if( Config.Fields.get(x).Fill == 18 )...
                        if( Config.Fields.get(x).Type == FormField.TYPE_COST )
                        {
                            String Num = outForm.FieldRecords.get(x).FieldData;
                            int SimIdx = Num.indexOf('.',0);
                            if( SimIdx > 0 )
                            {
                                String Start  = Num.substring(0, SimIdx);
                                String Finish = Num.substring(SimIdx + 1);
                                outForm.FieldRecords.get(x).FieldData = Start + Finish;
                            }//end if...
                            switch( Config.Fields.get(x).Fill )
                            {
                                case FormField.FILL_FARE_AMOUNT:
                                    transInfo.Fare = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    break;
                                case FormField.FILL_TIP_AMOUNT:
                                    transInfo.Tip = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    break;
                                case FormField.FILL_TOTAL_AMOUNT:
                                    break;
                                case FormField.FILL_TOLLS:
                                    transInfo.Tolls = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    break;
                                case FormField.FILL_EXTRAS_AMOUNT:
                                    transInfo.Extras = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    extrasSet = true;
                                    break;
                                case FormField.FILL_TAX_AMOUNT:
                                    transInfo.Tax = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    taxSet = true;
                                    break;
                                case FormField.FILL_FEE:
                                    transInfo.Fee = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    break;
                                case FormField.FILL_DISCOUNT:
                                    transInfo.Discount = Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    break;
                                default:
                                    transInfo.Charges += Integer.parseInt("0" + outForm.FieldRecords.get(x).FieldData);
                                    break;
                            }//end switch( Config.Fields.get(x).Fill )...
                        }//end if( Config.Fields.get(x).Type == 3 ) ...
                        if( currJob != null )
                        {
                            Item item = new Item();
                            item.Fill        = Config.Fields.get(x).Fill;
                            item.Type        = Config.Fields.get(x).Type;
                            item.Description = Config.Fields.get(x).Title;
                            item.Value       = outForm.FieldRecords.get(x).FieldData;
                            currJob.Items.add( item );
                        }
                        outForm.FieldRecords.get(x).FieldLen = (char) outForm.FieldRecords.get(x).FieldData.length();
                        if( Config.Fields.get(x).Fill == FormField.FILL_DRIVER_ID_DRIVER_NUM ){
                            mParent.st.LogoffRequested(false);
                            mParent.st.Loginning(true);
                            mParent.st.now.NewDriverID = outForm.FieldRecords.get(x).FieldData;
                            mParent.set.setDriverID(outForm.FieldRecords.get(x).FieldData);
                        }
                        else if( Config.Fields.get(x).Fill == FormField.FILL_DRIVER_ID_PIN ){
                            mParent.st.now.NewDriverPIN = outForm.FieldRecords.get(x).FieldData;
                            mParent.set.setPIN(outForm.FieldRecords.get(x).FieldData);
                        }
                        else if( Config.Fields.get(x).Fill == FormField.FILL_CC_TRACK2_ACC_NUM ){
                            transInfo.CardNumber = outForm.FieldRecords.get(x).FieldData;
                            if( (transInfo.CardNumber.length() > 0) && (transInfo.Track2Data().length() == 0) ){
                                transInfo.CardReaderMethod = TransReqInfo.CARD_READER_MANUAL;
                            }//end if: no swipe, the card is keyed.
                            BINBlocked =  mParent.pay.BINRangeBlocked( transInfo.CardNumber );
                            if( !BINBlocked ){
                                BINBlocked =  mParent.pay2.BINRangeBlocked( transInfo.CardNumber );
                            }//end if( !BINBlocked ).
                        }//end else if( Config.Fields.get(x).Fill == 1 ) ...
                        else if( Config.Fields.get(x).Fill == FormField.FILL_CC_TRACK2_EXP_DATE ) {
                            transInfo.Expiry = outForm.FieldRecords.get(x).FieldData;
                        }
                        else if( Config.Fields.get(x).Fill == FormField.FILL_CCARD_CCV2 ) {
                            transInfo.CVV = outForm.FieldRecords.get(x).FieldData;
                        }
                        else if( Config.Fields.get(x).Fill == FormField.FILL_ACCOUNT_NUM ) {
                            transInfo.Account = outForm.FieldRecords.get(x).FieldData;
                        }
                        else if( Config.Fields.get(x).Fill == FormField.FILL_CARD_AUTH_NUMBER ) {
                            transInfo.PreAuthCode = outForm.FieldRecords.get(x).FieldData;
                        }
                        else if( Config.Fields.get(x).Fill == FormField.FILL_EMAIL ) {
                            if( currJob != null ){
                                currJob.eMail = outForm.FieldRecords.get(x).FieldData;
                            }//end if( currJob != null ) ...
                        }//end else if( Config.Fields.get(x).Fill == 57 )...
                    }//end for( int x = 0 ; ...


                    if(  (BINBlocked) ){
                        if( (mParent.p != null) && (mParent.p.taxilinq != null) && (mParent.passenger.current != 1) ){
                            mParent.p.taxilinq.send(mParent.p.taxilinq.request(6, 64L, mParent.passenger.rejected(mParent.string(R.string.NOTE_POS_BIN_BLOCKED))) );
                            mParent.js.showToast(String.format(mParent.getResources().getString(R.string.NOTE_POS_BIN_BLOCKED)));
                        }else{
                            mParent.forceInternalMessage( mParent.string(R.string.NOTE_POS_BIN_BLOCKED) );
                        }//end else.
                    }//end if( (BINBlocked) )...
                    else{
                            if(     (Config.Type == FormConfig.TYPE_CREDIT_CARD) ||
                                    (Config.Type == FormConfig.TYPE_CREDIT_CARD_AUTH) ||
                                    (Config.Type == FormConfig.TYPE_TAXI_TAB) ||
                                    (Config.Type == FormConfig.TYPE_ACCOUNT) ||
                                    (Config.Type == FormConfig.TYPE_CASH) ||
                                    (Config.Type == FormConfig.TYPE_BANK_CARD) ||
                                    (Config.Type == FormConfig.TYPE_CREDIT_CARD_PREAUTH) ||
                                    (Config.Type == FormConfig.TYPE_POS_CREDIT) ||
                                    (Config.Type == FormConfig.TYPE_POS_PREAUTH) ||
                                    (Config.Type == FormConfig.TYPE_CC_COMPLETE) ||
                                    (Config.Type == FormConfig.TYPE_DC_COMPLETE) ||
                                    (Config.Type == FormConfig.TYPE_POS_REFUND) ||
                                    (Config.Type == FormConfig.TYPE_VOUCHER) ||
                                    (Config.Type == FormConfig.TYPE_TPO1) ||
                                    (Config.Type == FormConfig.TYPE_HMO1)
                                )
                            {
                                if( (currJob != null) ){
                                    currJob.Amount = transInfo.Fare;
                                    currJob.Fee = transInfo.Fee;
                                    currJob.Surcharge = transInfo.Surcharge;
                                    currJob.Tax = transInfo.Tax;
                                    currJob.Tolls = transInfo.Tolls;
                                    currJob.Tip = transInfo.Tip;
                                    currJob.Surcharge = transInfo.Surcharge;
                                    //If the trip distance based charges are entered, do not modify them.
                                    if( (currJob.TripCharges.MtrTotal() > 0) && !mParent.set.isEnabled2(8L)){
                                        if( (currJob.TripCharges.Extras() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_EXTRAS) ) {
                                            currJob.TripCharges.Extras( transInfo.Extras );
                                        }//end if...
                                        if( (currJob.TripCharges.Tax() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_TAX) ) {
                                            currJob.TripCharges.Tax( transInfo.Tax );
                                        }//end if...
                                        if( (currJob.TripCharges.Surcharge() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_SURCHARGE) ) {
                                            currJob.TripCharges.Surcharge( transInfo.Surcharge );
                                        }//end if...
                                    }//end if...
                                    else{
                                        currJob.TripCharges.FormDataMtrAmounts(transInfo.Fare, transInfo.Extras, transInfo.Tax, transInfo.Surcharge);
                                    }//end else.
                                    if( (currJob.TripCharges.Fee() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_FEE) ) {
                                        currJob.TripCharges.Fee( transInfo.Fee );
                                        currJob.TripCharges.ClearLock(AmountData.FLD_LOCKED_FEE);
                                    }//end if...
                                    if( (currJob.TripCharges.Tolls() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_TOLLS) ) {
                                        currJob.TripCharges.Tolls( transInfo.Tolls );
                                        currJob.TripCharges.ClearLock(AmountData.FLD_LOCKED_TOLLS);
                                    }//end if...
                                    if( (currJob.TripCharges.Discount() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_DISCOUNT) ) {
                                        currJob.TripCharges.Discount( transInfo.Discount );
                                        currJob.TripCharges.ClearLock(AmountData.FLD_LOCKED_DISCOUNT);
                                    }//end if...
                                    if( (currJob.TripCharges.Charges() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_CHARGES) ) {
                                        currJob.TripCharges.Charges( transInfo.Charges );
                                        currJob.TripCharges.ClearLock(AmountData.FLD_LOCKED_CHARGES);
                                    }//end if...

                                    Log.d("SendForm", "Job TripCharges Tax:" + currJob.TripCharges.Tax() + " POSReq:" + transInfo.Tax);
                                    if( (currJob.TripCharges.Tax() <= 0) || !currJob.TripCharges.AmountLocked(AmountData.FLD_LOCKED_TAX) ) {
                                        Log.d("SendForm", "Set Job TripCharges Tax:" + transInfo.Tax);
                                        currJob.TripCharges.Tax(transInfo.Tax);
                                        currJob.TripCharges.ClearLock(AmountData.FLD_LOCKED_TAX);
                                    }//end if...

                                    Log.d("SendForm", "Job Amounts: " +
                                            "Amount:" + currJob.Amount + " Fee:" + currJob.Fee + " " +
                                            "Surcharge:" + currJob.Surcharge + " Tax:" + currJob.Tax +
                                            " Tolls:" + currJob.Tolls + " Tip:" + currJob.Tip
                                    );

                                    if( transInfo.Fare > currJob.TripCharges.Fare() ) {
                                        if( (transInfo.Tax <= 0 ) && !taxSet ) {
                                            transInfo.Tax = currJob.TripCharges.Tax();
                                            transInfo.Fare -= transInfo.Tax;
                                            Log.d("SendForm", "Set POSReq Tax:" + transInfo.Tax);
                                        }
                                        if( (transInfo.Extras <= 0 ) && !extrasSet ) {
                                            transInfo.Extras = currJob.TripCharges.Extras();
                                            transInfo.Fare -= transInfo.Extras;
                                            Log.d("SendForm", "Set POSReq Extras:" + transInfo.Extras);
                                        }
                                    }//end if...
                                }//end if( currJob != null )...
                            }//end if( (Config.Type == 3) ||...
                        if( currJob != null ){
                            currJob.Amount = transInfo.Fare;
                            currJob.Fee = transInfo.Fee;
                            currJob.Surcharge = transInfo.Surcharge;
                            currJob.Tax = transInfo.Tax;
                            currJob.Tolls = transInfo.Tolls;
                            currJob.Tip = transInfo.Tip;
                            currJob.Surcharge = transInfo.Surcharge;
                        }//end if( currJob != null ){
                        else{
                            if( (Config.Type == FormConfig.TYPE_CREDIT_CARD) && (mParent.st.transactions.standAlone == null) ){
                                mParent.st.transactions.startStandAlone();
                            }//end if( mParent.st.transactions.standAlone == null )...
                            if( mParent.st.transactions.standAlone != null ){
                                mParent.st.transactions.standAlone.Fare = transInfo.Fare;
                                mParent.st.transactions.standAlone.Fee  = transInfo.Fee;
                                mParent.st.transactions.standAlone.Tax  = transInfo.Tax;
                                mParent.st.transactions.standAlone.Tolls = transInfo.Tolls;
                                mParent.st.transactions.standAlone.Tip = transInfo.Tip;
                                mParent.st.transactions.standAlone.Surcharge = transInfo.Surcharge;
                            }//end if( mParent.st.transactions.standAlone != null )...
                        }//end else.
                        if( (Config.Fields.size() != outForm.FieldRecords.size()) && (Config.Type == FormConfig.TYPE_DRIVER_ID) ){
                            if( outForm.FieldRecords.get( Config.Fields.size()  ) != null ){
                                if( outForm.FieldRecords.get( Config.Fields.size()  ).FieldData.contains("on") ){
                                    mParent.st.now.keep = true;
                                    mParent.set.setKeepCredentials( true );
                                }else{
                                    mParent.st.now.keep = false;
                                    mParent.set.setKeepCredentials( false );
                                }
                                mParent.st.Save();

                                outForm.FieldRecords.remove( Config.Fields.size() );
                            }//end if...
                        }//end if
                        if( currJob != null ){
                            Log.d("SendForm", "Job Amounts: " +
                                    "Amount:" + currJob.Amount + " Fee:" + currJob.Fee + " " +
                                    "Surcharge:" + currJob.Surcharge + " Tax:" + currJob.Tax +
                                    " Tolls:" + currJob.Tolls + " Tip:" + currJob.Tip
                            );
                        }//end if( currJob != null ){

                        sendFormData( Config, currJob, transInfo, outForm , storAndForward);
                    }//end else...
                }//end if...
            }//end else.
        }//end try...
        catch (SAXException e)
        {
            e.printStackTrace();
        }
    }//end sendForm()

    public void sendPowerUp() {
        try {

            TimeZone tz = Calendar.getInstance().getTimeZone();
            PackageInfo pi;
            String sver = "1A0";
            try {
                pi = mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0);
                if( pi.versionCode > 23000000 ) {
                    sver = pi.versionName + " " + pi.versionCode;
                }else {
                    sver = pi.versionName + (mParent.MyCRC == 0 ? "" : (" " + mParent.MyCRC));
                }
                if( mParent.p != null && (mParent.p.taxilinq != null) && (mParent.p.taxilinq.Type != 0) &&
                        (mParent.set.getTaxiLinQVersion().length() > 0) ){
                    String taxiver[] = mParent.set.getTaxiLinQVersion().split("-");
                    if( taxiver.length > 2 ){
                        sver += (" "+ taxiver[1]);
                    }//end if( taxiver.length > 2 )...
                }else if( (mParent.curb != null) && (mParent.curb.Device.length() > 0) ) {
                    sver += " CURB";
                }//end else if...
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mParent.st.MDTInfo.MDTVer = sver;
            mParent.st.MDTInfo.TimeZone = tz.getID();

            char mt;
            outMdtConfiguration sysConfig = new outMdtConfiguration();

            sysConfig.PowerUpReceived = (mParent.st.now.lastTerminalConfig != null);
            mParent.Rec.log("Comm", "PowerUp: "+sver+", Restored:" + sysConfig.PowerUpReceived );

            sysConfig.AppVerShort = sver;
            sysConfig.ExtSoftVerAppended = true;
            sysConfig.ExtSoftVer          = sver;
            if (mParent.p != null) {
                switch (mParent.p.MeterType) {
                    case CMI.METER_TYPE_CENTRODYNE_S620:
                    case CMI.METER_TYPE_CENTRODYNE_S700:
                    case CMI.METER_TYPE_CENTRODYNE_S610:
                        mt = outMdtConfiguration.CENTRODYNE_METER;
                        break;
                    case CMI.METER_TYPE_PULSAR_2030R:
                        mt = outMdtConfiguration.PULSAR_METER;
                        break;
                    case CMI.METER_TYPE_CYGNUS_MR400:
                    case CMI.METER_TYPE_CYGNUS_MR500:
                    case CMI.METER_TYPE_CYGNUS_MR400_RS232:
                        mt = outMdtConfiguration.CYGNUS_METER;
                        break;
                    case CMI.METER_TYPE_TAXSIM:
                    case CMI.METER_TYPE_TAXSIM_RS232:
                        mt = outMdtConfiguration.TAXSIM_METER;
                        break;
                    case CMI.METER_TYPE_RECORD:
                        mt = outMdtConfiguration.RECORD_METER;
                        break;
                    case CMI.METER_TYPE_VERIFONE_TAXITRONIC:
                        mt = outMdtConfiguration.TAXITRONIC_METER;
                        break;
                    default:
                        mt = outMdtConfiguration.NO_METER;
                        break;
                }//end switch( p.MeterType )...
            }//end if( p != null ).
            else {
                mt = outMdtConfiguration.NO_METER;
            }//end else.
            sysConfig.MeterType = mt;
            mParent.st.MDTInfo.MeterType = mt;

            sysConfig.FormRecordCount = mParent.forms.getFormCount();
            mParent.st.MDTInfo.FormRecordCount = sysConfig.FormRecordCount;

            sysConfig.UniFormVerCrc = true;
            sysConfig.FormRecordCrc = mParent.forms.getFormCrc();
            mParent.st.MDTInfo.FormRecordCrc = String.valueOf(sysConfig.FormRecordCrc);

            sysConfig.OsVersionAppended = true;
            sysConfig.OsVersion = "Android "+Build.VERSION.RELEASE;
            mParent.st.MDTInfo.OSVer = sysConfig.OsVersion;

            if (mParent.set.getTaxiLinQVersion().length() > 0) {
                sysConfig.TaxiLinQInfoAppended = true;
                sysConfig.TaxiLinQInfo = mParent.set.getTaxiLinQVersion();
            }//end if (mParent.set.getTaxiLinQVersion().length() > 0)...
            mParent.st.MDTInfo.TaxiLinQVer = mParent.set.getTaxiLinQVersion();
            mParent.st.MDTInfo.UUID = mParent.fireBaseRegId;

            if( mParent.set.isEnabled4(4L) )
            {
                sysConfig.SplitPaymentEnabled = true;
            }//end if...

            if( mParent.set.isEnabled5( 1L ) ){
                sysConfig.ARROEnabled = true;
            }else {
                sysConfig.ARROEnabled = false;
            }

            if( mParent.set.getPIMHost().length() > 0 ){
                sysConfig.NGPConnected = true;
            }else {
                sysConfig.NGPConnected = false;
            }

            if( isPowerUpSent ){
                mParent.Rec.log("Comm", "Power Up has already been sent. Ignore");
                return;
            }//end if...

            if( !mParent.isConnected() ){
                Connect();
            }//end if...

            AppPacket msgOut = new AppPacket();

            msgOut.PacketType  = outMdtConfiguration.PacketType;
            msgOut.AppModCount = MsgModCnt++;
            msgOut.JobNumber   = setJobNumberInOutMsg();
            msgOut.Obj         = sysConfig;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
            isPowerUpSent = true;

            if( !mParent.st.MDTInfoSent ) {
                mParent.Rec.log("Comm", "Sending MDTInfo...");
                String modemIMEI = mParent.set.getIMEI();
                if ((modemIMEI != null) && (modemIMEI.length() > 0))
                    mParent.st.MDTInfo.ModemIMEI = modemIMEI;
                sendMDTInfo();
            }//end if( !mParent.st.MDTInfoSent )...
        } catch (RemoteException e) {
        }
    }//end sendPowerUp()...

    public int  Request(String id, String Val, String Confirm) {
        return Request( id, Val, Confirm, false );
    }//end Request()...

    public int  Request(String id, String Val, String Confirm, boolean bNoConfirm) {
        try {
            mParent.Rec.log("Comm", "Request: " + id + ", Value: '" + Val + "', Confirm: '" + Confirm + "'");

            if( !mParent.IsCloseEnough( id,Val ) ){
                mParent.js.showToast(String.format(mParent.getResources().getString(R.string.NOT_CLOSE_ENOUGH)));
                return 0;
            }//end if...

            if (id.equalsIgnoreCase("book") ){
                int iVal = 0;
                if( Val.length() > 0 ) {
                    iVal = Integer.parseInt(Val);
                }//end if( Val.length() > 0 )...
                if( Confirm.length() > 0 )
                {
                    switch( iVal ){
                        case 998:
                            Confirm( id, mParent.getResources().getString( R.string.CONFIRM ), mParent.getResources().getString(R.string.RETURN_TO_CAR), Val );
                            break;
                        case 999:
                            Confirm( id, mParent.getResources().getString( R.string.CONFIRM ), mParent.getResources().getString(R.string.OUT_OF_CAR), Val );
                            break;
                        case INT_CODE_LOGOFF:
                            Confirm( id, mParent.getResources().getString( R.string.CONFIRM ), mParent.getResources().getString(R.string.SIGN_OFF), Val );
                            break;
                        default:
                        {
                            long nextOffer = mParent.st.now.Events.checkBook(  mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.Book );
                            if( nextOffer > 0 ){
                                mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), nextOffer / 1000));
                                return 0;
                            }//end if...

                            if( Confirm.length() > 0 ) {
                                String zoneInfo = Val;
                                if( mParent.set.isEnabled( 16L ) &&
                                        (mParent.zones != null) && (mParent.zones.City != null) ){
                                    for( int z = 0 ; z < mParent.zones.count ; z++ ){
                                        CityGridItem pZone = mParent.zones.City.Items.get(z);
                                        if( pZone.ID == Integer.parseInt( Val ) ){
                                            if( (pZone.Alias.length() > 0) || (pZone.Description != null && pZone.Description.length() > 0) ) {
                                                zoneInfo = pZone.Alias + " " + (pZone.Description != null ? pZone.Description : "");
                                            }
                                            break;
                                        }//end if( pZone.ID == Integer.parseInt( Val ) )...
                                    }//end for( int z = 0 ; z < mParent.zones.count ; z++ ){
                                }//end if...
                                Confirm( id, mParent.getResources().getString( R.string.CONFIRM ), String.format(mParent.getResources().getString(R.string.BOOK_TO), zoneInfo), Val );
                            }else {
                                sendBook(Val);
                            }
                        }
                        break;
                    }//end switch( iVal )...
                }else {
                    sendBook(Val);
                }
                return 1;
            }//end if (id.equalsIgnoreCase("book") )...
            if( id.equalsIgnoreCase("voice"))
            {
                sendVoiceRequest( Val );
                return 1;
            }
            if (id.equalsIgnoreCase("meter") ){
                Meter( Val );
                return 1;
            }//end if (id.equalsIgnoreCase("meter") )...

            String confirmMsg = Confirm;
            boolean withValue = false;
            if( (id.equalsIgnoreCase("cbook")) || (id.equalsIgnoreCase("xdscbook")) ) {
                long nextCbook = mParent.st.now.Events.checkCbook( mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.Cbook );
                if( nextCbook > 0 ){
                    mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), nextCbook / 1000));
                    return 0;
                }//end if...

                if( (Confirm.length() > 0) && mParent.set.isEnabled( 16L ) &&
                        (mParent.zones != null) && (mParent.zones.City != null) )
                {
                    for( int z = 0 ; z < mParent.zones.count ; z++ ){
                        CityGridItem pZone = mParent.zones.City.Items.get(z);
                        if( pZone.ID == Integer.parseInt( Val ) ){
                            String zoneInfo = "";
                            if( (pZone.Alias.length() > 0) || (pZone.Description != null && pZone.Description.length() > 0) ) {
                                zoneInfo = pZone.Alias + " " + (pZone.Description != null ? pZone.Description : "");
                            }else{
                                zoneInfo = Val;
                            }//end else.
                            confirmMsg = String.format(mParent.getResources().getString(R.string.CBOOK_TO), zoneInfo);
                            break;
                        }//end if( pZone.ID == Integer.parseInt( Val ) )...
                    }//end for( int z = 0 ; z < mParent.zones.count ; z++ ){
                }//end if...
            }//end if( (id.equalsIgnoreCase("cbook")) || (id.equalsIgnoreCase("xdscbook")) ) {
            else if( id.equalsIgnoreCase("dbook") ){
                if( (Confirm.length() > 0) && mParent.set.isEnabled( 16L ) &&
                        (mParent.zones != null) && (mParent.zones.City != null) )
                {
                    for( int z = 0 ; z < mParent.zones.count ; z++ ){
                        CityGridItem pZone = mParent.zones.City.Items.get(z);
                        if( pZone.ID == Integer.parseInt( Val ) ){
                            String zoneInfo = "";
                            if( (pZone.Alias.length() > 0) || (pZone.Description != null && pZone.Description.length() > 0) ) {
                                zoneInfo = pZone.Alias + " " + (pZone.Description != null ? pZone.Description : "");
                            }else{
                                zoneInfo = Val;
                            }//end else.
                            confirmMsg = String.format(mParent.getResources().getString(R.string.DBOOK_TO), zoneInfo);
                            withValue = true;
                            break;
                        }//end if( pZone.ID == Integer.parseInt( Val ) )...
                    }//end for( int z = 0 ; z < mParent.zones.count ; z++ ){
                }//end if...
            }//end else if( id.equalsIgnoreCase("dbook") ) {

            if( confirmMsg.length() > 0 ) {
                Confirm( id, mParent.getResources().getString( R.string.CONFIRM ), confirmMsg, Val, withValue );
                return 1;
            }
            if(id.equalsIgnoreCase("quickmeter")){
                Request( "code", "0", "");
                Request( "code", "1", "");
            }
            if(id.equalsIgnoreCase("ext_request")){
                ExtRequest( Val );
                return 1;
            }//end if(id.equalsIgnoreCase("ext_request"))...
            if(id.equalsIgnoreCase("voice"))
            {
                sendVoiceRequest( Val );
                return 1;
            }
            if(id.equalsIgnoreCase("bid"))
            {
                sendBidResponse( Val );
                return 1;
            }

            outGeneralRequest ReqMsg = new outGeneralRequest();
            AppPacket msgOut = new AppPacket();

            int iVal = 0;
            try {
                if( (Val != null) && (Val.length() > 0) ){
                    iVal = Integer.parseInt(Val);
                }//end if( ( Val != null ) &&  Val.length() > 0 ) ..
            }catch(Exception e){
                mParent.Rec.log("DriveLinQ.Com", "Error in parsing Request value"+Val);
                iVal = 0;
            }
            ReqMsg.Data = iVal;
            if (id.equalsIgnoreCase("update")) {
                long upDelay = mParent.st.now.Events.checkUpdate( mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.Update );
                if( upDelay > 0 ){
                    mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), upDelay / 1000));
                    return 0;
                }//end if...
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_UPDATE;
                mParent.st.now.Events.setUpdate();
            }
            else if (id.equalsIgnoreCase("query")) {
                long qryDelay = mParent.st.now.Events.checkQuery( mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.Query );
                if( qryDelay > 0 ){
                    mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), qryDelay / 1000));
                    return 0;
                }//end if...
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_QUERY;
                mParent.st.now.Events.setQuery();
            }
            else if (id.equalsIgnoreCase("info")) {
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_INFO;
            }
            else if( (id.equalsIgnoreCase("cbook")) || (id.equalsIgnoreCase("stand")) ) {
                long cbDelay = mParent.st.now.Events.checkCbook( mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.Cbook );
                if( cbDelay > 0 ){
                    mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), cbDelay / 1000));
                    return 0;
                }//end if...
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_CBOOK;
                mParent.st.now.Events.setCbook();
            }//end else if( (id.equalsIgnoreCase("cbook")) || (id.equalsIgnoreCase("stand")) ) ...
            else if( id.equalsIgnoreCase("xdscbook") ) {
                long xdsCbDelay = mParent.st.now.Events.checkCbook( mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.Cbook );
                if( xdsCbDelay > 0 ){
                    mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), xdsCbDelay / 1000));
                    return 0;
                }//end if...
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_XDS_CBOOK;
                mParent.st.now.Events.setCbook();
            }//end else if( id.equalsIgnoreCase("xdscbook") )...
            else if (id.equalsIgnoreCase("dbook")) {
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_DBOOK;
                mParent.st.dBooked = iVal;
            }//end else if (id.equalsIgnoreCase("dbook"))...
            else if (id.equalsIgnoreCase("xdsbid")) {
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_XDSBID;
            }//end else if (id.equalsIgnoreCase("xdsbid") )...
            else if( id.equalsIgnoreCase("callout") )
            {
                long calloutDelay = mParent.st.now.Events.checkCallout( mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.Callout );
                if( calloutDelay > 0 ){
                    mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), calloutDelay / 1000));
                    return 0;
                }//end if...

                ReqMsg.Type = outGeneralRequest.REQ_TYPE_CALL_OUT;
                if( mParent.set.isEnabled3(1024L) && (ReqMsg.Data > 0) ){
                    ReqMsg.Type = outGeneralRequest.REQ_TYPE_CODE;
                }//end if...
                mParent.currTime.setToNow();
                mParent.st.fares.setCallOut();
                mParent.st.now.Events.setCallout();
            }//end else if( id.equalsIgnoreCase("callout") )
            else   if( id.equalsIgnoreCase("noshow") )
            {
                long noShowDelay = mParent.st.now.Events.checkNoShow( mParent.st.now.lastTerminalConfig == null ? 0 : mParent.st.now.lastTerminalConfig.keyTimers.NoShow );
                if( noShowDelay > 0 ){
                    mParent.js.showToast(String.format(mParent.getResources().getString(R.string.WAIT), noShowDelay / 1000));
                    return 0;
                }//end if...
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_NO_SHOW;
                if( mParent.set.isEnabled3( 1024L ) && (ReqMsg.Data > 0) ){
                    ReqMsg.Type = outGeneralRequest.REQ_TYPE_CODE;
                }//end if...
                mParent.currTime.setToNow();
                mParent.st.fares.setNoShow();
                mParent.st.now.Events.setNoShow();
            }//end else if( id.equalsIgnoreCase("noshow") )
            else if (id.equalsIgnoreCase("code")) {
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_CODE;
                if( ReqMsg.Data == 8 ){
                    mParent.setOnSite(true);
                }//end if( ReqMsg.Data == 8 )...
            }
            else if (id.equalsIgnoreCase("bail")) {
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_BAIL;
            }
            else if (id.equalsIgnoreCase("onscene") ||  id.equalsIgnoreCase("onsite")) {
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_ON_SCENE;
                mParent.setOnSite(true);
            }
            else if (id.equalsIgnoreCase("onboard")) {
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_ON_BOARD;
            }else if (id.equalsIgnoreCase("arro:available")) {
                boolean allowed = true;
                if( mParent.set.isEnabled5(64L) )
                {
                    allowed = mParent.CanBeAvailable();
                }//end if...
                if( allowed ) {
                    mParent.st.now.ArroAvailable = true;
                    ReqMsg.Type = outGeneralRequest.REQ_TYPE_ARRO_AVAILABLE;
                    mParent.PostStatusUpdate();
                }//end if( allowed )...
                else{
                    mParent.postCheckIfItCanBeAvailableForTrips( false );
                    mParent.Rec.log("Comm", "Request: " + id + " NOT ALLOWED" );
                    return 0;
                }//end else.
            }
            else if (id.equalsIgnoreCase("arro:unavailable")) {
                mParent.st.now.ArroAvailable = false;
                ReqMsg.Type = outGeneralRequest.REQ_TYPE_ARRO_UNAVAILABLE;
                mParent.PostStatusUpdate();
            }//end else if (id.equalsIgnoreCase("arro:unavailable")) ...
            else{
                mParent.Rec.log("Comm", "Unknown Request: "+id+", Value: "+ReqMsg.Data);
                return 0;
            }
            msgOut.PacketType = outGeneralRequest.PacketType;
            try{
                msgOut.JobNumber   = setJobNumberInOutMsg();
            }catch(Exception e){
                msgOut.JobNumber = 0;
                mParent.Rec.log("Comm", "Request: " + ReqMsg.Type + ", Value: " + ReqMsg.Data+", Error:"+e.getMessage());
            }
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = ReqMsg;
            mParent.Rec.log("Comm", "Request: " + ReqMsg.Type + ", Value: " + ReqMsg.Data+", Job: " + msgOut.JobNumber + " Mod Count:" + msgOut.AppModCount);
            Log.d("Comm", "Request: " + ReqMsg.Type + ", Value: " + ReqMsg.Data+", Job: " + msgOut.JobNumber + " Mod Count:" + msgOut.AppModCount);
            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
            return 1;
        }catch (RemoteException e) {
            return 0;
        }
    }//end Request()...


    public void ExtRequest(String val){
        Time currTime = new Time();
        int subVal = -1;
        if( val.length() > 0 ){
            subVal = Integer.parseInt( val );
        }//end if( val.length() > 0 ){

        JobState tempLeg = null;
        long jobNo  = -1;
        if( mParent.st.manifest != null ){
            if( mParent.st.manifest.currLeg != null ){
                tempLeg = mParent.st.manifest.currLeg;
            }else if( mParent.st.manifest.currJob != null ){
                tempLeg = mParent.st.manifest.currJob;
            }//end else if( mParent.st.manifest.currLeg != null )...
            if( tempLeg != null ){
                jobNo = tempLeg.Job.JobNumber;
            }
        }//end if( mParent.st.manifest != null ){
        if( (subVal == -1) || (jobNo == -1) || (tempLeg == null) ){
            return;
        }//End if...

        if( tempLeg.Job.ManifestType != inJobOffer.MAN_TYPE_ROOT ){
            mParent.Rec.log("Comm", "Manifest Leg:"+tempLeg.Job.JobNumber+" Request:"+subVal);
            if( (subVal == outGeneralExtReq.REQ_SUB_LOAD) && (tempLeg.OnScene.TimeStamp == 0) &&
                    mParent.set.isEnabled4(134217728L)){
                mParent.showInternalMessage(mParent.getResources().getString(R.string.MANIFEST_NO_ONSITE), 5, 5);
                return;
            }//end if...

            currTime.setToNow();
            switch( subVal ){
                case outGeneralExtReq.REQ_SUB_LOAD:
                {
                    if( mParent.set.isEnabled3( 67108864L ) ){
                        if( mParent.st.manifest.findRoot().OnBoard.TimeStamp == 0 ) {
                            Log.d("DriveLinQ", "Sending meter on on Manifest leg load...");
                            sendMeter(1, 0);
                        }//end if( mParent.st.manifest.findRoot().OnBoard.TimeStamp == 0 ) ...
                    }//end if( mParent.set.isEnabled3( 67108864L ) )...
                    mParent.setJobIdInComms( (int) tempLeg.Job.JobNumber );
                    tempLeg.OnBoard.TimeStamp = currTime.toMillis(false);
                    tempLeg.Done.TimeStamp    = currTime.toMillis(false);
                    mParent.st.JobeDone( tempLeg );

                    mParent.st.manifest.Next();
                    if( mParent.getCurrentURL().contains("Manifest.htm") || mParent.getCurrentURL().contains("Job.htm") ){
                        mParent.refresh();
                    }//end if ..

                }
                break;
                case outGeneralExtReq.REQ_SUB_UNLOAD:
                {
                    JobState rootJob = mParent.st.manifest.findLeg( jobNo, inJobOffer.MAN_TYPE_PICKUP_LEG );
                    if( (rootJob != null) && (rootJob.OnBoard.TimeStamp == 0) ){
                        mParent.showInternalMessage( mParent.getResources().getString(R.string.MANIFEST_NO_LOAD), 5, 5);
                        break;
                    }//end if( (rootJob != null) && (rootJob.OnBoard.TimeStamp == 0) )...

                    tempLeg.DropOff.TimeStamp = currTime.toMillis(false);
                    mParent.setJobIdInComms( (int) tempLeg.Job.JobNumber );
                    if( mParent.set.isEnabled(4L) ){
                        sendAutoPayByCash( tempLeg );
                    }else {
                        mParent.st.manifest.setPaymentMode(tempLeg);
                        mParent.showJobPayment();
                    }//end else.
                }
                break;
                case outGeneralExtReq.REQ_SUB_ON_SCENE_PICK:
                    tempLeg.OnScene.TimeStamp = currTime.toMillis(false);
                    break;
                case outGeneralExtReq.REQ_SUB_CALL_OUT:
                    tempLeg.Callout.TimeStamp =  currTime.toMillis(false);
                    break;
                case outGeneralExtReq.REQ_SUB_NO_SHOW:
                    tempLeg.NoShow.TimeStamp = currTime.toMillis(false);
                    break;
                case outGeneralExtReq.REQ_SUB_COMPLETE:
                    tempLeg.Done.TimeStamp =  currTime.toMillis(false);
                    break;
                case outGeneralExtReq.REQ_SUB_ON_SCENE_DROP:
                    tempLeg.OnScene.TimeStamp =  currTime.toMillis(false);
                    break;
                default:
                    break;
            }//end switch( subVal ).
            sendExtRequest( subVal, jobNo );
        }//end if( tempLeg.Job.ManifestType != 1 )...

        if( tempLeg.Job.ManifestType == inJobOffer.MAN_TYPE_ROOT ){
            if( subVal == outGeneralExtReq.REQ_SUB_COMPLETE ){
                mParent.setJobIdInComms((int) tempLeg.Job.JobNumber);
                if( mParent.st.manifest.Items.size() > 1 ){
                    mParent.showInternalMessage(mParent.getResources().getString(R.string.MANIFEST_NOT_COMPLETE), 5, 5);
                }//end if( mParent.st.manifest.Items.size() > 1 )...
                else{
                    if( mParent.set.isEnabled3(67108864L)  ){
                        sendMeter(2, 0);
                    }//end if...
                    if( mParent.set.isEnabled(8L) ){
                        sendAutoPayByCash( tempLeg );
                    }else {
                        mParent.showJobPayment();
                    }
                }//end else.

            }//end if( subVal == 6 ){
        }//end if( tempLeg.Job.ManifestType == 1 )...
    }//end ExtRequest()...

    public void sendExtRequest( int subId, long jobNo ){
        try {
            outGeneralExtReq ReqMsg = new outGeneralExtReq();
            AppPacket msgOut = new AppPacket();

            ReqMsg.RequestType    = outGeneralExtReq.REQ_TYPE_MANIFEST;
            ReqMsg.RequestSubType = subId;
            ReqMsg.RequestData    = jobNo;
            msgOut.PacketType = outGeneralExtReq.PacketType;
            msgOut.JobNumber   = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = ReqMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
        }catch (RemoteException e) {
        }

    }//end sendExtRequest( int subId, long jobNo )...
    public boolean sendExtRequest( int Code, int jobID, long reqData, long reqData2 )
    {
        boolean sent = false;
        try{
            mParent.Rec.log("Comm", "Ext. Request:"+Code+", "+jobID+", "+reqData+", "+reqData2);
            Log.d("Comm", "Ext. Request:"+Code+", "+jobID+", "+reqData+", "+reqData2);
            if( mParent.IsCloseEnough( Code,jobID,reqData,reqData2 ) ){
                outGeneralExtReq reqMsg = new outGeneralExtReq();
                AppPacket msgOut        = new AppPacket();

                reqMsg.RequestType      = Code;
                reqMsg.RequestSubType   = jobID;
                reqMsg.RequestData      = reqData;
                reqMsg.RequestData2     = reqData2;
                msgOut.PacketType       = outGeneralExtReq.PacketType;
                msgOut.JobNumber        = setJobNumberInOutMsg();
                msgOut.AppModCount      = MsgModCnt++;
                msgOut.Obj              = reqMsg;

                Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
                mService.send(msg );
                sent = true;
            }else {
                mParent.js.showToast(String.format(mParent.getResources().getString(R.string.NOT_CLOSE_ENOUGH)));
            }//end else...
        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return sent;
    }//end sendExtRequest( int Code, int jobID, long reqData, long reqData2 )


    private void notifyTaxilinQ( int meterEvent, int toMeterType, int amount ){

        if((mParent.p != null ) && (mParent.p.taxilinq != null) ){
            if( meterEvent == METER_ON ){
                mParent.p.taxilinq.eventDRIVELINQ( 16L, "1" );
            }else if( meterEvent == METER_OFF ){
                mParent.p.taxilinq.eventDRIVELINQ( 16L, "0" );
            }//end else if..
        }//end if...

        if( mParent.pim != null ){
            int mType = 2;

            JobState currJob = mParent.st.fares.getCurrent();
            int ngpFare = (currJob != null) ? currJob.Job.TotalAmount() : 0;
            if( meterEvent == METER_ON ){
                if(toMeterType == 0) {
                    if( (currJob == null) || !currJob.Job.AmountLocked || (ngpFare == 0) ){
                        mType = 1;
                    }//end if...
                }//end if( toMeterType == 0 )...
                else{
                    mType = 0;
                }//end else...
                mParent.pim.pim.ngp.meterOn(mType, ngpFare);
                int ngpPayment = (currJob != null) ? mParent.isPaymentBlockedOnPIM( currJob.Job ) : -1;
                if( ngpPayment != -1 ){
                    mParent.paymentBlock("1", "" + ngpPayment );
                }//end if( ngpPayment != -1 )...
            }else if( meterEvent == METER_OFF ){
                JobState fareJob = mParent.st.fares.currJob;
                int ngpPICSFare = (fareJob != null) ? fareJob.Amount : 0;
                if( (ngpPICSFare == 0) && (fareJob != null) ){
                    ngpPICSFare = fareJob.Job.iTagFareAmount;
                }//end if( ngpPICSFare == 0 )...
                mType = (currJob != null) ? currJob.Job.JobProvider : 0;
                switch( mType ){
                    case inJobOffer.JOB_ARRO:
                        mType = 2;
                        break;
                    case inJobOffer.JOB_TAXIHAIL:
                        mType = 1;
                        break;
                    default:
                        mType = 0;
                        break;
                }//end switch( mType )...
                mParent.Rec.log("PIM","Send Meter Off");
                mParent.pim.pim.ngp.meterOff( ngpPICSFare, 0, 0, mParent.st.fares.getJobNumber(),0, mType);
            }//end else if( meterEvent == METER_OFF )...
        }//end if( mParent.pim != null )...
    }//end notifyTaxilinQ( int meterEvent )...

    public void broadcastMeterEvent( long Event, int fromMeterType, int Amount ){

        if( ( fromMeterType != 0 ) && (Event != CmiInterface.METER_TIME_OFF) && (Event != CmiInterface.METER_TIME_ON) ) {
            mParent.setMeterAmountInComms(Amount);
        }//end if...

        if( mParent.set.isEnabled3( 2147483648L ) ){
            Intent meterEvent  = new Intent("com.mksi.drivelinq.METER");
            meterEvent.putExtra("source", fromMeterType);
            meterEvent.putExtra("event",  (int) Event);
            meterEvent.putExtra("value", Amount);
            mParent.sendBroadcast( meterEvent );
            Log.d("drivelinq.METER", fromMeterType+" "+Event+" "+Amount);
        }//end if( mParent.set.isEnabled3( 2147483648L ) ){
    }//end broadcastMeterEvent()...

    public void Meter(int MeterEvent )
    {
        try{
            if( (MeterEvent == METER_OFF) &&
                ( ((mParent.st.fares != null ) && (mParent.st.fares.currJob != null) && (mParent.st.fares.currJob.Rate != JobState.RATE_FLAT)) ||
                  ((mParent.p != null) && (mParent.p.CMIHandle != null) && ( ((mParent.p.taxilinq != null) && (mParent.p.taxilinq.pio.discrete == 1)) || (mParent.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_ON) || (mParent.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_TIME_OFF) )) ) )
            {
                mParent.showInternalMessage(mParent.getResources().getString(R.string.USE_METER), 5, 5);
                return;
            }//end if...

            if( MeterEvent == METER_OFF )
            {
                if( mParent.set.isEnabled3(16L)  )
                {
                    FormConfig formConfig = mParent.forms.getFormByType(FormConfig.TYPE_TRIP_CHARGES);
                    if( formConfig == null ){
                        formConfig = mParent.forms.getFormByType(FormConfig.TYPE_CASH);
                    }

                    if( formConfig != null ){
                        mParent.Rec.log("ProcessDropOff", "Waitng until driver checks amount in CHARGES FORM");
                        int formToShow = mParent.showFormById( formConfig.Number );
                        if( formToShow == formConfig.Number )  //If Form Is Shown, get out!
                        {
                            return;
                        }//end if( formToShow == formConfig.Number )...
                    }//end if( formConfig != null )...
                }//end if( mParent.set.isEnabled3(16L) )...
                if( mParent.set.isEnabled5(524288L) ){
                    if( mParent.forms.getFormByType(FormConfig.TYPE_CASH) != null ){
                        mParent.Rec.log("ProcessDropOff", "Waitng until driver checks amount in Flat Rate FORM");
                        mParent.showFormById( FormConfig.ID_FLAT_RATE_FORM );
                        return;
                    }//end if( mParent.forms.getFormByType(8) != null )...
                }//end if( mParent.set.isEnabled5(524288L) )..
            }//end if( MeterEvent == METER_OFF )...

            sendMeter( MeterEvent, 0 );
            notifyTaxilinQ(MeterEvent, 0, 0 );
            if( MeterEvent == METER_OFF ) {
                broadcastMeterEvent( CmiInterface.METER_OFF, 0, 0 );
            }//end if( MeterEvent == METER_OFF )...
            else
                if( MeterEvent == METER_ON ) {
                    broadcastMeterEvent( CmiInterface.METER_ON, 0, 0 );
                }//end if( MeterEvent == METER_ON )...
        }catch(Exception e){
            mParent.Rec.log("Com::Meter", "ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }//end Meter()...

    public void Meter( String Val )
    {
        try {
            int MeterEvent = 0;
            if( Val.length() > 0) {
                MeterEvent = Integer.parseInt(Val);
            }//end if...
            Meter( MeterEvent );
        }catch( Exception e ){
            mParent.Rec.log("DriveLinQ", "Meter:: Error:"+e.getMessage());
            e.printStackTrace();
        }
    }//end Meter()...

    public void sendMeterOn(int toMeterType){
        try {
            String meterLog = "";
            outMeterEvent Evnt = new outMeterEvent();
            AppPacket msgOut = new AppPacket();

            if( (mParent.st.fares != null) &&  (mParent.st.fares.onJob()) ){
                Evnt.OnJob = true;
                Evnt.JobNumber = 0;
                if( mParent.set.isEnabled4(16L) ){
                    Evnt.JobNumber = mParent.st.fares.getNumber();
                }//end if( mParent.set.isEnabled4(16L) ).
                else{
                    Evnt.JobNumber = mParent.st.fares.getJobNumber();
                }//end else.
                if( Evnt.JobNumber != 0){
                    Evnt.JobNumberAppended = true;
                }//end if( Evnt.JobNumber != 0)...
            }//end if( mParent.st.fares.onJob() )...
            else
            {
                Evnt.OnJob = false;
                Evnt.JobNumberAppended = false;
            }//end else...
            switch( toMeterType ) {
                case CMI.METER_TYPE_NONE:
                    Evnt.MeterType = outMeterEvent.NO_METER;
                    meterLog = "Meter On: SOFTKEY ";
                    break;
                case CMI.METER_TYPE_CENTRODYNE_S620:
                case CMI.METER_TYPE_CENTRODYNE_S700:
                case CMI.METER_TYPE_CENTRODYNE_S610:
                    Evnt.MeterType = outMeterEvent.CENTRODYNE_METER;
                    meterLog = "Meter On: CENTRODYNE ";
                    break;
                case CMI.METER_TYPE_PULSAR_2030R:
                    Evnt.MeterType = outMeterEvent.PULSAR_METER;
                    meterLog = "Meter On: PULSAR ";
                    break;
                case CMI.METER_TYPE_CYGNUS_MR400:
                case CMI.METER_TYPE_CYGNUS_MR500:
                    Evnt.MeterType = outMeterEvent.CYGNUS_METER;
                    meterLog = "Meter On: CYGNUS ";
                    break;
                case CMI.METER_TYPE_TAXSIM:
                    Evnt.MeterType = outMeterEvent.TAXSIM_METER;
                    meterLog = "Meter On: TAXSIM ";
                    break;
                case CMI.METER_TYPE_RECORD:
                    Evnt.MeterType = outMeterEvent.RECORD_METER;
                    meterLog        = "Meter On: RECORD ";
                    break;
                case CMI.METER_TYPE_VERIFONE_TAXITRONIC:
                    Evnt.MeterType = outMeterEvent.TAXITRONIC_METER;
                    meterLog = "Meter On: TAXITRONIC ";
                    break;
                case CMI.METER_TYPE_FAKE:
                    Evnt.MeterType = outMeterEvent.FAKE_METER;
                    meterLog = "Meter On: SOFTWARE ";
                    break;
                case CMI.METER_TYPE_CURB:
                    Evnt.MeterType = outMeterEvent.CURB_METER;
                    meterLog = "Meter On: CURB ";
                    break;
                default:
                    Evnt.MeterType = outMeterEvent.DISCRETE_METER;
                    meterLog = "Meter On: DISCRETE ";
                    break;
            }//end switch( toMeterType ).
            mParent.setMeterOn(Evnt.MeterType);
            mParent.startTracking();
            notifyTaxilinQ( METER_ON, toMeterType, 0 );
            Evnt.Event = outMeterEvent.EVENT_METER_ON;
            mParent.currTime.setToNow();
            if( mParent.st.fares.onJob() ){
                Evnt.JobGUID = mParent.st.fares.getLastJob().sJobUuid;
                if( Evnt.JobGUID.length() > 0 ){
                    Evnt.JobGUIDAppended = true;
                }//end if( Evnt.JobGUID.length() > 0 )...
            }//end if( mParent.st.fares.onJob() )...
            mParent.Rec.log("Comm", meterLog + " JobUUID:"+Evnt.JobGUID );
            msgOut.PacketType  = outMeterEvent.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = Evnt;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

            broadcastMeterEvent( CmiInterface.METER_ON, toMeterType, 0 );
        }catch (RemoteException e) {
            mParent.Rec.log("DriveLinQ", "SendMeter:: Error:"+e.getMessage());
            Log.e("DriveLinQ", "SendMeter:: Error:"+e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendMeterOff(int toMeterType, int fareAmt ){
        try {
            String meterLog = "";
            outMeterEvent Evnt = new outMeterEvent();
            AppPacket msgOut = new AppPacket();

            Log.d("SettlePayment", "sendMeterOff:");

            if( (mParent.st.fares != null) &&  (mParent.st.fares.onJob()) )
            {
                Evnt.OnJob = true;
                Evnt.JobNumberAppended = true;
                Evnt.JobNumber =  mParent.st.fares.getJobNumber();
                meterLog = "sendMeterOff:"+"Job:"+Evnt.JobNumber+" ";
            }//end if( mParent.st.fares.onJob() )...
            else
            {
                Evnt.OnJob = false;
                Evnt.JobNumberAppended = false;
                meterLog = "sendMeterOff:"+"No Job";
            }//end else...
            Log.d("SettlePayment", meterLog);
            switch( toMeterType ) {
                case CMI.METER_TYPE_NONE:
                    Evnt.MeterType = outMeterEvent.NO_METER;
                    meterLog = meterLog + " SOFTKEY ";
                    break;
                case CMI.METER_TYPE_CENTRODYNE_S620:
                case CMI.METER_TYPE_CENTRODYNE_S700:
                case CMI.METER_TYPE_CENTRODYNE_S610:
                    Evnt.MeterType = outMeterEvent.CENTRODYNE_METER;
                    meterLog = meterLog + " CENTRODYNE ";
                    break;
                case CMI.METER_TYPE_PULSAR_2030R:
                    Evnt.MeterType = outMeterEvent.PULSAR_METER;
                    meterLog = meterLog + " PULSAR ";
                    break;
                case CMI.METER_TYPE_CYGNUS_MR400:
                case CMI.METER_TYPE_CYGNUS_MR500:
                    Evnt.MeterType = outMeterEvent.CYGNUS_METER;
                    meterLog = meterLog + " CYGNUS ";
                    break;
                case CMI.METER_TYPE_TAXSIM:
                    Evnt.MeterType = outMeterEvent.TAXSIM_METER;
                    meterLog = meterLog + " TAXSIM ";
                    break;
                case CMI.METER_TYPE_RECORD:
                    Evnt.MeterType = outMeterEvent.RECORD_METER;
                    meterLog        = meterLog + " RECORD ";
                    break;
                case CMI.METER_TYPE_VERIFONE_TAXITRONIC:
                    Evnt.MeterType = outMeterEvent.TAXITRONIC_METER;
                    meterLog = meterLog + " TAXITRONIC ";
                    break;
                case CMI.METER_TYPE_FAKE:
                    Evnt.MeterType = outMeterEvent.FAKE_METER;
                    meterLog = meterLog + " SOFTWARE ";
                    break;
                case CMI.METER_TYPE_CURB:
                    Evnt.MeterType = outMeterEvent.CURB_METER;
                    meterLog = meterLog + " CURB ";
                    break;
                default:
                    Evnt.MeterType = outMeterEvent.DISCRETE_METER;
                    meterLog = meterLog + " DISCRETE ";
                    break;
            }//end switch( toMeterType ).

            notifyTaxilinQ(METER_OFF, toMeterType, fareAmt);
            mParent.stopTracking();
            meterLog = meterLog + " METER OFF ";
            Evnt.Event = outMeterEvent.EVENT_METER_OFF;
            mParent.currTime.setToNow();
            meterLog = meterLog + " AMOUNT: "+fareAmt;
            Evnt.Data = fareAmt;
            if( mParent.st.fares.onJob() ){
                Evnt.JobGUID = mParent.st.fares.getLastJob().sJobUuid;
                if( Evnt.JobGUID.length() > 0 ){
                    Evnt.JobGUIDAppended = true;
                }//end if( Evnt.JobGUID.length() > 0 )...
            }//end if( mParent.st.fares.onJob() )...

            mParent.Rec.log("Comm", meterLog + " JobUUID:"+Evnt.JobGUID );
            msgOut.PacketType  = outMeterEvent.PacketType;
            msgOut.JobNumber   = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = Evnt;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
            Log.d("SettlePayment", meterLog);
            if( mParent.st.fares.onJob() ) {
                Log.d("SettlePayment", mParent.st.fares.currJob.sJobUuid);
                if( mParent.CurrentLocation != null ){
                    mParent.st.fares.setDropOff(mParent.CurrentLocation.getLatitude(),mParent.CurrentLocation.getLongitude());
                }else{
                    mParent.st.fares.setDropOff();
                }//end else.
                if( mParent.set.isEnabled(1L) ){
                    mParent.getAddress( 1024 );
                }//end if.
                if( !VerifyAmount( fareAmt, mParent.st.fares.currJob.trip.paidDist ) ){
                    SettlePayment( fareAmt );
                }else{
                    Log.d("SettlePayment", "Veifying Amount...");
                }//end else.
            }//end if( mParent.st.fares.onJob() )  ...
            broadcastMeterEvent( CmiInterface.METER_OFF, toMeterType, fareAmt );
        }catch (Exception e) {
            mParent.Rec.log("DriveLinQ", "SendMeter:: Error:"+e.getMessage());
        }
    }//end sendMeterOff()...

    private boolean VerifyAmount( int Amount, int Distance )
    {
        return mParent.VerifyAmount( Amount,Distance );
    }//end VerifyAmount()
    public void sendMeter(int MeterEvent, int toMeterType)
    {
        try {
            String meterLog = "";
            outMeterEvent Evnt = new outMeterEvent();
            AppPacket msgOut = new AppPacket();

            if( (mParent.st.getDriverID() == 0) && ( mParent.st.now.lastTerminalConfig != null ) && (mParent.st.now.lastTerminalConfig.DriverId != 0) ){
                mParent.Rec.log("DriveLinQ", "Meter Event: " + MeterEvent + ", Type: " + toMeterType+" Driver is not logged in. Ignore...");
                return;
            }//end if...
            int tempAmt = 0;

            if( ( mParent.st.fares != null ) &&  ( mParent.st.fares.onJob() ) )
            {
                Evnt.OnJob = true;
                Evnt.JobNumberAppended = true;
                Evnt.JobNumber =  mParent.st.fares.getJobNumber();
                if( mParent.set.isEnabled(4194304L) &&
                    (toMeterType != 0) && (mParent.st.fares.currJob.Job != null) &&
                    (mParent.st.fares.currJob.Job.iTagFareAmount > 0)) {
                    mParent.Rec.log("Comm", "Meter Event: " + MeterEvent + ", Type: " + toMeterType+" IGNORED!");
                    mParent.showInternalMessage(mParent.getResources().getString(R.string.USE_SOFTKEY), 5, 5);
                    return;
                }//end if...
            }//end if( mParent.st.fares.onJob() )...
            else
            {
                Evnt.OnJob = false;
                Evnt.JobNumberAppended = false;
            }//end else...
            switch( toMeterType ) {
                case CMI.METER_TYPE_NONE:
                    Evnt.MeterType = outMeterEvent.NO_METER;
                    meterLog = "Meter Event: SOFTKEY ";
                    break;
                case CMI.METER_TYPE_CENTRODYNE_S620:
                case CMI.METER_TYPE_CENTRODYNE_S700:
                case CMI.METER_TYPE_CENTRODYNE_S610:
                    Evnt.MeterType = outMeterEvent.CENTRODYNE_METER;
                    meterLog = "Meter Event: CENTRODYNE ";
                    break;
                case CMI.METER_TYPE_PULSAR_2030R:
                    Evnt.MeterType = outMeterEvent.PULSAR_METER;
                    meterLog = "Meter Event: PULSAR ";
                    break;
                case CMI.METER_TYPE_CYGNUS_MR400:
                case CMI.METER_TYPE_CYGNUS_MR500:
                    Evnt.MeterType = outMeterEvent.CYGNUS_METER;
                    meterLog = "Meter Event: CYGNUS ";
                    break;
                case CMI.METER_TYPE_TAXSIM:
                    Evnt.MeterType = outMeterEvent.TAXSIM_METER;
                    meterLog = "Meter Event: TAXSIM ";
                    break;
                case CMI.METER_TYPE_RECORD:
                    Evnt.MeterType = outMeterEvent.RECORD_METER;
                    meterLog        = "Meter Event: RECORD ";
                    break;
                case CMI.METER_TYPE_VERIFONE_TAXITRONIC:
                    Evnt.MeterType = outMeterEvent.TAXITRONIC_METER;
                    meterLog = "Meter Event: TAXITRONIC ";
                    break;
                case CMI.METER_TYPE_CURB:
                    Evnt.MeterType = outMeterEvent.CURB_METER;
                    meterLog = "Meter Event: CURB ";
                    break;
                case CMI.METER_TYPE_PULSAR_3x80:
                    Evnt.MeterType = outMeterEvent.PULSAR_METER;
                    meterLog = "Meter Event: PULSAR 3x80 ";
                    break;
                default:
                    Evnt.MeterType = outMeterEvent.DISCRETE_METER;
                    meterLog = "Meter Event: DISCRETE ";
                    break;
            }//end switch( toMeterType ).
            boolean verifyPayment = true;
            switch( MeterEvent ) {
                case METER_OFF:
                    mParent.stopTracking();
                    meterLog = meterLog + " METER OFF ";
                    Evnt.Event = outMeterEvent.EVENT_METER_OFF;
                    mParent.currTime.setToNow();
                    if (mParent.p != null && (toMeterType != 0) && (toMeterType != -1) ) {
                        CmiInterface.FareUpdateData pFare = mParent.p.getFareUpdate();
                        CmiInterface.TripData pTripData = mParent.p.getMeterTrip();
                        int fareAmount = 0;
                        if( pFare != null ) {
                            fareAmount += pFare.fare + pFare.extras;
                        }//end if( pFare != null )...
                        if( pTripData != null ){
                            int fare = pTripData.fare + pTripData.extras + pTripData.tax + pTripData.surCharges;
                            if( fare > fareAmount ){
                                mParent.Rec.log("DriveLinQ", "Fare Update:"+fareAmount+", Requested:"+fare );
                                fareAmount = fare;
                            }//end if( fare > fareAmount )...
                        }//end if( pTripData != null )...
                        tempAmt = fareAmount;
                    }else if( toMeterType != 0 ) {
                        JobState job = mParent.st.fares.getLastJob();
                        if( (job != null) && (job.trip != null) ){
                            tempAmt = job.trip.fare + job.trip.extras + job.trip.tax + job.trip.surCharges;
                            if( tempAmt > 0 ){
                                Evnt.MeterType = outMeterEvent.FAKE_METER;
                                meterLog = meterLog + " / FAKE ";
                            }//end if( tempAmt > 0 )...
                        }//end if( job != null )...
                    }

                    meterLog = meterLog + " AMOUNT: " + tempAmt;
                    Evnt.Data = tempAmt;
                    broadcastMeterEvent( CmiInterface.METER_OFF, toMeterType, tempAmt );
                    break;
                case METER_ON:
                    meterLog = meterLog + " METER ON";
                    Evnt.Event = outMeterEvent.EVENT_METER_ON;
                    mParent.setMeterOn(Evnt.MeterType);
                    mParent.startTracking();
                    verifyPayment = false;
                    broadcastMeterEvent( CmiInterface.METER_ON, toMeterType, 0 );
                    break;
                case METER_DISCONNECTED:
                    meterLog = meterLog + " DISCONNECTED ";
                    Evnt.Event = outMeterEvent.EVENT_METER_DISCONNECTED;
                    verifyPayment = false;
                    break;
                case METER_CONNECTED:
                    meterLog = meterLog + " CONNECTED ";
                    Evnt.Event = outMeterEvent.EVENT_METER_CONNECTED;
                    verifyPayment = false;
                    break;
                case METER_FAILED:
                    meterLog = meterLog + " FAILURE ";
                    Evnt.Event = outMeterEvent.EVENT_METER_FAILURE;
                    verifyPayment = false;
                    break;
                default:
                    return;
            }//end switch( MeterEvent ).
            if( mParent.st.fares.onJob() ){
                Evnt.JobGUID = mParent.st.fares.getLastJob().sJobUuid;
                if( Evnt.JobGUID.length() > 0 ){
                    Evnt.JobGUIDAppended = true;
                }//end if( Evnt.JobGUID.length() > 0 )...
            }//end if( mParent.st.fares.onJob() )...
            mParent.Rec.log("Comm", meterLog + " JobUUID:"+Evnt.JobGUID );
            msgOut.PacketType  = outMeterEvent.PacketType;
            msgOut.JobNumber   = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = Evnt;
            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

            if( verifyPayment && mParent.st.fares.onJob() ) {
                if( mParent.CurrentLocation != null ){
                    mParent.st.fares.setDropOff(mParent.CurrentLocation.getLatitude(),mParent.CurrentLocation.getLongitude());
                }else{
                    mParent.st.fares.setDropOff();
                }//end else.
                if( mParent.set.isEnabled(1L) ){
                    mParent.getAddress( 1024 );
                }//end if.
                if( !VerifyAmount( tempAmt, mParent.st.fares.currJob.trip.paidDist) ){
                    SettlePayment( tempAmt );
                }//end if...
            }//end if(verifyPayment) ...
        }catch (RemoteException e) {
            mParent.Rec.log("DriveLinQ", "SendMeter:: Error:"+e.getMessage());
        }
    }//end sendMeter()..

    public void SettlePayment(int Amount){
        Log.d("SettlePayment","Amount:"+Amount);
        mParent.Rec.log("Comm","Settle Payment..."+Amount);
        if( mParent.ccall != null ){
            mParent.ccall.check();
        }//end if( mParent.ccall != null )...

        if( mParent.st.fares.onJob() ) {
            JobState currJob = mParent.st.fares.currJob;

            if( currJob.Job.SignRequired ){
                if( !currJob.SignSent ){
                    Log.d("Payment", "Requesting Signature");
                    mParent.requestSignature( true, "" );
                }//end if( !currJob.SignSent ).
            }//end if( currJob.Job.SignRequired )...
            currJob.Amount = Amount;
            if (mParent.st.getStatus() == Constants.STATUS_HIRED) {
                mParent.Rec.log("Comm", "Meter Event: METER OFF (IN HIRED STATE) Set Payment...");
                Log.d("SettlePayment", "Amount:" + Amount + " HIRED setPaymentView");
                mParent.showJobPayment();
            }//end if( mParent.st.getStatus() == 6 ) ...
            else
                if(mParent.st.getStatus() == Constants.STATUS_PAYMENT ) {

                    if (mParent.set.isEnabled2(2048L))
                {
                    mParent.Rec.log("Comm", "Meter Event: METER OFF (IN PAYMENT STATE) Closing Trip...");
                    if( !mParent.hasBeenPaid( currJob ) ) {
                        sendAutoPayByCash(currJob);

                        mParent.st.ReadyForFare();
                        mParent.clearJobMarkers();
                    }
                    mParent.showHome();
                }
                else {
                    if( !mParent.JobFinished(currJob) ) {
                        mParent.Rec.log("Comm", "Meter Event: METER OFF (IN PAYMENT STATE) Checking payment...");
                        if( mParent.set.isEnabled( 33554432L ) ){
                            mParent.Rec.log("DriveLinQ", "Trying to Auto Pay by cash...");
                            mParent.setAutoPayment( currJob, true );
                        }//end if( mParent.set.isEnabled( 33554432L ) ).
                        else{
                            mParent.showJobPayment();
                        }
                    }//end if( !mParent.JobFinished(currJob) )...
                }//end else...
            }//end else if( mParent.st.getStatus() == 7 ) ...
            else if(mParent.st.getStatus() == Constants.STATUS_WAITING ) {
                mParent.JobFinished(currJob);
            }
            else if (mParent.st.getStatus() == Constants.STATUS_CHARGE_VERIFY) {
                if( !mParent.JobFinished(currJob) )
                {
                    mParent.Rec.log("Comm","Meter Event: METER OFF (IN CHARGE VERIFY STATE) Checking payment...");
                    mParent.showJobPayment();
                }//end if( !mParent.JobFinished(currJob) )...
            }//end else if (mParent.st.getStatus() == 10) ...
        }//end if( mParent.st.fares.onJob() )...
        else
        {
            mParent.Rec.log("Comm","Meter Event: METER OFF...Everything is done.");
            if( mParent.getCurrentURL().contains("Payment.htm") ){
                mParent.st.now.mIsDataEntry = false;
            }//end if...
            mParent.showHome();
        }//end else...
    }//end SettlePayment(int Amount),..

    public void Confirm(String id, String Title, String msg, String Val, boolean replacePositiveAction ){

        //Let's check if the timeout is close enough to display a new dialog.
        if( !replacePositiveAction ) {
            Confirm(id, Title, msg, Val);
            return;
        }//end if( !replacePositiveAction )...
        else{
            if( (SystemClock.uptimeMillis() - LastShow) < (2000 )){
                return;
            }//end if( SystemClock.uptimeMillis() - LastShow < 2000  ).
            LastShow = SystemClock.uptimeMillis();
        }//end else...
        Id   = id;
        this.Val  = Val;

        View extraEntryLayout = LayoutInflater.from(mParent).inflate(R.layout.alert_dialog_entry, null);
        TextView infoTextView  = (TextView) extraEntryLayout.findViewById(R.id.extraEntryCaption);
        EditText inputEditText = (EditText) extraEntryLayout.findViewById(R.id.extraEntry);

        if( Id.equalsIgnoreCase("dbook") ){
            if( mParent.st.tempETA != 0 ){
                sendSoonToClear( this.Val, String.valueOf( mParent.st.tempETA) );
                return;
            }//end if( mParent.st.tempETA != 0 )...
            infoTextView.setText(R.string.ETA );

            inputEditText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(3)} );
            if( mParent.st.tempETA != 0 ) {
                inputEditText.setText(String.valueOf( mParent.st.tempETA ) );
            }//end if( mParent.st.tempETA != 0 )...
        }//end if( Id.equalsIgnoreCase("dbook") )...

        AlertDialog tempAlertDialog = new AlertDialog.Builder(mParent)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(Title)
                .setMessage(msg)
                .setView(extraEntryLayout)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (Id.equalsIgnoreCase("dbook")) {
                            String enteredText = inputEditText.getText().toString();
                            sendSoonToClear(Com.this.Val, enteredText );
                        }//end if( Id.equalsIgnoreCase("dbook") )...
                        else if( Id.equalsIgnoreCase("quickmeter") ){
                            Request( "code", "0", "");
                            Request( "code", "1", "");
                        }//end else if( Id.equalsIgnoreCase("quickmeter") )...
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();

        tempAlertDialog.show();
        if( mParent.st.tempETA == 0 ){
            inputEditText.requestFocus();
        }else{
            inputEditText.clearFocus();
            tempAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        }//end else.
    }//end Confirm()...

    public void Confirm(String id, String Title, String msg, String Val ){

        //Let's check if the timeout is close enough to display a new dialog.
        if( (SystemClock.uptimeMillis() - LastShow) < (2000 )){
            return;
        }//end if( SystemClock.uptimeMillis() - LastShow < 2000  ).
        LastShow = SystemClock.uptimeMillis();
        timeToShow = 10000L;
        Id   = id;
        this.Val  = Val;

        confirm.setTitle( Title );
        confirm.setMessage( msg );
        confirm.show();

        mHandler.removeCallbacks(mTimedOut);
        mHandler.postDelayed( mTimedOut, timeToShow );

    }//end Confirm()...

    public boolean sendSystemEvent( long EventId ) {
        boolean Sent = false;
        try {
            outSystemEvent Evnt = new outSystemEvent();
            Evnt.EventId = EventId;
            Log.d("Comm", Evnt.toString());
            mParent.Rec.log("Comm", Evnt.toString());
            AppPacket msgOut = new AppPacket();

            msgOut.PacketType = outSystemEvent.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj = Evnt;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
            Sent = true;
        }catch (Exception e ){
            e.printStackTrace();
        }
        return Sent;
    }//end sendSystemEvent()...

    public void sendBook( String sVal ) {
        try {
            mParent.Rec.log("Comm","Send Book:"+sVal);
            outBookRequest OutMsg = new outBookRequest();
            AppPacket msgOut      = new AppPacket();

            OutMsg.ZoneNumber     = sVal.length() > 0 ? Integer.parseInt(sVal) : 0;
            msgOut.PacketType     = outBookRequest.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj            = OutMsg;

            switch (OutMsg.ZoneNumber) {
                case INT_CODE_LOGOFF:
                    mParent.st.LogoffRequested( true );
                    break;
                case 999:
                    mParent.st.now.OutOfCar = true;
                    break;
                case 998:
                    mParent.st.now.OutOfCar = false;
                    break;
            }//end switch (ZoneNumber)...
            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut );
            mService.send(msg);
            mParent.st.now.Events.setBook();
        } catch (RemoteException e) {
        }
    }//end sendBook()...

    public void sendVoiceRequest( String sVal ) {
        try {
            mParent.Rec.log("Comm","Send Voice Request:"+sVal);
            outVoiceRequest OutMsg = new outVoiceRequest();
            AppPacket msgOut      = new AppPacket();

            OutMsg.Reason     = sVal.length() > 0 ? Integer.parseInt(sVal) : 0;
            msgOut.PacketType     = outVoiceRequest.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj            = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut );
            mService.send(msg);
            mParent.showTalk(sVal);
        } catch (RemoteException e) {
        }
    }//end sendVoiceRequest()

    public void sendBidResponse( String sBidNumber ){
        sendBidResponse( outBidResponse.RESPONSE_ACCEPT, outBidResponse.TYPE_ZONE, (sBidNumber.length() > 0 ) ? Integer.parseInt( sBidNumber ) : 0  );
    }//end sendBidResponse()

    public void sendBidResponse( int Response, int bidType, long val ){
        try {
            mParent.Rec.log("Comm","Send Bid Response Type:"+Response+" on bidtype:"+bidType+" with val:"+val);
            outBidResponse OutMsg = new outBidResponse();
            AppPacket msgOut      = new AppPacket();

            OutMsg.Response  = Response;
            if( Response == outBidResponse.RESPONSE_ACCEPT ) {
                OutMsg.BidNumber = val;
            }else{
                OutMsg.RejectReasonAppended = true;
                OutMsg.RejectReason = (int) val;
            }//end else.
            msgOut.PacketType     = outBidResponse.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj            = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut );
            mService.send(msg);
        } catch (RemoteException e) {
        }
    }//end sendBidResponse()

    public void sendJobResponse(long JobNum,String Response, int Desc) {
        try {
            mParent.Rec.log("Comm","Job Response:" + JobNum + ", " + Response + ", "+Desc);
            outJobResponse OutMsg = new outJobResponse();
            AppPacket msgOut = new AppPacket();

            if( JobNum > 0 ){
                OutMsg.JobNumberAppended = true;
                OutMsg.JobNumber         = (int) JobNum;
            }//end if( JobNum > 0 )...
            if( Response.equalsIgnoreCase("accept"))
            {
                OutMsg.Response = outJobResponse.JOB_ACCEPTED;
                if( Desc > 0 ){
                    OutMsg.EtaAppended = true;
                    OutMsg.Eta         = Desc;
                }
                else{
                    OutMsg.EtaAppended = false;
                }
                mParent.st.now.Events.setAccept();
            }//end if...
            else if( Response.equalsIgnoreCase("reject") )
            {
                if( mParent.st.fares.currJob != null ){
                    if( (mParent.st.fares.currJob.Job.JobNumber == JobNum) && (mParent.st.fares.currJob.Accepted.TimeStamp == 0)){
                        mParent.st.fares.currJob = null;
                        mParent.Rec.log("Comm", "Job:"+JobNum+" has been removed" );
                    }else{
                        mParent.Rec.log("Comm", " Current Job:"+mParent.st.fares.currJob.Job.JobNumber+" Rejected:"+JobNum);
                    }//end else.
                }//end if( mParent.st.fares.currJob != null )...
                OutMsg.Response = outJobResponse.JOB_REJECTED;
                if(Desc > 0) {
                    OutMsg.RejectReasonAppended = true;
                    OutMsg.RejectReason = Desc;
                }
                else {
                    OutMsg.RejectReasonAppended = false;
                }
                if( mParent.st.fares.currJob != null ){
                    if( ((mParent.st.fares.currJob.Job.JobNumberAppended && (mParent.st.fares.currJob.Job.JobNumber == JobNum)) ||
                          !mParent.st.fares.currJob.Job.JobNumberAppended)){
                        if( mParent.st.fares.currJob.Job.JobNumberAppended ||
                            (!mParent.st.fares.currJob.Job.JobNumberAppended && (mParent.st.fares.currJob.OnBoard.TimeStamp == 0 || mParent.st.fares.currJob.DropOff.TimeStamp != 0)) ){
                            mParent.clearJob();
                        }//end if.
                        else{
                            mParent.Rec.log("Comm", " Current Job:"+mParent.st.fares.currJob.Job.JobNumber+" Not Clearing as it is on Meter on");
                        }//end else.
                    }//end if( ...
                }//end if( mParent.st.fares.currJob != null )...
                mParent.st.fares.removeRejected(JobNum);
            }//end else if...
            else if( Response.equalsIgnoreCase("timedout") ){
                OutMsg.Response = outJobResponse.JOB_TIMED_OUT;
                if( mParent.st.fares.currJob != null ){
                    if( mParent.st.fares.currJob.Job.JobNumber == JobNum ) {

                        if( mParent.st.fares.currJob.Accepted.TimeStamp != 0 ){
                            mParent.Rec.log("Comm", "Job:"+JobNum+" has been already accepted!");
                            return;
                        }else if((mParent.st.fares.currJob.Job.JobNumberAppended && (mParent.st.fares.currJob.Job.JobNumber == JobNum) )   ||
                                 (!mParent.st.fares.currJob.Job.JobNumberAppended)){

                            if( mParent.st.fares.currJob.Job.ManifestJob && (mParent.st.fares.currJob.Job.ManifestType == inJobOffer.MAN_TYPE_ROOT) ){
                                mParent.st.manifest.DeleteAll();
                            }//end if.
                            mParent.st.fares.currJob = null;
                        }//end else if
                    }//end if( mParent.st.fares.currJob.Job.JobNumber == JobNum )...
                }//end if( mParent.st.fares.currJob != null )...
                mParent.st.fares.removeRejected(JobNum);
            }//end else if( Response.equalsIgnoreCase("timedout") )...

            msgOut.PacketType  = outJobResponse.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

        } catch (RemoteException e) {
        }
    }//end sendJobResponse()...


    public void sendPanic( ) {
        try {
            mParent.Rec.log("Comm","Panic");
            outEmergency OutMsg = new outEmergency();
            AppPacket msgOut = new AppPacket();

            msgOut.PacketType  = outEmergency.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
        } catch (RemoteException e) {
        }
    }//end sendPanic()...

    public boolean sendSoonToClear( String Value, String ETA){
        if( ETA.length() > 0 ) {
            mParent.st.setETA(ETA);
        }//end if( ETA.length() > 0 )...
        FormConfig Config = mParent.getFormByType( FormConfig.TYPE_SOON_CLEAR );  //Soon to Clear
        if( (Config != null) && !Config.Collection )
        {
            String fRec = "<Form id=\"" + Config.Number + "\" ver=\"" + Config.Version + "\" flds=\"" + Config.NumberOfFields + "\" type=\"" + Config.Type + "\">";
            for( int x = 0 ; x < Config.Fields.size() ; x++ ) {
                FormField fld = Config.Fields.get(x);

                fRec += "<Field id=\"" + x + "\" type=\"" + fld.Type+"\" ";
                if( fld.Fill == FormField.FILL_ZONE_ID )
                {
                    fRec += "value=\""+Value+"\"";
                }
                else if( fld.Fill == FormField.FILL_ETA )
                {
                    fRec += "value=\""+ETA+"\"";
                }
                else {
                    fRec += "value=\"\"";
                }
                fRec += " />";
            }
            fRec += "</Form>";
            sendForm( fRec );
            return true;
        }
        return false;
    }//end sendSoonToClear()...

    private boolean sendCashForm(JobState Job)
    {
        FormConfig Config = mParent.getFormByType( FormConfig.TYPE_CASH );
        if( (Config != null) && !Config.Collection )
        {
            int amount = Job.getAmount( false, false );
            String fRec = "<Form id=\"" + Config.Number + "\" ver=\"" + Config.Version + "\" flds=\"" + Config.NumberOfFields + "\" type=\"" + Config.Type + "\">";
            for( int x = 0 ; x < Config.Fields.size() ; x++ ) {
                FormField fld = Config.Fields.get(x);

                fRec += "<Field id=\"" + x + "\" type=\"" + fld.Type+"\" ";
                if( (fld.Fill == FormField.FILL_FARE_AMOUNT) && (Job != null) && (Job.Job != null) )
                {
                    fRec += "value=\""+amount+"\"";
                }
                else {
                    fRec += "value=\"\"";
                }
                fRec += " />";
            }
            fRec += "</Form>";
            sendForm( fRec );
        }
        return false;
    }//end sendCashForm()..

    private void sendAutoPayByCash( JobState Job ){
        if( sendCashForm( Job ) )
        {
            mParent.st.setWaiting( Status.WAITNG_AUTO_PAY, 5 );
        }//end if( sendCashForm( Job ) )...
    }//end sendAutoPayByCash()

    public void sendPaymentComplete( inPos payRec, JobState currJob )
    {
        try {
            outPaymentComplete OutMsg = new outPaymentComplete();

            if( payRec != null ) {
                OutMsg.AuthCode = payRec.AuthNumber;
                switch (payRec.SubType) {
                    case inPos.ACCOUNT_APPROVED:
                        OutMsg.PaymentMethod         = outPaymentComplete.PAY_METH_ACCOUNT;
                        OutMsg.AuthCodeAppended      = false;
                        if (payRec.AuthNumber != null) {
                            OutMsg.AuthCodeAppended = true;
                            OutMsg.AuthCode = payRec.AuthNumber;
                        }//end if ...
                        OutMsg.SequenceNumberAppended = false;
                        if (payRec.SequenceNumber != null) {
                            OutMsg.SequenceNumberAppended = true;
                            OutMsg.SequenceNumber = payRec.SequenceNumber;
                        }
                        OutMsg.CardAppended = false;
                        if (payRec.AccountNumber != null) {
                            OutMsg.CardAppended = true;
                            OutMsg.Card = payRec.AccountNumber;
                        }
                        break;
                    case inPos.CARD_APPROVED:
                    case inPos.CARD_APPROVED_BALANCE:
                        OutMsg.PaymentMethod          = outPaymentComplete.PAY_METH_CREDIT_CARD;
                        OutMsg.AuthCodeAppended       = false;
                        if (payRec.AuthNumber != null) {
                            OutMsg.AuthCodeAppended = true;
                            OutMsg.AuthCode = payRec.AuthNumber;
                        }
                        OutMsg.SequenceNumberAppended = false;
                        if (payRec.SequenceNumber != null) {
                            OutMsg.SequenceNumberAppended = true;
                            OutMsg.SequenceNumber = payRec.SequenceNumber;
                        }
                        OutMsg.CardAppended = false;
                        if (payRec.CardNumber != null) {
                            OutMsg.CardAppended = true;
                            OutMsg.Card = payRec.CardNumber;
                        }
                        if (payRec.CardType != null) {
                            OutMsg.CardTypeAppended = true;
                            OutMsg.CardType = payRec.CardType;
                        } else {
                            OutMsg.CardTypeAppended = false;
                        }
                        break;
                    case inPos.CASH_APPROVED:
                        OutMsg.PaymentMethod = outPaymentComplete.PAY_METH_CASH;
                        break;
                }//end switch( payRec.SubType )...
                OutMsg.ShiftUUidAppended = false;
                if( (payRec.ShiftUUid != null) && (payRec.ShiftUUid.length() > 0 ) ){
                    OutMsg.ShiftUUidAppended = true;
                    OutMsg.ShiftUUid = payRec.ShiftUUid;
                }

                OutMsg.RefIdAppended = false;
                if( (payRec.ReferenceId != null) && (payRec.ReferenceId.length() > 0 ) ){
                    OutMsg.RefIdAppended = true;
                    OutMsg.ReferenceId = payRec.ReferenceId;
                }//end if( (payRec.ReferenceId != null) && (payRec.ReferenceId.length() > 0 ) ) ...

                OutMsg.ProviderAppended = false;
                if( (mParent.pay.getProvider() != null) && (mParent.pay.getProvider().length() > 0 ) ){
                    OutMsg.ProviderAppended = true;
                    OutMsg.Provider = mParent.pay.getProvider();
                }//end if( (mParent.pay.getProvider() != null) && (mParent.pay.getProvider().length() > 0 ) ) ...

                OutMsg.JobRefNumAppended = false;
                if( (payRec.JobNumber != null) && (payRec.JobNumber.length() > 0) ){
                    OutMsg.JobRefNumAppended = true;
                    OutMsg.JobRefId          = payRec.JobNumber;
                }//end if( (payRec.JobNumber != null) && (payRec.JobNumber.length() > 0) )...

            }//end if( payRec != null )...
            if( currJob != null ){
                if( (currJob.eMail != null) && (currJob.eMail.length() > 0) ) {
                    OutMsg.eMailAppended = true;
                    OutMsg.eMail = currJob.eMail;
                }//end if( currJob.eMail != null )...
                OutMsg.FareAmountAppended = true;
                OutMsg.FareAmount         = currJob.Amount;

                if( currJob.Tip > 0 ){
                    OutMsg.TipAmountAppended = true;
                    OutMsg.TipAmount = currJob.Tip;
                }//end if( currJob.Tip > 0 )...

                for( int s = 0 ; s < currJob.Items.size() ; s++ )
                {
                    Item item = currJob.Items.get(s);
                    if( item.Fill == FormField.FILL_FEE  )
                    {
                        OutMsg.SurchargeAmountAppended = true;
                        OutMsg.SurchargeAmount = Integer.parseInt( "0"+item.Value );
                    }else if (item.Fill == FormField.FILL_EXTRAS_AMOUNT ){
                        OutMsg.ExtrasAmountAppended = true;
                        OutMsg.ExtrasAmount         = Integer.parseInt( "0"+item.Value );
                    }else if (item.Fill == FormField.FILL_TOLLS ){
                        OutMsg.TollsAmountAppended = true;
                        OutMsg.TollsAmount         = Integer.parseInt( "0"+item.Value );
                    }else if (item.Fill == FormField.FILL_TAX_AMOUNT ){
                        OutMsg.TaxAppended = true;
                        OutMsg.Tax         = Integer.parseInt( "0"+item.Value );
                    }else if( item.Fill == FormField.FILL_TIP_AMOUNT  )
                    {
                        OutMsg.TipAmountAppended = true;
                        OutMsg.TipAmount = Integer.parseInt( "0"+item.Value );
                    }else if( item.Fill == FormField.FILL_EMAIL ){
                        OutMsg.eMailAppended = true;
                        OutMsg.eMail         = item.Value;
                    }//end else if( item.Fill == 57 )...
                }//end for( int s = 0 ; ...
            }//end if( currJob != null )...
            if( currJob != null ) {
                mParent.Rec.log("Comm.job", currJob.toString());
            }//end if( currJob != null )...
            mParent.Rec.log("Comm.pc", OutMsg.toString());
            AppPacket msgOut = new AppPacket();

            msgOut.PacketType  = outPaymentComplete.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
        } catch (RemoteException e) {
        }
    }//end sendPaymentComplete()

    private void fillPaymentCompleteDetails( outPaymentComplete OutMsg, JobState currJob )
    {
        try {
            int OthItem = 0;
            if ((currJob.eMail != null) && (currJob.eMail.length() > 0)) {
                OutMsg.eMailAppended = true;
                OutMsg.eMail = currJob.eMail.trim();
            }//end if( currJob.eMail != null )...
            OutMsg.OtherCharges.clear();
            for (int s = 0; s < currJob.Items.size(); s++) {
                Item item = currJob.Items.get(s);
                if (item.Fill == FormField.FILL_QUANTITY) {
                    TripCharges Other = new TripCharges();
                    Charge OtherCharge = mParent.pay.config.findCharge( OthItem );
                    if( OtherCharge != null ) {
                        Other.Type = OtherCharge.HostID;
                        Other.Name = OtherCharge.Name;
                    }//end if.
                    else {
                        Other.Type = -1;
                        Other.Name = "";
                    }//end else.
                    Other.Quantity = Integer.parseInt("0" + item.Value);
                    if (item.Type == FormField.TYPE_COST) {
                        Other.Amount = Other.Quantity;
                    }//end if( item.Type == 3 )...
                    OutMsg.OtherCharges.add(OthItem, Other);
                    OthItem++;
                }//end if( item.Fill == 24 )...
                OutMsg.OtherCharges.trimToSize();
            }//end for( int s = 0 ; s < currJob.Items.size() ; s++ )...
        }catch(Exception e){
            mParent.Rec.log("fillPaymentCompleteDetails", "Error:"+e.getMessage());
        }
    }//end fillPaymentCompleteDetails()...

    public void sendPaymentComplete( Transaction TransData )
    {
        try {
            outPaymentComplete OutMsg = new outPaymentComplete();

            OutMsg.AuthCodeAppended       = false;
            if (TransData.AuthCode != null) {
                OutMsg.AuthCodeAppended = true;
                OutMsg.AuthCode = TransData.AuthCode;
            }
            OutMsg.SequenceNumberAppended = false;
            if (TransData.SeqNum != null) {
                OutMsg.SequenceNumberAppended = true;
                OutMsg.SequenceNumber = TransData.SeqNum;
            }
            OutMsg.CardAppended = false;
            if (TransData.CardNumber != null) {
                OutMsg.CardAppended = true;
                OutMsg.Card = TransData.CardNumber;
            }else if (TransData.AccountNumber != null) {
                OutMsg.CardAppended = true;
                OutMsg.Card = TransData.AccountNumber;
            }//end else if...
            OutMsg.CardTypeAppended = false;
            if (TransData.CardType != null) {
                OutMsg.CardTypeAppended = true;
                OutMsg.CardType = TransData.CardType;
            }
            switch( TransData.TransSubType )
            {
                case Transaction.TRANS_SUB_TYPE_DEBIT:
                    OutMsg.PaymentMethod    = outPaymentComplete.PAY_METH_DEBIT_CARD;
                    break;
                case Transaction.TRANS_SUB_TYPE_MAPI:
                    OutMsg.PaymentMethod = outPaymentComplete.PAY_METH_MAPI;
                    break;
                case Transaction.TRANS_SUB_TYPE_CASH:
                    OutMsg.PaymentMethod = outPaymentComplete.PAY_METH_CASH;
                    break;
                case Transaction.TRANS_SUB_TYPE_ACCOUNT:
                    OutMsg.PaymentMethod = outPaymentComplete.PAY_METH_ACCOUNT;
                    if (TransData.AccountNumber != null) {
                        OutMsg.CardAppended = true;
                        OutMsg.Card = TransData.AccountNumber;
                    }
                    break;
                default:
                    OutMsg.PaymentMethod = outPaymentComplete.PAY_METH_CREDIT_CARD;
                    break;
            }//end switch( TransData.TransSubType )...
            OutMsg.FareAmountAppended = true;
            OutMsg.FareAmount = TransData.Fare;

            if( TransData.Extras > 0 ){
                OutMsg.ExtrasAmountAppended = true;
                OutMsg.ExtrasAmount = TransData.Extras;
            }

            if( TransData.Tax > 0 ){
                OutMsg.TaxAppended = true;
                OutMsg.Tax = TransData.Tax;
            }//end if( TransData.Tax > 0 )...

            if( TransData.Tip > 0 ){
                OutMsg.TipAmountAppended = true;
                OutMsg.TipAmount = TransData.Tip;
            }//end if( TransData.Tip > 0 )...

            if( (TransData.Surcharge > 0) || (TransData.Fee > 0) ){
                OutMsg.SurchargeAmountAppended = true;
                OutMsg.SurchargeAmount = TransData.Surcharge + TransData.Fee;
            }//end if( (TransData.Surcharge > 0) || (TransData.Fee > 0) )...

            if( TransData.Tolls > 0 ){
                OutMsg.TollsAmountAppended = true;
                OutMsg.TollsAmount = TransData.Tolls;
            }//end if( TransData.Tolls > 0 )...

            if( TransData.Discount > 0 ){
                OutMsg.DiscountAppended = true;
                OutMsg.Discount = TransData.Discount;
            }//end if( TransData.Discount > 0 )...

            if( TransData.Collect > 0 ){
                OutMsg.CollectAppended = true;
                OutMsg.Collect = TransData.Collect;
            }//end if( TransData.Collect > 0 )...

            if( TransData.ApprovedAmount > 0 ){
                OutMsg.ApprovedAppended = true;
                OutMsg.Approved = TransData.ApprovedAmount;
            }//end if( TransData.ApprovedAmount > 0 )...

            OutMsg.NoTrip = TransData.NoTrip;
            OutMsg.ShiftUUidAppended = false;
            if( (TransData.ShiftUUid != null) && (TransData.ShiftUUid.length() > 0 ) ){
                OutMsg.ShiftUUidAppended = true;
                OutMsg.ShiftUUid = TransData.ShiftUUid;
            }

            OutMsg.RefIdAppended = false;
            if( (TransData.ReferenceId != null) && (TransData.ReferenceId.length() > 0 ) ){
                OutMsg.RefIdAppended = true;
                OutMsg.ReferenceId = TransData.ReferenceId;
            }//end if( (TransData.ReferenceId != null) && (TransData.ReferenceId.length() > 0 ) ) ...

            OutMsg.ProviderAppended = false;
            if( (TransData.TransSubType != Transaction.TRANS_SUB_TYPE_CASH) &&
                (mParent.pay.getProvider() != null) && (mParent.pay.getProvider().length() > 0 ) ){
                OutMsg.ProviderAppended = true;
                OutMsg.Provider = mParent.pay.getProvider();
            }//end if...

            OutMsg.JobRefNumAppended = false;
            if( (TransData.TripId != null) && (TransData.TripId.length() > 0) ){
                OutMsg.JobRefNumAppended = true;
                OutMsg.JobRefId          = TransData.TripId;
            }//end if( (TransData.TripId != null) && (TransData.TripId.length() > 0) )...

            OutMsg.AutoApproved      = TransData.bAutoApproved;

            long calInternalTrip  = 0;
            if( !TransData.NoTrip ) {
                try {
                    calInternalTrip = Long.parseLong(TransData.InternalTripId);
                } catch (Exception e){
                    e.printStackTrace();
                }//end try()...
            }

            if( (mParent.st.fares.onJob()) && (calInternalTrip == mParent.st.fares.currJob.Number) )
            {
                if(  (OutMsg.PaymentMethod == outPaymentComplete.PAY_METH_MAPI) && (mParent.st.fares.currJob.PS != null) ){
                    OutMsg.PairingToken = mParent.st.fares.currJob.PS.pairingToken;
                    OutMsg.ProviderAppended = true;
                    OutMsg.Provider = "MAPI";
                    TransData.Provider = OutMsg.Provider;
                    OutMsg.CardTypeAppended = true;
                    OutMsg.CardType = "Arro";
                    TransData.CardType = OutMsg.CardType;

                    OutMsg.SequenceNumberAppended = true;
                    if( mParent.st.fares.currJob.PS.autoTipPercentage > 0 ){
                      long totalSales = TransData.Fare + TransData.Extras + TransData.Tax + TransData.Surcharge + TransData.Fee + TransData.Tolls - TransData.Discount;
                      OutMsg.TipAmountAppended = true;
                      OutMsg.TipAmount = Math.round( totalSales * mParent.st.fares.currJob.PS.autoTipPercentage / 100 );
                      TransData.Tip    = OutMsg.TipAmount;
                    }//end if

                    if( mParent.st.fares.currJob.PC != null ){
                        OutMsg.SequenceNumber = String.valueOf( mParent.st.fares.currJob.PC.tripId );
                    }else{
                        OutMsg.SequenceNumber = String.valueOf( mParent.st.fares.currJob.Number );
                    }//end else.

                    if( (mParent.st.fares.currJob.PS.shiftUuid != null) && (mParent.st.fares.currJob.PS.shiftUuid.length() > 0)){
                        OutMsg.ShiftUUidAppended = true;
                        OutMsg.ShiftUUid = mParent.st.fares.currJob.PS.shiftUuid;
                        TransData.ShiftUUid = OutMsg.ShiftUUid;
                    }
                }//end if...
                fillPaymentCompleteDetails( OutMsg, mParent.st.fares.currJob );
            }//end if( (mParent.st.fares.onJob()) && (calInternalTrip == mParent.st.fares.currJob.Number) )...

            OutMsg.TransTimeUtcEpoch = TransData.TransTimeUtcEpoch;
            if( TransData.DriverId > 0 ){
                OutMsg.DriverIdAppended = true;
                OutMsg.DriverId = String.valueOf( TransData.DriverId );
            }//end if( TransData.DriverId > 0 )...
            if( TransData.JobGuid.length() > 0 ){
                OutMsg.JobGUIDAppended = true;
                OutMsg.JobGUID = TransData.JobGuid;
            }//end if( TransData.JobGuid.length() > 0 )...
            else if( mParent.st.fares.onJob() && (mParent.st.fares.getLastJob().sJobUuid.length() > 0) ){

                OutMsg.JobGUIDAppended = true;
                OutMsg.JobGUID         =  mParent.st.fares.getLastJob().sJobUuid;
            }//end else if...
            mParent.Rec.log("Comm", OutMsg.toString());
            AppPacket msgOut = new AppPacket();

            msgOut.PacketType  = outPaymentComplete.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();

            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
        }catch(Exception e){
            mParent.Rec.log("sendPaymentComplete", "Error:"+e.getMessage());
        }
    }//end sendPaymentComplete()

    public void sendTripDone()
    {
        try {
            if( mParent.pim != null ) {
                if( (mParent.getCurrentJob() != null) && (mParent.isPaymentBlockedOnPIM( mParent.getCurrentJob().Job ) != -1) ){
                    mParent.pim.pim.ngp.paymentAbort();
                }else {
                    mParent.pim.pim.ngp.paymentDone();
                }//end else.
            }//end if( mParent.pim != null )...
            mParent.setPassengerScreen( 1 );
            mParent.Rec.log("Comm","Trip Done");
            outSystemEvent Evnt = new outSystemEvent();
            Evnt.EventId = outSystemEvent.EVENT_JOB_COMPLETE;
            AppPacket msgOut = new AppPacket();

            msgOut.PacketType = outSystemEvent.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj = Evnt;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

            mParent.checkMeterState();
            if( mParent.entry != null ){
                mParent.entry.hide();
            }//end if.
        } catch (RemoteException e) {
        }
    }//end sendTripDone()...

    public void sendMeterStats( CmiInterface.StatsData Stats )
    {
        try {
            String sMsg = "";
            int Type = 0;

            if( mParent.p != null ){
                Type = mParent.p.MeterType;
            }//end if( mParent.p != null )...
            if( mParent.taximeter != null ) {
                Type = CMI.METER_TYPE_FAKE;
            }//end if( mParent.taximeter != null )...

            sMsg  = "Meter stats Type: " + Type +"\r\n";
            sMsg += "\t\ttotalDistance:" + Stats.totalDistance+"\r\n";
            sMsg += "\t\ttotalTrips:" + Stats.totalTrips+"\r\n";
            sMsg += "\t\ttotalPaidDistance:" + Stats.totalPaidDistance+"\r\n";
            sMsg += "\t\ttotalFares:" + Stats.totalFares+"\r\n";
            sMsg += "\t\ttotalExtras:" + Stats.totalExtras+"\r\n";
            sMsg += "\t\ttotalSurcharges:" + Stats.totalSurcharges+"\r\n";
            sMsg += "\t\ttotalTax:" + Stats.totalTax;

            mParent.Rec.log("Comm", sMsg );

            outMeterStats OutMsg = new outMeterStats();
            AppPacket msgOut = new AppPacket();

            switch( Type )
            {
                case CMI.METER_TYPE_NONE:
                    OutMsg.MeterType = outMeterStats.NO_METER;
                    break;
                case CMI.METER_TYPE_CENTRODYNE_S620:
                case CMI.METER_TYPE_CENTRODYNE_S700:
                case CMI.METER_TYPE_CENTRODYNE_S610:
                    OutMsg.MeterType = outMeterStats.CENTRODYNE_METER;
                    break;
                case CMI.METER_TYPE_PULSAR_2030R:
                    OutMsg.MeterType = outMeterStats.PULSAR_METER;
                    break;
                case CMI.METER_TYPE_RECORD:
                    OutMsg.MeterType = outMeterStats.RECORD_METER;
                    break;
                case CMI.METER_TYPE_VERIFONE_TAXITRONIC:
                    OutMsg.MeterType = outMeterStats.TAXITRONIC_METER;
                    break;
                case CMI.METER_TYPE_FAKE:
                    OutMsg.MeterType = 8;
                    break;
                default:
                    OutMsg.MeterType = outMeterStats.DISCRETE_METER;
                    break;
            }//end switch...
            OutMsg.StatsType = 0;
            OutMsg.TotalDistance      = Stats.totalDistance;
            OutMsg.TotalExtras        = Stats.totalExtras;
            OutMsg.TotalFares         = Stats.totalFares;
            OutMsg.TotalPaidDistance  = Stats.totalPaidDistance;
            OutMsg.TotalTax           = Stats.totalTax;
            OutMsg.TotalTrips         = Stats.totalTrips;

            msgOut.PacketType  = outMeterStats.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

        } catch (RemoteException e) {
        }
    }//end sendMeterStats()...

    public void sendStatus( boolean syncRequest )
    {
        try {
            outStatusResponse OutMsg = new outStatusResponse();
            AppPacket msgOut = new AppPacket();

            OutMsg.Emergency = mParent.st.getPanic();
            OutMsg.MeterOn   = mParent.onMeter();
            if( (mParent.p != null) && (mParent.p.CMIHandle != null) )
            {
                OutMsg.MeterOn  = mParent.p.CMIHandle.isMeterOn();
            }//end if( (mParent.p != null) && (mParent.p.CMIHandle != null) )...

            switch( mParent.st.getStatus() )
            {
                case Constants.STATUS_IDLE:
                case Constants.STATUS_LOGGED_IN:
                case Constants.STATUS_BOOKED_IN:
                case Constants.STATUS_PAYMENT:
                case Constants.STATUS_CHARGE_VERIFY:
                    OutMsg.Mode = outStatusResponse.MODE_IDLE;
                    break;
                case Constants.STATUS_ENROUTE:
                    OutMsg.Mode = outStatusResponse.MODE_ENROUTE;
                    break;
                case Constants.STATUS_HIRED:
                    OutMsg.Mode = outStatusResponse.MODE_PICKED_UP;
                    break;
                default:
                    break;
            }//end switch( mParent.st.getStatus() )...


            OutMsg.ZoneNumber = (mParent.st.now.lastZonePosition == null) ? 0 : mParent.st.now.lastZonePosition.PrimaryZoneNumber;
            OutMsg.ExtendGps  = (mParent.st.now.lastTerminalConfig != null) && mParent.st.now.lastTerminalConfig.GpsReporting.useExtended;
            OutMsg.SyncRequest = syncRequest;
            msgOut.PacketType  = outStatusResponse.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();

            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = OutMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

        } catch (RemoteException e) {
        }
    }//end sendStatus()...

    public void sendMDTInfo( )
    {
        try {
            AppPacket msgOut      = new AppPacket();
            outMDTInfo mdtInfo = mParent.st.getMDTInfo();
            if( mParent.st.now.lastTerminalConfig != null ){
                mdtInfo.TermConfigReceived = true;
            }//end if...
            mdtInfo.ExtendedJobOfferSupport = true;
            mParent.Rec.log("Comm", mdtInfo.toString());
            msgOut.PacketType  = outMDTInfo.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = mdtInfo;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
            mParent.st.MDTInfoSent = true;
        } catch (RemoteException e) {
        }
    }//end sendMDTInfo()...

    public void sendTripReport( JobState currJob )
    {
        try {
            if( currJob == null ){
                mParent.Rec.log("Comm", "NOTHING TO REPORT ?!?");
                return;
            }//end if( currJob == null )...

            currJob.Report.DriverId = String.valueOf(mParent.st.getDriverID());
            currJob.Report.JobGUID = currJob.sJobUuid;

            mParent.Rec.log("Comm","Trip Report:"+currJob.Report.toString());

            AppPacket msgOut = new AppPacket();
            msgOut.PacketType  = outTripReport.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj         = currJob.Report;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

        }catch(Exception e){
            mParent.Rec.log("Comm","Trip Report Error:"+e.getMessage());
        }
    }//end sendTripReport()...

    public boolean sendStopViaForm( FormConfig Config ,String stopType )
    {

        Log.d("COMM", "Stop Service Type:"+stopType);
        String fRec = "<Form id=\"" + Config.Number + "\" ver=\"" + Config.Version + "\" flds=\"" + Config.NumberOfFields + "\" type=\"" + Config.Type + "\">";
        for( int x = 0 ; x < Config.Fields.size() ; x++ ) {
            FormField fld = Config.Fields.get(x);

            fRec += "<Field id=\"" + x + "\" type=\"" + fld.Type+"\" ";

            if( fld.Fill == FormField.FILL_SERVICE_TYPE )
            {
                stopType = stopType.replace("\"","'");
                if( stopType.length() > fld.Length )  //Summary chars > Len allowed in form.
                {
                    fRec += "value=\"" + stopType.substring(0,fld.Length )+ "\"";
                }
                else {
                    fRec += "value=\"" + stopType + "\"";
                }
            }//end if( fld.Fill == 68 )...
            else
                fRec += "value=\"\"";
            fRec += " />";
        }//end for( int x = 0 ; ...

        fRec += "</Form>";

        Log.d("COMM", "Stop Form:'" + fRec );
        sendForm( fRec );
        return false;
    }//end sendStopViaForm()...

    public boolean sendDestinationViaForm( FormConfig Config, String address, float lattitude,float longitude,int amount )
    {

        Log.d("COMM", "destinationTo Address:'" + address+"'  "+lattitude+","+longitude+" amount:"+amount);
        String fRec = "<Form id=\"" + Config.Number + "\" ver=\"" + Config.Version + "\" flds=\"" + Config.NumberOfFields + "\" type=\"" + Config.Type + "\">";
        for( int x = 0 ; x < Config.Fields.size() ; x++ ) {
            FormField fld = Config.Fields.get(x);

            fRec += "<Field id=\"" + x + "\" type=\"" + fld.Type+"\" ";

            switch (fld.Fill) {
                case FormField.FILL_ADDRESS: {
                    address = address.replace("\"", "'");
                    if (address.length() > fld.Length)  //Summary chars > Len allowed in form.
                    {
                        fRec += "value=\"" + address.substring(0, fld.Length).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "\"";
                    } else {
                        fRec += "value=\"" + address.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "\"";
                    }
                }
                break;
                case FormField.FILL_LATITUDE: {
                    String latt = String.valueOf(lattitude);
                    if (latt.length() > fld.Length)  //Summary chars > Len allowed in form.
                    {
                        fRec += "value=\"" + latt.substring(0, fld.Length) + "\"";
                    } else {
                        fRec += "value=\"" + latt + "\"";
                    }
                }
                break;
                case FormField.FILL_LONGITUDE:
                {
                    String longi = String.valueOf(longitude);
                    if (longi.length() > fld.Length)  //Summary chars > Len allowed in form.
                    {
                        fRec += "value=\"" + longi.substring(0, fld.Length) + "\"";
                    } else {
                        fRec += "value=\"" + longi + "\"";
                    }
                }
                break;
                case FormField.FILL_ESTIMATE: {
                    fRec += "value=\"" + String.valueOf(amount) + "\"";
                }
                break;
                default:
                    fRec += "value=\"\"";
                    break;
            }//end switch( fld.Fill )...
            fRec += " />";
        }//end for( int x = 0 ; ...

        fRec += "</Form>";

        Log.d("COMM", "destinationTo Form:'" + fRec );
        sendForm( fRec );
        return false;
    }//end sendDestinationViaForm()...

    public void sendSignOnRequest( String DriverID, String DriverPin )
    {
        try {
            mParent.Rec.log("Comm","Send SignOn Request:"+DriverID);

            outSignOnReq signOnRequest = new outSignOnReq();
            signOnRequest.DriverId = DriverID;
            signOnRequest.DriverPin = DriverPin;

            signOnRequest.DriverPinAppended = true;
            AppPacket msgOut = new AppPacket();
            msgOut.PacketType = outSignOnReq.PacketType;
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj = signOnRequest;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);

        }catch(RemoteException e)
        {

        }
    }//end sendSignOnRequest()

    public void sendTextMessage( String TextMessage ) {
        try {
            outTextMessage textMsg = new outTextMessage();
            textMsg.Text = TextMessage;
            AppPacket msgOut = new AppPacket();

            mParent.Rec.log("Comm", " TextMessage:" + TextMessage);
            msgOut.PacketType = outTextMessage.PacketType;
            msgOut.JobNumber = setJobNumberInOutMsg();
            msgOut.AppModCount = MsgModCnt++;
            msgOut.Obj = textMsg;

            Message msg = Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, msgOut);
            mService.send(msg);
        }catch (Exception e){
            mParent.Rec.log("DriveLinQ", "sendTextMessage:: Error:" + e.getMessage());
        }
    }//end sendTextMessage()...
}//end class Com...
