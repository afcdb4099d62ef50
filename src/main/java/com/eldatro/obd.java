/*
 * Drives an OBD adapter over a Bluetooth or network Comm link, chosen at construction, with
 * connection settings read from the "Peripherals" shared preferences. Bytes from the link arrive
 * on mOBDHandler. read() frames them into responses ending at the '>' prompt and queues them for a
 * background state thread. Each TimerProc() tick processes one response: it is mirrored to the
 * parent's passThrough, parsed for vehicle speed, and used to step an initialization command chain
 * that ends with a speed request. The same tick tracks an initialization timeout that leads into a
 * timed reset cycle, which may call reinit().
 */
package com.eldatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.comm.CommUtils;
import mkc.drivelinq.peripherals.BluetoothComm;
import mkc.drivelinq.peripherals.Comm;
import mkc.drivelinq.peripherals.NetComm;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.web;

public class obd {
    /*** Codes ***/
    static final char ETX = '>';

    /*** States ***/
    static final int STATE_END = 0;
    static final int STATE_INIT = 1;
    static final int STATE_IDLE = 2;
    static final int STATE_WAIT_STATUS = 3;
    static final int STATE_WAIT_RESET = 4;
    static final int STATE_SEND = 5;
    static final int STATE_XOFF = 6;
    static final int STATE_WAIT_RESPONSE = 7;
    static final int STATE_CALL_SEP = 8;
    static final int STATE_WAIT_ACK = 9;
    static final int STATE_RETRANS = 10;
    static final int STATE_RESET = 11;

    /**
     * Indexes 0 and 1 line up with OBD_TYPE_NONE and OBD_TYPE_ELM.
     */
    public static final String[] OBDNames = new String[]{"None","ELM327"};
    /*** OBD Devices ***/
    public static final int OBD_TYPE_NONE = 0;
    public static final int OBD_TYPE_ELM = 0x01;

    public static final String TYPE = "OBDType";
    public static final String DEVICE = "OBDDevice";
    public static final String PORT = "OBDPort";
    public static final String PORT_ID = "OBDPortId";

    /**
     * All timeouts are milliseconds, compared against the nanoTime-based clock in TimerProc.
     */
    public static final int TIMEOUT_INITIALIZE = 5000;
    public static final int TIMEOUT_LINK_RESET = 5 * 1000;
    public static final int TIMEOUT_WAIT_FOR_ACK = 500;
    public static final int TIMEOUT_RETRANS = 200;
    public static final int TIMEOUT_CALL_SEP = 10;

    public static final int MIN_HEARTBEAT_TIMEOUT = 1000;

    /** PIDs */
    public static final String CMD_GET_SPEED = " 01 0D"; // km/h

    public int OBDType = OBD_TYPE_NONE;
    public String OBDDevice = "";
    public String OBDPort = "";
    public long OBDPortId = 0;
    /**
     * Passed to comm.connect. init() sets it to 6 or 1 from the stored device name.
     */
    public int OBDChannel = 1;

    private Context mContext = null;

    public int current = 0;

    /**
     * Static, so these queues are shared across every obd instance; adds and removes synchronize
     * on the list.
     */
    private static LinkedList<char[]> rxMsgQ = new LinkedList<char[]>();
    private static LinkedList<char[]> txMsgQ = new LinkedList<char[]>();

    private web mParent;

    private Comm comm = null;
    private int mCommType = Peripherals.COMM_TYPE_BLUETOOTH;
    /**
     * Holds one of three marker strings, set on connect, on first data and on disconnect.
     */
    public String CommState = "#ff8888";
    private boolean initialized = false;

    private int reInit = 0;
    private char[] pktCurrentTx = null;

    /**
     * rxBuffer collects a response in progress until the prompt character arrives.
     */
    public int MAX_SIZE_BLOCK = 2 * 2048; /* 4K */
    private char[] rxBuffer = new char[MAX_SIZE_BLOCK];
    private int rxLen = 0;
    private String rxPktType = "";

    private int state = STATE_INIT;
    private long stateTime = 0;
    private long InitializeTime = 0;
    /**
     * Volatile, so the running thread sees close() clearing it. Its loop exits once stateThread no
     * longer refers to itself.
     */
    private volatile Thread stateThread = null;
    private boolean sending = false;
    private int retry = 0;
    public long tmrHeartbeat = 0;

    public long iHeartbeatTimeout = 0;
    public int currentSpeed = 0;

