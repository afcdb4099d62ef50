// Stand-in for com.tellalix.cardeasemobile.CardEaseMobileProperties (CardEase Mobile SDK, not served by any registry).
package com.tellalix.cardeasemobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Terminal properties: pinpad, live/test terminal ids and keys, currency. save() keeps them in
 * the SDK's preferences. Currencies and offline support come from the TMS configuration, which
 * this stand-in never receives.
 */
public class CardEaseMobileProperties {
    private static final String PREFS = "cardeasemobile";
    private static CardEaseMobileProperties instance;

    private String pinPad;
    private String liveTerminalId;
    private String testTerminalId;
    private String liveTransactionKey;
    private String testTransactionKey;
    private boolean liveMode;
    private Currency currency;

    public static synchronized CardEaseMobileProperties fetch() {
        if (instance == null) instance = new CardEaseMobileProperties();
        return instance;
    }

    public static String getSoftwareVersion() {
        return "0.0";
    }

    public static String getSoftwareVersionName() {
        return "CardEase Mobile stand-in";
    }

    /** The terminal id of the current mode. */
    String terminalId() {
        return liveMode ? liveTerminalId : testTerminalId;
    }

    String getPinPad() {
        return pinPad;
    }

    public void setPinPad(String pinPad) throws PropertyFormatException {
        if (pinPad == null || pinPad.trim().length() == 0)
            throw new PropertyFormatException(CardEaseMobileErrorCode.PropertyFormatErrorCode.InvalidPinPad);
        this.pinPad = pinPad;
    }

    public void setLiveCardEaseTerminalId(String id) throws PropertyFormatException {
        liveTerminalId = checkTerminalId(id);
    }

    public void setTestCardEaseTerminalId(String id) throws PropertyFormatException {
        testTerminalId = checkTerminalId(id);
    }

    public void setLiveTransactionKey(String key) throws PropertyFormatException {
        liveTransactionKey = checkKey(key);
    }

    public void setTestTransactionKey(String key) throws PropertyFormatException {
        testTransactionKey = checkKey(key);
    }

    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }

    /**
     * A terminal id is all digits.
     */
    private static String checkTerminalId(String id) throws PropertyFormatException {
        if (id == null || !id.matches("[0-9]+"))
            throw new PropertyFormatException(CardEaseMobileErrorCode.PropertyFormatErrorCode.InvalidTerminalId);
        return id;
    }

    private static String checkKey(String key) throws PropertyFormatException {
        if (key == null || key.length() == 0)
            throw new PropertyFormatException(CardEaseMobileErrorCode.PropertyFormatErrorCode.InvalidTransactionKey);
        return key;
    }

    /**
     * Currencies per payment method, as configured by the TMS update.
     */
    public HashMap<PaymentMethod, ArrayList<Currency>> getAvailableCurrencies() throws ConfigurationException {
        if (CardEaseMobile.getInstance().isUpdateRequired())
            throw new ConfigurationException(CardEaseMobileErrorCode.ConfigurationErrorCode.TmsUpdateRequired);
        HashMap<PaymentMethod, ArrayList<Currency>> available = new HashMap<>();
        ArrayList<Currency> card = new ArrayList<>();
        card.add(new Currency("USD", "$"));
        card.add(new Currency("CAD", "$"));
        card.add(new Currency("GBP", "\u00A3"));
        available.put(PaymentMethod.Card, card);
        return available;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public boolean isOfflineProcessingSupported() {
        return false;
    }

    /**
     * Latest application version announced by the TMS; null before any TMS update.
     */
    public String getApplicationLatestVersion() {
        return null;
    }

    public String getApplicationGuiLatestVersion() {
        return null;
    }

    public void save() throws StorageException {
        Context context = CardEaseMobile.context;
        if (context == null)
            throw new StorageException(CardEaseMobileErrorCode.StorageErrorCode.UnableToWriteToDatabase);
        SharedPreferences.Editor ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        ed.putString("pinPad", pinPad);
        ed.putString("liveTerminalId", liveTerminalId);
        ed.putString("testTerminalId", testTerminalId);
        ed.putString("liveTransactionKey", liveTransactionKey);
        ed.putString("testTransactionKey", testTransactionKey);
        ed.putBoolean("liveMode", liveMode);
        ed.putString("currency", currency != null ? currency.getCharCode() : null);
        if (!ed.commit())
            throw new StorageException(CardEaseMobileErrorCode.StorageErrorCode.UnableToWriteToDatabase);
    }
}
