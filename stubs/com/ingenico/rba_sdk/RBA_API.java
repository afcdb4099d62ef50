// Stand-in for com.ingenico.rba_sdk.RBA_API (Ingenico RBA SDK, not served by any registry).
package com.ingenico.rba_sdk;

import java.util.EnumMap;
import java.util.Map;

/**
 * The RBA library: one link to one pinpad. No pinpad answers on any interface here, so Connect
 * fails and the link stays DISCONNECTED; settings and handlers given by the app are kept.
 */
public class RBA_API {

    public enum ConnectionStatus {
        CONNECTED, DISCONNECTED
    }

    private static boolean initialized;
    private static ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private static EventHandlerInterface messageCallBack;
    private static ConnectedHandlerInterface connectedHandler;
    private static DisconnectedHandlerInterface disconnectedHandler;
    private static Comm_Timeout timeouts;
    private static final Map<ATTRIBUTE_ID, String> attributes = new EnumMap<>(ATTRIBUTE_ID.class);
    private static final Map<PARAMETER_ID, String> params = new EnumMap<>(PARAMETER_ID.class);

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
     * Opens the link described by settings; no pinpad is found.
     */
    public static ERROR_ID Connect(Comm_Settings settings) {
        if (status == ConnectionStatus.CONNECTED) return ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED;
        return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
    }

    public static ERROR_ID Disconnect() {
        if (status != ConnectionStatus.CONNECTED) return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        status = ConnectionStatus.DISCONNECTED;
        params.clear();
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
