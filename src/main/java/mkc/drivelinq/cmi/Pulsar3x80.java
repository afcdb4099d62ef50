package mkc.drivelinq.cmi;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("SpellCheckingInspection")
public class Pulsar3x80 extends Meter {
    // Pulsar states
    static final int STATE_UNKNOWN = -1;
    static final int STATE_END = 0;  // End state machines
    static final int STATE_INIT = 1;
    static final int STATE_IDLE = 2;
    static final int STATE_WAIT_ACK = 3;
    static final int STATE_CALL_SEP = 4;
    static final int STATE_BUSY = 5;
    static final int STATE_PRINT_BUSY = 6;

    static final int CONN_STATE_INIT = 0;
    static final int CONN_STATE_INIT_FAILURE = 1;
    static final int CONN_STATE_DISCONNECTED = 2;
    static final int CONN_STATE_CONNECTED = 3;

    static final int MIN_MSG_SIZE = 5;
    static final int MAX_MSG_SIZE = 128;
    static final int MAX_MSG_DATA_SIZE = (MAX_MSG_SIZE - MIN_MSG_SIZE);
    static final int MAX_PRINT_WIDTH = 16; // Max characters a single line can print
    static final char CMD_ACK = 'Z';
    static final char CMD_NAK = 'N';
    static final byte STX = 0x02;                // Start of message
    static final byte ETX = 0x03;                // End of message
    static final byte SOH = 0x01;                // Start of header
    private LinkedList<char[]> rxMsgQ = new LinkedList<>();
    private LinkedList<char[]> txMsgQ = new LinkedList<>();
    private volatile int state = STATE_INIT;
    private volatile boolean reinitRequested = false; // set by Comm(), applied by the state thread
    private long stateTime = 0; // milliSecond time of last state state change
    private int timeoutCnt = 0;             // detect disconnect
    private int callSepTime = 50;           // milliS call separation time

    // Communication software connection state
    private long lastRxTime = 0;            // time of last receipt from meter
    private int connState = CONN_STATE_INIT;

    private char currPacket[] = null;       // packet being transmitted
    private int retransCnt = 0;             // re-tranmission count for current packet

    private Thread stateThread = null;      // Pulsar state machine thread
    private CMI cmi = null;

    private boolean printer = false;
    private int printWidth = 0;             // print width in characters
    private boolean printing = false;
    private int printItems = 0;
    private char[] printBuff = null;
    private int printBuffLen = 0;
    private boolean fareRequested = false;
    private boolean requestRate = true;
    private int currentRate = 1;            // Automatically updated from trip data
    private boolean clearStats = false;

    private char rxBuffer[] = new char[1024];
    private int rxLen = 0;

    public Pulsar3x80(CMI mainClass) {
        cmi = mainClass;

        setPulsState(STATE_UNKNOWN);
        stateThread = new Thread(new StateThread());
        stateThread.setName("PulsarStateThread");
        stateThread.start();

        printWidth = MAX_PRINT_WIDTH;
        printer = true;
        cmi.meterPrintWidth(MAX_PRINT_WIDTH);
        Log.d("Pulsar3x80", "Print width:" + printWidth);
    }

