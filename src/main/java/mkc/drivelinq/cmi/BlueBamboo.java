/*
 * Drives a printer with a card reader through one background thread that runs a state machine.
 * printerRead cuts incoming bytes into SOF-started frames and queues them in rxMsgQ, and print
 * queues framed text in txMsgQ; both wake the thread by interrupting it. While idle, the thread
 * polls the printer with ENQ every 10 seconds and reports connect and disconnect to cmi. It sends
 * queued print data after a 200 ms pause, and it parses card swipe frames within a timeout set by
 * activateCardSwipe. Every state's timing is measured from stateTime, which setState stamps on
 * each change.
 */
package mkc.drivelinq.cmi;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.cmi.bluebamboo.PocketPos;

public class BlueBamboo extends Printer {

    static final char CMD_SET_CARD_READER_MODE = 'M';
    static final char CMD_RESET = '@';         //0x40 resets printer
    static final char CMD_STATUS_REQ = 'Q';     //0x51 requests printer status
    static final char STX = 0x02;
    static final char ETX = 0x03;
    static final char EOT = 0x04;
    static final char ENQ = 0x05;
    static final char ACK = 0x06;
    static final char XON = 0x11;
    static final char XOFF = 0x13;
    static final char NAK = 0x15;
    static final char ESC = 0x1B;
    static final char FS = 0x1C;
    static final char GS = 0x1D;
    /**
     * SOF opens and EOF closes each frame that printerRead collects; SOF is kept as the frame's
     * first byte and EOF is dropped.
     */
    static final char SOF = 0xC0;               //start of frame
    static final char EOF = 0xC1;               //end of frame
    static final char STATUS_PAPER = '0';      //0x30
    static final char STATUS_NO_PAPER = '1';   //0x31
    /**
     * One pair per instance, so a reopened printer starts empty. printerRead fills rxMsgQ and the
     * state thread drains it; both lock on the queue object itself.
     */
    private LinkedList<byte[]> rxMsgQ = new LinkedList<>();
    /**
     * Framed print messages added by print and written out one per STATE_PRINT pass, 50 ms apart.
     */
    private LinkedList<byte[]> txMsgQ = new LinkedList<>();

    /**
     * States of the StateThread switch; STATE_END stops its loop, and STATE_XOFF returns to
     * nextState.
     */
    static final int STATE_END = 0;
    static final int STATE_INIT = 1;
    static final int STATE_IDLE = 2;
    static final int STATE_WAIT_STATUS = 3;
    static final int STATE_WAIT_RESET = 4;
    static final int STATE_PRINT = 5;
    static final int STATE_XOFF = 6;
    static final int STATE_WAIT_RESPONSE = 7;
    static final int STATE_CALL_SEP = 8;
    static final int STATE_WAIT_SWIPE = 9;

    /**
     * Column count passed to cmi.printerPrintWidth when the printer first answers a status poll.
     */
    static final int printWidth = 24;
    private CMI cmi;
    private int state;
    /**
     * Read only by STATE_XOFF as the state to resume; it is set to STATE_IDLE here.
     */
    private int nextState;

    private long stateTime;         //System Time of last state change
    private Thread stateThread;
    /**
     * Volatile so the state thread sees close() without a lock; it is checked at the top of every
     * loop pass.
     */
    private volatile boolean closing;

    private boolean printerConnected;
    private boolean printing;
    /**
     * Count of status polls in a row that timed out; any reply resets it to 0.
     */
    private int disconnectCnt;

    private boolean swipeActive;
    /**
     * Milliseconds the swipe wait may last, counted from entry into STATE_WAIT_SWIPE.
     */
    private long swipeTimeout;

    /**
     * Frame under assembly in printerRead, which keeps it across calls; rxLen is the number of
     * bytes filled.
     */
    private byte[] rxBuffer;
    private int rxLen;

    public BlueBamboo(CMI cmi) {
        this.cmi = cmi;

        state = STATE_INIT;
        nextState = STATE_IDLE;
        stateTime = 0;
        stateThread = null;
        // Stamps stateTime before the thread starts, so its first timing checks have a start
        // value.
        setState(STATE_INIT);

        printerConnected = false;
        printing = false;
        disconnectCnt = 0;

        swipeActive = false;
        swipeTimeout = 0;

        rxBuffer = new byte[2048];
        rxLen = 0;

        //Create thread to handle Blue bamboo state machine
        stateThread = new Thread(new StateThread());
        stateThread.setName("BBStateThread");
        stateThread.start();
    }

    @Override
    protected boolean close() {
        // The flag and STATE_END both end the loop; the interrupt cuts short a sleep of up to 10 s
        // so the thread exits promptly.
        closing = true;
        state = STATE_END;
        stateThread.interrupt();
        // With the reference cleared, print and printerRead stop interrupting the ended thread.
        stateThread = null;
        return true;
    }

