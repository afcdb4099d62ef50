// Stand-in for com.ingenico.rba_sdk.RBA_API (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ingenico.rbasdk_android_adapter.RBASDKAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The RBA library: one link to one pinpad. Over USB CDC (interface 6) it opens the Ingenico pinpad
 * (vendor 0x0B00) the user let the app use, and speaks RBA frames (STX "NN." data ETX LRC, each
 * acknowledged) with it: ProcessMessage sends the message of the parameters set, waits for the
 * pinpad's answer to a query (unit data, configuration) and hands the pinpad's own messages (card
 * read, form entry, numeric input) to the message callback, their fields as parameters. No
 * pinpad answers on the other interfaces.
 */
public class RBA_API {

    public enum ConnectionStatus {
        CONNECTED, DISCONNECTED
    }

    private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06;
    private static final char FS = 0x1C, GS = 0x1D;
    private static boolean initialized;
    private static ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private static EventHandlerInterface messageCallBack;
    private static ConnectedHandlerInterface connectedHandler;
    private static DisconnectedHandlerInterface disconnectedHandler;
    private static Comm_Timeout timeouts;
    private static final Map<ATTRIBUTE_ID, String> attributes = new EnumMap<>(ATTRIBUTE_ID.class);
    private static final Map<PARAMETER_ID, String> params = new EnumMap<>(PARAMETER_ID.class);
    private static UsbDeviceConnection usb;
    private static UsbEndpoint in, out;
    /** Answers to queries, for ProcessMessage to wait on. */
    private static final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

