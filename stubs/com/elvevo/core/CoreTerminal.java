// Stand-in for the Core payment SDK class com.elvevo.core.CoreTerminal (SDK not served by any registry).
package com.elvevo.core;

import android.os.Handler;
import android.os.Looper;

import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPILogsListener;
import com.elvevo.core.common.contracts.CoreAPIMessageListener;
import com.elvevo.core.common.contracts.CoreAPIRefundListener;
import com.elvevo.core.common.contracts.CoreAPIReportingListener;
import com.elvevo.core.common.contracts.CoreAPIReversalListener;
import com.elvevo.core.common.contracts.CoreAPISaleListener;
import com.elvevo.core.common.contracts.CoreAPISettingsListener;
import com.elvevo.core.common.contracts.CoreAPIUpdateListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.InputMethod;
import com.elvevo.core.common.enums.LogLevel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The terminal side of the SDK: keeps the registered listeners and the current device plugin, and
 * turns reports into listener callbacks on the main thread. A sale is answered by the card host's
 * rule (sendSaleResponse): one the terminal's own pinpad read, or one a device plugin sends
 * online with the card's track (the stand-in pinpad's encryption: the track in hex); reversals
 * and refunds reach no host and end in an error.
 */
public class CoreTerminal implements TerminalConnector {
    protected final List<CoreAPIDeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPISaleListener> saleListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPIRefundListener> refundListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPIReversalListener> reversalListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPIUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPIMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPISettingsListener> settingsListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPILogsListener> logListeners = new CopyOnWriteArrayList<>();
    protected final List<CoreAPIReportingListener> reportingListeners = new CopyOnWriteArrayList<>();

    protected Plugin plugin;
    protected CoreSettings settings;
    protected LogLevel logLevel = LogLevel.LEVEL_ERROR;
    protected DeviceEnum device = DeviceEnum.NODEVICE;
    protected boolean deviceConnected;
    protected boolean offlineMode;
    protected final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Listener callbacks are delivered on the main thread, after the current call returns.
     */
    protected void post(Runnable r) {
        main.post(r);
    }

    protected void sendError(final CoreError error, final String message) {
        log(error.name() + ": " + message, LogLevel.LEVEL_ERROR);
        post(new Runnable() {
            public void run() {
                for (CoreAPIDeviceListener l : deviceListeners) l.onError(error, message);
            }
        });
    }

    /**
     * True while the terminal has been set to process offline.
     */
    public boolean getOfflineMode() {
        return offlineMode;
    }

