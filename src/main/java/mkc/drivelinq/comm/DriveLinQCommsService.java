/*
 * Runs as a bound Android service that relays messages between client apps and a CommsProcessor. A
 * binding client gets the Messenger of IncomingHandler and first sends MSG_REGISTER_CLIENT with
 * its replyTo, which puts that Messenger in mClients; later command codes are forwarded to the
 * processor. The outbound methods send to the client at index 0 of mClients, and sendDebug also
 * sends to index 1. The processor exists only between onCreate and onDestroy, and it receives this
 * service instance when it is built.
 */
package mkc.drivelinq.comm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import mkc.drivelinq.comm.pdnpackets.AppPacket;
import mkc.drivelinq.comm.pdnpackets.CommsConfig;
import mkc.drivelinq.comm.pdnpackets.CommsDebug;
import mkc.external.gps.GPS;

public class DriveLinQCommsService extends Service {
    /** Command to register a client */
    public static final int MSG_REGISTER_CLIENT = 1;
    /** Command to unregister a client */
    public static final int MSG_UNREGISTER_CLIENT = 2;
    /** Command to set the DriveLinQ service configuration */
    public static final int MSG_COMMS_CONFIGURE = 3;
    /** Command to start the Comms connection */
    public static final int MSG_COMMS_CONNECT = 4;
    /** Command to stop the Comms connection */
    public static final int MSG_COMMS_DISCONNECT = 5;
    /** Command to send packet queued */
    public static final int MSG_NEW_OUTOUND_MSG = 6;
    /** Command to set current Application state */
    public static final int MSG_APP_STATE = 7;
    /**
     * Further command codes; in handleMessage the driver, job and zone ids travel in msg.arg1, and
     * the odometer and meter amount travel in msg.obj as a boxed Long.
     */
    public static final int MSG_ON_BATTERY = 8;
    public static final int MSG_ON_CHARGE = 9;
    public static final int MSG_DEBUG_START = 10;
    public static final int MSG_DEBUG_STOP = 11;
    public static final int MSG_TAXILINQ_GPS = 12;
    public static final int MSG_METER_OFF = 13;
    public static final int MSG_METER_ON = 14;
    public static final int MSG_ENROUTE_ON = 15;
    public static final int MSG_ENROUTE_OFF = 16;
    public static final int MSG_EMERGENCY_SET = 17;
    public static final int MSG_EMERGENCY_CLEAR = 18;
    public static final int MSG_DRIVE_ID = 19;
    public static final int MSG_JOB_NUMBER = 20;
    public static final int MSG_ZONE_ID = 21;
    public static final int MSG_MORE_FREQUENT = 22;
    public static final int MSG_REGULAR = 23;
    public static final int MSG_ODOMETER = 24;
    public static final int MSG_METER_AMOUNT = 25;

    /**
     * Application states.
     * */
    public static final int APP_STATE_LOGGED_OFF = (byte) 0;
    /**
     * Each state value fits in a byte, so the byte casts leave the int values 0 to 7 unchanged.
     */
    public static final int APP_STATE_LOGGED_IN = (byte) 1;
    public static final int APP_STATE_BOOKED = (byte) 2;
    public static final int APP_STATE_ENROUTE = (byte) 3;
    public static final int APP_STATE_PICKED_UP = (byte) 4;
    public static final int APP_STATE_PAYMENT_MODE = (byte) 5;
    public static final int APP_STATE_SUSPENDED = (byte) 6;
    public static final int APP_STATE_EMERGENCY = (byte) 7;

    /** Notification when DrivelinQ Comm terminal connected */
    public static final int MSG_SOCKET_CONNECTED = 1000;
    /** Notification when DrivelinQ Comm terminal disconnected */
    public static final int MSG_SOCKET_DISCONNECTED = 1001;
    /** Share packet received to application */
    public static final int MSG_NEW_INBOUND_MSG = 1002;
    /** Send debug string */
    public static final int MSG_DEBUG_MSG = 1003;
    /** App notification message */
    public static final int MSG_NOTIFY = 1004;
    /** Notification of a failed connection attempt */
    public static final int MSG_SOCKET_FAILED_ATTEMPT = 1005;

    public static final String DRIVELINQ_COMMS_SERVICE = "mkc.drivelinq.comm.DriveLinQCommsService.SERVICE";

