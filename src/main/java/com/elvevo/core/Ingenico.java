/*
 * Adapts an Ingenico PIN pad, driven through the RBA SDK, to the core terminal connector. Terminal
 * calls such as onRequestCard, onRequestUnreferencedRefund, submitAmount, onSignatureCompleted and
 * onSaleRetrieved start or continue a sale or refund, and the SDK answers through
 * PinPadMessageCallBack, which dispatches on the message ID. The class holds one sale or refund at
 * a time in coreSale or refund, together with flags such as isFallback, formEntryState and
 * msrTransactionPolling, and checks transactionState before each step so that a cancel or timeout
 * stops later callbacks. Card data is routed by card source into EMV, swiped, contactless-track,
 * keyed or gift-card requests that go to the terminal for authorization, and the host's answer is
 * then shown on the device. IngenicoHelper does the device I/O and IngenicoDataParser decodes tag
 * and track data; init creates both, so init has to run before any other call that uses them.
 */
package com.elvevo.core;

import com.ingenico.rba_sdk.Comm_Settings;
import com.ingenico.rba_sdk.Comm_Timeout;
import com.ingenico.rba_sdk.ConnectedHandlerInterface;
import com.ingenico.rba_sdk.DisconnectedHandlerInterface;
import com.ingenico.rba_sdk.ERROR_ID;
import com.ingenico.rba_sdk.EventHandlerInterface;
import com.ingenico.rba_sdk.LogTraceInterface;
import com.ingenico.rba_sdk.MESSAGE_ID;
import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TipType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the SDK's event, connected, disconnected and log-trace callbacks itself, so init
 * registers this instance with RBA_API. All state lives in instance fields that are changed both
 * by terminal calls and by SDK callbacks, and java.util.Timer tasks change transactionState from
 * their own background threads.
 */
class Ingenico extends Plugin implements EventHandlerInterface, ConnectedHandlerInterface, DisconnectedHandlerInterface, LogTraceInterface {

    private static final String LOG_TAG_INGENICO = "Ingenico: ";

    private StringBuilder authString = new StringBuilder();

    /**
     * EMV tags gathered from the preparation response (M33_02) and appended to the authorization
     * TLV in M33_03. The map is replaced on every preparation response, so tags from an earlier
     * card are not carried into the next request.
     */
    private HashMap<String , String> extraTags = new HashMap<>();
    private IngenicoDataParser ingenicoDataParser;
    /**
     * Set from the parser's signature flag in M33_03. doEmvTransaction then sends an EMV sale to
     * signature capture instead of straight online, unless polling is on, and quick-chip delayed
     * auth copies the flag onto the sale. It is cleared at every transaction reset.
     */
    private boolean doEmvSignature = false;

    /**
     * The sale being read. It is replaced by typed variants (EMV, track, contactless track, keyed)
     * through CoreUtil once the card source is known. It is set to null in the refund EMV path and
     * after a simple decline, so code that reads it checks for null first.
     */
    private CoreSale coreSale;
    /**
     * Set by onRequestUnreferencedRefund. isRefundEnabled decides whether refund or coreSale
     * drives the card-reading steps that sales and refunds share.
     */
    private CoreUnreferencedRefund refund;
    private CoreRefundResponse refundResponse;
    /**
     * Sale handed in by submitAmount while the amount confirmation form is on screen. While it is
     * non-null, the next M24 form answer is read as that confirmation rather than as a tip or
     * amount choice; the reset at transaction start clears it.
     */
    private CoreSale saleToBeSubmitted;
    /**
     * True when swiped data was read during polling and the amount has to come from the host
     * first. On the next startTransaction the flag is cleared and checkServiceCode resumes with
     * the stored data instead of starting a new card read.
     */
    private boolean msrTransactionPolling = false;

    /**
     * Host answer for the current sale. doReversal takes its unique reference from here, and
     * checkCardStatus treats null as no answer received yet.
     */
    private CoreSaleResponse saleResponse;
    /**
     * Non-null once a reversal has been sent, which makes doReversal do nothing until the next
     * transaction reset clears it.
     */
    private CoreReversal coreReversal;
    /**
     * True while the current card goes through fallback from chip to swipe. It survives a Restart
     * because resetDataAndSetConfiguration clears it only when no restart is pending or the state
     * is DEFAULT or CANCELLED. On the later swipe, checkServiceCode uses it to accept a service
     * code that would otherwise force chip insertion.
     */
    private boolean isFallback;
    /**
     * Set by Restart and cleared by the next reset. While it is set, a card-removed event outside
     * the error case does not call setTerminalToOffline, so a removal during fallback does not end
     * the restart.
     */
    private boolean restartingTransaction;
    private boolean cardRemoved;
    /**
     * Card-read timer started by checkTimeout. It is cancelled when a card is read, when the
     * transaction is reset or cancelled, and before each new timer is created.
     */
    private Timer transactionTimeout;

    //TIPS
    private HashMap<Integer, CoreTip> tipPercentageMap = new HashMap<>();
    /**
     * Fixed-amount tips for options 1 to 3, kept next to tipPercentageMap. addTip picks between
     * the two maps by the sale amount, and the form keys map to options as A to 3, B to 2 and C to
     * 1.
     */
    private HashMap<Integer, CoreTip> tipAmountMap = new HashMap<>();
    /**
     * Records what the last M24 form asked for: the sale amount before tips (AMOUNT), whether to
     * tip (ASK_TIP), the tip choices (DISPLAY_TIP) or the amount after a swipe (MSR_AMOUNT). The
     * key pressed on the next M24 is interpreted against this state.
     */
    private FormEntryState formEntryState = FormEntryState.DEFAULT;
    /**
     * Set through setAndroidOs before init. When it is true, init returns before port discovery
     * and does not connect.
     */
    private boolean isAndroidOs = false;
    protected IngenicoHelper ingenicoHelper;
    /**
     * Contactless flag from the preparation response. In quick-chip flow, a contactless card makes
     * M33_03 skip doQuickChip and go on to the delayed-auth or online step directly.
     */
    private boolean isContactlessTransaction = false;

    /**
     * Swiped or E2EE card data kept between the card read and authorization: track 3 when present,
     * otherwise track 2, or the E2EE card data. Keeping it here lets the flow pause for an amount
     * prompt and resume later.
     */
    private String msrTrack3Data = "";
    /**
     * Card source letter from the last card read. An 'E' makes the polling and on-demand paths
     * skip a second EMV initiation, and 'C', 'T' and 'H' select contactless, MSD and manual-entry
     * handling in doMsrAuthorization and checkServiceCode.
     */
    private String cardReadCardSource = "";
    /**
     * STANDARD or QUICK_CHIP, chosen by the helper from the sale at each reset. Refunds always use
     * STANDARD.
     */
    private TransactionFlow transactionFlow;
    private boolean isRefundEnabled = false;
    /**
     * Set when an INCORRECT PIN answer led to a new PIN prompt. For a contactless EMV sale, the
     * next host answer then goes through the MSR approval path and the flag is cleared.
     */
    private boolean askedForPin = false;
    /**
     * Set once the tip flow's amount form has been confirmed, so checkIfAmountPromptRequired does
     * not ask for the amount again after a swipe.
     */
    private boolean wasAmountPrompted = false;
    /**
     * Plain track 2 of a gift card, kept until the amount is confirmed so it can be sent from
     * submitAmount or the M24 handler.
     */
    private String giftCardPlainData;
    protected TerminalConnector terminal;

    public Ingenico() {}

    protected void setAndroidOs(){
        this.isAndroidOs = true;
    }

    /**
     * Counts GOING_ONLINE as part of a transaction, so terminalWasSetToOffline leaves the device
     * alone while a request is with the host. inTxn below leaves that state out.
     */
    private boolean inFullTxn() {
        return transactionState == TransactionState.IN_TRANSACTION ||
                transactionState == TransactionState.GOING_ONLINE;
    }

    private boolean inTxn() {
        return transactionState == TransactionState.IN_TRANSACTION;
    }

    @Override
    public void loadFirmware(String filePath) {
        ingenicoHelper.loadFirmware(filePath);
    }

    @Override
    public void loadConfiguration(String filePath) {
        // Each loader hands the file to the helper; the second argument names the kind of file
        // being loaded.
        ingenicoHelper.loadFile(filePath, "configuration");
    }

    @Override
    public void loadAsset(String filePath) {
        ingenicoHelper.loadFile(filePath, "assets");
    }

    @Override
    public void loadRKI(String filePath) {
        ingenicoHelper.loadFile(filePath, "rki");
    }

    /**
     * Resets the device only when no transaction is in progress and polling is enabled; in any
     * other state the call does nothing.
     */
    @Override
    public void terminalWasSetToOffline() {
        if (!inFullTxn()) {
            if (this.isPollingEnabled()) {
                ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
            }
        }
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    /**
     * Stores the initial amount that resetDataAndSetConfiguration puts on every sale. While
     * delayed auth is enabled, the reset also forces QUICK_CHIP on each sale. The call then puts
     * the device back in its idle mode for the current polling setting and always returns true.
     */
    @Override
    public boolean enableDelayedAuth(BigDecimal initialAmount, boolean delayedSale) {
        this.delayedAuthInitialAmount = initialAmount;
        this.delayedAuth = delayedSale;
        ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
        return true;
    }

    /**
     * The timeout argument is only logged as unsupported and then dropped; polling is enabled as
     * in the two-argument overload.
     */
    @Override
    public boolean enablePolling(BigDecimal intialAmount, boolean devicePolling, int timeout) {
        terminal.log("Polling timeout not supported", LogLevel.LEVEL_ERROR);
        return enablePolling(intialAmount, devicePolling);
    }

    /**
     * Stores the initial amount and the polling flag, then calls setTerminalToOffline with the new
     * flag so the device follows the new mode at once. Always returns true.
     */
    @Override
    public boolean enablePolling(BigDecimal intialAmount, boolean devicePolling) {
        this.pollingInitialAmount = intialAmount;
        this.devicePolling = devicePolling;
        ingenicoHelper.setTerminalToOffline(devicePolling);
        return true;
    }

    /**
     * Caches the helper's list in the inherited inputMethods field before returning it.
     */
    @Override
    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        inputMethods = ingenicoHelper.getSupportedInputMethods();
        return inputMethods;
    }

    @Override
    public void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * A name that does not start with "COM" is cut down to the text between the first "(" and the
     * last ")". For example, "Ingenico (ttyACM0)" becomes "ttyACM0", which connect then prefixes
     * with /dev/ on a system that is not Windows.
     */
    @Override
    public void selectPort(String port) {
        if (!port.startsWith("COM")) {
            port = port.substring(port.indexOf("(") + 1, port.lastIndexOf(")"));
        }

        connect(port);
    }

