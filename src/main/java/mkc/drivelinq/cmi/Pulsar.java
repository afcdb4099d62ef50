/*
 * Implements a framed ASCII command protocol to a fare meter over a byte link provided by the CMI
 * object, and turns the meter's replies into CMI callbacks. meterRead splits incoming bytes into
 * '|'…'\r' packets and queues them for one background thread started in the constructor. Each pass
 * of that thread parses at most one packet in pulsProcessPacket and acknowledges it. It then runs
 * a state machine that sends queued commands one at a time, waits up to a second for ACK or NAK,
 * and retransmits. The request and print methods queue packets and wake the thread instead of
 * writing directly, so they return before the meter answers. A print job needs printStart, then
 * printLine calls, then printEnd, which is the order print uses.
 */
package mkc.drivelinq.cmi;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Every write to the link happens on the state thread. Other threads reach it only through the two
 * queues, the volatile state and plain fields that the thread reads.
 */
public class Pulsar extends Meter {
    /**
     * ACK and NAK are recognized by the first command character, at index 1 of a received packet.
     * Outgoing packets with these commands skip txMsgQ and are written at once.
     */
    static final char   CMD_ACK           = 'A';
    static final char   CMD_NAK           = 'N';
    /**
     * STX is the '|' preamble and ETX the '\r' terminator that meterRead scans for.
     * pulsarBuildPacket wraps every outgoing packet in them.
     */
    static final byte   STX               = 0x7C;
    static final byte   ETX               = 0x0D;
    /**
     * meterRead accepts a packet once at least MIN_MSG_SIZE - 1 chars come before the ETX, so '|',
     * CMD1 and CMD2 are enough.
     */
    static final int    MIN_MSG_SIZE      = 4; // STX, CMD1, CMD2, ETX
    /**
     * The largest payload pulsarBuildPacket will frame. It also sizes the print buffer, so one
     * 'CP' packet carries at most 124 characters.
     */
    static final int    MAX_MSG_DATA_SIZE = 124;
    static final int    MAX_MSG_SIZE      = MAX_MSG_DATA_SIZE + 4; // STX, CMD1, CMD2, *DATA, ETX
    /**
     * Link health starts as INIT and becomes CONNECTED on the first received packet. After six
     * consecutive ACK timeouts it drops to INIT_FAILURE if never connected, or to DISCONNECTED
     * otherwise.
     */
    static final int    CONN_STATE_INIT         = 0;
    static final int    CONN_STATE_INIT_FAILURE = 1;
    static final int    CONN_STATE_DISCONNECTED = 2;
    static final int    CONN_STATE_CONNECTED    = 3;
    /**
     * States of the state thread. STATE_END stops its loop and cannot be left once set.
     */
    static final int    STATE_END             = 0;
    static final int    STATE_INIT            = 1;
    static final int    STATE_IDLE            = 2;
    static final int    STATE_WAIT_ACK        = 3;
    static final int    STATE_CALL_SEP        = 4;
    static final int    STATE_BUSY            = 5;
    static final int    STATE_PRINT_BUSY      = 6;

    /**
     * One pair per instance, so a reopened meter starts empty; each access locks on the list.
     */
    private LinkedList<char []> rxMsgQ = new LinkedList<>();
    /**
     * Holds fully framed outgoing command packets in FIFO order. ACK and NAK packets never enter
     * it.
     */
    private LinkedList<char []> txMsgQ = new LinkedList<>();

