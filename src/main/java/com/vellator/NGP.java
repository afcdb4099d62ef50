/*
 * Runs a framed, acknowledged packet link over the byte channel behind pim. send escapes a
 * payload, adds a four-char header and a PIM_ETX terminator, then either writes the packet at once
 * (handshake and poll packets) or queues it on txMsgQ. A thread started by the constructor writes
 * queued packets one at a time and waits 5000 ms for an acknowledgement. It resends, then drops,
 * and reports link loss or recovery through pim.disconnected and pim.connected. Incoming bytes go
 * through read and parser into rxMsgQ, and processPacket acknowledges them and hands them to
 * pim.event; both queues are static, so all instances share them.
 */
package com.vellator;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

///////////////////////////////////////////////////////////////////////////////
public class NGP
///////////////////////////////////////////////////////////////////////////////
{
    public static final int PIM_TX		          = 1;																
    public static final int PIM_RX		          = 2;																
    public static final int PIM_TO		          = 3;																
    public static final int PIM_NOACTION        = 4;

    /**
     * Framing bytes: a frame starts with PIM_STX and ends with PIM_ETX, and inside the payload
     * each of the three is sent as PIM_DLE followed by 'A', 'B' or 'C' (escape builds these pairs,
     * parser undoes them).
     */
    public static final int PIM_STX             = 42;
    public static final int PIM_ETX             = 13;
    public static final int PIM_DLE             = 94;

    public static final String PIM_SEPARATOR    = ",";
    public static final int ACKWAIT             = 2;
    public static final int WAITING             = 1;
    public static final int TIMEOUT             = 100;

    public static final int CALLSEP             = 3;
    public static final int AKRXED              = 101;
    public static final int NKRXED              = 102;
    public static final int OTHER               = 103;
    public static final int MSGRXED             = 104;

    /** Meter States */
    public static final int METER_OFF           = 0;
    public static final int METER_ON            = 1;

    /**
     * A packet is dropped after MAX_RETRY / 2 = 3 acknowledgement timeouts, and the link is
     * reported down after MAX_RETRY = 6 timeouts with no packet received in between.
     */
    public static final int MAX_RETRY									= 6;

    /** PIM States */
    static final int STATE_END                 = 0;
    static final int STATE_INIT                = 1;
    static final int STATE_IDLE                = 2;
    static final int STATE_WAIT_ACK            = 3;
    static final int STATE_BUSY                = 5;

    /** Aro Action Codes */
    public static final int ARRO_JOB_CANCEL     = 0;
    public static final int ARRO_TIP_UPDATE     = 1;
    public static final int ARRO_PAY_IN_CAR     = 2;

    /**
     * connState stays CONN_STATE_INIT until the first packet arrives, then becomes CONNECTED;
     * hitting the timeout limit turns INIT into INIT_FAILURE and CONNECTED into DISCONNECTED.
     */
    static final int CONN_STATE_INIT            = 0;
    static final int CONN_STATE_INIT_FAILURE    = 1;
    static final int CONN_STATE_DISCONNECTED    = 2;
    static final int CONN_STATE_CONNECTED       = 3;
    /**
     * Used both as the idle sleep in milliseconds and as the quiet period after which a heartbeat
     * poll is written.
     */
    static private int HEARTBEAT_TIMER          = 5000;


    /////////////////////////////////////////////////
    // DATA
    /////////////////////////////////////////////////

    public String DiagPageText = "";
    public int  MeterState  = METER_OFF;
    public int  prnWidth    = 16;


    /**
     * Read by the state thread's loop condition while setState and close run on other threads;
     * volatile so the loop sees STATE_END.
     */
    private volatile int state   = STATE_INIT;
    private int nextState        = STATE_IDLE;
    /**
     * Monotonic millisecond time of the last setState; the acknowledgement timeout in
     * STATE_WAIT_ACK is measured from it.
     */
    private long stateTime       = 0;
    /**
     * Consecutive acknowledgement timeouts across all packets; cleared only when some packet is
     * received.
     */
    private int timeoutCnt       = 0;
    /**
     * Also set when a poll is written, so polls go out at most once per HEARTBEAT_TIMER.
     */
    private long lastRxTime      = 0;                       // last receive time

    private int connState        = CONN_STATE_INIT;         // see CONN_STATE_*


    /////////////////////////////////////////////////
    // Incoming Packets
    /////////////////////////////////////////////////

    private static LinkedList<char []> rxMsgQ = new LinkedList<char []>();


    /////////////////////////////////////////////////
    // Outgoing Packets
    /////////////////////////////////////////////////

    private static LinkedList<char []> txMsgQ = new LinkedList<char []>();
    /**
     * Packet currently being sent or awaiting its acknowledgement; null means nothing in flight,
     * and it is kept across resends.
     */
    private char [] currPacket   = null;

    /**
     * Timeouts for currPacket alone; reset whenever a new packet is taken from txMsgQ.
     */
    private int retransCnt = 0;

    private PIM  pim           = null;

    /////////////////////////
    // Constructors
    /////////////////////////
    public NGP(PIM p)
    {
        pim = p;
        // setState also stamps stateTime; starting in STATE_INIT makes the thread's first pass
        // queue a power-up packet.
        setState( STATE_INIT );

        // The thread runs until close sets STATE_END; parser and send interrupt it to cut its
        // sleep short.
        stateThread = new Thread(new StateThread());
        stateThread.setName("PIMThread");
        stateThread.start();
    }

    /**
     * Each pass handles at most one received packet, updates the connection state, runs one step
     * of the state machine, then sleeps tDelay ms unless more packets are waiting.
     */
    private class StateThread
            implements Runnable
    {
        public void run()
        {
            int     cmd = 0;
            // tDelay keeps its value between passes, so a pass whose state branch does not set it
            // sleeps for the previous delay.
            long tDelay = 0;

            while( state != STATE_END )
            {
                // Taken from nanoTime, so wall-clock changes do not disturb the 5000 ms timeouts
                // or the heartbeat.
                long tNow = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

                //////////////////////////////////
                // Process Received Messages
                //////////////////////////////////

                cmd = processPacket();
                // A non-zero cmd means one packet with a command was taken from rxMsgQ; any such
                // packet counts as link activity.
                if( cmd != 0 )
                {
                    lastRxTime = tNow;

                    if( connState != CONN_STATE_CONNECTED )
                    {
                        // Coming back after INIT_FAILURE or DISCONNECTED restarts the session: the
                        // in-flight packet is dropped and the next pass queues power-up again; the
                        // very first contact from CONN_STATE_INIT skips this reset.
                        if( connState != CONN_STATE_INIT )
                        {
                            setState( STATE_INIT );
                            currPacket = null;
                            tDelay  = 100;
                        }

                        connState = CONN_STATE_CONNECTED;
                        pim.connected();
                    }

                    // Any received packet, acknowledgement or not, clears the run of timeouts that
                    // leads to a disconnect.
                    timeoutCnt = 0;
                }

                // STATE_BUSY and STATE_END have no branch, so such a pass only processes input and
                // sleeps.
                switch( state )
                {
                    case STATE_INIT:
                        // IDLE is set before powerup so that, with tDelay 0, the next pass at once
                        // takes the queued power-up packet and writes it.
                        setState(STATE_IDLE);
                        powerup();
                        tDelay  = 0;
                        break;

                    case STATE_IDLE:
                        // A packet left in currPacket after a timeout is written again here
                        // instead of taking a new one.
                        if( currPacket == null )
                        {
                            // send adds to txMsgQ from caller threads, so the check and removal
                            // share its lock.
                            synchronized (txMsgQ)
                            {
                                if (txMsgQ.isEmpty())
                                {
                                    tDelay = HEARTBEAT_TIMER;

                                    // nothing to send: poll the PIM when it has been quiet too long
                                    long lastRxDuration = tNow - lastRxTime;
                                    // Example: last receive at 10000 ms, now 15000 ms, 5000 >=
                                    // 5000, so a poll goes out; the poll is written directly and
                                    // does not enter STATE_WAIT_ACK.
                                    if (lastRxDuration >= tDelay)
                                    {
                                        send(PKT_QP, null, 0);
                                        lastRxTime = tNow;
                                    }
                                }
                                else
                                {
                                    currPacket = txMsgQ.remove();
                                    retransCnt = 0;
                                }
                            }
                        }
                        if( currPacket != null )
                        {
                            // The write result is not checked; a failed write is handled like a
                            // lost acknowledgement by the timeout below.
                            write(currPacket);
                            setState( STATE_WAIT_ACK );
                            // A received packet interrupts this sleep, so an acknowledgement is
                            // handled without waiting the full 5000 ms.
                            tDelay  = 5000;
                        }
                        break;
                    case STATE_WAIT_ACK:
                        // Any acknowledgement received while waiting completes the in-flight
                        // packet; no sequence value is compared.
                        if( cmd == PKT_ACK )
                        {
                            if( currPacket != null )
                            {
                                retransCnt = 0;
                                setState( STATE_IDLE );
                                currPacket = null;
                                // Short pause before the next queued packet is taken.
                                tDelay = 100;
                            }
                        }
                        else if( (tNow - stateTime) >= 5000 )
                        {
                            // Reached on the first pass at least 5000 ms after the packet was
                            // written.
                            pim.log("AC Timeout: " + retransCnt);

                            retransCnt++;
                            // Trace: write, timeout makes retransCnt 1, write, 2, write, 3 reaches
                            // 3, so a packet is written three times before being dropped.
                            if( retransCnt >= MAX_RETRY / 2 )
                            {
                                if( currPacket != null)
                                {
                                    // give up on this packet
                                    currPacket = null;
                                }
                            }

                            // Back in IDLE the next pass resends currPacket, or takes the next
                            // queued packet if it was dropped.
                            setState( STATE_IDLE );

                            timeoutCnt++;
                            if( timeoutCnt >= MAX_RETRY )
                            {
                                // Counting restarts, so while the link stays silent a further six
                                // timeouts pass before this branch runs again.
                                timeoutCnt = 0;

                                // The callback fires only on the transition, not again while the
                                // link is already down or failed.
                                if( connState != CONN_STATE_DISCONNECTED &&
                                        connState != CONN_STATE_INIT_FAILURE )
                                {
                                    if( connState == CONN_STATE_INIT )
                                    {
                                        // Initialization FAILURE
                                        connState = CONN_STATE_INIT_FAILURE;

                                        pim.disconnected();
                                    }
                                    else
                                    {
                                        connState = CONN_STATE_DISCONNECTED;
                                        pim.disconnected();
                                    }
                                }
                            }
                            tDelay  = 100;
                        }
                        break;
                }

                // No sleep while packets are waiting or after a step that set tDelay to 0; an
                // interrupt arriving while not asleep leaves the flag set, so the next sleep
                // returns at once.
                if( rxMsgQ.isEmpty() && tDelay != 0 )
                {
                    try
                    {
                        Thread.sleep(tDelay);
                    }
                    catch (InterruptedException e)
                    {}
                }
            }

            pim.log("PIM State Thread Ending");
        }
    }

    protected synchronized boolean close()
    {
        // setState ignores changes once STATE_END is set, and both are synchronized, so the state
        // thread cannot overwrite it.
        state = STATE_END;
        // Wakes the thread from its sleep so it sees STATE_END promptly.
        stateThread.interrupt();
        stateThread = null;

        return true;
    }

    /********************************************************************
     * parser
     *
     * Collect the bytes between STX and ETX into a packet, resolving
     * DLE escape sequences, and queue it for the state thread.
     ********************************************************************/

    private int rxLen;
    private int rxDataLen;
    /**
     * Holds one frame including its leading PIM_STX; at most 1023 chars are stored, leaving room
     * for the terminating '\0'.
     */
    private char[] rxBuffer = new char[1024];           // receive buffer

    /**
     * parser and send copy this field to a local first because close may set it to null at any
     * time.
     */
    private Thread stateThread  = null;

    /**
     * rxLen and rxBuffer persist between calls, so a frame may arrive split across several reads;
     * rxLen > 0 means a frame is open.
     */
    private void parser(byte [] buffer, int length )
    {
        boolean      lastWasEsc = false;

        // Assume string start with *
        for( int i=0; i < length; i++ )
        {
            if( buffer[i] == PIM_STX )
            {
                // A new PIM_STX discards any unfinished frame and starts over with the PIM_STX at
                // index 0.
                if( rxLen > 0 )  // partial packet pending? start over
                {
                    rxLen = 0;
                }
                rxBuffer[rxLen++] = (char)buffer[i];
                lastWasEsc = false;
                continue;
            }

            // PIM_ETX only closes an open frame. Example: PIM_STX, two command bytes, a space and
            // PIM_ETX give a 4-char packet with the command at indices 1 and 2, as processPacket
            // expects.
            if( rxLen > 0 && buffer[i] == PIM_ETX )       // ETX?
            {
                rxBuffer[rxLen] = '\0';

                // send to other task
                char [] newStr = new char[rxLen];
                // Exactly rxLen chars are copied, so neither the '\0' nor the PIM_ETX is part of
                // the queued packet.
                System.arraycopy(rxBuffer,0, newStr,0, rxLen );

                synchronized (rxMsgQ)
                {
                    rxMsgQ.add(newStr);
                }

                Thread st = stateThread;
                if( st != null )
                {
                    // Wakes the state thread so the packet is processed without waiting out its
                    // sleep.
                    st.interrupt();
                }
                rxDataLen = -1;
                rxBuffer[0] = '\0';
                rxLen = 0;
                lastWasEsc = false;
                continue;
            }

            // Bytes outside a frame, between a PIM_ETX and the next PIM_STX, are dropped.
            if( rxLen <= 0 )                        // start of msg received?
            {
                lastWasEsc = false;							// no, ignore

                continue;
            }

            /////////////////////////////////
            // At this point we are bracketed
            /////////////////////////////////

            if( rxLen >= rxBuffer.length - 1 )    // no room? then something wrong...
            {
                // An overlong frame is discarded, and everything up to the next PIM_STX is ignored
                // because rxLen is 0.
                rxLen = 0;                          // reset pointer

                continue;                           // skip it
            }

            // PIM_DLE itself is not stored; it only marks the next byte as an escape code.
            if( buffer[i] == PIM_DLE )            // Esc sequence?
            {
                lastWasEsc = true;
                continue;
            }

            if( !lastWasEsc )
            {
                switch( buffer[i] )
                {
                    // Unescaped line feeds never reach the packet.
                    case 0x0A:                          // line feed
                        // ignore it
                        break;

                    default:
                        rxBuffer[rxLen++] = (char)buffer[i];
                        break;
                }
            }
            else
            {
                // Undoes escape: 'A' gives '*' (PIM_STX), 'B' gives '\r' (the value of PIM_ETX),
                // 'C' gives '^' (PIM_DLE); any other byte after PIM_DLE is dropped.
                switch( (char)buffer[i] )
                {
                    case 'A':
                        rxBuffer[rxLen++] = '*';
                        break;
                    case 'B':
                        rxBuffer[rxLen++] = '\r';
                        break;
                    case 'C':
                        rxBuffer[rxLen++] = '^';
                        break;
                }

                lastWasEsc = false;
            }
        }
    }

    /**
     * Runs on the caller's thread; completed frames reach the state thread only through rxMsgQ.
     */
    protected void read( byte [] buffer, int length )
    {
        parser( buffer, length );
    }

    /**
     * Each of the three framing values grows into two chars, so a 5-char payload holding one
     * PIM_STX comes back as 6 chars.
     */
    private static char [] escape( char [] data, int dataLen )
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < dataLen; i++ )
        {
            char c = data[i];
            if( c == PIM_STX )      sb.append((char)PIM_DLE).append('A');
            else if( c == PIM_ETX ) sb.append((char)PIM_DLE).append('B');
            else if( c == PIM_DLE ) sb.append((char)PIM_DLE).append('C');
            else                    sb.append(c);
        }
        return sb.toString().toCharArray();
    }

    /**
     * Builds '*', the command's high byte, its low byte, a space, the escaped payload and PIM_ETX.
     * Example: command 0x4D4F with payload "1,0" gives 8 chars: '*', 0x4D, 0x4F, ' ', '1', ',',
     * '0', PIM_ETX. The header is not escaped.
     */
    private void send( int cmd, char [] data, int dataLen )
    {
        if( dataLen > 0 )
        {
            data = escape( data, dataLen );
            dataLen = data.length;
        }
        // Four header chars plus one for PIM_ETX; data may be null when dataLen is 0.
        char [] newData  = new char[dataLen+1+4];

        newData[0] = '*';
        newData[1] = (char)((cmd >> 8) & 0xFF);
        newData[2] = (char)(cmd  & 0xFF);
        newData[3] = ' ';                      // delimiter
        if( dataLen > 0 )
        {
            System.arraycopy(data,0, newData,4, dataLen );
            dataLen += 4;
        }
        else
        {
            dataLen = 4;
        }
        // dataLen now indexes the last slot, which receives PIM_ETX.
        newData[dataLen++] = PIM_ETX;

            // handshake and heartbeat packets go out at once, the rest are queued
            switch( cmd )
            {
                // Acknowledgements, negative acknowledgements and polls are written on the
                // caller's thread and never wait for an acknowledgement; every other command is
                // queued and retried by the state thread.
                case PKT_AK:
                    write(newData);
                    break;
                case PKT_NK:
                    write(newData);
                    break;
                case PKT_QP :
                    write(newData);
                    break;
                default:
                    synchronized (txMsgQ)
                    {
                        txMsgQ.add(newData);
                    }
                    // Interrupting the thread lets an idle pass stop its heartbeat sleep and
                    // transmit at once.
                    Thread st = stateThread;
                    if( st != null )
                    {
                        st.interrupt();
                    }
                    break;
            }
    }

    private boolean write( char [] data )
    {
        // Each char is narrowed to a byte, keeping its low 8 bits.
        byte [] newData = new byte[data.length];

        pim.log( "TX "+dbgString( data ) );
        for( int i = 0; i < data.length; i++ )
        {
            newData[i] = (byte)data[i];
        }

        return pim.write(newData);
    }

    /**
     * Synchronized with close; once STATE_END is set, no later call changes the state.
     */
    private synchronized void setState(int st)
    {
        if( state == STATE_END )
        {
            return;
        }
        state = st;
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }


    /**
     * Example: chars PIM_STX, 0x41, 0x4B, 0x0D give the prefix "0x414B-", '*' from PIM_STX, the
     * two printable letters, then "[0d]"; non-printable values appear as lowercase hex, padded to
     * two digits when at most 0x0F.
     */
    private String dbgString( char [] data )
    {
        String str = "";

        if( data == null )
        {
            return "NO DATA";
        }
        
        if( data.length > 2 )
        {
            str = String.format("0x%X", (data[1]*256) + data[2]) + "-";
        }


        for( int i = 0; i < data.length; i++ )
        {
            if( data[i] >= 0x20 && data[i] <= 0x7E )
            {
                str += Character.toString(data[i]);
            }
            else
            {
                str += "[";
                if (data[i] <= 0x0F)
                {
                    str += "0";
                }
                str += Long.toHexString(data[i]) + "]";
            }
        }
        return str;
    }


    /**
     * Takes at most one packet; returns 0 when the queue is empty or the packet is too short to
     * hold a command, otherwise the command value.
     */
    private int processPacket()
    {
        char [] pkt;
        int        cmd;
        boolean    sendAK   = true;

        synchronized( rxMsgQ )
        {
            if( rxMsgQ.isEmpty() )
            {
                return 0;
            }

            pkt = rxMsgQ.remove();
        }
        if( pkt == null || pkt.length < 3 )
        {
            return 0;
        }

        // Recombines the two header chars that send split, high byte first.
        cmd = (pkt[1]*256) + pkt[2];
        pim.log("RX " + dbgString(pkt) );
        switch( cmd )
        {
            case PKT_ACK:
                sendAK = false;
                pim.log("AC " + dbgString(currPacket));
                break;

            case PKT_NAK:
                sendAK = false;
                break;
        }

        if( sendAK )
        {
            // PKT_ACK equals PKT_AK, so send writes this at once instead of queueing it; it goes
            // out even while a queued packet awaits its own acknowledgement.
            send( PKT_ACK, null, 0 );

            // The string is the whole packet, including PIM_STX and the header.
            pim.event( PIMInterface.PACKET, cmd, String.valueOf(pkt) );
        }
        return cmd;
    }


    /********************************************************************
     *
     * Packet Commands
     *
     ********************************************************************/

    //////////////////////
