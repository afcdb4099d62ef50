// Stand-in for the Core payment SDK class com.elvevo.core.admin.AndroidTerminal (SDK not served by any registry).
package com.elvevo.core.admin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPILogsListener;
import com.elvevo.core.common.contracts.CoreAPIMessageListener;
import com.elvevo.core.common.contracts.CoreAPIRefundListener;
import com.elvevo.core.common.contracts.CoreAPIReportingListener;
import com.elvevo.core.common.contracts.CoreAPIReversalListener;
import com.elvevo.core.common.contracts.CoreAPISaleListener;
import com.elvevo.core.common.contracts.CoreAPISettingsListener;
import com.elvevo.core.common.contracts.CoreAPIUpdateListener;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The SDK's entry point on Android, with the payment host and one pinpad of each kind behind it.
 * A terminal with an id and secret gets its settings (USD, no tips) once the init call returned;
 * initDevice connects the pinpad (a Bluetooth one without an address is picked from the pinpads
 * paired with the phone, and one at an address that isn't paired fails to connect); a sale reads the card of stubs.cards.Cards, asks for a signature where the card
 * wants one, and is answered by the host's rule. An Ingenico pinpad on USB is driven by the
 * device plugin the app ships (com.elvevo.core.IngenicoAndroid), which the terminal loads with
 * the device's config and hands the sale, the signature and a cancel. Answers come on the main
 * thread.
 */
public class AndroidTerminal extends CoreTerminal {
    private static final String SDK_VERSION = "0.0-standin";
    /** How long a Bluetooth link tries a pinpad that doesn't answer. */
    private static final long LINK_TIMEOUT_MS = 1000;
    /** The pinpads the last Bluetooth scan found. */
    private final ArrayList<Object> found = new ArrayList<>();
    private static AndroidTerminal instance;

    private Context context;
    private CoreMode mode = CoreMode.LIVE;
    /** The device waiting for a Bluetooth selection, and the sale waiting for its signature. */
    private DeviceEnum selecting;
    private CoreSale signing;

    public static synchronized AndroidTerminal getInstance() {
        if (instance == null) instance = new AndroidTerminal();
        return instance;
    }

    /**
     * Drops any device and settings of an earlier session; registered listeners stay.
     */
    public void initialize() {
        if (plugin != null) plugin.stop();
        plugin = null;
        settings = null;
        device = DeviceEnum.NODEVICE;
        deviceConnected = false;
        offlineMode = false;
    }

    public void setMode(CoreMode mode) {
        this.mode = mode;
    }

    public void setLogLevel(LogLevel level) {
        if (mode == CoreMode.LIVE && level == LogLevel.LEVEL_FULL) {
            sendUserMessages(CoreMessage.LEVEL_FULL_NOT_SUPPORTED_IN_LIVE_MODE);
            return;
        }
        this.logLevel = level;
    }

    public void initWithConfiguration(Context context, String terminalId, String secret) {
        initWithConfiguration(context, terminalId, secret, null);
    }

    /**
     * Checks the credentials, then fetches the terminal settings from the host at baseUrl (the
     * SDK's own host when null); they arrive after this call returns.
     */
    public void initWithConfiguration(Context context, String terminalId, String secret, String baseUrl) {
        this.context = context;
        settings = null;
        if (terminalId == null || terminalId.length() == 0) {
            sendError(CoreError.INCORRECT_SETTINGS_TERMINAL, "terminal id missing");
        } else if (secret == null || secret.length() == 0) {
            sendError(CoreError.INCORRECT_SETTINGS_SECRET, "terminal secret missing");
        } else {
            final CoreSettings s = new CoreSettings(Currency.USD);
            settings = s;
            log("settings of terminal " + terminalId + " retrieved (" + mode.name() + ")", LogLevel.LEVEL_INFO);
            post(new Runnable() {
                public void run() {
                    for (CoreAPISettingsListener l : settingsListeners) l.onSettingsRetrieved(s);
                }
            });
        }
    }

    public void registerCoreAPIDeviceListener(CoreAPIDeviceListener l) { deviceListeners.add(l); }

    public void unRegisterCoreAPIDeviceListener(CoreAPIDeviceListener l) { deviceListeners.remove(l); }

    public void registerCoreAPISaleListener(CoreAPISaleListener l) { saleListeners.add(l); }

    public void unRegisterCoreAPISaleListener(CoreAPISaleListener l) { saleListeners.remove(l); }

    public void registerCoreAPIRefundListener(CoreAPIRefundListener l) { refundListeners.add(l); }

    public void unRegisterCoreAPIRefundListener(CoreAPIRefundListener l) { refundListeners.remove(l); }

    public void registerCoreAPIReversalListener(CoreAPIReversalListener l) { reversalListeners.add(l); }

    public void unRegisterCoreAPIReversalListener(CoreAPIReversalListener l) { reversalListeners.remove(l); }

    public void registerCoreAPIUpdateListener(CoreAPIUpdateListener l) { updateListeners.add(l); }

    public void unRegisterCoreAPIUpdateListener(CoreAPIUpdateListener l) { updateListeners.remove(l); }

    public void registerCoreAPIMessageListener(CoreAPIMessageListener l) { messageListeners.add(l); }

    public void unRegisterCoreAPIMessageListener(CoreAPIMessageListener l) { messageListeners.remove(l); }

    public void registerCoreAPISettingsListener(CoreAPISettingsListener l) { settingsListeners.add(l); }

    public void registerLogListener(CoreAPILogsListener l) { logListeners.add(l); }

    public void registerCoreAPIReportingListener(CoreAPIReportingListener l) { reportingListeners.add(l); }

    /**
     * Device names the SDK knows, with their DeviceEnum names.
     */
    public LinkedHashMap<String, String> listSupportedDevices() {
        LinkedHashMap<String, String> devices = new LinkedHashMap<>();
        devices.put("Bluepad", DeviceEnum.BLUEPAD.name());
        devices.put("BBPosDevice", DeviceEnum.BBPOSDEVICE.name());
        devices.put("Ingenico", DeviceEnum.INGENICO.name());
        devices.put("Idtech", DeviceEnum.IDTECH.name());
        return devices;
    }

    public void initDevice(DeviceEnum d, DeviceConnectionType type, String address) {
        initDevice(d, type, address, null);
    }

    /**
     * Connects the pinpad of kind d; a Bluetooth one without an address is found by a scan and
     * offered for selection first. Config keys (emvType, enableTips...) are the device's own.
     */
    public void initDevice(DeviceEnum d, DeviceConnectionType type, String address, HashMap<String, Object> config) {
        deviceConnected = false;
        signing = null;
        if (d == null || d == DeviceEnum.NODEVICE) {
            device = DeviceEnum.NODEVICE;
            sendError(CoreError.DEVICE_CANNOT_BE_NULL, "no device given");
            return;
        }
        device = d;
        if (plugin != null) plugin.stop();
        plugin = null;
        if (d == DeviceEnum.INGENICO && type != DeviceConnectionType.BLUETOOTH) {
            Plugin p = new com.elvevo.core.IngenicoAndroid(context);
            p.deviceType = d;
            p.connectionType = type;
            if (config != null) {
                if (config.get("emvType") instanceof CoreEmvType) p.emvType = (CoreEmvType) config.get("emvType");
                if (config.get("enableTips") instanceof Boolean) p.enableTips = (Boolean) config.get("enableTips");
                if (config.get("tipPreDefinedAmount") instanceof Integer) p.tipPreDefinedAmount = (Integer) config.get("tipPreDefinedAmount");
                if (config.get("inputMethod") instanceof CoreTransactionInputMethod) p.inputMethod = (CoreTransactionInputMethod) config.get("inputMethod");
            }
            p.init(this);
            return;
        }
        if (type == DeviceConnectionType.BLUETOOTH && (address == null || address.length() == 0)) {
            selecting = d;
            // The scan finds the pinpads paired with the phone.
            found.clear();
            found.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            sendUserMessages(CoreMessage.SCAN_STARTED);
            final ArrayList<Object> list = new ArrayList<>(found);
            post(new Runnable() {
                public void run() {
                    for (CoreAPIDeviceListener l : deviceListeners) l.onSelectBTDevice(list);
                }
            });
            return;
        }
        if (type == DeviceConnectionType.BLUETOOTH && !paired(address)) {
            // A pinpad that is off or out of range (the scan would not find it) never answers:
            // the link gives up after a while.
            main.postDelayed(new Runnable() {
                public void run() {
                    for (CoreAPIDeviceListener l : deviceListeners) l.onDeviceConnectionError();
                }
            }, LINK_TIMEOUT_MS);
            return;
        }
        connected(d, type == DeviceConnectionType.BLUETOOTH ? address : null);
    }

    private static boolean paired(String address) {
        for (BluetoothDevice b : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
            if (b.getAddress().equalsIgnoreCase(address)) return true;
        return false;
    }

    /** The pinpad answers: its details go to the listeners; a plugin loaded before stops, the terminal drives this one. */
    private void connected(DeviceEnum d, String address) {
        if (plugin != null) plugin.stop();
        plugin = null;
        HashMap<String, String> deviceInfo = new HashMap<>();
        if (address != null)
            deviceInfo.put("bluetoothAddress", address);
        deviceInfo.put("deviceType", d == DeviceEnum.INGENICO ? "iPP350" : d.name());
        deviceInfo.put("serialNumber", String.format("%08d", Math.abs((d.name() + address).hashCode()) % 100000000));
        deviceInfo.put("rbaVersion", "23.0.2");
        for (String flag : new String[] { "emvEnabled", "slot4KeyPresent", "prompt300Valid", "dukptEncryptionEnabled", "tapEnabled" })
            deviceInfo.put(flag, "true");
        HashMap<String, Object> info = new HashMap<>();
        info.put("device", d);
        info.put("deviceInfo", deviceInfo);
        sendDeviceConnected(info);
    }

    public DeviceEnum getDevice() {
        return device;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public boolean isDelayedAuthEnabled() {
        return false;
    }

    /**
     * True when a connected device can take the request; otherwise DEVICE_NOT_CONNECTED is sent.
     */
    private boolean deviceReady(String request) {
        if (deviceConnected) return true;
        sendError(CoreError.DEVICE_NOT_CONNECTED, request + ": no payment device connected");
        return false;
    }

    /**
     * The pinpad reads the card; a card that wants a signature waits for submitSignature unless
     * the sale's signature collection is MANUAL (below the app's no-signature amount).
     */
    public void processSale(CoreSale sale) {
        if (sale == null || sale.getAmount() == null) {
            sendError(CoreError.ERROR_INVALID_ARGUMENT, "sale missing");
        } else if (settings == null) {
            sendError(CoreError.SETTINGS_MISSING, "terminal settings not retrieved from the payment host");
        } else if (deviceReady("processSale")) {
            sendUserMessages(CoreMessage.PRESENT_CARD);
            if (plugin != null) {
                plugin.onRequestCard(sale);
                return;
            }
            sendUserMessages(CoreMessage.CARD_DETECTED);
            if (stubs.cards.Cards.signature(sale.getAmount().movePointRight(2).longValue())
                    && sale.getSignatureCollection() != SignatureCollection.MANUAL) {
                signing = sale;
                sendSignatureRequired(sale);
            } else {
                sendSaleResponse(sale, stubs.cards.Cards.card());
            }
        }
    }

    public void cancelTransaction() {
        if (deviceReady("cancelTransaction")) {
            signing = null;
            if (plugin != null) plugin.cancelTransaction();
            sendUserMessages(CoreMessage.TRANSACTION_CANCELLED_BY_USER);
        }
    }

    /** The amount of a sale started without one; the card is then read as in processSale. */
    public void submitAmount(CoreSale sale, boolean abort) {
        if (deviceReady("submitAmount") && !abort) processSale(sale);
    }

    public void submitApplication(int position) {
        deviceReady("submitApplication");
    }

    /** The signature of the sale waiting for one: the sale goes to the host. */
    public void submitSignature(CoreSignature signature) {
        CoreSale sale = signing;
        signing = null;
        if (plugin != null) {
            if (deviceReady("submitSignature")) plugin.onSignatureCompleted(signature);
        } else if (sale == null) sendError(CoreError.ERROR_SIGNATURE_NULL, "submitSignature: no sale waits for a signature");
        else if (deviceReady("submitSignature")) sendSaleResponse(sale, stubs.cards.Cards.card());
    }

    /** The pinpad picked from the scan (-1: none) is connected. */
    public void selectBTDevice(int selection) {
        DeviceEnum d = selecting;
        selecting = null;
        if (d == null) sendError(CoreError.DEVICE_NOT_CONNECTED, "selectBTDevice: no device search running");
        else if (selection >= 0 && selection < found.size()) connected(d, ((BluetoothDevice) found.get(selection)).getAddress());
        else sendUserMessages(CoreMessage.SCAN_STOPPED);
    }

    /** Firmware, configuration, assets and keys: the stand-in pinpad has them all. */
    public void loadFirmware() {
        deviceReady("loadFirmware");
    }

    public void loadConfiguration() {
        deviceReady("loadConfiguration");
    }

    public void loadAsset() {
        deviceReady("loadAsset");
    }

    public void loadRKI() {
        deviceReady("loadRKI");
    }
}
