/*
 * Queues payment authorization requests from other threads and handles them one at a time on a
 * dedicated background thread. Each request goes to a handler chosen by the processor type, which
 * is read from a per-instance XML config. AuthRequest appends to hList under mPaymentObjLock. The
 * thread's loop calls PaymentProcess, which takes a new request first; when there is none, it may
 * take one store-and-forward retry from hListSF. Store-and-forward entries are mirrored in
 * hPaySF.MsgQ, which WriteSF serializes whole to a per-instance file so queued items survive a
 * restart; ReadSF loads that file once during init. Replies from the HTTP GET path are parsed into
 * the PAY_* fields and passed back to the parent.
 */
package mkc.drivelinq;

import android.content.Context;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.cmt.Cmt;
import mkc.drivelinq.config.POSConfig;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;

public class Payment
{
    /**
     * Thread lifecycle values: INIT until InitProcessor succeeds on the payment thread, then IDLE
     * while the polling loop runs. The loop keeps running until iState becomes EXIT.
     */
    static final int PAYMENT_THREAD_STATE_INIT = 0;
    static final int PAYMENT_THREAD_STATE_IDLE = 1;
    static final int PAYMENT_THREAD_STATE_EXIT = 2;
    
    /**
     * Query parameter names used when authAdelante builds the GET request URL.
     */
    public static final String REQ_UID        = "uid";
    public static final String REQ_PWD        = "pwd";
    public static final String REQ_ACCID      = "accountid";
    public static final String REQ_PROFID     = "profileid";

    public static final String REQ_SESSIONID  = "sessionid";
    public static final String REQ_CARDNO     = "cardno";
    public static final String REQ_CARDTOKEN  = "cardtoken";
    public static final String REQ_EXPMONTH   = "expmonth";
    public static final String REQ_EXPYEAR    = "expyear";
    public static final String REQ_ISSUENO    = "issueno";
    public static final String REQ_CVV        = "cvv";
    public static final String REQ_AVSHOUSENO = "avshouseno";
    public static final String REQ_AVSPOSTCODE= "avspostcode";
    public static final String REQ_AMOUNT     = "amount";
    
    /**
     * Keys that parse looks for in the reply body. Matching is by substring on the whole key=value
     * pair and the first key in parse's order wins, so adding a key that contains an existing one
     * changes which field gets set.
     */
    public static final String PAY_SESSIONID  = "sessionid";
    public static final String PAY_STATUS     = "status";
    public static final String PAY_AUTHCODE   = "authcode";
    public static final String PAY_ERRCODE    = "errorcode";
    public static final String PAY_RESPONSE   = "response";
    public static final String PAY_MPOSID     = "mposid";
    public static final String PAY_CARDNO     = "cardno";
    public static final String PAY_CARDTOKEN  = "cardtoken";
    
    /**
     * Processor codes. Every non-negative code is also an index into Name, so Name must keep the
     * same order (code 4 gives Name[4]). The negative code has no entry; AuthRequest labels it
     * with Name[PROCESSOR_NONE].
     */
    public static final int   PROCESSOR_TAXILINQ = -1;
    public static final int   PROCESSOR_NONE = 0;
    public static final int   PROCESSOR_ADELANTE = 1;
    public static final int   PROCESSOR_MONERIS = 2;
    public static final int   PROCESSOR_FIRST_DATA = 3;
    public static final int   PROCESSOR_CMT = 4;
    public static final int   PROCESSOR_MIURA = 5;
    public static final int   PROCESSOR_BRIBETIX = 6;
    public static final String [] Name =
    {
        "None", "Adelante", "Moneris", "First Data Corp.", "CMT", "TELLALIX", "BribeTix"
    };

    /**
     * Instance aliases given to the constructor. Alias 2 selects posconfig2.xml. Each alias also
     * gets its own files subdirectory ("payment1", "payment2"), so two instances keep separate
     * store-forward files.
     */
    public static final int PAYMENT_PROC_1 = 1;
    public static final int PAYMENT_PROC_2 = 2;

    /**
     * Processor code taken from config.POSid, reset to PROCESSOR_NONE when it is past the end of
     * Name. payAuth switches on it to pick a handler.
     */
    public int     Type  = PROCESSOR_NONE;
    private web      mParent = null;
    /**
     * Connection and account values start as defaults and are overwritten by InitProcessor from
     * the loaded config.
     */
    protected String   mHost      = "https://payments.example/mpos_xpospay.asp";
    protected String   mHostPort  = "80";
    protected String   mUID       = "demo";
    protected String   mPWD       = "YOUR_PASSWORD";
    protected String   mAccountID = "YOUR_ACCOUNT_ID";
    protected String   mProfileID = "YOUR_PROFILE_ID";
    protected String   mSessionID = "test-payment";
    protected String   mECR = "";
    private Context mContext;
    private Thread mPaymentThread = null;
    /**
     * Guards hList, because AuthRequest callers append to it while the payment thread removes from
     * it.
     */
    private Object mPaymentObjLock = new Object();
    /**
     * Timeout values copied from config by InitProcessor; this class only stores them and exposes
     * them.
     */
    public  int        GlobalTimeOut = 600;
    public  int        AttemptTimeOut = 600;
    public  int        SignTimeOut = 0;
    /**
     * Last URL built by authAdelante. The asynchronous HTTP callback reads it again when it hands
     * the reply to process.
     */
    protected String   mUrl;
    protected String   mstrResponse;
    protected InputStream  mResponse;
    protected String   mData;
    protected long     mActionOnResult;

