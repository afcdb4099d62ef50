/*
 * Drives a card-payment pinpad through the CardEaseMobile library and reports sale results to the
 * host app. Construction reads POSConfig and starts library initialisation; its callback picks a
 * pinpad and saves credentials and currency. A pinpad check, TMS update or connect then runs, each
 * listener handing on to the next step. payment() builds a sequence number and reference and
 * startTransaction() sends the sale. Library callbacks then drive passenger screens, tran_stage,
 * retries, the commit and a result Bundle posted to the supplied Handler. Shared state and status
 * pass through setState, which tells the web parent, and a second path exchanges Messenger
 * messages with CCallService.
 */
package com.tellalix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.tellalix.cardeasemobile.CardEaseMobile;
import com.tellalix.cardeasemobile.CardEaseMobileAmountTypeEnum;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileProperties;
import com.tellalix.cardeasemobile.CardEaseMobileTippingEnum;
import com.tellalix.cardeasemobile.ConfigurationException;
import com.tellalix.cardeasemobile.ConnectionException;
import com.tellalix.cardeasemobile.Currency;
import com.tellalix.cardeasemobile.DeferredAuthorizationReason;
import com.tellalix.cardeasemobile.DeviceRootedException;
import com.tellalix.cardeasemobile.ICardEaseMobileInitialisationListener;
import com.tellalix.cardeasemobile.ICardEaseMobileListener;
import com.tellalix.cardeasemobile.IPinPadCheckListener;
import com.tellalix.cardeasemobile.IPinPadConnectionListener;
import com.tellalix.cardeasemobile.ITmsUpdateListener;
import com.tellalix.cardeasemobile.OfflineProcessingManager;
import com.tellalix.cardeasemobile.OfflineRequest;
import com.tellalix.cardeasemobile.PaymentMethod;
import com.tellalix.cardeasemobile.PinpadCommandException;
import com.tellalix.cardeasemobile.ProcessUpdate;
import com.tellalix.cardeasemobile.PropertyFormatException;
import com.tellalix.cardeasemobile.ReceiptData;
import com.tellalix.cardeasemobile.ReceiptField;
import com.tellalix.cardeasemobile.StandaloneTransactionResult;
import com.tellalix.cardeasemobile.StorageException;
import com.tellalix.cardeasemobile.TransactionException;
import com.tellalix.cardeasemobile.TransactionResult;
import com.tellalix.cardeasemobile.TransactionResultEnum;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mkc.drivelinq.R;
import mkc.drivelinq.comm.pdnpackets.CommsDebug;
import mkc.drivelinq.comm.pdnpackets.in.serviceType;
import mkc.drivelinq.config.POSConfig;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.web;

/**
 * Receives the library's sale, commit, signature and progress callbacks, because payment()
 * registers this instance with setListener before each sale.
 */
public class CCall implements ICardEaseMobileListener {

    /**
     * Customer (false) and merchant (true) preformatted receipt texts; printReceipt fills both
     * after a sale, and requestSignatureCheck overwrites the merchant one earlier in the same
     * sale.
     */
    public String formattedReceipt;
    public String formattedRectMer;
    public Map<String, ReceiptField> receiptField;
    /**
     * Debug lines appended by PayDirectHandler for message 7; it starts null, so it has to be
     * assigned before such a message arrives.
     */
    public ArrayList<String> dList = null;
    public String SN = "";
    /**
     * status is the link level (STATUS_*) and state is the step in the connect or sale flow
     * (STATE_*); they normally change together through setState, which also copies the old pair
     * into prevStatus and prevState.
     */
    public int status = STATUS_UNKNOWN;
    public int prevStatus = STATUS_UNKNOWN;
    public int state = CCall.STATE_UNKNOWN; // see CCall.STATE_
    public int prevState = CCall.STATE_UNKNOWN; // see CCall.STATE_
    /**
     * Progress of the current sale. payment sets AMOUNT_RECEIVED, progressUpdated moves it to
     * PENDING_CONFIRMATION, CONFIRMED or CARD_IN, and completion resets it; terminateTransaction
     * reads it to decide whether a cancel is still possible.
     */
    public int tran_stage = CCall.TRAN_STAGE_NO_PENDING;
    public String pinpadName = null;
    /**
     * Wall-clock ms when the sale is sent to the pinpad; its last six digits go into ReferenceNo,
     * and reportToApp subtracts it to give totalTransactionTimeMs.
     */
    public long start = 0;
    public EventLog Rec = null;
    /**
     * Time of the last setState with STATUS_CONNECTED, or 0 after any other status; needReset logs
     * now minus this value.
     */
    public long lastActTime = 0;
    public static final String LOGGER_STR = "CCALL";
    public static final int        TRAN_STAGE_NO_PENDING         = 0;
    public static final int        TRAN_STAGE_AMOUNT_RECEIVED    = 1;
    public static final int        TRAN_STAGE_PENDING_CONFIRMATION = 2;
    public static final int        TRAN_STAGE_CONFIRMED           = 3;
    public static final int        TRAN_STAGE_CARD_IN             = 4;
    public static final int        TRAN_STAGE_CANCELED_BY_PASSENGER              = 5;

    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_UNKNOWN = -2;

    public static final int        STATE_DISCONNECTED = 0;
    public static final int        STATE_CEM_INITIALISED = 1;
    public static final int        STATE_CONNECTED = 2;
    public static final int        STATE_PINCHECKED = 3;
    public static final int        STATE_TMSUPDATING = 4; // in progress
    public static final int        STATE_TMSUPDATED = 5;
    public static final int        STATE_TRANS_PENDING = 6;
    public static final int        STATE_SIGN_WAITING = 7;
    public static final int        STATE_TRANS_DONE = 8;

    public static final int        STATE_ERROR = -1;
    public static final int        STATE_UNKNOWN = -2;
    private static final String CONN_BT = "Bluetooth";
    private static final String CONN_USB = "USB";

    // Transaction Error codes
    public static final int ERROR_CONNECTION_FAILED  = 18000;
    /**
     * terminateTransaction returns ERROR_CANCELATION_SUCCESS (0) or ERROR_COMMAND_FAILED; any
     * other value it returns is a library error code.
     */
    public static final int ERROR_COMMAND_FAILED     = 19000;
    public static final int ERROR_COMMAND_NOT_SUPPORTED     = 19001;
    public static final int ERROR_CANCELATION_SUCCESS = 0;

    /**
     * Counts reconnect-and-retry attempts after error 5059 in standaloneTransactionCompleted;
     * payment resets it to 0, so at most two retries run per sale.
     */
    private int retry;
    private final static int Print_Option = 1;
    private web mParent;
    private TransReqInfo mPOSReq;

    /**
     * setCemCredentials compares this with CONN_USB using ==, so it must hold one of the two
     * constants rather than an equal string built elsewhere.
     */
    private String PinPad_Connection = CONN_BT;
    /**
     * The constructor replaces these defaults with POSConfig values; an empty APPID there stops
     * initialisation altogether.
     */
    private String APPID = "YOUR_APP_ID";
    private String TID = "YOUR_TERMINAL_ID";
    private String TK = "YOUR_TRANSACTION_KEY";
    private String Prefix = "";
    private String CurrencyCharCode = "GBP";
    /**
     * A signature is requested from the app only when fareAmount is above this value; at or below
     * it, verifySignature approves automatically.
     */
    private int MaxNoSignature = 0;
    private boolean isLive = false;
    private String Password = "YOUR_PASSWORD";
    /**
     * Numeric reference built by generateReconId for each sale. It is sent as the user reference
     * with the sale and with closeTransaction, and reportToApp parses it as a long, so it must
     * stay all digits and short enough for a long.
     */
    String ReferenceNo = "";

    /**
     * Used only to format TMS update times for the log.
     */
    private DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * TransId is a rolling 1..999 counter persisted under TransactionCount; payment combines it
     * with VehId and Prefix to form seqNum.
     */
    private int TransId;
    private int VehId;
    private long seqNum;
    /**
     * fareAmount as decimal text, which is the form processSaleTransaction takes.
     */
    private String currentlySelectedAmount;
    private int fareAmount;
    private Handler handler;
    private boolean operatorPinRequired = false;
    /**
     * Time of the last TMS update. tmsUpdateListener sets it, or initialisationCompleted reloads
     * it from saved millis, and a null there triggers a first update.
     */
    private Date lastTMSUpdate = null;

    /**
     * Snapshot refreshed by CheckOfflineTransactions; startTransaction compares the summed stored
     * and failed figures with maxAAnum and maxAAtotal.
     */
    public boolean isOfflineProcessingSupported = false;
    public int numberOfStoredRequests = 0;
    public int numberOfFailedRequests = 0;
    public int amountOfStoredRequests = 0;
    public int amountOfFailedRequests = 0;

    /**
     * Last method set by fromTellaLixCardNotification; it is kept between calls, so an
     * unrecognised notification returns the previous value.
     */
    private String cardReaderMethod = "UNKNOWN";
    /**
     * Offline limits taken from config; the limit check in startTransaction runs only when both
     * values are positive.
     */
    private int maxAAnum = 0;
    private int maxAAtotal = 0;

    /**
     * Handles the result of updateFromTms. On success it saves the update time through
     * mParent.set, marks STATE_TMSUPDATED and goes on to connect. On failure it only logs and
     * notifies, leaving the STATE_TMSUPDATING set by performTmsUpdate.
     */
    private ITmsUpdateListener tmsUpdateListener = new ITmsUpdateListener() {
        @Override
        public void updateFinished(Date arg0) {
            lastTMSUpdate = arg0;
            log(LOGGER_STR, "TMS update completed at " + df.format(arg0));
            // Save TMS time
            mParent.set.setLastTMSUpdate(arg0.getTime());
            setState(CCall.STATE_TMSUPDATED, status);
            performConnectToPinPad();
        }

        @Override
        public void updateFailed(CardEaseMobileErrorCode arg0) {
            log(LOGGER_STR, "TMS update failed Code " + Integer.toString(arg0.getCode()));
            notifyError("TMS Update", "Failure", arg0.getCode());
        }
    };