    /**
     * Volatile because close writes it from the caller's thread while the state thread tests it in
     * its loop condition.
     */
    private volatile int state      = STATE_INIT;
    /**
     * Monotonic millisecond time of the last setPulsState call. WAIT_ACK, CALL_SEP and PRINT_BUSY
     * measure their timeouts from it.
     */
    private long    stateTime       = 0;
    /**
     * Counts consecutive ACK timeouts. Any received packet clears it, and six in a row mark the
     * link down.
     */
    private int     timeoutCnt      = 0;    // Initialize timeout counter
    private int     callSepTime     = 50;   // 50msec call separation
    /**
     * Drives the 10 s idle status poll. It is also moved forward when that poll is queued, so
     * polls repeat at most every 10 s while the meter is silent.
     */
    private long    lastRxTime      = 0;    // Last time message received from host
    private int     connState       = CONN_STATE_INIT;
    /**
     * The command waiting for ACK or NAK. It is kept across retransmissions so IDLE resends the
     * same array, and cleared when it is acknowledged, rejected or abandoned.
     */
    private char [] currPacket      = null; // Pointer to packet being processed
    private int     retransCnt      = 0;

    /**
     * meterRead and pulsarBuildPacket use this to wake the loop from other threads. close sets it
     * to null.
     */
    private Thread  stateThread     = null;
    private CMI     cmi             = null;

    /**
     * printer and printWidth come from the 'ID' reply or a 'PA' report. printLine pads or clips
     * every line to printWidth.
     */
    private boolean printer         = false;
    private int     printWidth      = 0;
    /**
     * printing is set when a 'CP' packet is queued, and cleared by 'PA' or by the PRINT_BUSY
     * timeout. printItems counts queued 'CP' packets that are not yet resolved.
     */
    private boolean printing        = false;
    private int     printItems      = 0;
    /**
     * Non-null only between printStart and printEnd. printLine ignores lines outside that window.
     */
    private char [] printBuff       = null; // Buffer to hold printer data
    private int     printBuffLen    = 0;
    /**
     * Set when an 'RF' request is acknowledged, so the next 'TF' reply goes to meterTripData
     * instead of meterFareUpdate.
     */
    private boolean fareRequested   = false;
    /**
     * Cleared when a long 'TF' reply carries the rate, or when an 'RR' request is rejected with
     * 'U'. While it is set, each 'TA' queues an 'RR'.
     */
    private boolean requestRate     = true;
    private int     currentRate     = 1;
    /**
     * Set by requestMeterStats. The next parsed 'TS' reply then queues a 'CA' packet with data
     * "1".
     */
    private boolean clearStats      = false;

    /**
     * Holds one packet from '|' up to, but not including, '\r'. rxLen is 0 while no preamble has
     * been seen.
     */
    private char [] rxBuffer        = new char[1024];   // Buffer for RX data
    private int     rxLen           = 0;                // Length of received data in buffer

    /**
     * The state is set to INIT before the thread starts. stateThread is assigned before start, so
     * the thread's own pulsarBuildPacket calls interrupt itself and its next sleep returns at
     * once.
     */
    public Pulsar(CMI cmi) {
        this.cmi = cmi;

        setPulsState(STATE_INIT);

        stateThread = new Thread(new StateThread());
        stateThread.setName("PulsarStateThread");
        stateThread.start();
    }

    /**
     * Setting STATE_END ends the loop at its next check, and the interrupt cuts short any sleep so
     * that happens promptly. Once stateThread is null, meterRead and pulsarBuildPacket no longer
     * wake it.
     */
    protected synchronized boolean close() {
        state = STATE_END;
        stateThread.interrupt();

        stateThread = null;

        return true;
    }