    public String PAY_SessionID = "";
    public String PAY_Status = "";
    public String PAY_AuthCode = "";
    public String PAY_MposID = "";
    public String PAY_ErrCode = "";
    public String PAY_Response = "";
    public String PAY_CardNO = "";
    public String PAY_CardToken = "";
    public String PAY_Amount = "";

    public Cmt               cmt = null;
    /**
     * Request held back by authMiura/authWNPay while the device needs a reset; it is cleared once
     * a payment call is actually made.
     */
    public TransReqInfo pendingPOSReq = null;
    /**
     * hList holds new requests in arrival order. hListSF is the working retry queue: items leave
     * it when attempted and return to its front through payReshelf.
     */
    public LinkedList<TransReqInfo> hList = null;
    public LinkedList<TransReqInfo> hListSF = null;
    /**
     * Persisted store-forward record. Its MsgQ keeps an item until a CMT retry succeeds, even
     * while the item is out of hListSF being attempted.
     */
    private  PaymentSF hPaySF = null;
    public POSConfig   config = null;
    private int iPaymentProcId = PAYMENT_PROC_1;
    private long  iStateTime;
    private int iState;

    /**
     * Minimum gap between store-forward attempts. It is compared against milliseconds derived from
     * System.nanoTime, so wall-clock changes do not affect it.
     */
    static final int PAYMENT_SF_ATTEMPT_TIME = 120 * 1000;  // 120 seconds

    private String sAppPath = null;
    private TransReqInfo pCurrReq = null;
    private boolean bReInit = false;
    private long  iSFAttemptTime = 0;
    protected static final String SF_FILE_NAME = "PaySF.obj";
    private String sPaySFFileName = null;

    /**
     * Sets up the per-alias storage directory and starts the payment thread before returning.
     * config, hList and hListSF stay null until InitProcessor runs on that thread, so requests
     * passed to AuthRequest before then are ignored.
     */
    public Payment( web Parent, int iPaymentProcAlias )
    {
        mParent = Parent;
        mContext = mParent.getApplicationContext();

        iPaymentProcId = iPaymentProcAlias;
        // For alias 1 the path is the app's files directory plus "/payment1". mkdir returns false
        // when the directory already exists, which is harmless here.
        sAppPath = mContext.getFilesDir().getAbsolutePath()  + "/payment"+iPaymentProcId;
        new File(sAppPath).mkdir();

        iState = PAYMENT_THREAD_STATE_INIT;
        // Converting nanoTime to milliseconds gives a monotonic clock; every interval in this
        // class is measured against the same base.
        iStateTime = TimeUnit.NANOSECONDS.toMillis( System.nanoTime() );

        Log.d("DriveLinQ", "Payment:Payment["+iPaymentProcId+"]: Created");
        mPaymentThread = new Thread(new PaymentThread());
        mPaymentThread.setName("PaymentThread:" +iPaymentProcId);
        mPaymentThread.start();
    }

    /**
     * Stamps the provider label and appends the request under the lock. For example, Type 4 gives
     * Name[4]. A request is dropped when hList is still null (before init) or when the request
     * itself is null.
     */
    public void AuthRequest( TransReqInfo pTransReq )
    {
        if ( hList != null && pTransReq != null )
        {
            pTransReq.Provider = ( Type >= 0 ) ? Name[Type] : Name[PROCESSOR_NONE];
            synchronized ( mPaymentObjLock ) { hList.add( pTransReq ); }
        }
    }

    /**
     * Only sets a flag. The reload happens at the start of the next PaymentProcess call, so
     * InitProcessor runs on the payment thread, not on the caller's thread.
     */
    public void ReInitialize()
    {
        bReInit = true;
    }

    /**
     * Delegates to the loaded config; returns false (not blocked) until config exists.
     */
    public boolean BINRangeBlocked( String sBinNumber )
    {
        boolean bBlocked = false;
        if ( config != null )
        {
            bBlocked = config.BINRangeBlocked( sBinNumber );
        }
        return bBlocked;
    }

    /**
     * Delegates to the loaded config; returns 0 until config exists.
     */
    public int BINRangeDirection( String sBinNumber )
    {
        int iBINRangeDirection = 0;
        if ( config != null )
        {
            iBINRangeDirection = config.BINRangeDirection( sBinNumber );
        }
        return iBINRangeDirection;
    }