    /**
     * Reply Messengers in registration order; index 0 receives every outbound message, and index 1
     * receives only debug packets. Registering the same Messenger twice adds it twice.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * Null before onCreate and after onDestroy, so every case in the handler checks it before use.
     */
    private CommsProcessor commsProc = null;

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {

        /**
         * Dispatches on msg.what; a message arriving while the processor is null is dropped, and
         * cases that read msg.obj also drop it when obj is null. The casts rely on the sender
         * putting the right type in obj, otherwise a ClassCastException is thrown here.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                // The client's replyTo is stored as given, so a client that set no replyTo adds a
                // null entry.
                mClients.add(msg.replyTo);
                Log.i("CommsProcessor", "MSG_REGISTER_CLIENT");
                if (commsProc != null)
                    commsProc.cLog.state("MSG_REGISTER_CLIENT");
                break;
            case MSG_UNREGISTER_CLIENT:
                // Removes only the first equal entry; an unregistered Messenger leaves the list
                // unchanged.
                mClients.remove(msg.replyTo);
                Log.i("CommsProcessor", "MSG_UNREGISTER_CLIENT");
                if (commsProc != null)
                    commsProc.cLog.state("MSG_UNREGISTER_CLIENT");
                break;
            case MSG_COMMS_CONFIGURE:
                if ((msg.obj != null) && (commsProc != null)) {
                    commsProc.commsConfig((CommsConfig) msg.obj);
                }
                break;
            case MSG_COMMS_CONNECT:
                if ( commsProc != null )
                    commsProc.commsConnect();
                break;
            case MSG_COMMS_DISCONNECT:
                if ( commsProc != null )
                    commsProc.commsDisconnect();
                break;
            case MSG_NEW_OUTOUND_MSG:
                if ((msg.obj != null) && (commsProc != null)) {
                    commsProc.newAppMsg((AppPacket) msg.obj);
                }
                break;
            // The same code is used outbound by sendToApp; inbound, the packet is handed back to
            // the processor without checking obj for null.
            case MSG_NEW_INBOUND_MSG:
                if (commsProc != null) {
                    commsProc.HandleBackAppPacket((AppPacket) msg.obj);
                }
                break;
            // arg1 carries the state value, which is passed to the processor unchanged.
            case MSG_APP_STATE:
                if (commsProc != null)
                    commsProc.setAppState(msg.arg1);
                break;
            // Battery and charge share one processor call, with true meaning on battery and false
            // meaning on charge.
            case MSG_ON_BATTERY:
                if ( commsProc != null )
                    commsProc.onBattery(true);
                break;
            case MSG_ON_CHARGE:
                if ( commsProc != null )
                    commsProc.onBattery(false);
                break;
            case MSG_DEBUG_START:
                Log.i("CommsProcessor", "Debug Starts.");
                if ( commsProc != null )
                    commsProc.cLog.startLogToApp();
                break;
            case MSG_DEBUG_STOP:
                Log.i("CommsProcessor", "Debug Stops.");
                if ( commsProc != null )
                    commsProc.cLog.stopLogToApp();
                break;
            case MSG_TAXILINQ_GPS:
                if ((msg.obj != null) && (commsProc != null))
                    commsProc.setTaxiLinQGPS((GPS) msg.obj);
                break;
            case MSG_METER_OFF:
                if ( commsProc != null )
                    commsProc.onMeter(false);
                break;
            case MSG_METER_ON:
                if ( commsProc != null )
                    commsProc.onMeter(true);
                break;
            case MSG_ENROUTE_ON:
                if ( commsProc != null )
                    commsProc.enRoute(true);
                break;
            case MSG_ENROUTE_OFF:
                if ( commsProc != null )
                    commsProc.enRoute(false);
                break;
            case MSG_EMERGENCY_SET:
                if ( commsProc != null )
                    commsProc.EmergencyState(true);
                break;
            // MSG_REGULAR and MSG_MORE_FREQUENT select false and true of the same reporting call.
            case MSG_REGULAR:
                if ( commsProc != null )
                    commsProc.MoreFrequentReporting(false);
                break;
            case MSG_MORE_FREQUENT:
                if ( commsProc != null )
                    commsProc.MoreFrequentReporting(true);
                break;
            case MSG_EMERGENCY_CLEAR:
                if ( commsProc != null )
                    commsProc.EmergencyState(false);
                break;
            case MSG_DRIVE_ID:
                if ( commsProc != null )
                    commsProc.setDriverId(msg.arg1);
                break;
            case MSG_JOB_NUMBER:
                if ( commsProc != null )
                    commsProc.setJobNumber(msg.arg1);
                break;
            case MSG_ZONE_ID:
                if ( commsProc != null )
                    commsProc.setZoneId(msg.arg1);
                break;
            // obj must be a Long; an Integer here would fail the cast.
            case MSG_ODOMETER:
                if ( (msg.obj != null) && (commsProc != null) )
                    commsProc.setOdometer((Long) msg.obj);
                break;
            case MSG_METER_AMOUNT:
                if ( (msg.obj != null) && (commsProc != null) )
                    commsProc.setMeterAmount((Long) msg.obj);
                break;
            // Unknown codes fall to the base Handler, which does nothing with them.
            default:
                super.handleMessage(msg);
            }
        }

    }

    /**
     * Target we publish for clients to send messages to
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(
            new IncomingHandler());

    /**
     * Sends a payload-free notice to the client at index 0 only; it expects at least one
     * registered client, since only RemoteException is caught. On failure that client is removed,
     * so the next registered client moves up to index 0.
     */
    public void onHostConnectionChange(boolean connecting) {
        try
        {
            if (connecting)
                mClients.get(0).send(Message.obtain(null, MSG_SOCKET_CONNECTED));
            else
                mClients.get(0).send(Message.obtain(null, MSG_SOCKET_DISCONNECTED));
        } catch (RemoteException e) {
            // The client is dead. Remove it.
            mClients.remove(0);
            Log.e("CommsProcessor", "Send message to client ERROR", e);  
        }
    }

    /**
     * Sends the attempt number in AppNotify.Type and the message in Text, with Value fixed at 0,
     * to the client at index 0.
     */
    public void onFailedAttempt(int attempt, String text)
    {
        try
        {
            AppNotify notify = new AppNotify();
            notify.Type = attempt;
            notify.Value = 0;
            notify.Text = text;
            mClients.get(0).send(
                    Message.obtain(null,
                    MSG_SOCKET_FAILED_ATTEMPT,
                    notify));
        } catch (RemoteException e) {
            // The client is dead. Remove it.
            mClients.remove(0);
            Log.e("CommsProcessor", "Send message to client ERROR", e);  
        }
    }

    /**
     * Delivers a packet to the client at index 0 under MSG_NEW_INBOUND_MSG, removing that client
     * if the send fails.
     */
    public void sendToApp(AppPacket aPkt)
    {
        try
        {
            mClients.get(0).send(
                    Message.obtain(null,
                    MSG_NEW_INBOUND_MSG,
                    aPkt));
        } catch (RemoteException e) {
            // The client is dead. Remove it.
            mClients.remove(0);
            Log.e("CommsProcessor", "Send message to client ERROR", e);  
        }
    }

    /**
     * Shorthand for notifyApp(type, value) with the type fixed to AppNotify.TYPE_SF_COUNT.
     */
    public void notifyApp(int value)
    {
        try
        {
            AppNotify notify = new AppNotify();
            notify.Type = AppNotify.TYPE_SF_COUNT;
            notify.Value = value;
            mClients.get(0).send(
                    Message.obtain(null,
                    MSG_NOTIFY,
                    notify));
        } catch (RemoteException e) {
            // The client is dead. Remove it.
            mClients.remove(0);
            Log.e("CommsProcessor", "Send message to client ERROR", e);
        }
    }

    /**
     * Wraps the type and value in an AppNotify and sends it under MSG_NOTIFY to the client at
     * index 0.
     */
    public void notifyApp(int type,int value)
    {
        try
        {
            AppNotify notify = new AppNotify();
            notify.Type = type;
            notify.Value = value;
            mClients.get(0).send(
                    Message.obtain(null,
                    MSG_NOTIFY,
                    notify));
        } catch (RemoteException e) {
            // The client is dead. Remove it.
            mClients.remove(0);
            Log.e("CommsProcessor", "Send message to client ERROR", e);
        }
    }

    /**
     * Sends the debug packet to index 0 first; if that fails, logging to the app is stopped but
     * the client stays in the list, unlike in the other send methods.
     */
    public void sendDebug(CommsDebug debugPkt)
    {
        try
        {
            mClients.get(0).send(
                    Message.obtain(null,
                    MSG_DEBUG_MSG,
                    debugPkt));
        } catch (RemoteException e) {
            // The client is dead.
            commsProc.cLog.stopLogToApp();
        }

        // The second send happens only when exactly two clients are registered, so clients past
        // index 1 never get debug packets.
        if (mClients.size() == 2) {
            try
            {
                mClients.get(1).send(
                        Message.obtain( null,
                        MSG_DEBUG_MSG,
                        debugPkt));
            } catch (RemoteException e) {
                // The client is dead. Remove it.
                mClients.remove(1);
                Log.e("CommsProcessor", "Send message to client 1 ERROR");
                commsProc.cLog.stopLogToApp();
            }
        }
    }

    @Override
    public void onCreate() {
        // Creating the processor here, before any binding is served, lets handler calls reach it;
        // it gets this service instance as its argument.
        commsProc = new CommsProcessor(this);
        Log.d("CommsProcessor", "DriveLinQ Comms Service Started");
    }

    @Override
    public void onDestroy() {
        if (commsProc != null) {
            // Closing the processor and clearing the field makes any later message fall through
            // the null checks.
            commsProc.close();
            commsProc = null;
        }
        Log.d("CommsProcessor", "DriveLinQ Comms Service Stopped");
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent arg) {
        // Every binding receives the same Messenger, so all clients share one handler and one
        // mClients list.
        return mMessenger.getBinder();
    }
}