    /**
     * A cancel or timeout that happened while the host was choosing the amount wins here: the
     * error is sent and the device is reset instead of going online.
     */
    @Override
    public void submitAmount(CoreSale coreSale, boolean abort) {
        if (this.transactionState == TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            ingenicoHelper.setTerminalToOffline(isPollingEnabled());
            return;
        }

        // Stored so the M24 confirmation handler can submit it. The form below is shown when abort
        // is set, except for a contactless EMV sale on a device whose type starts with IUC285; all
        // other cases continue here without asking.
        saleToBeSubmitted = coreSale;
//        if needed to confirm amount and is not contactless
        if (abort && (!ingenicoHelper.isEmvContactlessTransaction(this.coreSale, this.transactionFlow)
                || !ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285"))) {

            // The amount is scaled to the currency exponent with HALF_EVEN; for example, exponent
            // 2 turns 12.5 into "12.50" and 3.005 into "3.00".
            ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount()
                    .setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
        }
        else {
            // A gift card read earlier only sends its plain data and returns, so there is no
            // online sale and no "Processing" screen.
            if(saleToBeSubmitted.isGiftCard()){
                sendGiftCardPlainData(giftCardPlainData);
                return;
            }

            if (coreSale.isSignatureRequired()) {
                terminal.sendSignatureRequired(coreSale);
            } else {
                sendGoingOnlineMessage();
                terminal.sendSaleOnline(coreSale);
            }

            // "Processing" is shown for all sales except contactless EMV ones.
            if(!ingenicoHelper.isEmvContactlessTransaction(this.coreSale, this.transactionFlow)){
                ingenicoHelper.showMessageForm("Processing");
            }
        }
    }

    /**
     * Checks each map on its own, so one call can send two errors. The error chosen says whether
     * tips are missing on the server (no custom tips set) or only missing from the custom set.
     */
    private void checkTipsEmpty() {
        if (tipPercentageMap.isEmpty()) {
            if (customTips == null) {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ENABLED_ON_THE_SERVER);
            } else {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }
        if (tipAmountMap.isEmpty()) {
            if (customTips == null) {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ENABLED_ON_THE_SERVER);
            } else {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }
    }

    /**
     * The order matters: cleanTipMaps first, then custom tips fill the maps, then server tips fill
     * only a map that is still empty, so custom choices win for each kind. The whole step runs
     * only when enableTips is set.
     */
    private void configureTips() {
        if (enableTips) {
            cleanTipMaps();
            configureCustomTips();
            configureServerTips();
            checkTipsEmpty();
        }
    }

    private void cleanTipMaps() {
        tipPercentageMap = new HashMap<>();
        tipAmountMap = new HashMap<>();
    }

    /**
     * Takes at most the first three entries of each custom list and keys them 1 to 3. For example,
     * four percentages give keys 1, 2 and 3, and the fourth is dropped.
     */
    private void configureCustomTips() {
        if (customTips != null) {
            if (customTips.getPercentages() != null) {
                int i = 0;
                while (i < 3 && i < customTips.getPercentages().size()) {
                    tipPercentageMap.put(i + 1, customTips.getPercentages().get(i));
                    i++;
                }
            }
            if (customTips.getAmounts() != null) {
                int i = 0;
                while (i < 3 && i < customTips.getAmounts().size()) {
                    tipAmountMap.put(i + 1, customTips.getAmounts().get(i));
                    i++;
                }
            }
        }
    }

    /**
     * Each setting in the server tip list is cast to CoreTip and sorted by its type; any other
     * type is ignored. The server-missing error is sent whenever the list is null or empty, even
     * if custom tips already filled both maps.
     */
    private void configureServerTips() {
        List<CoreSetting> tips = terminal.getSettings().getTipList();
        List<CoreTip> amountTips = new ArrayList<>();
        List<CoreTip> percentageTips = new ArrayList<>();
        if (tips == null || tips.size() == 0) {
            terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
        } else {
            for (CoreSetting coreSetting : tips) {
                CoreTip tip = (CoreTip) coreSetting;
                if (tip.getTipType().equals(TipType.PERCENTAGE)) {
                    percentageTips.add(tip);
                } else if (tip.getTipType().equals(TipType.FIXED_AMOUNT)) {
                    amountTips.add(tip);
                }
            }
        }
        // Server tips are used for this kind only when the custom tips supplied none of it; the
        // limit of three entries is the same.
        if (tipPercentageMap.size() == 0) {
            int i = 0;
            while (i < 3 && i < percentageTips.size()) {
                tipPercentageMap.put(i + 1, percentageTips.get(i));
                i++;
            }
        }
        if (tipAmountMap.size() == 0) {
            int i = 0;
            while (i < 3 && i < amountTips.size()) {
                tipAmountMap.put(i + 1, amountTips.get(i));
                i++;
            }
        }
    }

    /**
     * Tips are configured inside the try before RBA_API.Initialize, so an exception from that step
     * skips SDK start-up and is reported as CANNOT_INITIALIZE by the outer catch.
     */
    @Override
    public void init(TerminalConnector terminal) {
        this.terminal = terminal;
        terminal.setPluginCallBack(this);
        // A value set through setInputMethod before init is kept; otherwise init defaults to
        // SWIPE_OR_INSERT.
        if (this.inputMethod == null) {
            this.inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT;
        }
        deviceType = DeviceEnum.INGENICO;
        cardRemoved = false;
        formEntryState = FormEntryState.DEFAULT;
        ERROR_ID error;

        try {
            this.configureTips();
            transactionFlow = TransactionFlow.STANDARD;
            error = RBA_API.Initialize();
            // The helper and parser are built whether or not Initialize succeeded, so the fields
            // they fill are set after any init that does not throw.
            ingenicoHelper = new IngenicoHelper(this.terminal, this.inputMethod, this);

            ingenicoDataParser = new IngenicoDataParser(terminal, ingenicoHelper, this);

            if (error != ERROR_ID.RESULT_SUCCESS) {
                this.terminal.log("Failed to Initialize RBA SDK " + error, LogLevel.LEVEL_ERROR);
                this.terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
            } else {
                terminal.log("Successfully Initialized RBA SDK", LogLevel.LEVEL_INFO);
                terminal.log("RBA SDK Version = " + RBA_API.GetVersion(), LogLevel.LEVEL_INFO);

                msrTransactionPolling = false;

                terminal.log("Setting Event Handler Callback...", LogLevel.LEVEL_INFO);
                // A failure to set the message callback is only logged; init carries on and still
                // registers the connect and disconnect callbacks.
                ERROR_ID callbackError = RBA_API.SetMessageCallBack(this);
                if (callbackError != ERROR_ID.RESULT_SUCCESS) {
                    terminal.log("Failed to Set Event Handler Callback with Error = " + callbackError, LogLevel.LEVEL_ERROR);
                } else {
                    terminal.log("Successfully Set Event Handler Callback", LogLevel.LEVEL_INFO);
                }

                // Set Device CallBack Functions
                RBA_API.SetNotifyRbaConnected(this);
                RBA_API.SetNotifyRbaDisconnected(this);

                // On Android, init returns here without choosing a port, and a connection is only
                // made when selectPort or connect is called.
                if (isAndroidOs) {
                    terminal.log("Android OS detected", LogLevel.LEVEL_INFO);
                    return;
                }

                String os = System.getProperty("os.name");
                terminal.log("OS Version      = " + os, LogLevel.LEVEL_INFO);
                try {
                    // A port set earlier is reused. Otherwise, getPorts scans /dev and its first
                    // match is stored in portName and connected; if there is no match, only a log
                    // line is written.
                    if (portName != null) {
                        connect(portName);
                    } else {
                        portName = getPorts();
                        if (portName != null) {
                            connect(portName);
                        } else {
                            terminal.log("Port name null", LogLevel.LEVEL_INFO);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.terminal.log("Failed to Initialize RBA SDK " + error, LogLevel.LEVEL_ERROR);
                    this.terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
                }

            }
        } catch (Exception ex) {
            terminal.log("ERROR with Exception = " + ex, LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
        }
    }

    /**
     * Entry point for a sale. The sale is stored, the refund flag is cleared so the shared steps
     * take the sale branches, and then either the tip and amount flow or the card read starts.
     */
    @Override
    public void onRequestCard(CoreSale coreSale) {
        terminal.log("Ingenico:   onRequestCard", LogLevel.LEVEL_INFO);
        this.coreSale = coreSale;

        isRefundEnabled = false;

        // A sale without an input method takes the plugin's method, falling back to
        // SWIPE_OR_INSERT.
        if (coreSale.getTransactionInputMethod() == null) {

            coreSale.setTransactionInputMethod(this.inputMethod != null ? this.inputMethod : CoreTransactionInputMethod.SWIPE_OR_INSERT);
        }

        // In polling mode the input methods are left unchanged. Otherwise they are set for this
        // sale, and if the helper refuses, the transaction is cancelled before any reset.
        if (!this.isPollingEnabled()) {

            if(!ingenicoHelper.setSupportedInputMethods(coreSale.getTransactionInputMethod(), true, false)) {
                cancelTransaction();
                return;
            }
            inputMethod = coreSale.getTransactionInputMethod();
        }

        // doTip returns true when it has put the amount form on screen; in that case the card read
        // is started later by the M24 handler after the customer answers.
        if (!this.doTip()) {
            this.startTransaction();
        }
    }

    /**
     * Resets the per-transaction state in every case, then decides whether the tip flow applies.
     * It needs tips enabled both in the plugin and in the server's allowTip feature, and polling
     * off.
     */
    boolean doTip(){
        resetDataAndSetConfiguration();

        boolean tips = (Boolean) this.terminal.getSettings().getFeatures().get("allowTip");

        if (enableTips && tips && !isPollingEnabled()) {
            // Only the integer part is compared. For example, an amount of 9.99 with a preset of
            // 10 gives 9 < 10, which selects fixed-amount tips, while 10.00 selects percentage
            // tips.
            boolean amountLessThanPreSetAmount = coreSale.getAmount().intValue() < tipPreDefinedAmount;
            boolean noTipsByAmountConfigured = tipAmountMap.isEmpty() && amountLessThanPreSetAmount;
            boolean noTipsByPercentageConfigured = tipPercentageMap.isEmpty() && !amountLessThanPreSetAmount;

            // The form is shown only when the map for the chosen kind has entries. Otherwise the
            // missing-tips errors are sent, false is returned, and the caller starts the card read
            // without tips.
            if (!noTipsByAmountConfigured && !noTipsByPercentageConfigured) {
                formEntryState = FormEntryState.AMOUNT;
                ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount()
                        .setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
                return true;
            }
            checkTipsEmpty();
        }
        return false;
    }

    /**
     * Clears the state of any earlier transaction, marks the plugin IN_TRANSACTION, and fills in
     * the request with the device type, firmware, EMV type and flow. The card-read timer is
     * started only here.
     */
    private void resetDataAndSetConfiguration() {
        terminal.log("Ingenico:  Starting txn ", LogLevel.LEVEL_INFO);
        // isFallback is kept only when a Restart is pending and the state is neither DEFAULT nor
        // CANCELLED, so a fallback swipe after a chip failure keeps its fallback status.
        if (!restartingTransaction || this.transactionState == TransactionState.DEFAULT ||
                this.transactionState == TransactionState.CANCELLED) {
            isFallback = false;
        }
        this.transactionState = TransactionState.IN_TRANSACTION;
        saleToBeSubmitted = null;
        doEmvSignature = false;
        askedForPin = false;
        formEntryState = FormEntryState.DEFAULT;
        coreReversal = null;
        saleResponse = null;
        cardRemoved = false;
        restartingTransaction = false;
        cancelTimeout();
        wasAmountPrompted = false;

        ingenicoHelper.setCurrentDate();

        // Refunds always run the STANDARD flow and only get the device type; the sale branch also
        // sets the firmware, the EMV type, any delayed-auth override and the flow.
        if (isRefundEnabled) {
            this.transactionFlow = TransactionFlow.STANDARD;
            refund.setDeviceType(ingenicoHelper.deviceTypeRequest());
        }
        else {
            coreSale.setDeviceType(ingenicoHelper.deviceTypeRequest());
            coreSale.setDeviceFirmware(ingenicoHelper.getRBAVersion());

            if (coreSale.getEmvType() == null) {
                coreSale.setEmvType(emvType != null ? emvType : CoreEmvType.STANDARD);
            }

            // Delayed auth overrides both the EMV type and the amount the caller set; the real
            // amount arrives later through submitAmount.
            if (isDelayedAuthEnabled()) {
                coreSale.setEmvType(CoreEmvType.QUICK_CHIP);
                coreSale.setAmount(getDelayedAuthInitialAmount()); // set delayed auth initial amount
            }

            transactionFlow = ingenicoHelper.setTransactionFlowSettings(coreSale);

            // Timeouts under 5000 are raised to 45000. For example, 3000 becomes 45000 and 60000
            // stays 60000, while 0 means no timer. Polling sales never get one.
            if (coreSale.getCardRequestTimeout() != 0 && !isPollingEnabled()) {
                int timeout = coreSale.getCardRequestTimeout() < 5000 ? 45000 : coreSale.getCardRequestTimeout();
                checkTimeout(timeout);
            }
        }
    }

    private void cancelTimeout() {
        if (this.transactionTimeout != null) {
            this.transactionTimeout.cancel();
        }
    }

    /**
     * Replaces any pending timer. When the timer fires on the Timer's thread, it marks the
     * transaction CANCELLED, resets the device and sends TIMEOUT, so the next SDK callback sees
     * the cancel and stops.
     */
    private void checkTimeout(int timeout) {
        cancelTimeout();
        this.transactionTimeout = new Timer();
        this.transactionTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                transactionState = TransactionState.CANCELLED;
                ingenicoHelper.setTerminalToOffline(false);
                terminal.sendDeviceError(CoreDeviceError.TIMEOUT);
            }
        }, timeout);
    }

    /**
     * When the helper reports no connection, sends NETWORK_NOT_AVAILABLE, declines with the
     * network-down flag set, and returns false.
     */
    private boolean CheckInternet() {
        if (!ingenicoHelper.checkForInternetConnection()) {
            terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
            declineTransaction(true);
            return false;
        }
        return true;
    }

    /**
     * Continues a sale after the signature has been captured and sends it online, unless the
     * transaction was cancelled in the meantime.
     */
    @Override
    public void onSignatureCompleted(CoreSignature signature) {
        if (this.transactionState == TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            ingenicoHelper.setTerminalToOffline(isPollingEnabled());
            return;
        }

        // In delayed auth, the sale to send is the one from submitAmount, not the original
        // coreSale, so the signature is put on that copy.
        if (isDelayedAuthEnabled() && (this.saleToBeSubmitted != null)) {
            sendGoingOnlineMessage();
            this.saleToBeSubmitted.setSignature(signature);
            this.terminal.sendSaleOnline(this.saleToBeSubmitted);
            return;
        }

        // See checkTransactionAbort: a sale that has already left IN_TRANSACTION is aborted here,
        // except for quick chip and tap.
        if (this.coreSale != null && checkTransactionAbort()) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
            ingenicoHelper.setTerminalToOffline(isPollingEnabled());
            return;
        }

        sendGoingOnlineMessage();
        coreSale.setSignature(signature);
        terminal.sendSaleOnline(coreSale);
    }