    /**
     * Owns rxBuffer and rxLen, and passes finished packets to the state thread only through
     * rxMsgQ. Bytes before the first '|' are dropped. For example, the bytes '|','A','K','\r'
     * produce the 4-char packet {'|','A','K','\r'}, which pulsProcessPacket reads as an ACK.
     */
    protected void meterRead(byte[] data, int length) {
        char    currentChar;
        int     i = 0;

        while (length > 0) {
            // Convert unsigned byte to char
            currentChar = (char) (data[i++] & 0x7F);
            length--;

            switch (currentChar) {
            case '|': // Preamble, restart buffering
                // A new preamble discards any partial packet, so a lost terminator costs only that
                // one packet.
                rxLen = 0;
                rxBuffer[rxLen++] = currentChar;
                // REVIEW Need to indicate failed packet
                break;

            case '\r': // End of packet
                // Storing the '\r' would overflow the buffer, so the packet is dropped.
                if (rxLen >= rxBuffer.length) { // Too long
                    rxLen = 0;
                } else if (rxLen < MIN_MSG_SIZE - 1) { // Too short
                    // Ignore, could be prior packet fragment
                } else { // Push into queue for state thread to process
                    // The '\r' is kept, so ETX is the last char of the copy. The short 'TF' parser
                    // relies on this when it checks msg[13].
                    rxBuffer[rxLen++] = currentChar;

                    char [] msg = new char[rxLen];
                    System.arraycopy(rxBuffer, 0, msg, 0, rxLen);
                    synchronized(rxMsgQ) {
                        rxMsgQ.add(msg);
                    }

                    // A local copy, so a close that nulls stateThread between the test and the
                    // call cannot cause a null dereference.
                    Thread t = stateThread;
                    if (t != null)
                        t.interrupt();
                    rxLen = 0;
                }
                break;

            default:
                if (rxLen >= rxBuffer.length) {
                    // Buffer full, drop the message and wait for the next preamble
                    rxLen = 0;
                } else if (rxLen > 0) {
                    // Only chars that follow a preamble are stored.
                    rxBuffer[rxLen++] = currentChar;
                }
                break;
            }
        }
    }

    /**
     * Queues 'RF'. Its ACK sets fareRequested, so the resulting 'TF' is reported as trip data.
     */
    protected boolean requestTripDetails() {
        pulsarBuildPacket('R', 'F', null, 0);
        return true;
    }

    /**
     * Queues 'RD'. When resetStats is true, the next parsed 'TS' reply also queues a 'CA' clear.
     */
    protected boolean requestMeterStats(boolean resetStats) {
        pulsarBuildPacket('R', 'D', null, 0);
        clearStats = resetStats;
        return true;
    }

    /**
     * Queues 'CE'. cmi.meterEnabled is called only when the meter ACKs it.
     */
    protected boolean enableMeter() {
        pulsarBuildPacket('C', 'E', null, 0);
        return true;
    }

    /**
     * Queues 'CD'. cmi.meterDisabled is called only when the meter ACKs it.
     */
    protected boolean disableMeter() {
        pulsarBuildPacket('C', 'D', null, 0);
        return true;
    }

    /**
     * Opens a print job. It allocates a fresh 124-char buffer, replacing any unfinished one, and
     * queues 'CK' ahead of the 'CP' and 'CL' packets the job produces.
     */
    protected boolean printStart() {
        printBuff = new char[MAX_MSG_DATA_SIZE];
        printBuffLen = 0;
        pulsarBuildPacket('C', 'K', null, 0);
        return true;
    }

    /**
     * Flushes a partly filled buffer as a final 'CP' and then always queues 'CL'. Because
     * printBuff becomes null, later printLine calls are ignored until the next printStart.
     */
    protected boolean printEnd() {
        if (printBuff != null && printBuffLen > 0) {
            // Print remaining buffer (if any) followed by the clear
            pulsarBuildPacket('C', 'P', printBuff, printBuffLen);
            printItems++;
            printing = true;
            printBuffLen = 0;
            printBuff = null;
        }
        pulsarBuildPacket('C', 'L', null, 0);
        return true;
    }

