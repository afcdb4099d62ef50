// Stand-in for com.tellalix.cardeasemobile.CardEaseMobile (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.HashMap;

/**
 * The SDK entry point. Initialisation (storage password) works; no pinpad is ever found, so the
 * pinpad check and connection fail, and sales are refused with PinPadNotConnected. Nothing is
 * authorised: no result is ever approved.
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
     * Names of the paired Bluetooth pinpads: none is found.
     */
    public String[] getPairedPinPads() {
        return new String[0];
    }

    /**
     * Pinpads attached over USB, by device name: none is found.
     */
    public HashMap<String, UsbDevice> getUsbPinPads() {
        return new HashMap<>();
    }

    public void pinPadCheck(IPinPadCheckListener l) throws ConnectionException, ConfigurationException {
        checkInitialised();
        if (CardEaseMobileProperties.fetch().getPinPad() == null)
            throw new ConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoPinPadSelected);
        pinPadChecked = false;
        l.checkCompleted(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.PinPadNotPairedOrConnected);
    }

    public void connectToPinPad(IPinPadConnectionListener l) throws ConfigurationException, ConnectionException {
        checkInitialised();
        if (pinPadConnected)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadAlreadyConnected);
        if (CardEaseMobileProperties.fetch().getPinPad() == null)
            throw new ConnectionException(CardEaseMobileErrorCode.PortCommsConnectionErrorCode.NoPinPadSelected);
        l.connected(false, CardEaseMobileErrorCode.PortCommsConnectionErrorCode.PinPadNotPairedOrConnected);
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
     * TMS configuration is fetched from the CardEase host, which this stand-in cannot reach.
     */
    public void updateFromTms(ITmsUpdateListener l, boolean allowRetry, boolean allowOverride) throws DeviceRootedException, ConfigurationException {
        checkInitialised();
        if (isPinPadCheckRequired())
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.PinPadCheckRequired);
        l.updateFailed(CardEaseMobileErrorCode.TransactionErrorCode.ServerCommunicationError);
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
     * Answers a signature check; none is pending, so the call is refused.
     */
    public void signatureVerification(boolean approved, String pin) throws TransactionException {
        throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.TransactionRequestNotPermitted);
    }

    private static void checkInitialised() throws ConfigurationException {
        if (!initialised)
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.NotInitialised);
    }
}
