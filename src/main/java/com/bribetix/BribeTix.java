/*
 * Connects the app to a card payment SDK and turns each SDK callback into a passenger screen, a
 * pinpad state or a result bundle. The constructor copies the POSConfig settings and, when APPID
 * is non-empty, runs init. init picks the SDK mode and host, registers this object as the SDK's
 * listener and creates the Payment helper. onSettingsRetrieved then asks Payment to connect, and
 * onDeviceConnected records device details, may start a key or configuration load, and marks the
 * pinpad connected. payment builds a sequence number and a reference and starts the sale through
 * Payment; the SDK's messages and errors then update the shared node and tran_stage fields, and
 * onMessage, onError and onDeviceError each end by showing node. reportToApp turns the final sale
 * response into a Bundle for the handler given to the constructor, while the loading and loaded
 * bit masks track which file loads are running or finished.
 */
package com.bribetix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.tellalix.cardeasemobile.ReceiptField;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPILogsListener;
import com.elvevo.core.common.contracts.CoreAPIReportingListener;
import com.elvevo.core.common.contracts.CoreAPISettingsListener;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.InputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mkc.drivelinq.R;
import mkc.drivelinq.comm.pdnpackets.in.serviceType;
import mkc.drivelinq.config.POSConfig;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.web;

/**
 * Receives device, log, settings and reporting callbacks from the SDK. The int constants below are
 * the values that tran_stage, status and state take.
 */
public class BribeTix implements CoreAPIDeviceListener, CoreAPILogsListener, CoreAPISettingsListener, CoreAPIReportingListener {
    /**
     * Values of tran_stage. payment sets AMOUNT_RECEIVED, the GOING_ONLINE message sets ONLINE,
     * many errors set DECLINED, and stop and reportToApp return it to NO_PENDING.
     */
    public static final int TRAN_STAGE_NO_PENDING = 0;
    public static final int TRAN_STAGE_AMOUNT_RECEIVED = 1;
    public static final int TRAN_STAGE_PENDING_CONFIRMATION = 2;
    public static final int TRAN_STAGE_CONFIRMED = 3;
    public static final int TRAN_STAGE_CARD_IN = 4;
    public static final int TRAN_STAGE_ONLINE = 5;
    public static final int TRAN_STAGE_DECLINED = 6;
    public static final String LOGGER_STR = "BribeTix";
    //CONNECTION TYPE
    public static final String CONN_USB = "USB";
    public static final String CONN_BT = "Bluetooth";

    //EROOR CODES
    public static final int ERROR_CANCELATION_SUCCESS = 0;  //canceled ;
    public static final int ERROR_CONNECTION_FAILED = 18000;
    public static final int ERROR_COMMAND_FAILED = 19000;
    public static final int ERROR_COMMAND_NOT_SUPPORTED = 19001;


    /**
     * Values of status and prevStatus. processState maps STATE_CONNECTED, STATE_DISCONNECTED and
     * STATE_ERROR onto CONNECTED, DISCONNECTED and ERROR, and leaves status unchanged for any
     * other state.
     */
    public static final int STATUS_UNKNOWN = -2;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTED = 1;

    /**
     * Values of state and prevState, passed through setState to the parent's
     * PostPinpadStatusUpdate together with the status.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_UNKNOWN = -2;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CEM_INITIALISED = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_PINCHECKED = 3;
    public static final int STATE_TMSUPDATING = 4;
    public static final int STATE_TMSUPDATED = 5;
    public static final int STATE_TRANS_PENDING = 6;
    public static final int STATE_SIGN_WAITING = 7;
    public static final int STATE_TRANS_DONE = 8;
    /**
     * Bit flags for the loading and loaded masks. Each is a distinct power of two, so finished
     * loads can be OR-ed into loaded and tested one at a time; for example, loaded 2 | 8 = 10
     * records that both the configuration and the RKI loads finished.
     */
    public static final long LOAD_NONE = 0;
    public static final long LOAD_FIRMWARE = 1;
    public static final long LOAD_CONFIG = 2;
    public static final long LOAD_ASSETS = 4;
    public static final long LOAD_RKI = 8;

    public String formattedRectMer;
    public String formattedReceipt;
    public Map<String, ReceiptField> receiptField;
    /*********************************************BribeTix Variables**************************************************************/
    public String PinPad_Connection = CONN_BT;
    /**
     * init compares APPID, ignoring case, against DEV, TEST, LIVE and PROD to pick the SDK mode
     * and host. The constructor skips init entirely when APPID is empty.
     */
    public String APPID = "DEV";
    /**
     * Overwritten from POSConfig in the constructor and passed to initWithConfiguration; also sent
     * back as termID and merchantNum in each result bundle.
     */
    public String TID = "YOUR_TERMINAL_ID";
    public String TK = "YOUR_TERMINAL_KEY";
    public String Prefix = "";
    public String CurrencyCharCode = "USD";
    /**
     * Copied from POSConfig and written to the startup log line.
     */
    public int MaxNoSignature = 0;
///*****************************************************BribeTix Variables**************************************************************
    long seqNum;
    /**
     * Set from POSConfig and logged. init picks the SDK mode from APPID, not from this flag.
     */
    private boolean isLive = false;
    private String Password = "YOUR_PASSWORD";
    /**
     * Per-transaction counter kept in shared preferences under TransactionCount. payment
     * increments it, wraps it from 999 back to 1 and saves it, so after each payment it stays in
     * 1..999, the three low digits of seqNum.
     */
    private int TransId; //transaction ID
    private int VehId; //vehicle ID;
    private int fareAmount; // decimal stored in pennies
    /**
     * Built by generateReconId in payment. reportToApp parses it as a long for transactionIdGuid,
     * so it has to stay all digits.
     */
    String ReferenceNo = "";
    private DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * Hosting activity. It supplies the Context for preferences and toasts, the passenger screen,
     * and the pinpad status callbacks.
     */
    private web mParent;
    /**
     * Created at the end of init. It stays null if init was skipped or threw, which is why most
     * callers check it before use.
     */
    private Payment pay = null;
    private String currentlySelectedAmount;
    private Handler handler;
    HashMap<String, String> mDeviceInfo = null;
    DeviceEnum mDeviceEnum = null;
    public ArrayList<String> dList = null;
    public String SN = "";
    public int status = STATUS_UNKNOWN;
    public int prevStatus = STATUS_UNKNOWN;
    public int state = STATE_UNKNOWN;
    public int prevState = STATE_UNKNOWN;
    /**
     * Progress of the current sale, shared by payment, cancel and the SDK callbacks. cancel
     * refuses only while it is TRAN_STAGE_ONLINE.
     */
    public int tran_stage = TRAN_STAGE_NO_PENDING;
    public String pinpadName = null;
    /**
     * Millisecond time taken when payment starts the sale. It supplies the reference's last six
     * digits and totalTransactionTimeMs in reportToApp.
     */
    public long start = 0;
    /**
     * loading holds the single LOAD_ flag whose file load is in progress, or 0. loaded accumulates
     * the flags of loads the SDK has reported as finished.
     */
    public long loading = 0;
    public long loaded = 0;
    private boolean operatorPinRequired = false;
    private Date lastTMSUpdate = null;
    public boolean isOfflineProcessingSupported = false;
    public int numberOfStoredRequests = 0;
    public int numberOfFailedRequests = 0;
    public int amountOfStoredRequests = 0;
    public int amountOfFailedRequests = 0;
    private TransReqInfo mPOSReq;
    private String cardReaderMethod = "UNKNOWN";
    /**
     * Read from POSConfig and written to the startup log line.
     */
    private int maxAAnum = 0;
    private int maxAAtotal = 0;
    /**
     * EventLog that log() writes through. The constructor creates it before its first log call.
     */
    public EventLog Rec = null;
    /**
     * Set to the current time when setState records STATUS_CONNECTED, and reset to 0 for any other
     * status.
     */
    public long lastActTime = 0;
    private int retry = 0;
    public boolean isNew = true;
    /**
     * Result, POSResp and STATE are reset by payment and set by reportToApp from the response
     * code.
     */
    String Result = "UNKNOWN";
    int POSResp = Transaction.RESP_ERROR;
    String STATE = "UNKNOWN";
    /**
     * Passenger node chosen most recently. onMessage, onError and onDeviceError update it and then
     * show it, so a callback that does not reassign it shows the previous node again with new
     * text.
     */
    int node = Passenger.NODE_WELCOME;
    /**
     * Holds the values taken from the device info map in onDeviceConnected; getDeviceDetails
     * formats them for a USB connection.
     */
    public DeviceInfo devInfo = new DeviceInfo();
    String devId = "iPP320";