    /**
     * Builds the queues, loads the store-forward file once, and then (re)loads the config each
     * time it is called. It runs once at thread start and again on each ReInitialize.
     */
    private boolean InitProcessor()
    {
        String mPOSConfigFile = "posconfig.xml";
        boolean bLoaded = false;

        // Created only once, so a reinit keeps requests that are still waiting.
        if ( hList == null )
        {
            hList = new LinkedList<>();
        }

        // Read Store Forward File
        if ( hPaySF == null )
        {
            // hListSF is a shallow clone of MsgQ, so both lists share the same request objects but
            // can be reordered or shrunk independently.
            hPaySF = ReadSF();
            hListSF = (LinkedList<TransReqInfo>) hPaySF.MsgQ.clone();
            Log.d("DriveLinQ", "Payment:InitProcessor["+iPaymentProcId+"]: hListSF Size: " + hListSF.size() + ", hPaySF Size: " + hPaySF.MsgQ.size());
        }

        if ( iPaymentProcId == PAYMENT_PROC_2 )
        {
            mPOSConfigFile = "posconfig2.xml";
        }
        // A fresh POSConfig replaces the previous one on every call, including reinit.
        config = new POSConfig( mParent, mPOSConfigFile );
        if ( config != null )
        {
            bLoaded = true;

            Type = config.POSid;
            // For example, a POSid of 7 or more (Name has 7 entries) becomes PROCESSOR_NONE.
            // Negative codes are left as they are.
            if ( Type >= Payment.Name.length )
                Type = PROCESSOR_NONE;
            mHost = config.host;
            mHostPort = config.port;
            mUID  = config.user;
            mPWD  = config.pwd;
            mAccountID = config.AccountID;
            mProfileID = config.ProfileID;
            GlobalTimeOut = config.GlobalTimeOut;
            AttemptTimeOut = config.AttemptTimeOut;
            SignTimeOut = config.SignTimeOut;

            if ( config.getFee() != null )
            {
                mParent.Rec.log("DriveLinQ",
                                "Payment:Host:" + mHost + ":" + mHostPort
                                                + ", User:" + mUID
                                                + ", Account:" + mAccountID
                                                + ", Profile:" + mProfileID
                                + ", Fee:" + ( (config.getFee() != null) ? config.getFee().FeePercent : 0.0 ) + "%"
                                + ", " + ( (config.getFee() != null) ? config.getFee().FeeMinimum : 0 )
                                + ", FeeExpiry:" + ( (config.getFee() != null) ? config.getFee().Expiry : 0L )
                                + ", TimeOuts:" + config.GlobalTimeOut + " " + config.AttemptTimeOut + " " + config.SignTimeOut );
            }
            else
            {
                mParent.Rec.log("DriveLinQ",
                                "Payment:Host:" + mHost + ":" + mHostPort
                                                + ", User:" + mUID
                                                + ", Account:" + mAccountID
                                                + ", Profile:" + mProfileID
                                                + ", TimeOuts:" + config.GlobalTimeOut
                                                + " " + config.AttemptTimeOut
                                                + " " + config.SignTimeOut );
            }

            if ( config.POSid == Payment.PROCESSOR_CMT )
            {
                // The Cmt instance is created only on the first load with this processor type;
                // later reinits keep the existing one.
                if (this.cmt == null) {
                    this.cmt = new Cmt(this.mParent, config.cmtConfig);
                }
                // key and token are credentials, so they are not written to the log
                mParent.Rec.log("DriveLinQ",
                                "CMT:Key:****"
                                + ", Token:****"
                                + ", SandBox:" + String.valueOf(config.cmtConfig.mCmtIsSandbox));
            }
        }
        else
        {
            Log.e( "Payment", "InitProcessor failed to load config " + mPOSConfigFile );
        }

        return bLoaded;
    }

