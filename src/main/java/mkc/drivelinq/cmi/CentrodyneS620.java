/*
 * Drives a Centrodyne S620 meter through the CMI object by exchanging frames made of STX, command,
 * data length, data, an XOR check byte and ETX. meterRead receives raw bytes, rebuilds and checks
 * frames, queues them on rxMsgQ and wakes a background state thread. That thread decodes one
 * received frame per pass, reports meter, fare, trip, stats, printer and card events to CMI and
 * acknowledges each frame. It also sends queued commands one at a time, waiting up to 5 s for an
 * ACK and giving up after three attempts. The public request methods only queue frames; the ACK
 * for a received frame is the only thing written outside that send cycle.
 */
package mkc.drivelinq.cmi;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Centrodyne S620 meter support:
 *   Basic meter functions (Disable/Enable/Clear)
 *   Basic Printer (Short Text & Large Block Jobs)
 *   Card Swipe
 */

public class CentrodyneS620 extends Meter {
    /**
     * Frame delimiters; a complete frame is always its data length plus 5 bytes.
     */
    static final byte STX = (byte)0x02;
    static final byte ETX = (byte)0x03;
    /**
     * Command chars go in byte 1 of a frame; 'Z' and 'Y' also arrive from the meter as replies to
     * what was sent.
     */
    static final char CMD_ACK = 'Z';
    static final char CMD_NAK = 'Y';
    static final char CMD_REQ_CUR_RATE = 'a';
    static final char CMD_MTR_GO_VACANT = 'v';
    static final char CMD_REQ_MTR_CONFIG = 'c';
    static final char CMD_REQ_TRIP_DATA = 'D';
    static final char CMD_REQ_MTR_STATS = 'N';
    static final char CMD_CLR_MTR_STATS = 'P';
    static final char CMD_REQ_DAY_STATS = 'R';
    static final char CMD_CLR_DAY_STATS = 'S';
    static final char CMD_PRINT_BLOCK = 'E';
    static final char CMD_PRINT_LRG_BLOCK = 'd';
    static final char CMD_PRN_STATUS = 'H';
    static final char CMD_SET_EXTRAS = 'j';
    static final char CMD_SET_FLAT_RATE = 'i';
    static final char CMD_REQ_MTR_STATUS = 'I';
    static final char CMD_MTR_SUSPEND = 'G';
    static final char CMD_REQ_MRATE_TRIP_DATA = 'q';

    /**
     * Values for state. STATE_BUSY is entered when the meter reports busy; the thread's switch has
     * no branch for it or STATE_PRINT_BUSY, so nothing is transmitted until a later 'L' frame
     * restores the saved state.
     */
    static final int STATE_END = 0;
    static final int STATE_INIT = 1;
    static final int STATE_IDLE = 2;
    static final int STATE_WAIT_ACK = 3;
    static final int STATE_BUSY = 5;
    static final int STATE_PRINT_BUSY = 6;

    /**
     * Values for connState: INIT until the first frame arrives, INIT_FAILURE if six straight ACK
     * timeouts come before any frame was ever received, DISCONNECTED if they come later, CONNECTED
     * as soon as any frame arrives.
     */
    static final int CONN_STATE_INIT = 0;
    static final int CONN_STATE_INIT_FAILURE = 1;
    static final int CONN_STATE_DISCONNECTED = 2;
    static final int CONN_STATE_CONNECTED = 3;

    /**
     * Checked frames from meterRead waiting for processPacket; added on the caller's thread and
     * removed on the state thread, so every add and remove locks the list.
     */
    private LinkedList<char[]> rxMsgQ = new LinkedList<>();
    /**
     * Framed commands waiting to be sent; buildPacket adds from any caller, and only the IDLE
     * state removes, one at a time into currPacket.
     */
    private LinkedList<char[]> txMsgQ = new LinkedList<>();