    /**
     * Runs until close(); each pass takes at most one received frame, acts on it in the current
     * state and then sleeps for the time that state chose.
     */
    private class StateThread implements Runnable {
        long currTime;
        long sleepTime;
        byte[] rxPacket = null;

        @Override
        public void run() {
            while (state != STATE_END && !closing) {
                // Monotonic milliseconds, the same clock that setState uses for stateTime.
                currTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                rxPacket = null;
                // Lock shared with printerRead, which adds frames from another thread.
                synchronized(rxMsgQ){
                    if(!rxMsgQ.isEmpty()){
                        rxPacket = rxMsgQ.remove();
                    }
                }
                //Log if data received
                if(rxPacket != null){
                    // Printable ASCII is logged as is and every other byte as two hex digits, so a
                    // frame C0 06 logs as "P RX Pkt - c0 06 ".
                    String print = "P RX Pkt - ";
                    for (int i = 0; i<rxPacket.length; i++) {
                        if(rxPacket[i] > ' ' && rxPacket[i] <= '~'){
                            print += Character.toString((char)rxPacket[i]) + " ";
                        }
                        else{
                            long b = rxPacket[i] & 0xFF;
                            if(b <= 0x0F){print += "0";}
                            print += Long.toHexString(b) + " ";
                        }
                    }
                    cmi.cmiLog(print);
                }

                switch (state) {
                    case STATE_INIT:
                        state = STATE_IDLE;
                        // Back-dates the state time by 11 s so the 10 s poll check in STATE_IDLE
                        // fires on the very next pass; a sleepTime of 0 skips the sleep.
                        stateTime = currTime - 11000;
                        sleepTime = 0;
                        break;

                    // Checks in priority order: a pending swipe, then a pending print, then
                    // whether 10 s have passed since the last state change, which triggers a
                    // status poll.
                    case STATE_IDLE:
                        if(swipeActive) {
                            //Swipe requested while this thread was in another state
                            setState(STATE_WAIT_SWIPE);
                            sleepTime = 100;
                        }
                        else if(printing) {
                            //Wait before printing
                            setState(STATE_WAIT_RESET);
                            sleepTime = 200;
                        }
                        else if(currTime - stateTime >= 10*1000){
                            //Status request sent to check printer connectivity
                            setState(STATE_WAIT_STATUS);
                            // ENQ is framed by PocketPos.FramePack with no payload; any frame that
                            // comes back is taken as the answer.
                            sendCommand((byte) ENQ, null, 0);
                            sleepTime = 2*1000;
                        }
                        else{
                            sleepTime = 10*1000;
                        }
                        break;

                    case STATE_WAIT_STATUS:
                        // Any frame, even an empty one, counts as a reply and proves the link is
                        // up.
                        if(rxPacket != null){
                            byte status = rxPacket.length > 0 ? rxPacket[0] : 0;

                            // Connect is reported only on the change from disconnected, with the
                            // print width sent first.
                            if(!printerConnected) {
                                printerConnected = true;
                                cmi.printerPrintWidth(printWidth);
                                cmi.printerConnected();
                            }
                            disconnectCnt = 0;
                            setState(STATE_IDLE);
                            sleepTime = 10*1000;
                        }
                        else if(currTime - stateTime >= 2*1000){
                            //Status request timed out
                            cmi.cmiLog("Printer Wait Status time out");

                            // Disconnect is reported on the fourth timeout in a row, and only if
                            // the printer was marked connected; three timeouts in a row leave it
                            // connected.
                            disconnectCnt++;
                            if(printerConnected && disconnectCnt > 3) {
                                printerConnected = false;
                                cmi.printerDisconnected();
                            }
                            // Assigned directly instead of through setState so that stateTime can
                            // be back-dated by 8 s; the 10 s idle check then sends the next poll
                            // about 2 s later instead of 10 s.
                            state = STATE_IDLE;
                            stateTime = currTime - 8*1000;
                            sleepTime = 2*1000;
                        }
                        else{
                            // Keeps waiting; a frame from printerRead interrupts this sleep.
                            sleepTime = 10*1000;
                        }
                        break;

                    // Holds for 200 ms after leaving idle before sending print data; until then
                    // sleepTime keeps its earlier value.
                    case STATE_WAIT_RESET:
                        if(currTime - stateTime >= 200) {
                            if (printing) {
                                //Now send data to print
                                setState(STATE_PRINT);
                                sleepTime = 100;
                            }
                            else{
                                //Nothing to print, return to normal
                                setState(STATE_IDLE);
                                sleepTime = 10*1000;
                            }
                        }
                        break;

                    case STATE_PRINT:
                        if(printing) {
                            byte[] data = null;
                            // The write happens while txMsgQ is locked, so print blocks on the
                            // lock until this message has been handed to cmi.
                            synchronized (txMsgQ) {
                                if (!txMsgQ.isEmpty()) {
                                    data = txMsgQ.remove();
                                    write(data);
                                    sleepTime = 50;
                                } else {
                                    // An empty queue ends the job; printing is cleared before
                                    // printDone, so print accepts a new job from then on.
                                    printing = false;
                                    setState(STATE_IDLE);
                                    sleepTime = 10 * 1000;
                                    cmi.printDone();
                                }
                            }
                        }
                        break;

                    case STATE_XOFF:
                        sleepTime = 2*1000;
                        // Resumes nextState at once when the printer sends XON, or after 2 s
                        // without it.
                        if(rxPacket != null && rxPacket[0] == XON){
                            setState(nextState);
                            sleepTime = 0;
                        }
                        else if(currTime - stateTime >= 2*1000){
                            setState(nextState);
                            sleepTime = 100;
                        }
                        break;

                    case STATE_WAIT_SWIPE:
                        if(rxPacket != null){
                            // Only frames that begin with STX and hold more than one byte are
                            // parsed; any other frame leaves the wait running.
                            if(rxPacket.length > 1 && rxPacket[0] == STX){
                                String data = new String(rxPacket);
                                // Fields are split on FS; which field holds which track depends on
                                // the second byte and on each field's length: 76 characters for
                                // track 1, 37 for track 2 and 104 for track 3.
                                String[] packet = data.split(Character.toString(FS));
                                boolean track1Valid = false;
                                boolean track2Valid = false;
                                boolean track3Valid = false;
                                String track1 = null;
                                String track2 = null;
                                String track3 = null;

                                if(rxPacket[1] == 'C'){
                                    //Track 1 and 2 data
                                    if(packet.length >= 2){
                                        if(packet[1].length() == 76){
                                            track1 = packet[1];
                                        }
                                        else if(packet[1].length() == 37){
                                            track2 = packet[1];
                                        }
                                    }
                                }
                                else if(rxPacket[1] == 'D'){
                                    //Track 2 or 3 data
                                    if(packet.length >= 2){
                                        if(packet[1].length() == 37){
                                            track2 = packet[1];
                                        }
                                        else if(packet[1].length() == 104){
                                            track3 = packet[1];
                                        }
                                    }
                                }
                                else if(rxPacket[1] == 'E'){
                                    //Track 1, 2, or 3 data
                                    if(packet.length >= 4){
                                        if(packet[2].length() == 76){
                                            track1 = packet[2];
                                        }
                                        else if(packet[2].length() == 37){
                                            track2 = packet[2];
                                        }

                                        if(packet[3].length() == 37){
                                            track2 = packet[3];
                                        }
                                        else if(packet[3].length() == 104){
                                            track3 = packet[3];
                                        }
                                    }
                                }

                                if(track1 != null){
                                    // Each valid flag is true exactly when its track was found,
                                    // since a track is only taken at its expected length; the
                                    // length is checked before NULs become spaces and the text is
                                    // trimmed.
                                    track1Valid = (track1.length() == 76);
                                    track1 = track1.replace('\0', ' ');
                                    track1 = track1.trim();
                                }

                                if(track2 != null){
                                    track2Valid = (track2.length() == 37);
                                    track2 = track2.replace('\0', ' ');
                                    track2 = track2.trim();
                                }

                                if(track3 != null){
                                    track3Valid = (track3.length() == 104);
                                    track3 = track3.replace('\0', ' ');
                                    track3 = track3.trim();
                                }

                                cmi.swipeData(CmiInterface.SWIPE_TYPE_SWIPED, track1Valid, track1, track2Valid, track2,
                                                track3Valid, track3);
                                //Swipe data returned
                                swipeActive = false;
                                setState(STATE_IDLE);
                                sleepTime = 100;
                            }
                        }
                        else if(currTime - stateTime >= swipeTimeout){
                            //Swipe card function timed out
                            cancelCardSwipe();
                            swipeActive = false;
                            setState(STATE_IDLE);
                            sleepTime = 100;
                            cmi.swipeTimeOut();
                        }
                        else if(!swipeActive){
                            setState(STATE_IDLE);
                            sleepTime = 100;
                        }
                        else {
                            //continue waiting
                        }
                        break;

                    default:
                        break;
                }   //end switch

                // The thread skips the sleep while frames are still queued or when the state asked
                // for none; print, printerRead and close interrupt the sleep, and the caught
                // interrupt just starts the next pass.
                if(rxMsgQ.isEmpty() && sleepTime != 0){
                    try {
                        Thread.sleep(sleepTime);    //sleep
                    } catch (InterruptedException e) {
                    }
                }
            }       //end while

            cmi.cmiLog("Printer State Thread Ending");
        }       //end run
    }           //end State Thread class

