// Stand-in for the Core payment SDK class com.elvevo.core.admin.Plugin (SDK not served by any registry).
package com.elvevo.core.admin;

import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of a payment-device driver. The terminal fills the configuration fields before init and
 * forwards the app's requests to the abstract methods; the driver reports back through its
 * TerminalConnector.
 */
public abstract class Plugin {

    /**
     * Where the current transaction stands.
     */
    public enum TransactionState {
        DEFAULT, IN_TRANSACTION, GOING_ONLINE, TRANSACTION_OFFLINE, CANCELLED
    }

    /**
     * Tips configured by the app in place of the server's tip list.
     */
    public static class CustomTips {
        private final List<CoreTip> percentages = new ArrayList<>();
        private final List<CoreTip> amounts = new ArrayList<>();

        public List<CoreTip> getPercentages() {
            return percentages;
        }

        public List<CoreTip> getAmounts() {
            return amounts;
        }
    }

    protected TransactionState transactionState = TransactionState.DEFAULT;
    protected boolean delayedAuth;
    protected BigDecimal delayedAuthInitialAmount;
    protected boolean devicePolling;
    protected BigDecimal pollingInitialAmount;
    protected boolean cardExpirationCheckInOfflineMode = true;
    protected DeviceEnum deviceType;
    protected DeviceConnectionType connectionType;
    protected String portName;
    protected CoreEmvType emvType = CoreEmvType.STANDARD;
    protected boolean enableTips;
    protected int tipPreDefinedAmount;
    protected CoreTransactionInputMethod inputMethod;
    protected ArrayList<CoreTransactionInputMethod> inputMethods = new ArrayList<>();
    protected int reconnectionAttempts = 3;
    protected int reconnectionInterval = 5000;
    protected CustomTips customTips;

    public boolean isPollingEnabled() {
        return devicePolling;
    }

    public boolean isDelayedAuthEnabled() {
        return delayedAuth;
    }

    public BigDecimal getDelayedAuthInitialAmount() {
        return delayedAuthInitialAmount;
    }

    public boolean performCardExpirationCheckInOfflineMode() {
        return cardExpirationCheckInOfflineMode;
    }

    public abstract void init(TerminalConnector terminal);

    public abstract void stop();

    public abstract void loadFirmware(String filePath);

    public abstract void loadConfiguration(String filePath);

    public abstract void loadAsset(String filePath);

    public abstract void loadRKI(String filePath);

    public abstract void terminalWasSetToOffline();

    public abstract boolean enableDelayedAuth(BigDecimal initialAmount, boolean delayedSale);

    public abstract boolean enablePolling(BigDecimal initialAmount, boolean devicePolling, int timeout);

    public abstract boolean enablePolling(BigDecimal initialAmount, boolean devicePolling);

    public abstract ArrayList<CoreTransactionInputMethod> listSupportedInputMethods();

    public abstract void setInputMethod(CoreTransactionInputMethod inputMethod);

    public abstract void selectPort(String port);

    public abstract void submitAmount(CoreSale coreSale, boolean abort);

    public abstract void onRequestCard(CoreSale coreSale);

    public abstract void onSignatureCompleted(CoreSignature signature);

    public abstract void onSelectApplicationCompleted(int position);

    public abstract void onSelectedBluetoothCompleted(int selection);

    public abstract void onSaleRetrieved(CoreSaleResponse response);

    public abstract void onRefundRetrieved(CoreRefundResponse response);

    public abstract void onRequestUnreferencedRefund(CoreUnreferencedRefund refund);

    public abstract void onReversalCompleted(CoreResponse response);

    public abstract void onRequestSecureCard(CoreSecureCard secureCard);

    public abstract void cancelTransaction();

    public abstract void transactionWentOffline();

    public abstract void onErrorPerm();

    public abstract void startAutoConfig();

    public abstract void deviceInfo();
}