// PIM Packet Types
    ////////////////////


    //---------------------------------------------------------------
// Handshaking Commands
//---------------------------------------------------------------
    public static final int PKT_ACK = 0x414B;   // Acknowledgement Packet
    /**
     * Same value as PKT_ACK; send matches this name while processPacket matches PKT_ACK.
     */
    public static final int PKT_AK  = 0x414B;   // Acknowledgement Packet
    public static final int PKT_NAK = 0x4E4B;   // Handshake Failure Packet
    public static final int PKT_NK  = 0x4E4B;   // Handshake Failure Packet
    /**
     * Written directly by the state thread when the link is quiet; no acknowledgement is awaited.
     */
    public static final int PKT_QP  = 0x5150;   // Heartbeat poll
    public static final int PKT_CS	= 0x4353;   // Request for Connection Status
    public static final int PKT_CC	= 0x4343;   // Connect
    public static final int PKT_DR	= 0x4452;   // Diagnostic request
    public static final int PKT_ET  = 0x4554;   // E-Taxi Cmd
    //---------------------------------------------------------------
// Data Request Commands
//---------------------------------------------------------------
    public static final int PKT_DF	= 0x4446;   // Request for Driver ID
    public static final int PKT_LI  = 0x4C49;   // Driver Log In
    public static final int PKT_LO  = 0x4C4F;   // Driver Log Out
    /**
     * booked sends PKT_LB for a non-zero function and PKT_LT otherwise.
     */
    public static final int PKT_LB  = 0x4C42;   // Booked Status
    public static final int PKT_LT  = 0x4C54;   // Booked Status
    public static final int PKT_DV  = 0x4456;   // Void
    public static final int PKT_DY	= 0x4459;   // Yes Response From Driver
    public static final int PKT_DN	= 0x444E;   // No Response From Driver
    public static final int PKT_DM  = 0x444D;   // Exit
    //---------------------------------------------------------------