    @Override
    protected boolean hasCardSwipe(){return true;}

    //Returns true if print success, else false.
    @Override
    protected boolean print(String text, boolean chinese ) {
        // Only one job runs at a time, so this returns false while the previous job is still being
        // sent.
        if (printing) {return false;} //Current print in process
        synchronized (txMsgQ) {}

        // CRLF pairs become a single LF, so each line ends in one newline byte.
        text = text.replace("\r\n","\n");
        byte[] msg = format(text, (byte)0x00, (byte)0x31, (byte)0x1A, (byte)0);

        synchronized(txMsgQ){
            // Empty text yields no message but still starts a job, which STATE_PRINT ends at once
            // with printDone.
            if(msg != null){txMsgQ.add(msg);}
        }
        // Set after queueing, so the thread never sees printing while the message is not yet
        // queued; the interrupt wakes it from the idle sleep.
        printing = true;
        if(stateThread != null){stateThread.interrupt();}
        return true;
    }

    @Override
    protected boolean activateCardSwipe(int seconds) {
        // Seconds become milliseconds, so 30 gives 30000.
        swipeTimeout = 1000 * seconds;
        swipeActive = true;
        // Set from the caller's thread; if the state thread then overwrites the state, STATE_IDLE
        // sees swipeActive and returns to the wait.
        setState(STATE_WAIT_SWIPE);
        return true;
    }