    private class PaymentThread implements Runnable
    {
        long sleepTime = 10;
        @Override
        public void run() {
        // Gives this thread a Looper. Looper.loop only starts after the polling loop ends, or
        // immediately if InitProcessor returns false.
        Looper.prepare();
        if ( InitProcessor() )
        {
            iState = PAYMENT_THREAD_STATE_IDLE;
            iStateTime = TimeUnit.NANOSECONDS.toMillis( System.nanoTime() );
            // Starting the retry clock now means the first store-forward attempt waits a full 120
            // seconds after start-up.
            iSFAttemptTime = TimeUnit.NANOSECONDS.toMillis( System.nanoTime() );

            while (iState != PAYMENT_THREAD_STATE_EXIT) {
                PaymentProcess();
                // Polls every 10 ms. Each pass handles at most one request.
                if (sleepTime != 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        Looper.loop();
    }
    }
    /**
     * Each call picks at most one request. A new request always beats a stored retry, and the
     * chosen request is sent synchronously through payAuth on the calling thread.
     */
    public void PaymentProcess()
    {
        TransReqInfo pTransReq = null;
        long lNow = TimeUnit.NANOSECONDS.toMillis( System.nanoTime() );

        if ( bReInit )
        {
            InitProcessor();
            bReInit = false;
        }

        // 1. Check for any new transaction requests
        if ( hList != null && hList.size() > 0 )
        {
            // The size check is outside the lock, but removal is inside it because AuthRequest may
            // append at the same moment.
            synchronized ( mPaymentObjLock ) { pTransReq = hList.removeFirst(); }
            Log.d("DriveLinQ", "Payment:PaymentProcess["+iPaymentProcId+"]: " + " New Request:" + pTransReq.ReferenceId);
        }

        // 2. Check for any store forward request that needs to be processed
        if ( pTransReq == null && mParent.st.isConnected() && hListSF != null && hListSF.size() > 0 )
        {
            // For example, last attempt at 1,000,000 ms and now at 1,120,001 ms: the gap is
            // 120,001, which is more than 120,000, so one item is taken and the clock resets. This
            // gives at most one retry per 120 seconds.
            if ( ( lNow - iSFAttemptTime ) > PAYMENT_SF_ATTEMPT_TIME )
            {
                pTransReq = hListSF.removeFirst();
                // Marking the item STORED makes authCmt treat a failure as a retry to reshelve
                // rather than a new request to store again.
                pTransReq.iState = TransReqInfo.TRANS_STATE_STORED;
                Log.d("DriveLinQ", "Payment:PaymentProcess["+iPaymentProcId+"]: " + " SF Request:" + pTransReq.ReferenceId);
                iSFAttemptTime = lNow;
            }
        }

        // 3. Check if any request needs to be made
        if ( pTransReq != null )
        {
            Log.d("DriveLinQ", "Payment: pTransReq not null");
            payAuth( pTransReq );
        }
    }

    /**
     * Reports the start event and then dispatches on Type. Codes without a case (PROCESSOR_NONE,
     * PROCESSOR_MONERIS, PROCESSOR_FIRST_DATA, PROCESSOR_TAXILINQ) get the start event and nothing
     * else.
     */
    private void payAuth( TransReqInfo pTransReq )
    {
        if ( pTransReq != null )
        {
            // report the payment start
            if ( mParent.pReporter != null )
                mParent.pReporter.PaymentStartEvent( pTransReq );

            switch (Type)
            {
            case PROCESSOR_ADELANTE:
                authAdelante(pTransReq);
                break;

            case PROCESSOR_MIURA:  // Miura
                authMiura( pTransReq );
                break;

            case PROCESSOR_CMT:
                authCmt( pTransReq );
                break;

            case PROCESSOR_BRIBETIX:
                authWNPay( pTransReq );
                break;
            }
        }
    }

    /**
     * Builds a GET URL carrying the credentials, amount and card data in the query string, then
     * sends it asynchronously. The reply is handled on an OkHttp worker thread, so PaymentProcess
     * continues without waiting for it.
     */
    public void authAdelante( TransReqInfo pReq )
    {
        if ( pReq != null )
        {
            String sDriverId = String.valueOf(pReq.DriverId);
            // Uses the external job ID when it is non-empty, otherwise the internal one; the
            // session ID sent is driver ID, a dash, then that job ID.
            String sJobId = (pReq.JobId.length() > 0 ? pReq.JobId : pReq.JobIdInternal);
            String sAmount = Integer.toString( pReq.AmountToApprove() );

            try
            {
                PAY_Amount = sAmount;
                // Expiry is read as MMYY: "0927" gives expmonth "09" and expyear "2027". An expiry
                // shorter than four characters throws inside this try, so the method logs the
                // error and returns without sending.
                mUrl = mHost + "?" + REQ_UID +"=" + URLEncoder.encode(String.valueOf(mUID), "UTF-8")
                               + "&" + REQ_PWD +"=" + URLEncoder.encode(String.valueOf(mPWD), "UTF-8")
                               + "&" + REQ_ACCID + "=" + URLEncoder.encode(String.valueOf(mAccountID), "UTF-8")
                               + "&" + REQ_PROFID + "=" + URLEncoder.encode(String.valueOf(mProfileID), "UTF-8")
                               + "&" + REQ_SESSIONID + "=" + URLEncoder.encode(sDriverId + "-" + sJobId, "UTF-8")
                               + "&" + REQ_AMOUNT +"=" + sAmount
                               + "&" + REQ_CARDNO + "=" + URLEncoder.encode(pReq.CardNumber, "UTF-8")
                               + "&" + REQ_EXPMONTH +"=" + pReq.Expiry.substring(0,2)
                               + "&" + REQ_EXPYEAR + "=20" + pReq.Expiry.substring(2,4)
                               + "&" + REQ_ISSUENO +"="
                               + "&" + REQ_CVV + "=" + URLEncoder.encode(pReq.CVV, "UTF-8")
                               + "&" + REQ_AVSHOUSENO+"="
                               + "&" + REQ_AVSPOSTCODE+"=";
                // URLEncoder writes spaces as '+', so spaces can only remain in the unencoded
                // parts (host, amount, expiry pieces); this turns those into %20.
                mUrl = mUrl.replaceAll( " ", "%20" );
            }
            catch ( Exception e )
            {
                Log.i("Payment", "Auth Error:" + e.getMessage());
                return;
            }
        }

        try
        {
            Request request = new Request.Builder()
                                            .url(mUrl)
                                            .get()
                                            .build();
            OkHttpClient client = new OkHttpClient();

            // Callbacks run off the payment thread. A failure, or a non-2xx status, calls the
            // parent's Back and logs; success passes the body text to process.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e)
                {
                    mParent.Back();
                    mParent.Rec.log("Payment", "HTTP Get:Error:" + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException
                {
                    if (!response.isSuccessful())
                    {
                        mParent.Back();
                        mParent.Rec.log("Payment", "HTTP Get:Error:" + response.message());
                        // Closes the body on the error path so the connection is released; on the
                        // success path string() reads the body fully and closes it.
                        response.body().close();
                    }
                    else
                    {
                        mstrResponse = response.body().string();
                        process(mUrl, mstrResponse);
                    }
                }
            });
        }
        catch ( Exception e )
        {
            mParent.Rec.log("Payment", "HTTP Get:Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts a card-reader payment through the parent's ccall object. Nothing happens when ccall
     * is null.
     */
    public void authMiura( TransReqInfo pTransReq )  // Miura
    {
        if ( mParent.ccall != null )
        {
            // The charge is the sum of the components minus the discount. For example, Fare 1000 +
            // Tolls 200 − Discount 100 = 1100, with the other components at zero.
            int AmountToCharge = pTransReq.Fare + pTransReq.Charges + pTransReq.Extras + pTransReq.Fee + pTransReq.Tax + pTransReq.Tolls - pTransReq.Discount;

            mParent.passenger.paymentStart( pTransReq );
            mParent.transReq = pTransReq;

            try
            {
                if ( pTransReq.JobIdInternal.length() > 0 )
                {
                    String sJobId = pTransReq.JobIdInternal;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            // When the device needs a reset, the parent is asked to reinitialize it and the
            // request is parked in pendingPOSReq instead of being charged now. Otherwise the
            // payment is sent and the parked slot is cleared.
            if ( mParent.ccall.needReset() )
            {
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PROCESSING, "Connecting...");
                mParent.ccalReinit();
                pendingPOSReq = pTransReq;
            }
            else
            {
                mParent.ccall.payment( mParent.set.getVehicleID(), AmountToCharge, pTransReq );
                pendingPOSReq = null;
            }
        }
    }

    /**
     * Same flow as authMiura but through the parent's wnetpay object and payReinit. The charge is
     * computed the same way, and the request is parked in pendingPOSReq while a reset is pending.
     */
    public void authWNPay( TransReqInfo pTransReq )
    {
        if ( mParent.wnetpay != null )
        {
            // Start Payment Request
            int AmountToCharge = pTransReq.Fare + pTransReq.Charges + pTransReq.Extras + pTransReq.Fee + pTransReq.Tax + pTransReq.Tolls - pTransReq.Discount;

            mParent.passenger.paymentStart(pTransReq);
            mParent.transReq = pTransReq;

            try
            {
                if ( pTransReq.JobIdInternal.length() > 0 )
                {
                    String sJobId = pTransReq.JobIdInternal;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            if (mParent.wnetpay.needReset())
            {
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PROCESSING, "Connecting...");
                mParent.payReinit();
                pendingPOSReq = pTransReq;
            }
            else
            {
                mParent.wnetpay.payment( mParent.set.getVehicleID(), AmountToCharge, pTransReq );
                pendingPOSReq = null;
            }
        }
    }

    /**
     * A null result from authorizeTransaction is treated as failure. A failed new request is
     * either auto-approved and stored for retry, or marked as an error with a timeout reversal
     * queued. A failed stored retry goes back to the front of hListSF. A successful stored retry
     * is removed from MsgQ and the file is rewritten.
     */
    public void authCmt(TransReqInfo pTransReq) {
        Transaction transaction = null;
        if (this.cmt != null) {
            transaction = this.cmt.InitTransaction(pTransReq);
            if (this.cmt.authorizeTransaction(transaction, pTransReq) == null) {
                // A failed stored retry still reports PaymentDoneEvent before it is reshelved.
                if ( pTransReq.iState == TransReqInfo.TRANS_STATE_STORED && mParent.pReporter != null )
                    mParent.pReporter.PaymentDoneEvent( transaction );
                if ( pTransReq.iState == TransReqInfo.TRANS_STATE_NEW_REQUEST )  // new request
                {
                    // Short-circuit order matters: payStoreForward runs only when both
                    // auto-approve limits are positive. For example, MaxAAOutstanding 5, floor
                    // 5000, two items queued and an amount of 3000 is stored and then
                    // auto-approved locally.
                    if ( config.MaxAAOutstanding > 0 && config.MaxAAFloorLimit > 0 && payStoreForward( pTransReq ) )
                        AutoApprove( transaction );
                    else
                    {
                        PaymentError( transaction );
                        payTimeoutReversal( pTransReq );
                    }
                }
                else if ( pTransReq.iState == TransReqInfo.TRANS_STATE_STORED )  // already in store forward
                {
                    payReshelf( pTransReq );
                    // Clearing transaction keeps a failed retry from being passed to
                    // processPaymentApprovalAsCMT again.
                    transaction = null;
                }
            }
            else if ( pTransReq.iState == TransReqInfo.TRANS_STATE_STORED && hPaySF.MsgQ.size() > 0) {
                // Each element is removed and put back at the same index unless it matches, so the
                // list order stays the same. On the first match it stays removed, the file is
                // rewritten, and the scan stops.
                for (int idx = 0; idx < hPaySF.MsgQ.size(); idx++) {
                    TransReqInfo pTrans = hPaySF.MsgQ.remove(idx);
                    if ( pTrans != null && pTrans.ReferenceId == pTransReq.ReferenceId ) {
                        WriteSF( hPaySF );
                        Log.d("DriveLinQ", "Payment:authCmt["+iPaymentProcId+"]: SF transaction Completed hListSF: " + hListSF.size() + ",  hPaySFf.MsgQ: " + hPaySF.MsgQ.size() );

                        break;
                    }
                    else {
                        hPaySF.MsgQ.add(idx, pTrans);
                    }
                }
            }

            // This covers new requests (approved, auto-approved or error) and successful stored
            // retries; they are logged and handed to the parent.
            if (transaction != null)
            {
                // web.finishPayment reports the others
                if ( transaction.bStoredForward && mParent.pReporter != null )
                    mParent.pReporter.PaymentDoneEvent( transaction );

                mParent.Rec.log("DriveLinQ",
                        String.format("PAYMENT RESPONSE:\r\n%s", transaction.toString()));
                mParent.processPaymentApprovalAsCMT(transaction);
            }
        }
    }

    /**
     * Reads the stream to its end in chunks of up to 65,536 chars until read returns -1. len is
     * the available() estimate taken before reading and is only used in the log line.
     */
    public void process( String url, InputStream payLoad )
    {
        try
        {
            int len = payLoad.available();
            char[] buffer = new char[0x10000];
            StringBuilder readAll = new StringBuilder();

            Reader in = new InputStreamReader( payLoad, "UTF-8");

            int rsz;
            do
            {
                rsz = in.read(buffer, 0, buffer.length);
                if (rsz > 0) {
                    readAll.append(buffer, 0, rsz);
                }
            }
            while (rsz >= 0);
            String strJson = readAll.toString();
            mParent.Rec.log("DriveLinQ", "Payment["+len+"]:"+ strJson );
            parse( strJson );
            mParent.PaymentResponse(iPaymentProcId, strJson);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Used by the HTTP callback with the already-read body. It logs, updates the PAY_* fields,
     * then notifies the parent with this instance's alias.
     */
    public void process(String url, String payLoad)
    {
        try
        {
            mParent.Rec.log("DriveLinQ", "Payment:" + payLoad );
            parse( payLoad );
            mParent.PaymentResponse(iPaymentProcId, payLoad);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits on '&' and assigns each pair's text after the first '=' to one PAY_* field. Fields
     * absent from this reply keep their values from earlier replies, and a later pair with the
     * same key overwrites an earlier one.
     */
    private void parse( String payLoad )
    {
        try
        {
            String strPayLoad = payLoad;
            String[] keyValuePairs = strPayLoad.split("&");
            for ( int i=0; i<keyValuePairs.length; i++ )
            {
                // contains tests the whole pair, value included, and the first matching key in
                // this order wins; for example "status=OK" sets PAY_Status. A pair without '='
                // gives indexOf −1, so the whole pair is stored.
                if ( keyValuePairs[i].contains( PAY_SESSIONID ) )
                    PAY_SessionID = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
                else if ( keyValuePairs[i].contains(PAY_STATUS ) )
                    PAY_Status = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
                else if ( keyValuePairs[i].contains(PAY_AUTHCODE ) )
                    PAY_AuthCode = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
                else if ( keyValuePairs[i].contains(PAY_ERRCODE ) )
                    PAY_ErrCode = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
                else if ( keyValuePairs[i].contains(PAY_RESPONSE ) )
                    PAY_Response = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
                else if ( keyValuePairs[i].contains(PAY_MPOSID ) )
                    PAY_MposID = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
                else if ( keyValuePairs[i].contains(PAY_CARDNO ) )
                    PAY_CardNO = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
                else if ( keyValuePairs[i].contains(PAY_CARDTOKEN ) )
                    PAY_CardToken = keyValuePairs[i].substring( keyValuePairs[i].indexOf("=") + 1);
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public String getProfileID() { return mProfileID; }
    public String getHost() { return mHost; }
    public String getHostPort() { return mHostPort; }
    /**
     * Returns the account ID; the name "token" matches the Token field that check compares against
     * mAccountID.
     */
    public String getToken() { return mAccountID; }
    public String getECR() { return mECR; }

    /**
     * Replaces the ECR only when the new value is non-empty and not already a substring of the
     * current one. For example, current "ECR12" and new "ECR1" leaves it unchanged and does not
     * reset the passenger.
     */
    public void setECR( String sECR, boolean bResetPassengerNeed )
    {
        mParent.Rec.log("DriveLinQ", "Payment:ECR:" + sECR);

        if ( sECR.length() > 0 && !mECR.contains(sECR))
        {
            mECR = sECR;
            if ( bResetPassengerNeed )
            mParent.resetPassenger();
        }
    }

    // check for valid premises, if not reset passenger
    public void check( Passenger.Setup premises )
    {
        // With the parent's isEnabled2(16384L) setting on, the premises are validated against this
        // instance. With it off, they are stored as merchant info and the display is refreshed.
        if ( mParent.set.isEnabled2( 16384L ) )
        {
            // Any empty premise field resets the passenger immediately, checked in order: host
            // name, port, token, merchant, ECR.
            if ( premises.HostName.length() == 0 )
            {
                mParent.resetPassenger();
            }
            else if ( premises.HostPort.length() == 0 )
            {
                mParent.resetPassenger();
            }
            else if ( premises.Token.length() == 0 )
            {
                mParent.resetPassenger();
            }
            else if ( premises.Merchant.length() == 0 )
            {
                mParent.resetPassenger();
            }
            else if ( premises.ECR.length() == 0 )
            {
                mParent.resetPassenger();
            }
            else
            {
                // Each non-empty local value must contain the matching premise value as a
                // substring. For example, an mHost that includes "host.example" accepts a HostName
                // of "host.example". Any mismatch triggers a single reset.
                boolean bReset = false;
                if ( mHost.length() > 0 && !mHost.contains(premises.HostName) )
                {
                    bReset = true;
                }

                if ( mHostPort.length() > 0 && !mHostPort.contains( premises.HostPort ) )
                {
                    bReset = true;
                }

                if ( mAccountID.length() > 0 && !mAccountID.contains( premises.Token ) )
                {
                    bReset = true;
                }

                if ( mProfileID.length() > 0 && !mProfileID.contains( premises.Merchant ) )
                {
                    bReset = true;
                }

                if ( mECR.length() > 0 && !mECR.contains( premises.ECR ) )
                {
                    bReset = true;
                }

                if ( bReset )
                    mParent.resetPassenger();
            }
        }
        else
        {
            mParent.Rec.log("DriveLinQ", "ECR:"+ premises.ECR );
            mParent.set.setMerchantInfo( premises );
            mParent.refresh();
        }
    }

    // Get Processor Name
    public String getProvider() { String sName = null; if ( Type > PROCESSOR_NONE && Type < Name.length ) sName = Name[Type]; return sName; }

    /**
     * Marks the transaction approved without contacting the host. It stamps the current time, uses
     * the millisecond timestamp as the record ID, masks the auth code, and approves the full
     * Total.
     */
    private boolean AutoApprove( Transaction ptr )
    {
        boolean bStored = false;
        if ( ptr != null )
        {
            try
            {
                Time aTime = new Time();
                aTime.setToNow();

                Date pDate = new Date();
                pDate.setTime( aTime.toMillis(false) );  // milliseconds since Jan. 1, 1970,

                ptr.TimeStamp = aTime.toMillis(false);
                ptr.TransRecordId = String.valueOf( ptr.TimeStamp );
                // The date uses the device locale's short format; the time is 24-hour HH:MM, for
                // example 9:05 gives "09:05".
                ptr.TransDate = DateFormat.getDateInstance( DateFormat.SHORT ).format(pDate);
                ptr.TransTime = String.format("%02d:%02d", aTime.hour, aTime.minute);
                ptr.POSResp = Transaction.RESP_APPROVED;  // approved
                ptr.AuthCode = "******";
                ptr.bAutoApproved = true;
                ptr.ApprovedAmount = ptr.Total;
            }
            catch(IndexOutOfBoundsException e)
            {

            }
        }
        return( bStored );
    }

    /**
     * Stamps the time the same way as AutoApprove, marks the transaction as an error, and takes
     * the decline text from the parent's first print line.
     */
    private boolean PaymentError( Transaction ptr )
    {
        boolean bStored = false;
        if ( ptr != null )
        {
            try
            {
                Time aTime = new Time();
                aTime.setToNow();

                Date pDate = new Date();
                pDate.setTime( aTime.toMillis(false) );  // milliseconds since Jan. 1, 1970,

                ptr.TimeStamp = aTime.toMillis(false);
                ptr.TransRecordId = String.valueOf( ptr.TimeStamp );
                ptr.TransDate = DateFormat.getDateInstance( DateFormat.SHORT ).format(pDate);
                ptr.TransTime = String.format("%02d:%02d", aTime.hour, aTime.minute);
                ptr.POSResp = Transaction.RESP_ERROR;  // failure
                ptr.DeclinedReason = mParent.set.getPrintLine( 0, false );  // Declined Message
            }
            catch(IndexOutOfBoundsException e)
            {

            }
        }
        return( bStored );
    }

    /**
     * Stores only purchase or pre-auth-complete requests. The queue must be strictly below
     * MaxAAOutstanding and the amount at or below MaxAAFloorLimit. With a floor of 5000, 5000 is
     * stored and 5001 is not. An accepted request goes into both lists and the file is rewritten.
     */
    public boolean payStoreForward( TransReqInfo pTransReq )
    {
        boolean bStored = false;

        if ( pTransReq != null && hPaySF != null && hListSF != null )
        {
            if ( pTransReq.iTransSubType == TransReqInfo.TRANS_SUB_TYPE_PURCHASE || pTransReq.iTransSubType == TransReqInfo.TRANS_SUB_TYPE_PRE_AUTH_COMPLETE )
            {
                if ( hListSF.size() < config.MaxAAOutstanding )
                {
                    if ( pTransReq.AmountToApprove() <= config.MaxAAFloorLimit )
                    {
                        pTransReq.iState = TransReqInfo.TRANS_STATE_STORED;
                        bStored = hListSF.add(pTransReq);
                        if (hPaySF != null) {
                            hPaySF.MsgQ.add(pTransReq);
                            WriteSF(hPaySF);
                        }
                        Log.d("DriveLinQ", "Payment:payStoreForward[" + iPaymentProcId + "]: " + pTransReq.ReferenceId + ", hListSF: " + hListSF.size() + ",  hPaySFf.MsgQ: " + hPaySF.MsgQ.size());
                    }
                    else
                        Log.d("DriveLinQ", "Payment:payStoreForward[" + iPaymentProcId + "]: Floor Limit: " + config.MaxAAFloorLimit + ", Amount to Approve: " + pTransReq.AmountToApprove());
                }
                else
                    Log.d("DriveLinQ", "Payment:payStoreForward[" + iPaymentProcId + "]: MaxOutstanding: " + config.MaxAAOutstanding + ", hListSF Size: " + hListSF.size() + ", hPaySF Size: " + hPaySF.MsgQ.size());
            }
        }
        return( bStored );
    }

    /**
     * Turns the request itself into a timeout reversal and queues it. Unlike payStoreForward there
     * is no count or amount limit, so it is queued whenever both lists exist.
     */
    public void payTimeoutReversal(TransReqInfo pTransReq)
    {
        if ( pTransReq != null && hPaySF != null && hListSF != null )
        {
            pTransReq.iTransSubType = TransReqInfo.TRANS_SUB_TYPE_TIMEOUT_REVERSAL;  // timeout reversal
            pTransReq.iState = TransReqInfo.TRANS_STATE_STORED;
            hListSF.add(pTransReq);
            if (hPaySF != null) {
                hPaySF.MsgQ.add(pTransReq);
                WriteSF(hPaySF);
            }
            Log.d("DriveLinQ", "Payment:payTimeoutReversal["+iPaymentProcId+"]: " + pTransReq.ReferenceId + ", hListSF: " + hListSF.size() + ",  hPaySFf.MsgQ: " + hPaySF.MsgQ.size());
        }
    }

    /**
     * Puts the request at the front of hListSF so it is the next stored item tried. MsgQ and the
     * file are not touched, because the item never left MsgQ.
     */
    public boolean payReshelf( TransReqInfo pTransReq )
    {
        boolean bReshelved = false;
        if ( pTransReq != null && hListSF != null )
        {
            hListSF.addFirst(pTransReq);
            bReshelved = true;
        }
        return( bReshelved );
    }

    /**
     * Returns an empty PaymentSF when the file is missing or unreadable. IO and class errors
     * delete the file. StreamCorruptedException is caught first and leaves the file in place; the
     * next WriteSF overwrites it.
     */
    private PaymentSF ReadSF()
    {
        sPaySFFileName = sAppPath + "/" + SF_FILE_NAME;
        PaymentSF pPaySF = new PaymentSF();
        if ( pPaySF != null )
        {
            try
            {
                FileInputStream fis = new FileInputStream(sPaySFFileName);
                try
                {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    pPaySF = (PaymentSF) ois.readObject();
                    ois.close();
                }
                finally
                {
                    fis.close();
                }
            }
            catch (FileNotFoundException fnfe)
            {
                Log.e("DriveLinQ", "Payment:ReadSF[" + iPaymentProcId + "]: " + sPaySFFileName + " Read File Not Found Exception" );
            }
            catch (StreamCorruptedException sce)
            {
                Log.e("DriveLinQ", "Payment:ReadSF[" + iPaymentProcId + "]: " + sPaySFFileName + " Read Stream Corrupted Exception" );
            }
            catch (IOException ioe)
            {
                Log.e("DriveLinQ", "Payment:ReadSF[" + iPaymentProcId + "]: " + sPaySFFileName + " Read IO Exception" );
                File delFile = new File(sPaySFFileName);
                delFile.delete();
            }
            catch (ClassNotFoundException cnfe)
            {
                Log.e("DriveLinQ", "Payment:ReadSF[" + iPaymentProcId + "]: " + sPaySFFileName + " Read Class Not Found Exception" );
                File delFile = new File(sPaySFFileName);
                delFile.delete();
            }
            catch ( Exception e )
            {
                Log.e("DriveLinQ", "Payment:ReadSF[" + iPaymentProcId + "]: " + sPaySFFileName + ", Error:" + e.getMessage() );
            }
        }
        return( pPaySF );
    }

    /**
     * Rewrites the whole file with the full current PaymentSF on each change. Errors are only
     * logged, so the in-memory queue can differ from the file until the next successful write.
     */
    private void WriteSF( PaymentSF pPaySF )
    {
        try
        {
            sPaySFFileName = sAppPath + "/" + SF_FILE_NAME;

            FileOutputStream fos = new FileOutputStream(sPaySFFileName);
            try
            {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(pPaySF);

                oos.close();
            }
            finally
            {
                fos.close();
            }
            Log.d("DriveLinQ", "Payment:WriteSF["+iPaymentProcId+"]: Completed");
        }
        catch (Exception e)
        {
            Log.e("DriveLinQ", "Payment:WriteSF["+iPaymentProcId+"] " + sPaySFFileName + ", Error:" + e.getMessage() );
        }
    }
} // End Of Class Payment
