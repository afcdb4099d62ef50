/*
 * Runs a meter link over a framed byte protocol: meterRead reassembles raw bytes into frames,
 * verifies their checksums and queues them, while a background thread drains the queue and polls
 * the meter on a timer. Frames pass to the state thread through the static rxMsgQ list, which both
 * sides access while synchronized on it. meterRead also interrupts the thread so that it wakes
 * from its sleep. processPacket decodes each frame, updates meterMode, meterState and currentRate,
 * reports changes through the CMI callbacks and answers every frame with an ACK. All outgoing
 * frames are built by buildPacket, checksummed by checkSum and sent by write through
 * cmi.meterWrite.
 */
package mkc.drivelinq.cmi;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class Cygnus extends Meter {
    final static char  MSG_TYPE_METER_RATE         = 0xc2;
    final static char  MSG_TYPE_MDT_ACK            = 0xc6;
    final static char  MSG_TYPE_MDT_TYPE           = 0xc7;
    final static char  MSG_TYPE_MDT_TYPE_ACK       = 0xc6;
    final static char  MSG_TYPE_EN_JOURNEY         = 0xca;
    final static char  MSG_TYPE_METER_INFO         = 0xcb;
    final static char  MSG_TYPE_BUTTON_PRESS       = 0xcd;
    final static char  MSG_TYPE_METER_MODE         = 0xc4;
    /**
     * This shares 0xc7 with MSG_TYPE_MDT_TYPE, and MDT_ACK shares 0xc6 with MDT_TYPE_ACK, so
     * processPacket handles any incoming 0xc7 frame in the METER_OFF_TOTALS case.
     */
    final static char  MSG_TYPE_METER_OFF_TOTALS   = 0xc7;
    final static char  MSG_TYPE_METER_TOTALS       = 0xc5;
    final static char  MSG_TYPE_BOOTLOADER_REQ     = 0xcc;


    final static char SOH = 0xf1;
    final static char STXA = 0xf2;
    final static char STXB = 0xe2;

    final static int STATE_END = 0;
    final static int STATE_INIT = 1;
    final static int STATE_IDLE = 2;


    final static int RX_IDLE = 0;
    final static int RX_STX = 1;
    final static int RX_LEN = 2;
    final static int RX_DATA = 3;
    final static int RX_CHK = 4;

    /**
     * A METER_RATE mode byte carries the mode number in its low five bits and flags in bits 5 to
     * 7; for example 0x86 gives mode 6, HIRED, with the distance-charging bit set.
     */
    final static int METER_MODE_MASK= 0x1f;
    final static int	METER_MODE_ST400_PRESENT= 0x20;
    final static int	METER_MODE_SUSPEND_CHARGING= 0x40;
    final static int	METER_MODE_DISTANCE_CHARGING= 0x80;
    final static int METER_MODE_HIRED = 6;
    final static int METER_MODE_TIME_OFF= 7;

    final static int METER_MODE_NEW_PWR= 0;
    final static int METER_MODE_OFF= 1;
    final static int METER_MODE_ON= 2;
    final static int METER_MODE_YEAR= 3;
    final static int METER_MODE_VACANT= 4;
    final static int METER_MODE_NEW_HIRE= 5;
    final static int METER_MODE_TOTAL= 8;
    final static int METER_MODE_TIP= 9;

    /**
     * These states arrive in METER_MODE frames and are compared with the whole byte, with no
     * masking.
     */
    final static int	METER_STATE_OFF= 0;
    final static int	METER_STATE_VACANT= 1;
    final static int	METER_STATE_HIRED= 2;
    final static int	METER_STATE_TIME_OFF= 3;


    /**
     * The field is static, so every Cygnus instance shares one queue; frames go in on the
     * meterRead caller's thread and come out on the state thread.
     */
    private static LinkedList<char[]> rxMsgQ = new LinkedList<char[]>();

    /**
     * The field is volatile because close() writes it from another thread while the loop reads it;
     * once it is STATE_END it stays there, because setState refuses further changes.
     */
    private volatile int state = STATE_INIT;
    private int nextState = STATE_IDLE;
    private long stateTime = 0;
    /**
     * The value is set when a poll is sent, not when data arrives, so IDLE polls about every 500
     * ms no matter what the meter sends.
     */
    private long lastRxTime = 0;

    /**
     * The value starts at 0, which equals METER_MODE_NEW_PWR, so a first NEW_PWR report counts as
     * no change and is not logged.
     */
    private int meterMode = 0;
    private int meterState = 0;
    /**
     * requestTripDetails sets this flag, and processPacket clears it once an OFF_TOTALS frame has
     * been reported, so totals frames nobody asked for are ignored.
     */
    private boolean fareRequested = false;

    private boolean requestRate = true;
    /**
     * This holds the rate byte from the latest METER_RATE frame and is passed as the first
     * argument of meterTripData.
     */
    private int currentRate = 1;

    private CMI cmi = null;

    private Thread stateThread = null;

    private class StateThread implements Runnable {
        @Override
        public void run() {
            long delay = 0;

            // Each pass handles at most one queued frame before its state step; while frames
            // remain queued the sleep is skipped, so a backlog is drained pass after pass.
            while(state != STATE_END) {
                long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

                processPacket();

                switch(state) {
                    case STATE_INIT:
                        // INIT runs once: it requests the meter type and moves to IDLE.
                        setState(STATE_IDLE);
                        delay = 200;
                        buildPacket(MSG_TYPE_MDT_TYPE, null, 0);
                        break;

                    case STATE_IDLE:
                        // Example: after a poll at 1000 ms, a pass at 1499 ms sends nothing; the
                        // first pass at or after 1500 ms sends METER_RATE, plus METER_TOTALS while
                        // the mode is HIRED.
                        if((now - lastRxTime) >= 500) {
                            buildPacket(MSG_TYPE_METER_RATE, null, 0);
                            if(meterMode == METER_MODE_HIRED) {
                                buildPacket(MSG_TYPE_METER_TOTALS, null, 0);
                            }
                            lastRxTime = now;
                        }
                        delay = 500;
                        break;
                }

                // interrupt() from meterRead on a new frame, or from close(), cuts the sleep
                // short; the InterruptedException is swallowed and the loop condition decides
                // whether to go on.
                if(rxMsgQ.isEmpty() && (delay != 0)) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                }
            }
            cmi.cmiLog("Meter State Thread Ending");
        }
    }

    /**
     * The polling thread starts at once, so cmi must be non-null by then, because the thread
     * writes and logs through it.
     */
    public Cygnus(CMI cmi) {
        this.cmi = cmi;
        setState(STATE_INIT);
        stateThread = new Thread(new StateThread());
        stateThread.setName("CygnusStateThread");
        stateThread.start();
    }

    @Override
    protected boolean close () {
        setState(STATE_END);
        stateThread.interrupt();
        stateThread = null;

        return true;
    }


    /**
     * The receive state lives in fields that persist between meterRead calls, so a frame may
     * arrive split over several reads.
     */
    private int rxState = RX_IDLE;
    private char[] rxBuffer = new char[1024];
    private int rxLen = 0;
    private int rxDataLen = 0;
    private int pktLen = 0;

    @Override
    protected void meterRead (byte[] bytes, int byteCount) {
        String str = "Raw RX Pkt - ";

        for(int i = 0; i < byteCount; i++) {
            if(((char)bytes[i]) > 0x20 && ((char)bytes[i]) <= 0x7e) {
                str = str + Character.toString((char)bytes[i]) + " "; 
            }
            else {
                long val = bytes[i] & 0xff;
                if(val <= 0xf) {
                    str = str + "0";
                }

                str = str + Long.toHexString(val) + " ";
            }
        }

        // A frame is SOH, STXA or STXB, a length L, then L-1 chars starting with the message type,
        // then a checksum, L+3 chars in all; with L=2 the buffer holds SOH, STX, 2 and the type at
        // indexes 0 to 3 and the checksum at 4.
        for(int i = 0; i < byteCount; i++) {
            char ch = (char) (bytes[i] & 0xff);

            switch (rxState) {
                case RX_IDLE:
                    if(ch == SOH) {
                        rxLen = 0;
                        rxBuffer[rxLen++]=ch;
                        rxState = RX_STX;
                    }
                    break;

                case RX_STX:
                    if((ch == STXA) || (ch == STXB)) {
                        rxBuffer[rxLen++]=ch;
                        rxState = RX_LEN;
                    }
                    else {
                        // A bad byte after SOH drops the partial frame, and that byte is not
                        // rechecked as a new SOH.
                        rxState = RX_IDLE;
                    }
                    break;

                case RX_LEN:
                    // Lengths below 2 are rejected because rxLen is already 3 after this byte and
                    // the first data byte makes it 4, so pktLen+2 would never be matched; L is at
                    // most 255, so a frame fits well within the 1024-char buffer.
                    if(ch < 2) {
                        rxState = RX_IDLE;
                        break;
                    }
                    rxBuffer[rxLen++] = ch;
                    pktLen = ch;
                    rxState = RX_DATA;
                    break;

                case RX_DATA:
                    rxBuffer[rxLen++] = ch;
                    if(rxLen == (pktLen+2)) {
                        rxState = RX_CHK;
                    }
                    break;

                case RX_CHK:
                    rxBuffer[rxLen++] = ch;

                    // The sum covers pktLen chars from the length byte onward (length, type and
                    // data), and the STX byte selects the checksum variant.
                    char calcSum = checkSum(rxBuffer[1], rxBuffer, 2, pktLen);
                    if (calcSum == ch) {
                        // The frame is copied out so that rxBuffer can be reused for the next
                        // frame while the state thread holds the queued one.
                        char[] newPkt = new char[rxLen];
                        System.arraycopy(rxBuffer, 0, newPkt, 0, rxLen);
                        synchronized(rxMsgQ) {
                            rxMsgQ.add(newPkt);
                        }
                        // This wakes the state thread if it is asleep, so the frame is handled
                        // without waiting out the delay.
                        stateThread.interrupt();
                    }
                    else {
                        cmi.cmiLog("Invalid Check Sum calChk " + Long.toHexString(calcSum & 0xff) + " act " + Long.toHexString(ch&0xff));
                    }
                    // Whether or not the checksum matched, the receiver goes back to looking for
                    // SOH.
                    rxState = RX_IDLE;
                    break;
            }
        }
    }

    @Override
    protected boolean requestTripDetails () {
        fareRequested = true;
        buildPacket(MSG_TYPE_METER_TOTALS, null, 0);
        return true;
    }

    /**
     * For STXA the sum starts at 'U' and the result is its two's-complement negation, so 'U' plus
     * the summed chars plus the checksum is 0 mod 256; for STXB the result is the ones'
     * complement, so sum plus checksum is 0xff; for example, STXB over 0x02 and 0x10 sums to 0x12
     * and gives 0xed.
     */
    private char checkSum (char stx, char[] buffer, int start, int count) {
        char checksum = (char) 0;

        if (stx == STXA) {
            checksum = 'U';
        }

        for (int i = start; i < start+count; i++) {
            checksum += buffer[i];
            checksum &= 0xff;
        }

        // char is 16 bits, so ~ also sets the upper byte, which the final mask clears.
        checksum = (char) (~checksum);

        if(stx == STXA) {
            checksum += 1;
            checksum &= 0xff;
        }

        checksum &= 0xff;
        return checksum;
    }

    /**
     * The method is synchronized so that close() and the state thread cannot interleave; once
     * STATE_END is set, later calls are ignored so the loop cannot be restarted.
     */
    private synchronized void setState (int newState) {
        if(state == STATE_END) {
            return;
        }
        state = newState;
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * When the queue is empty this returns ' '; otherwise it removes one frame, dispatches on the
     * type at packet[3] and returns the frame's STX byte.
     */
    private char processPacket () {
        char returnAddr = ' ';
        char[] packet;

        synchronized(rxMsgQ) {
            if(rxMsgQ.isEmpty()) {
                return returnAddr;
            }
            else {
                packet = rxMsgQ.remove();
            }
        }

        if (packet == null) {
            return returnAddr;
        }

        String str = "M RX Pkt - ";

        for(int i = 0; i < packet.length; i++) {
            if(packet[i] > 0x20 && packet[i] <= 0x7e) {
                str = str + Character.toString(packet[i]) + " "; 
            }
            else {
                long val = packet[i];
                if(val <= 0xf) {
                    str = str + "0";
                }

                str = str + Long.toHexString(val) + " ";
            }
        }

        cmi.cmiLog(str);

        // Frames reaching this point passed the framing checks, so they have at least five chars;
        // each case checks the length before it reads any field beyond index 3.
        char addr = packet[1];
        char len = packet[2];
        char msgType = packet[3];

        /* Process received data */
        switch (msgType) {
            case MSG_TYPE_EN_JOURNEY:
            {
                if(packet.length < 23) {
                    break;
                }
                char mode = packet[4];
                int meterFare = 0;
                int meterExtras = 0;
                int meterTime = 0;
                char meterDistRate = packet[15];
                char meterSpeedRate = packet[16];
                char meterDistUnit = packet[17];
                char meterSpeedUnit = packet[18];
                char meterRateChange = packet[19];
                char meterWaitMode = packet[20];
                char meterDecimalPlacesFare = packet[21];
                char meterDecimalPlacesDist = packet[22];

                // Multi-byte fields are little-endian: bytes 0x10 0x27 0x00 0x00 give 16 + (0x27
                // << 8) = 16 + 9984 = 10000.
                meterFare = packet[5] + (packet[6] << 8) + (packet[7] << 16) + (packet[8] << 24);
                meterExtras = packet[9] + (packet[10] << 8);
                meterTime = packet[11] + (packet[12] << 8) + (packet[13] << 16) + (packet[14] << 24);


                cmi.cmiLog("Journey Info:");

                cmi.cmiLog("  Mode: 0x" + Long.toHexString(mode));
                cmi.cmiLog("  Fare: " + meterFare);
                cmi.cmiLog("Extras: " + meterExtras);
                cmi.cmiLog("  Time: " + meterTime);
            }
            break;

            case MSG_TYPE_METER_INFO:
            {
                if(packet.length < 28) {
                    break;
                }
                char meterType = packet[4];
                char numRates = packet[5];
                char numDrivers = packet[6];
                int rtc = 0;
                char buttons = packet[27];
                int tariffNum = 0;
                int meterSn = 0;
                int calibration = 0;

                rtc = packet[7] + (packet[8] << 8) + (packet[9] << 16) + (packet[10] << 24);
                meterSn = packet[11] + (packet[12] << 8) + (packet[13] << 16) + (packet[14] << 24);
                char versionPatch = packet[15];
                char versionMinor = packet[16];
                char versionMajor = packet[17];
                calibration = packet[18] + (packet[19] << 8) + (packet[20] << 16) + (packet[21] << 24);
                char calibrationMetric = packet[22];
                tariffNum = packet[23] + (packet[24] << 8) + (packet[25] << 16) + (packet[26] << 24);

                cmi.cmiLog("Meter Info:");
                cmi.cmiLog("     Mode: 0x" + Long.toHexString(meterType));
                cmi.cmiLog("  # Rates: " + (int) numRates);
                cmi.cmiLog("# Drivers: " + (int) numDrivers);
                cmi.cmiLog("     Time: " + rtc);
                cmi.cmiLog("  meterSn: " + meterSn);
                cmi.cmiLog("  Version: " + (int) versionMajor + "." +  (int) versionMinor + "." +  (int) versionPatch );
                cmi.cmiLog("calibration: " + calibration);
                cmi.cmiLog("calMetric: " + (int) calibrationMetric);
                cmi.cmiLog("tariffNo: " + tariffNum);
                cmi.cmiLog("Meter Butt: 0x" + Long.toHexString(buttons));
            }
            break;

            case MSG_TYPE_METER_OFF_TOTALS:
            {
                if(packet.length < 11) {
                    break;
                }
                // Fare and distance are each two chars read as base-100 digits, so 12 and 34 give
                // 1234; packet[6] is skipped.
                int fare = packet[4] * 100 + packet[5];
                int fareDistance = packet[7] * 100 + packet[8];
                // Extras are big-endian, so 0x01 0x2c gives 300.
                int massExtras = (packet[9] << 8) | packet[10];

                // The report uses the rate from the most recent METER_RATE frame and zeros for two
                // arguments, and clearing the flag means one request yields at most one report.
                if(fareRequested) {
                    cmi.meterTripData(currentRate, fare, fareDistance, 0, 0, massExtras);
                    fareRequested = false;
                }
            }
            break;

            case MSG_TYPE_BUTTON_PRESS:
                break;

            case MSG_TYPE_METER_RATE:
            {
                if(packet.length < 6) {
                    break;
                }
                // Callbacks fire only when the masked mode changes, so repeated polls in the same
                // mode raise no events; HIRED, TIME_OFF and VACANT map to meterOn, meterTimeOff
                // and meterOff, the other listed modes are only logged, and unlisted values are
                // stored with nothing else done.
                if(meterMode != (packet[4] & METER_MODE_MASK)) {
                    meterMode = packet[4] & METER_MODE_MASK;
                    switch(meterMode) {
                        case METER_MODE_NEW_PWR:
                            cmi.cmiLog("METER_MODE_NEW_PWR");
                            break;

                        case METER_MODE_ON:
                            cmi.cmiLog("METER_MODE_ON");
                            break;

                        case METER_MODE_OFF:
                            cmi.cmiLog("METER_MODE_OFF");
                            break;
                        
                        case METER_MODE_HIRED:
                            cmi.meterOn();
                            break;

                        case METER_MODE_TIME_OFF:
                            cmi.meterTimeOff();
                            break;

                        case METER_MODE_YEAR:
                            cmi.cmiLog("METER_MODE_YEAR");
                            break;

                        case METER_MODE_NEW_HIRE:
                            cmi.cmiLog("METER_MODE_NEW_HIRE");
                            break;

                        case METER_MODE_VACANT:
                            cmi.meterOff();
                            break;

                        case METER_MODE_TOTAL:
                            cmi.cmiLog("METER_MODE_TOTAL");
                            break;

                        case METER_MODE_TIP:
                            cmi.cmiLog("METER_MODE_TIP");
                            break;
                    }
                    boolean dist = (packet[4] & METER_MODE_DISTANCE_CHARGING) != 0;
                    boolean charging = (packet[4] & METER_MODE_SUSPEND_CHARGING) == 0;
                }
                // The rate is taken from every METER_RATE frame, even when the mode has not
                // changed.
                currentRate = packet[5];
            }
            break;

            case MSG_TYPE_METER_MODE:
            {
                if(packet.length < 5) {
                    break;
                }
                // The same change-only rule applies here: OFF is stored with no callback, and
                // values outside 0 to 3 are stored with no callback either.
                if(meterState != packet [4]) {
                    meterState = packet[4];
                    switch(meterState) {
                        case METER_STATE_OFF:
                            meterState = METER_STATE_OFF;
                            break;

                        case METER_STATE_TIME_OFF:
                            meterState = METER_STATE_TIME_OFF;
                            cmi.meterTimeOff();
                            break;

                        case METER_STATE_VACANT:
                            meterState = METER_STATE_VACANT;
                            cmi.meterOff();
                            break;

                        case METER_STATE_HIRED:
                            meterState = METER_STATE_HIRED;
                            cmi.meterOn();
                            break;
                    }
                }
            }
            break;

            case MSG_TYPE_BOOTLOADER_REQ:
                break;

            default:
                break;
        }

        // Every dequeued frame is acknowledged, including unknown types and frames too short to
        // decode.
        buildPacket(MSG_TYPE_MDT_ACK, null, 0);
        return packet[1];
    }

    /**
     * The log line shows printable chars as they are and other chars as two-digit hex; each char
     * is then narrowed to its low eight bits before the frame goes to cmi.meterWrite, whose result
     * is returned.
     */
    private boolean write(char[] bytes) {
        byte[] etxBytes = new byte[bytes.length];

        int len = bytes.length;
        String str = "M TX Pkt - ";

        for(int i = 0; i < len; i++) {
            if(bytes[i] > 0x20 && bytes[i] <= 0x7e) {
                str = str + Character.toString(bytes[i]) + " "; 
            }
            else {
                long val = bytes[i];
                if(val <= 0xf) {
                    str = str + "0";
                }

                str = str + Long.toHexString(val) + " ";
            }
        }

        cmi.cmiLog(str);

        for(int i = 0; i < etxBytes.length; i++) {
            etxBytes[i] = (byte) bytes[i];
        }

        return cmi.meterWrite(etxBytes);
    }

    /**
     * Frames always use STXA, with length payloadLen+2 and a checksum at packet[4] over the length
     * and type chars; every call in this class passes a null payload and 0, giving the five-char
     * frame SOH, STXA, 2, type, checksum.
     */
    private void buildPacket (char msgType, char[] payload, int payloadLen) {

        char[] packet = new char[payloadLen+5];

        packet[0]=SOH;
        packet[1]=STXA;
        packet[2]=(char) (payloadLen+2);
        packet[3]=msgType;

        packet[4] = checkSum(packet[1], packet, 2, 2);
        write(packet);
    }
}
