/*
 * Connects the packet protocol to a network link and to the parent's user interface. A NetComm
 * posts connection changes and received bytes as messages to mHandler, which logs them, updates
 * CommState and passes received bytes to pim.read. The handler implements PIMInterface: write
 * forwards bytes to comm, log writes to the Android log and an EventLog, and event turns protocol
 * events into message 1030 sent to the parent's hRefresh handler. connect, disconnect, reinit and
 * close pair pim.open and pim.close with the network connection.
 */
package com.vellator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import mkc.drivelinq.peripherals.Comm;
import mkc.drivelinq.peripherals.NetComm;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.web;

public class PIMHandler implements PIMInterface
{
    public static final int METER_STATE_UNKNOWN = 0;
    public static final int METER_STATE_IDLE    = 1;
    public static final int METER_STATE_HIRED   = 2;
    public static final int METER_STATE_TIMEOFF = 3;
    public static final int METER_STATE_TIME_ON = 4;
    public static final int METER_STATE_DISABLED= 5;

    public int PrevState = METER_STATE_UNKNOWN;
    public int meterState= METER_STATE_UNKNOWN;
    public PIM pim = null;
    public EventLog Rec = null;

    private int commType = 0;
    private web mParent = null;
    private Context mContext = null;
    /**
     * A colour string: "#88ff88" after a connection, "#ff8888" after a loss; State returns it as
     * is.
     */
    private String CommState = "#000000";
    private Comm comm;

    public PIMHandler(web parent,String address, int port)
    {
        mParent = parent;
        mContext = parent.getApplicationContext();
        Rec = new EventLog(mContext, "pim.log");
        pim        = new PIM(this);

        // Passing mHandler makes the link's state changes and data arrive as messages handled
        // below.
        comm = new NetComm(mContext, mHandler);

        log("Conneting to " + address + ":" + port);
        comm.connect(address, port, 0);

        pim.open();
    }

    /**
     * Message 1030 carries a Bundle with "event", "type" and "data"; data is null for connection
     * events.
     */
    private void Notify(int eventNo, int eventInt, String eventStr)
    {
        Message msg = mParent.hRefresh.obtainMessage(1030);

        Bundle b = new Bundle();
        b.putInt("event", eventNo);
        b.putInt("type", eventInt);
        b.putString("data", eventStr);
        msg.setData(b);

        mParent.hRefresh.sendMessage(msg);
    }

    public void process(String pkt)
    {
        // At least 4 chars are needed so substring(4) is valid. Example: a 4-char packet gives the
        // command from chars 1 and 2 and an empty data string, skipping the start char, both
        // command chars and the space.
        if( pkt.length() > 3 )
        {
            char [] cpkt = pkt.toCharArray();
            Notify(PACKET, (cpkt[1]*256)+cpkt[2], pkt.substring(4));
        }
    }

    @Override
    public void event( int event, int eventInt, String eventStr )
    {
        String str = "";

        switch( event )
        {
            case CONNECTED:
                CommState = "#88ff88";
                if( !str.contains("#88ff88"))
                    str = " Connected";
                else
                    str = "";
                Notify(event, eventInt, null);
                break;

            case DISCONNECTED:
                CommState = "#ff8888";
                if( str.contains("#ff8888") || CommState.contains("#ffff88"))
                    str = "";
                else
                    str = " Disconnected";
                Notify(event, eventInt, null);

                break;

            case PACKET:
                process( eventStr );
                str = eventStr;
                break;

            default:
                str = "";
                break;
        }

        // Only events that produced text are logged, so PACKET events with an empty string and
        // unknown events stay silent.
        if( str.length() > 0 )
        {
            log("Event:"+str);
            Rec.log("PIM","Event:"+str);
        }
    }

    @Override
    public boolean write(byte [] data)
    {
        // The result of comm.write is not passed on; true is always returned.
        comm.write(data);

        return true;
    }

    public void disconnect()
    {
        // The protocol is closed before the network link.
        pim.close();
        if( comm != null )
        {
            comm.disconnect();
        }
    }

    public String State()
    {
        return CommState;
    }

    public boolean connect(String address, long port)
    {
        // disconnect keeps comm, so a reconnect normally reuses the same link object.
        if( comm == null )
        {
            comm = new NetComm(mContext, mHandler);
        }

        comm.connect(address, port, 0);

        pim.open();
        return true;
    }

    @Override
    public void log(String str)
    {
        Log.d("PIM",str);
        Rec.log("PIM",str);
    }

    public void reinit(String address, long port)
    {
        disconnect();
        connect(address, port);
    }

    public void close()
    {
        disconnect();
    }

    /**
     * A Handler built with no arguments runs on the creating thread's Looper. Message 1 carries a
     * connection state in arg1; message 2 carries a byte array in obj with its valid length in
     * arg1.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            byte    [] mbuf;
            String str;

            switch (msg.what)
            {
                case 1:                                             // connection state change
                    log("PIM STATE CHANGE: "+ msg.arg1);
                    if (msg.arg1 == Comm.STATE_CONNECTED)                              // connected
                    {
                        CommState = "#88ff88";
                        Rec.log("PIM","PIM CONNECTED");
                        log("PIM CONNECTED");
                        Notify(CONNECTED, 0, null);
                    }
                    else if( msg.arg1 == Comm.STATE_CONNECTING)                         // connecting
                    {
                        Rec.log("PIM","PIM CONNECTING...");
                        log("PIM CONNECTING...");
                    }
                    else if( msg.arg1 == Comm.STATE_IDLE || msg.arg1 == Comm.STATE_LISTEN)        // not connected
                    {
                        // The loss is reported only once until a new connection changes CommState.
                        if( !CommState.contains("#ff8888"))
                        {
                            CommState = "#ff8888";
                            Rec.log("PIM","PIM DISCONNECTED");
                            log("PIM DISCONNECTED");
                            Notify(DISCONNECTED, 0, null);
                        }
                    }
                    break;
                case 2:                                             // data received
                    mbuf = (byte [])msg.obj;
                    // The string is built only for the log line; pim.read receives the raw bytes.
                    str = new String(mbuf,0,msg.arg1);

                    Rec.log("PIM","READ["+msg.arg1+"]: "+str);
                    pim.read( mbuf, msg.arg1 );
                    break;
            }
        }
    };
}