    /**
     * Copies the connection settings from POSConfig, restores the saved transaction counter and,
     * when APPID is non-empty, runs init.
     */
    public BribeTix(web parent, POSConfig mPOSConfig, Handler handler) {
        mParent = parent;

        Rec = new EventLog(parent.getApplicationContext(), "bribetix.log");
        String Conn = mPOSConfig.CommType;

        // Any CommType other than USB, compared ignoring case, leaves the Bluetooth default in
        // place.
        if (Conn.equalsIgnoreCase("USB")) {
            this.PinPad_Connection = "USB";
        }

        // Restores the last saved counter, or 1 when none is stored; the first payment then uses
        // this value plus one.
        TransId = getCount();

        this.APPID = mPOSConfig.APPID;
        this.TID = mPOSConfig.TID;
        this.TK = mPOSConfig.TK;
        this.Prefix = mPOSConfig.Prefix;

        this.isLive = mPOSConfig.isLive;
        this.CurrencyCharCode = mPOSConfig.Currency;
        this.maxAAnum = mPOSConfig.MaxAAOutstanding;
        this.maxAAtotal = mPOSConfig.MaxAAFloorLimit;
        this.MaxNoSignature = mPOSConfig.MaxNoSignature;

        // TK is written as asterisks, so its value reaches neither bribetix.log nor logcat.
        log(LOGGER_STR, "isLive: " + isLive + ", CommType:" + PinPad_Connection + ", APPID:" + APPID + ", TID:" + TID + ", TK: " + "****" + ", Currency:" + CurrencyCharCode +
                 ", MaxNoSignature:" + MaxNoSignature +", maxAAnum:" + maxAAnum + ", maxAAtotal:" + maxAAtotal + ", Prefix:" + Prefix);

        this.handler = handler;
        // Any exception from init is logged and dropped here, so construction still completes with
        // pay left null.
        try {
            if (APPID.length() > 0) // Verify Merchant has configured connection properly
            {
                init();
            } else { // Merchant has not properly configured the connection
                log(LOGGER_STR, "Init interrupted as configuration is missing");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(LOGGER_STR, "Init error:" + e.getMessage());
        }
    }

    /**
     * Builds a one-line description of the pinpad. For Bluetooth it is the device enum name plus
     * the bluetoothID entry when present. Otherwise it is the USB fields from devInfo, with each
     * flag shown as * when the device reported "true" and as a NON-/NO- label otherwise.
     */
    public String getDeviceDetails() {
        String ret = "";
        // Returns empty for USB until onDeviceConnected has filled deviceType.
        if (PinPad_Connection == CONN_USB && devInfo.deviceType.length() == 0) return ret;
        if (PinPad_Connection == CONN_BT) {
            if (mDeviceEnum != null) ret += mDeviceEnum.name();
            if (mDeviceInfo != null && mDeviceInfo.containsKey("bluetoothID"))
                ret += " " + mDeviceInfo.get("bluetoothID");
        } else {
            String emvFlag = "NON-EMV";
            String keyFlag = "NO-KEYS";
            String tapFlag = "NO-TAP";
            if (devInfo.emvEnabled.equalsIgnoreCase("true")) emvFlag = "*";
            if (devInfo.slot4KeyPresent.equalsIgnoreCase("true")) keyFlag = "*";
            if (devInfo.tapEnabled.equalsIgnoreCase("true")) tapFlag = "*";
            // Example: type T, serial S and version V, with emvEnabled "true", slot4KeyPresent
            // "false" and tapEnabled "TRUE", give "T S V * NO-KEYS *".
            ret = devInfo.deviceType + " " + devInfo.serialNumber + " " + devInfo.rbaVersion + " " + emvFlag + " " + keyFlag + " " + tapFlag;
        }
        return ret;
    }

    /**
     * Every line goes both to bribetix.log and to logcat.
     */
    private void log(String st, String msg) {
        Rec.log(st, msg);
        Log.d(st, msg);
    }

    /**
     * Reads the saved counter from the private preferences named after the package, defaulting to
     * 1.
     */
    private int getCount() {
        SharedPreferences settings = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        return settings.getInt("TransactionCount", 1);
    }

    /**
     * Saves the counter with apply, which writes to disk in the background. The in-memory TransId
     * is what the next payment uses.
     */
    private void setCount(int c) {
        SharedPreferences preferences = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("TransactionCount", c);
        editor.apply();
    }

    /**
     * Bluetooth only. Posts to the UI thread a task that sets isNew to true and asks Payment to
     * connect with it; does nothing for USB or when pay is null.
     */
    public void verify() {
        if (PinPad_Connection.contentEquals(CONN_BT)) {
            mParent.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            isNew = true;
                            if (pay != null) pay.connect(isNew);
                        }
                    }
            );
        }
    }

    /**
     * Returns the Bluetooth address saved by onDeviceConnected. It returns empty when none is
     * saved, or when the parent's settings have the flag passed to isEnabled6 enabled;
     * onSettingsRetrieved sets isNew true whenever the result is empty.
     */
    String getBTAddress() {
        if (mParent.set.isEnabled6(131072L)) return "";
        SharedPreferences settings = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString("BTAddress", "");
    }

    /**
     * Saved each time onDeviceConnected sees a bluetoothAddress entry, so the next settings
     * callback finds it.
     */
    private void setBTAddress(String str) {
        SharedPreferences preferences = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("BTAddress", str);
        editor.apply();
    }

    /**
     * Copies the current state and status into prevState and prevStatus before overwriting them,
     * updates lastActTime, logs the change, and then reports the new pair to the parent.
     */
    private void setState(int st, int newStatus) {
        prevState = state;
        prevStatus = status;
        state = st;
        status = newStatus;
        if (status == STATUS_CONNECTED)
            lastActTime = System.currentTimeMillis();
        else
            lastActTime = 0;
        log(LOGGER_STR, "STATE:" + st + " " + status + " " + lastActTime);
        mParent.PostPinpadStatusUpdate(st, status);
    }

    /**
     * Restores only state. status and prevState keep their current values, and the parent is not
     * notified.
     */
    private void setToPrevState() {
        state = prevState;
    }

    /**
     * Configures the SDK singleton in a fixed order: initialize and the settings listener first,
     * then the mode, log level and the other listeners, then initWithConfiguration. Payment is
     * created last, after the SDK has been configured.
     */
    private void init() {
        log(LOGGER_STR, "START. Initialized:");

        AndroidTerminal.getInstance().initialize();
        AndroidTerminal.getInstance().registerCoreAPISettingsListener(this);

        String baseURL;

        // DEV and TEST each set their own host and full logging.
        if (APPID.equalsIgnoreCase("DEV")) {
            baseURL = "https://devpayments.worldnettps.com/merchant";
            AndroidTerminal.getInstance().setMode(CoreMode.DEV);
            AndroidTerminal.getInstance().setLogLevel(LogLevel.LEVEL_FULL);
        } else if (APPID.equalsIgnoreCase("TEST")) {
            baseURL = "https://testpayments.worldnettps.com/merchant";
            AndroidTerminal.getInstance().setMode(CoreMode.TEST);
            AndroidTerminal.getInstance().setLogLevel(LogLevel.LEVEL_FULL);
        } else {
            // LIVE or PROD set live mode with info-level logging. Any other APPID uses the same
            // production host but leaves the SDK's mode and log level untouched.
            if (APPID.equalsIgnoreCase("LIVE") || APPID.equalsIgnoreCase("PROD")) {
                AndroidTerminal.getInstance().setMode(CoreMode.LIVE);
                AndroidTerminal.getInstance().setLogLevel(LogLevel.LEVEL_INFO);
            }
            baseURL = "https://payments.worldnettps.com/merchant";
        }
        AndroidTerminal.getInstance().registerLogListener(this);
        AndroidTerminal.getInstance().registerCoreAPIReportingListener(this);

        // When the named class can be loaded, the host chosen above is passed in. Otherwise the
        // three-argument overload is used and baseURL is not given to the SDK.
        if (checkClassExists()) {
            AndroidTerminal.getInstance().initWithConfiguration(mParent, TID, TK, baseURL);
        } else {
            AndroidTerminal.getInstance().initWithConfiguration(mParent, TID, TK);
        }

        pay = new Payment(this);
        log(LOGGER_STR, "FINISH. Initialized:");
    }

    /**
     * Probes the class path for the named class; a ClassNotFoundException or any other Exception
     * while loading it counts as absent.
     */
    private boolean checkClassExists() {
        try {
            Class.forName("com.elvevo.core.sdktest.common.ChangeHostDialog");
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Wraps each name in a serviceType whose Type is its index in the array, so each entry carries
     * its position 0..n-1 to the parent's select:pinpad selection.
     */
    private void presentSelection(String[] items) {
        int Pos;
        ArrayList<serviceType> itemList = new ArrayList<serviceType>();
        for (Pos = 0; Pos < items.length; Pos++) {
            serviceType s = new serviceType();
            s.Type = Pos;
            s.Name = items[Pos];
            itemList.add(s);
        }
        mParent.selectFrom(itemList, "select:pinpad");
    }

    /**
     * Builds the reference from the day of year as three digits, the last digit of the year, the
     * given sequence string and the last six digits of ts. Example: day 45 of a year ending in 7,
     * seqNum "00042007" and a ts ending in 123456 give "0457" + "00042007" + "123456" =
     * "045700042007123456". That is 18 digits, which still fits the long that reportToApp parses.
     */
    private String generateReconId(String seqNum, long ts) {
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        year = year.substring(year.length() - 1);
        String dayNo = String.format("%03d", cal.get(Calendar.DAY_OF_YEAR)) + year;

        String rrn = dayNo + seqNum;
        String strTS = String.valueOf(ts);
        return rrn + strTS.substring(strTS.length() - 6);
    }

    /**
     * Clears the pending stage and closes Payment when it exists.
     */
    public void stop() {
        log(LOGGER_STR, "STOPPING...");
        tran_stage = TRAN_STAGE_NO_PENDING;
        if (pay != null) pay.close();
    }

    /**
     * Returns false only when the sale is already online, leaving it to finish. A declined sale
     * returns true without calling Payment. Otherwise node is set to NODE_PAYMENT_TRANS_COMPLETE
     * before the cancel request, so that if onMessage later gets TRANSACTION_CANCELLED_BY_USER, it
     * moves the screen to NODE_WELCOME.
     */
    public boolean cancel() {
        boolean ret = true;
        if (tran_stage == TRAN_STAGE_ONLINE) {
            ret = false;
            log(LOGGER_STR, "TOO LATE TO CANCEL. ONLINE PROCESSING...");
        } else if (tran_stage == TRAN_STAGE_DECLINED) {
            log(LOGGER_STR, "TRANSACTION DECLINED...");
        } else {
            log(LOGGER_STR, "CANCELLING...");
            node = Passenger.NODE_PAYMENT_TRANS_COMPLETE;
            if (pay != null) pay.doCancel();
        }
        return ret;
    }

    /**
     * Starts one sale. It resets the result fields, advances and saves the counter, derives seqNum
     * and the reference, shows the payment-select screen and asks Payment to run the sale for
     * fareAmt cents. Failures inside the try decline on screen instead of throwing, and the final
     * log line runs either way.
     */
    public void payment(String vehicleId, int fareAmt, TransReqInfo mPOSReq) {
        Result = "UNKNOWN";
        POSResp = Transaction.RESP_ERROR;
        STATE = "UNKNOWN";
        retry = 0;
        fareAmount = fareAmt;
        this.mPOSReq = mPOSReq;
        tran_stage = TRAN_STAGE_AMOUNT_RECEIVED;
        // Example: a saved 999 becomes 1000 and wraps to 1, so the counter stays in 1..999.
        TransId = TransId + 1; // Increment Transaction Id
        if (TransId > 999) TransId = 1;
        setCount(TransId);

        // vehicleId must be a decimal integer. This parse sits before the try, so a
        // NumberFormatException goes to the caller, with the counter already advanced and saved.
        VehId = Integer.parseInt(vehicleId);
        // Prefix is a field, so a prefix derived here from the first vehicle id stays in use for
        // later payments. Example: VehId 42 gives "00042".
        if (Prefix == null || Prefix.length() == 0) Prefix = String.format("%05d", VehId);
        try {
            Time now = new Time();
            now.setToNow();
            // Example: Prefix "00042" and TransId 7 give 42 * 1000 + 7 = 42007, which is padded to
            // "00042007" below.
            seqNum = (Long.parseLong(Prefix)) * 1000 + TransId;
            start = System.currentTimeMillis();
            String eventInfo = Integer.toString(fareAmount);
            currentlySelectedAmount = eventInfo; // Cent based (Integer)
            mParent.passenger.setScreen(Passenger.NODE_PAYMENT_SELECT, "");
            ReferenceNo = this.generateReconId(String.format("%08d", seqNum), start);

            // The amount goes to Payment as the integer cent string, for example "1250" for 12.50,
            // together with the reference just built.
            pay.doSale(String.valueOf(fareAmt), ReferenceNo);

        } catch (Exception e) {
            e.printStackTrace();
            // This runs when Prefix is not numeric or a later step throws. The sale did not start,
            // so it is declined on the passenger's screen as onError declines one. Example
            // fallback: 42 * 1000 + 7 = 42007.
            seqNum = (long) ((VehId) * 1000 + TransId);
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
            mParent.passenger.setScreen(node, String.valueOf(e.getMessage()));
        }
        // Logged after both outcomes, so a start that failed still records the fallback seqNum and
        // whatever ReferenceNo held before.
        log(LOGGER_STR, "payment Transaction:" + seqNum + " / " + ReferenceNo + " Amount:" + fareAmount);
    }

    /**
     * Copies the sale response into the bundle. Any exception stops the copying and is printed,
     * and the bundle is returned with the keys put so far.
     */
    private Bundle populateFields(Bundle bundle, CoreSaleResponse response) {
        try {
            bundle.putString("authCode", response.getApprovalCode());
            bundle.putString("currency", response.getCurrency());
            bundle.putString("maskedCardNum", response.getCardNumber());
            bundle.putString("processorRef", response.getUniqueRef());
            bundle.putString("seqNum", String.valueOf(seqNum));
            // cardHash, cardSchemeId and cardScheme here, and the two receipt keys below, are put
            // as empty strings.
            bundle.putString("cardHash", "");
            bundle.putString("cardReference", response.getCardReferenceNumber());
            bundle.putString("acquirerResponseCode", response.getCode());
            bundle.putString("processorAuthDateTime", response.getDateTime());
            bundle.putString("cardSchemeId", "");
            bundle.putString("cardScheme", "");
            // The card type is lower-cased before mapping. If it is null, cardName is left empty.
            String cardType = response.getCardType();
            bundle.putString("cardName", cardType == null ? "" : fromTaxiworldCardScheme(cardType.toLowerCase()));
            bundle.putString("maskedAccountNumber", response.getCardNumber());
            bundle.putString("description", response.getDescription());
            // storeAndForward is put as false on every sale.
            bundle.putBoolean("storeAndForward", false);
            bundle.putString("systemCode", response.getUniqueRef());
            // amount, transTotal and amountAuthorisedOnline all carry the authorized amount, or
            // "0" when the response has none.
            String amount = "0";
            if (response.getAuthorizedAmount() != null) amount = String.valueOf(response.getAuthorizedAmount());
            bundle.putString("amount", amount);
            bundle.putString("transTotal", amount);
            bundle.putString("amountAuthorisedOnline", amount);

            bundle.putString("ReceiptMerchant", "");
            bundle.putString("ReceiptCustomer", "");
            // The full response JSON goes along under the rawResponseXML key.
            bundle.putString("rawResponseXML", response.getAsJsonObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Maps a lower-cased card type to a scheme name by substring, and the first match wins. amex
     * is tested before the others, maestro before mastercard, and electron before visa, so "visa
     * electron" gives ELECTRON. Anything unmatched is returned upper-cased, so "other card"
     * becomes "OTHER CARD".
     */
    private String fromTaxiworldCardScheme(String cardType) {
        if (cardType.contains("amex") || cardType.contains("american")) return "AMEX";
        else if (cardType.contains("diners")) return "DINERS";
        else if (cardType.contains("discover")) return "DISCOVER";
        else if (cardType.contains("jcb")) return "JCB";
        else if (cardType.contains("maestro")) return "MAESTRO";
        else if (cardType.contains("mastercard")) return "MASTERCARD";
        else if (cardType.contains("electron")) return "ELECTRON";
        else if (cardType.contains("visa")) return "VISA";
        return cardType.toUpperCase();
    }

    /**
     * Builds the result bundle for one finished sale and sends it to the handler as message 1018.
     * Only response code "A" counts as approved; every other code is reported as declined and
     * uncommitted. tran_stage returns to no pending first.
     */
    public void reportToApp(CoreSale coreSale, CoreSaleResponse response) {
        tran_stage = TRAN_STAGE_NO_PENDING;
        if (response.getCode().equals("A")) {
            Result = "APPROVED";
            POSResp = Transaction.RESP_APPROVED;
            STATE = "COMMITTED";
        } else {
            Result = "DECLINED";
            POSResp = Transaction.RESP_DECLINED;
            STATE = "UNCOMMITTED";
        }
        log(LOGGER_STR, "reportToApp Result:" + Result);
        Bundle bundle = new Bundle();
        bundle.putString("state", STATE);
        bundle.putString("Result", Result);
        bundle.putInt("POSResp", POSResp);
        // transactionId is the seqNum from payment, and refNum and transactionIdGuid are the
        // reference built there, so all three come from the same payment call.
        bundle.putString("transactionId", String.valueOf(seqNum));
        bundle = populateFields(bundle, response);
        bundle.putString("receipt", formattedReceipt);
        bundle.putLong("totalTransactionTimeMs", (System.currentTimeMillis() - start));
        bundle.putString("refNum", ReferenceNo);
        bundle.putLong("transactionIdGuid", Long.parseLong(ReferenceNo));
        bundle.putString("termID", TID);
        bundle.putString("transactionMerchantId", response.getUniqueRef());
        bundle.putString("appID", "");
        // A percentage tip is turned into an amount: the percentage times the sale amount, divided
        // by 100, at the scale of the terminal currency's exponent. Example: 15 percent of 20.00
        // with exponent 2 gives 300.00 / 100 = 3.00. A fixed tip is sent as its amount, and no tip
        // as 0.00.
        if (coreSale.getTip() != null) {
            Currency cur = AndroidTerminal.getInstance().getSettings().getCurrency();
            CoreTip tip = coreSale.getTip();
            bundle.putString("tip", String.valueOf(tip.getTipType() == TipType.PERCENTAGE ?
                    tip.getPercentage().multiply(coreSale.getAmount()).divide(new BigDecimal(100.0D), cur.getExponent(), 6) : tip.getAmount()));
        } else {
            bundle.putString("tip", "0.00");
        }

        bundle.putString("nameAddr", "");
        bundle.putString("merchantNum", TID);

        // cvm holds the CVV response code value, or empty when the response has none.
        String cvm = "";
        if (response.getCVVResponseCode() != null) cvm = response.getCVVResponseCode().value();
        bundle.putString("cvm", cvm);

        // Maps the card input method to a transaction type label, sent as both transType and
        // transSource. A null method is reported as EMV, and a method not in the switch leaves the
        // label empty.
        String transType = "";
        InputMethod inputMethod = response.getInputMethod();
        if (inputMethod != null) {
            switch (inputMethod) {
                case INPUT_METHOD_ICC:
                    transType = "EMV";
                    break;
                case INPUT_METHOD_CONTACTLESS_ICC:
                    transType = "EMV_CONTACTLESS";
                    break;
                case INPUT_METHOD_CONTACTLESS_MSR:
                    transType = "REAR_SEAT_TAP";
                    break;
                case INPUT_METHOD_KEYED:
                    transType = "MANUAL";
                    break;
                case INPUT_METHOD_MSR_FALLBACK:
                    transType = "FALLBACK_SWIPE_EMV";
                    break;
                case INPUT_METHOD_MSR_SIGNATURE:
                    transType = "PIM_SWIPE";
                    break;

            }
        } else
            transType = "EMV";

        bundle.putString("transType", transType);
        bundle.putString("transSource", transType);

        // Message.obtain makes the handler the target, so sendMessage delivers the bundle on that
        // handler's thread.
        Message msg = Message.obtain(handler, 1018);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Moves to state st and derives the status from it. CONNECTED also asks the parent to refresh
     * its POS info; states other than the three listed keep the current status and give an empty
     * label. The change then goes through setState and a long toast. With STATE_ERROR and null
     * args, the toast text ends in "null", because string concatenation prints it that way.
     */
    public void processState(int st, Object args)
    {
        String strStatus = "";

        // Other states keep the current status
        switch (st) {
            case STATE_CONNECTED:
                mParent.setPOSInfo();
                status = STATUS_CONNECTED;
                strStatus = "CONNECTED";
                break;
            case STATE_DISCONNECTED:
                status = STATUS_DISCONNECTED;
                strStatus = "DISCONNECTED";
                break;
            case STATE_ERROR:
                status = STATUS_ERROR;
                strStatus = "ERROR \n" + args;
                break;
        }
        setState(st, status);
        mParent.Notify("BribeTix: " + strStatus, Toast.LENGTH_LONG);
    }

    @Override
    public void onLoginUrlRetrieved(String url) {
        log(LOGGER_STR, "onLoginUrlRetrieved:" + url);
    }

    /**
     * Runs after the SDK delivers terminal settings. It connects with isNew false when a Bluetooth
     * address is saved, and with isNew true when getBTAddress returns empty.
     */
    @Override
    public void onSettingsRetrieved(CoreSettings settings) {
        log(LOGGER_STR, "onSettingsRetrieved:" + settings.getAsJsonObject());
        String bt = getBTAddress();
        if (bt != null && bt.length() > 0) isNew = false;
        else isNew = true;
        pay.connect(isNew);
    }

    /**
     * Chooses the passenger screen for an SDK error and always shows it, with the error name
     * (underscores as spaces) and the SDK text on a second line; for example, ERROR_TIMEOUT with
     * "no reply" shows "ERROR TIMEOUT\r\nno reply". Setup and configuration errors point to
     * NODE_CHECK_PINPAD, transaction failures decline, and errors with empty branches keep the
     * previous node.
     */
    @Override
    public void onError(CoreError error, String str) {
        log(LOGGER_STR, "onError:" + error.name() + " '" + str + "'");
        if (error == CoreError.ERROR_UNKNOWN) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (error == CoreError.ERROR_AUTHENTICATION_TOKEN || error == CoreError.ERROR_CURRENCY_NOT_SUPPORTED) {

        } else if (error == CoreError.ERROR_TRANSACTION) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.ERROR_SERVER) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.ERROR_TIMEOUT) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.ERROR_NETWORK) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.VALIDATION_ERROR) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.ERROR_JSON) {

        } else if (error == CoreError.INCORRECT_SETTINGS_TERMINAL) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (error == CoreError.INCORRECT_SETTINGS_SECRET) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (error == CoreError.INCORRECT_SETTINGS) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (error == CoreError.ERROR_SIGNATURE_NULL) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.ERROR_ORDER_ALREADY_PROCESSED) {

        } else if (error == CoreError.SETTINGS_MISSING) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (error == CoreError.ERROR_CONNECTION) {

        } else if (error == CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (error == CoreError.CANT_REFUND_TRANSACTION) {

        } else if (error == CoreError.SELFTEST_MODE_NOT_SET) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (error == CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND) {

        } else if (error == CoreError.TERMINAL_DOES_NOT_ALLOW_CHP) {

        } else if (error == CoreError.INVALID_REFUND_AMOUNT) {

        } else if (error == CoreError.UNREFERENCED_REFUND_SHOULD_BE_ENABLED) {

        } else if (error == CoreError.VALIDATION_LIMIT_REACHED) {

        } else if (error == CoreError.TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO) {

        } else if (error == CoreError.TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO) {

        } else if (error == CoreError.ORDER_ID_WRONG_LENGTH) {

        } else if (error == CoreError.CARD_CVV_WRONG_FORMAT_OR_LENGTH) {

        } else if (error == CoreError.USER_DOESNT_HAVE_ASSOCIATED_PRIVILEGE) {

        } else if (error == CoreError.CARRIAGE_RETURN_FOUND) {

        } else if (error == CoreError.ERROR_GENERAL_COUNTRY_UNKNOWN) {

        } else if (error == CoreError.ERROR_DIGEST_MISMATCH) {
            tran_stage = TRAN_STAGE_DECLINED;
            node = Passenger.NODE_PAYMENT_DECLINED;
        } else if (error == CoreError.ERROR_INVALID_API_KEY) {
            // These request errors decline only while the sale is online. At any other stage node
            // and tran_stage stay as they were, and only the screen text changes.
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_AUTHENTICATION_TOKEN) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_USER_ACCESS) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_METHOD_NOT_SUPPORTED) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_VALIDATION_LIMIT_HIT) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_SWIPE_WITHOUT_FALLBACK_NOT_ALLOWED) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_EMV_TAGS) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_TRACK_DATA) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_APPLE_PAYLOAD) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_AMOUNT) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_CURRENCY) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_INVALID_INTEGRATION) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.ERROR_GENERAL) {

        } else if (error == CoreError.ERROR_INVALID_ARGUMENT) {
            if (tran_stage == TRAN_STAGE_ONLINE) {
                tran_stage = TRAN_STAGE_DECLINED;
                node = Passenger.NODE_PAYMENT_DECLINED;
            }
        } else if (error == CoreError.INVALID_MERCHANT_REFERENCE) {

        } else if (error == CoreError.ERROR_INVALID_URL) {

        } else if (error == CoreError.DEVICE_NOT_CONNECTED) {

        } else if (error == CoreError.DEVICE_CANNOT_BE_NULL) {

        } else if (error == CoreError.DELAYED_AUTH_NOT_SUPPORTED) {

        } else if (error == CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK) {

        } else if (error == CoreError.INVALID_ACCOUNT_ID) {

        } else if (error == CoreError.ERROR_DECLINED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.ERROR_INVALID_ANDROID_PAYLOAD) {

        } else if (error == CoreError.TERMINAL_OFFLINE_INPUT_METHOD_NOT_SUPPORTED) {

        } else if (error == CoreError.INCORRECT_CHECKER_TIMEOUT_OR_INTERVAL) {

        } else if (error == CoreError.CHECKER_NOT_STARTED_OR_TERMINAL_MANUALLY_SET_TO_OFFLINE) {

        } else if (error == CoreError.TERMINAL_IS_OFFLINE) {

        } else if (error == CoreError.MANUAL_ENTRY_CURRENTLY_NOT_SUPPORTED) {

        } else if (error == CoreError.ERROR_INVALID_KSN_RANGE) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreError.ERROR_DEVICE_NOT_FOUND) {

        } else if (error == CoreError.ERROR_DEVICE_NOT_ACTIVATED) {

        } else if (error == CoreError.POLLING_NOT_SUPPORTED) {

        } else if (error == CoreError.TERMINALID_OR_SECRET_NOT_DEFINED_IN_PAYCONFIG) {

        }

        mParent.passenger.setScreen(node, error.name().replace("_", " ") + "\r\n" + str);
    }

    @Override
    public void onLogMessage(String str) {
        log(LOGGER_STR, "onLogMessage:" + str);
    }

    public Activity getActivity() {
        return mParent;
    }

    /**
     * Maps each SDK prompt or status message to a passenger node and then shows it, with the
     * message name as text. Messages with empty branches keep the previous node. Messages not
     * listed at all keep it too, and their name also appears in a short toast.
     */
    public void onMessage(CoreMessage message) {

        log(LOGGER_STR, "onMessage: " + message.name());

        // The initialising message only raises a toast; node is kept.
        if (message == CoreMessage.DEVICE_INITIALISING) {
            Toast.makeText(getActivity(), message.name().replace("_", " "), Toast.LENGTH_SHORT).show();
        } else if (message == CoreMessage.DEVICE_NOT_CONNECTED) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (message == CoreMessage.DEVICE_DISCONNECTED) {
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (message == CoreMessage.GOING_ONLINE) {
            // Entering online processing sets TRAN_STAGE_ONLINE. From this stage cancel returns
            // false, and the online-only errors in onError start to decline.
            node = Passenger.NODE_PAYMENT_AUTHORIZING;
            tran_stage = TRAN_STAGE_ONLINE;
        } else if (message == CoreMessage.CARD_SWIPE_DETECTED) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.SIGNATURE_REQUIRED) {
            node = Passenger.NODE_PAYMENT_SIGN_CHECK;
        } else if (message == CoreMessage.CARD_SWIPE) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.CARD_INSERT_SWIPE) {
            node = Passenger.NODE_PAYMENT_SWIPING;
        } else if (message == CoreMessage.CARD_DETECTED) {
            node = Passenger.NODE_PAYMENT_SWIPING;
        } else if (message == CoreMessage.CARD_ACCEPTED) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.AMOUNT) {
            node = Passenger.NODE_PAYMENT_AMOUNT_CONFIRMATION;
        } else if (message == CoreMessage.AMOUNT_OK_OR_NOT) {
            node = Passenger.NODE_PAYMENT_AMOUNT_CONFIRMATION;
        } else if (message == CoreMessage.APPROVED) {
            node = Passenger.NODE_PAYMENT_APPROVED;
        } else if (message == CoreMessage.CALL_YOUR_BANK) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.CANCEL_OR_ENTER) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.CARD_ERROR) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.DECLINED) {
            // DECLINED and NOT_ACCEPTED also set the declined stage, so a cancel after them
            // returns true without calling Payment.
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (message == CoreMessage.ENTER_AMOUNT) {
            node = Passenger.NODE_PAYMENT_AMOUNT_CONFIRMATION;
        } else if (message == CoreMessage.ENTER_PIN) {
            node = Passenger.NODE_PAYMENT_PIN_ENTRY;
        } else if (message == CoreMessage.INCORRECT_PIN) {
            node = Passenger.NODE_PAYMENT_PIN_ENTRY;
        } else if (message == CoreMessage.INSERT_CARD) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.NOT_ACCEPTED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (message == CoreMessage.PIN_OK) {
            node = Passenger.NODE_PAYMENT_PIN_ENTRY_COMPLETE;
        } else if (message == CoreMessage.PLEASE_WAIT) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.PROCESSING_ERROR) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.REMOVE_CARD) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.USE_CHIP_READER) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.USE_MAG_STRIPE) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.TRY_AGAIN) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.REFER_TO_YOUR_PAYMENT_DEVICE) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.TRANSACTION_TERMINATED) {
            node = Passenger.NODE_PAYMENT_SWIPE_CANCELLED;
        } else if (message == CoreMessage.TRY_ANOTHER_INTERFACE) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.ONLINE_REQUIRED) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.PROCESSING) {
            node = Passenger.NODE_PAYMENT_AUTHORIZING;
        } else if (message == CoreMessage.WELCOME) {

        } else if (message == CoreMessage.PRESENT_ONLY_ONE_CARD) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.CAPK_LOADING_FAILED) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.LAST_PIN_TRY) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.SELECT_ACCOUNT) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.INSERT_OR_TAP_CARD) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.TAP_CARD_AGAIN) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.AUTHORISING) {
            node = Passenger.NODE_PAYMENT_AUTHORIZING;
        } else if (message == CoreMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.INSERT_OR_SWIPE_CARD) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.MULTIPLE_CARDS_DETECTED) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.REINSERT_OR_SWIPE) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.CARD_REQUIRES_CHIP_READ) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.PIN_ENTRY_SUCCESSFUL) {

        } else if (message == CoreMessage.INVALID_PIN_ENTERED) {

        } else if (message == CoreMessage.INVALID_PIN_ENTERED_LAST_ATTEMPT) {

        } else if (message == CoreMessage.SENDING_TRANSACTION) {
            node = Passenger.NODE_PAYMENT_AUTHORIZING;
        } else if (message == CoreMessage.INSERT_OR_SWIPE) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.SETTINGS_HERE) {
        } else if (message == CoreMessage.SETTINGS_UPDATE_SUCCESSFUL) {
        } else if (message == CoreMessage.ENTERED) {
        } else if (message == CoreMessage.BYPASS) {
        } else if (message == CoreMessage.CANCEL) {
        } else if (message == CoreMessage.TIMEOUT) {
        } else if (message == CoreMessage.KEY_ERROR) {
        } else if (message == CoreMessage.NO_PIN) {
        } else if (message == CoreMessage.WRONG_PIN_LENGTH) {
        } else if (message == CoreMessage.CLEAR_DISPLAY_MSG) {
        } else if (message == CoreMessage.INPUT_PIN_ING) {
        } else if (message == CoreMessage.MAG_TO_ICC_TRADE) {
        } else if (message == CoreMessage.POWA_CONNECTED) {
        } else if (message == CoreMessage.POWA_DISCONNECTED) {
        } else if (message == CoreMessage.POWA_PRINT_SUCCESSFUl) {
        } else if (message == CoreMessage.BATTERY_LOW) {
            // A low battery sends the screen to the pinpad check node.
            node = Passenger.NODE_CHECK_PINPAD;
        } else if (message == CoreMessage.TRANSACTION_CANCELLED_BY_USER) {
            // Toggles between two nodes. When cancel has already set NODE_PAYMENT_TRANS_COMPLETE,
            // this message returns to NODE_WELCOME; otherwise it shows
            // NODE_PAYMENT_TRANS_COMPLETE, and a second copy of the message then goes to welcome.
            if (node == Passenger.NODE_PAYMENT_TRANS_COMPLETE) node = Passenger.NODE_WELCOME;
            else
                node = Passenger.NODE_PAYMENT_TRANS_COMPLETE;
        } else if (message == CoreMessage.SELF_TEST_WALKER) {

        } else if (message == CoreMessage.SELF_TEST_NOMAD) {

        } else if (message == CoreMessage.SELF_TEST_BLUEPAD) {

        } else if (message == CoreMessage.SWIPE_AGAIN_PLEASE) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.AUTO_CONFIG_COMPLETED) {

        } else if (message == CoreMessage.SCAN_STOPPED) {

        } else if (message == CoreMessage.SCAN_STARTED) {

        } else if (message == CoreMessage.REVERSAL_ATTEMPTING) {

        } else if (message == CoreMessage.PIN_REQUIRED) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.TRYING_TO_CONNECT) {

        } else if (message == CoreMessage.FALLBACK) {

        } else if (message == CoreMessage.AUTHORIZATION_CONFIRMATION) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.AUTHORIZATION_REQUEST) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.NOT_ICC_CARD) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.CARD_INSERT) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.CARD_TAP) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.CARD_INSERT_OR_TAP) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.CARD_SWIPE_OR_TAP) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.INSERT_OR_SWIPE_OR_TAP_CARD) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.DEVICE_ALREADY_CONNECTED)
        {

        }else if (message == CoreMessage.CARD_COLLISION) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.PRESENT_CARD) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.SEE_PHONE) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.TOKEN_RETRIEVED) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.INVALID_CARD_PLEASE_TRY_AGAIN) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.SWIPE_CARD_DETECTED) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.PAYMENT_TYPE_SET) {
            node = Passenger.NODE_PAYMENT_SELECT;
        } else if (message == CoreMessage.GIFT_CARD_DETECTED) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.DELAYED_AUTH_AMOUNT_CONFIRMED) {
            node = Passenger.NODE_PAYMENT;
        } else if (message == CoreMessage.DELAYED_AUTH_AMOUNT_DECLINED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (message == CoreMessage.FILE_LOADED_SUCCESSFULLY) {
            // Marks the load in progress as finished. Example: loaded 0 with loading LOAD_RKI
            // gives loaded 8 and loading 0, which lets onDeviceConnected and autoloadConfig start
            // or skip later loads.
            loaded = (loaded | loading);
            loading = 0;
            Toast.makeText(getActivity(), message.name().replace("_", " "), Toast.LENGTH_SHORT).show();
        } else if (message == CoreMessage.LEVEL_FULL_NOT_SUPPORTED_IN_LIVE_MODE) {
            Toast.makeText(getActivity(), message.name().replace("_", " "), Toast.LENGTH_SHORT).show();
        } else {
            // Messages not handled above only show as a toast; node is not changed.
            Toast.makeText(getActivity(), message.name().replace("_", " "), Toast.LENGTH_SHORT).show();
        }
        Log.d(LOGGER_STR, "SetScreen: " + node + " Message:" + message.name());
        mParent.passenger.setScreen(node, message.name().replace("_", " "));
    }

    /**
     * Maps a device error to a screen. Card and transaction failures decline. Link, configuration
     * and hardware faults send the screen to NODE_CHECK_PINPAD and call processState(STATE_ERROR),
     * which sets the error status and notifies the parent. Errors with empty branches keep node
     * and state. As in onError, the screen text is the error name with spaces, plus the SDK text.
     */
    @Override
    public void onDeviceError(CoreDeviceError error, String str) {
        Log.d(LOGGER_STR, "Device Error " + error.name() + " Message:" + str);

        if (error == CoreDeviceError.INTERRUPTED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.UNSUPPORTED_CARD_TYPE) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.TRANSACTION_DENIED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.TRANSACTION_ABORTED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.INPUT_OFFLINE_PIN_ONLY) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.MAC_ERROR) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CMD_TIMEOUT) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.WR_DATA_ERROR) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.EMV_APP_CFG_ERROR) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.EMV_CAPK_CFG_ERROR) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.INVALID_CARD) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.UNKNOWN) {

        } else if (error == CoreDeviceError.CMD_NOT_AVAILABLE) {

        } else if (error == CoreDeviceError.TIMEOUT) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.DEVICE_RESET) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.DEVICE_BUSY) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.INPUT_OUT_OF_RANGE) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.INPUT_INVALID_FORMAT) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.INPUT_ZERO_VALUES) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.INPUT_INVALID) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CASHBACK_NOT_SUPPORTED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CRC_ERROR) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.COMM_ERROR) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.FAIL_TO_START_BTV2) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.FAIL_TO_START_BTV4) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.FAIL_TO_START_AUDIO) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.INVALID_FUNCTION_IN_CURRENT_MODE) {

        } else if (error == CoreDeviceError.COMM_LINK_UNINITIALIZED) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.BTV2_ALREADY_STARTED) {

        } else if (error == CoreDeviceError.BTV4_ALREADY_STARTED) {

        } else if (error == CoreDeviceError.BTV4_NOT_SUPPORTED) {

        } else if (error == CoreDeviceError.FAIL_TO_START_SERIAL) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.FAIL_TO_START_BT) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.VOLUME_WARNING_NOT_ACCEPTED) {

        } else if (error == CoreDeviceError.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {

        } else if (error == CoreDeviceError.SWIPE_FAILED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.TRANSACTION_ERROR) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.DEVICE_CONNECTION_ERROR) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.WRONG_DEVICE) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.TRANSACTION_CANCELLED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.TAP_FAILED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.PIN_FAILED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.TERMINATED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.DECLINED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CANCEL) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CAPK_FAIL) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.NOT_ICC) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.SELECT_APK_FAIL) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.DEVICE_ERROR) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.APPLICATION_BLOCKED) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.ICC_CARD_REMOVED) {
            node = Passenger.NODE_CHECK_PINPAD;
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CARD_BLOCKED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CARD_NOT_SUPPORTED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CONDITION_NOT_SATISFIED) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.INVALID_ICC_DATA) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.MISSING_MANDATORY_DATA) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.NO_EMV_APPS) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.NETWORK_NOT_AVAILABLE) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.TEST_NOT_SUPPORTED_BY_DEVICE) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.VALIDATION_FAILED_TESTS_NOT_COMPLETED) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.CANNOT_INITIALIZE) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.AUTO_CONFIG_ERROR) {

        } else if (error == CoreDeviceError.DATA_PARSING_ERROR) {

        } else if (error == CoreDeviceError.INVALID_CARD_PLEASE_TRY_AGAIN) {

        } else if (error == CoreDeviceError.INPUT_METHOD_NOT_SUPPORTED) {

        } else if (error == CoreDeviceError.INPUT_METHOD_NOT_SUPPORTED_FOR_DELAYED_AUTH) {

        } else if (error == CoreDeviceError.CORE_TRANSACTION_INPUT_METHOD_NOT_SUPPORTED) {

        } else if (error == CoreDeviceError.GIFT_CARD_ENCRYPTION_ENABLED) {

        } else if (error == CoreDeviceError.DEVICE_CANNOT_BE_NULL) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.SETTINGS_MISSING) {
            // These two record STATE_UNKNOWN through processState, which keeps the current status,
            // and leave node as it was.
            processState(STATE_UNKNOWN, null);
        } else if (error == CoreDeviceError.PLUGIN_CANNOT_BE_INITIALIZED_EMV_SETTINGS_MISSING) {
            processState(STATE_UNKNOWN, null);
        } else if (error == CoreDeviceError.ENCRYPTION_NOT_ENABLED) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.SERV_NOT_ALLOWED) {
            node = Passenger.NODE_CHECK_PINPAD;
            processState(STATE_ERROR, null);
        } else if (error == CoreDeviceError.FORM_ERROR) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.AMOUNT_DECLINED) {
            node = Passenger.NODE_PAYMENT_DECLINED;
            tran_stage = TRAN_STAGE_DECLINED;
        } else if (error == CoreDeviceError.CONFIGURATION_FILE_NOT_VALID) {
            // A rejected configuration file is still moved into loaded, so autoloadConfig will not
            // request configuration again and only logs. The load slot is freed for other loads.
            loaded = (loaded | loading);
            loading = 0;
            Toast.makeText(getActivity(), error.name().replace("_", " "), Toast.LENGTH_SHORT).show();
        } else {
            // Any other device error goes to STATE_UNKNOWN without changing node.
            processState(STATE_UNKNOWN, null);
        }
        mParent.passenger.setScreen(node, error.name().replace("_", " ") + "\r\n" + str);
    }

    @Override
    public void onDeviceInfoReturned(HashMap<String, String> deviceInfoMap) {
    }

    /**
     * Handles a new connection. It logs the SDK version and each info entry, copies recognised
     * entries into devInfo, saves the Bluetooth address, and may start an RKI or configuration
     * load. Keys are matched with contains, so any key that holds the name counts. Only one of
     * these loads starts at a time, and HashMap iteration order is undefined, so which load starts
     * first in a single pass can vary; the others log WAIT.
     */
    @Override
    public void onDeviceConnected(DeviceEnum deviceEnum, HashMap<String, String> deviceInfo) {
        log(LOGGER_STR, "SDK Version : " + AndroidTerminal.getInstance().getSdkVersion());
        boolean rkiFailed = false;
        // Each entry is checked against every name below, so one key can match more than one if it
        // contains several of them.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            log(LOGGER_STR, "deviceInfo " + key + ":" + value);
            if (key.contains("bluetoothAddress")) {
                devInfo.bluetoothAddress = value;
                setBTAddress(value);
            }
            if (key.contains("slot4KeyPresent")) {
                devInfo.slot4KeyPresent = value;
                // With no slot-4 key, an RKI load starts if nothing is loading and RKI has not
                // finished before. If RKI finished before and the key is still absent, the RKI
                // failure is reported and remembered, so the final connected state is not set.
                if (devInfo.slot4KeyPresent.equalsIgnoreCase("false")) {
                    if (loading == 0) {
                        if ((loaded & LOAD_RKI) == 0) {
                            log(LOGGER_STR, "LOADING RKI File....");
                            loadRKI();
                        } else {
                            log(LOGGER_STR, "LOADED RKI File but ...?");
                            rkiFailed = true;
                            processState(STATE_ERROR, null);
                            mParent.passenger.setScreen(Passenger.NODE_CHECK_PINPAD, mParent.string(R.string.RKI_FAIL, "RKI_FAIL"));
                        }
                    } else {
                        log(LOGGER_STR, "WAIT. LOADING ..." + loading);
                    }
                }
            }
            if (key.contains("emvEnabled")) {
                devInfo.emvEnabled = value;
                // emvEnabled, prompt300Valid, dukptEncryptionEnabled or tapEnabled reported as
                // false each ask for the configuration load. autoloadConfig starts it only when no
                // load is running and configuration has not already finished.
                if (devInfo.emvEnabled.equalsIgnoreCase("false")) autoloadConfig();
            }
            if (key.contains("serialNumber")) {
                devInfo.serialNumber = value;
            }
            if (key.contains("rbaVersion")) {
                devInfo.rbaVersion = value;
            }
            if (key.contains("prompt300Valid")) {
                devInfo.prompt300Valid = value;
                if (devInfo.prompt300Valid.equalsIgnoreCase("false")) autoloadConfig();
            }
            if (key.contains("deviceType")) {
                devInfo.deviceType = value;
            }
            if (key.contains("dukptEncryptionEnabled")) {
                devInfo.dukptEncryptionEnabled = value;
                if (devInfo.dukptEncryptionEnabled.equalsIgnoreCase("false")) autoloadConfig();
            }
            if (key.contains("tapEnabled")) {
                devInfo.tapEnabled = value;
                if (devInfo.tapEnabled.equalsIgnoreCase("false")) autoloadConfig();
            }
        }
        // Stores the enum and the map itself, which getDeviceDetails and getDeviceInfo read later.
        mDeviceEnum = deviceEnum;
        mDeviceInfo = deviceInfo;

        // This is skipped when the RKI branch above set STATE_ERROR, so that error state is kept.
        if (!rkiFailed) processState(STATE_CONNECTED, null);

    }

    /**
     * Starts the configuration load only when no load is in progress and configuration has not
     * finished before; in every other case it only logs.
     */
    private void autoloadConfig() {
        if (loading == 0) {
            if ((loaded & LOAD_CONFIG) == 0) {
                log(LOGGER_STR, "LOADING Ingenico Configuration....");
                loadConfiguration();
            } else {
                log(LOGGER_STR, "LOADED Ingenico Configuration but ...?");
            }
        } else {
            log(LOGGER_STR, "WAIT. LOADING ..." + loading);
        }
    }

    /**
     * Drops the stored device info, so getDeviceInfo shows only the enum name, then sets the
     * disconnected state and status.
     */
    @Override
    public void onDeviceDisconnected(DeviceEnum deviceEnum) {
        mDeviceEnum = deviceEnum;
        mDeviceInfo = null;
        processState(STATE_DISCONNECTED, null);
    }

    /**
     * A failed connection attempt sets the error state and status through processState.
     */
    @Override
    public void onDeviceConnectionError() {
        processState(STATE_ERROR, null);
    }

    @Override
    public void onButtonPressed(Button button) {
        log(LOGGER_STR, "onButtonPressed:" + button.name());
    }

    @Override
    public void onSelectApplication(ArrayList<String> arrayList) {
    }

    @Override
    public void onSelectBTDevice(ArrayList<Object> arrayList) {
    }

    @Override
    public void onSelectSerialPort(ArrayList<String> arrayList) {
    }

    /**
     * Device label for display: the enum name and, if present, the bluetoothID on a second line.
     * For USB the getDeviceDetails line is appended, or "USB DEVICE" is used when nothing else is
     * known.
     */
    public String getDeviceInfo() {
        String deviceName = "";
        if (mDeviceEnum != null) deviceName += mDeviceEnum.name();
        if (mDeviceInfo != null && mDeviceInfo.containsKey("bluetoothID"))
            deviceName += "\r\n" + mDeviceInfo.get("bluetoothID");
        if (PinPad_Connection.contentEquals(CONN_USB)) {
            if (deviceName.length() > 0) deviceName += "\r\n" + getDeviceDetails();
            else deviceName = "USB DEVICE";
        }
        return deviceName;
    }

    /**
     * Asks Payment to connect with isNew false; does nothing while pay is null.
     */
    public void connect() {
        if (pay != null) pay.connect(false);

    }

    /**
     * Each load method marks its flag as in progress before calling the SDK, so the completion
     * branches in onMessage and onDeviceError move the right bit into loaded.
     */
    private void loadFirmware() {
        loading = LOAD_FIRMWARE;
        AndroidTerminal.getInstance().loadFirmware();
    }

    private void loadConfiguration() {
        loading = LOAD_CONFIG;
        AndroidTerminal.getInstance().loadConfiguration();
    }

    private void loadAsset() {
        loading = LOAD_ASSETS;
        AndroidTerminal.getInstance().loadAsset();
    }

    private void loadRKI() {
        loading = LOAD_RKI;
        AndroidTerminal.getInstance().loadRKI();
    }

    /**
     * For USB, starts a configuration load directly, without the in-progress and finished checks
     * that autoloadConfig makes. For Bluetooth it does nothing.
     */
    public void updatePinpad() {
        if (PinPad_Connection.contentEquals(CONN_USB)) {
            loadConfiguration();
        }
    }

    @Override
    public void onRequestCloseBatchResponse(CoreCloseBatchResponse coreCloseBatchResponse) {

    }

    @Override
    public void onTransactionListResponse(CoreTransactions coreTransactions) {

    }

    /**
     * Returns false on every call.
     */
    public boolean needReset() {
        return false;
    }

    @Override
    public void onAutoConfigProgressUpdate(String progress) {

    }

    /**
     * Raw string values from the device info map, each empty until onDeviceConnected sees its key.
     * The flags are compared with equalsIgnoreCase against "true" or "false".
     */
    public class DeviceInfo {
        public String emvEnabled = "";
        public String serialNumber = "";
        public String rbaVersion = "";
        public String prompt300Valid = "";
        public String deviceType = "";
        public String slot4KeyPresent = "";
        public String dukptEncryptionEnabled = "";
        public String tapEnabled = "";
        public String bluetoothAddress = "";
    }
}