    public obd(web parent) {
        mParent = parent;
        mContext = parent.getApplicationContext();
        // The setting is multiplied by 1000. A positive result below 1000 is raised to 1000, and 0
        // or less disables the heartbeat check.
        iHeartbeatTimeout = mParent.set.getHeartbeat() * 1000;
        if ( iHeartbeatTimeout < MIN_HEARTBEAT_TIMEOUT && iHeartbeatTimeout > 0 ) iHeartbeatTimeout = MIN_HEARTBEAT_TIMEOUT;
        tmrHeartbeat = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        init();
    }

    /**
     * The heartbeat fields are not set here, so iHeartbeatTimeout stays 0 and the heartbeat check
     * is off.
     */
    public obd(web parent, int comType) {
        mParent = parent;
        mContext = parent.getApplicationContext();
        mCommType = comType;
        init();
    }

    private void setState(int state) {
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        this.state = state;
    }

    private void Log(String tag, String msg) {
        mParent.Rec.log(tag, msg);
        android.util.Log.d(tag, msg);
    }

    /**
     * Frames by the prompt: "41 0D 32\r\r>" arriving over several calls is queued as one packet of
     * 11 chars, including the '>'. Any remainder starts the next response.
     */
    public void read(byte[] buf, int count) {
        char b;
        int i = 0;

        while ( count > 0 ) {
            b = (char)(buf[i++] );
            count--;
            if ( b != ETX ) {
                // When the buffer is full, writing restarts at index 0 and overwrites the partial
                // response collected so far.
                if (rxLen >= rxBuffer.length) rxLen = 0;
                rxBuffer[rxLen++] = b;
            } else {
                // end of a response: queue everything up to and including the prompt
                if (rxLen >= rxBuffer.length) rxLen = 0;
                rxBuffer[rxLen++] = b;
                char[] pkt = new char[rxLen];
                System.arraycopy(rxBuffer, 0, pkt, 0, rxLen);
                synchronized (rxMsgQ) {
                    rxMsgQ.add(pkt);
                }
                // Wakes the state thread so the response is processed without waiting out its
                // sleep.
                if (stateThread != null) stateThread.interrupt();
                rxLen = 0;
            }
        }
    }

    private void init() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
        int type = (int)sharedPref.getLong(TYPE, OBD_TYPE_NONE);
        String device = sharedPref.getString(DEVICE, "");
        String address = sharedPref.getString(PORT, "");
        long portId = sharedPref.getLong(PORT_ID,0);

