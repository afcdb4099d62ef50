// Stand-in for the Core payment SDK class com.elvevo.core.admin.AndroidTerminal (SDK not served by any registry).
package com.elvevo.core.admin;

import android.content.Context;

import com.elvevo.core.CoreSale;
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
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The SDK's entry point on Android. Terminal settings would come from the payment host; this
 * stand-in reaches no host, so initWithConfiguration reports a connection error and sales fail
 * with SETTINGS_MISSING. An Ingenico device is driven by the app's own plugin class, when present;
 * other devices have no driver here and report DEVICE_NOT_CONNECTED.
 */
public class AndroidTerminal extends CoreTerminal {
    private static final String SDK_VERSION = "0.0-standin";
    private static final String INGENICO_PLUGIN = "com.elvevo.core.IngenicoAndroid";
    private static AndroidTerminal instance;

    private Context context;
    private CoreMode mode = CoreMode.LIVE;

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
     * Checks the credentials, then tries to fetch the terminal settings from the host at baseUrl
     * (the SDK's own host when null); no host answers, so ERROR_CONNECTION is reported.
     */
    public void initWithConfiguration(Context context, String terminalId, String secret, String baseUrl) {
        this.context = context;
        settings = null;
        if (terminalId == null || terminalId.length() == 0) {
            sendError(CoreError.INCORRECT_SETTINGS_TERMINAL, "terminal id missing");
        } else if (secret == null || secret.length() == 0) {
            sendError(CoreError.INCORRECT_SETTINGS_SECRET, "terminal secret missing");
        } else {
            sendError(CoreError.ERROR_CONNECTION, "settings of terminal " + terminalId + " not retrieved: no payment host reachable"
                    + (baseUrl != null ? " at " + baseUrl : "") + " (" + mode.name() + ")");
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
     * Starts the driver of the device. Config keys: emvType, enableTips, tipPreDefinedAmount,
     * inputMethod.
     */
    public void initDevice(DeviceEnum d, DeviceConnectionType type, String address, HashMap<String, Object> config) {
        if (plugin != null) plugin.stop();
        plugin = null;
        deviceConnected = false;
        if (d == null || d == DeviceEnum.NODEVICE) {
            device = DeviceEnum.NODEVICE;
            sendError(CoreError.DEVICE_CANNOT_BE_NULL, "no device given");
            return;
        }
        device = d;
        Plugin p = d == DeviceEnum.INGENICO ? loadPlugin(INGENICO_PLUGIN) : null;
        if (p == null) {
            log("no driver answers for " + d.name() + " over " + type, LogLevel.LEVEL_ERROR);
            sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
            return;
        }
        p.deviceType = d;
        p.connectionType = type;
        p.portName = address;
        if (config != null) {
            if (config.get("emvType") instanceof CoreEmvType) p.emvType = (CoreEmvType) config.get("emvType");
            if (config.get("enableTips") instanceof Boolean) p.enableTips = (Boolean) config.get("enableTips");
            if (config.get("tipPreDefinedAmount") instanceof Integer) p.tipPreDefinedAmount = (Integer) config.get("tipPreDefinedAmount");
            if (config.get("inputMethod") instanceof CoreTransactionInputMethod) p.inputMethod = (CoreTransactionInputMethod) config.get("inputMethod");
        }
        plugin = p;
        p.init(this);
    }

    private Plugin loadPlugin(String className) {
        if (context == null) return null;
        try {
            return (Plugin) Class.forName(className).getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            log("device plugin " + className + " not available: " + e, LogLevel.LEVEL_ERROR);
            return null;
        }
    }

    public DeviceEnum getDevice() {
        return device;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public boolean isDelayedAuthEnabled() {
        return plugin != null && plugin.isDelayedAuthEnabled();
    }

    /**
     * True when a connected device can take the request; otherwise DEVICE_NOT_CONNECTED is sent.
     */
    private boolean deviceReady(String request) {
        if (plugin != null && deviceConnected) return true;
        sendError(CoreError.DEVICE_NOT_CONNECTED, request + ": no payment device connected");
        return false;
    }

    public void processSale(CoreSale sale) {
        if (sale == null) {
            sendError(CoreError.ERROR_INVALID_ARGUMENT, "sale missing");
        } else if (settings == null) {
            sendError(CoreError.SETTINGS_MISSING, "terminal settings not retrieved from the payment host");
        } else if (deviceReady("processSale")) {
            plugin.onRequestCard(sale);
        }
    }

    public void cancelTransaction() {
        if (deviceReady("cancelTransaction")) plugin.cancelTransaction();
    }

    public void submitAmount(CoreSale sale, boolean abort) {
        if (deviceReady("submitAmount")) plugin.submitAmount(sale, abort);
    }

    public void submitApplication(int position) {
        if (deviceReady("submitApplication")) plugin.onSelectApplicationCompleted(position);
    }

    public void submitSignature(CoreSignature signature) {
        if (deviceReady("submitSignature")) plugin.onSignatureCompleted(signature);
    }

    public void selectBTDevice(int selection) {
        if (plugin != null) plugin.onSelectedBluetoothCompleted(selection);
        else sendError(CoreError.DEVICE_NOT_CONNECTED, "selectBTDevice: no device search running");
    }

    public void loadFirmware() {
        if (deviceReady("loadFirmware")) plugin.loadFirmware(null);
    }

    public void loadConfiguration() {
        if (deviceReady("loadConfiguration")) plugin.loadConfiguration(null);
    }

    public void loadAsset() {
        if (deviceReady("loadAsset")) plugin.loadAsset(null);
    }

    public void loadRKI() {
        if (deviceReady("loadRKI")) plugin.loadRKI(null);
    }
}
