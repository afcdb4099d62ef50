// Stand-in for the Core payment SDK class com.elvevo.core.IngenicoHelper (SDK not served by any registry).
package com.elvevo.core;

import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalCategory;
import com.ingenico.rba_sdk.ERROR_ID;
import com.ingenico.rba_sdk.MESSAGE_ID;
import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Commands of the Ingenico plugin to the pinpad (forms, card reads, EMV answers, file loads) and
 * what the pinpad reported about itself. Every command needs the RBA link; while it is down the
 * command is only logged and device queries answer empty. Over the link the configuration turns
 * DUKPT encryption on and reads the unit data, a card read is asked for, and the amount
 * confirmation (keys C yes, D no) and messages are shown as forms; the rest is only logged.
 */
class IngenicoHelper {

    enum IngenicoEncryptionType {
        DUKPT, ONGUARD
    }

    /**
     * Card-source codes of contactless reads (codes chosen by this stand-in).
     */
    enum IngenicoAcctDataOrigin {
        CTLESS_TRACK1("H"), CTLESS_TRACK2("I"), CTLESS_TRACK3("J"), CTLESS_BOTH("K");

        private final String source;

        IngenicoAcctDataOrigin(String source) {
            this.source = source;
        }

        String getSource() {
            return source;
        }
    }

    private final TerminalConnector terminal;
    private final Ingenico plugin;
    private CoreTransactionInputMethod inputMethod;
    private final ArrayList<CoreTransactionInputMethod> supported = new ArrayList<>();
    private boolean offline;
    private boolean confirmAmount = true;
    private boolean refund;
    private String beepVolume;
    private String deviceType = "";
    private String serialNumber = "";
    private String rbaVersion = "";

    IngenicoHelper(TerminalConnector terminal, CoreTransactionInputMethod inputMethod, Ingenico plugin) {
        this.terminal = terminal;
        this.inputMethod = inputMethod;
        this.plugin = plugin;
    }

    private boolean linkUp() {
        return RBA_API.GetConnectionStatus() == RBA_API.ConnectionStatus.CONNECTED;
    }

    /**
     * Sends one pinpad command; false (and a log line) while the link is down.
     */
    private boolean command(String what) {
        boolean up = linkUp();
        terminal.log("Ingenico " + what + (up ? "" : ": pinpad not connected"), up ? LogLevel.LEVEL_INFO : LogLevel.LEVEL_ERROR);
        return up;
    }

