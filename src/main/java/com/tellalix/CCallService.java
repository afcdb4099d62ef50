package com.tellalix;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.tellalix.cardeasemobile.CardEaseMobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import mkc.drivelinq.comm.pdnpackets.CommsDebug;

/**
 * PayDirect service bound by CCall. It keeps the pinpad's display text, logs the answers given to
 * commands and reports the CardEase pinpad link to its clients. Clients talk through the
 * Messenger returned by onBind; replies go to the replyTo of MSG_REGISTER_CLIENT, with the codes
 * CCall.PayDirectHandler reads (5 list, 6 state, 7 comm log).
 */
public class CCallService extends Service {

    private static final String LOGGER_STR = "CCallService";

    // Requests from clients
    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT = 2;
    private static final int MSG_CONFIGURE = 8;
    private static final int MSG_STOP = 9;
    private static final int MSG_RESPONSE = 11;
    private static final int MSG_DISPLAY = 12;

    // Replies to clients
    private static final int MSG_LIST = 5;
    private static final int MSG_STATE = 6;
    private static final int MSG_COMMLOG = 7;

    // Link states carried in arg1 of MSG_STATE, the values of CCall.STATE_DISCONNECTED and
    // CCall.STATE_CONNECTED
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * Lines of the pinpad display; display() writes into them.
     */
    private static final int DISPLAY_LINES = 4;
    /**
     * display option that clears the whole display before writing.
     */
    private static final int DISPLAY_CLEAR = 1;

    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final String[] mDisplay = new String[DISPLAY_LINES];
    private boolean mConfigured = false;

    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public void onCreate() {
        super.onCreate();
        Arrays.fill(mDisplay, "");
        Log.i(LOGGER_STR, "created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mClients.clear();
        mConfigured = false;
        return false;
    }

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // A client without replyTo can still send requests; it just gets no replies.
                    if (msg.replyTo != null && !mClients.contains(msg.replyTo)) {
                        mClients.add(msg.replyTo);
                        if (mConfigured)
                            sendState(msg.replyTo);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_CONFIGURE:
                    configure();
                    break;
                case MSG_STOP:
                    stopSession();
                    break;
                case MSG_RESPONSE:
                    response(msg.arg1, msg.obj);
                    break;
                case MSG_DISPLAY:
                    display(msg.arg1, msg.arg2, msg.obj != null ? msg.obj.toString() : "");
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Lists the pinpads the SDK can reach (paired Bluetooth ones, then USB ones) and reports the
     * link state.
     */
    private void configure() {
        mConfigured = true;
        CardEaseMobile cem = CardEaseMobile.getInstance();
        ArrayList<String> pinpads = new ArrayList<>();
        Collections.addAll(pinpads, cem.getPairedPinPads());
        pinpads.addAll(cem.getUsbPinPads().keySet());
        Log.i(LOGGER_STR, "configure: " + pinpads.size() + " pinpad(s)");
        sendToClients(Message.obtain(null, MSG_LIST, pinpads.size(), 0, pinpads));
        for (int i = mClients.size() - 1; i >= 0; i--)
            sendState(mClients.get(i));
    }

    /**
     * Ends the session: the display is blanked and clients are told the pinpad is disconnected.
     */
    private void stopSession() {
        Arrays.fill(mDisplay, "");
        mConfigured = false;
        sendToClients(Message.obtain(null, MSG_STATE, STATE_DISCONNECTED, 0, "stopped"));
    }

    /**
     * Records the answer to a command; referenceId is the transaction the command belongs to.
     */
    private void response(int commandId, Object referenceId) {
        String line = "Response to command " + commandId + " ref:" + referenceId;
        Log.i(LOGGER_STR, line);
        CommsDebug cd = new CommsDebug();
        cd.state = "RESPONSE";
        cd.sDebug = line;
        sendToClients(Message.obtain(null, MSG_COMMLOG, cd));
    }

    /**
     * Writes text from the given display line (1-based) down, one line per '\n'; text past the
     * last line is dropped. Option DISPLAY_CLEAR blanks the display first. Clients get the whole
     * display as a comm log entry.
     */
    private void display(int option, int line, String text) {
        if (option == DISPLAY_CLEAR)
            Arrays.fill(mDisplay, "");
        int row = Math.max(line, 1) - 1;
        for (String part : text.split("\n", -1)) {
            if (row >= DISPLAY_LINES)
                break;
            mDisplay[row++] = part;
        }
        CommsDebug cd = new CommsDebug();
        cd.state = "DISPLAY";
        cd.alDebug = new ArrayList<>(Arrays.asList(mDisplay));
        sendToClients(Message.obtain(null, MSG_COMMLOG, cd));
    }

    private void sendState(Messenger client) {
        CardEaseMobile cem = CardEaseMobile.getInstance();
        boolean connected = CardEaseMobile.isInitialised() && cem.isPinPadConnected();
        Message m = Message.obtain(null, MSG_STATE,
                connected ? STATE_CONNECTED : STATE_DISCONNECTED, 0,
                connected ? "pinpad connected" : "pinpad not connected");
        try {
            client.send(m);
        } catch (RemoteException e) {
            mClients.remove(client);
        }
    }

    /**
     * Clients that are gone (RemoteException) are dropped, walking the list backwards.
     */
    private void sendToClients(Message msg) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
        msg.recycle();
    }
}