    /**
     * Appends one fixed-width line to printBuff, flushing a full buffer as a 'CP' packet first.
     * With printWidth 16, seven lines fill 112 chars; the eighth would make 128 > 124, so those
     * 112 chars are queued and the eighth line starts a new buffer. With printWidth 0, every line
     * is clipped to empty.
     */
    protected boolean printLine (String line) {
        if (printBuff != null) {
            char [] lineBuff;
            int lineLen;

            // Translate CR to space
            line = line.replace('\r', ' ');

            // Pad/clip to printWidth
            if (line.length() < printWidth) {
                // Add padding
                for (int i = printWidth - line.length(); i > 0; i--) {
                    line = line.concat(" ");
                }
            } else if (line.length() > printWidth) {
                // Clip
                line = line.substring(0, printWidth);
            }
            // Split if message would be to long
            if (printBuffLen + line.length() > MAX_MSG_DATA_SIZE) {
                // pulsarBuildPacket copies printBuff into a new packet array, so reusing the
                // buffer afterwards does not change the queued packet.
                pulsarBuildPacket('C', 'P', printBuff, printBuffLen);
                printItems++;
                printing = true;
                printBuffLen = 0;
            }
            lineBuff = line.toCharArray();

            // line.length() equals printWidth here, and this class only sets printWidth to 0 or
            // 16, so the copy fits within the 124-char buffer.
            System.arraycopy(lineBuff, 0, printBuff, printBuffLen, line.length());
            printBuffLen += line.length();
        }
        return true;
    }

    protected boolean print(String text, boolean beep) {
        printStart();
        String [] line;
        // Two-character ESC sequences are removed before splitting, so they take no columns in the
        // padded lines. Other control characters pass through unchanged.
        text = text.replace("\033N", "");
        text = text.replace("\033B", "");
        text = text.replace("\033U", "");
        text = text.replace("\033I", "");
        text = text.replace("\033H", "");
        text = text.replace("\033W", "");
        text = text.replace("\033D", "");
        text = text.replace("\033S", "");
        text = text.replace("\033R", "");
        text = text.replace("\033F", "");

        // Each '\n'-separated piece becomes one padded line. String.split drops trailing empty
        // strings, so trailing blank lines are not printed.
        line = text.split("\n");
        for (int i = 0; i < line.length; i++) {
            printLine(line[i]);
        }
        printEnd();
        return true;
    }

    /**
     * Builds STX, command, parameter, data and ETX, and length + 4 is exactly that size; for
     * example, 'CA' with "1" gives 5 chars. Data longer than MAX_MSG_DATA_SIZE is silently
     * dropped. This is called both from caller threads and from the state thread.
     */
    private void pulsarBuildPacket(char command, char parameter, char[] data, int length) {
        int     i = 0;
        char[]  packet = new char [length + 4];

        if (length > MAX_MSG_DATA_SIZE)
            return;

        packet[i++] = STX;
        packet[i++] = command;
        packet[i++] = parameter;

        if (length > 0) {
            System.arraycopy(data, 0, packet, i, length);
            i += length;
        }

        packet[i++] = ETX;

        // ACK and NAK replies go straight out. If they were queued, IDLE would send them and then
        // wait for an ACK of the ACK.
        if (command == CMD_ACK || command == CMD_NAK) {
            pulsarWrite(packet);
        } else {
            synchronized(txMsgQ) {
                txMsgQ.add(packet);
            }

            // Wakes the state thread from its sleep, so IDLE picks up the packet without waiting
            // up to 10 s.
            if (stateThread != null)
                stateThread.interrupt();
        }

        // REVIEW Need to handle return from pulsarWrite()
    }

    /**
     * Logs printable chars as themselves and all others as two-digit hex, then sends every byte
     * with odd parity in bit 7. For example, 'A' (0x41) has two set bits and goes out as 0xC1,
     * while 'C' (0x43) has three and is sent unchanged.
     */
    private boolean pulsarWrite(char[] msg) {
        String logMsg = "M TX Pkt - ";
        for (int i = 0; i < msg.length; i++) {
            if (msg[i] > ' ' && msg[i] <= '~') {
                logMsg = logMsg + Character.toString(msg[i]) + ' ';
            } else {
                if ((long) msg[i] <= 15) {
                    logMsg = logMsg + '0'; // add leading zero before single hex digit
                }
                logMsg = logMsg + Long.toHexString((long) msg[i]) + ' ';
            }
        }
        cmi.cmiLog(logMsg);

        byte[] msgOut = new byte[msg.length];

        // Convert char[] to byte[] and set the MSB if needed
        for (int i = 0; i < msg.length; i++) {
            byte    b = (byte) msg[i];
            if (isEven(b))
                b |= 0x80;
            msgOut[i] = b;
        }
        return cmi.meterWrite(msgOut);
    }