    private int state = STATE_INIT;
    private volatile boolean closed = false;
    /**
     * State to return to when the meter leaves busy.
     */
    private int nextState = STATE_IDLE;
    /**
     * Monotonic milliseconds of the last state change; WAIT_ACK measures its 5 s timeout from
     * here.
     */
    private long stateTime = 0;
    /**
     * Consecutive ACK timeouts with no received frame in between; reaching 6 takes the link down.
     */
    private int timeoutCnt = 0;
    /**
     * Time of the last received frame, also moved forward when a status poll is queued, so polls
     * go out at most once per 10 s of silence.
     */
    private long lastRxTime= 0;
    private int connState = CONN_STATE_INIT;
    /**
     * Fault code from the last 'J' frame, kept so meterFault callbacks fire only on a change; '0'
     * means no fault.
     */
    private char meterFault = '0';
    /**
     * Frame sent and awaiting ACK; it stays set across retransmits until acknowledged or dropped
     * after the third timeout.
     */
    private char[] currPacket = null;
    private int retransCnt = 0;
    private CMI cmi = null;
    private Thread stateThread = null;

    /**
     * Last rate from a 'b' frame; attached to later fare and trip reports.
     */
    private int currentRate = 1;

    // Printer Settings
    private boolean hasPrinter = false;
    private boolean printLargeBlock = false;
    private int printerWidth = 0;
    private boolean printing = false;
    /**
     * Print frames queued but not yet acknowledged or dropped; when it reaches zero a printer
     * status request decides when printing is over.
     */
    private int printItems = 0;
    private char[] printBuff = null;
    private int printBuffLen = 0;

    /**
     * Set by requestMeterStats and consumed by the next 'O' or 'R' frame, which then queues the
     * clear command.
     */
    private boolean clearStats = false;

    /**
     * Holds one incoming frame across meterRead calls; rxLen counts bytes so far and rxDataLen
     * holds the length byte, -1 after a reset.
     */
    private char[] rxBuffer = new char[1024];
    private int rxLen = 0;
    private int rxDataLen = 0;

    // Card Swipe Data
    private boolean hasSwipe = true;
    private boolean swipeActive = false;
    /**
     * Monotonic-millisecond deadline after which the state thread ends an active swipe.
     */
    private long swipeTimeout = 0;

    /**
     * Starts the state thread at once in STATE_INIT, so its first pass queues the config and
     * status requests that bring the link up.
     */
    public CentrodyneS620(CMI _cmi) {
        cmi = _cmi;
        setState(STATE_INIT);
        stateThread = new Thread(new StateThread());
        stateThread.setName("CentrodyneStateThread");
        stateThread.start();
    }

    @Override
    protected boolean close(){
        // Both flags stop the run loop, the interrupt cuts short any sleep, and clearing
        // stateThread stops meterRead and buildPacket from interrupting a finished thread.
        closed = true;
        state = STATE_END;
        stateThread.interrupt();
        stateThread = null;
        return true;
    }

    @Override
    protected void meterRead(byte[] data, int dataLen){
        cmi.cmiLog("meterRead Data Length " + dataLen + " rxLen " + rxLen);
        // Card data (command 'C') is not dumped, here or in processPacket
        boolean card = rxLen > 1 ? rxBuffer[1] == 'C' : (rxLen == 1 && dataLen > 0 && data[0] == 'C');
        // A frame counts as card data if the partial frame already has 'C' as its command, if only
        // STX has arrived and this chunk starts with 'C', or if STX is followed by 'C' anywhere in
        // the chunk; the whole chunk is then left out of the raw dump.
        for(int i=0; i+1<dataLen; i++){
            if(data[i] == STX && data[i+1] == 'C') card = true;
        }
        String s = "Raw RX Pkt - ";
        for(int i=0; i<dataLen && !card; i++){
            if((char)data[i] > 0x20 && (char)data[i] <= 0x7e){
                s += Character.toString((char)data[i]) + " ";
            }
            else{
                if(data[i] <= 0x0F){
                    s += "0";
                }
                s += Long.toHexString(data[i]) + " ";
            }

        }
        cmi.cmiLog(s);

        int  idx = 0;
        while(dataLen-- > 0){
            char c = (char)data[idx++];
            // A frame ends only on an ETX that comes when the bytes so far are exactly header,
            // data and BCC, so ETX values inside the data are kept as data. Example: length byte 2
            // gives STX, cmd, 2, d1, d2, BCC, so rxLen is 6 and 6 - 4 equals 2 when ETX arrives.
            if(c == ETX && rxLen >= 4 && (char)(rxLen - 4) == rxBuffer[2]){
                rxBuffer[rxLen++] = c;
                // BCC covers everything before the BCC byte itself
                char bcc = calcBCC(rxBuffer, rxLen - 2);
                if(rxBuffer[rxLen-2] == bcc){
                    // Copies the frame out so rxBuffer can take the next frame while the state
                    // thread reads this one.
                    char[] buff = new char[rxLen];
                    System.arraycopy(rxBuffer, 0, buff, 0, rxLen);
                    synchronized (rxMsgQ){
                        rxMsgQ.add(buff);
                    }
                    // Wakes the state thread from its sleep so the frame, often the ACK it waits
                    // for, is handled at once.
                    if(stateThread != null){
                        stateThread.interrupt();
                    }
                }
                else{
                    cmi.cmiLog("Meter-Invalid BCC");
                }
                // The buffer resets whether or not the check byte matched; a frame with a bad
                // check byte is dropped with no ACK or NAK sent.
                rxLen = 0;
                rxDataLen = -1;
                rxBuffer[0] = 0;
            }
            else{
                // More than 1024 bytes without a valid end restarts assembly.
                if(rxLen >= rxBuffer.length){
                    rxLen = 0;
                    rxDataLen = -1;
                }
                rxBuffer[rxLen++] = c;
                // Bytes before an STX are discarded, so the stream falls back into step at the
                // next STX.
                if(rxLen == 1 && rxBuffer[0] != STX){
                    rxLen = 0;
                    rxDataLen = -1;
                }
                else if(rxLen == 3){
                    // Byte 2 is the data length.
                    rxDataLen = c;
                }
                else if(rxLen - 5 > rxDataLen){
                    rxLen = 0;
                    rxDataLen = -1;
                }
            }

        }
    }