    private class StateThread implements Runnable {
        @Override
        public void run() {
            long delay = 0;

            while (state != STATE_END) {
                long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                char rxPacket[] = pulsProcessPacket();

                if (rxPacket[0] != ' ') {
                    lastRxTime = now;

                    if (connState != CONN_STATE_CONNECTED) {
                        // disconnected or failure
                        if (connState != CONN_STATE_INIT) {
                            /* We had a disconnect after initialization if we get connected - reset
                             * the meter
                             */
                            setPulsState(STATE_INIT);
                            currPacket = null;
                            delay = 100;
                        }
                        connState = CONN_STATE_CONNECTED;
                        Log.d("Pulsar3x80", "CONNECTED");
                        cmi.meterConnected();
                    }

                    timeoutCnt = 0;
                }

                if (reinitRequested) {
                    reinitRequested = false;
                    setPulsState(STATE_INIT);
                }

                switch (state) {
                    case STATE_INIT:
                        // Initialize Pulsar firmware
                        char data[] = new char[2];
                        data[0] = 0;
                        data[1] = 1;
                        pulsarBuildPacket('g', '\u0002', data, 2);
                        pulsarBuildPacket('I', '\0', null, 0);
                        enableMeter();
                        cmi.meterPrintWidth(printWidth);
                        setPulsState(STATE_IDLE);
                        delay = 100;
                        break;

                    case STATE_IDLE:
                        if (currPacket == null) {
                            synchronized (txMsgQ) {
                                if (!txMsgQ.isEmpty()) {
                                    currPacket = txMsgQ.remove();
                                    retransCnt = 0;
                                } else {
                                    // Nothing to send; periodic status hook when idle
                                    if ((now - lastRxTime) > 10000) {
                                        meterStatus();
                                        lastRxTime = now;
                                    }
                                    delay = 10000;
                                }
                            }
                        }

                        // Check for packets to transmit
                        if (currPacket != null) {
                            // Send the packet
                            pulsarWrite(currPacket);
                            setPulsState(STATE_WAIT_ACK);
                            delay = 1000;
                        }
                        break;

                    case STATE_WAIT_ACK:            // wait for Ack or Nak
                        if (rxPacket[0] == CMD_ACK) {
                            if (currPacket != null) {
                                retransCnt = 0;
                                timeoutCnt = 0;

                                if ((currPacket[1] == 'L') && (currPacket[3] == '1')) {
                                    setPulsState(STATE_PRINT_BUSY);
                                    delay = 5000;
                                } else {
                                    setPulsState(STATE_IDLE);
                                    delay = 100;
                                }

                                if ((currPacket[1] == 'E') && (currPacket[2] != 0)) {
                                    // print data item
                                    printItems--;
                                    Log.d("Pulsar3x80", "Printing: " + printItems);
                                } else if ((currPacket[1] == 'C') && (currPacket[3] == 'E')) {
                                    cmi.meterEnabled();
                                } else if ((currPacket[1] == 'C') && (currPacket[3] == 'D')) {
                                    cmi.meterDisabled();
                                } else if (currPacket[1] == 'D') {
                                    fareRequested = true;
                                }
                                currPacket = null;
                            }
                        } else if (rxPacket[0] == CMD_NAK) {
                            if (currPacket != null) {
                                if ((currPacket[1] == 'L') && (currPacket[3] == '1')) {
                                    setPulsState(STATE_PRINT_BUSY);
                                    delay = 5000;
                                } else {
                                    setPulsState(STATE_IDLE);
                                    delay = 100;
                                }

                                /* If the NAK was received for a rate request then stop attempting
                                 * to retrieve the rate
                                 */
                                if ((currPacket[1] == 'R') && (currPacket[3] == 'R') &&
                                        (rxPacket[1] == 'U')) {
                                    requestRate = false;
                                } else if ((currPacket[1] == 'E') && (currPacket[2] != 0))  {
                                    // print data item
                                    printItems--;
                                }
                                currPacket = null;
                            }
                        } else if ((now - stateTime) >= 3000) {
                            // Response timeout
                            retransCnt++;
                            if (retransCnt >= 3) {
                                if (currPacket != null) {
                                    if ((currPacket[1] == 'L') && (currPacket[3] == '1')) {
                                        setPulsState(STATE_PRINT_BUSY);
                                        delay = 5000;
                                    } else {
                                        setPulsState(STATE_IDLE);
                                        if (printItems > 0) delay = 300;
                                        else delay = 200;
                                    }

                                    if ((currPacket[1] == 'E') && (currPacket[2] != 0)) {
                                        // print data item
                                        printItems--;
                                    }
                                    currPacket = null;
                                }
                            } else {
                                setPulsState(STATE_IDLE);
                                if (printItems > 0) delay = 300;
                                else delay = 100;
                            }
                            timeoutCnt++;

                            if (timeoutCnt >= 9) {
                                timeoutCnt = 0;
                                if ((connState != CONN_STATE_DISCONNECTED) &&
                                        (connState != CONN_STATE_INIT_FAILURE)) {
                                    if (connState == CONN_STATE_INIT) {
                                        // Init failure (couldn't connect on startup)
                                        connState = CONN_STATE_INIT_FAILURE;
                                        Log.d("Pulsar3x80", "FAILURE");
                                        cmi.meterDisconnected();
                                    } else {
                                        // Disconnected after successful communication
                                        connState = CONN_STATE_DISCONNECTED;
                                        Log.d("Pulsar3x80", "DISCONNECTED");
                                        cmi.meterDisconnected();
                                    }
                                }
                            }
                        }
                        break;

                    case STATE_CALL_SEP:
                        if (now - stateTime > callSepTime) {
                            setPulsState(STATE_IDLE);
                        }
                        break;

                    case STATE_BUSY:
                        break;

                    case STATE_PRINT_BUSY:
                        if (!printing) {
                            // Printing finished (printing flag cleared on printer status reply)
                            setPulsState(STATE_IDLE);
                            delay = 100;
                        } else {
                            if (now - stateTime > 5000) {
                                // we didn't get printer status response
                                setPulsState(STATE_IDLE);
                                cmi.printDone();
                                delay = 100;
                            }
                        }
                        break;
                }

                if (rxMsgQ.isEmpty() && (delay != 0)) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Woken early by new data to process
                    }
                }
            }
            cmi.cmiLog("Meter State Thread Ending");
        }
    }

    @Override
    protected synchronized boolean close() {
        state = STATE_END;
        stateThread.interrupt();
        stateThread = null;
        return true;
    }

    // We've received data from meter
    @Override
    protected void meterRead(byte[] data, int len) {
        int i = 0;

        while (len > 0) {
            char c = (char) (data[i++] & 0x7f);   // Mask MSB
            len--;

            switch (c) {
                case STX:
                    // Start of packet
                    rxLen = 0;
                    rxBuffer[rxLen++] = c;
                    break;
                case ETX:
                    if (rxLen >= 1024) {
                        // Overflow error recover
                        rxLen = 0;
                    } else if (rxLen >= 3) {
                        // Complete packet received
                        rxBuffer[rxLen++] = c;
                        char msg[] = new char[rxLen];
                        System.arraycopy(rxBuffer, 0, msg, 0, rxLen);
                        synchronized (rxMsgQ) {
                            rxMsgQ.add(msg);
                        }
                        if (stateThread != null) stateThread.interrupt();
                        rxLen = 0;
                    }
                    break;

                default:
                    if (rxLen >= 1024) {
                        // Overflow error recover
                        rxLen = 0;
                    } else if (rxLen > 0) {
                        rxBuffer[rxLen++] = c;
                    }
                    break;
            }
        }
    }

    @Override
    protected boolean requestTripDetails() {
        char c = 0;
        pulsarBuildPacket('D', c, null, 0);
        return true;
    }

    @Override
    protected boolean requestMeterStats(boolean clear) {
        char c = 0;
        pulsarBuildPacket('N', c, null, 0);
        clearStats = clear;
        return true;
    }

    @Override
    protected void Comm(boolean connected) {
        if (connected) {
            reinitRequested = true;
            if (stateThread != null) stateThread.interrupt();
        } else {
            connState = CONN_STATE_DISCONNECTED;
            Log.d("Pulsar3x80", "Comm DISCONNECTED");
            cmi.meterDisconnected();
        }
    }

    @Override
    protected boolean requestMeterState() {
        char c = 0;
        char data[] = new char[2];

        data[0] = 0;
        data[1] = 1;
        pulsarBuildPacket('g', '\u0002', data, 2);
        pulsarBuildPacket('I', c, null, 0);
        return true;
    }

    @Override
    protected boolean enableMeter() {
        char data[] = new char[1];

        data[0] = 1;
        pulsarBuildPacket('G', (char) 1, data, 1);
        return true;
    }

    @Override
    protected boolean disableMeter() {
        char data[] = new char[1];

        data[0] = 0;
        pulsarBuildPacket('G', (char) 1, data, 1);
        return true;
    }

    protected boolean printStart() {
        printBuff = new char[MAX_MSG_DATA_SIZE];
        printBuffLen = 0;

        // Start printing
        pulsarBuildPacket('E', (char) 0, null, 0);
        return true;
    }

    protected boolean printEnd() {
        // Add any remaining print data
        if (printBuff != null) {
            if (printBuffLen > 0) {
                pulsarBuildPacket('E', (char) printBuffLen, printBuff, printBuffLen);
                printItems++;
                printing = true;
                printBuffLen = 0;
                printBuff = null;
            }
        }

        // End printing
        pulsarBuildPacket('E', (char) 0, null, 0);
        return true;
    }

    protected boolean printLine(String str) {
        if (printBuff != null) {
            // Perform text manipulation so pulsar can handle it
            str = str.replace('\r', ' ');

            // Printer only supports fixed width font.  Pad or trim consistently
            if (str.length() < printWidth) {
                int sizeDelta = printWidth - str.length();
                for (; sizeDelta > 0; sizeDelta--) {
                    str = str.concat(" ");
                }
            } else if (str.length() > printWidth) {
                str = str.substring(0, printWidth);
            }

            // If the current line won't fit start a new line
            if ((printBuffLen + str.length()) > MAX_PRINT_WIDTH) {
                pulsarBuildPacket('E', (char) printBuffLen, printBuff, printBuffLen);
                printItems++;
                printing = true;
                printBuffLen = 0;
            }

            char carr[] = str.toCharArray();
            System.arraycopy(carr, 0, printBuff, printBuffLen, str.length());
            printBuffLen += str.length();
        }

        return true;
    }

    @Override
    protected boolean print(String str, boolean cut) {
        printStart();

        // Remove any possible format tags (just send the data)
        str = str.replace("\u001bN", "");
        str = str.replace("\u001bB", "");
        str = str.replace("\u001bU", "");
        str = str.replace("\u001bI", "");
        str = str.replace("\u001bH", "");
        str = str.replace("\u001bW", "");
        str = str.replace("\u001bD", "");
        str = str.replace("\u001bS", "");
        str = str.replace("\u001bR", "");
        str = str.replace("\u001bF", "");

        String[] lines = str.split("\n");
        for (int i = 0; i < lines.length; i++) {
            printLine(lines[i]);
        }

        printEnd();
        return true;
    }

    // Pulsar Packet is:
    // STX + CMD + PARAM + PayLoad + BCC + ETX
    // BCC is the XOR of all preceding bytes, including STX.
    // PayLoad is at most MAX_MSG_DATA_SIZE bytes long.
    // Ack/Nak packets are written at once, all others are queued for the state thread.
    private void pulsarBuildPacket(char cmd, char param, char[] payload, int size) {
        char p[] = new char[MIN_MSG_SIZE + size];
        int len = 0;

        if (size > MAX_MSG_DATA_SIZE) {
            return;
        }

        p[len++] = STX;
        p[len++] = cmd;
        p[len++] = param;

        if (size > 0) {
            System.arraycopy(payload, 0, p, len, size);
            len += size;
        }

        p[len++] = BccCalc(p, len);
        p[len] = ETX;

        if ((cmd == CMD_ACK) || (cmd == CMD_NAK)) {
            pulsarWrite(p);
        } else {
            synchronized (txMsgQ) {
                txMsgQ.add(p);
            }
            if (stateThread != null) stateThread.interrupt();
        }
    }

    private boolean pulsarWrite(char p[]) {
        String str = "M TX Pkt - ";
        for (int i = 0; i < p.length; i++) {
            if ((p[i] > 0x20) && (p[i] <= 0x7e)) {
                str += Character.toString(p[i]);
                str += " ";
            } else {
                if (p[i] <= 0x0f) str += "0";
                str += Long.toHexString(p[i]);
                str += " ";
            }
        }
        cmi.cmiLog(str);

        byte[] pulsarPacket = new byte[p.length];
        for (int i = 0; i < p.length; i++) {
            pulsarPacket[i] = (byte) (p[i] & 0xff);
        }
        boolean result = cmi.meterWrite(pulsarPacket);

        Log.d("Pulsar3x80", str);
        return result;
    }

    private char BccCalc(char p[], int len) {
        int i;
        char lrc = 0;

        for (i = 0; i < len; i++) {
            lrc ^= p[i];
        }

        return lrc;
    }

    private int pulsStrToInt(char[] data, int start, int len) {
        int val = 0;

        for (int i = start; i < start + len; i++) {
            val *= 10;
            try {
                val += data[i] - '0';
            } catch (Exception e) {
                e.printStackTrace();
                return val;
            }
        }

        return val;
    }

    private synchronized void setPulsState(int s) {
        if (state == STATE_END)
            return;
        state = s;
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    private char[] pulsProcessPacket() {
        char p[];
        char[] result = new char[2];
        boolean ack = true;

        result[0] = ' ';
        result[1] = ' ';

        synchronized (rxMsgQ) {
            if (rxMsgQ.isEmpty()) {
                return result;
            } else {
                p = rxMsgQ.remove();
            }
        }

        if (p == null) return result;
        // Packet received
        String str = "M RX Pkt - ";
        for (int i = 0; i < p.length; i++) {
            if ((p[i] > 0x20) && (p[i] <= 0x7e)) {
                str += Character.toString(p[i]);
                str += " ";
            } else {
                if (p[i] <= 0x0f) str += "0";
                str += Long.toHexString(p[i]);
                str += " ";
            }
        }

        Log.d("Pulsar3x80", str);
        cmi.cmiLog(str);

        result[0] = p[1];
        result[1] = p[2];

        switch (p[1]) {
            case CMD_ACK:
            case CMD_NAK:
                // Ack/Nak replies are handled by the state thread and are not acknowledged
                ack = false;
                break;

            case 'A':
                if (p[3] == '1') {
                    cmi.meterOn();
                } else if (p[3] == '2') {
                    requestTripDetails();
                    cmi.meterTimeOff();
                } else if (p[3] == '0') {
                    requestTripDetails();
                    cmi.meterOff();
                }
                break;

            case 'P':
                // Printer status
                switch (p[2]) {
                    case 'A':
                        cmi.cmiLog("Printer not in use");
                        if (printing) {
                            printing = false;
                            cmi.printDone();
                        }
                        if (printWidth == 0) {
                            printWidth = MAX_PRINT_WIDTH;
                            printer = true;
                            cmi.meterPrintWidth(MAX_PRINT_WIDTH);
                        }
                        break;
                    case 'B':
                        cmi.cmiLog("Printer Busy");
                        break;
                    case 'X':
                        if (printer) cmi.cmiLog("Printer not operational");
                        else cmi.cmiLog("Printer not present");
                        break;
                    case 'P':
                        cmi.cmiLog("Printer out of paper");
                        break;
                    default:
                        break;
                }
                break;

            case 'I':
                // Bit 2 of the reported value marks a printer
                if (p[2] == 'D') {
                    int perf = Character.digit(p[3], 16);
                    printer = false;
                    if ((perf & 4) == 4) {
                        printWidth = MAX_PRINT_WIDTH;
                        printer = true;
                    }
                    cmi.meterPrintWidth(printWidth);
                }
                break;

            case 'h':
                int baseFare, fareDist;
                baseFare = pulsStrToInt(p, 4, 10);
                fareDist = pulsStrToInt(p, 14, 10);
                cmi.meterFareUpdate(currentRate, baseFare, fareDist);
                break;

            case 'T':   // Timing Information...
                switch (p[2]) {
                    case 'A':
                        cmi.meterOn();
                        break;

                    case 'C':
                        cmi.meterOff();
                        break;

                    case 'S':   // Log Report...
                        int tripNo, baseFare1, fareDist1, fareHour, tripTime, waitTime,
                                avgMph;

                        tripNo = pulsStrToInt(p, 3, 8);
                        baseFare1 = pulsStrToInt(p, 11, 8);
                        fareHour = pulsStrToInt(p, 27, 8);
                        fareDist1 = pulsStrToInt(p, 35, 8);
                        tripTime = pulsStrToInt(p, 43, 8);
                        waitTime = 0;
                        avgMph = 0;
                        cmi.meterStatsData(baseFare1, tripNo, fareHour, waitTime, avgMph,
                                fareDist1, tripTime);

                        if (clearStats) {
                            clearStats = false;
                            // Clear Meter Stats
                            char data[] = new char[1];
                            data[0] = '1';
                            pulsarBuildPacket('C', 'A', data, 1);
                        }
                        break;

                    case 'F':   // Trip Summary Message
                        int tripTime1, tripDist, waitT, totalFare;

                        if (p.length >= 40) {
                            // Long format that includes the rate
                            requestRate = false;

                            currentRate = pulsStrToInt(p, 3, 1);
                            totalFare = pulsStrToInt(p, 4, 6) + pulsStrToInt(p, 15, 6);
                            waitT = pulsStrToInt(p, 10, 4) + pulsStrToInt(p, 21, 4);
                            tripDist = pulsStrToInt(p, 25, 4);
                            tripTime1 = pulsStrToInt(p, 29, 4);
                        } else {
                            // Short format without the rate
                            totalFare = pulsStrToInt(p, 3, 6);

                            if ((p.length > 13) && (p[13] != ETX)) {
                                waitT = pulsStrToInt(p, 13, 4);
                            } else {
                                waitT = 0;
                            }
                            tripDist = pulsStrToInt(p, 9, 4);
                            tripTime1 = 0;
                        }

                        if (fareRequested)
                            cmi.meterTripData(currentRate, totalFare, tripDist, 0, tripTime1, waitT);
                        else cmi.meterFareUpdate(currentRate, totalFare, tripDist);
                        fareRequested = false;
                        break;

                    case 'R':   // Current Rate
                        currentRate = pulsStrToInt(p, 3, 1);
                        cmi.cmiLog("Current Rate: " + currentRate);
                        break;

                    case 'T':   // Stop Timing
                        cmi.meterTimeOff();
                        break;

                    case 'L':
                        cmi.cmiLog("Last Fare");
                        break;

                    case 'I':
                        cmi.meterOff();
                        break;

                    default:
                        break;
                }
                break;

            case 'K':   // Trip Details
                int fare = 0;
                int dist = 0;
                int wait = 0;

                if (p.length >= 40) {
                    // Long format that includes the rate
                    requestRate = false;

                    currentRate = pulsStrToInt(p, 4, 1);
                    fare = pulsStrToInt(p, 5, 6);
                    wait = pulsStrToInt(p, 11, 4) + pulsStrToInt(p, 22, 4);
                    dist = 0;
                } else {
                    fare = pulsStrToInt(p, 4, 6);
                    dist = pulsStrToInt(p, 10, 4);

                    if ((p.length >= 20) && (p[14] != ETX)) {
                        wait = pulsStrToInt(p, 14, 4);
                    } else {
                        wait = 0;
                    }
                }

                if (fareRequested)
                    cmi.meterTripData(currentRate, fare, 0, 0, wait, dist);
                else cmi.meterFareUpdate(currentRate, fare, dist);
                fareRequested = false;
                break;

            case 'O':   // Meter statistics
                int baseFare1, perMile1, perHourNorm, miscFees, perHourComp1, tripCount;

                baseFare1 = pulsStrToInt(p, 4, 10);
                perMile1 = pulsStrToInt(p, 14, 10);
                perHourNorm = pulsStrToInt(p, 35, 10);
                perHourComp1 = pulsStrToInt(p, 44, 10);
                tripCount = pulsStrToInt(p, 54, 10);
                miscFees = perHourComp1;

                Log.d("Pulsar3x80", "Meter Statistics: " + baseFare1 + " " + tripCount + " "
                        + perMile1 + " " + miscFees + " " + perHourNorm);
                cmi.meterStatsData(tripCount, baseFare1, perMile1, 0, 0, miscFees, perHourNorm);
                break;

            default:
                break;
        }

        if (ack) {
            Ack();
        }

        return result;
    }

    private boolean isEven(byte val) {
        boolean even = true;

        for (int i = 0; i < 8; i++) {
            if ((val & (1 << i)) != 0) even = !even;
        }
        return even;
    }

    private void Ack() {
        char c = 0;
        pulsarBuildPacket(CMD_ACK, c, null, 0);
    }

    private void meterStatus() {
    }
}