// Display Commands
//---------------------------------------------------------------
    public static final int PKT_PR  = 0x5052;   // Print On Line
    public static final int PKT_PI	= 0x5049;
    public static final int PKT_PW  = 0x5057;   // Power Up
    public static final int PKT_PS	= 0x5053;   // Print Start / Receipt
    public static final int PKT_PT  = 0x5054;
    public static final int PKT_PC  = 0x5043;
    public static final int PKT_PD  = 0x5044;
    public static final int PKT_PP  = 0x5050;
    public static final int PKT_BP	= 0x4250;   // Block PM Field
    public static final int PKT_QG	= 0x5147;   // New Request for Current Payment Information
    public static final int PKT_PL	= 0x504C;   // Initiate pin entry from the external pin pad (non-secure)
    public static final int PKT_PE	= 0x5045;   // Abort/Complete pin entry from the external pin pad (non-secure)
    public static final int PKT_PA	= 0x5041;   // Payment Abort
    public static final int PKT_PF	= 0x5046;   // Payment Done
    public static final int PKT_TA  = 0x5441;   // E-Taxi Trip Accept
    public static final int PKT_TU  = 0x5455;   // E-Taxi Trip Update
    //---------------------------------------------------------------
// State Information Commands
//---------------------------------------------------------------
    public static final int PKT_LR  = 0x4C52;   // Light Remote Cmd
    public static final int PKT_GP	= 0x4750;   // GPS Cmd
    public static final int PKT_GR	= 0x4752;
    public static final int PKT_GS	= 0x4753;   // Read the GPS Cmd
    public static final int PKT_RV  = 0x5256;   // Read Vehicle
    //---------------------------------------------------------------
