/*
 * Bridges a network link and the OBD device. Data arriving from the NetServer link reaches
 * mHandler and is sent straight to mParent.p.OBD. Text handed to read() is also queued and
 * forwarded to the OBD device. Text queued through send() is written back to the link by a
 * background state thread. read() and send() push char packets onto two static queues and
 * interrupt that thread, whose TimerProc() tick takes at most one packet from each queue. Link
 * state messages clear both queues on connect and move the state machine out of the reset states.
 */
package com.eldatro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.comm.CommUtils;
import mkc.drivelinq.peripherals.Comm;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.web;

public class PassThrough {
    static final char STX = '?';
    static final char ETX = '>';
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

    private static final String TAG = "OBD PassThrough";

    public int MAX_SIZE_BLOCK = 2048; /* 2K */
    private char rxBuffer[] = new char[MAX_SIZE_BLOCK];
    private int rxLen = 0;

    /**
     * Static, so every PassThrough instance shares these queues; each add, remove and clear
     * synchronizes on the list itself.
     */
    private static LinkedList<char[]> rxMsgQ = new LinkedList<char[]>();
    private static LinkedList<char[]> txMsgQ = new LinkedList<char[]>();

    private static final long serialVersionUID = 1L;
    private web mParent;
    private Context mContext;

    /**
     * state and stateTime are written by the state thread, the handler, close() and check().
     */
    private int state = STATE_INIT;
    private long stateTime = 0;
    private long InitializeTime = 0;
    private Thread stateThread = null;
    private boolean sending = false;
    private int retry = 0;

    public EventLog Rec = null;

    private NetServer CommsLink = null;

    public PassThrough(web parent) {
        mParent = parent;
        mContext = parent.getApplicationContext();
        Rec = new EventLog(mContext, "obd.log");
        init();
    }

    private void init() {
        // The link reports state changes and received data to mHandler, so link events run on the
        // thread that owns that handler's looper.
        CommsLink = new NetServer(mContext, mHandler );

        // Only the first call starts the thread. It starts in STATE_INIT and moves to STATE_IDLE
        // on its first tick.
        if (stateThread == null) {
            setState(STATE_INIT);
            stateThread = new Thread(new StateThread());
            stateThread.setName("PassThroughStateThread");
            stateThread.start();
        }

    }

    private void setState(int state) {
        // Milliseconds derived from System.nanoTime, so wall-clock changes do not shift
        // elapsed-time checks.
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        this.state = state;
    }

    public void stop() {
        // Only the link is stopped. The state thread keeps running, and send() and deliver() drop
        // data while CommsLink is null.
        if ( CommsLink != null )
            CommsLink.stop();
        CommsLink = null;
    }

    private void processState(String status) {
    }

    public boolean process(String msg) {
        return parse(msg);
    }

    /**
     * Forwards the text unchanged to the parent's OBD object. Exceptions are printed and
     * swallowed. result is not assigned after its initialization, so every path returns false.
     */
    private boolean parse(String msg) {
        boolean result = false;
        try {
            Log.d(TAG, "TO OBD..." + msg);

            mParent.p.OBD.send( msg );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void deliver(char[] buffer) {
        Log.d(TAG, "DELIVER FROM OBD:" + String.valueOf(buffer));
        // A local copy keeps a concurrent stop() from nulling the field between the check and the
        // write.
        NetServer link = CommsLink;
        if (link == null) return;
        link.write( CommUtils.charToByte(buffer));
    }

    public void send(String msg) {
        // Messages are dropped rather than queued before the thread exists, or while the link is
        // in any state other than connected.
        if (stateThread == null) return;
        NetServer link = CommsLink;
        if (link == null || link.getState() != Comm.STATE_CONNECTED) {
            Log.d(TAG, "NOWHERE TO SEND: "+msg);
            return;
        }
        char[] pkt = msg.toCharArray();
        synchronized (txMsgQ) {
            txMsgQ.add(pkt);
        }
        // The interrupt cuts the thread's 10 ms sleep short, so the packet goes out on the next
        // tick.
        stateThread.interrupt();
    }

    public void Notify(String toastMsg, int action, int type) {
        // The message comes from mHandler's pool, but sendMessage makes hRefresh its target, so
        // the parent handles it. The int type is stored widened under "event".
        Message msg = mHandler.obtainMessage(action);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toastMsg);
        bundle.putLong("event", type);
        msg.setData(bundle);
        mParent.hRefresh.sendMessage(msg);
    }

    public Message createMessage(String toastMsg, int action, int type, int device, long event, int status) {
        Message msg = mHandler.obtainMessage(action);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toastMsg);
        bundle.putInt("type", type);
        bundle.putInt("module", device);
        bundle.putLong("event", event);
        bundle.putInt("data", status);
        msg.setData(bundle);

        return msg;
    }