    /**
     * Single loop that owns all protocol timing: each pass handles at most one received frame,
     * checks the swipe deadline, acts on state and then sleeps; interrupts from meterRead and
     * buildPacket end a sleep early.
     */
    private class StateThread implements Runnable{
        @Override
        public void run() {
            long sleep = 0;
            while (!closed && state != STATE_END) {
                // Monotonic milliseconds, unaffected by wall-clock changes; every timeout here
                // compares values from this same clock.
                long ts = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

                char cmd = processPacket();
                // Any received frame, even a NAK, counts as proof the meter is alive.
                if(cmd != ' ') {
                    lastRxTime = ts;
                    if(connState != CONN_STATE_CONNECTED){
                        // After a disconnect the handshake restarts: config and status are
                        // requested again and any half-sent frame is abandoned; on first contact
                        // the state is still INIT, so this step is skipped.
                        if(connState != CONN_STATE_INIT) {
                            setState(STATE_INIT);
                            currPacket = null;
                            sleep = 100;
                        }
                        connState = CONN_STATE_CONNECTED;
                        cmi.meterConnected();
                    }
                    timeoutCnt = 0;
                }

                if(swipeActive && ts >= swipeTimeout){
                    swipeActive = false;
                    cmi.swipeTimeOut();
                }

                switch (state) {
                    case STATE_INIT:
                        // Sleep 0 lets the next pass run without waiting so the two queued
                        // requests go out at once.
                        setState(STATE_IDLE);
                        buildPacket(CMD_REQ_MTR_CONFIG, null, 0);
                        buildPacket(CMD_REQ_MTR_STATUS, null, 0);
                        sleep = 0;
                        break;

                    case STATE_IDLE:
                        if (currPacket == null) {
                            synchronized (txMsgQ) {
                                if (txMsgQ.isEmpty()){
                                    // With nothing queued and 10 s since the last frame, a status
                                    // request is queued; buildPacket interrupts this same thread,
                                    // setting its interrupt flag, so the following 10 s sleep
                                    // throws at once and the poll is sent on the next pass.
                                    if ((ts - lastRxTime) >= (10* 1000)) {
                                        buildPacket(CMD_REQ_MTR_STATUS, null, 0);
                                        lastRxTime = ts;
                                    }
                                    sleep = 10 * 1000;
                                }
                                else {
                                    currPacket = txMsgQ.remove();
                                    retransCnt = 0;
                                }
                            }
                        }
                        if(currPacket != null) {
                            // IDLE writes currPacket again whenever it is re-entered with the
                            // frame still set, which is how retransmits happen.
                            write(currPacket);
                            setState(STATE_WAIT_ACK);
                            sleep = 5000;
                        }
                        break;

                    case STATE_WAIT_ACK:
                        // Only an ACK decoded while in this state releases currPacket; a NAK is
                        // treated like silence, and the frame is resent only after the 5 s
                        // timeout.
                        if(cmd == CMD_ACK){
                            if(currPacket != null) {
                                retransCnt = 0;
                                setState(STATE_IDLE);
                                // After an acknowledged print block the thread waits 3.5 s before
                                // the next send unless woken; once no print frames remain
                                // outstanding, a printer status request is queued whose 'F' reply
                                // ends the job.
                                if(currPacket[1] == CMD_PRINT_BLOCK || currPacket[1] == CMD_PRINT_LRG_BLOCK) {
                                    printItems--;
                                    if(printing && printItems <= 0) {
                                        printItems = 0;
                                        buildPacket(CMD_PRN_STATUS, null, 0);
                                        sleep = 2000;
                                    }
                                    else{
                                        sleep = 3500;
                                    }
                                }
                                else {
                                    sleep = 100;
                                }
                                currPacket = null;
                            }
                        }
                        else{
                            // Timed from the setState in IDLE that followed the write.
                            if (((ts - stateTime) >= (5* 1000))) {
                                cmi.cmiLog("Cent ACK Timeout RetranCnt: " + retransCnt);
                                retransCnt++;
                                // 3 attempts on the packet, delete it
                                if (retransCnt >= 3 && currPacket != null) {
                                    // A dropped print frame still counts as finished, and a
                                    // dropped status request ends the job, so cmi.printDone is
                                    // reported even when the printer never answers.
                                    if(currPacket[1] == CMD_PRINT_BLOCK || currPacket[1] == CMD_PRINT_LRG_BLOCK) {
                                        printItems--;
                                        if(printing && printItems <= 0) {
                                            printing = false;
                                            cmi.printDone();
                                        }
                                    }
                                    if(currPacket[1] == CMD_PRN_STATUS) {
                                        printing = false;
                                        cmi.printDone();
                                    }
                                    currPacket = null;
                                }
                                setState(STATE_IDLE);

                                // Six timeouts with no received frame in between take the link
                                // down; meterDisconnected is reported once, as the check skips
                                // when the link is already down.
                                timeoutCnt++;
                                if(timeoutCnt >= 6){
                                    timeoutCnt = 0;
                                    if(connState != CONN_STATE_DISCONNECTED && connState != CONN_STATE_INIT_FAILURE) {
                                        if (connState == CONN_STATE_INIT) {
                                            connState = CONN_STATE_INIT_FAILURE;
                                            cmi.meterDisconnected();
                                        } else {
                                            connState = CONN_STATE_DISCONNECTED;
                                            cmi.meterDisconnected();
                                        }
                                        if(printing) {
                                            printing = false;
                                        }
                                    }
                                }
                                sleep = 100;
                            }
                        }
                        break;
                }
                // Sleeps only when no received frame is waiting, so a backlog of frames is
                // processed back to back.
                if (rxMsgQ.isEmpty() && sleep != 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        // woken early when a packet is received or queued
                    }
                }
            }
            cmi.cmiLog("Meter State Thread Ending");
        }
    }

    /**
     * Queues a trip data request; any answer is handled later by processPacket.
     */
    @Override
    protected boolean requestTripDetails(){
        buildPacket(CMD_REQ_TRIP_DATA, null, 0);
        return true;
    }

    /**
     * Only remembers the clear request; the clear command is queued when an 'O' or 'R' frame is
     * processed, after its values are reported.
     */
    @Override
    protected boolean requestMeterStats(boolean clear){
        buildPacket(CMD_REQ_MTR_STATS, null, 0);
        clearStats = clear;
        return true;
    }

    /**
     * Suspend command with '1', followed by a status request so a fresh 'J' frame can report the
     * enabled flag.
     */
    @Override
    protected boolean enableMeter(){
        buildPacket(CMD_MTR_SUSPEND, '1', 1);
        buildPacket(CMD_REQ_MTR_STATUS, null, 0);
        return true;
    }

    /**
     * Same as enableMeter but with '0'.
     */
    @Override
    protected boolean disableMeter(){
        buildPacket(CMD_MTR_SUSPEND, '0', 1);
        buildPacket(CMD_REQ_MTR_STATUS, null, 0);
        return true;
    }

    /**
     * In large-block mode starts a fresh 256-char buffer whose first char is '2'; in line mode
     * nothing is allocated. Returns false when the last config reported no printer.
     */
    protected boolean printStart(){
        if(!hasPrinter){
            return false;
        }
        if(printLargeBlock){
            printBuff = new char[256];
            printBuffLen = 0;
            printBuff[printBuffLen++] = '2';
        }
        return true;
    }

    /**
     * Flushes the buffer as one large-block frame; since printStart leaves printBuffLen at 1, a
     * job with no lines still sends a frame holding only the leading '2'.
     */
    protected boolean printEnd(){
        if(!hasPrinter){
            return false;
        }
        printLargeBlock = true;
        if(printBuff != null && printBuffLen > 0) {
            buildPacket(CMD_PRINT_LRG_BLOCK, printBuff, printBuffLen);
            printItems++;
            printing = true;
            printBuffLen = 0;
        }
        return true;
    }
    /**
     * Only acts when printBuff exists, otherwise returns true without printing. Lines are cut to
     * printerWidth: with width 16, 'FARE' plus newline (5 chars) is copied whole, while a 30-char
     * line plus newline keeps its first 16 chars and loses the newline.
     */
    protected boolean printLine(String line){
        if(!hasPrinter){
            return false;
        }
        if(printBuff != null) {
            if (printLargeBlock) {
                // Flushes first if the line could push the block past 255 chars, so the frame
                // length fits the one-byte length field; the new block again starts with '2'.
                if(printBuffLen + line.length() > 255) {
                    buildPacket(CMD_PRINT_LRG_BLOCK, printBuff, printBuffLen);
                    printItems++;
                    printing = true;
                    printBuffLen = 0;
                    printBuff[printBuffLen++] = '2';
                }
                // A line exactly one char over the width has any carriage return turned into a
                // space before it is cut.
                if(line.length() == printerWidth+1){
                    line = line.replace('\r', ' ');
                }
                if(line.length() < printerWidth){
                    System.arraycopy(line.toCharArray(), 0, printBuff, printBuffLen, line.length());
                    printBuffLen += line.length();
                }
                else {
                    System.arraycopy(line.toCharArray(), 0, printBuff, printBuffLen, printerWidth);
                    printBuffLen += printerWidth;
                }
            } else {
                // Line mode sends each line as its own 'E' frame, cut to printerWidth.
                if(line.length() < printerWidth) {
                    buildPacket(CMD_PRINT_BLOCK, line.toCharArray(), line.length());
                }
                else {
                    buildPacket(CMD_PRINT_BLOCK, line.toCharArray(), printerWidth);
                }
                printItems++;
                printing = true;
            }
        }
        return true;
    }
    /**
     * Removes the listed ESC-letter pairs, splits on newlines and re-adds one to each line so
     * printLine sees line ends; String.split drops trailing empty strings, so trailing blank lines
     * are not printed.
     */
    @Override
    protected boolean print(String text, boolean wait) {
        if(!hasPrinter){
            return false;
        }
        printStart();
        // strip escape formatting sequences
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
        String[] lines = text.split("\n");
        for (int i=0; i < lines.length; i++) {
            printLine(lines[i] + "\n");
        }
        printEnd();
        return true;
    }

    @Override
    protected boolean hasCardSwipe() {
        return hasSwipe;
    }

    /**
     * timeout is in seconds and becomes a monotonic deadline; the state thread checks it once per
     * pass, and a pass can sleep up to 10 s unless woken, so expiry can be reported late.
     */
    @Override
    protected boolean activateCardSwipe(int timeout) {
        swipeActive = true;
        swipeTimeout = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) + (timeout*1000);
        return true;
    }

    @Override
    protected boolean cancelCardSwipe() {
        swipeActive = false;
        return true;
    }

    /**
     * Wraps one data char for single-parameter commands; every shown call passes len 1.
     */
    private void buildPacket(char cmd, char data, int len){
        char[] parms = new char[1];
        parms[0] = data;
        buildPacket(cmd, parms, len);
    }

    /**
     * Copies data into a fresh frame, so the caller can reuse its array right after. len must stay
     * below 256, because only its low byte goes into the header while the buffer uses the full
     * value.
     */
    private void buildPacket(char cmd, char[] data, int len) {
        char[] buff = new char[5+len];
        buff[0] = STX;
        buff[1] = cmd;
        buff[2] = (char)(len & 0xff);
        int idx = 3;
        if(len > 0) {
            System.arraycopy(data, 0, buff, 3, len);
            idx += len;
        }
        // BCC covers STX through the last data byte. Example for a config request with no data:
        // 0x02 XOR 'c' (0x63) XOR 0x00 gives 0x61, so the frame is 02 63 00 61 03.
        buff[idx++] = calcBCC(buff, idx);
        buff[idx++] = ETX;
        // ACK and NAK answer received frames, so they are written at once and never queued,
        // retried or made to wait for an ACK themselves.
        if(cmd == CMD_ACK || cmd == CMD_NAK) {
            write(buff);
        }
        else{
            synchronized (txMsgQ){
                txMsgQ.add(buff);
            }
            if(stateThread != null) {
                stateThread.interrupt();
            }
        }
    }

    /**
     * XOR of the first len chars, kept to 8 bits; meterRead applies it to received frames over the
     * same range.
     */
    private char calcBCC(char[] pkt, int len) {
        char bcc = 0;
        for(int i = 0; i < len; i++){
            bcc ^= pkt[i];
            bcc &= 0xFF;
        }
        return bcc;
    }

    /**
     * Each char's low 8 bits become one byte; the log line shows printable ASCII as text and other
     * bytes in hex. Returns what cmi.meterWrite reports.
     */
    private boolean write(char[] pkt){
        byte[] data = new byte[pkt.length];
        String s = "M TX Pkt - ";
        for(int i=0; i < pkt.length; i++){
            if(pkt[i] > 0x20 && pkt[i] <= 0x7e){
                s += Character.toString(pkt[i]) + " ";
            }
            else{
                if(pkt[i] <= 0x0F){
                    s += "0";
                }
                s += Long.toHexString(pkt[i]) + " ";
            }

            data[i] = (byte)pkt[i];
        }
        cmi.cmiLog(s);
        return cmi.meterWrite(data);
    }

    /**
     * Reads len ASCII decimal digits from startIdx with no validation, e.g. '00001250' gives 1250;
     * a non-digit char adds its offset from '0' as if it were a digit.
     */
    private int stringToInteger(char[] data, int startIdx, int len){
        int value = 0;
        for(int i=startIdx; i < startIdx+len; i++){
            value *= 10;
            value += data[i] - '0';
        }
        return value;
    }

    /**
     * Every state change restarts stateTime, which the ACK timeout relies on.
     */
    private void setState(int _state){
        state = _state;
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * XORs the low four bits of each char's offset from '0' across the whole string, sentinels
     * included, then adds '0'. Example: ';1=2?' gives 0xB^1^0xD^2^0xF = 0xA, returned as ':'.
     */
    private byte calcTrack2LRC(byte[] data) {
        int val = 0;
        for(int i = 0; i < data.length; i++){
            val = val ^ (byte)((data[i] - '0') & 0x0F);
        }
        val += '0';
        return (byte)val;
    }

    /**
     * Removes one frame, logs it with card frames shown only by size, dispatches on the command
     * byte to update fields and call CMI, then ACKs unless the frame was itself an ACK or NAK.
     * Returns ' ' when nothing was waiting, otherwise the command char, which run uses for link
     * status and ACK matching.
     */
    private char processPacket(){
        char cmd = ' ';
        char[] pkt = null;
        synchronized (rxMsgQ) {
            if (rxMsgQ.isEmpty()) {
                return ' ';
            }
            pkt = rxMsgQ.remove();
        }
        if(pkt == null) {
            return ' ';
        }

        String s = "M RX Pkt - ";
        if(pkt[1] == 'C') s += "C (" + pkt.length + " bytes)";
        for(int i=0; i < pkt.length && pkt[1] != 'C'; i++){
            if(pkt[i] > 0x20 && pkt[i] <= 0x7e){
                s += Character.toString(pkt[i]) + " ";
            }
            else{
                if(pkt[i] <= 0x0F){
                    s += "0";
                }
                s += Long.toHexString(pkt[i]) + " ";
            }
        }
        cmi.cmiLog(s);

        // Frames reaching here passed the length and BCC checks, so pkt[2] is the data length and
        // data starts at index 3.
        cmd = pkt[1];
        int dataLen = pkt[2];
        boolean ack = true;
        switch(cmd){
            case CMD_ACK:
            case CMD_NAK:
                ack = false;
                break;

            // First data byte is the meter mode: '0' off, '1' on, '2' time off; other values are
            // ignored.
            case 'A': {
                switch (pkt[3]) {
                    case '0':
                        cmi.meterOff();
                        break;
                    case '1':
                        cmi.meterOn();
                        break;
                    case '2':
                        cmi.meterTimeOff();
                        break;
                }
                break;
            }

            case 'F': {
                switch(pkt[3]){
                    case '0':
                        cmi.cmiLog("Printer Failed");
                        break;
                    case '1':
                        cmi.cmiLog("Printer In Use");
                        break;
                    case '2':
                        cmi.cmiLog("Printer Not In Use");
                        // Printer not in use ends an active job; this is how the status request
                        // queued after the last print block finishes printing.
                        if(printing) {
                            printing = false;
                            cmi.printDone();
                        }
                        break;

                }
                break;
            }

            // Status frame: data byte 0 is the meter mode, byte 1 the fault code, byte 2 the
            // enabled flag.
            case 'J':{
                if(dataLen < 3) {
                    break;
                }
                switch(pkt[3]){
                    case '0':
                        cmi.meterOff();
                        break;
                    case '1':
                        cmi.meterOn();
                        break;
                    case '2':
                        cmi.meterTimeOff();
                        break;
                }
                if(pkt[4] != '0') {
                    cmi.cmiLog("Meter Failure Code " + pkt[4]);
                }
                // Faults are reported only on change: a repeated code, or '0' while already clear,
                // calls nothing. '4' maps to a printer fault and any other nonzero code to a meter
                // fault.
                switch (pkt[4]) {
                    case '0':
                        if(meterFault != '0'){
                            meterFault = pkt[4];
                            cmi.meterFault(CmiInterface.METER_FAULT_NONE);
                        }
                        break;
                    case '4':
                        if(meterFault != pkt[4]){
                            meterFault = pkt[4];
                            cmi.meterFault(CmiInterface.METER_FAULT_PRINTER);
                        }
                        break;
                    default:
                        if(meterFault != pkt[4]){
                            meterFault = pkt[4];
                            cmi.meterFault(CmiInterface.METER_FAULT_METER);
                        }
                        break;
                }
                if(pkt[5] == '0') {
                    cmi.meterDisabled();
                }
                else{
                    cmi.meterEnabled();
                }
                break;
            }

            // Fixed-width decimal fields: fare at 3, extras at 11, tip at 19 (4 digits), distance
            // at 31 scaled by 100; the last field ends at index 38, data offset 35, hence at least
            // 36 data bytes.
            case 'K': {
                if(dataLen < 36) {
                    break;
                }
                int fare = stringToInteger(pkt, 3, 8);
                int tip = stringToInteger(pkt, 19, 4);
                int extras = stringToInteger(pkt, 11, 8);
                int miles= stringToInteger(pkt, 31, 8) * 100;
                cmi.meterTripData(currentRate, fare, extras, tip, 0, miles);
                break;
            }

            // '0' enters STATE_BUSY, saving the current state only if not already busy so a repeat
            // doesn't overwrite it; any other value while busy restores the saved state. Queued
            // commands wait while busy.
            case 'L':
                if(pkt[3] == '0'){
                    if(state != STATE_BUSY) nextState = state;
                    setState(STATE_BUSY);
                }
                else if(state == STATE_BUSY){
                    setState(nextState);
                }
                break;

            case 'O':
            case 'R': {
                // Ten-digit fields start at index 4; the last ends at index 63, data offset 60, so
                // 61 data bytes are needed. Only fare, extra and tax are reported.
                if(dataLen < 61) {
                    break;
                }
                int cleanerFare = stringToInteger(pkt, 4, 10);
                int cleanerTax = stringToInteger(pkt, 14, 10);
                int fare = stringToInteger(pkt, 24, 10);
                int tax = stringToInteger(pkt, 34, 10);
                int tip = stringToInteger(pkt, 44, 10);
                int extra = stringToInteger(pkt, 54, 10);
                cmi.meterStatsData(0, fare, extra, tax, 0, 0, 0);
                if(clearStats){
                    clearStats = false;
                    // The clear follows the report, so the values are delivered before the meter
                    // is told to clear them.
                    buildPacket(CMD_CLR_MTR_STATS, null, 0);
                    break;
                }
                break;
            }

            case 'b':{
                // Single-digit rate, kept for the fare and trip reports that follow.
                currentRate = stringToInteger(pkt, 3, 1);
                cmi.meterRate(currentRate);
                break;
            }

            case 'c': {
                // Width defaults to 16, and printer type codes '1' to '3' all enable large-block
                // printing; any other type turns printing off.
                printerWidth = 16;
                switch (pkt[3]) {
                    case '1':
                        hasPrinter = true;
                        printLargeBlock = true;
                        break;

                    case '2':
                        hasPrinter = true;
                        printLargeBlock = true;
                        break;

                    case '3':
                        hasPrinter = true;
                        printLargeBlock = true;
                        break;

                    default:
                        hasPrinter = false;
                        printLargeBlock = false;
                        printerWidth = 0;
                        break;
                }

                // Optional fields are read only when the data is long enough: checksum at 4,
                // version at 8, serial at 17, width code at 22 ('0' 16, '1' 24, '2' 32, other
                // values keep the earlier width).
                if(dataLen >= 5){
                    String meterChk = String.copyValueOf(pkt, 4, 4);
                    cmi.cmiLog("Meter Check Sum " + meterChk);
                }
                if(dataLen >= 14){
                    String meterVersion = String.copyValueOf(pkt, 8, 9);
                    cmi.cmiLog("Meter Version " + meterVersion);
                }
                if(dataLen >= 19){
                    String meterSerial = String.copyValueOf(pkt,17, 5);
                    cmi.cmiLog("Meter Serial Num " + meterSerial);
                }
                if(dataLen >= 20){
                    switch (pkt[22]) {
                        case '0':
                            printerWidth = 16;
                            break;
                        case '1':
                            printerWidth = 24;
                            break;
                        case '2':
                            printerWidth = 32;
                            break;
                    }
                }
                // The width is reported only when a printer exists.
                if(hasPrinter){
                    cmi.meterPrintWidth(printerWidth);
                }
                break;
            }

            case 'h':{
                if(dataLen < 16) {
                    break;
                }
                // Fare and tip are 8-digit fields at 3 and 11, needing 16 data bytes.
                int fare = stringToInteger(pkt, 3, 8);
                int tip = stringToInteger(pkt, 11, 8);
                cmi.meterFareUpdate(currentRate, fare, tip);
                break;
            }

            case 'C': {
                String accountNum = null;
                // Account number is a 19-char field and the additional data a 32-char field, both
                // with NUL padding removed; both are needed to build the track string.
                if(dataLen >= 19) {
                    accountNum = String.copyValueOf(pkt, 3, 19);
                    accountNum = accountNum.replaceAll("\0", "");
                    cmi.cmiLog("Account Number received, length " + accountNum.length());
                }

                String additionalData = null;
                if(dataLen >= 52) {
                    additionalData = String.copyValueOf(pkt, 22, 32);
                    additionalData= additionalData.replaceAll("\0", "");
                    cmi.cmiLog("Addition Data received, length " + additionalData.length());
                }

                if(accountNum != null && additionalData != null) {
                    // Track string is ';' + account + '=' + additional data + '?' followed by its
                    // LRC char. It is passed on only while a swipe is active, which it then ends;
                    // otherwise it is dropped, though the frame is still acknowledged.
                    String track2Data = ";" + accountNum + "=" + additionalData + "?";
                    track2Data += (char)calcTrack2LRC(track2Data.getBytes());
                    cmi.cmiLog("track2 built");
                    if(swipeActive) {
                        cmi.swipeData(CmiInterface.SWIPE_TYPE_SWIPED, false, null, true, track2Data, false, null);
                        swipeActive = false;
                    }
                }
                break;
            }

        }
        // Every other frame, known or not, is acknowledged.
        if(ack){
            buildPacket(CMD_ACK, null, 0);
        }
        return pkt[1];
    }
}
