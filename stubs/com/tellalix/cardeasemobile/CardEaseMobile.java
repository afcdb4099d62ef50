// Stand-in for com.tellalix.cardeasemobile.CardEaseMobile (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import stubs.cards.Cards;

/**
 * The SDK entry point with one pinpad, paired over Bluetooth and plugged in over USB. The pinpad
 * check, the TMS update and the connection succeed; a sale reads the card of stubs.cards.Cards,
 * asks for a signature where the card wants one, and is approved or declined by the card host's
 * rule. The pinpad's answers come on the main thread, after the call that asked for them.
 */
public class CardEaseMobile {
    static Context context;
    private static boolean initialised;
    private static String password;
    private static ICardEaseMobileInitialisationListener pendingInit;
    private static CardEaseMobile instance;

    private boolean pinPadConnected;
    private boolean pinPadChecked;
    private boolean tmsUpdated;
    private CardEaseMobileTippingEnum gratuity = CardEaseMobileTippingEnum.None;
    private ICardEaseMobileListener listener;
    /** The sale waiting for the signature check. */
    private StandaloneTransactionResult pending;
    private static final String PINPAD = "Miura 010-000001";
    /** The pinpad's answers, on the main thread. */
    private final Handler device = new Handler(Looper.getMainLooper());

    /**
     * Opens the SDK storage; the first start asks for a new password, later ones complete at once.
     */
    public static void initialise(ICardEaseMobileInitialisationListener l, Context ctx, String applicationId) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (password == null) {
            pendingInit = l;
            l.newPasswordRequired();
        } else {
            initialised = true;
            l.cemInitialisationCompleted(true, null);
        }
    }

    /**
     * Sets the storage password and completes a pending initialisation.
     */
    public static void setPassword(String pw, Context ctx) {
        ICardEaseMobileInitialisationListener l = pendingInit;
        if (pw == null || pw.length() == 0) {
            if (l != null) l.passwordRequired(1);
            return;
        }
        password = pw;
        pendingInit = null;
        if (l != null) {
            initialised = true;
            l.cemInitialisationCompleted(true, null);
        }
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static synchronized CardEaseMobile getInstance() {
        if (instance == null) instance = new CardEaseMobile();
        return instance;
    }

    /**
     * Ends the SDK session; the pinpad link and listener are dropped.
     */
    public static void dispose() throws ConfigurationException {
        if (!initialised)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.NotInitialised);
        initialised = false;
        instance = null;
    }

    /**
     * Names of the paired Bluetooth pinpads: the one pinpad.
     */
    public String[] getPairedPinPads() {
        return new String[] { PINPAD };
    }

    /**
     * Pinpads attached over USB, by device name: the one pinpad (no Android device object).
     */
    public HashMap<String, UsbDevice> getUsbPinPads() {
        HashMap<String, UsbDevice> usb = new HashMap<>();
        usb.put(PINPAD, null);
        return usb;
    }

    public void pinPadCheck(final IPinPadCheckListener l) throws ConnectionException, ConfigurationException {
        checkInitialised();
        if (CardEaseMobileProperties.fetch().getPinPad() == null)
            throw new ConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoPinPadSelected);
        device.post(new Runnable() {
            public void run() {
                pinPadChecked = true;
                l.checkCompleted(true, null);
            }
        });
    }

    public void connectToPinPad(final IPinPadConnectionListener l) throws ConfigurationException, ConnectionException {
        checkInitialised();
        if (pinPadConnected)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadAlreadyConnected);
        if (CardEaseMobileProperties.fetch().getPinPad() == null)
            throw new ConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoPinPadSelected);
        pinPadConnected = true;
        device.post(new Runnable() {
            public void run() {
                l.connected(true, null);
                l.initialisationCompleted(true, null);
            }
        });
    }

    public boolean isPinPadConnected() {
        return pinPadConnected;
    }

    public boolean isPinPadCheckRequired() {
        return !pinPadChecked;
    }

    public boolean isUpdateRequired() {
        return !tmsUpdated;
    }

    /**
     * TMS configuration from the CardEase host: the stand-in's is current at once.
     */
    public void updateFromTms(final ITmsUpdateListener l, boolean allowRetry, boolean allowOverride) throws DeviceRootedException, ConfigurationException {
        checkInitialised();
        if (isPinPadCheckRequired())
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadCheckRequired);
        tmsUpdated = true;
        device.post(new Runnable() {
            public void run() {
                l.updateFinished(new Date());
            }
        });
    }

    public void setGratuityEnabled(CardEaseMobileTippingEnum gratuity) {
        this.gratuity = gratuity;
    }

    public CardEaseMobileTippingEnum isGratuityEnabled() {
        return gratuity;
    }

    public void setListener(ICardEaseMobileListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a sale of amount (minor units) on the pinpad; refused while no pinpad is connected.
     */
    public void processSaleTransaction(String amount, CardEaseMobileAmountTypeEnum type, String userReference) throws ConfigurationException, TransactionException {
        checkInitialised();
        if (amount == null || !amount.matches("[0-9]+") || Long.parseLong(amount) == 0)
            throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.AmountInvalid);
        if (!pinPadConnected || listener == null)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadNotConnected);
        if (pending != null)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.AnotherOperationInProgress);
        final long value = Long.parseLong(amount);
        final ICardEaseMobileListener l = listener;
        final StandaloneTransactionResult r = result(value, userReference);
        device.post(new Runnable() {
            public void run() {
                l.progressUpdated(new ProcessUpdate(8001));
                l.progressUpdated(new ProcessUpdate(8004));
                if (r.transactionResult == TransactionResultEnum.Approved && Cards.signature(value)) {
                    pending = r;
                    l.verifySignature(true, false, false, r.receiptData);
                } else {
                    l.standaloneTransactionCompleted(r, new ArrayList<CardEaseMobileErrorCode>());
                }
            }
        });
    }

    /** The outcome of a sale of value on the presented card, with its receipt fields. */
    private static StandaloneTransactionResult result(long value, String reference) {
        String pan = Cards.card();
        boolean approved = Cards.approves(value, pan);
        StandaloneTransactionResult r = new StandaloneTransactionResult();
        r.transactionResult = approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined;
        r.state = approved ? StandaloneTransactionResult.State.Committed : StandaloneTransactionResult.State.Void;
        r.amount = String.valueOf(value);
        r.amountAuthorisedOnline = approved ? r.amount : "0";
        r.cardEaseReference = "CER" + reference;
        r.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        r.maskPan = Cards.mask(pan);
        r.acquirerResponseCode = approved ? "00" : "05";
        r.cardReference = Integer.toHexString(pan.hashCode());
        r.cardHash = new StandaloneTransactionResult.CardHash(Integer.toHexString(pan.hashCode() * 31));
        r.cardSchemeId = StandaloneTransactionResult.CardSchemeId.valueOf(Cards.scheme(pan));
        String amountText = String.format(Locale.US, "%d.%02d", value / 100, value % 100);
        r.receiptData = new ReceiptData();
        field(r, "cem.receipt.terminalid", "TID", CardEaseMobileProperties.fetch().terminalId());
        field(r, "cem.receipt.maskedcardnumber", "Card", r.maskPan);
        field(r, "cem.receipt.transactiontype", "", "SALE");
        field(r, "cem.receipt.transcationtotal", "Total", amountText);
        field(r, "cem.receipt.authcode", "Auth", approved ? Cards.authCode(value, pan, reference) : "");
        field(r, "cem.receipt.reference", "Ref", reference);
        field(r, "cem.receipt.datetime", "", r.dateTime);
        field(r, "cem.receipt.result", "", approved ? "APPROVED" : "DECLINED");
        return r;
    }

    private static void field(StandaloneTransactionResult r, String key, String label, String value) {
        r.receiptData.getAllFields().put(key, new ReceiptField(ReceiptField.Inclusion.Both, label, value));
    }

    public void terminateTransaction() throws ConfigurationException, PinpadCommandException {
        checkInitialised();
        if (!pinPadConnected)
            throw new PinpadCommandException(CardEaseMobileErrorCode.PinPadCommandErrorCode.PinPadNotConnected);
    }

    /**
     * Commits an approved transaction; none exists, so the request is refused.
     */
    public void closeTransaction(String cardEaseReference, String amount, String gratuity, String userReference) throws ConfigurationException, TransactionException {
        checkInitialised();
        throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.TransactionRequestNotPermitted);
    }

    /**
     * Answers a deferred-authorisation request; none is pending, so the call is refused.
     */
    public void continueDeferredAuthorization(boolean proceed, String pin) throws TransactionException {
        throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.TransactionRequestNotPermitted);
    }

    /**
     * Answers the signature check of the pending sale: a refused signature voids it.
     */
    public void signatureVerification(boolean approved, String pin) throws TransactionException {
        final StandaloneTransactionResult r = pending;
        final ICardEaseMobileListener l = listener;
        if (r == null || l == null)
            throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.TransactionRequestNotPermitted);
        pending = null;
        if (!approved) {
            r.transactionResult = TransactionResultEnum.Declined;
            r.state = StandaloneTransactionResult.State.Void;
        }
        device.post(new Runnable() {
            public void run() {
                l.standaloneTransactionCompleted(r, new ArrayList<CardEaseMobileErrorCode>());
            }
        });
    }

    private static void checkInitialised() throws ConfigurationException {
        if (!initialised)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.NotInitialised);
    }
}