    public boolean Notify(String toastMsg, int action, int type, int device, long event, int status) {
        boolean result = false;
        Message msg = createMessage(toastMsg, action, type, device, event, status);
        result = mParent.hRefresh.sendMessage(msg);

        return result;
    }


    /**
     * Handler
     */

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // what 1 carries a link state in arg1. what 2 carries received bytes in obj, with
            // their count in arg1.
            switch (msg.what) {
                case 1: // link state change
                    Rec.log(TAG, "STATE CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case Comm.STATE_CONNECTED: // connected
                            // Traffic queued during a previous connection is discarded on every
                            // new connection.
                            synchronized (rxMsgQ) {
                                rxMsgQ.clear();
                            }
                            synchronized (txMsgQ) {
                                txMsgQ.clear();
                            }
                            processState("#ffff88");
                            Rec.log(TAG, "CONNECTED");

                            // A connect ends a pending or active reset by going straight back to
                            // idle.
                            if ( state == STATE_RESET || state == STATE_WAIT_RESET ) {
                                setState(STATE_IDLE);
                            }

                            break;
                        case Comm.STATE_CONNECTING: // connecting
                            Rec.log(TAG, "CONNECTING...");
                            break;

                        case Comm.STATE_LISTEN:
                        case Comm.STATE_IDLE:
                            try {
                                // This sleep blocks the handler's own thread for 100 ms, delaying
                                // any other messages queued to it.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            break;
                    }

                    break;
                case 2: // data from the link, forwarded to the OBD device
                    byte[] writeBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes are valid. They are decoded with the platform
                    // default charset.
                    String writeMessage = new String(writeBuf, 0, msg.arg1);
                    Log.d(TAG, "READ[" + msg.arg1 + "] AND SEND TO OBD:" + writeMessage);
                    mParent.p.OBD.send( writeMessage );
                    break;
            }

        }
    };

    private void TimerProc() {
        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        char[] msg = null;
        synchronized (rxMsgQ) {
            // One received packet is handled per tick, so a backlog drains at roughly one packet
            // per 10 ms sleep.
            if (! rxMsgQ.isEmpty()) msg = rxMsgQ.remove();
        }
        if ( msg != null ) {
            String str = String.copyValueOf(msg,0,msg.length);
            Log.d(TAG, "PROCESS:" + str);
            if ( process(str) ) {
                if ( state == STATE_WAIT_ACK ) {
                    retry = 0;
                    setState(STATE_CALL_SEP);
                }
            }
        }

        switch (state) {
            case STATE_INIT:
                // The first tick after start moves INIT to IDLE.
                setState(STATE_IDLE);
                break;
            case STATE_IDLE:
                retry = 0;
                char[] pkt = null;
                synchronized (txMsgQ) {
                    if (!txMsgQ.isEmpty()){
                        pkt = txMsgQ.remove();
                    }
                }
                // At most one queued outgoing packet is written to the link per idle tick.
                if ( pkt != null ) {
                    deliver(pkt);
                }
                break;
            case STATE_CALL_SEP:
                setState(STATE_IDLE);
                break;
        }
    }

    protected void read(byte[] buf, int count) {
        // Each call becomes one whole packet, with no framing. Masking with 0xFF maps bytes
        // 0x80–0xFF to chars 128–255 instead of sign-extended values.
        char[] pkt = new char[count];
        char b;
        int i=0;
        while ( count > 0 ) {
            b = (char)(buf[i] & 0xFF);
            pkt[i++]=b;
            count--;
        }
        synchronized (rxMsgQ) {
            rxMsgQ.add(pkt);
        }
        if (stateThread != null) stateThread.interrupt();
    }

    private class StateThread implements Runnable {
        long sleepTime = 10;
        public void run() {
            // Runs until close() sets STATE_END.
            while (state != STATE_END) {

                TimerProc();
                // The emptiness check is unsynchronized, so the thread skips its sleep while
                // packets wait. An interrupt only ends the sleep early, because the exception is
                // caught and the loop continues.
                if (rxMsgQ.isEmpty() && sleepTime != 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {}
                }

            }
        }
    }

    public void close() {
        // Setting STATE_END makes the loop exit after its current tick; the interrupt wakes it
        // from a sleep.
        state = STATE_END;
        if ( CommsLink != null )
            CommsLink.stop();

        if (stateThread != null) {
            stateThread.interrupt();
            stateThread = null;
        }
    }

    public void check() {
        // Leaves a reset immediately by returning to idle; other states are unchanged.
        if (state == STATE_RESET) {
            long now = SystemClock.uptimeMillis();
            setState(STATE_IDLE);
        }
    }

}