    /**
     * Reads len digit chars starting at offset, with the last char as the most significant digit,
     * so '1','2','3' gives 321. Each char adds its value minus '0', so the field must hold digits.
     */
    private int pulsStrToInt(char[] str, int offset, int len) {
        int result = 0;
        for (int i = offset + len - 1; i >= offset; i--) {
            result = result * 10 + (str[i] - '0');
        }
        return result;
    }

    /**
     * Synchronized with close, so once STATE_END is set no later transition from the state thread
     * can overwrite it, and the loop is sure to exit. It also stamps stateTime for the per-state
     * timeouts.
     */
    private synchronized void  setPulsState(int newState) {
        if (state == STATE_END)
            return;
        state = newState;
        // nanoTime is monotonic, so changes to the wall clock do not distort the timeouts.
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * The only consumer of both queues. Each pass handles at most one received packet, advances
     * the state machine, then sleeps unless more input is waiting.
     */
    private class StateThread implements Runnable {
        public void run() {
            long    currTime;
            // sleepTime persists between passes. Each state that acts sets the delay for the next
            // sleep.
            long    sleepTime = 0;
            char []    packet = null;

            while (state != STATE_END) {
                currTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); // Get current time in msec
                packet = pulsProcessPacket(); // Process RX packet in MsgQ

                // Two spaces mean no packet was waiting. Any real packet, even an ACK, counts as
                // proof that the meter is alive.
                if (packet[0] != ' ') {
                    lastRxTime = currTime;
                    if (connState != CONN_STATE_CONNECTED) {
                        // A reply after a disconnect restarts the handshake. The pending command
                        // is dropped, and INIT sends the info, status and enable requests again.
                        if (connState != CONN_STATE_INIT) {
                            // Restarting
                            setPulsState(STATE_INIT);
                            currPacket = null;
                            sleepTime = 100;
                        }
                        connState = CONN_STATE_CONNECTED;
                        cmi.meterConnected();
                    }
                    timeoutCnt = 0;
                }
                switch (state) {
                // The three requests are appended behind anything already queued and are then sent
                // one at a time from IDLE. Because pulsarBuildPacket interrupts this same thread,
                // the next sleep returns immediately.
                case STATE_INIT:
                    // Initialize meter: request info and status, then enable
                    pulsarBuildPacket('R', 'I', null, 0);
                    pulsarBuildPacket('R', 'S', null, 0);
                    pulsarBuildPacket('C', 'E', null, 0);
                    setPulsState(STATE_IDLE);
                    sleepTime = 100;
                    break;
                case STATE_IDLE:
                    // Check for message from host or idle timeout
                    if (currPacket == null) {
                        synchronized(txMsgQ) {
                            if (txMsgQ.isEmpty()) {
                                // With nothing to send and no reply for more than 10 s, an 'RS'
                                // poll is queued. Resetting lastRxTime spaces the polls 10 s
                                // apart.
                                if (currTime - lastRxTime > 10000) {
                                    // Idle for >10 sec, request status
                                    pulsarBuildPacket('R', 'S', null, 0);
                                    lastRxTime = currTime;
                                }
                                sleepTime = 10000;
                            } else {
                                // retransCnt restarts for each packet taken from the queue.
                                currPacket = txMsgQ.remove();
                                retransCnt = 0;
                            }
                        }
                    }

                    if (currPacket != null) {
                        // This is also the resend path. After a timeout with retries left,
                        // WAIT_ACK returns here with currPacket still set, so the same packet is
                        // written again.
                        pulsarWrite(currPacket);

                        setPulsState(STATE_WAIT_ACK);
                        sleepTime = 1000;
                    }
                    break;
                case STATE_WAIT_ACK:
                    // Only an ACK seen in this state completes the command. ACKs that arrive in
                    // other states change nothing.
                    if (packet[0] == CMD_ACK) {
                        if (currPacket != null) {
                            retransCnt = 0;
                            // 'CL' ends a print job, so the thread waits in PRINT_BUSY for the
                            // meter's 'PA' before sending anything more.
                            if (currPacket[1] == 'C' &&
                                currPacket[2] == 'L') {
                                // CLear buffer, now in print busy
                                setPulsState(STATE_PRINT_BUSY);
                                sleepTime = 5000;
                            } else {
                                setPulsState(STATE_IDLE);
                                sleepTime = 100;
                            }
                            if (currPacket[1] == 'C' &&
                                currPacket[2] == 'P') {
                                // Blind assumption that all print was written to the buffer
                                //   ultimatly need to wait for the print (including line clear) have printed
                                //   for now assume we get new message and inhibit print from occuring until ready
                                printItems--; // Decrement print items count
                            } else if (currPacket[1] == 'C' &&
                                       currPacket[2] == 'E') {
                                cmi.meterEnabled();
                            } else if (currPacket[1] == 'C' &&
                                       currPacket[2] == 'D') {
                                cmi.meterDisabled();
                            } else if (currPacket[1] == 'R' &&
                                       currPacket[2] == 'F') {
                                fareRequested = true;
                            }
                            currPacket = null;
                        }
                    } else if (packet[0] == CMD_NAK) {
                        if (currPacket != null) {
                            if (currPacket[1] == 'C' &&
                                currPacket[2] == 'L') {
                                // CLear buffer, now in print busy
                                setPulsState(STATE_PRINT_BUSY);
                                sleepTime = 5000;
                            } else {
                                setPulsState(STATE_IDLE);
                                sleepTime = 100;
                            }
                            if (currPacket[1] == 'R' &&
                                currPacket[2] == 'R' &&
                                packet[1] == 'U') {
                                // Meter rejected the rate request with 'U'
                                requestRate = false;
                            } else if (currPacket[1] == 'C' &&
                                       currPacket[2] == 'P') {
                                printItems--; // If print failed, decrement print items count
                            }
                            currPacket = null;
                        }
                    // This is called when packet send and no ack/nack is received in 1sec
                    } else if (currTime - stateTime >= 1000) {
                        // Not ACK or NACK so timeout
                        retransCnt++;
                        if (retransCnt >= 3) { // Retransmited 3 times so abort packet and set state Idle
                            if (currPacket != null) {
                                if (currPacket[1] == 'C' &&
                                    currPacket[2] == 'L') {
                                    // CLear buffer, now in print busy
                                    setPulsState(STATE_PRINT_BUSY);
                                    sleepTime = 5000;
                                } else {
                                    setPulsState(STATE_IDLE);
                                    sleepTime = 100;
                                }
                                if (currPacket[1] == 'C' &&
                                    currPacket[2] == 'P') {
                                    printItems--;
                                }
                                currPacket = null;
                            }
                        } else {
                            setPulsState(STATE_IDLE);
                            sleepTime = 100;
                        }
                        // Every timeout, retried or final, counts toward the six that mark the
                        // link down. The count restarts after six and already-disconnected states
                        // are skipped, so meterDisconnected fires once per loss of contact.
                        timeoutCnt++;
                        if (timeoutCnt >= 6) {
                            timeoutCnt = 0;
                            if (connState == CONN_STATE_DISCONNECTED ||
                                connState == CONN_STATE_INIT_FAILURE) {
                                // Ignore, already disconnected
                            } else if (connState == CONN_STATE_INIT) {
                                connState = CONN_STATE_INIT_FAILURE;
                                cmi.meterDisconnected();
                            } else {
                                connState = CONN_STATE_DISCONNECTED;
                                cmi.meterDisconnected();
                            }
                        }
                    }
                    break;
                case STATE_CALL_SEP:
                    // More than callSepTime ms (50) must pass after entering this state.
                    if (currTime - stateTime > callSepTime) {
                        setPulsState(STATE_IDLE);
                    }
                    break;
                case STATE_PRINT_BUSY:
                    // Wait for message from meter that printout is complete
                    if (!printing) {
                        setPulsState(STATE_IDLE);
                        sleepTime = 100;
                    } else if (currTime - stateTime > 5000) {
                        // Print timeout
                        setPulsState(STATE_IDLE);
                        // After 5 s without 'PA' the print is reported done anyway, and printing
                        // is cleared.
                        printing = false;
                        cmi.printDone();
                        sleepTime = 100;
                    }
                    break;
                }
                // Skips sleeping while received packets are waiting, so a burst is drained one
                // packet per pass. An interrupt from meterRead or pulsarBuildPacket ends the sleep
                // early, and the exception is ignored because the loop re-checks state.
                if (rxMsgQ.isEmpty() && sleepTime != 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            } // end while

            cmi.cmiLog("Meter State Thread Ending");
        } // end run

    } // end StateThread

    /**
     * Takes one packet from rxMsgQ, logs it and dispatches on msg[1] and msg[2] to CMI callbacks.
     * It answers with 'AK' unless the packet is itself an ACK or NAK. It returns the two command
     * chars, or two spaces when the queue is empty.
     */
    private char [] pulsProcessPacket() {
        char [] cmd = {' ', ' '};
        char [] msg;

        synchronized(rxMsgQ) {
            if (rxMsgQ.isEmpty()) {
                return cmd;
            }
            msg = rxMsgQ.remove();
        }
        if (msg == null) {
            return cmd;
        }

        boolean sendAck = true;
        String logMsg = "M RX Pkt - ";
        for (int i = 0; i < msg.length; i++) {
            if (msg[i] > ' ' && msg[i] <= '~') {
                logMsg = logMsg + Character.toString(msg[i]) + ' ';
            } else {
                if ((long) msg[i] <= 15) {
                    logMsg = logMsg + '0'; // add leading zero before single hex digit
                }
                logMsg = logMsg + Long.toHexString((long) msg[i]) + ' ';
            }
        }
        cmi.cmiLog(logMsg);

        int sumDistOne;
        int sumDistTwo;
        int sumTimeExcOne;
        int sumDistAccOne;
        int sumDistAccTwo;

        // Command characters returned to the state thread
        cmd[0] = msg[1];
        cmd[1] = msg[2];

        switch (msg[1]) {
        case 'I':
            // 'ID' - printer interface detect
            if (msg[2] == 'D') {
                // The char after 'ID' is read as one hex digit. Bit 0x04 means a 16-column
                // printer; otherwise the width is reported as 0.
                int printerState = Character.digit(msg[3], 16);
                printWidth = 0;
                printer = false;
                if ((printerState & 0x04) == 0x04) {
                    printWidth = 16;
                    printer = true;
                }
                cmi.meterPrintWidth(printWidth);
            }
            break;

        case 'T':
            // Response to information request
            switch (msg[2]) {
            case 'F':
                // trip detail
                int totalMiles;
                int totalDollars;
                int cents;

                int billingCredit;

                // In the long form, the rate is at 3, and miles and dollars are each the sum of
                // two fields; cents follow at 25 and the billing credit at 29.
                if (msg.length >= 40) {
                    requestRate = false; // This meter reports the rate in the trip detail
                    currentRate = pulsStrToInt(msg, 3, 1);
                    totalMiles = pulsStrToInt(msg, 4, 6) + pulsStrToInt(msg, 15, 6);
                    totalDollars = pulsStrToInt(msg, 10, 4) + pulsStrToInt(msg, 21, 4);
                    cents = pulsStrToInt(msg, 25, 4);
                    billingCredit = pulsStrToInt(msg, 29, 4);
                } else if (msg.length >= 14) { // Short trip detail message
                    totalMiles = pulsStrToInt(msg, 3, 6);
                    // A 14-char message has its '\r' at index 13, so dollars are read only when
                    // that field is present and the message has at least 17 chars.
                    if (msg[13] != '\r' && msg.length >= 17) {
                        totalDollars = pulsStrToInt(msg, 13, 4);
                    } else {
                        totalDollars = 0;
                    }

                    cents = pulsStrToInt(msg, 9, 4);
                    billingCredit = 0;
                } else { // Incomplete trip detail message
                    break;
                }
                // fareRequested sends trip data for an acknowledged 'RF' and a fare update
                // otherwise. It is cleared after either.
                if (fareRequested) {
                    cmi.meterTripData(currentRate, totalDollars, cents, 0, billingCredit, totalMiles);
                } else {
                    cmi.meterFareUpdate(currentRate, totalDollars, cents);
                }
                fareRequested = false;
                break;

            case 'S':
                // Needs 51 chars for five 8-digit fields; chars 19 to 26 are skipped. The two
                // distance fields go to meterStatsData in the reverse of their message order.
                if (msg.length >= 51) {
                    sumDistOne    = pulsStrToInt(msg, 3, 8);
                    sumDistTwo    = pulsStrToInt(msg, 11, 8);
                    sumTimeExcOne = pulsStrToInt(msg, 27, 8);
                    sumDistAccOne = pulsStrToInt(msg, 35, 8);
                    sumDistAccTwo = pulsStrToInt(msg, 43, 8);
                    cmi.meterStatsData(sumDistTwo, sumDistOne, sumTimeExcOne, 0, 0, sumDistAccOne, sumDistAccTwo);
                    if (clearStats) {
                        clearStats = false;
                        // The clear is queued only after the stats have been reported, so the
                        // values just read reach CMI first.
                        pulsarBuildPacket('C', 'A', "1".toCharArray(), 1);
                    }
                }
                break;

            case 'A': // Meter ON
                cmi.meterOn();
                // A 'TA' report triggers an 'RR' rate query while requestRate is still set.
                if (requestRate) {
                    pulsarBuildPacket('R', 'R', null, 0);
                }
                break;
            case 'C': // Meter OFF
                cmi.meterOff();
                break;

            case 'I': // Meter IDLE/OFF
                cmi.meterOff();
                break;

            case 'R':
                currentRate = pulsStrToInt(msg, 3, 1);
                cmi.cmiLog("Current Rate: " + currentRate);
                break;

            case 'L':
                cmi.cmiLog("Last Fare");
                break;

            case 'T':
                cmi.meterTimeOff();
                break;
            }
            break;

        case 'P':
            switch (msg[2]) {
            case 'A':
                cmi.cmiLog("Printer not in use");
                // Only a change out of printing calls printDone, so repeated 'PA' reports do not
                // call it again.
                if (printing) {
                    printing = false;
                    cmi.printDone();
                }
                // A 'PA' from a meter whose 'ID' reported no printer still enables 16-column
                // printing.
                if (printWidth == 0) {
                    printWidth = 16;
                    printer = true;
                    cmi.meterPrintWidth(printWidth);
                }
                break;
            case 'B':
                cmi.cmiLog("Printer Busy");
                break;
            case 'P':
                cmi.cmiLog("Printer out of paper");
                break;
            case 'X':
                if (printer) {
                    cmi.cmiLog("Printer not operational");
                } else {
                    cmi.cmiLog("Printer not present");
                }
                break;
            }
            break;

        // The command chars are still returned so WAIT_ACK can see ACK or NAK, but these packets
        // are not acknowledged in turn.
        case CMD_ACK:
            sendAck = false;
            break;
        case CMD_NAK:
            sendAck = false;
            break;
        }
        if (sendAck) {
            pulsarBuildPacket(CMD_ACK,'K', null, 0);
        }
        return cmd;
    }

    /**
     * Returns true when n has an even number of set bits, because the flag flips once per set bit.
     * For example, 0x41 has two set bits and gives true.
     */
    private boolean isEven(byte n) {
         boolean result = true;
         for (int i = 0; i < 8; i++)
               if ((n & (1 << i)) != 0)
                    result = !result;
         return result;
    }
}