        // With no device type stored, nothing connects and no thread starts, but the settings are
        // still recorded below.
        if ( type != OBD_TYPE_NONE ) {
            // comm is created once. Later calls stop the existing object and reconnect it with its
            // original type. An mCommType matching neither case leaves comm null, so nothing
            // connects.
            if ( comm == null ) {
                switch (mCommType) {
                    case Peripherals.COMM_TYPE_NET:
                        comm = new NetComm(mContext, mOBDHandler);
                        break;
                    case Peripherals.COMM_TYPE_BLUETOOTH:
                        comm = new BluetoothComm(mContext, mOBDHandler);
                        break;
                }
            } else comm.stop();
            // A device name containing this marker selects channel 6; any other name uses channel
            // 1.
            if ( device.contains("TaxiLinQ") ) OBDChannel = 6;
            else OBDChannel = 1;
            if (comm != null) {
                comm.connect(address, (int)portId, OBDChannel);

                // The thread is started only while none is running, so a reconnect reuses the
                // existing one.
                if (stateThread == null) {
                    setState(STATE_INIT);
                    stateThread = new Thread(new StateThread());
                    stateThread.setName("OBDStateThread");
                    stateThread.start();
                }
            }
        }
        OBDType = type;
        OBDDevice = device;
        OBDPort = address;
        OBDPortId = portId;
    }

    /**
     * Reconnects only when type, device, address or port id differ from the stored values. Names
     * are compared exactly.
     */
    public void reinit() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
        int type = (int)sharedPref.getLong(TYPE, OBD_TYPE_NONE);
        String device = sharedPref.getString(DEVICE, "");
        String address = sharedPref.getString(PORT, "");
        long portId = sharedPref.getLong(PORT_ID,0);

        // Clearing the type stops the link, but the state thread keeps running.
        if ( type == OBD_TYPE_NONE ) {
            if ( comm != null )
                comm.stop();
        } else {
            if ( type != OBDType || !device.equals(OBDDevice) || !address.equals(OBDPort) || portId != OBDPortId )
                init(); // connects as at the start, on the device's channel, with the state thread
        }
        OBDType = type;
        OBDDevice = device;
        OBDPort = address;
        OBDPortId = portId;
    }

    public void send(String msg) {
        deliver(msg);
    }

    /**
     * Writes at once on the caller's thread; txMsgQ is not involved.
     */
    public void deliver(String msg) {
        Log("OBD", "SEND: " + msg);
        char[] pkt = msg.toCharArray();
        new CommUtils();
        byte[] bytes_out = CommUtils.charToByte(pkt);
        comm.write(bytes_out);
    }

    private void Notify(String toastMsg, int device, int event) {
        // Message 1003 is dispatched to the parent's hRefresh. The int event is stored widened to
        // long.
        Message msg = mOBDHandler.obtainMessage(1003);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toastMsg);
        bundle.putInt("device", device);
        bundle.putLong("event", event);
        msg.setData(bundle);
        mParent.hRefresh.sendMessage(msg);
    }

    /**
     * Handler
     */

    private final Handler mOBDHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            String dev = "OBD - " + OBDPort;
            switch (msg.what) {

                case 1: // link state change
                    mParent.Rec.log(dev, "OBD STATE CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // WHEN CONNECTED
                        case Comm.STATE_CONNECTED:
                            CommState = "#ffff88";
                            mParent.Rec.log(dev, "CONNECTED");
                            Notify("OBD", Peripherals.CHANNEL_OBD, msg.arg1);
                            // Sends the reset command three times, separated by carriage returns,
                            // starting the command chain in process().
                            send("atz\ratz\ratz\r\r\n");
                            break;
                        // WHEN CONNECTING
                        case Comm.STATE_CONNECTING:
                            mParent.Rec.log(dev, "CONNECTING...");
                            break;
                        // WHEN DISCONNECTED
                        case Comm.STATE_IDLE:
                        case Comm.STATE_LISTEN:
                            CommState = "#ff8888";
                            mParent.Rec.log(dev, "DISCONNECTED");
                            Notify("OBD", Peripherals.CHANNEL_OBD, msg.arg1);
                            break;
                    }
                    break;

                case 2: // data received from the device
                    byte[] readBuf = (byte[]) msg.obj;
                    // Notifies only on the first data after a connect or disconnect, while
                    // CommState holds a different marker.
                    if ( CommState != "#88ff88" ) {
                        CommState = "#88ff88";
                        Notify("OBD", Peripherals.CHANNEL_OBD, msg.arg1);
                    }
                    String readMess = new String(readBuf, 0, msg.arg1);

                    // Passes exactly arg1 bytes for framing.
                    read(readBuf, msg.arg1);
                    break;
            }

        }

    };

    public void odometer() {
        send("09017A01\r");
    }

    public void speed() {
        // The response to this request contains "41 0D", which process() parses.
        send(CMD_GET_SPEED + "\r");
    }

    /**
     * Returns true on every path, even after an exception, so TimerProc changes state after each
     * response.
     */
    public boolean process(String msg) {
        try {
            initialized = true;
            Log("OBD", "PROCESS:" + msg);
            // Every response is mirrored to the passthrough link, which drops it unless that link
            // is connected.
            mParent.passThrough.send(msg);
            if ( msg.contains("41 0D") ) {
                // The hex byte after "41 0D " (behind the echo and headers), so "41 0D 32" gives 0x32, which is 50 km/h.
                int at = msg.indexOf("41 0D") + 6;
                // If fewer than two characters follow the marker, substring throws and the catch
                // below logs it.
                byte[] data = CommUtils.hexStringToBytes(msg.substring(at, at + 2));
                Log("OBD", "SPEED:"+String.valueOf(data[0] & 0xFF) + " km/h");
                if (currentSpeed != (data[0] & 0xFF)) {
                    currentSpeed = data[0] & 0xFF;
                }
            }

            // Each check looks for the echoed command text. The echo of "atz" triggers "atl1", its
            // echo triggers "ath1", then "ats1", then "atal", and the echo of "atal" sends the
            // speed request. The checks are independent, so a response containing several echoes
            // sends several commands.
            if (msg.contains("atz"))
                send("atl1\r\n");
            if (msg.contains("atl1"))
                send("ath1\r\n");
            if (msg.contains("ath1"))
                send("ats1\r\n");
            if (msg.contains("ats1"))
                send("atal\r\n");
            if (msg.contains("atal"))
                speed();

        } catch (Exception e) {
            Log("OBD", "PROCESS:" + msg + " ERROR:" + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    private void TimerProc() {
        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        char[] msg = null;
        synchronized (rxMsgQ) {
            if (! rxMsgQ.isEmpty()) msg = rxMsgQ.remove();
        }
        if ( msg != null ) {
            String str = String.copyValueOf(msg,0,msg.length);
            // Any processed response sets IDLE unless waiting for an ack. This also ends
            // WAIT_RESET and RESET.
            if ( process(str) ) {
                if ( state == STATE_WAIT_ACK ) {
                    retry = 0;
                    setState(STATE_CALL_SEP);
                } else
                    setState(STATE_IDLE);
            }
        }
        // Because INIT backdates InitializeTime by 5 s, the first idle tick already qualifies.
        // reInit becomes 1 and the timer restarts. This repeats every 5 s until a response
        // arrives; on the sixth expiry, about 25 s in, the state becomes WAIT_RESET.
        if ( !initialized && state != STATE_INIT && state != STATE_WAIT_RESET && state != STATE_RESET && now-InitializeTime >= TIMEOUT_INITIALIZE) {
            reInit++;
            if ( reInit > 5) setState(STATE_WAIT_RESET);
            else InitializeTime = now;
        }
        // Only the timer is restarted here.
        if ( iHeartbeatTimeout > 0 && (now-tmrHeartbeat) >= iHeartbeatTimeout) {
            tmrHeartbeat = now;
        }

        switch (state) {
            case STATE_INIT:
                setState(STATE_IDLE);
                InitializeTime = now - TIMEOUT_INITIALIZE;
                break;
            case STATE_IDLE:
                retry = 0;
                char[] pkt = null;
                synchronized (txMsgQ) {
                    if (!txMsgQ.isEmpty()){
                        pkt = txMsgQ.remove();
                    }
                }
                if ( pkt != null ) {
                    // pktCurrentTx is set and cleared around the write, so it is null again after
                    // every idle send.
                    pktCurrentTx = pkt;
                    deliver(new String(pktCurrentTx));
                    pktCurrentTx = null;
                }
                break;
            case STATE_CALL_SEP:
                setState(STATE_IDLE);
                break;
            case STATE_WAIT_ACK:
                // After 500 ms without an ack, the packet is retried up to three times, 200 ms
                // apart, then the state moves to WAIT_RESET.
                if ( now-stateTime >= TIMEOUT_WAIT_FOR_ACK ) {
                    if ( retry < 3 ) {
                        setState(STATE_RETRANS);
                        retry++;
                    } else setState(STATE_WAIT_RESET);
                }
                break;
            case STATE_RETRANS:
                if ( now-stateTime >= TIMEOUT_RETRANS ) {
                    // With no packet held, the retransmit state falls back to idle.
                    if ( pktCurrentTx != null ) {
                        deliver(new String(pktCurrentTx));
                        pktCurrentTx = null;
                        setState(STATE_WAIT_ACK);
                    } else setState(STATE_IDLE);
                }
                break;
            case STATE_RESET:
                // 5000 × 30 = 150000 ms, so the reset state waits 150 s. With the setting enabled,
                // reinit() reconnects only if the stored settings changed, then a 5 s wait
                // follows. Otherwise re-entering RESET restarts the 150 s wait.
                if ( (now-stateTime) >= TIMEOUT_LINK_RESET*30) {
                    Log("OBD", "RESETTING..." );
                    if ( mParent.set.isEnabled3(8192L) ) {
                        reinit();
                        setState(STATE_WAIT_RESET);
                    } else setState(STATE_RESET);
                }
                break;
            case STATE_WAIT_RESET:
                // After 5 s in WAIT_RESET, the state moves to RESET.
                if ( (now-stateTime) >= TIMEOUT_LINK_RESET) {
                    Log("OBD", "RESET" );
                    setState(STATE_RESET);
                }
                break;
        }
    }

    private class StateThread implements Runnable {
        long sleepTime = 10;
        public void run() {
            // Exits on STATE_END, or once close() or a newer thread has replaced stateThread.
            while (state != STATE_END && stateThread == Thread.currentThread()) {

                TimerProc();
                // The emptiness check is unsynchronized; the caught interrupt only cuts the 10 ms
                // sleep short.
                if (rxMsgQ.isEmpty() && sleepTime != 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException i) {
                    }
                }

            }
        }
    }

    /**
     * Stops the link and the state thread. The current state is left untouched.
     */
    public void close() {
        // A local copy lets the old thread be interrupted after the field is cleared; a later
        // init() then starts a fresh thread.
        Thread t = stateThread;
        stateThread = null;
        if (t != null) t.interrupt();
        if (comm != null) {
            comm.stop();
        }
    }

}