    @Override
    protected boolean cancelCardSwipe(){
        if(swipeActive) {
            // EOT is sent raw, not framed, through the char write.
            char[] m = {EOT};
            write(m);
            swipeActive = false;
        }

        return true;
    }

    //********************************************************************************
    //** Receive Data from BluTooth Interface
    //********************************************************************************
    @Override
    protected void printerRead(byte[] message, int len){
        // Receives raw link bytes and builds frames in rxBuffer across calls, since one frame may
        // be split over several reads.
        int ndx = 0;

        while (len > 0){
            byte b = message[ndx++];
            len--;

            // SOF always restarts the frame, dropping any partial one, and stays as its first
            // byte.
            if(b == (byte)SOF){
                rxLen = 0;
                rxBuffer[rxLen++] = b;
            }
            else if(b == (byte)EOF){
                //End of Message
                byte[] message1 = new byte[rxLen];
                System.arraycopy(rxBuffer, 0, message1, 0, rxLen);
                synchronized(rxMsgQ){
                    rxMsgQ.add(message1);
                }
                if(stateThread != null){stateThread.interrupt();}
                rxLen = 0;
            }
            else{
                //Restart buffer unless it begins with SOF
                if(rxLen > 0 && rxBuffer[0] != (byte)SOF){
                    rxLen = 0;
                }
                //Restart buffer if full
                if(rxLen >= rxBuffer.length){
                    rxLen = 0;
                }
                rxBuffer[rxLen++] = b;
            }
        } //end while
    }     //end function

    /**
     * Returns null for null or empty text; otherwise it adds a trailing newline, converts the text
     * with PocketPos.convertPrintData using the given align, data, ai and attribute bytes, and
     * frames it with command byte 0x44.
     */
    static private byte[] format(String text, byte data, byte ai, byte attribute, byte align) {

        byte[] msg = null;                  //buffer to hold outgoing data
        if(text != null && text.length() > 0) {
            Log.i("Blue Bamboo print:", text);

            text += "\n";

            byte[] temp = PocketPos.convertPrintData(text, 0, text.length(), align, data, ai, attribute);

            msg = PocketPos.FramePack((byte) 0x44, temp, 0, temp.length);
        }
        return msg;
    }

    private boolean write(byte[] message){
        return cmi.printerWrite(message);
    }

    /**
     * Logs the bytes in the same form as received frames, then keeps only the low 8 bits of each
     * char.
     */
    private boolean write(char[] printData) {
        int len = printData.length;
        byte[] message = new byte[len];
        String print = "P TX Pkt - ";

        for(int i = 0; i<printData.length; i++) {
            if(printData[i] > ' ' && printData[i] <= '~'){
                print += Character.toString(printData[i]) + " ";
            }
            else{
                long b = (long)printData[i];
                if(b <= 0x0F){
                    print += "0";
                }
                print += Long.toHexString(b) + " ";
            }
        }
        cmi.cmiLog(print);

        for(int i=0; i< message.length; i++) {
            message[i] = (byte)printData[i];
        }

        return cmi.printerWrite(message);
    }

    /**
     * Frames cmd with count bytes of data; a bare command passes null and 0.
     */
    private void sendCommand(byte cmd, byte[] data, int count){
        byte[] message = PocketPos.FramePack(cmd, data,0,count);
        write(message);
    }

    /**
     * Every timeout compares against this time, so each change of state restarts the timer; both
     * the state thread and callers such as activateCardSwipe call it.
     */
    private void setState(int state){
        this.state = state;
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

}