    @Override
    public void setPluginCallBack(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LEVEL_FULL passes every line, LEVEL_INFO passes info and errors, LEVEL_ERROR errors only.
     */
    @Override
    public void log(final String message, LogLevel level) {
        boolean pass = logLevel == LogLevel.LEVEL_FULL || level == LogLevel.LEVEL_ERROR
                || (logLevel == LogLevel.LEVEL_INFO && level == LogLevel.LEVEL_INFO);
        if (!pass) return;
        post(new Runnable() {
            public void run() {
                for (CoreAPILogsListener l : logListeners) l.onLogMessage(message);
            }
        });
    }

    @Override
    public CoreSettings getSettings() {
        return settings;
    }

    @Override
    public Currency getCurrency() {
        return settings != null ? settings.getCurrency() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sendDeviceConnected(HashMap<String, Object> info) {
        deviceConnected = true;
        final DeviceEnum d = info.get("device") instanceof DeviceEnum ? (DeviceEnum) info.get("device") : device;
        final HashMap<String, String> deviceInfo = info.get("deviceInfo") instanceof HashMap
                ? (HashMap<String, String>) info.get("deviceInfo") : new HashMap<String, String>();
        device = d;
        post(new Runnable() {
            public void run() {
                for (CoreAPIDeviceListener l : deviceListeners) l.onDeviceConnected(d, deviceInfo);
            }
        });
    }

    @Override
    public void sendDeviceDisconnected(final DeviceEnum d) {
        deviceConnected = false;
        post(new Runnable() {
            public void run() {
                for (CoreAPIDeviceListener l : deviceListeners) l.onDeviceDisconnected(d);
            }
        });
    }

    @Override
    public void sendDeviceError(final CoreDeviceError error) {
        log("device error " + error.name(), LogLevel.LEVEL_ERROR);
        post(new Runnable() {
            public void run() {
                for (CoreAPIDeviceListener l : deviceListeners) l.onDeviceError(error, error.name());
            }
        });
    }

    @Override
    public void sendDeviceInfo(final HashMap<String, String> deviceInfo) {
        post(new Runnable() {
            public void run() {
                for (CoreAPIDeviceListener l : deviceListeners) l.onDeviceInfoReturned(deviceInfo);
            }
        });
    }

    @Override
    public void sendGiftCardData(final HashMap<String, String> data) {
        post(new Runnable() {
            public void run() {
                for (CoreAPISaleListener l : saleListeners) l.onGiftCardDataReturned(data);
            }
        });
    }

    @Override
    public void sendOnRequestAmount(final CoreSale sale) {
        post(new Runnable() {
            public void run() {
                for (CoreAPISaleListener l : saleListeners) l.onRequestSetAmount(sale);
            }
        });
    }

    @Override
    public void sendRefundTransactionFinished(final CoreRefundResponse response) {
        post(new Runnable() {
            public void run() {
                for (CoreAPIRefundListener l : refundListeners) l.onRefundResponse(response);
            }
        });
    }

    /**
     * The plugin read the card and sends the sale online: the host reads the card from its track
     * and answers; without a track the sale fails and the device is told to end it.
     */
    @Override
    public void sendSaleOnline(CoreSale sale) {
        String track = sale instanceof CoreSaleTrack ? ((CoreSaleTrack) sale).getEncryptedTrackData() : null;
        if (track != null && track.length() > 0) {
            sendSaleResponse(sale, stubs.cards.Cards.panOfTrack2(new String(new java.math.BigInteger(track, 16).toByteArray(),
                    java.nio.charset.StandardCharsets.ISO_8859_1)));
            return;
        }
        sendError(CoreError.ERROR_CONNECTION, "payment host not reachable, sale " + sale.getOrderId() + " not authorised");
        if (plugin != null) plugin.onErrorPerm();
    }

    /**
     * The payment host's answer to a sale read from the presented card (stubs.cards.Cards):
     * code "A" with an approval code, or "D"; the device shows the outcome first.
     */
    protected void sendSaleResponse(CoreSale sale, String pan) {
        long cents = sale.getAmount().movePointRight(2).longValue();
        boolean approved = stubs.cards.Cards.approves(cents, pan);
        final CoreSaleResponse r = new CoreSaleResponse();
        r.code = approved ? "A" : "D";
        r.description = approved ? "APPROVAL" : "DECLINED";
        r.uniqueRef = "U" + Math.abs((sale.getOrderId() + pan).hashCode());
        r.approvalCode = approved ? stubs.cards.Cards.authCode(cents, pan, sale.getOrderId()) : "";
        r.currency = settings != null ? settings.getCurrency().name() : "";
        r.cardNumber = stubs.cards.Cards.mask(pan);
        r.cardReferenceNumber = Integer.toHexString(pan.hashCode());
        r.cardType = stubs.cards.Cards.scheme(pan).toUpperCase(Locale.US);
        r.dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
        // The host answers amounts in the currency's minor-unit scale: 31.5 is authorised as 31.50.
        r.authorizedAmount = approved ? sale.getAmount().setScale(settings != null ? getCurrency().getExponent() : 2,
                java.math.RoundingMode.HALF_EVEN) : BigDecimal.ZERO;
        r.cvvResponseCode = new CoreResponse.ResponseCode("M");
        r.setInputMethod(InputMethod.INPUT_METHOD_ICC);
        sendUserMessages(CoreMessage.AUTHORISING);
        sendUserMessages(approved ? CoreMessage.APPROVED : CoreMessage.DECLINED);
        if (plugin != null) plugin.onSaleRetrieved(r);
        post(new Runnable() {
            public void run() {
                for (CoreAPISaleListener l : saleListeners) l.onSaleResponse(r);
            }
        });
    }

    /** The app is asked for the signature, unless the card wants none or the app collects it (MANUAL). */
    @Override
    public void sendSignatureRequired(CoreSale sale) {
        if (plugin != null && (sale.getSignatureCollection() == com.elvevo.core.common.enums.SignatureCollection.MANUAL
                || !stubs.cards.Cards.signature(sale.getAmount().movePointRight(2).longValue()))) {
            plugin.onSignatureCompleted(new CoreSignature());
            return;
        }
        if (sale.getSignature() == null) sale.setSignature(new CoreSignature());
        final CoreSignature signature = sale.getSignature();
        post(new Runnable() {
            public void run() {
                for (CoreAPISaleListener l : saleListeners) l.onSignatureRequired(signature);
            }
        });
    }

    @Override
    public void sendTransactionReversal(CoreReversal reversal) {
        sendError(CoreError.ERROR_CONNECTION, "payment host not reachable, reversal not sent");
    }

    @Override
    public void sendUnreferencedRefundByPlugin(CoreUnreferencedRefund refund) {
        sendError(CoreError.ERROR_CONNECTION, "payment host not reachable, refund of " + refund.getAmount() + " not sent");
        if (plugin != null) plugin.onErrorPerm();
    }

    @Override
    public void sendUserMessages(final CoreMessage message) {
        post(new Runnable() {
            public void run() {
                for (CoreAPIMessageListener l : messageListeners) l.onMessage(message);
            }
        });
    }
}