// Meter Status Commands
//---------------------------------------------------------------
    public static final int PKT_ME  = 0x4D45;   // Meter Enable
    public static final int PKT_MA  = 0x4D41;   // Meter Disable
    public static final int PKT_MF  = 0x4D46;   // Meter Information
    public static final int PKT_MT	= 0x4D54;   // Meter Type
    public static final int PKT_MO	= 0x4D4F;   // Meter On
    public static final int PKT_MN	= 0x4D4E;   // Meter Off
    public static final int PKT_GM	= 0x474D;   // Get Meter Status
    //---------------------------------------------------------------
// Download Cmd Packet Types
//---------------------------------------------------------------
    public static final int PKT_RG	= 0x5247;   // Status
    public static final int PKT_PB  = 0x5042;   // Download ready
    public static final int PKT_FD  = 0x4644;   // Flash Update
    public static final int PKT_MR  = 0x4D52;   // Request Meter Information
    public static final int PKT_MV	= 0x4D56;   // Version Cmd
    public static final int PKT_MS  = 0x4D53;   // Request nonresettable trip data of trip number
    public static final int PKT_Mt  = 0x4D74;	// Meter Trip Stats
    public static final int PKT_Ms	= 0x4D73;   // Meter status Cmd
    public static final int PKT_SM  = 0x534D;   // Meter Start Cmd






    /********************************************************************
     *
     * PIM API
     *
     ********************************************************************/

    /* Connection Status */
    public void status(long driverId, int PIMId) {
        // Example: driverId 1234 and PIMId 7 give payload "1234,7".
        char[] data = (String.valueOf(driverId) + PIM_SEPARATOR + String.valueOf(PIMId)).toCharArray();
        send(PKT_RG, data, data.length);
    }

    public void powerup() {
        // Queued with an empty payload, so escape is skipped and the frame is 5 chars.
        send(PKT_PW, null, 0);
    }

    /** Trip statistics */
    public void meterTripStats(int MeterState, int VacantsPerHour, long TotalFare, long TotalTip, int TripsToday, long TotalExtras, long TotalMiles) {
        // Seven values joined by PIM_SEPARATOR in parameter order; the MeterState parameter hides
        // the field of the same name.
        char[] data = (String.valueOf(MeterState) + PIM_SEPARATOR
                + String.valueOf(VacantsPerHour) + PIM_SEPARATOR
                + String.valueOf(TotalFare) + PIM_SEPARATOR
                + String.valueOf(TotalTip) + PIM_SEPARATOR
                + String.valueOf(TripsToday) + PIM_SEPARATOR
                + String.valueOf(TotalExtras) + PIM_SEPARATOR
                + String.valueOf(TotalMiles)).toCharArray();
        send(PKT_Mt, data, data.length);
    }

    /** Meter statistics */
    public void meterStats(int TripNum, double TripFare, double TripTip, int FareCount, double NTripNum, int TripNum2, int Mode) {
        // Doubles use String.valueOf, so 3.0 is sent as "3.0" and 12.5 as "12.5".
        char[] data = (String.valueOf(TripNum) + PIM_SEPARATOR
                + String.valueOf(TripFare) + PIM_SEPARATOR
                + String.valueOf(TripTip) + PIM_SEPARATOR
                + String.valueOf(FareCount) + PIM_SEPARATOR
                + String.valueOf(NTripNum) + PIM_SEPARATOR
                + String.valueOf(TripNum2) + PIM_SEPARATOR
                + String.valueOf(Mode)).toCharArray();
        send(PKT_Ms, data, data.length);
    }

    /** Meter information */
    public void meterInfo(int MeterVendor, int MeterType, int MeterSerialNum, int MeterVersion) {
        char[] data = (String.valueOf(MeterVendor) + PIM_SEPARATOR
                + String.valueOf(MeterType) + PIM_SEPARATOR
                + String.valueOf(MeterSerialNum) + PIM_SEPARATOR
                + String.valueOf(MeterVersion)).toCharArray();
        send(PKT_MF, data, data.length);
    }

    /** Diagnostic request */
    public void diag(String keyPressData) {
        char[] data = keyPressData.toCharArray();
        send(PKT_DR, data, data.length);
    }

    /* State information */
    /** Meter type */
    public void meterType(int meterType, int lightBar, int tripMode) {

        char[] data = (String.valueOf(meterType) + PIM_SEPARATOR
                + String.valueOf(lightBar) + PIM_SEPARATOR
                + String.valueOf(tripMode)).toCharArray();
        send(PKT_MT, data, data.length);
    }

    /** Booked status */
    public void booked(long driverId, int function) {
        char[] data = String.valueOf(driverId).toCharArray();
        // Any non-zero function selects PKT_LB.
        if (function != 0) {
            send(PKT_LB, data, data.length);
        } else {
            send(PKT_LT, data, data.length);
        }
    }

    /** Driver log in / log out */
    public void driverid(long driverId) {
        char[] data = String.valueOf(driverId).toCharArray();
        // A driverId of 0 sends PKT_LO with payload "0"; any other value logs in.
        if (driverId != 0) {
            send(PKT_LI, data, data.length);
        } else {
            send(PKT_LO, data, data.length);
        }
    }

    /** meter off */
    public void meterOff(int meterType, int type, int rate, long amount, int noop, int status) {
        char[] data = (String.valueOf(meterType) + PIM_SEPARATOR
                + String.valueOf(type) + PIM_SEPARATOR
                + String.valueOf(rate) + PIM_SEPARATOR
                + String.valueOf(amount) + PIM_SEPARATOR
                + String.valueOf(noop) + PIM_SEPARATOR
                + String.valueOf(status)).toCharArray();
        send(PKT_MN, data, data.length);
    }

    /**meter on */
    public void meterOn(int meterType, int status) {
        char[] data = (String.valueOf(meterType) + PIM_SEPARATOR
                + String.valueOf(status)).toCharArray();
        send(PKT_MO, data, data.length);
    }

    public void paymentBlock(String paymentType, String tripType) {
        char[] data = (paymentType + PIM_SEPARATOR + tripType).toCharArray();
        send(PKT_BP, data, data.length);
    }


    /** Display Commands */
    public void print(String strToPrint, String noop) {
        // The second argument is always appended after a separator, even when it is empty.
        char[] data = (strToPrint + PIM_SEPARATOR + noop).toCharArray();
        send(PKT_PR, data, data.length);
    }

    public void printStart(String comment) {
        char[] data = comment.toCharArray();
        send(PKT_PS, data, data.length);
    }

    /**
     * Uses the same command as printStart, with the like value and a separator in front of the
     * comment.
     */
    public void printReceipt(int like, String comment) {
        char[] data = (String.valueOf(like) + PIM_SEPARATOR + comment).toCharArray();
        send(PKT_PS, data, data.length);
    }

    public void paymentDone() {
        // Empty payload, so send skips escaping and builds a 5-char frame.
        char[] data = "".toCharArray();
        send(PKT_PF, data, data.length);
    }

    public void paymentAbort() {
        char[] data = "".toCharArray();
        send(PKT_PA, data, data.length);
    }

    /** E-Taxi trip accept */
    public void ArroTripA(String data) {
        char[] cmd = data.toCharArray();
        send(PKT_TA, cmd, cmd.length);
    }

    /** E-taxi trip update */
    public void ArroTripU(String data) {
        char[] cmd = data.toCharArray();
        send(PKT_TU, cmd, cmd.length);
    }

    /** meter enable */
    public void meterEnable(boolean enabled) {
        // Payload is "1" when enabled, otherwise "0".
        char[] data = String.valueOf(enabled ? "1" : "0").toCharArray();
        send(PKT_ME, data, data.length);
    }

    public void yes(String question) {
        char[] data = question.toCharArray();
        send(PKT_DY, data, data.length);
    }

    public void no(String question) {
        char[] data = question.toCharArray();
        send(PKT_DN, data, data.length);
    }

    public void exit(String text) {
        char[] data = text.toCharArray();
        send(PKT_DM, data, data.length);
    }

    public void voidIt(String text) {
        char[] data = text.toCharArray();
        send(PKT_DV, data, data.length);
    }

    public void connect(long driverId, int infoPresent, int lightBar, String tripInfo)
    {
        // tripInfo comes last, so any commas inside it extend the field list.
        char[] data = (String.valueOf(driverId) + "," + String.valueOf(infoPresent)
                + "," + String.valueOf(lightBar) + "," + tripInfo).toCharArray();
        send(PKT_CC, data, data.length);
    }


    protected boolean disable()
    {
        return true;
    }

    protected boolean enable()
    {
        return true;
    }

    // Default version of the call. Override it in a subclass

    public void event(int eventNo, int eventData, String eventStr)
    {

    }
}