    /** A form on the pinpad: its name, prompt and buttons ("key,text"). */
    private void form(String name, String prompt, String... buttons) {
        StringBuilder f = new StringBuilder(name).append((char) 0x1C).append('T').append(prompt);
        for (String b : buttons)
            f.append((char) 0x1C).append('B').append(b);
        RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NAME, f.toString());
        RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
    }

    IngenicoEncryptionType GetEncryptionType() {
        return IngenicoEncryptionType.DUKPT;
    }

    String appendTLV(String tlv, String tag, int length, String value) {
        return tlv + tag + String.format(length < 0x80 ? "%02X" : "81%02X", length) + value;
    }

    void approveTransactionEmv(ArrayList<CoreEmvTag> tags, String code, boolean sale, CoreTransactionInputMethod method) {
        command("approve EMV " + (sale ? "sale" : "refund") + " code " + code + " with " + (tags != null ? tags.size() : 0) + " tags");
    }

    void approveTransactionMsr(CoreSaleResponse response) {
        if (command("approve MSR code " + response.getCode()))
            form("MSG.K3Z", "A".equals(response.getCode()) ? "Approved" : "Declined");
    }

    void declineTransactionEmv(boolean networkDown) {
        command("decline EMV" + (networkDown ? " (network down)" : ""));
    }

    void askForTip() {
        command("ask for tip");
    }

    void doTip(HashMap<Integer, CoreTip> tips) {
        command("tip form with " + tips.size() + " choices");
    }

    void doCustomTip() {
        command("custom tip entry");
    }

    void doQuickChip() {
        command("quick chip");
    }

    void beepOnDemand(String tone, String duration) {
        command("beep " + tone + "/" + duration);
    }

    void setBeepVolume(String volume) {
        beepVolume = volume;
        command("beep volume " + volume);
    }

    void cardReadRequest() {
        if (command("card read")) {
            RBA_API.SetParam(PARAMETER_ID.P23_REQ_PROMPT_INDEX, "Swipe card");
            RBA_API.ProcessMessage(MESSAGE_ID.M23_CARD_READ);
        }
    }

    void pinEntryRequest() {
        command("PIN entry");
    }

    void showMessageForm(String text) {
        if (command("message '" + text + "'"))
            form("MSG.K3Z", text);
    }

    void displayAmountConfirmationForm2(String text) {
        if (command("amount confirmation '" + text + "'"))
            form("AMOUNT.K3Z", text, "C,Yes", "D,No");
    }

    void mainScreen(int delayMs) {
        command("main screen after " + delayMs + " ms");
    }

    void mainScreenAfterCardRemoved(int delayMs) {
        command("main screen after card removal, " + delayMs + " ms");
    }

    void sendRemoveCard(CoreSale sale, Ingenico.TransactionFlow flow) {
        command("remove card (" + flow + ")");
    }

    void setAmount(CoreSale sale, String amount) {
        command("amount " + (sale != null && sale.getAmount() != null ? sale.getAmount().toPlainString() : amount));
    }

    void selectPaymentType(CoreSale sale, String amount) {
        command("payment type selection");
    }

    void setTransactionType(boolean refund) {
        this.refund = refund;
        command("transaction type " + (refund ? "refund" : "sale"));
    }

    void setCurrentDate() {
        command("set date " + new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date()));
    }

    /** DUKPT encryption of card data on (group 91, index 1), then the unit data. */
    void setConfiguration() {
        if (!command("configuration")) return;
        RBA_API.SetParam(PARAMETER_ID.P60_REQ_GROUP_NUM, "91");
        RBA_API.SetParam(PARAMETER_ID.P60_REQ_INDEX_NUM, "1");
        RBA_API.SetParam(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, "1");
        RBA_API.ProcessMessage(MESSAGE_ID.M60_CONFIGURATION_WRITE);
        if (RBA_API.ProcessMessage(MESSAGE_ID.M07_UNIT_DATA) == ERROR_ID.RESULT_SUCCESS) {
            deviceType = RBA_API.GetParam(PARAMETER_ID.P07_RES_MODEL);
            serialNumber = RBA_API.GetParam(PARAMETER_ID.P07_RES_SERIAL);
            rbaVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_APP_VERSION);
        }
    }

    void enableConfirmAmount(boolean enable) {
        confirmAmount = enable;
        command("confirm amount " + enable);
    }

    void setInputMethod(CoreTransactionInputMethod method) {
        inputMethod = method;
    }

    /**
     * Enables the card readers for method on the pinpad; false when the pinpad did not take it.
     */
    boolean setSupportedInputMethods(CoreTransactionInputMethod method, boolean forTransaction, boolean atStart) {
        if (!command("input methods " + method)) return false;
        inputMethod = method;
        if (!supported.contains(method)) supported.add(method);
        return true;
    }

    ArrayList<CoreTransactionInputMethod> getSupportedInputMethods() {
        return new ArrayList<>(supported);
    }

    void setTerminalToOffline(boolean offline) {
        this.offline = offline;
        if (command("idle" + (offline ? ", polling" : "")))
            RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
    }

    void onDemandTransaction(CoreSale sale) {
        cardReadRequest();
    }

    void transactionInitiationOnDemand(CoreSale sale, Ingenico.TransactionFlow flow, CoreUnreferencedRefund refund) {
        command("EMV transaction initiation (" + flow + (refund != null ? ", refund" : "") + ")");
    }

    Ingenico.TransactionFlow setTransactionFlowSettings(CoreSale sale) {
        return sale.getEmvType() == CoreEmvType.QUICK_CHIP ? Ingenico.TransactionFlow.QUICK_CHIP : Ingenico.TransactionFlow.STANDARD;
    }

    boolean isEmvStandardTransaction(CoreSale sale, Ingenico.TransactionFlow flow) {
        return sale instanceof CoreSaleEmv && flow == Ingenico.TransactionFlow.STANDARD
                && sale.getTransactionInputMethod() != CoreTransactionInputMethod.TAP;
    }

    boolean isEmvContactlessTransaction(CoreSale sale, Ingenico.TransactionFlow flow) {
        return sale instanceof CoreSaleEmv && sale.getTransactionInputMethod() == CoreTransactionInputMethod.TAP;
    }

    /**
     * Card presence in the chip reader; the stand-in link has no pinpad, so there is no card.
     */
    boolean iSCardInserted() {
        return false;
    }

    boolean iSCardRemoved() {
        return !iSCardInserted();
    }

    /**
     * The payment host is unreachable from this stand-in.
     */
    boolean checkForInternetConnection() {
        return false;
    }

    /**
     * Value of pinpad variable id (e.g. 000398 masked PAN); the stand-in link returns no data.
     */
    String getVariable_29(String id) {
        command("get variable " + id);
        return "";
    }

    String deviceTypeRequest() {
        return getDeviceType();
    }

    String getDeviceType() {
        return deviceType;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    String getRBAVersion() {
        return rbaVersion;
    }

    TerminalCategory getTerminalType() {
        return null;
    }

    HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> info = new HashMap<>();
        info.put("deviceType", deviceType);
        info.put("serialNumber", serialNumber);
        info.put("rbaVersion", rbaVersion);
        return info;
    }

    void loadFirmware(String path) {
        loadFile(path, "firmware");
    }

    /**
     * Sends the files under path (kind: configuration, assets, rki, firmware) to the pinpad.
     */
    void loadFile(String path, String kind) {
        if (path == null || !new File(path).exists()) {
            terminal.sendDeviceError(CoreDeviceError.CONFIGURATION_FILE_NOT_VALID);
        } else if (!command("load " + kind + " " + path)) {
            terminal.sendDeviceError(CoreDeviceError.DEVICE_CONNECTION_ERROR);
        }
    }

    /**
     * Reconnects the RBA link (attempts tries, intervalMs apart); the stand-in link has no pinpad
     * to come back, so the loss is reported at once.
     */
    void reconnect(int attempts, int intervalMs) {
        if (linkUp()) return;
        terminal.log("Ingenico not reconnected (" + attempts + " attempts, " + intervalMs + " ms apart)", LogLevel.LEVEL_ERROR);
        terminal.sendDeviceError(CoreDeviceError.DEVICE_CONNECTION_ERROR);
    }
}