    /**
     * True when the state is not IN_TRANSACTION and the sale is neither quick chip nor tap. Those
     * two kinds may already be finished on the card when the signature arrives, so leaving the
     * state does not abort them.
     */
    private boolean checkTransactionAbort(){
        return  !inTxn() && coreSale.getEmvType() != CoreEmvType.QUICK_CHIP &&
                coreSale.getTransactionInputMethod() != CoreTransactionInputMethod.TAP;
    }

    @Override
    public void onSelectApplicationCompleted(int position) {
    }

    /**
     * The state goes back to DEFAULT before the answer is shown, so a cancel arriving after this
     * point no longer blocks anything.
     */
    @Override
    public void onSaleRetrieved(CoreSaleResponse coreSaleResponse) {
        transactionState = TransactionState.DEFAULT;
        saleResponse = coreSaleResponse;
        sendAuthorizationResponse();
    }

    /**
     * Shows the host's answer on the device and ends the refund. It takes the simple path when the
     * refund carries encrypted track data and the EMV path otherwise.
     */
    @Override
    public void onRefundRetrieved(CoreRefundResponse coreRefundResponse) {
        refundResponse = coreRefundResponse;
        transactionState = TransactionState.DEFAULT;
        terminal.log("Ingenico: OnRefundRetrieved", LogLevel.LEVEL_INFO);
        // Encrypted track data means a swiped or keyed refund: the result is shown directly, with
        // code "A" as Approved and anything else as Declined, and the main screen returns after
        // 2500. Otherwise the EMV tags go back to the card.
        if (refund.getEncryptedTrackData() != null) {
            if (coreRefundResponse.getCode().equals("A")) {
                ingenicoHelper.showMessageForm("Approved");
            } else {
                ingenicoHelper.showMessageForm("Declined");
            }
            terminal.sendUserMessages(CoreMessage.AUTHORIZATION_CONFIRMATION);
            terminal.sendRefundTransactionFinished(coreRefundResponse);
            ingenicoHelper.mainScreen(2500);
        }
        else {
            ingenicoHelper.approveTransactionEmv(coreRefundResponse.getEmvTags(),
                    coreRefundResponse.getCode(), false, (refund.getTransactionInputMethod()));
        }
    }

    /**
     * Entry point for a refund. Setting isRefundEnabled before the reset matters, because the
     * reset, startTransaction and the card-read steps all branch on it.
     */
    @Override
    public void onRequestUnreferencedRefund(CoreUnreferencedRefund coreUnreferencedRefund) {
        terminal.log("Ingenico: OnRequestUnreferencedRefund ", LogLevel.LEVEL_INFO);
        this.refund = coreUnreferencedRefund;
        isRefundEnabled = true;

        if (!this.isPollingEnabled()) {

            // A refund without an input method defaults to SWIPE_OR_INSERT. In polling mode this
            // step is skipped like the sale's.
            if (this.refund.getTransactionInputMethod() == null) {
                this.refund.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
            }

            if (!ingenicoHelper.setSupportedInputMethods(this.refund.getTransactionInputMethod(),true, false)) {
                cancelTransaction();
                return;
            }
            inputMethod = this.refund.getTransactionInputMethod();
        }

        resetDataAndSetConfiguration();
        startTransaction();
    }