    public static ERROR_ID Initialize() {
        initialized = true;
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static String GetVersion() {
        return "RBA SDK stand-in";
    }

    public static ERROR_ID SetMessageCallBack(EventHandlerInterface handler) {
        messageCallBack = handler;
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static void SetNotifyRbaConnected(ConnectedHandlerInterface handler) {
        connectedHandler = handler;
    }

    public static void SetNotifyRbaDisconnected(DisconnectedHandlerInterface handler) {
        disconnectedHandler = handler;
    }

    public static ERROR_ID SetCommTimeouts(Comm_Timeout timeout) {
        timeouts = timeout;
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static ERROR_ID SetAttribute(ATTRIBUTE_ID id, String value) {
        attributes.put(id, value);
        return ERROR_ID.RESULT_SUCCESS;
    }

    /**
     * Opens the link described by settings: the USB pinpad's data interface and its bulk
     * endpoints; the connected handler is told on a thread of its own.
     */
    public static synchronized ERROR_ID Connect(Comm_Settings settings) {
        if (status == ConnectionStatus.CONNECTED) return ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED;
        Context context = RBASDKAdapter.context();
        if (settings.Interface_id != 6 || context == null) return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() != 0x0B00 || !manager.hasPermission(d)) continue;
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface data = d.getInterface(i);
                if (data.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
                for (int e = 0; e < data.getEndpointCount(); e++)
                    if (data.getEndpoint(e).getDirection() == UsbConstants.USB_DIR_IN) in = data.getEndpoint(e);
                    else out = data.getEndpoint(e);
                usb = manager.openDevice(d);
                if (usb == null || !usb.claimInterface(data, true)) return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
                status = ConnectionStatus.CONNECTED;
                answers.clear();
                Thread link = new Thread(RBA_API::read, "RBA link");
                link.setDaemon(true);
                link.start();
                return ERROR_ID.RESULT_SUCCESS;
            }
        }
        return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
    }

    /** The link's thread: tells the connected handler, then takes the pinpad's frames until the link closes. */
    private static void read() {
        if (connectedHandler != null) new Thread(connectedHandler::ConnectedCallBack, "RBA connected").start();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        boolean inFrame = false, wantLrc = false;
        UsbDeviceConnection link = usb;
        while (status == ConnectionStatus.CONNECTED && link == usb) {
            int n = link.bulkTransfer(in, buf, buf.length, 200);
            for (int i = 0; i < n; i++) {
                if (wantLrc) {
                    wantLrc = inFrame = false;
                    byte[] f = frame.toByteArray();
                    write(new byte[] { ACK });
                    received(new String(f, 0, f.length - 1, StandardCharsets.ISO_8859_1));
                } else if (inFrame) {
                    frame.write(buf[i]);
                    wantLrc = buf[i] == ETX;
                } else if (buf[i] == STX) {
                    inFrame = true;
                    frame.reset();
                }
            }
        }
    }

    /** One message of the pinpad ("NN.data"): a query's answer, or one of its own for the callback. */
    private static void received(String msg) {
        String data = msg.substring(3);
        MESSAGE_ID id = null;
        switch (msg.substring(0, 3)) {
            case "07.":
            case "60.":
            case "61.":
                answers.add(msg);
                return;
            case "21.":
                params.put(PARAMETER_ID.P21_RES_INPUT_DATA, data.substring(1));
                id = MESSAGE_ID.M21_NUMERIC_INPUT;
                break;
            case "23.": // exit code, card source, then the tracks
                params.put(PARAMETER_ID.P23_RES_CARD_SOURCE, data.substring(1, 2));
                params.put(PARAMETER_ID.P23_RES_TRACK2, data.indexOf(FS) < 0 ? "" : data.substring(data.indexOf(FS) + 1));
                id = MESSAGE_ID.M23_CARD_READ;
                break;
            case "24.":
                params.put(PARAMETER_ID.P24_RES_KEYID, data.substring(1));
                id = MESSAGE_ID.M24_FORM_ENTRY;
                break;
            default:
                return;
        }
        if (messageCallBack != null) messageCallBack.PinPadMessageCallBack(id);
    }

    private static synchronized void write(byte[] b) {
        if (usb != null) usb.bulkTransfer(out, b, b.length, 1000);
    }

    /**
     * Sends the message id with the request parameters set; the answer to a query (unit data,
     * configuration) is waited for, and its fields become the response parameters.
     */
    public static ERROR_ID ProcessMessage(MESSAGE_ID id) {
        if (status != ConnectionStatus.CONNECTED) return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        String msg;
        switch (id) {
            case M07_UNIT_DATA:
                msg = "07.";
                break;
            case M60_CONFIGURATION_WRITE:
                msg = "60." + GetParam(PARAMETER_ID.P60_REQ_GROUP_NUM) + GS + GetParam(PARAMETER_ID.P60_REQ_INDEX_NUM) + GS
                        + GetParam(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM);
                break;
            case M00_OFFLINE:
                msg = "00.0000";
                break;
            case M23_CARD_READ:
                msg = "23." + GetParam(PARAMETER_ID.P23_REQ_PROMPT_INDEX);
                break;
            default: // a form: its name, its prompt and buttons (FS separated)
                msg = "24." + GetParam(PARAMETER_ID.P24_REQ_FORM_NAME);
                break;
        }
        byte[] m = (msg + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
        byte lrc = 0;
        for (byte b : m) lrc ^= b;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(STX);
        f.write(m, 0, m.length);
        f.write(lrc);
        write(f.toByteArray());
        if (id == MESSAGE_ID.M07_UNIT_DATA) {
            String a = null;
            try {
                do a = answers.poll(3, TimeUnit.SECONDS); while (a != null && !a.startsWith(msg));
            } catch (InterruptedException ignored) {
            }
            if (a == null) return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
            String[] fields = a.substring(3).split(String.valueOf(FS), -1);
            params.put(PARAMETER_ID.P07_RES_MODEL, fields.length > 1 ? fields[1] : "");
            params.put(PARAMETER_ID.P07_RES_SERIAL, fields.length > 2 ? fields[2] : "");
            params.put(PARAMETER_ID.P07_RES_APP_VERSION, fields[fields.length - 1]);
        }
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static ERROR_ID SetParam(PARAMETER_ID id, String value) {
        params.put(id, value);
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static synchronized ERROR_ID Disconnect() {
        if (status != ConnectionStatus.CONNECTED) return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        status = ConnectionStatus.DISCONNECTED;
        params.clear();
        if (usb != null) usb.close();
        usb = null;
        if (disconnectedHandler != null) disconnectedHandler.DisconnectedCallBack();
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static ConnectionStatus GetConnectionStatus() {
        return status;
    }

    /**
     * Value of a parameter of the last pinpad message; empty when the pinpad sent none.
     */
    public static String GetParam(PARAMETER_ID id) {
        String v = params.get(id);
        return v != null ? v : "";
    }

    public static ERROR_ID ResetParam(PARAMETER_ID id) {
        if (id == PARAMETER_ID.P_ALL_PARAMS) params.clear();
        else params.remove(id);
        return ERROR_ID.RESULT_SUCCESS;
    }
}