    /**
     * After a successful check it chooses between a TMS update and a direct connect, and a
     * successful TMS update connects in its own listener, so both branches end in
     * performConnectToPinPad. A failed check leaves state unchanged and only notifies.
     */
    private IPinPadCheckListener pinPadCheckListener = new IPinPadCheckListener() {

        @Override
        public void checkCompleted(boolean arg0, CardEaseMobileErrorCode.PortCommsConnectionErrorCode arg1) {
            if (arg0) {
                setState(CCall.STATE_PINCHECKED, status);
                log(LOGGER_STR, "PINPAD check completed.");
                if (CardEaseMobile.getInstance().isUpdateRequired()) {
                    performTmsUpdate(true, false);
                } else {
                    performConnectToPinPad();
                }

            } else {
                log(LOGGER_STR, "PINPAD check error code:" + Integer.toString(arg1.getCode()));
                notifyError("PINPAD Check", "Failure", arg1.getCode());
            }
        }
    };

    /**
     * Receives pinpad link events for connectToPinPad; its initialisationCompleted is also where a
     * deferred sale is resumed.
     */
    private IPinPadConnectionListener pinPadConnectionListener = new IPinPadConnectionListener() {

        @Override
        public void disconnected() {
            log(LOGGER_STR, "PINPAD disconnected!");
            // A pending sale keeps STATE_TRANS_PENDING through a disconnect, so the next
            // initialisationCompleted starts it again; any other state becomes STATE_DISCONNECTED.
            if (state != CCall.STATE_TRANS_PENDING)
                state = CCall.STATE_DISCONNECTED;
            setState(state, CCall.STATUS_DISCONNECTED);
        }

        @Override
        public void rebootingDevice(boolean arg0) {
            if (arg0)
                log(LOGGER_STR, "PINPAD rebooting");
            else
                log(LOGGER_STR, "Manual reboot required");
        }

        // On success it logs the library's tipping mode and versions, refreshes offline support,
        // and either resumes a pending sale or loads the saved TMS time. It then marks the link
        // connected. A failure that carries no error code is ignored with no notice.
        @Override
        public void initialisationCompleted(boolean arg0, CardEaseMobileErrorCode arg1) {
            if (arg0) {
                log(LOGGER_STR, "CEM Initialization Complete.");
                // Only logs which tipping mode the library reports; performConnectToPinPad has
                // already asked for OnDevice.
                CardEaseMobileTippingEnum gr = CardEaseMobile.getInstance().isGratuityEnabled();
                if(gr == CardEaseMobileTippingEnum.None)
                    log(LOGGER_STR,"NO TIP");
                else if(gr == CardEaseMobileTippingEnum.OnDevice)
                    log(LOGGER_STR,"TIP ON DEVICE");
                else if(gr == CardEaseMobileTippingEnum.EndOfDay)
                    log(LOGGER_STR,"TIP END OF DAY");
                else if(gr == CardEaseMobileTippingEnum.Both)
                    log(LOGGER_STR,"TIP BOTH");
                final CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
                log(LOGGER_STR,"getApplicationLatestVersion:" + properties.getApplicationLatestVersion());
                log(LOGGER_STR,"getApplicationGuiLatestVersion:" + properties.getApplicationGuiLatestVersion());
                // Offline support is read again from the properties. When it is present, the
                // counters are refreshed and the parent is asked to post its warning.
                isOfflineProcessingSupported = properties.isOfflineProcessingSupported();
                log(LOGGER_STR, "isOfflineProcessingSupported: " + isOfflineProcessingSupported);
                if (isOfflineProcessingSupported) {
                    CheckOfflineTransactions();
                    mParent.postWarning(true);
                }
                // A sale deferred by startTransaction, or by a 5059 retry, resumes here. Otherwise
                // the saved TMS millis are loaded, and a stored value of 0 or less leaves
                // lastTMSUpdate null and starts a first TMS update.
                if (state == CCall.STATE_TRANS_PENDING) {
                    startTransaction();
                } else {
                    long lastTMSUpdate = mParent.set.getLastTMSUpdate();
                    Date d = null;
                    if (lastTMSUpdate > 0) {
                        d = new Date();
                        d.setTime(lastTMSUpdate);
                        log(LOGGER_STR, "Last TMS Update at " + df.format(d));
                    }
                    CCall.this.lastTMSUpdate = d;
                    if (CCall.this.lastTMSUpdate == null) {
                        log(LOGGER_STR, "First TMS update since app Start");
                        performTmsUpdate(true, false);
                    }
                 }
                // Runs after either branch, so it replaces the STATE_TRANS_PENDING or
                // STATE_TMSUPDATING just set by startTransaction or performTmsUpdate with
                // STATE_CONNECTED.
                setState(CCall.STATE_CONNECTED, CCall.STATUS_CONNECTED);
            } else {
                if (arg1 != null) {
                    log(LOGGER_STR, "CEM Initialization error Code " + arg1.getCode());
                    notifyError("InitCEM", "Failure", arg1.getCode());
                }
            }
        }

        // A successful connect during a pending sale does not restart the sale; it only schedules
        // a main-looper check 3500 ms later that logs if the sale is still pending. Otherwise it
        // marks the link connected and also calls ccallState, on top of the post made by setState.
        @Override
        public void connected(boolean arg0, CardEaseMobileErrorCode.PortCommsConnectionErrorCode arg1) {
            if (arg0) {
                log(LOGGER_STR, "PINPAD connected");
                if (state == CCall.STATE_TRANS_PENDING) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == CCall.STATE_TRANS_PENDING) {
                                log(LOGGER_STR, "Still pending transaction after reconnect");
                            }
                        }
                    }, 3500);
                } else {
                    setState(CCall.STATE_CONNECTED, CCall.STATUS_CONNECTED);
                    mParent.ccallState(CCall.STATE_CONNECTED,CCall.STATUS_CONNECTED);
                }
            } else {
                // A failed connect with a null code leaves state and status unchanged and gives no
                // notice.
                if (arg1 != null) {
                    setState(CCall.STATE_DISCONNECTED, CCall.STATUS_DISCONNECTED);
                    log(LOGGER_STR, "PINPAD connected Failed. ERROR:" + Integer.toString(arg1.getCode()));
                    notifyError("PINPAD Connect", "Failure", arg1.getCode());
                }
            }
        }

        @Override
        public void updatingConfiguration() {
            log(LOGGER_STR, "Updating PINPAD config");
        }
    };

    /**
     * Per-sale outcome, reset by startTransaction and filled by standaloneTransactionCompleted;
     * closeTransactionCompleted reads TransactionResult and STATE to resend the report after a
     * commit.
     */
    String Result = "UNKNOWN";
    int POSResp = Transaction.RESP_ERROR;
    String STATE = "UNKNOWN";
    StandaloneTransactionResult TransactionResult = null;

    /**
     * Rec and mParent are set first because log() and getCount() dereference them. The constructor
     * then copies POSConfig into fields, logs them with TK masked, and starts initialisation only
     * when APPID is non-empty. Any exception from init is caught and logged, so construction still
     * completes.
     */
    public CCall(web parentWorkspace, POSConfig config, Handler handler) {
        String s = "";
        retry = 0;
        mParent = parentWorkspace;
        Rec = new EventLog(parentWorkspace.getApplicationContext(),"ccal.log");
        // Any CommType other than USB, compared without case, keeps the Bluetooth default.
        if (config.CommType.equalsIgnoreCase("USB")) {
            PinPad_Connection = CONN_USB;
        }
        TransId = getCount();
        APPID = config.APPID;
        TID = config.TID;
        TK = config.TK;
        Prefix = config.Prefix;
        isLive = config.isLive;
        CurrencyCharCode = config.Currency;
        maxAAnum = config.MaxAAOutstanding;
        maxAAtotal = config.MaxAAFloorLimit;
        MaxNoSignature = config.MaxNoSignature;
        s = "isLive: " + isLive + ", CommType:" + PinPad_Connection
                + ", APPID:" + APPID + ", TID:" + TID + ", TK: ****"
                + ", Currency:" + CurrencyCharCode + ", MaxNoSignature:" + Integer.toString(MaxNoSignature)
                + ", maxAAnum:" + Integer.toString(maxAAnum)
                + ", maxAAtotal:" + Integer.toString(maxAAtotal)
                + ", Prefix:" + Prefix;
        log(LOGGER_STR, s);
        this.handler = handler;

        try {
            if (APPID.length() > 0)
                init();
            else
                log(LOGGER_STR, "CCAL Init interrupted as configuration is missing");
        } catch (Exception ex) {
            ex.printStackTrace();
            log(LOGGER_STR, "CCAL Init error:" + ex.getMessage());
        }
    }

    /**
     * Writes each message both to the ccal.log EventLog and to logcat under the same tag.
     */
    private void log(String tag, String message) {
        Rec.log(tag, message);
        Log.d(tag, message);
    }

    /**
     * Reads the persisted counter from the preferences file named after the package, defaulting to
     * 1; setCount writes it back asynchronously with apply().
     */
    private int getCount() {
        SharedPreferences prefs;
        prefs = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt("TransactionCount", 1);
    }

    private void setCount(int cnt) {
        SharedPreferences prefs;
        prefs = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("TransactionCount", cnt);
        ed.apply();
    }

    /**
     * Every state change goes through here. It saves the old pair into prevState and prevStatus,
     * stamps lastActTime only for STATUS_CONNECTED, and posts the new pair to the parent. Example:
     * moving from (TRANS_PENDING, CONNECTED) to (SIGN_WAITING, CONNECTED) leaves prevState at
     * TRANS_PENDING, which setToPrevState later restores.
     */
    private void setState(int state, int status) {
        prevState = this.state;
        prevStatus = this.status;
        this.state = state;
        this.status = status;
        if(status == CCall.STATUS_CONNECTED)
            lastActTime = System.currentTimeMillis();
        else
            lastActTime = 0;
        log(LOGGER_STR, "STATE:" + state + " " + status + " " + lastActTime);
        mParent.PostPinpadStatusUpdate(state,status);
    }

    /**
     * Restores only state, not status, and bypasses setState, so the parent is not told and
     * prevState keeps its value.
     */
    private void setToPrevState() {
        state = prevState;
    }

    /**
     * Logs whether the library reports itself initialised before and after calling initCEM.
     */
    private void init() {
        log(LOGGER_STR, "START. CEM Initialized:" + Boolean.toString(CardEaseMobile.isInitialised()));
        initCEM();
        log(LOGGER_STR, "FINISH. CEM Initialized:" + Boolean.toString(CardEaseMobile.isInitialised()));
    }

    /**
     * Starts library initialisation with APPID. The listener answers both password prompts with
     * requestPassword and, on success, marks STATE_CEM_INITIALISED and continues with
     * setCemCredentials. A storage failure only notifies, so nothing further runs.
     */
    private void initCEM() {

        CardEaseMobile.initialise(
                new ICardEaseMobileInitialisationListener() {

                    @Override
                    public void passwordRequired(int arg0) {
                        requestPassword();

                    }

                    @Override
                    public void newPasswordRequired() {
                        requestPassword();
                    }

                    @Override
                    public void cemInitialisationCompleted(boolean arg0, CardEaseMobileErrorCode.StorageErrorCode arg1) {
                        if (arg0) {
                            log(LOGGER_STR, "CardEase Mobile initialised");
                            setState(STATE_CEM_INITIALISED, STATUS_UNKNOWN);
                            log(LOGGER_STR, "Version: " + CardEaseMobileProperties.getSoftwareVersion() + ", Name: " + CardEaseMobileProperties.getSoftwareVersionName());

                            setCemCredentials();

                        } else {
                            log(LOGGER_STR, "Failed to initialise CardEase Mobile, error = "
                                    + arg1.toString());
                            notifyError("CEM Init", "Storage", arg1.getCode());
                        }
                    }
                }, mParent.getApplicationContext(), this.APPID);

    }

    /**
     * Chooses the pinpad. On USB it takes the first key of the library's USB device map and
     * records only pinpadName. On Bluetooth it stops with a notice when nothing is paired, goes
     * straight to setCemCredentials(String) with one paired device, and otherwise hands the list
     * to presentSelection so the user can pick.
     */
    private void setCemCredentials() {
        // List all paired PinPad devices
        log(LOGGER_STR, "Using APPID:" + APPID + " ,TID:" + TID + ", TK:****");
        if (PinPad_Connection == CONN_USB) {
            HashMap<String, UsbDevice> list = CardEaseMobile.getInstance().getUsbPinPads();
            if (list.size() < 1) {
                log(LOGGER_STR, "No PINPAD Connected to USB!");
            } else {
                Set<String> keys = list.keySet();
                String[] sA = keys.toArray(new String[keys.size()]);
                if (sA != null)
                    pinpadName = sA[0];
            }
        } else {
            String[] pinPads = CardEaseMobile.getInstance().getPairedPinPads();
            if (pinPads.length < 1) {
                log(LOGGER_STR, "No PINPAD with Bluetooth connection!");
                mParent.Notify("No PINPAD with Bluetooth connection!\nPrior trying to pair with PINPAD\nPlease make sure that PINPAD is in Pairing mode!", Toast.LENGTH_LONG);
                return;
            } else if (pinPads.length == 1) {
                log(LOGGER_STR, "PinPad :" + pinPads[0]);
                pinpadName = pinPads[0];
                setCemCredentials(pinPads[0]);
            } else {
                mParent.Notify("More than one device paired!", Toast.LENGTH_LONG);
                presentSelection(pinPads); // allow to select device
            }
       }
    }

    /**
     * Wraps each name in a serviceType whose Type is its array index, so names {A, B} give Type 0
     * and 1, and passes the list to the parent's selectFrom.
     */
    private void presentSelection(String[] pinPadNames) {
        ArrayList<serviceType> alServices = new ArrayList<>();
        for (int i = 0; i < pinPadNames.length; i++) {
            serviceType st = new serviceType();
            st.Type = i;
            st.Name = pinPadNames[i];
            alServices.add(st);
        }
        String title = "select:pinpad"; // marker to show that pinpad is required
        mParent.selectFrom(alServices, title);
    }

    /**
     * Stores the pinpad name, then the terminal ID and transaction key in the live or test slots
     * according to isLive, selects the configured currency and saves. It then starts the next
     * setup step. A null name only warns and the other settings still go ahead. Property and
     * storage errors are notified but do not stop the step choice below.
     */
    public void setCemCredentials(final String deviceName) {
        final CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
        try {
            pinpadName = deviceName;
            if (deviceName != null) {
                properties.setPinPad(pinpadName);
                log(LOGGER_STR, "Set PINPAD " + pinpadName);
            } else {
                Log.e(LOGGER_STR, "No PINPAD name found!");
                mParent.Notify("CEM Credential/No PINPAD Name Found!" + "\n", Toast.LENGTH_LONG);
            }
            if (isLive) {
                properties.setLiveCardEaseTerminalId(TID);
                properties.setLiveTransactionKey(TK);
            } else {
                properties.setTestCardEaseTerminalId(TID);
                properties.setTestTransactionKey(TK);
            }
            properties.setLiveMode(isLive);
            try {
                // Picks the first card currency whose char code matches CurrencyCharCode, ignoring
                // case, and saves at once. With no match or no card list, the current currency
                // stays and only the save below runs.
                HashMap<PaymentMethod, ArrayList<Currency>> hm = properties.getAvailableCurrencies();
                if (hm != null) {
                    ArrayList<Currency> al = hm.get(PaymentMethod.Card);
                    if (al != null) {
                        for (int i = 0; i < al.size(); i++) {
                            log(LOGGER_STR, "Currency:" + al.get(i).getCharCode());
                            if (al.get(i).getCharCode().equalsIgnoreCase(CurrencyCharCode)) {
                                properties.setCurrency(al.get(i));
                                properties.save();
                                log(LOGGER_STR, "SET Currency:" + al.get(i).getSymbol());
                                break;
                            }
                        }
                    }
                }
            } catch (ConfigurationException e) {
                notifyError("SetCurrency", "Config", e.getConfigurationErrorCode().getCode());
                e.printStackTrace();
            }
            properties.save();
            log(LOGGER_STR, "Properties saved.");
        } catch (PropertyFormatException e) {
            log(LOGGER_STR, "Invalid terminal ID or transaction key");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            notifyError("SetKey", "PropertyFormat " + e.toString(), e.getPropertyFormatErrorCode().getCode());
        } catch (StorageException e) {
            log(LOGGER_STR, "Failed to save CEM credentials");
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            notifyError("SaveProperty", "StorageException", e.getStorageErrorCode().getCode());
        }

        // Setup steps are checked in order: pinpad check, then TMS update, then connect. Each
        // listener runs the later steps itself, so only the first step that is needed is started
        // here.
        if (CardEaseMobile.getInstance().isPinPadCheckRequired()) {
            performPinPadCheck();
            log(LOGGER_STR, "PINPAD Check performed.");
        } else if (CardEaseMobile.getInstance().isUpdateRequired()) {
            performTmsUpdate(true, false);
            log(LOGGER_STR, "TMS update performed.");
        } else if (!CardEaseMobile.getInstance().isPinPadConnected()) {
            performConnectToPinPad();
            log(LOGGER_STR, "PINPAD connect performed.");
        } else {
            log(LOGGER_STR, "PINPAD already connected");
        }
    }

    /**
     * Answers the password callbacks with the stored Password, restoring the default if the field
     * has become null.
     */
    private void requestPassword() {
        log(LOGGER_STR, "Requesting password");
        if (Password == null)
            Password = "YOUR_PASSWORD";
        CardEaseMobile.setPassword(Password , mParent.getApplicationContext());
    }

    /**
     * Results arrive at pinPadCheckListener; connection and configuration errors thrown by the
     * call itself are notified with their codes, and state is left as it is.
     */
    private void performPinPadCheck() {
        log(LOGGER_STR, "Performing PINPAD check");
        try {
            CardEaseMobile.getInstance().pinPadCheck(pinPadCheckListener);
        } catch (ConnectionException e) {
            log(LOGGER_STR, "PINPAD Check connection code " + Integer.toString(e.getPortCommsConnectionErrorCode().getCode()));
            notifyError("PINPAD Check", "Connection", e.getPortCommsConnectionErrorCode().getCode());
        } catch (ConfigurationException e) {
            log(LOGGER_STR, "PINPAD Check config error code " + Integer.toString(e.getConfigurationErrorCode().getCode()));
            notifyError("PINPAD Check", "Config", e.getConfigurationErrorCode().getCode());
        }

    }

    /**
     * Connection results arrive at pinPadConnectionListener, and tipping on device is requested
     * only if the connect call itself did not throw. PinPadAlreadyConnected counts as success:
     * status is set directly, without setState, so lastActTime and the parent are not updated.
     */
    private void performConnectToPinPad() {
        try {
            CardEaseMobile.getInstance().connectToPinPad(pinPadConnectionListener);
            CardEaseMobile.getInstance().setGratuityEnabled(CardEaseMobileTippingEnum.OnDevice);
        } catch (ConfigurationException e) {
            if (e.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadAlreadyConnected) {
                log(LOGGER_STR, "PINPAD already connected");
                status = STATUS_CONNECTED;
            } else {
                log(LOGGER_STR, "performConnectToPinPad Error:" + Integer.toString(e.getConfigurationErrorCode().getCode()));
                notifyError("PINPAD Connect", "Config", e.getConfigurationErrorCode().getCode());
            }
        } catch (ConnectionException e) {
            log(LOGGER_STR, "ConnectionException:" + e.getMessage());
            Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
            notifyError("PINpad Connection", "Failed", e.getPortCommsConnectionErrorCode().getCode());
        }
    }

    /**
     * Sets STATE_TMSUPDATING before asking the library; results go to tmsUpdateListener. If the
     * library first needs a pinpad check, this notifies and runs the check, whose listener starts
     * the TMS update again when still required. A rooted-device error leaves state at
     * STATE_TMSUPDATING.
     */
    public void performTmsUpdate(boolean allowRetry, boolean allowOverride) {
        log(LOGGER_STR, "Performing TMS update:" + Boolean.toString(allowRetry) + " " + Boolean.toString(allowOverride));
        try {
            setState(STATE_TMSUPDATING, status);
            CardEaseMobile.getInstance().updateFromTms(tmsUpdateListener, allowRetry, allowOverride);

        } catch (DeviceRootedException e) {
            log(LOGGER_STR, "TmsUpdate failed");
            mParent.Notify("TMS Update/Device Rooted\n" + e.toString() + "\n", Toast.LENGTH_LONG);

        } catch (ConfigurationException e) {
            if (e.getConfigurationErrorCode() == CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadCheckRequired) {

                notifyError("TMS Update", "PinPad Check required", e.getConfigurationErrorCode().getCode());

                log(LOGGER_STR, "TmsUpdate failed, perform PinPad check");
                performPinPadCheck();
            } else {
                log(LOGGER_STR, "TmsUpdate failed");
                Log.e(LOGGER_STR, e.getLocalizedMessage(), e);
                notifyError("TMS Update", "Failure:" + e.getLocalizedMessage(), e.getConfigurationErrorCode().getCode());

            }
        }

    }

    /**
     * Returns 0 on success, ERROR_COMMAND_FAILED once the card is in (after progress 8004), or the
     * library's error code. A sale already cancelled from the pinpad returns 0 without calling the
     * library.
     */
    private int terminateTransaction() {
        int ret = CCall.ERROR_CANCELATION_SUCCESS;

        if (tran_stage == TRAN_STAGE_CARD_IN) {
            String scs = mParent.string(R.string.CODE_TOO_LATE);
            log(LOGGER_STR,"terminateTransaction..." + scs);
            mParent.showInternalMessage(scs, 5, 5);
            ret = CCall.ERROR_COMMAND_FAILED; // command failed
        } else if(tran_stage == TRAN_STAGE_CANCELED_BY_PASSENGER ) {
            ; // already canceled
        } else {
            try {
                log(LOGGER_STR, "terminateTransaction...");
                CardEaseMobile.getInstance().terminateTransaction();
                log(LOGGER_STR, "terminateTransaction DONE");
            } catch (ConfigurationException e) {
                ret = e.getConfigurationErrorCode().getCode();
                log(LOGGER_STR, "terminateTransaction ConfigurationException:" + Integer.toString(ret) + " " + errToString(ret));
                notifyError("Terminate Transaction", "Config", ret);
            } catch (PinpadCommandException e) {
                ret = e.getPinPadCommandErrorCode().getCode();
                log(LOGGER_STR, "terminateTransaction PinpadCommandException:" + Integer.toString(ret) + " " + errToString(ret));
                notifyError("Terminate Transaction", "PinPad Command", ret);
            }
        }
        return ret;
    }


    /**
     * Joins three parts: the day of year as three digits followed by the year's last digit, the
     * sequence string, and the last six digits of start. Example: day 45 in a year ending in 4,
     * seqNum 12005 (passed as 00012005) and start ending in 123456 give 045400012005123456, which
     * is 18 digits.
     */
    private String generateReconId(String seqNumStr, long start) {
        String uid = "";
        Calendar today = Calendar.getInstance();
        String tmp = String.valueOf(today.get(Calendar.YEAR));
        tmp = tmp.substring(tmp.length() - 1);
        uid = String.format("%03d", today.get(Calendar.DAY_OF_YEAR)) + tmp;
        tmp = String.valueOf(start);
        uid = uid + seqNumStr + tmp.substring(tmp.length() - 6);
        return uid;
    }

    /**
     * If the library says the pinpad is not connected, this reconnects. Otherwise it sets status
     * to connected directly, without setState, and refreshes the offline counters. Any exception
     * is logged and swallowed.
     */
    public void check() {
        boolean b;
        try {
            b = CardEaseMobile.getInstance().isPinPadConnected();
            if (!b) {
                log(LOGGER_STR,"Reconnecting...");
                performConnectToPinPad();
            } else {
                status = STATUS_CONNECTED;
                isOfflineProcessingSupported = CardEaseMobileProperties.fetch().isOfflineProcessingSupported();
                log(LOGGER_STR, "isOfflineProcessingSupported: " + isOfflineProcessingSupported);
                if (isOfflineProcessingSupported) {
                    CheckOfflineTransactions();
                }
            }
        } catch (Exception ex) {
            log(LOGGER_STR,"check Error:" + ex.getMessage());
        }
    }

    /**
     * Always returns false. It only logs the connection flag and the ms since lastActTime, which
     * equals the full epoch time whenever lastActTime is 0.
     */
    public boolean needReset() {
        long now = System.currentTimeMillis();
        boolean b = false;
        CardEaseMobile.getInstance().isPinPadConnected();
        log(LOGGER_STR, "Pinpad connected: "+ CardEaseMobile.getInstance().isPinPadConnected() + ", Since last comm:" + (now - lastActTime) + " need reset: false");
        return b;
    }

    /**
     * Resets the per-sale results, then either defers the sale or sends it. If the pinpad is not
     * connected, it marks STATE_TRANS_PENDING and reconnects, and initialisationCompleted calls
     * back here. If it is connected, it runs the optional offline limit check and then
     * processSaleTransaction with fareAmount as text and a new ReferenceNo. State then returns to
     * STATE_CONNECTED while the library reports through callbacks.
     */
    private void startTransaction() {
        Result = "UNKNOWN";
        POSResp = Transaction.RESP_ERROR;
        STATE = "UNKNOWN";
        TransactionResult = null;
        if (!CardEaseMobile.getInstance().isPinPadConnected()) {
            setState(CCall.STATE_TRANS_PENDING, status);
            log(LOGGER_STR,"Reconnect before startTransaction");
            mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PROCESSING,"Connecting to pinpad");
            performConnectToPinPad();
        } else {
            try {
                setState(CCall.STATE_TRANS_PENDING, status);
                if (maxAAtotal > 0 && maxAAnum > 0) // AA check if AA is used
                {
                    isOfflineProcessingSupported = CardEaseMobileProperties.fetch().isOfflineProcessingSupported();
                    log(LOGGER_STR, "isOfflineProcessingSupported: " + isOfflineProcessingSupported);
                    if (isOfflineProcessingSupported) {
                        CheckOfflineTransactions();
                        // A sale is rejected only when a sum is strictly above its limit. With
                        // maxAAnum 5, 3 stored plus 3 failed gives 6 > 5 and the sale is declined,
                        // while 3 plus 2 gives 5 and passes.
                        if ((amountOfStoredRequests + amountOfFailedRequests) > maxAAtotal || (numberOfStoredRequests + numberOfFailedRequests) > maxAAnum) {
                            log(LOGGER_STR, "Above allowed limits: " + maxAAtotal + " " + maxAAnum + " autoreject");
                            mParent.passenger.setScreen(Passenger.NODE_PAYMENT_DECLINED, "Above Allowed Offline limits");
                            mParent.postWarning(true);
                            // The rejection returns the state to connected, without contacting
                            // the pinpad.
                            setState(CCall.STATE_CONNECTED, status);
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any error during the limit check is printed, and the sale goes on as if the
                // limits had passed.
                ex.printStackTrace();
            }
            start = System.currentTimeMillis();
            currentlySelectedAmount = Integer.toString(fareAmount);
            mParent.passenger.setScreen(Passenger.NODE_PAYMENT_SELECT,"");
            try {
                Time now = new Time();
                now.setToNow();
                // seqNum is zero-padded to eight digits; a longer value keeps all its digits and
                // makes ReferenceNo longer.
                String seqNumStr = String.format("%08d", seqNum);
                ReferenceNo = generateReconId(seqNumStr, start);
                log(LOGGER_STR, "SeqNum:" + seqNum + ", ReferenceNo:" + ReferenceNo);
                CardEaseMobile.getInstance().processSaleTransaction(currentlySelectedAmount, CardEaseMobileAmountTypeEnum.Actual,ReferenceNo);
                setState(STATE_CONNECTED, STATUS_CONNECTED);
            } catch (ConfigurationException ex) {
                log(LOGGER_STR, "startTransaction ConfigurationException: " + Integer.toString(ex.getConfigurationErrorCode().getCode()) + " " + errToString(ex.getConfigurationErrorCode().getCode()));
                // For 1008, which reason() lists as another operation in progress, the screen and
                // tran_stage are left unchanged; every configuration error is still notified.
                if(ex.getConfigurationErrorCode().getCode() != 1008 ) {
                    mParent.passenger.setScreen(Passenger.NODE_PAYMENT_SWIPE_CANCELLED, "Configuration Error");
                    tran_stage = TRAN_STAGE_NO_PENDING;
                }
                notifyError("Transaction", "Config", ex.getConfigurationErrorCode().getCode());
            } catch (TransactionException ex2) {
                log(LOGGER_STR, "TransactionException:" + Integer.toString(ex2.getTransactionErrorCode().getCode()));
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_SWIPE_CANCELLED, "Transaction Error");
                notifyError("Transaction", "Exception", ex2.getTransactionErrorCode().getCode());
                tran_stage = TRAN_STAGE_NO_PENDING;
            }
        }
    }

    /**
     * Fills the customer (false) and merchant (true) receipt texts; with no result or no receipt
     * data, both keep their previous values.
     */
    private void printReceipt(StandaloneTransactionResult result) {
        if (result != null)
            if (result.getReceiptData() != null) {
                ReceiptData receiptData = result.getReceiptData();
                formattedReceipt = receiptData.getPreformattedReceiptText(false);
                formattedRectMer = receiptData.getPreformattedReceiptText(true);
            }
    }

    /**
     * First handles each reported error: 5080 marks a passenger cancel, 5059 reconnects and
     * retries up to twice, and any other code is notified. It then records the outcome, commits an
     * approved uncommitted sale, refreshes offline counters and posts the report. Any exception is
     * printed and dropped.
     */
    @Override
    public void standaloneTransactionCompleted(StandaloneTransactionResult result, List<CardEaseMobileErrorCode> errors) {
        tran_stage = TRAN_STAGE_NO_PENDING;
        try {
            if (errors != null) {
                if (errors.size() > 0) {
                    for (CardEaseMobileErrorCode error : errors) {
                        String msg = Integer.toString(error.getCode());
                        msg += " " + errToString(error.getCode());
                        log(LOGGER_STR, "TRANSACTION COMPLETED Code:" + msg);
                        if (error.getCode() == 5080) {
                            tran_stage = TRAN_STAGE_CANCELED_BY_PASSENGER;
                            String msg1 = mParent.string(R.string.PROGRESS_CANCEL_PRESSED);
                            mParent.passenger.setScreen(Passenger.NODE_PAYMENT_SWIPE_CANCELLED, msg1);
                            mParent.showInternalMessage( msg1, 5, 5);
                        } else if (error.getCode() == 5059) {
                            String msg1 = mParent.string(R.string.PROGRESS_RETRY);
                            // While retry is 0 or 1, this sets STATE_TRANS_PENDING and reconnects,
                            // so initialisationCompleted starts the sale again, then returns
                            // before the result is examined. On the third 5059, retry is reset and
                            // the reconnect runs without a pending state, so no new sale starts.
                            if (retry < 2) {
                                msg1 = mParent.string(R.string.PROGRESS_RETRYING);
                                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_RETRYING,msg1);
                                setState(STATE_TRANS_PENDING, status);
                                retry++;
                                performConnectToPinPad();
                                mParent.showInternalMessage(msg1, 5, 5);
                                return; // RETRY IN PROGRESS
                            } else {
                                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_SWIPE_CANCELLED, msg1);
                                // reset state on retry
                                retry = 0;
                                performConnectToPinPad();
                                mParent.showInternalMessage( msg1, 5, 5);
                            }
                        } else {
                            notifyError( "Transaction Terminated", msg, error.getCode());
                        }
                    }
                }
            }
            log(LOGGER_STR, "Transaction complete");
            if (result != null) {
                log(LOGGER_STR, "amountAuthorisedOnline:" + result.amountAuthorisedOnline());
                log(LOGGER_STR, "cardEaseReference:" + result.cardEaseReference());
                if (result.transactionResult() == TransactionResultEnum.Approved) {
                    // An approval with no amount authorised online is treated as an offline
                    // authorisation and only raises a notice.
                    if (result.amountAuthorisedOnline() == null) {
                        // offline auth
                        mParent.Notify(mParent.string(R.string.PROGRESS_OFFLINE_AUTH), Toast.LENGTH_LONG);
                    }
                }
                CheckOfflineTransactions();
                mParent.postWarning(true);
                String msgCard = mParent.string(R.string.PROGRESS_CARD_REMOVE);
                mParent.Notify(msgCard + "\n", Toast.LENGTH_LONG);
                // Only Declined and Approved change Result and POSResp; any other result keeps
                // UNKNOWN and RESP_ERROR from startTransaction.
                switch (result.transactionResult()) {
                    case Declined:
                        Result = "DECLINED";
                        POSResp = Transaction.RESP_DECLINED;
                        break;
                    case Approved:
                        Result = "APPROVED";
                        POSResp = Transaction.RESP_APPROVED;
                        break;
                }
                log(LOGGER_STR,"Trans Result:" + Result);
                switch (result.state()) {
                    case Committed:
                        log(LOGGER_STR,"Committed.");
                        STATE = "COMMITTED";
                        break;
                    case UnCommitted:
                        log(LOGGER_STR,"Uncommitted.");
                        STATE = "UNCOMMITTED";
                        // Only an approved uncommitted sale is closed here. Its completion comes
                        // back in closeTransactionCompleted, which reports again with STATE set to
                        // COMMITTED.
                        if (POSResp == Transaction.RESP_APPROVED) {
                            attemptToCommit(result);
                        }
                        break;
                    case Void:
                        log(LOGGER_STR,"Voided.");
                        STATE = "VOIDED";
                        break;
                    case UnCommittedVoid:
                        log(LOGGER_STR,"Void,Uncommitted.");
                        STATE = "VOIDED_UNCOMMITTED";
                        break;
                }
                // TransactionResult is kept so that closeTransactionCompleted can match the later
                // commit and resend the report.
                TransactionResult = result;
                setState(CCall.STATE_TRANS_DONE, status);
                reportToApp(TransactionResult);
            } // END Result NOT NULL
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses a new OfflineProcessingManager on each call to refresh the four counters, logs each
     * failed request, and returns the stored count. If a query throws, counters read before it
     * keep their new values and later ones keep their old values.
     */
    public int CheckOfflineTransactions() {
        List<OfflineRequest> deadLetters = null;
        final OfflineProcessingManager offlineProcessingManager = new OfflineProcessingManager();
        try {
            numberOfStoredRequests = offlineProcessingManager.numberOfStoredRequests();
            numberOfFailedRequests = offlineProcessingManager.numberOfFailedRequests();
            this.amountOfFailedRequests = offlineProcessingManager.totalAmountFailed();
            this.amountOfStoredRequests = offlineProcessingManager.totalAmountStored();
            log(LOGGER_STR, "Offline numberOfStoredRequests: " + numberOfStoredRequests + " amount:" + amountOfStoredRequests);
            log(LOGGER_STR, "Offline numberOfFailedRequests: " + numberOfFailedRequests + " amount:" + amountOfFailedRequests);
            deadLetters = offlineProcessingManager.failedOfflineRequests();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deadLetters != null) { // only if not null
            for (final OfflineRequest request : deadLetters) {
                log(LOGGER_STR, "Offline Amount: " + request.amount());
                log(LOGGER_STR, "Offline DateAndTime: " + request.dateAndTime());
                log(LOGGER_STR, "Offline Type: " + request.type().toString());
                log(LOGGER_STR, "Offline UserReference: " + request.userReference());
                log(LOGGER_STR, "Offline ErrorCodes: " + request.errorCodes().toString());
            }
        }
        return this.numberOfStoredRequests;
    }

    /**
     * Builds the result Bundle and posts it to the constructor's handler as message 1018.
     * populateFields adds to and returns the same Bundle, so data and fields are one object.
     * transactionIdGuid is ReferenceNo parsed as a long, so ReferenceNo must be numeric by this
     * point.
     */
    private void reportToApp(StandaloneTransactionResult result) {
        printReceipt(result);
        Bundle data = new Bundle();
        data.putString("state",STATE);
        data.putString("Result",Result);
        data.putInt("POSResp",POSResp);
        data.putString("transactionId", String.valueOf(seqNum));
        Bundle fields = populateFields(data,result);
        fields.putString("receipt",formattedReceipt);
        fields.putLong("totalTransactionTimeMs",System.currentTimeMillis() - start);

        // Logs every key before transactionIdGuid is added, so that key never appears in this log.
        for (String k : fields.keySet())
            log("standaloneTransactionCompleted", k + " => " + data.get(k));

        fields.putLong("transactionIdGuid",Long.parseLong(ReferenceNo));
        Message m_m = Message.obtain(handler, 1018);
        m_m.setData(fields);
        handler.sendMessage(m_m);
    }

    /**
     * Closes the sale with values read from the result itself: cardEaseReference(), amount(), and
     * the value of any receipt field whose key contains gratuity. If several such fields exist the
     * last one wins, and the tip stays empty if there are none. Errors are only logged and nothing
     * is retried.
     */
    private void attemptToCommit(StandaloneTransactionResult result) {
        try {
            /* Commit transaction for settlement to merchant processor, the commit call is made
            with the transaction details None of the transaction details should be hard coded and
            should be read directly from the StandaloneTransactionResult object or from the transaction itself to
            ensure that the values passed, match the transaction (e.g. amount passed is the amount of the transaction) */
            String cardEaseReference = result.cardEaseReference();
            String amount = result.amount();
            String tip = "";
            String userRef = ReferenceNo;
            ReceiptData receiptData = result.getReceiptData();
            Map<String, ReceiptField> allFields = receiptData.getAllFields();
            for (Map.Entry<java.lang.String, com.tellalix.cardeasemobile.ReceiptField> field : allFields.entrySet()) {
                String key = field.getKey();
                ReceiptField RField = field.getValue();
                String value = RField.getValue();
                if (key.contains("gratuity")) {
                    tip = value;
                }
            }
            log(LOGGER_STR, String.format("attemptToCommit CER:%s, Amount:%s, Tip:%s, URef:%s", cardEaseReference, amount, tip, userRef ));
            CardEaseMobile.getInstance().closeTransaction(cardEaseReference, amount, tip, userRef);
        } catch (ConfigurationException ce) {
            log(LOGGER_STR, "attemptToCommit Error:" + ce.getConfigurationErrorCode().getCode());
            ce.printStackTrace();
        } catch (TransactionException tx) {
            tx.printStackTrace();
            log(LOGGER_STR, "attemptToCommit Error: " + tx.getTransactionErrorCode().getCode());
        } catch (Exception ex) {
            log(LOGGER_STR, "attemptToCommit Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Walks each receipt field once. It appends the field to an XML string, with value and label
     * HTML-encoded and Priority set to its 1-based position, and copies selected fields into data
     * by key substring, where the first matching branch wins. It then adds card, amount and
     * reference details from the result. An exception stops the filling, but data is still
     * returned.
     */
    private Bundle populateFields(Bundle data, StandaloneTransactionResult result) {
        try {
            ReceiptData receiptData = result.getReceiptData();
            Map<String, ReceiptField> allFields = receiptData.getAllFields();
            int count = 0;
            String key;
            String inclusion;
            String label;
            String value;
            String xmlSt = "<?xml version=\"1.0\" encoding=\"utf-8\"?><ReceiptData version=\"1.0.0\"><ReceiptEntries>";
            for (Map.Entry<java.lang.String, com.tellalix.cardeasemobile.ReceiptField> field : allFields.entrySet()) {
                ++count;
                key = field.getKey();
                inclusion = field.getValue().getInclusion().name();
                label = field.getValue().getLabel();
                value = field.getValue().getValue();
                // receipt text may contain XML special characters
                xmlSt += "<ReceiptEntry><ReceiptEntryId>" + key + "</ReceiptEntryId><Value>" + (value != null ? TextUtils.htmlEncode(value) : null) + "</Value><Label>" + (label != null ? TextUtils.htmlEncode(label) : null) + "</Label><ReceiptItemType>" + inclusion + "</ReceiptItemType><Priority>" + count + "</Priority></ReceiptEntry>";

                // Keys containing preferred.name go into the XML but are not copied to data.
                if(key.contains("preferred.name") ) {
                    ;
                } else if (key.contains("merchantnumber")) {
                    data.putString("transactionMerchantId", value);
                } else if (key.contains("terminalid")) {
                    data.putString("termID", value);
                } else if (key.contains("transactioncurrency")) {
                    data.putString("currency", value);
                } else if (key.contains("maskedcardnumber")) {
                    data.putString("maskedCardNum", value);
                } else if (key.contains("applicationid")) {
                    data.putString("appID", value);
                } else if (key.contains("reference")) {
                    data.putString("processorRef", value);
                } else if (key.contains("gratuity")) {
                    data.putString("tip", value);
                } else if (key.contains("cvm")) {
                    data.putString("cvm", value);
                } else if (key.contains("tiontotal")) {
                    data.putString("transTotal", value);
                } else if (key.contains("merchantnumber")) {
                    data.putString("merchantNum", value);
                } else if (key.contains("authcode")) {
                    data.putString("authCode", value);
                    log("MiuraAuth auth", value);
                } else if (key.contains("nameandaddress")) {
                    data.putString("nameAddr", value);
                } else if (key.contains("transactiontype")) {
                    data.putString("transType", value);
                } else if (key.contains("transactionsource")) {
                    data.putString("transSource", value);
                } else if (key.contains("datetime")) {
                    data.putString("dateTime", value);
                }
                log("TripService fields", key + ":" + value);
            }
            data.putString("rawResponseXML", xmlSt + "</ReceiptEntries></ReceiptData>");
            data.putString("seqNum", String.valueOf(seqNum));
            data.putString("cardHash", result.getCardHash() != null ? result.getCardHash().getValue() : "");
            data.putString("cardReference", result.getCardReference()); // Retrieve a reference to a card
            data.putString("acquirerResponseCode", result.getAcquirerResponseCode());
            data.putString("processorAuthDateTime", result.dateTime());
            data.putString("cardSchemeId", result.getCardSchemeId().toString());
            data.putString("cardScheme", result.getCardSchemeId().name());
            data.putString("cardName", fromTellaLixCardScheme(result.getCardSchemeId().name()));
            data.putString("maskedAccountNumber", result.maskPan()); // Retrieve masked pan for the card used for the transaction
            // storeAndForward is true exactly when cardEaseReference() is null.
            if (result.cardEaseReference() == null)
                data.putBoolean("storeAndForward", true);
            else
                data.putBoolean("storeAndForward", false);
            data.putString("systemCode", result.cardEaseReference()); // Retrieve unique CardEase reference for transaction
            data.putString("amount", result.amount());
            data.putString("amountAuthorisedOnline", result.amountAuthorisedOnline());
            data.putString("ReceiptMerchant", receiptData.getPreformattedReceiptText(true));
            data.putString("ReceiptCustomer", receiptData.getPreformattedReceiptText(false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Maps library progress codes to passenger screens and messages. tran_stage becomes CARD_IN on
     * 8004, PENDING_CONFIRMATION on 8021 and CONFIRMED on 8022. A non-empty statMsg is also shown
     * internally; 8001 uses a single space, so it still shows, while the tip, amount and unknown
     * codes show nothing.
     */
    @Override
    public void progressUpdated(ProcessUpdate arg0) {
        String str = Integer.toString(arg0.getCode());
        arg0.toString();
        String statMsg = "";
        switch (arg0.getCode()) {
            case 8001: // StartTransaction
                log(LOGGER_STR, str + ": Start transaction");
                statMsg = " ";
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PRE_SWIPE,statMsg);
                break;
            case 8002: // PRGS_OnlineAuth
                log(LOGGER_STR,str + ": Online auth");
                statMsg = mParent.string(R.string.PROGRESS_ONLINE_AUTH );
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_ECR_AUTHORIZING,statMsg);
                break;
            case 8003: // PRGS_CardEntry
                log(LOGGER_STR,str + ": Card Entry Prompted");
                statMsg = mParent.string(R.string.PROGRESS_CARD_ENTRY );
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PRE_SWIPE,statMsg);
                break;
            case 8004: // PRGS_CardDataRetrived
                log(LOGGER_STR,str + ": card inserted");
                statMsg = mParent.string(R.string.PROGRESS_CARD_INSERTED );
                // Once tran_stage is CARD_IN, terminateTransaction refuses to cancel.
                tran_stage = TRAN_STAGE_CARD_IN;
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PIN_ENTRY,statMsg);
                break;
            case 8019: // PRGS_PinFailed -> try again
                log(LOGGER_STR, str + ": PIN Entry error");
                statMsg = mParent.string(R.string.PROGRESS_PIN_FAILED );
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PIN_ENTRY,statMsg);
                break;
            case 8020: // PRGS_PinLastFailed -> last try
                log(LOGGER_STR, str + ": Last PIN Entry Error");
                statMsg = mParent.string(R.string.PROGRESS_PIN_LAST );
                mParent.passenger.setScreen(Passenger.NODE_WELCOME,statMsg);
                break;
            case 8018: // PRGS_PinRequested
                log(LOGGER_STR, str + ": PIN Entry type out");
                statMsg = mParent.string(R.string.PROGRESS_PIN_IN );
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PIN_ENTRY,statMsg);
                break;
            case 8015: // PRGS_PinReceived
                statMsg = mParent.string(R.string.PROGRESS_PIN_SUCCESSFUL );
                log(LOGGER_STR, str + ": PIN Entry complete");
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PIN_ENTRY_COMPLETE,statMsg);
                break;
            case 8014: // StartPinEntry
                log(LOGGER_STR, str + ": PIN Entry start");
                statMsg = mParent.string(R.string.PROGRESS_PIN_IN );
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PIN_ENTRY,statMsg);
                break;
            case 8030: // Tip entry start
                log(LOGGER_STR, str + ": Gratuity entry started");
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_TIP_CHOICE,"");
                break;
            case 8021: // Amount confirmation start
                tran_stage = TRAN_STAGE_PENDING_CONFIRMATION;
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_AMOUNT_CONFIRMATION,"");
                log(LOGGER_STR, str + ": Amount Confirmation start");
                break;
            case 8031: // Tip entered
            log(LOGGER_STR, str + ": Gratuity Entry complete");
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_TIP_WARNING,"");
                break;
               case 8022: // Amount confirmed
                tran_stage = TRAN_STAGE_CONFIRMED;
                mParent.passenger.setScreen(Passenger.NODE_PAYMENT_PIN_ENTRY,"");
                log(LOGGER_STR, str + ": Amount Confirmation complete");
                break;
            default:
                log(LOGGER_STR, str + ": Progress Updated");
                break;
        }
        // Only codes that set statMsg reach the internal message; the default branch leaves it
        // empty.
        if (statMsg.length() > 0)
            mParent.showInternalMessage(statMsg, 5, 5);
    }

    /**
     * Acts on a success whose message is contained in the kept sale's reference. It marks STATE as
     * COMMITTED unless STATE holds a VOID value and resends the report, so the app gets a second
     * 1018 message for the same sale. Failures and unmatched messages are only logged.
     */
    @Override
    public void closeTransactionCompleted(boolean b, String msg, List<CardEaseMobileErrorCode.TransactionErrorCode> arg) {
        log(LOGGER_STR, String.format("closeTransactionCompleted:%s , CES:%s, Err:%s", b, msg , (arg != null && !arg.isEmpty())?arg.get(0).toString():"NONE" ));
        if(b) {
            if(TransactionResult != null)
            if(TransactionResult.cardEaseReference().contains(msg)) {
                // RESET STATE/STATUS
                log(LOGGER_STR,String.format("closeTransactionCompleted: Change state:" + STATE + " to COMMITTED if it was UNCOMMITTED"));
                if(!STATE.contains("VOID")) {
                     STATE = "COMMITTED";
                }
                reportToApp(TransactionResult);

            }
        }
    }

    /**
     * Cash, cheque and refund results are received but not handled.
     */
    @Override
    public void cashTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {

    }

    @Override
    public void chequeTransactionCompleted(TransactionResult result, List<CardEaseMobileErrorCode> errors) {

    }

    @Override
    public void refundCompleted(TransactionResult result, List<CardEaseMobileErrorCode.TransactionErrorCode> errors) {

    }

    /**
     * Always continues the deferred authorisation. When a PIN is required it sends the last four
     * characters of TID, or the whole TID if it is shorter than four, so a TID of 12345678 gives
     * 5678; the log shows only a mask.
     */
    @Override
    public void deferredAuthorization(boolean pinRequired, boolean onlinePinRequired,
                                      DeferredAuthorizationReason reason) {
        try {
            log(LOGGER_STR, String.format("deferredAuthorization PIN Required:%s with online pin:%s Reason:%s", pinRequired, onlinePinRequired, reason.toString()));
            String pin="";
            if(pinRequired) {
                pin = TID.length() > 3 ? TID.substring(TID.length() - 4) : TID;
            }
            log(LOGGER_STR, String.format("deferredAuthorization Filled PIN :%s",  pin.length() > 0 ? "****" : ""));
            CardEaseMobile.getInstance().continueDeferredAuthorization(true, pin);
        } catch (TransactionException te) {
            log(LOGGER_STR, "deferredAuthorization TransactionException:" + te.getTransactionErrorCode());
            te.printStackTrace();
        } catch (Exception ex) {
            log(LOGGER_STR, "deferredAuthorization Error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Voice referral is not offered: requestVoiceReferral ignores the number and cancels the sale
     * through terminateTransaction.
     */
    @Override
    public void voiceReferral(boolean isVoiceReferralCallbackRequired, final String formattedPhoneNumber, final boolean isTerminalPinRequired) {

        log(LOGGER_STR, "voiceReferral required Callback:" + isVoiceReferralCallbackRequired
                + " operatorPinRequired:" + isTerminalPinRequired + " phonenumber:" + formattedPhoneNumber);
        requestVoiceReferral(formattedPhoneNumber);
    }

    private void requestVoiceReferral(String phoneNumber) {
        cancelTransaction();
    }

    /**
     * If the pinpad can capture a signature, it is refused with signatureVerification(false,
     * null). Otherwise, when a signature is required, state becomes STATE_SIGN_WAITING, and either
     * the app is asked (fare above MaxNoSignature) or signatureApproved(true) runs at once. When
     * neither flag is set, nothing is answered.
     */
    @Override
    public void verifySignature(boolean signatureRequired, boolean signatureCaptureSupported, boolean operatorPinRequired, ReceiptData receiptData) {

        log(LOGGER_STR, "Signature check required Callback:" + signatureRequired + " signatureCaptureSupported:"
                + signatureCaptureSupported + " operatorPin:" + operatorPinRequired + " ReceiptData:" + receiptData.toString());
        this.operatorPinRequired = operatorPinRequired;

        if (signatureCaptureSupported) {

            log(LOGGER_STR, "Digital signature not supported yet");
            try {
                CardEaseMobile.getInstance().signatureVerification(false, null);
            } catch (TransactionException e) {
                Log.e(LOGGER_STR, "verifySignature Error: " + e.getTransactionErrorCode().getCode());
            }
        } else if (signatureRequired) {

            setState(CCall.STATE_SIGN_WAITING, status);
            if (fareAmount > MaxNoSignature) {
                log(LOGGER_STR, "requesting signature for amount:" + fareAmount);
                requestSignatureCheck(receiptData);
            } else {
                log(LOGGER_STR, "auto approve signature for amount:" + fareAmount);
                signatureApproved(true);
            }
        }
    }

    /**
     * Sends message 1019 with the merchant and customer receipts, the total and the tip to the
     * handler. signatureApproved is the public method that finishes this step.
     */
    private void requestSignatureCheck(ReceiptData receiptData) {
        String total = "";
        String tip = "";
        Bundle data = new Bundle();
        formattedRectMer = receiptData.getPreformattedReceiptText(true); // get mer receipt only for signature purpose -- in regular interface
        Map<String, ReceiptField> allFields = receiptData.getAllFields();
        try { // get total field
            // A missing key makes get return null and getValue throw, which is logged and leaves
            // total empty; the tip lookup below works the same way.
            total = allFields.get("cem.receipt.transcationtotal").getValue();
        } catch (Exception e) {
            log(LOGGER_STR, "requestSignatureCheck amount error:" +  e.getMessage());
        }
        try { // get tip field (if any)
            tip = allFields.get("cem.receipt.gratuity").getValue();
        } catch (Exception e) {
            log(LOGGER_STR, "requestSignatureCheck tip error:" +  e.getMessage());
        }
        data.putString("receipt", formattedRectMer);
        data.putString("ReceiptMerchant", formattedRectMer);
        data.putString("ReceiptCustomer", receiptData.getPreformattedReceiptText(false)); // also provide customer rect
        data.putString("tip", tip);
        data.putString("total", total);
        Message m_m = Message.obtain(handler, 1019);
        m_m.setData(data);
        handler.sendMessage(m_m);
    }

    /**
     * Restores the state from before STATE_SIGN_WAITING and passes the decision with the same
     * TID-derived PIN as deferredAuthorization. A TransactionException is only printed.
     */
    public void signatureApproved(boolean approved) {
        log(LOGGER_STR, "Signature approved:" + approved);
        setToPrevState();
        String pin;
        if (TID.length() > 3)
            pin = TID.substring(TID.length() - 4);
        else
            pin = TID;
        try {
            CardEaseMobile.getInstance().signatureVerification(approved, pin);
        } catch (TransactionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposes the library when it is initialised. Error 1008 (another operation in progress) gets
     * its own notice, and any other configuration error asks the user to check the pinpad.
     */
    public void stop() {
        log(LOGGER_STR, "STOPPING...");
        try {
            if (CardEaseMobile.isInitialised()) {
                log(LOGGER_STR,"DISPOSING...");
                CardEaseMobile.dispose();
            }

        } catch (ConfigurationException ex) {
            log(LOGGER_STR, "stop ConfigException: " + ex.getConfigurationErrorCode().getCode());
            ex.printStackTrace();
            if (ex.getConfigurationErrorCode().getCode() == 1008) {
                mParent.Notify("Another Operation Being Processed!"+ "\n", Toast.LENGTH_LONG);
            } else
                mParent.showInternalMessage("Please check pinpad state!", 5, 5);
        }
    }

    public void start() { }

    @Override
    public void testCheckComplete(boolean arg0, List<CardEaseMobileErrorCode.TransactionErrorCode> arg1) {
        // nothing here
    }

    /**
     * Handles messages from CCallService: 6 and 13 update state through processState and
     * processProgress, 7 appends comms debug lines to dList, and 5 is ignored.
     */
    class PayDirectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5: // load list
                    break;
                case 6: // state
                    processState(msg.arg1, msg.obj);
                    break;
                case 7: // Commlog
                    CommsDebug lm_cd = (CommsDebug) msg.obj;
                    // One oldest entry is dropped once the size passes 100, then the whole batch
                    // is appended.
                    if (dList.size() > 100)
                        dList.remove(0);
                    if (lm_cd.alDebug != null) {
                        for (int s = 0; s < lm_cd.alDebug.size(); s++)
                            dList.add(lm_cd.alDebug.get(s));
                    } else if (lm_cd.sDebug != null) {
                        dList.add(lm_cd.sDebug);
                    }
                    break;
                case 13: // CCall progress
                    processProgress(msg.arg1, msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private Messenger mPayDirectService = null;
    private boolean mPayDirectServiceReady = false;
    private boolean mPayDirectIsBound = false;

    /**
     * On bind it wraps the binder in a Messenger and sends messages 1 and then 8; the service is
     * marked ready only if both sends succeed. A disconnect clears the Messenger but leaves the
     * ready flag as it is.
     */
    private ServiceConnection mPayDirectConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPayDirectService = new Messenger(service);
            try {
                Message m_m = Message.obtain(null, 1);
                mPayDirectService.send(m_m);
                m_m = Message.obtain(null, 8); // configure
                mPayDirectService.send(m_m);
                mPayDirectServiceReady = true;
            } catch (RemoteException e) {
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            mPayDirectService = null;
        }
    };

    /**
     * Sends message 12 with option and line as args and the text as obj; any failure, including
     * having no bound service, is logged.
     */
    public void display(int option, int line, String msg) {
        try {
            Message m_m = Message.obtain(null, 12);
            m_m.arg1 = option;
            m_m.arg2 = line;
            m_m.obj = msg;
            mPayDirectService.send(m_m);
        } catch (Exception e) {
            log(LOGGER_STR, "display Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Public entry point for a cancel; terminateTransaction describes the return codes.
     */
    public int cancelTransaction() {
        return terminateTransaction();
    }

    /**
     * Starts a sale for fare. It increments and saves TransId (999 wraps to 1), builds seqNum,
     * registers this listener, selects the currency again and calls startTransaction. Example:
     * empty Prefix, vehId 12 and TransId 5 give Prefix 00012 and seqNum 12005. vehId must parse as
     * an int, or payment throws after TransId has been saved.
     */
    public void payment(String vehId, int fare, TransReqInfo reqInfo) {
        retry = 0;
        this.fareAmount = fare;
        mPOSReq = reqInfo;
        if( ++TransId > 999)
            TransId = 1;
        setCount(TransId);
        VehId = Integer.parseInt(vehId);
        // Prefix is filled once from the first vehicle and kept for later calls.
        if( Prefix == null || Prefix.length() == 0)
            Prefix = String.format("%05d", VehId);
        try {
            // A non-numeric Prefix falls back to VehId * 1000 + TransId.
            seqNum = Long.parseLong(Prefix) * 1000 + TransId;
        } catch (Exception ex) {
            ex.printStackTrace();
            seqNum = VehId* 1000 + TransId;
        }
        log(LOGGER_STR, "payment Transaction:" + seqNum + " Amount:" + fareAmount);
        tran_stage = TRAN_STAGE_AMOUNT_RECEIVED;
        CardEaseMobile.getInstance().setListener(this);
        // AFTER connected set again
        final CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
        try {
            HashMap<PaymentMethod, ArrayList<Currency>> hm = properties.getAvailableCurrencies();
            if (hm != null) {
                ArrayList<Currency> al = hm.get(PaymentMethod.Card);
                if (al != null) {
                    for (int i = 0; i < al.size(); i++) {
                        log(LOGGER_STR,"Currency:" + al.get(i).getCharCode());
                        if (al.get(i).getCharCode().equalsIgnoreCase(CurrencyCharCode)) {
                            properties.setCurrency(al.get(i));
                            try {
                                properties.save();
                            } catch (StorageException ex) {
                                log(LOGGER_STR, "Storage error Code:" +  ex.toString());
                            }
                            log(LOGGER_STR,"SET Currency:" + al.get(i).getSymbol());
                            break;
                        }
                    }
                }
            }
        } catch (ConfigurationException e) {
            e.printStackTrace();
            notifyError("Payment", "setCurrency", e.getConfigurationErrorCode().getCode());
        }

        // pass amount on to callback
        startTransaction();
    }

    /**
     * Looks up a string resource named CODE_ plus the code, such as CODE_1008. If none exists or
     * it is empty, it falls back to reason(), which gives an empty string for unlisted codes.
     */
    private String errToString(int code) {
        String errorCodeStr = "CODE_" + Integer.toString(code) ;
        int stringInt = mParent.getResources().getIdentifier(errorCodeStr, "string", mParent.getPackageName());
        String errorStr = "";
        if(stringInt != 0) {
            try {
                errorStr = mParent.string(stringInt);
            } catch(Exception x) {
                x.printStackTrace();
            }
        }
        if(errorStr == null || errorStr.length() == 0)
            errorStr = reason(code);
        return errorStr;
    }


    /**
     * Shows part/sub, the code and its text in a long notice.
     */
    private void notifyError(String part, String sub, int code) {
        String errorStr = errToString(code);
        mParent.Notify(part + "/" + sub + "\n" + "Code:" + Integer.toString(code) + "-" + errorStr + "\n", Toast.LENGTH_LONG);
    }

    /**
     * Sends message 11 to the service with commandId parsed as a number and narrowed to int (0 if
     * null or unparsable) and the reference boxed as obj; errors are printed.
     */
    public void response(String commandId, String message, long referenceId) {
        try {
            Message msg = Message.obtain(null, 11);
            int ci = 0;
            try {
                if (commandId != null)
                    ci = (int) Long.parseLong(commandId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            msg.arg1 = ci;
            msg.arg2 = 0;
            msg.obj = referenceId; // uid
            mPayDirectService.send(msg);
        } catch (Exception es) {
            es.printStackTrace();
        }
    }

    /**
     * Binds CCallService with BIND_AUTO_CREATE; readiness is set later by mPayDirectConn once the
     * binder arrives.
     */
    void doBindPayDirectService() {
        Intent serviceIntent = new Intent(mParent.getApplicationContext(), CCallService.class);
        mPayDirectIsBound = mParent.bindService(serviceIntent, mPayDirectConn,
                Context.BIND_AUTO_CREATE);
        Log.i(LOGGER_STR, "mPayDirectIsBound:" + String.valueOf(mPayDirectIsBound));
    }


    /**
     * Maps only CONNECTED, DISCONNECTED and ERROR to a status. Any other state value keeps the
     * current status but is still passed to setState, and every call posts a notice.
     */
    public void processState(int state, Object info) {
        String st = "";
        switch (state) {
            case STATE_CONNECTED:
                st = "CONNECTED";
                status = STATUS_CONNECTED;
                break;
            case STATE_DISCONNECTED:
                st = "DISCONNECTED";
                status = STATUS_DISCONNECTED;
                break;
            case STATE_ERROR:
                st = "ERROR \n" + info;
                status =  STATUS_ERROR;
                break;
        }
        setState(state, status);
        mParent.Notify("CCall:" + st, Toast.LENGTH_LONG);
    }

    /**
     * Same mapping as processState; PayDirectHandler uses it for message 13.
     */
    public void processProgress(int state, Object info) {
        String st = "";
        switch (state) {
            case STATE_CONNECTED:
                st = "CONNECTED";
                status = STATUS_CONNECTED;
                break;
            case STATE_DISCONNECTED:
                st = "DISCONNECTED";
                status = STATUS_DISCONNECTED;
                break;
            case STATE_ERROR:
                st = "ERROR \n" + info;
                status =  STATUS_ERROR;
                break;
        }
        setState(state, status);
        mParent.Notify("CCall:" + st, Toast.LENGTH_LONG);
    }

     /**
      * Shows an authorising text through the service display and on the passenger screen.
      */
     private void processCardData(String data) {
         display(1,1,"\n\n  AUTHORIZING...");
         mParent.passenger.setScreen(Passenger.NODE_PAYMENT_ECR_AUTHORIZING,"");
     }

    /**
     * Acts only when bound. It clears readiness, sends messages 9 and then 2 if a Messenger
     * exists, unbinds, clears SN and resets state and status to UNKNOWN.
     */
    void doUnbindPayDirectService() {
        if (mPayDirectIsBound) {
            mPayDirectServiceReady = false;
            if (mPayDirectService != null) {
                try {
                    Message msg = Message.obtain(null, 9);
                    mPayDirectService.send(msg);
                    msg = Message.obtain(null, 2);
                    mPayDirectService.send(msg);
                } catch (RemoteException e) {
                }
            }
            if (mPayDirectConn != null)
                mParent.unbindService(mPayDirectConn);
            mPayDirectIsBound = false;
            SN = "";
            this.setState(CCall.STATE_UNKNOWN, CCall.STATUS_UNKNOWN);
        }
    }

    /**
     * True only after mPayDirectConn has sent both setup messages since the last unbind.
     */
    public boolean ready() {
        return mPayDirectServiceReady;
    }

    /**
     * Decodes two hex characters per byte, high nibble first; for example 0aff gives bytes 0x0a
     * and 0xff (-1 as a signed byte). The input length must be even, since an odd length reads
     * past the end.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(
                    s.charAt(i + 1), 16));
        }
        return data;
    }

    public void beep() {
        Log.i(LOGGER_STR, "beep");
    }

    public void cardDetails(String d, String t, String s, boolean f, List<CardEaseMobileErrorCode> arg){}

    /**
     * Matches without case; inserted and removed both map to EMV.
     */
    private String fromTellaLixCardNotification(String cardNotification) {
        if (cardNotification.equalsIgnoreCase("inserted")) {
            cardReaderMethod = "EMV";
        } else if (cardNotification.equalsIgnoreCase("removed")) {
            cardReaderMethod = "EMV";
        } else if (cardNotification.equalsIgnoreCase("swiped")) {
            cardReaderMethod = "FALLBACK_SWIPE_EMV";
        } else if (cardNotification.equalsIgnoreCase("tapped")) {
            cardReaderMethod = "EMV_CONTACTLESS";
        }
        return cardReaderMethod;
    }

    /**
     * Matches the scheme name without case, accepting several aliases for some schemes, and
     * returns an upper-case token; anything else gives UNKNOWN. populateFields passes the enum
     * name of the result's card scheme.
     */
    private String fromTellaLixCardScheme(String cardScheme) {
        String result = "UNKNOWN";

        if (cardScheme.equalsIgnoreCase("amex") || cardScheme.equalsIgnoreCase("american express")) {
            result = "AMEX";
        } else if (cardScheme.equalsIgnoreCase("carte blanche") || cardScheme.equalsIgnoreCase("carte blanc")) {
            result = "CARTEBLANCHE";
        } else if (cardScheme.equalsIgnoreCase("carte bleue")) {
            result = "CARTEBLEUE";
        } else if (cardScheme.equalsIgnoreCase("china union pay") || cardScheme.equalsIgnoreCase("chinaunion")) {
            result = "CHINA_UNION_PAY";
        } else if (cardScheme.equalsIgnoreCase("diners")) {
            result = "DINERS";
        } else if (cardScheme.equalsIgnoreCase("disc") || cardScheme.equalsIgnoreCase("discover")) {
            result = "DISCOVER";
        } else if (cardScheme.equalsIgnoreCase("interac")) {
            result = "INTERAC";
        } else if (cardScheme.equalsIgnoreCase("jcb")) {
            result = "JCB";
        } else if (cardScheme.equalsIgnoreCase("laser")) {
            result = "LASER";
        } else if (cardScheme.equalsIgnoreCase("maestro")) {
            result = "MAESTRO";
        } else if (cardScheme.equalsIgnoreCase("mc") || cardScheme.equalsIgnoreCase("mastercard")) {
            result = "MASTERCARD";
        } else if (cardScheme.equalsIgnoreCase("other")) {
            result = "OTHER";
        } else if (cardScheme.equalsIgnoreCase("style")) {
            result = "STYLE";
        } else if (cardScheme.equalsIgnoreCase("value link") || cardScheme.equalsIgnoreCase("valuelink")) {
            result = "VALUELINK";
        } else if (cardScheme.equalsIgnoreCase("visa")) {
            result = "VISA";
        } else if (cardScheme.equalsIgnoreCase("voyager")) {
            result = "VOYAGER";
        } else if (cardScheme.equalsIgnoreCase("wex")) {
            result = "WEX";
        }
        return result;
    }

    public void forceAcceptance(boolean b){ }

    @Override
    public void confirmPartialApproval(String s, boolean b) {

    }

    public void verifyID(boolean b) {

    }

    /**
     * Fallback English text for library error codes, used by errToString when no CODE_ resource
     * exists; unlisted codes give an empty string.
     */
    private String reason(int code) {
        String error = "";
        switch (code) {
            case 1001:
                error = "Application update required";
                break;
            case 1005:
                error = "Terminal disabled";
                break;
            case 1007:
                error = "Transaction not completed";
                break;
            case 1008:
                error = "Another operation is being processed";
                break;
            case 1010:
                error = "PinPad not connected";
                break;
            case 1012:
                error = "TMS update required";
                break;
            case 1018:
                error = "Gratuity not supported";
                break;
            case 1019:
                error = "Currency not found";
                break;
            case 1020:
                error = "Currency not set";
                break;
            case 1023:
                error = "On device tipping not supported";
                break;
            case 3009:
                error = "Unable to parse response XML";
                break;
            case 3010:
                error = "Unable to read response XML";
                break;
            case 3011:
                error = "Error parsing response XML";
                break;
            case 3015:
                error = "PinPad not configured";
                break;
            case 4001:
                error = "PinPad not paired with device";
                break;
            case 4003:
                error = "No PinPad selected";
                break;
            case 4004:
                error = "BT connection failed";
                break;
            case 4005:
                error = "BT not enabled on device";
                break;
            case 4006:
                error = "BT device is not paired or connected";
                break;
            case 4007:
                error = "PinPad configured incorrectly";
                break;
            case 5001:
                error = "Unknown error";
                break;
            case 5002:
                error = "Server Communication error";
                break;
            case 5004:
                error = "Server response error";
                break;
            case 5005:
                error = "No response from server";
                break;
            case 5006:
                error = "Amount invalid";
                break;
            case 5007:
                error = "Amount missing";
                break;
            case 5008:
                error = "Amount too large";
                break;
            case 5009:
                error = "Amount too small";
                break;
            case 5010:
                error = "Card banned";
                break;
            case 5011:
                error = "Card details not found";
                break;
            case 5022:
                error = "Card data invalid";
                break;
            case 5029:
                error = "Transaction request not permitted";
                break;
            case 5039:
                error = "Terminal ID is disabled";
                break;
            case 5045:
                error = "Transaction has already been settled";
                break;
            case 5046:
                error = "Transaction has already been voided";
                break;
            case 5047:
                error = "The transaction key is incorrect";
                break;
            case 5055:
                error = "Transaction terminated";
                break;
            case 5056:
                error = "Transaction already settled";
                break;
            case 9001:
                error = "Unable to create database";
                break;
            case 9002:
                error = "Unable to open the database";
                break;
            case 9003:
                error = "Unable to read from database";
                break;
            case 9004:
                error = "Unable to write to the database";
                break;
            default:
                error = "";
                break;
        }

        return error;
    }



}