    /**
     * Cancelling is refused once the request is with the host (GOING_ONLINE). Otherwise the card
     * timer is stopped, the state becomes CANCELLED, and later callbacks see it and stop.
     */
    @Override
    public void cancelTransaction() {
        terminal.log("cancelTransaction", LogLevel.LEVEL_INFO);
        if(this.transactionState == TransactionState.GOING_ONLINE) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANNOT_BE_CANCELED_AT_THIS_STAGE);
            return;
        }

        cancelTimeout();
        this.transactionState = TransactionState.CANCELLED;
        ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
    }

    /**
     * Marks the state TRANSACTION_OFFLINE so that a later M33_05 is absorbed. After 100 the timer
     * shows the offline approval and asks for the main screen after 3500, then cancels itself.
     */
    @Override
    public void transactionWentOffline() {
        terminal.log("transactionWentOffline", LogLevel.LEVEL_INFO);
        this.transactionState = TransactionState.TRANSACTION_OFFLINE;
        final Timer offlineTimer = new Timer();
        offlineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                offlineTimer.cancel();
                ingenicoHelper.showMessageForm("APPROVED OFFLINE");
                ingenicoHelper.mainScreen(3500);
            }
        }, 100);
    }

    /**
     * Without a sale, only a refund in progress is declined. A delayed-auth sale is not declined
     * on screen but reset, so the device returns to its idle mode.
     */
    @Override
    public void onErrorPerm() {
        this.transactionState = TransactionState.DEFAULT;
        if (coreSale == null) {
            if (isRefundEnabled) {
                declineTransaction(false);
            }
            return;
        }
        if (!coreSale.isDelayedAuthEnabled()) {
            declineTransaction(false);
        } else {
            ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
        }
    }

    /**
     * Ends a failed sale or refund on the device. A sale gets either a plain Declined screen or an
     * EMV decline sent to the card; a refund always gets the EMV decline.
     */
    private void declineTransaction(boolean isNetworkDown) {
        this.transactionState = TransactionState.DEFAULT;
        if (coreSale != null) {

            // Simplifies to: not an EMV sale, or an EMV sale in quick-chip flow whose input is not
            // TAP. Those get the plain Declined screen, and coreSale is cleared. A standard EMV
            // sale, or an EMV tap, goes to declineTransactionEmv.
            if ((!(coreSale instanceof CoreSaleEmv) || transactionFlow != TransactionFlow.STANDARD) &&
                    (!(coreSale instanceof CoreSaleEmv) || coreSale.getTransactionInputMethod() == null ||
                            !coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP))) {
                ingenicoHelper.showMessageForm("Declined");
                ingenicoHelper.mainScreenAfterCardRemoved(2000);
                coreSale = null;
                return;
            }
            ingenicoHelper.declineTransactionEmv(isNetworkDown);
        }
        else if (isRefundEnabled && refund != null) {
            ingenicoHelper.declineTransactionEmv(isNetworkDown);
            ingenicoHelper.mainScreenAfterCardRemoved(2000);
            refund = null;
            isRefundEnabled = false;
        }
    }

    /**
     * Resets the device and the state first; disconnecting and notifying the terminal happen only
     * if the SDK reports CONNECTED. Any exception is only logged.
     */
    @Override
    public void stop() {
        terminal.log("cancelTransaction", LogLevel.LEVEL_INFO);
        ingenicoHelper.setTerminalToOffline(false);
        transactionState = TransactionState.DEFAULT;
        try {
            if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.CONNECTED)) {
                RBA_API.Disconnect();
                terminal.sendDeviceDisconnected(DeviceEnum.INGENICO);
            }
        } catch (Exception e) {
            terminal.log("Ingenico: Shutdown", LogLevel.LEVEL_ERROR);
        }
    }

    @Override
    public void startAutoConfig() {

    }

    @Override
    public void deviceInfo() {
        terminal.sendDeviceInfo(ingenicoHelper.getDeviceInfo());
    }

    @Override
    public void onRequestSecureCard(CoreSecureCard coreSecureCard) {

    }

    /**
     * Opens the serial link. Timeouts are set before Connect, and a failure other than
     * already-connected notifies the terminal and starts the helper's reconnect loop with the
     * inherited attempt count and interval.
     */
    protected void connect(String portName) {
        //Define Connection Settings and Connect to Device
        String socketCopy = portName;
        try {
            // On a system that is not Windows, the bare device name gets "/dev/". If reading
            // os.name throws, the name is used as given.
            if (!System.getProperty("os.name").startsWith("Windows")) {
                socketCopy = "/dev/" + portName;
            }

        } catch (Exception e) {
        }

        terminal.log("Setting COM Settings", LogLevel.LEVEL_INFO);
        Comm_Settings RBA_Comm_Settings = new Comm_Settings();

        // Set Communication Timeout
        terminal.log("Setting Communication Timeouts...", LogLevel.LEVEL_INFO);
        Comm_Timeout commTimeout = new Comm_Timeout();
        // All three timeouts are set to 3000; a failure to set them is only logged and the connect
        // still goes ahead.
        commTimeout.connectTimeOut = Integer.parseInt("3000");
        commTimeout.receiveTimeOut = Integer.parseInt("3000");
        commTimeout.sendTimeOut = Integer.parseInt("3000");
        ERROR_ID retval = RBA_API.SetCommTimeouts(commTimeout);
        if (retval != ERROR_ID.RESULT_SUCCESS) {
            terminal.log("Failed to Set Communication Timeouts with Error = " + retval, LogLevel.LEVEL_ERROR);
        } else {
            terminal.log("Successfully Set Communication Timeouts", LogLevel.LEVEL_INFO);
        }

        //Serial Connection (1)
        terminal.log("Connecting Over Serial using COM Port " + socketCopy, LogLevel.LEVEL_INFO);

        // A fresh settings object is built, replacing the one created above. The fixed line
        // settings are 115200 baud, 8 data bits and 1 stop bit, with auto-detect off.
        RBA_Comm_Settings = new Comm_Settings();
        RBA_Comm_Settings.Interface_id = 1;
        RBA_Comm_Settings.Com_Port = socketCopy;
        RBA_Comm_Settings.AutoDetect = 0;
        RBA_Comm_Settings.BaudRate = 115200;
        RBA_Comm_Settings.DataBits = 8;
        RBA_Comm_Settings.FlowControl = 0;
        RBA_Comm_Settings.StopBits = 1;
        RBA_Comm_Settings.Parity = 0;

        terminal.log("Connecting...", LogLevel.LEVEL_INFO);
        retval = RBA_API.Connect(RBA_Comm_Settings);
        // RESULT_ERROR_ALREADY_CONNECTED counts as success, so calling connect twice does not
        // trigger a reconnect.
        if (retval == ERROR_ID.RESULT_SUCCESS) {
            terminal.log("Successfull y Connected to Device", LogLevel.LEVEL_INFO);
        } else if (retval == ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED) {   //ERROR_ALREADY_CONNECTED
            terminal.log("Already Connected!", LogLevel.LEVEL_INFO);
        } else {
            terminal.log("Failed to Connect with Error = " + retval, LogLevel.LEVEL_ERROR);
            terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
            ingenicoHelper.reconnect(reconnectionAttempts, reconnectionInterval);
        }
    }

    /**
     * Runs on each successful connect. It pushes the configuration and input methods, turns amount
     * confirmation off for QUICK_CHIP, resets the device and sets the beep volume before reporting
     * the connection with device info.
     */
    @Override
    public void ConnectedCallBack() {
        terminal.log("ConnectedCallBack", LogLevel.LEVEL_INFO);
        ingenicoHelper.setConfiguration();
        ingenicoHelper.setSupportedInputMethods(inputMethod,false, true);
        if (emvType == CoreEmvType.QUICK_CHIP) {
            ingenicoHelper.enableConfirmAmount(false);
        }
        ingenicoHelper.setTerminalToOffline(false);
        ingenicoHelper.setBeepVolume("100");
        sendDeviceConnected();
    }

    /**
     * The status is checked again, so a callback received while the SDK still reports a connection
     * neither notifies the terminal nor starts reconnecting.
     */
    @Override
    public void DisconnectedCallBack() {
        terminal.log("DisconnectedCallBack", LogLevel.LEVEL_INFO);
        if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.DISCONNECTED)) {
            terminal.sendDeviceDisconnected(DeviceEnum.INGENICO);
            ingenicoHelper.reconnect(reconnectionAttempts, reconnectionInterval);
        }
    }

    /**
     * The terminal receives a map with two keys: "deviceInfo" for the helper's device info and
     * "device" for INGENICO.
     */
    private void sendDeviceConnected() {
        HashMap<String, Object> device = new HashMap<>();
        device.put("deviceInfo", ingenicoHelper.getDeviceInfo());
        device.put("device", DeviceEnum.INGENICO);
        terminal.sendDeviceConnected(device);
    }

    /**
     * Lists /dev with a shell command after waiting for it to finish, and returns the first entry
     * whose name contains one of the patterns below; init then passes that name to connect.
     */
    private String getPorts() throws IOException, InterruptedException {
        terminal.log("Getting Available Ports for Mac OS or Linux", LogLevel.LEVEL_INFO);
        Process proc = Runtime.getRuntime().exec("ls /dev");
        proc.waitFor();

        InputStream is = proc.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = in.readLine()) != null) {
            // The first match wins, so with several readers attached the order of the ls output
            // decides which one is used.
            if (line.contains("tty.usb") || line.contains("tty.iSMP") || line.contains("tty.iCM") ||
                    line.contains("tty.iWL") || line.contains("tty.Ingenico") || line.contains("Q-") ||
                    line.contains("ttyACM0")) {
                terminal.log("Ingenico Port Available = " + line, LogLevel.LEVEL_INFO);
                return line;
            }
        }
        is.close();
        return line;
    }

    /**
     * Starts or resumes the card read. Refunds go straight to a card-read request, on-demand sales
     * start the on-demand transaction, and polling sales either resume stored swipe data or start
     * EMV initiation.
     */
    private void startTransaction() {
        terminal.log("Open (01) Message", LogLevel.LEVEL_INFO);
        boolean cardInserted;

        transactionState = TransactionState.IN_TRANSACTION;

        if(isRefundEnabled) {
            this.setTransactionTypeAndAmount();
            ingenicoHelper.cardReadRequest();
        }
        else {
            if (!isPollingEnabled()) {
                ingenicoHelper.onDemandTransaction(coreSale);

                cardInserted = ingenicoHelper.iSCardInserted();
                // On an IUC285 device a card that is already in the slot is treated as a chip read
                // with source "E". The timer is cancelled and EMV initiation starts at once,
                // without waiting for a card-read callback.
                if (ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285") && cardInserted) {
                    cancelTimeout();
                    msrTrack3Data = "";
                    cardReadCardSource = "E";
                    transactionState = TransactionState.IN_TRANSACTION;
                    terminal.log("Card detected on demand - card source " + cardReadCardSource, LogLevel.LEVEL_INFO);
                    msrTransactionPolling = false;

                    terminal.log("Ingenico:   **Card inserted", LogLevel.LEVEL_INFO);
                    terminal.sendUserMessages(CoreMessage.CARD_DETECTED);
                    ingenicoHelper.transactionInitiationOnDemand(coreSale, this.transactionFlow, null);
                }
            } else {
                // msrTransactionPolling means the swipe was read before the host supplied the
                // amount, so the stored data goes to checkServiceCode. If the card source is
                // already "E", initiation has happened and nothing more is sent.
                if (this.isPollingEnabled() && msrTransactionPolling) {
                    msrTransactionPolling = false;
                    checkServiceCode(msrTrack3Data);
                } else if (!cardReadCardSource.equals("E")) {
                    ingenicoHelper.transactionInitiationOnDemand(coreSale, this.transactionFlow, null);
                }
            }
        }
    }

    /**
     * A refund amount is sent in minor units: multiplied by 100 and truncated, so 12.345 becomes
     * "1234". The sale branch lets the helper take the amount from coreSale.
     */
    private void setTransactionTypeAndAmount(){

        if (isRefundEnabled) {
            ingenicoHelper.setTransactionType(false);
            String amount = refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            ingenicoHelper.setAmount(null, amount);
        }
        else {
            ingenicoHelper.setTransactionType(true);
            ingenicoHelper.setAmount(coreSale, "");
        }
    }

    /**
     * Called after the EMV preparation response. A refund uses the same cents conversion as
     * setTransactionTypeAndAmount, and a sale that has been cleared in the meantime cancels the
     * transaction instead.
     */
    private void setPaymentType() {

      String amount;
        if (isRefundEnabled) {
            amount  = refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            ingenicoHelper.selectPaymentType(null, amount);
            terminal.sendUserMessages(CoreMessage.PAYMENT_TYPE_SET);
            ingenicoHelper.setAmount(null, amount);
        }
        else {
            if(coreSale == null) {
                cancelTransaction();
                return;
            }
            ingenicoHelper.selectPaymentType(coreSale, "");
            terminal.sendUserMessages(CoreMessage.PAYMENT_TYPE_SET);
            ingenicoHelper.setAmount(coreSale, "");
        }
    }

    /**
     * Sends at most one reversal per transaction, built from saleResponse's unique reference;
     * resetDataAndSetConfiguration clears coreReversal for the next transaction.
     */
    void doReversal() {

        if (coreReversal != null)  return;

        terminal.sendUserMessages(CoreMessage.REVERSAL_ATTEMPTING);
        coreReversal = new CoreReversal("INGENICO_RBA", saleResponse.getUniqueRef());
        terminal.sendTransactionReversal(coreReversal);
    }

    /**
     * Called once a card has been read. It decides whether the amount must come from the host
     * (polling) or whether to go on to the service-code check or EMV initiation. cardInserted is
     * false for swiped or tapped track data.
     */
    private void checkAmountRequestRequired(boolean cardInserted) {
        terminal.log("Ingenico:  CheckAmountRequestRequired", LogLevel.LEVEL_INFO);

        if (isRefundEnabled) {
            if(!cardInserted) {
                checkServiceCode(msrTrack3Data);
            }
            else {
                ingenicoHelper.transactionInitiationOnDemand(null, this.transactionFlow, refund);
            }
        }
        else {
            // Polling without delayed auth asks the host for the amount with an empty sale. For
            // swipes it marks msrTransactionPolling, so startTransaction later resumes with the
            // stored track data.
            if (isPollingEnabled() && !isDelayedAuthEnabled()) {
                if (!cardInserted) {
                    msrTransactionPolling = true;
                }
                terminal.sendOnRequestAmount(new CoreSale());
            } else if (isPollingEnabled() && isDelayedAuthEnabled()) {
                coreSale = new CoreSale();
                coreSale.setAmount(getDelayedAuthInitialAmount());
                if (!doTip()) {
                    startTransaction();
                }
            } else {
                // An inserted card with source "E" is already being initiated, so only other
                // sources start EMV initiation here.
                if (!cardInserted) {
                    checkServiceCode(msrTrack3Data);
                } else if (!isPollingEnabled() && !cardReadCardSource.equals("E")) {
                    ingenicoHelper.transactionInitiationOnDemand(coreSale, this.transactionFlow, null);
                }
            }
        }
    }

    /**
     * Single dispatcher for all SDK messages. Each branch reads its response parameters through
     * RBA_API.GetParam. The EMV messages arrive in the order M33_02 preparation, M33_03
     * authorization request, M33_05 confirmation, and each step checks for CANCELLED first.
     */
    @Override
    public void PinPadMessageCallBack(MESSAGE_ID msgID) {
        terminal.log("*********************************************************************************************", LogLevel.LEVEL_INFO);
        terminal.log("******************************* Callback is " + msgID.toString() + "*******************************", LogLevel.LEVEL_INFO);
        terminal.log("*********************************************************************************************", LogLevel.LEVEL_INFO);

        switch (msgID) {
            // These messages need no action; control waits for the next message in the flow.
            case M00_OFFLINE:
            case M16_CONTACTLESS_MODE:
            case M19_BIN_LOOKUP:
            case M27_ALPHA_INPUT:
            case M33_00_EMV_TRANSACTION_INITIATION:
            case M33_01_EMV_STATUS:
            case M33_06_EMV_TERMINATE:
            case M33_07_EMV_TERMINAL_CAPABILITIES:
            case M41_CARD_READ:
            case M58_DISCOVER_DEVICES:
            case M95_BARCODE_GET:
            case M50_AUTHORIZATION:
                break;
            // A hard reset is reported as a cancelled transaction and the device is set back to
            // its idle mode.
            case M10_HARD_RESET:
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
                break;
            case M09_SET_ALLOWED_PAYMENT:
                parse_M09_SET_ALLOWED_PAYMENT();
                break;
            case M20_SIGNATURE:
                getSignatureData();
                break;
            // Custom tip entry after "D" on the tip screen. The input is read as cents, so "250"
            // becomes 2.50 with HALF_EVEN at scale 2. Empty input or an exception still starts the
            // card read, only without a tip.
            case M21_NUMERIC_INPUT:
                try { //CUSTOM_TIP
                    String result = RBA_API.GetParam(PARAMETER_ID.P21_RES_INPUT_DATA);
                    if (!result.equals("")) {
                        BigDecimal tip = BigDecimal.valueOf(Double.parseDouble(result) / 100d).setScale(2, RoundingMode.HALF_EVEN);
                        coreSale.addTipWithAmount(tip);
                    } else {
                        terminal.log("Ingenico:    Custom tip error", LogLevel.LEVEL_INFO);
                        terminal.sendDeviceError(CoreDeviceError.CUSTOM_TIP_ERROR);
                    }
                    startTransaction();
                } catch (Exception e) {
                    terminal.log("Couldn't add custom tip " + e.getMessage(), LogLevel.LEVEL_INFO);
                    startTransaction();
                }
                break;
            case M23_CARD_READ:
                cardReadResult(false);
                break;
            case M87_E2EE_CARD_READ:
                cardReadResult(true);
                break;
            // The same M24 event answers three different forms: the amount confirmation from
            // submitAmount (saleToBeSubmitted set), the tip-flow amount and tip screens, and the
            // post-swipe amount (MSR_AMOUNT). Which one it is depends on saleToBeSubmitted and
            // formEntryState.
            case M24_FORM_ENTRY:
                if ((saleToBeSubmitted != null)) {
                    if (this.transactionState == TransactionState.CANCELLED) {
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                        ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
                        return;
                    }

                    // "C" submits the confirmed sale, or only the gift-card data; "D" returns to
                    // the main screen; any other key is a form error.
                    String selection = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                    switch (selection) {
                        case "C":
                            terminal.log("Ingenico:    DELAYED_AUTH_AMOUNT_CONFIRMED", LogLevel.LEVEL_INFO);

                            terminal.sendUserMessages(CoreMessage.DELAYED_AUTH_AMOUNT_CONFIRMED);

                            if(saleToBeSubmitted.isGiftCard()){
                                sendGiftCardPlainData(giftCardPlainData);
                                return;
                            }
                            submitSale(saleToBeSubmitted);
                            break;
                        case "D":
                            terminal.log("Ingenico:    DELAYED_AUTH_AMOUNT_DECLINED", LogLevel.LEVEL_INFO);

                            terminal.sendUserMessages(CoreMessage.DELAYED_AUTH_AMOUNT_DECLINED);
                            ingenicoHelper.mainScreen(2000);
                            break;
                        default:
                            terminal.log("Ingenico:    FORM ENTRY ERROR", LogLevel.LEVEL_INFO);
                            terminal.sendDeviceError(CoreDeviceError.FORM_ERROR);
                            ingenicoHelper.mainScreen(2000);
                            break;
                    }
                } else {
                    if (transactionState == TransactionState.CANCELLED) {
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                        ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
                        return;
                    }
                    // The key ID is read against formEntryState; "A" and "B" can only come from
                    // the tip choices and select options 3 and 2.
                    String selection = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                    switch (selection) {
                        case "A":
                            addTip(3);
                            startTransaction();
                            break;
                        case "B":
                            addTip(2);
                            startTransaction();
                            break;
                        // In AMOUNT state the next screen asks whether to tip. In MSR_AMOUNT the
                        // stored swipe is authorized at once. In ASK_TIP one of the tip screens is
                        // shown. In any other state "C" picks tip option 1.
                        case "C":
                            if (formEntryState == FormEntryState.AMOUNT) {
                                wasAmountPrompted = true;
                                formEntryState = FormEntryState.ASK_TIP;
                                ingenicoHelper.askForTip();
                            } else if (formEntryState == FormEntryState.MSR_AMOUNT) {
                                formEntryState = FormEntryState.DEFAULT;
                                ingenicoHelper.showMessageForm("Processing");
                                doMsrAuthorization(msrTrack3Data, cardReadCardSource);
                            } else {
                                // The same integer-part comparison as doTip picks the map, so the
                                // screen shown matches the option addTip will later read.
                                boolean amountSmallerThanPreDefined = coreSale.getAmount().intValue() < tipPreDefinedAmount;
                                try {
                                    if (formEntryState == FormEntryState.ASK_TIP) {
                                        if (!tipPercentageMap.isEmpty() && !amountSmallerThanPreDefined) {//TIP BY PERCENTAGE
                                            formEntryState = FormEntryState.DISPLAY_TIP;
                                            ingenicoHelper.doTip(tipPercentageMap);
                                        } else if (!tipAmountMap.isEmpty() && amountSmallerThanPreDefined) {//FIXED
                                            formEntryState = FormEntryState.DISPLAY_TIP;
                                            ingenicoHelper.doTip(tipAmountMap);
                                        } else {
                                            terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
                                        }
                                    } else {
                                        addTip(1);
                                        startTransaction();
                                    }
                                } catch (Exception e) {
                                    terminal.log("Ingenico:    Exception displaying tips" + e.getMessage(), LogLevel.LEVEL_INFO);
                                    //continue without tip
                                    startTransaction();
                                }
                            }
                            break;
                        // "D" on an amount form declines the amount. In ASK_TIP it skips tipping
                        // and starts the card read. On the tip choices it opens custom entry,
                        // whose result arrives as M21.
                        case "D":
                            if (formEntryState == FormEntryState.AMOUNT || formEntryState == FormEntryState.MSR_AMOUNT) {
                                terminal.log("Ingenico:    AMOUNT_DECLINED", LogLevel.LEVEL_INFO);
                                terminal.sendDeviceError(CoreDeviceError.AMOUNT_DECLINED);
                                ingenicoHelper.mainScreen(2000);
                            } else if (formEntryState == FormEntryState.ASK_TIP) {
                                formEntryState = FormEntryState.DEFAULT;
                                startTransaction();
                            } else {//CUSTOM_AMOUNT
                                ingenicoHelper.doCustomTip();
                            }
                            break;
                        default:
                            terminal.log("Ingenico:    FORM ENTRY ERROR", LogLevel.LEVEL_INFO);
                            terminal.sendDeviceError(CoreDeviceError.FORM_ERROR);
                            ingenicoHelper.mainScreen(2000);
                            break;
                    }
                    // Logged after every key, including those that already started the card read.
                    terminal.log("Ingenico:    M24_FORM_ENTRY empty", LogLevel.LEVEL_INFO);
                }
                break;
            // Receives the PIN result of an EMV sale and rebuilds the sale's TLV with the new
            // values, then sends the sale online. Empty PIN data sends the device to the main
            // screen instead.
            case M31_PIN_ENTRY:
                try {
                    RBA_API.GetParam(PARAMETER_ID.P31_RES_STATUS);
                    String pin_data = RBA_API.GetParam(PARAMETER_ID.P31_RES_PIN_DATA);
                    if (!pin_data.equals("")) {
                        String singleTLV, tlvCopy = "", c1TlvData, ksnTlvData;
                        // The last 20 characters go into tag C1 and the rest into tag 99. For
                        // example, 36 characters give 16 for tag 99 (length 8) and 20 for C1
                        // (length 10), since lengths are counted in bytes of hex text.
                        c1TlvData = pin_data.substring(pin_data.length() - 20, pin_data.length());
                        ksnTlvData = pin_data.substring(0, pin_data.length() - 20);

                        List<CoreUtil.TLVParser.TLV> tlvList = CoreUtil.TLVParser.parse(((CoreSaleEmv)this.coreSale).getTlvString());
                        for (CoreUtil.TLVParser.TLV i : tlvList) {
                            // Any earlier 99 and C1 tags are dropped before the new ones are
                            // appended, so a repeated PIN entry does not leave duplicate tags.
                            if (!i.tag.equals("99") && !i.tag.toUpperCase().equals("C1")) {
                                tlvCopy = ingenicoHelper.appendTLV(tlvCopy, i.tag, i.value.length() / 2, i.value);
                            }
                        }

                        singleTLV = ingenicoHelper.appendTLV(tlvCopy, "99", ksnTlvData.length() / 2, ksnTlvData);
                        tlvCopy = ingenicoHelper.appendTLV(singleTLV, "C1", c1TlvData.length() / 2, c1TlvData);
                        ((CoreSaleEmv)this.coreSale).setTlvString(tlvCopy);
                        doEmvTransaction();
                    } else {
                        ingenicoHelper.mainScreen(2500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // A cancel that arrives during preparation only resets the device; no payment type is
            // set.
            case M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE:

                if (this.transactionState == TransactionState.CANCELLED) {
                    ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
                    return;
                }
                extraTags = new HashMap<>();
                // One-element arrays act as out parameters for the parser; element 0 carries the
                // flag back.
                boolean[] contactlessAuth = new boolean[1];
                ingenicoDataParser.parseEmvTagsPreparationResponse(extraTags, contactlessAuth);
                isContactlessTransaction = contactlessAuth[0];
                terminal.log("Ingenico:   ****************************************************************", LogLevel.LEVEL_INFO);

                // The parameters are cleared after reading, so values from this message are not
                // mixed into the next request.
                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

                setPaymentType();
                break;
            // Builds the authorization TLV from the card's tags plus extraTags, fills in the
            // cardholder name, checks expiry for quick chip, and then sends the request online, to
            // quick chip or to delayed auth.
            case M33_03_EMV_AUTHORIZATION_REQUEST:
                if (this.transactionState == TransactionState.CANCELLED) {
                    ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
                    return;
                }
                terminal.sendUserMessages(CoreMessage.AUTHORIZATION_REQUEST);

                // A sale is converted to its EMV variant so the TLV can be stored. For a refund
                // coreSale is set to null, and the parser works from refund instead.
                if(!isRefundEnabled) {
                    coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                }
                else {
                    coreSale = null;
                }
                boolean[] doSignature = new boolean[1];
                String tlv = ingenicoDataParser.parseEmvTagsAuthRequest(doSignature,"", coreSale, refund);
                // A null TLV from the parser ends handling of this message without a reply.
                if(tlv == null) return;
                doEmvSignature = doSignature[0];

                // 5F20 also sets the sale's cardholder name from its hex value. 5F24 in quick-chip
                // flow runs the offline expiry check, and an expired card returns here after the
                // cancel.
                for (Map.Entry<String, String> tag : extraTags.entrySet()) {
                    String key = tag.getKey();
                    String value = tag.getValue();
                    if (key.equals("5F20") && coreSale != null) {
                        coreSale.setCardHolderName(CoreUtil.fromHexString(value));
                    }
                    else if( key.equals("5F24") && this.transactionFlow == TransactionFlow.QUICK_CHIP){

                        if(isCardAlreadyExpired(value)){
                            return;
                        }
                    }
                    // Lengths are half the hex text; for example, a value of "2512" is appended
                    // with length 2.
                    tlv = ingenicoHelper.appendTLV(tlv, key, value.length() / 2, value);
                }

                try {
                    // Keeps the first 6 and last 4 characters and puts 8 asterisks between them
                    // whatever the length: "1234567890123456" becomes "123456********3456". Values
                    // shorter than 11 characters do not match and stay as they are. Any exception
                    // leaves the PAN unset.
                    coreSale.setMaskedPAN(ingenicoHelper.getVariable_29("000401")
                            .replaceAll("^(.{6})(.+)(.{4})$", "$1********$3"));
                } catch (Exception e1) {
                }
                terminal.log("Ingenico:   ****************************************************************", LogLevel.LEVEL_INFO);

                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

                // Without a 5F20 tag, "Not Available" is hex-encoded and appended, so the request
                // always carries a cardholder name.
                if(!tlv.contains("5F20")) {
                    String cardHolderName = CoreUtil.convertAsciiToHex("Not Available");
                    tlv = ingenicoHelper.appendTLV(tlv, "5F20", cardHolderName.length() / 2, cardHolderName);
                    if(coreSale != null) {
                        coreSale.setCardHolderName("Not Available");
                    }
                }

                // Checked again after building the TLV, because a cancel or timeout can land while
                // the tags are being read.
                if (this.transactionState == TransactionState.CANCELLED) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    return;
                }

                // A refund gets a default reason when it has none and goes online at once; it
                // never uses quick chip or delayed auth.
                if(isRefundEnabled) {
                    refund.setTlvString(tlv);
                    if(refund.getReason() == null) {
                        refund.setReason("reason");
                    }
                    doEmvTransaction();
                }
                else {
                    ((CoreSaleEmv)coreSale).setTlvString(tlv);
                    // Quick chip for a contact card first asks the helper to run its quick-chip
                    // step; contactless cards and standard flow go to delayed auth or directly
                    // online.
                    if (this.transactionFlow == TransactionFlow.QUICK_CHIP && !isContactlessTransaction) {
                        ingenicoHelper.doQuickChip();
                    } else {
                        if (isDelayedAuthEnabled()) {
                            doDelayedAuth();
                        } else {
                            doEmvTransaction();
                        }
                    }
                }
                break;
            // Final EMV step after the host's answer. It prompts for card removal and lets the
            // parser report whether the card was removed and whether fallback is needed.
            case M33_05_EMV_AUTHORIZATION_CONFIRMATION:
                // In offline state the confirmation is absorbed and the state set to CANCELLED;
                // the offline message has already been scheduled by transactionWentOffline.
                if (this.transactionState == TransactionState.TRANSACTION_OFFLINE) {
                    this.transactionState = TransactionState.CANCELLED;
                    return;
                }

                if (this.transactionState == TransactionState.CANCELLED) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    return;
                }

                terminal.sendUserMessages(CoreMessage.AUTHORIZATION_DECISION);
                ingenicoHelper.sendRemoveCard(coreSale, transactionFlow);

                boolean[] isCardRemoved = new boolean[1];
                boolean[] isFallback = new boolean[1];
                ingenicoDataParser.parseEmvTagsAuthConfirmation(saleResponse, transactionFlow, isCardRemoved, isFallback,
                        coreSale, refundResponse);
                cardRemoved = isCardRemoved[0];
                this.isFallback = isFallback[0];
                terminal.log("Ingenico:  ****************************************************************", LogLevel.LEVEL_INFO);

                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
                break;
            default:
                terminal.log("***************************** Callback Not Implemented *****************************", LogLevel.LEVEL_INFO);
                break;
        }
    }

    /**
     * Handles M23 and M87 card reads. It stops the card timer, reads the card source and sends
     * inserted cards to EMV initiation, while swiped or tapped track data goes to the service-code
     * check or, in polling, waits for the host amount.
     */
    private void cardReadResult(boolean isE2ee) {
        cancelTimeout();

        if (this.transactionState == TransactionState.CANCELLED) {
            ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
            return;
        }

        // The E2EE and standard reads use different parameter IDs for the same fields; isE2ee
        // picks the set.
        cardReadCardSource = RBA_API.GetParam(isE2ee ? PARAMETER_ID.P87_RES_CARD_SOURCE : PARAMETER_ID.P23_RES_CARD_SOURCE);

        // An empty or "?" source on an E2EE read with a card still in the slot starts fallback.
        // Any other empty source is reported as CARD_SOURCE_EMPTY and the device is reset.
        if (cardReadCardSource == null || cardReadCardSource.isEmpty() || cardReadCardSource.equals("?")) {
            if(isE2ee && this.ingenicoHelper.iSCardInserted()) {
                terminal.log("Ingenico:  Fallback to MSR " , LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.FALLBACK);
                isFallback = true;
                restartTransactionAfterCardRemoved();
            }
            else {
                terminal.log("Input method not supported. Make sure to enable it during initDevice. Card source empty. ", LogLevel.LEVEL_INFO);
                terminal.sendDeviceError(CoreDeviceError.CARD_SOURCE_EMPTY);
                ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
            }
        } else {
            msrTrack3Data = "";
            transactionState = TransactionState.IN_TRANSACTION;
            terminal.log("Card detected on demand - card source " + cardReadCardSource, LogLevel.LEVEL_INFO);

            // Sources "S" and "E" are handled as an inserted card; every other source is read as
            // track data.
            if (cardReadCardSource.equals("S") || cardReadCardSource.equals("E")) {
                msrTransactionPolling = false;

                terminal.log("Ingenico:   **Card inserted/ tapped", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.CARD_DETECTED);
                checkAmountRequestRequired(true);
            } else {
                // Track 3 is preferred and track 2 is the fallback; for E2EE both lookups read the
                // same card-data parameter.
                msrTrack3Data = RBA_API.GetParam(isE2ee ? PARAMETER_ID.P87_RES_CARD_DATA : PARAMETER_ID.P23_RES_TRACK3);
                if (msrTrack3Data == null || msrTrack3Data.isEmpty()) {
                    msrTrack3Data = RBA_API.GetParam(isE2ee ? PARAMETER_ID.P87_RES_CARD_DATA : PARAMETER_ID.P23_RES_TRACK2);
                }

                if (msrTrack3Data == null || msrTrack3Data.isEmpty()) {
                    // An empty read with source "C" outside polling switches the sale to
                    // SWIPE_OR_INSERT and restarts the read. Otherwise the transaction is
                    // cancelled with TRANSACTION_CANCELLED_DATA_EMPTY.
                    if (cardReadCardSource.equals("C") && !isPollingEnabled()) {
                        ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
                        terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
                        ingenicoHelper.setInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                        this.coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                        Restart();
                        return;
                    } else {
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED_DATA_EMPTY);
                        cancelTransaction();
                        return;
                    }
                }
                ingenicoHelper.showMessageForm("Processing");

                // In polling mode the flag tells startTransaction to resume with this data once
                // the host amount arrives.
                if (this.isPollingEnabled()) {
                    msrTransactionPolling = true;
                    checkAmountRequestRequired(false);
                } else {
                    checkServiceCode(msrTrack3Data);
                }
            }
        }
    }

    /**
     * Options 1 to 3 come from the tip form keys. Below the preset amount the fixed-amount tip is
     * stored as it is. Otherwise a percentage tip is stored as it is, or, when custom tips are
     * set, converted to an amount with CoreUtil.calcTip. Any exception, such as an option missing
     * from the map, leaves the sale without a tip.
     */
    void addTip(int option) {
        try {
            terminal.log("Adding tip", LogLevel.LEVEL_INFO);
            if (coreSale.getAmount().intValue() < tipPreDefinedAmount) {
                coreSale.setTip(tipAmountMap.get(option));
            } else {
                if (customTips == null) {
                    coreSale.setTip(tipPercentageMap.get(option));
                } else {
                    CoreTip tip = tipPercentageMap.get(option);
                    double tipAmount = CoreUtil.calcTip(coreSale.getAmount(), tip.getPercentage(), tip.getTipType().toString(), terminal.getCurrency());
                    coreSale.addTipWithAmount(BigDecimal.valueOf(tipAmount));
                }
            }
        } catch (Exception e) {
            terminal.log("Exception aAdding tip", LogLevel.LEVEL_INFO);
        }
    }

    /**
     * Goes to signature capture or online depending on the sale's own flag, then shows
     * "Processing" in both cases.
     */
    void submitSale(CoreSale coreSale){
        if (coreSale.isSignatureRequired()) {
            terminal.sendSignatureRequired(coreSale);
        } else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
        ingenicoHelper.showMessageForm("Processing");
    }

    /**
     * Blocks the calling thread until the card is removed when delayed auth is on, then sends the
     * quick-chip sale. Without delayed auth it prompts once if the card is still in and leaves the
     * check to a 5-second timer.
     */
    public void waitForCardHolderToRemoveCardAfterQuickChip() {
        boolean isCardRemoved = false;
        int quickChipTimerCount = 0;
        ingenicoHelper.showMessageForm("Please remove card");
        if (isDelayedAuthEnabled()) {//Delayed auth QC
            while (!isCardRemoved) {//Every 2 seconds prompt for card removal.
                if (ingenicoHelper.iSCardRemoved()) {
                    isCardRemoved = true;
                    ingenicoHelper.showMessageForm("Processing");

                } else {
                    // The counter starts at 0, so the first pass prompts and beeps and sets it to
                    // 4. Each 500 sleep lowers it by one, so the prompt repeats every fourth pass,
                    // which is every 2 seconds.
                    if (quickChipTimerCount == 0) {
                        terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                        ingenicoHelper.beepOnDemand("0", "1");
                        quickChipTimerCount = 4;
                    }
                }
                try {
                    Thread.sleep(500);
                    quickChipTimerCount--;
                } catch (Exception e) {
                }
            }
            sendQuickChipOnline();
        } else {
            if (ingenicoHelper.iSCardInserted()) {
                terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                ingenicoHelper.beepOnDemand("0", "1");
                checkCardStatus();
            }
        }
    }

    /**
     * Normal quick chip sets the amount on the device and goes online. Delayed-auth quick chip
     * copies the EMV signature flag onto the sale and asks the host for the amount.
     */
    public void sendQuickChipOnline(){
        if (this.transactionState == TransactionState.CANCELLED) {
            ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
            return;
        }

        if (!isDelayedAuthEnabled()) { // Normal QC
            ingenicoHelper.setAmount(coreSale, "");
            doEmvTransaction();
        } else {// Delayed Auth QuickChip
            coreSale.setSignatureRequired(doEmvSignature);
            doDelayedAuth();
        }
    }

    /**
     * A one-shot check after 5000. "Processing" is shown only if the card is out and no host
     * answer has arrived; the timer then cancels its own thread.
     */
    public void checkCardStatus() {
        final Timer cardStatusTimer = new Timer();
        cardStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ingenicoHelper.iSCardRemoved() && saleResponse == null) {
                    ingenicoHelper.showMessageForm("Processing");
                }
                cardStatusTimer.cancel();
            }
        }, 5000);
    }

    /**
     * The amount is set to zero before the sale is passed to sendOnRequestAmount; the real amount
     * comes back through submitAmount, where saleToBeSubmitted takes it.
     */
    void doDelayedAuth() {
        terminal.log("Ingenico:  DELAYED AUTH SENDING SALE ", LogLevel.LEVEL_INFO);
        coreSale.setDelayedAuthEnabled(true);
        coreSale.setAmount(new BigDecimal(0));
        terminal.sendOnRequestAmount(coreSale);
    }

    /**
     * A refund always goes online. A sale goes to signature capture only when the EMV data asked
     * for a signature and polling is off.
     */
    private void doEmvTransaction(){
        if(isRefundEnabled) {
            sendGoingOnlineMessage();
            terminal.sendUnreferencedRefundByPlugin(refund);
        }
        else {
            if (doEmvSignature && !isPollingEnabled()) {
                terminal.sendSignatureRequired(coreSale);
            } else {
                sendGoingOnlineMessage();
                terminal.sendSaleOnline(coreSale);
            }
        }
    }

    /**
     * Turns stored swipe, tap or keyed data into a request. It parses the data for the device's
     * encryption type, decides between contactless and signature, and routes the request to the
     * refund, MSD restart, gift-card, MSR or manual-entry path.
     */
    private void doMsrAuthorization(String data, String cardReadCardSource)
    {
        terminal.sendUserMessages(CoreMessage.AUTHORIZATION_REQUEST);
        Boolean signature;
        Boolean isContactless;
        String pinBlock;
        String cardType;
        HashMap<String, String> result = new HashMap<>();
        // DUKPT data and OnGuard data are parsed differently; only the OnGuard parser gets the
        // card source.
        IngenicoHelper.IngenicoEncryptionType encryptionKey = ingenicoHelper.GetEncryptionType();
        if (encryptionKey == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
            result = ingenicoDataParser.parseDUKPTData(data);
        } else {
            result = ingenicoDataParser.parseOnGuardData(data, cardReadCardSource);
        }
        // A non-empty PIN block, or source "C", marks the read as contactless with no signature
        // and switches the sale's input method from SWIPE to TAP.
        pinBlock = RBA_API.GetParam(PARAMETER_ID.P50_REQ_PIN_ENCRYPTED_BLOCK);

        if(coreSale != null) {
            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
        }
        if (!pinBlock.equals("") || (cardReadCardSource != null && cardReadCardSource.equals("C"))) {
            signature = false;
            isContactless = true;
            if(coreSale != null) {
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
            }
        } else {
            signature = true;
            isContactless = false;
        }

        // Parsing that yields nothing is treated as a failed swipe and cancels the transaction.
        if(result == null || result.size() == 0) {
            terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
            cancelTransaction();
            return;
        }

        if (transactionState == TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            return;
        }

        try {
            // Sources "T" and "H" are manual entry; all others go through the swipe paths.
            if(!cardReadCardSource.equals("T") && !cardReadCardSource.equals("H")) {
                if (isRefundEnabled) {
                    SendMSRTransaction(result, signature, encryptionKey, isContactless);
                    return;
                }
                else {
                    if (encryptionKey == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
                        cardType = CoreUtil.cardTypeBasedOnBin(ingenicoHelper.getVariable_29("000398"));
                    } else {
                        cardType = CoreUtil.cardTypeBasedOnBin(result.get("firstSix"));
                    }

                    // The card type comes from the BIN: from a device variable for DUKPT, or from
                    // the parsed first six digits. A Visa read with source "C" is not sent online
                    // here and the read restarts.
                    if(cardReadCardSource.equals("C") && cardType.equals("VISA")) {
                        contactlessNotSupportedRestart();
                        return;
                    }

                    if(cardType.equals("VOUCHER")) {
                        SendGiftCardTransaction(result);
                    }
                    else {
                        SendMSRTransaction(result, signature, encryptionKey, isContactless);
                    }
                }
            }
            else {
                SendManualEntryTransaction(result, encryptionKey);
            }
        }
        catch (Exception ex) {
            // Exceptions from the steps above, for example KSN data shorter than 20 characters,
            // end as MANUAL_ENTRY_FAILED for source "T" or SWIPE_FAILED otherwise, and the
            // transaction is cancelled.
            terminal.log("Exception " + ex.getMessage(), LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(cardReadCardSource.equals("T") ? CoreDeviceError.MANUAL_ENTRY_FAILED : CoreDeviceError.SWIPE_FAILED);
            cancelTransaction();
        }
    }

    /**
     * Shows the message for 2000 on a one-shot timer, then resets the device and restarts the read
     * on the timer's thread.
     */
    private void contactlessNotSupportedRestart() {
        terminal.sendDeviceError(CoreDeviceError.MSD_VISA_CONTACTLESS_NOT_SUPPORTED);
        ingenicoHelper.showMessageForm("MSD NOT SUPPORTED");
        final Timer restartTimer = new Timer();
        restartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                restartTimer.cancel();
                ingenicoHelper.setTerminalToOffline(isPollingEnabled());
                terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
                Restart();
            }
        }, 2000);
    }

    /**
     * Card-slot events. Types "02" and "99" with status "I" only stop the polling flag and the
     * card timer. With status "R" the card is marked removed and may end the transaction. Status
     * "P" turns on fallback when the allowMsrFallback feature is set.
     */
    private void parse_M09_SET_ALLOWED_PAYMENT() {
        String cardType = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_TYPE);
        String cardStatus = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_STATUS);

        if((cardType.equals("02") || cardType.equals("99")) && cardStatus.equals("I")) { //card inserted
            msrTransactionPolling = false;
            cancelTimeout();
            terminal.log("Ingenico:   **Card inserted", LogLevel.LEVEL_INFO);
        }
        else if ((cardType.equals("02") || cardType.equals("99")) && cardStatus.equals("R")) { //card removed(MSR/ICC)
            terminal.log("Ingenico:   **Card Removed", LogLevel.LEVEL_INFO);
            cardRemoved = true;

            // A removal during IN_TRANSACTION in standard flow without fallback is an error. Quick
            // chip and fallback expect the card to come out, and a pending Restart keeps the
            // device running.
            if (inTxn() && transactionFlow != TransactionFlow.QUICK_CHIP && !isFallback) {
                terminal.sendDeviceError(CoreDeviceError.ICC_CARD_REMOVED);
                ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
            } else if (!restartingTransaction) {
                ingenicoHelper.setTerminalToOffline(this.isPollingEnabled());
            }
        } else if (cardStatus.equals("P")) {
            if ((Boolean) terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                isFallback = true;
            }
            terminal.log("Ingenico:   **Unknown problem with Card Insertion / Removal", LogLevel.LEVEL_INFO);
        } else {
            terminal.log("Ingenico:   **Unknown Card activity", LogLevel.LEVEL_INFO);
        }
    }

    @Override
    public void Log(String s) {

    }


    /**
     * Gift cards are not authorized here: the plain track 2 is handed to the terminal and the
     * device shows Approved, then the main screen after 3000.
     */
    private void sendGiftCardPlainData(String plainData) {
        HashMap<String, String> parsedData = new HashMap<>();
        parsedData.put("track2Data", plainData);
        this.terminal.sendGiftCardData(parsedData);
        ingenicoHelper.showMessageForm("Approved");
        ingenicoHelper.mainScreen(3000);
    }

    /**
     * Builds a keyed refund from the parsed data. The KSN is cut to its first 20 characters and
     * upper-cased, so 24 characters keep 20.
     */
    private void DoManualEntryRefund(HashMap<String, String> result, IngenicoHelper.IngenicoEncryptionType encryptionKey) {
        refund.setKsn(result.get("KSN").substring(0, 20).toUpperCase());
        refund.setEncryptedTrackData(result.get("track2"));
        refund.setSerial(ingenicoHelper.getSerialNumber());
        if(refund.getReason() == null) {
            refund.setReason("reason");
        }

        if (encryptionKey == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            refund.setExpiryDate(result.get("expiryDate"));
            // For OnGuard the first character of the first six digits becomes an int, "4..."
            // giving 4, and one leading character of track2 is dropped from the data sent.
            refund.setFirstDigitOfPan(Integer.parseInt(String.valueOf(result.get("firstSix").charAt(0))));
            refund.setEncryptedTrackData(result.get("track2").substring(1));
        }
        sendGoingOnlineMessage();
        terminal.sendUnreferencedRefundByPlugin(refund);
    }

    /**
     * Without track2 the device is taken to have encryption off, and the transaction is cancelled.
     */
    private void SendManualEntryTransaction(HashMap<String, String> result, IngenicoHelper.IngenicoEncryptionType encryptionKey) {
        if (!result.containsKey("track2")) {
            terminal.sendDeviceError(CoreDeviceError.ENCRYPTION_NOT_ENABLED);
            cancelTransaction();
            return;
        }
        terminal.log("Ingenico:   Sending Manual entry online", LogLevel.LEVEL_INFO);

        if (isRefundEnabled) {
            DoManualEntryRefund(result, encryptionKey);
            return;
        }

        // Converts the sale to its keyed variant before the keyed fields are set; the same KSN,
        // OnGuard and delayed-auth rules as the swipe path apply.
        coreSale = CoreUtil.retrieveKeyedFromCoreSale(coreSale);
        ((CoreSaleKeyed) coreSale).setKsn(result.get("KSN").substring(0, 20).toUpperCase());
        ((CoreSaleKeyed) coreSale).setEncryptedData(result.get("track2"));
        ((CoreSaleKeyed) coreSale).setSerial(ingenicoHelper.getSerialNumber());

        if (encryptionKey == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            ((CoreSaleKeyed) coreSale).setEncryptedData(result.get("track2").substring(1));
            coreSale.setFirstDigitOfPan(Integer.parseInt(String.valueOf(result.get("firstSix").charAt(0))));
            ((CoreSaleKeyed) coreSale).setExpiryDate(result.get("expiryDate"));
        }

        if (isDelayedAuthEnabled()) {
            doDelayedAuth();
        } else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
    }

    /**
     * Without plain track 2 data the gift card is refused with GIFT_CARD_ENCRYPTION_ENABLED,
     * because sendGiftCardPlainData needs it.
     */
    private void SendGiftCardTransaction(HashMap<String, String> result) {
        if (!result.containsKey("track2Plain")) {
            terminal.sendDeviceError(CoreDeviceError.GIFT_CARD_ENCRYPTION_ENABLED);
            cancelTransaction();
            return;
        }

        giftCardPlainData = result.get("track2Plain");

        this.coreSale.setGiftCard(true);
        terminal.log("Ingenico:  GIFT CARD DETECTED", LogLevel.LEVEL_INFO);
        terminal.sendUserMessages(CoreMessage.GIFT_CARD_DETECTED);

        // With delayed auth the plain data is held in giftCardPlainData and sent once submitAmount
        // or the M24 confirmation sees the gift-card flag.
        if(delayedAuth) {
            terminal.log("Ingenico:  DELAYED AUTH GIFT CARD SENDING SALE ", LogLevel.LEVEL_INFO);
            coreSale.setDelayedAuthEnabled(true);
            coreSale.setAmount(new BigDecimal(0));
            terminal.sendOnRequestAmount(coreSale);
        }
        else {
            sendGiftCardPlainData(giftCardPlainData);
        }
    }

    /**
     * Fills a swiped refund. The cardholder name comes from the parsed data for OnGuard or from a
     * device variable otherwise, with "Not Available" when none is found.
     */
    private void DoMSRRefund(HashMap<String, String> result, IngenicoHelper.IngenicoEncryptionType encryptionKey) {

        if (encryptionKey == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            refund.setCardHolderName(result.get("name"));
            refund.setFirstDigitOfPan(Integer.parseInt(String.valueOf(result.get("firstSix").charAt(0))));
        } else {
            String cardHolderName = ingenicoHelper.getVariable_29("000399");
            refund.setCardHolderName(cardHolderName != null ? cardHolderName : "Not Available");
        }

        refund.setTerminalCategory(ingenicoHelper.getTerminalType());
        refund.setEncryptedTrackData(result.get("track2"));
        refund.setKsn(result.get("KSN").substring(0, 20).toUpperCase());
        refund.setSerial(ingenicoHelper.getSerialNumber());
        if(refund.getReason() == null) {
            refund.setReason("reason");
        }

        sendGoingOnlineMessage();
        terminal.sendUnreferencedRefundByPlugin(refund);
    }

    /**
     * Builds the swiped or MSD sale and chooses delayed auth, signature capture or online. It
     * shares the track2 requirement and the KSN rule with the keyed path.
     */
    private void SendMSRTransaction(HashMap<String, String> result, Boolean signature, IngenicoHelper.IngenicoEncryptionType encryptionKey,
                                    boolean isContactless) {
        if (!result.containsKey("track2")) {
            terminal.sendDeviceError(CoreDeviceError.ENCRYPTION_NOT_ENABLED);
            cancelTransaction();
            return;
        }
        terminal.log("Ingenico:   Sending MSR online", LogLevel.LEVEL_INFO);

        if (isRefundEnabled) {
            DoMSRRefund(result, encryptionKey);
            return;
        }

        // A contactless read becomes the contactless-track variant. Extra tags are read into a
        // 9F6E TLV and attached only when both the variable and the TLV are non-empty.
        if(isContactless) {
            String additionalTags = ingenicoHelper.getVariable_29("000606");
            String tlv = CoreUtil.appendTLV("", "9F6E", additionalTags);
            coreSale = CoreUtil.retrieveTrackContactlessFromCoreSale(coreSale);
            coreSale.setContactlessMsr(isContactless);
            if(!tlv.isEmpty() && !additionalTags.isEmpty()) {
                ((CoreSaleTrackContactless)coreSale).setAdditionalTags(tlv);
            }
        }
        else {
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
        }

        if (encryptionKey == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            coreSale.setCardHolderName(result.get("name"));
            coreSale.setFirstDigitOfPan(Integer.parseInt(String.valueOf(result.get("firstSix").charAt(0))));
        } else {
            String cardHolderName = ingenicoHelper.getVariable_29("000399");
            coreSale.setCardHolderName(cardHolderName != null ? cardHolderName : "Not Available");
        }

        try {
            coreSale.setMaskedPAN(ingenicoHelper.getVariable_29("000398")
                    .replaceAll("^(.{6})(.+)(.{4})$", "$1********$3"));
        } catch (Exception e1) {
        }

        //add card_type to core_sale if offlineEnabled
        if (((CoreTerminal) terminal).getOfflineMode()) {
            // In offline mode the card type is derived from the BIN and stored on the sale; a
            // missing or empty BIN leaves it unset.
            String firstSix = ingenicoHelper.getVariable_29("000401");
            if (firstSix != null && !firstSix.isEmpty()) {
                coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(firstSix));
            }
        }

        // The fallback flag carried over from the chip attempt is copied onto the sale.
        coreSale.setFallback(this.isFallback);
        coreSale.setTerminalCategory(ingenicoHelper.getTerminalType());
        ((CoreSaleTrack)coreSale).setKsn(result.get("KSN").substring(0, 20).toUpperCase());
        ((CoreSaleTrack)coreSale).setEncryptedTrackData(result.get("track2"));
        coreSale.setSerial(ingenicoHelper.getSerialNumber());

        if (coreSale.getSerial() == null) {
            coreSale.setSerial(ingenicoHelper.getSerialNumber());
        }

        // Delayed auth stores the signature decision on the sale for later. Outside delayed auth,
        // signature capture is used only when polling is off.
        if (isDelayedAuthEnabled()) {
            coreSale.setSignatureRequired(signature);
            doDelayedAuth();
        } else if (signature && !isPollingEnabled()) {
            terminal.sendSignatureRequired(coreSale);
        } else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
    }

    /**
     * Blocks the calling thread and checks once a second until the card is removed, logging each
     * check, then restarts the read so the customer can swipe.
     */
    void restartTransactionAfterCardRemoved() {
        boolean cardRemovedMsr = false;
        ingenicoHelper.showMessageForm("Fallback. Please remove card");
        while (!cardRemovedMsr) {
            terminal.log("Waiting for card removal", LogLevel.LEVEL_INFO);
            if (ingenicoHelper.iSCardRemoved())
                cardRemovedMsr = true;
            try {
                Thread.sleep(1000);
            } catch (Exception e) {

            }
        }
        terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
        this.Restart();
    }

    /**
     * Blocks the calling thread for 2000 while the chip prompt is shown, then restarts the read
     * for the card to be inserted.
     */
    private void restartTransactionWithDelay() {
        ingenicoHelper.showMessageForm("Insert card in chip reader");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
        this.Restart();
    }

    /**
     * Sets restartingTransaction so the next reset keeps isFallback and card removal does not end
     * the read. Polling only resets the device; on demand also starts a new on-demand read and
     * marks IN_TRANSACTION.
     */
    private void Restart() {
        restartingTransaction = true;
        if (this.isPollingEnabled()) {
            ingenicoHelper.setTerminalToOffline(true);
        } else {
            ingenicoHelper.setTerminalToOffline(false);
            ingenicoHelper.onDemandTransaction(coreSale);
            this.transactionState = TransactionState.IN_TRANSACTION;
        }
    }

    /**
     * Shows the host's answer. EMV standard or contactless sales without delayed auth answer the
     * card, or re-prompt for a PIN; IUC285 contactless EMV also answers the card; everything else
     * uses the MSR approval.
     */
    private void sendAuthorizationResponse() {
        terminal.log("Ingenico: SendAuthorizationResponse", LogLevel.LEVEL_INFO);
        if ((ingenicoHelper.isEmvStandardTransaction(coreSale, transactionFlow) ||
                ingenicoHelper.isEmvContactlessTransaction(coreSale, transactionFlow))
                && !isDelayedAuthEnabled()) {

            // INCORRECT PIN with DUKPT shows the message for 1000, sets askedForPin and asks for
            // the PIN again; the new PIN arrives as M31.
            if (saleResponse.getDescription() != null && saleResponse.getDescription().equals("INCORRECT PIN") &&
                    (ingenicoHelper.GetEncryptionType() == IngenicoHelper.IngenicoEncryptionType.DUKPT)) {
                askedForPin = true;
                ingenicoHelper.showMessageForm("INCORRECT PIN");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ingenicoHelper.pinEntryRequest();
            }
            else {
                // After a PIN re-prompt, a contactless EMV answer goes through the MSR approval
                // and askedForPin is cleared; all other cases send the EMV tags back to the card.
                if(!askedForPin || !ingenicoHelper.isEmvContactlessTransaction(coreSale, transactionFlow)) {
                    ingenicoHelper.approveTransactionEmv(saleResponse.getEmvTags(), saleResponse.getCode(), true,
                            (coreSale.getTransactionInputMethod()));
                }
                else {
                    askedForPin = false;
                    ingenicoHelper.approveTransactionMsr(saleResponse);
                }
            }
        } else if (ingenicoHelper.isEmvContactlessTransaction(coreSale, transactionFlow) && ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285")) {
            ingenicoHelper.approveTransactionEmv(saleResponse.getEmvTags(), saleResponse.getCode(), true,
                    coreSale.getTransactionInputMethod());
        } else {
            ingenicoHelper.approveTransactionMsr(saleResponse);
        }
    }

    /**
     * Runs only when offline expiry checks are enabled and the terminal is in offline mode;
     * otherwise it returns false. It prefers a device variable for the expiry date and otherwise
     * uses the first four characters of the tag value.
     */
    private boolean isCardAlreadyExpired(String expirationDate) {
        if (performCardExpirationCheckInOfflineMode() && ((CoreTerminal) terminal).getOfflineMode()) {
            try {
                terminal.log("Ingenico:  isCardAlreadyExpired - checking expired card.", LogLevel.LEVEL_INFO);

                String cardExpirationDate = ingenicoHelper.getVariable_29("000400");

                if (cardExpirationDate == null || cardExpirationDate.isEmpty()) {
                    cardExpirationDate = !expirationDate.isEmpty() ? expirationDate.substring(0, 4) : "";
                }

                if (cardExpirationDate == null || cardExpirationDate.isEmpty()) {
                    terminal.log("Ingenico:  isCardAlreadyExpired - unable to retrieve card expiration date.", LogLevel.LEVEL_ERROR);
                    return false;
                }


                // Non-lenient "yyMM" parsing rejects bad values, which end in the ParseException
                // handler and count as not expired.
                DateFormat formatter = new SimpleDateFormat("yyMM");
                formatter.setLenient(false);

                Calendar now = Calendar.getInstance();
                Calendar expirationCalendar = Calendar.getInstance();
                expirationCalendar.setTime(formatter.parse(cardExpirationDate));

                // The date is parsed as the first of the month, moved forward a month and back a
                // day, giving the last day of that month. The card counts as expired once that
                // point lies before now.
                expirationCalendar.add(Calendar.MONTH, 1);//the last day of the expiration month is considered valid.
                expirationCalendar.add(Calendar.DAY_OF_MONTH, -1);

                if (expirationCalendar.before(now)) {
                    terminal.log("Ingenico:  Card is already expired.", LogLevel.LEVEL_ERROR);
                    terminal.sendDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                    ingenicoHelper.showMessageForm("Declined");
                    cancelTransaction();
                    return true;
                }
            } catch (ParseException e) {
                terminal.log("Ingenico:  checkExpirationDate exception: " + e.getMessage(), LogLevel.LEVEL_ERROR);
            }
        }
        return false;
    }

    /**
     * An empty argument means only the device variable can supply the expiry date. This is the
     * check point for swipes and MSD reads.
     */
    private void checkServiceCode(String track3Data) {
        if (isCardAlreadyExpired("")) {
            return;
        }

        // Used only to choose between forcing chip insertion and accepting the card.
        String serviceCode = ingenicoHelper.getVariable_29("000394");
        terminal.sendUserMessages(cardReadCardSource.equals("C") ? CoreMessage.MSD_CARD_DETECTED : CoreMessage.SWIPE_CARD_DETECTED);

        terminal.log("Ingenico:   Service Code: " + serviceCode, LogLevel.LEVEL_INFO);

        // A sale limited to SWIPE skips the service-code check.
        if(this.inputMethod == CoreTransactionInputMethod.SWIPE) {
            checkIfAmountPromptRequired(track3Data);
            return;
        }
        else if (serviceCode != null && serviceCode.length() != 0 &&
                (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6')
                && cardReadCardSource != null && cardReadCardSource.length() != 0
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK1.getSource())
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK2.getSource())
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK3.getSource())
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_BOTH.getSource())) {

            // A service code starting with '2' or '6' from a source that is not contactless leads
            // to the chip-reader prompt and a restart the first time. When fallback is already
            // set, the swipe is accepted.
            if (!isFallback) {
                terminal.log("Ingenico:   FALLBACK ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.FALLBACK);
                this.restartTransactionWithDelay();
                return;
            } else {
                terminal.log("Ingenico:   CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
            }
        } else {
            terminal.log("Ingenico:   CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
        }

        checkIfAmountPromptRequired(track3Data);
    }

    /**
     * IUC285 devices never get the amount prompt. Elsewhere the amount is asked for once, unless
     * fallback or delayed auth is on, and the "C" answer in MSR_AMOUNT later calls
     * doMsrAuthorization.
     */
    private void checkIfAmountPromptRequired(String track3Data) {

        if(ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285")){
            doMsrAuthorization(track3Data, cardReadCardSource);
        }
        else if (!this.wasAmountPrompted && !this.isFallback && !this.isDelayedAuthEnabled()) {

            formEntryState = FormEntryState.MSR_AMOUNT;

            if(isRefundEnabled) {
                ingenicoHelper.displayAmountConfirmationForm2("Return OK ? $" + refund.getAmount()
                        .setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
            }
            else {
                ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount()
                        .setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN).toString());
            }
        }
        else {
            doMsrAuthorization(track3Data, cardReadCardSource);
        }
    }

    /**
     * States of the M24 form sequence; DEFAULT means no form is expected.
     */
    enum FormEntryState {
        DEFAULT,
        ASK_TIP,
        DISPLAY_TIP,
        AMOUNT,
        MSR_AMOUNT
    }

    /**
     * Only the state changes; once it is GOING_ONLINE, cancelTransaction refuses and
     * terminalWasSetToOffline leaves the device alone.
     */
    private void sendGoingOnlineMessage() {
        transactionState = TransactionState.GOING_ONLINE;
    }

    /**
     * Chosen per sale by the helper. QUICK_CHIP changes how M33_03 sends the request and which
     * declines and card removals count as errors.
     */
    public enum TransactionFlow {
        STANDARD,
        QUICK_CHIP
    }

    private void getSignatureData() {    }

    @Override
    public void onSelectedBluetoothCompleted(int selection) {

    }

    @Override
    public void onReversalCompleted(CoreResponse coreReversalResponse) {

    }
}
