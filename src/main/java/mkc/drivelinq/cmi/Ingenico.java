/*
 * Drives a serial pinpad. It builds framed command packets and parses the device's replies, using
 * them to fill in device details and to walk the passenger through a payment screen flow. The
 * static methods share global state: Amounts, CurrentScreen, feeAccepted and the device fields.
 * setScreen sends its commands over web.usbMan and then records CurrentScreen, and processButton
 * and processInput branch on that value to choose the next screen. Each instance runs a background
 * thread that reports connection changes to CMI and sends queued text to the printer.
 * ConnectionState changes the thread's state and interrupts its sleep so the change is handled at
 * once.
 */
package mkc.drivelinq.cmi;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.Payment;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.web;

public class Ingenico extends Pinpad {

    /**
     * Framing and field separators: STX opens a packet, ETX ends it, FS separates data and screen
     * fields, and GS separates groups in configuration replies.
     */
    public static final char ING_STX                      = 0x02;
    public static final char ING_ETX                      = 0x03;
    public static final char ING_NAK                      = 0x15;
    public static final char ING_ACK                      = 0x06;
    public static final char ING_FLD_DELIMITOR            = 0x1C;  /* Data & Screen */
    public static final char ING_GROUP_DELIMITOR          = 0x1D;  /* System Config */

    /**
     * processPkt parses two decimal digits after STX and compares them with these codes. The
     * builders write the codes the same way with %02d, so 0x3D (61) goes out as "61.".
     */
    public static final int ING_CMD_ONLINE       = 0x01;
    public static final int ING_CMD_OFFLINE      = 0x00;
    public static final int ING_CMD_UNIT_DATA    = 0x07;

    public static final int ING_CMD_ACCOUNT      = 0x0C;
    public static final int ING_CMD_PIN_REQ      = 0x1F;

    public static final int ING_CMD_AUTH_REQ     = 0x32;

    public static final int ING_CMD_ACK          = 100;  /* Special Command Code */

    public static final int ING_CMD_NAK          = 101;  /* Special Command Code */
    public static final int ING_CMD_REBOOT       = 97;   /* Special Command Code */

    public static final int ING_CMD_SET_TRANS_TYPE  = 0x0E;

    public static final int ING_CMD_SET_PAY_TYPE    = 0x04;
    public static final int ING_CMD_SET_SESSION_KEY = 0x03;

    public static final int ING_CMD_BIN_LOOKUP   = 0x13;

    public static final int ING_CMD_STATUS       = 0x0B;

    public static final int ING_CMD_NUMERIC_INPUT = 0x15;
    public static final int ING_CMD_ALPHA_INPUT   = 0x1B;

    public static final int ING_CMD_AMOUNT       = 0x0D;
    public static final int ING_CMD_UPDATE_FILE  = 0x46;
    public static final int ING_CMD_RUN_SCRIPT   = 0x1A;

    public static final int ING_CMD_TERMS_COND   = 0x19;
    public static final int ING_CMD_ADVERTIZING  = 0x1E;
    public static final int ING_CMD_SIGNATURE    = 0x14;
    public static final int ING_CMD_INFO_CARD    = 0x12;

    public static final int ING_CMD_ALLOWED_PAYMENTS  = 9;
    public static final int ING_CMD_APPL_ID           = 0x16;
    public static final int ING_CMD_HEALTH_STAT       = 8;

    public static final int ING_CMD_GET_VARIABLE      = 0x1D;
    public static final int ING_CMD_SET_VARIABLE      = 0x1C;

    public static final int ING_CMD_CONFIG_WRITE      = 0x3C;
    public static final int ING_CMD_CONFIG_READ       = 0x3D;

    public static final int ING_CMD_FILE_WRITE        = 0x3E;
    public static final int ING_CMD_FILE_READ         = 0x3F;
    public static final int ING_CMD_FILE_DELETE       = 0x40;

    public static final int ING_CMD_HARD_RESET        = 0x0A;
    public static final int ING_CMD_SOFT_RESET        = 0x0F;

    public static final int ING_CMD_FORM_INPUT        = 0x18;
    public static final int ING_CMD_CARD_READ         = 0x17;

    private static final int ING_CONNECT = 23;
    private static final int ING_DISCONNECT = 25;

    /**
     * Widths used by setLine and setAmounts. 19 is the default for centred lines; 17 is the width
     * a label plus its right-aligned amount is fitted into.
     */
    public static final int ING_DISPLAY_ITEM_LENGTH = 7;
    public static final int ING_DISPLAY_WIDTH = 17;
    public static final int ING_DISPLAY_FULL_WIDTH = 19;

    /**
     * Alignment modes for setLine. Any other value falls through to left alignment.
     */
    public static final int ING_DISPLAY_RULE_LEFT = 0;
    public static final int ING_DISPLAY_RULE_CENTRE = 1;
    public static final int ING_DISPLAY_RULE_RIGHT = 2;

    public static String status = "#888888";

    /**
     * Device description fields. The unit data reply fills the first four, configuration replies
     * set isEMV and isEncrypted, and getDeviceInfo joins them. RBA is compared with 1600 to pick
     * the reset command and the swipe form.
     */
    public static String DevType="";
    public static String SN="";
    public static String OS="";
    public static long RBA=0;
    public static boolean isEMV=false;
    public static boolean isEncrypted=false;
    /**
     * Set when the passenger accepts the service fee. setAmounts uses it to decide whether the fee
     * line appears and whether the fee stays in the total.
     */
    public static boolean feeAccepted = false;
    /**
     * setWelcome shows the welcome screen only when both Connected and this flag are true.
     */
    public static boolean Responded = false;
    /**
     * The screen most recently chosen by setScreen. Button and numeric-input replies are
     * interpreted according to it.
     */
    public static int CurrentScreen = Passenger.NODE_WELCOME;
    /**
     * Tip percentages shown on the three tip buttons and applied by processButton, with integer
     * arithmetic on the subtotal.
     */
    public static int perc1 = 10;
    public static int perc2 = 15;
    public static int perc3 = 20;
    public static long lastReceived = 0;

    /**
     * Configuration queries that init sends through buildCmdGetConfig. processConfigValue handles
     * their replies.
     */
    public static final String ING_QUERY_EMV_MODE = "19"+ING_GROUP_DELIMITOR+"1";
    public static final String ING_QUERY_ENCRYPT_ENABLED = "91"+ING_GROUP_DELIMITOR+"1";

    public static final long WAIT_AFTER_GRANTED = 500;
    public static final long WAIT_AFTER_ATTACHED = 25000;
    public static final long WAIT_RETRY = 5000;

    private Thread stateThread;
    /**
     * Volatile because the state thread reads it in its loop while setState, which is
     * synchronized, writes it from other threads.
     */
    private volatile int state;
    private CMI cmi;
    /**
     * Milliseconds from the monotonic clock at the moment the current state was entered. The
     * thread measures its delays from this time.
     */
    private long stateTime;

    /**
     * Text waiting to be printed. The state thread takes one entry per idle tick while holding
     * this list's lock.
     */
    private static final LinkedList<String> txMsgQ = new LinkedList<>();//////////TX

    /**
     * Connection and printing states of the state thread. STATE_END stops its loop.
     */
    private static final int STATE_INIT = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_IDLE = 4;
    private static final int STATE_PRINTING = 5;
    private static final int STATE_END = 0;

    private static final int EVENT_FORM_INPUT = 1;
    private static final int EVENT_CARD_SWIPE = 2;
    private static final int EVENT_CARD_SWIPE_CANCELLED = 3;
    private static final int EVENT_CARD_SWIPE_FAILED = 4;
    private static final int EVENT_INPUT_DATA = 5;
    private static final int EVENT_CONNECT = 6;
    private static final int EVENT_DISCONNECT = 7;
    private static final int EVENT_ING_INFO = 8;
    private static final int EVENT_ING_TYPE = 9;


    /**
     * Swipe type passed to passenger.processSwipe. processSwipe switches to RFID when the second
     * payload byte is 'C'.
     */
    public static final int SWIPE_TYPE_SWIPE = 1;
    public static final int SWIPE_TYPE_RFID = 0x02;

    /**
     * Amounts for the current payment, set by startPayment. The tip, fee and total code reads it,
     * so a reply handled before startPayment throws a NullPointerException, which processPkt
     * catches and logs.
     */
    public static TransReqInfo Amounts;

    /**
     * Polling loop that acts on the current state once per tick. Each state sets its own sleep
     * time, and an interrupt cuts the sleep short so the loop re-reads state at once.
     */
    private class StateThread implements Runnable {
        long       currTime;
        long       sleepTime = 1000;
        int printWaitTime = 0;

        @Override
        public void run() {
            while( state!=STATE_END) {
                // Uses the same monotonic millisecond clock as setState, so currTime and stateTime
                // can be compared directly.
                currTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                switch(state) {
                    case STATE_INIT:
                        sleepTime = 5000;
                        break;
                    case STATE_CONNECTED:
                        // The connection is reported only after at least one second in CONNECTED.
                        // ConnectionState interrupts the sleep, so the first pass sees currTime
                        // close to stateTime and waits. The pass about 1000 ms later reports to
                        // cmi and moves to IDLE.
                        if(currTime>=stateTime+1000) {
                            cmi.pinpadState(STATE_CONNECTED);
                            moveState(STATE_CONNECTED, STATE_IDLE);
                        }
                        sleepTime = 1000;
                        break;
                    case STATE_PRINTING:
                        // PRINTING ends once printWaitTime ms have passed since the state was
                        // entered. The thread then returns to IDLE and tells cmi that printing is
                        // done.
                        if(currTime>=stateTime+printWaitTime) {
                            moveState(STATE_PRINTING, STATE_IDLE);
                            cmi.printDone();
                            sleepTime = 1000;
                            cmi.cmiLog("Print Done");
                        }
                        break;
                    case STATE_IDLE:
                        // Holding the queue lock keeps the isEmpty check and the removal together,
                        // so another thread using the same lock cannot empty the list in between.
                        synchronized(txMsgQ) {
                            if (!txMsgQ.isEmpty()) {
                                String txMsgS = txMsgQ.remove();
                                if (txMsgS != null) {
                                    // Builds a readable log line. Characters 0x21 to 0x7E are kept
                                    // as they are and anything else becomes two-digit bracketed
                                    // hex, so STX is logged as [02] and a space as [20].
                                    char[] tmp = txMsgS.toCharArray();
                                    StringBuilder bldr = new StringBuilder();
                                    bldr.append("Print TX Pkt - ");
                                    for (int i = 0; i < tmp.length; i++) {
                                        if (tmp[i] > 0x20 && tmp[i] <= 0x7E)
                                            bldr.append(Character.toString(tmp[i]));
                                        else {
                                            bldr.append("[");
                                            if (tmp[i] <= 0x0f)
                                                bldr.append("0");
                                            bldr.append(Long.toHexString(tmp[i]));
                                            bldr.append("]");
                                        }
                                    }
                                    cmi.cmiLog(bldr.toString());
                                }
                                // The whole message is written as bytes in the platform default
                                // charset. The state then moves to PRINTING only if it is still
                                // IDLE.
                                cmi.printerWrite(txMsgS.getBytes());
                                moveState(STATE_IDLE, STATE_PRINTING);
                                // The print wait is 5 ms per character, so a 40-character message
                                // gives 200 ms. The loop then checks again after 500 ms, and the
                                // return to IDLE happens on that later tick.
                                printWaitTime = txMsgS.length() * 5;
                                sleepTime = printWaitTime;
                                sleepTime = 500;
                            }
                        }
                        break;
                    // A disconnect is reported to cmi once, and the thread then goes back to INIT,
                    // where it idles at 5 s ticks.
                    case STATE_DISCONNECTED:
                        cmi.pinpadState(STATE_DISCONNECTED);
                        moveState(STATE_DISCONNECTED, STATE_INIT);
                        sleepTime = 5000;
                        break;
                }

                // InterruptedException is ignored because interrupts are used only to wake the
                // loop. The while condition is checked right after, so close, which sets STATE_END
                // before interrupting, ends the thread.
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
            }
        }

    }

    /**
     * This class never enables swipe through this call and always returns false. Card reads are
     * started by sending buildCmdSwipe from setScreen.
     */
    @Override
    protected boolean activateCardSwipe(int timeout) {
        return false;
    }

    @Override
    protected boolean hasCardSwipe() {
        return true;
    }

    @Override
    protected synchronized boolean close() {
        // STATE_END is set before the interrupt, so the woken loop exits. Clearing stateThread
        // makes ConnectionState skip its interrupt from then on.
        state = STATE_END;
        stateThread.interrupt();
        stateThread=null;
        return true;
    }

    Ingenico(CMI p){
        // cmi must be assigned before setState, because setState logs through it. STATE_INIT is
        // set before the thread starts, so the first loop pass sees a defined state.
        cmi = p;
        setState(STATE_INIT);
        stateThread = null;
        stateThread = new Thread(new StateThread());
        stateThread.setName("IngenicoStateThread");
        stateThread.start();
    }

    /**
     * Gives two lines: type and serial number, then OS and RBA. " EMV" is added when EMV is on and
     * " *" when encryption is on.
     */
    public static String getDeviceInfo(){
        return DevType+" "+SN+"\r\n"+OS+" "+RBA+(isEMV?" EMV":"")+(isEncrypted?" *":"");
    }

    /**
     * Static flag that makes ConnectionState act only on a change, so repeated attach or detach
     * reports are ignored. setWelcome also reads it.
     */
    public static boolean Connected = false;
    @Override
    protected void ConnectionState(boolean attached) {
        if(attached) {
            if(!Connected) {
                Connected = true;
                setState(STATE_CONNECTED);
                if(stateThread!=null)
                    stateThread.interrupt();
                cmi.cmiLog("pinpad connected");
            }
        }
        else {
            if(Connected)  {
                Connected = false;
                setState(STATE_DISCONNECTED);
                if(stateThread!=null)
                    stateThread.interrupt();
                cmi.cmiLog("pinpad disconnected");
            }
        }
    }

    @Override
    protected void Read(byte[] data, int len) {
        cmi.cmiLog("pinpad printerRead Data Length "+len);
    }

    /**
     * Logs the old state name before overwriting it, then stamps the entry time that the delays in
     * StateThread are measured from.
     */
    private synchronized void setState(int s){
        cmi.cmiLog("pinpad "+getStateName(state)+" -> "+getStateName(s));
        state=s;
        stateTime= TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * Changes state only if it still equals from, so a state set in between by ConnectionState,
     * such as a disconnect during printing, is not overwritten. Both methods lock the same
     * instance.
     */
    private synchronized void moveState(int from, int to){
        if(state==from)
            setState(to);
    }

    /**
     * Aligns text within a display line by prepending spaces
     *
     * @param value The text to be aligned
     * @param padAlign A constant defining how to align the text
     * @return A String object representing the aligned string
     */
    public static String setLine(String value, int padAlign){
        return setLine(value, padAlign, ING_DISPLAY_FULL_WIDTH);
    }
    /**
     * Returns "" for a null value or a width of 0 or less. Left alignment returns the value
     * unchanged. Centre adds width/2 - len/2 spaces, so "Welcome!" (8) at width 19 gets 9-4 = 5.
     * Right adds width - len spaces. Length is capped at width, so an over-long value gets no
     * padding and is not cut.
     */
    public static String setLine(String value, int padAlign, int width) {
        String ret = "";
        int display_width = width;

        if(display_width > 0 && value != null) {
            int len = value.length();
            if(len > display_width)
                len = display_width;

            switch(padAlign) {
                case ING_DISPLAY_RULE_LEFT:
                default:
                    ret = String.format("%s", value);
                    break;
                case ING_DISPLAY_RULE_CENTRE:
                    int centre = display_width/2;
                    int half = len/2;
                    int diff = centre - half;
                    for(int i=0; i<diff; i++)
                        ret += " ";
                    ret += value;
                    break;
                case ING_DISPLAY_RULE_RIGHT:
                    diff = display_width - len;
                    for(int i=0; i<diff; i++)
                        ret += " ";
                    ret += value;
                    break;
            }
        }
        return ret;
    }

    /**
     * XOR of the first len bytes. For example, 0x31 and 0x32 give 0x03.
     */
    public static byte lrcCalc(byte[] data, int len) {
        byte ret=0;

        for(int i=0; i<len; i++) {
            ret ^= data[i];
        }
        return ret;
    }

    /**
     * Frame layout is STX, cmd, data, ETX, LRC. The LRC covers cmd, data and ETX but not STX. For
     * "07." with no data, temp is '0','7','.',ETX (4 bytes), the LRC is 0x30^0x37^0x2E^0x03 =
     * 0x2A, and the packet is 6 bytes.
     */
    public static byte[] buildPkt(byte[] cmd, byte[] data) {
        int len = cmd.length+(data!=null?data.length:0)+1;

        byte[] temp = new byte[len];
        System.arraycopy(cmd, 0, temp, 0, cmd.length);
        if(data!=null)
            System.arraycopy(data, 0, temp, cmd.length, data.length);
        temp[len-1] = ING_ETX;

        byte[] msg = new byte[len+2];

        msg[0]=ING_STX;
        System.arraycopy(temp, 0, msg, 1, len);
        msg[len+1] = lrcCalc(temp, len);

        return msg;
    }

    /**
     * Expects a framed reply: STX at index 0, a two-digit command code at 1-2, one separator, and
     * the payload up to the first ETX. It returns the parsed code, or -1 if the code cannot be
     * parsed. The code is set before the payload is cut out, so a reply with no ETX still returns
     * its code after the caught exception.
     */
    public static int processPkt(byte[] data, web web) {
        int ret = -1;

        try {
            String s;
            byte[] tmp = new byte[data.length + 1];
            System.arraycopy(data, 0, tmp, 0, data.length);
            tmp[data.length]=0;
            s = new String(tmp);
            // For example, a reply of STX "07." A FS B ETX gives ret 7 and payload "A" FS "B".
            ret = Integer.parseInt(s.substring(1, 3));
            s = s.substring(4, s.indexOf(ING_ETX));
            Log.d("Ingenico", "SerialDriver CMD: "+ret);

            switch(ret) {
                case ING_CMD_UNIT_DATA:
                    // Unit data fields are separated by FS. Fields 1, 2, 7 and 8 are used only
                    // when there are more than 8 fields. A non-numeric field 8 throws after the
                    // first three have been stored, which skips setWelcome.
                    String[] split = s.split(String.valueOf(ING_FLD_DELIMITOR));
                    if(split!=null) {
                        for(int i=0; i<split.length; i++) {
                            Log.d("Ingenico", "SerialDriver UNIT DATA["+i+"] "+split[i]);
                        }
                        if(split.length>8) {
                            DevType = split[1];
                            SN = split[2];
                            OS = split[7];
                            RBA = Long.parseLong(split[8]);
                        }
                    }
                    setWelcome(web);
                    break;
                case ING_CMD_CONFIG_READ:
                    processConfigValue(s, web);
                    break;
                case ING_CMD_FORM_INPUT:
                    processButton(s, web);
                    break;
                // The entered number is stored first. An entry on the tip screen then goes to the
                // tip confirmation, and any other entry goes straight to card reading.
                case ING_CMD_NUMERIC_INPUT:
                    processInput(s, web);
                    if(CurrentScreen==Passenger.NODE_PAYMENT_TIP_ENTRY)
                        setScreen(Passenger.NODE_PAYMENT_TIP_WARNING /*YN Tip*/, web);
                    else
                        setScreen(Passenger.NODE_PAYMENT_SWIPING /*Tap Card*/, web);
                    break;
                case ING_CMD_CARD_READ:
                    // Maps the swipe status digit to a screen: 0 to authorizing, 1 to bad swipe, 2
                    // and 3 to cancelled, 9 to the pinpad check screen, and anything else to bad
                    // swipe.
                    switch(processSwipe(s.getBytes(), web)) {
                        case 0:
                            setScreen(Passenger.NODE_PAYMENT_AUTHORIZING, web);
                        break;
                        case 1:
                            setScreen(Passenger.NODE_PAYMENT_BAD_SWIPE, web);
                        break;
                        case 2:
                        case 3:
                            setScreen(Passenger.NODE_PAYMENT_SWIPE_CANCELLED, web);
                        break;
                        case 9:
                            setScreen(Passenger.NODE_CHECK_PINPAD, web);
                        break;
                        default:
                            setScreen(Passenger.NODE_PAYMENT_BAD_SWIPE, web);
                    }
                    break;
            }
        }
        catch(Exception e) {
            // Any parse or handling failure is logged here and ret keeps whatever value it had
            // reached.
            Log.d("Ingenico", "SerialDriver processPkt error:"+e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The reply is split on GS. The first group names the setting and the third holds its value,
     * and any value other than "0" counts as enabled. A "291" reply, with or without a value,
     * requests unit data. This gives the startup chain init, then configuration replies, then unit
     * data, then setWelcome.
     */
    private static void processConfigValue(String s, web web) {
        String[] split = s.split(String.valueOf(ING_GROUP_DELIMITOR));
        if(split!=null) {
            for(int j=0; j<split.length; j++) {
                Log.d("Ingenico", "SerialDriver ConfigValue["+j+"] "+split[j]);
            }
            if(split.length>2) {
                if(split[0].equalsIgnoreCase("219")) {
                    if(!split[2].equalsIgnoreCase("0"))
                        isEMV=true;
                    else
                        isEMV=false;
                }
                if(split[0].equalsIgnoreCase("291")) {
                    if(!split[2].equalsIgnoreCase("0"))
                        isEncrypted=true;
                    else
                        isEncrypted=false;
                    web.usbMan.send(buildCmdUnitData());
                }
            }
            else if(split.length>0) {
                if(split[0].equalsIgnoreCase("291")) {
                    web.usbMan.send(buildCmdUnitData());
                }
            }
        }
    }

    /**
     * A non-numeric payload throws, and processPkt catches it before any screen change. The value
     * counts as the tip only on the tip entry screen. It is in the same minor units that the
     * display divides by 100.
     */
    private static void processInput(String data, web web) {
        int money = Integer.parseInt(data);
        if(CurrentScreen==Passenger.NODE_PAYMENT_TIP_ENTRY) {
            Amounts.Tip=money;
        }
        Log.d("Ingenico", "SerialDriver processInput:"+money);
    }

    /**
     * Button ids are matched as substrings in order: 05, 06, 07, 08 line up with the first to
     * fourth button labels set in setScreen. Any other payload containing a 0 returns to payment
     * selection.
     */
    private static void processButton(String data, web web) {
        if(data.contains("05")) {
            switch(CurrentScreen) {
                case Passenger.NODE_PAYMENT_SELECT: //CASH&CARD
                    setScreen(Passenger.NODE_PAYMENT_CASH, web /*Pay*/);
                break;
                case Passenger.NODE_PAYMENT_TIP_CHOICE: //TipPercentage
                    // Integer tip: a SubTotal of 2350 at 10% gives 235.
                    Amounts.Tip = Amounts.SubTotal() * perc1/100;
                    setScreen(Passenger.NODE_PAYMENT_PRE_SWIPE /*REGWAY*/, web);
                    break;
                case Passenger.NODE_PAYMENT_TIP_WARNING://YN?
                case Passenger.NODE_PAYMENT_PRE_SWIPE://OK/CANCEL_REGWAY
                    setScreen(Passenger.NODE_PAYMENT_SWIPING /*Tap Card*/, web);
                    break;
                case Passenger.NODE_PAYMENT_CONVENIENCE_FEE://YN-SERVICE_CHARGE_APPLY
                    // Accepting the fee is recorded before the tip choice, so setAmounts later
                    // shows the fee line and keeps the fee in the total.
                    feeAccepted=true;
                    setScreen(Passenger.NODE_PAYMENT_TIP_CHOICE /*PINPAD_TIP*/, web);
                break;
            }
        }
        else if(data.contains("06")) {
            switch(CurrentScreen) {
                case Passenger.NODE_PAYMENT_SELECT: //SET-"CASH&CARD"
                    // Choosing card goes through the service fee question only when a fee exists.
                    // Otherwise it goes straight to the tip choice.
                    if(Amounts.Fee>0)
                        setScreen(Passenger.NODE_PAYMENT_CONVENIENCE_FEE /*YN-SERVICE_CHARGE_APPLY*/, web);
                    else
                        setScreen(Passenger.NODE_PAYMENT_TIP_CHOICE /*PINPAD_TIP*/, web);
                    break;
                case Passenger.NODE_PAYMENT_TIP_CHOICE: //TipPercentage
                    // For example, a SubTotal of 2350 at 15% gives 35250/100 = 352, and the
                    // remainder is dropped.
                    Amounts.Tip = Amounts.SubTotal() * perc2/100;
                    setScreen(Passenger.NODE_PAYMENT_PRE_SWIPE /*OK_CANCEL_REGWAY*/, web);
                    break;
                // Cancel before swiping, or No on the tip confirmation, goes back to the tip
                // choice so a different tip can be picked.
                case Passenger.NODE_PAYMENT_PRE_SWIPE://OK/CANCEL_REGWAY
                case Passenger.NODE_PAYMENT_TIP_WARNING://YN?
                    setScreen(Passenger.NODE_PAYMENT_TIP_CHOICE /*PINPAD_TIP*/, web);
                    break;
                case Passenger.NODE_PAYMENT_CONVENIENCE_FEE://YN-SERVICE_CHARGE_APPLY
                    // Declining the fee goes back to selection, and setScreen clears feeAccepted
                    // there.
                    setScreen(Passenger.NODE_PAYMENT_SELECT/*CASH&CARD*/, web);
                break;
            }
        }
        else if(data.contains("07")) {
            switch(CurrentScreen) {
                case Passenger.NODE_PAYMENT_TIP_CHOICE: //TipPercentage
                    Amounts.Tip = Amounts.SubTotal() * perc3/100;
                    setScreen(Passenger.NODE_PAYMENT_PRE_SWIPE /*OK_CANCEL_REGWAY*/, web);
                    break;
            }
        }
        else if(data.contains("08")) {
            switch(CurrentScreen) {
                case Passenger.NODE_PAYMENT_TIP_CHOICE: //TipPercentage
                    // The fourth button opens free entry of a tip amount. processPkt handles the
                    // reply through processInput.
                    setScreen(Passenger.NODE_PAYMENT_TIP_ENTRY /*PINPAD_TIPAMOUNT*/, web);
                    break;
            }
        }
        else if(data.contains("0")) {
            setScreen(Passenger.NODE_PAYMENT_SELECT, web);
        }
    }

    /**
     * The status is the first payload byte as a digit, and a non-digit throws into processPkt's
     * catch. On status 0 it skips to just past the first FS and copies the track until FS, the end
     * of data, or 256 bytes. It then adds a leading ';' and a trailing '?' if missing and passes
     * the result to passenger.processSwipe with Amounts.
     */
    private static int processSwipe(byte[] data, web web) {
        int i, l;
        int type = SWIPE_TYPE_SWIPE;

        int ret = 1;
        int rawInfoLen = 256;
        int trackLen = 0;
        byte[] rawInfo = new byte[rawInfoLen];
        rawInfo[0] = 0;

        l = data.length;

        if (data != null) {
            /* successful card swipe */
            ret = Integer.parseInt(String.valueOf((char) data[0]));
            if (ret == 0) {
                if (data[1] == 'C')
                    type = SWIPE_TYPE_RFID;
                for (i = 1; i < l; i++)
                    if (data[i] == ING_FLD_DELIMITOR) {
                        i++;
                        break;
                    }
                // For example, the payload "0C" FS "1234=99" gives type RFID and track
                // ";1234=99?". The payload "0M" FS ";1234=99?" is copied unchanged as a swipe.
                // With nothing after the FS, an empty track is passed on.
                if (i < l && data[i] != ING_ETX && data[i] != ING_FLD_DELIMITOR) {
                    int len;
                    if (data[i] != ';') {
                        rawInfo[0] = ';';
                        len = 1;
                    }
                    else
                        len = 0;
                    while (i < l && len < rawInfoLen && !(data[i] == ING_ETX || data[i] == ING_FLD_DELIMITOR)) {
                        rawInfo[len++] = data[i++];
                    }
                    if (data[i - 1] != '?')
                        rawInfo[len++] = '?';
                    rawInfo[len] = 0;
                    trackLen = len;
                }
                byte[] track = new byte[trackLen];
                System.arraycopy(rawInfo, 0, track, 0, trackLen);
                String d = new String(track);
                web.passenger.processSwipe(Amounts, type, d, true);
            }
        }
        return ret;
    }

    /**
     * Every builder writes the command code as two decimal digits plus '.', so this one starts
     * with "61." followed by the setting id.
     */
    public static byte[] buildCmdGetConfig(String id) {
        String i = String.format("%02d.", ING_CMD_CONFIG_READ);
        String d = String.format("%s", id);
        return buildPkt(i.getBytes(), d.getBytes());
    }

    public static byte[] buildCmdUnitData() {
        String i = String.format("%02d.", ING_CMD_UNIT_DATA);
        return buildPkt(i.getBytes(), null);
    }

    public static byte[] buildCmdFormInput(String data) {
        String i = String.format("%02d.", ING_CMD_FORM_INPUT);
        return buildPkt(i.getBytes(), data.getBytes());
    }

    public static byte[] buildCmdGetVariable(String data) {
        String i = String.format("%02d.", ING_CMD_GET_VARIABLE);
        String d = String.format("%s", data);
        return buildPkt(i.getBytes(), d.getBytes());
    }

    /**
     * The name and value are joined with nothing between them, so the value starts directly after
     * the variable name.
     */
    public static byte[] buildCmdSetVariable(String name, String data) {
        String i = String.format("%02d.", ING_CMD_SET_VARIABLE);
        String d = String.format("%s%s", name, data);
        return buildPkt(i.getBytes(), d.getBytes());
    }

    /**
     * Sends code "10." with no data, or "15." with data "8" when RBA is above 1600.
     */
    public static byte[] buildCmdReset() {
        String i = String.format("%02d.", ING_CMD_HARD_RESET);
        if(RBA>1600) {
            i = String.format("%02d.", ING_CMD_SOFT_RESET);
            String d = "8";
            return buildPkt(i.getBytes(), d.getBytes());
        }
        return buildPkt(i.getBytes(), null);
    }

    public static byte[] buildCmdUpdateFile(String data) {
        String i = String.format("%02d.", ING_CMD_UPDATE_FILE);
        return buildPkt(i.getBytes(), data.getBytes());
    }

    /**
     * Starts the startup query chain. The encryption reply leads to a unit data request, and the
     * unit data reply leads to setWelcome.
     */
    public static void init(web web) {
        web.usbMan.send(buildCmdGetConfig(ING_QUERY_EMV_MODE));
        web.usbMan.send(buildCmdGetConfig(ING_QUERY_ENCRYPT_ENABLED));
    }

    /**
     * Every call first sends a reset, then the commands for that screen, then records
     * CurrentScreen and tells the passenger view. Some cases change the recorded screen: cancelled
     * becomes selection, bad swipe becomes pre-swipe, and EMV becomes the pinpad check screen with
     * a message. Screens with no case here only get the reset.
     */
    public static void setScreen(int Screen, web web) {
        String screenData = "";
        int nextScreen = Screen;
        web.usbMan.send(buildCmdReset());

        switch (nextScreen) {
            case Passenger.NODE_WELCOME://WELCOME
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));

                String s = setLine("Welcome!", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000112", s));

                s = setLine("You are in Vehicle", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000114", s));

                s = setLine(web.set.getVehicleID(), ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000116", s));
            break;
            case Passenger.NODE_PAYMENT_SWIPE_CANCELLED:
            case Passenger.NODE_PAYMENT_SELECT:
                nextScreen = Passenger.NODE_PAYMENT_SELECT;
                // Cleared on every return to selection, so a fee accepted earlier does not carry
                // into a new total.
                feeAccepted=false;
                // Button labels are written with an update-file command before the two-button form
                // is shown. The form then displays them.
                String update = String.format("TBUTTONTEXT1,%s%cTBUTTONTEXT2,%s", "Cash", ING_FLD_DELIMITOR, "Credit");
                web.usbMan.send(buildCmdUpdateFile(update));
                web.usbMan.send(buildCmdFormInput(String.format("FORM2BTNS.K3Z%c", ING_FLD_DELIMITOR)));
                setAmounts(web);
            break;
            case Passenger.NODE_PAYMENT_CASH:
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));
                String t = setLine("Cash Selected!", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000113", t));
            break;
            case Passenger.NODE_PAYMENT_TIP_WARNING:
                update = String.format("TBUTTONTEXT1,%s%c", "Yes", ING_FLD_DELIMITOR);
                update+= String.format("TBUTTONTEXT2,%s", "No");

                web.usbMan.send(buildCmdUpdateFile(update));
                web.usbMan.send(buildCmdFormInput(String.format("FORM2BTNS.K3Z%c", ING_FLD_DELIMITOR)));

                t = setLine("Did you mean to add", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000111", t));

                t = setLine("a TIP of this much?", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000112", t));

                // Amounts are in hundredths, so a Tip of 352 is shown as "$   3.52".
                t = setLine(String.format("$%4d.%02d", Amounts.Tip/100, Amounts.Tip % 100), ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000114", t));
                break;
            case Passenger.NODE_PAYMENT_PRE_SWIPE:
            case Passenger.NODE_PAYMENT_BAD_SWIPE:
                nextScreen = Passenger.NODE_PAYMENT_PRE_SWIPE;
                update = String.format("TBUTTONTEXT1,%s%c", "Pay", ING_FLD_DELIMITOR);
                update+= String.format("TBUTTONTEXT2,%s", "Cancel");

                web.usbMan.send(buildCmdUpdateFile(update));
                web.usbMan.send(buildCmdFormInput(String.format("FORM2BTNS.K3Z%c", ING_FLD_DELIMITOR)));

                setAmounts(web);
            break;
            case Passenger.NODE_PAYMENT_SWIPING:
                web.usbMan.send(buildCmdSwipe());
                break;
            case Passenger.NODE_PAYMENT_TIP_CHOICE:
                // The button labels come from perc1 to perc3, with %% producing a literal percent
                // sign, so the first button reads "10%" by default.
                update = String.format("TBUTTONTEXT1,%d%%%c", perc1, ING_FLD_DELIMITOR);
                update+= String.format("TBUTTONTEXT2,%d%%%c", perc2, ING_FLD_DELIMITOR);
                update+= String.format("TBUTTONTEXT3,%d%%%c", perc3, ING_FLD_DELIMITOR);
                update+= String.format("TBUTTONTEXT4,%s", "Other");

                web.usbMan.send(buildCmdUpdateFile(update));
                web.usbMan.send(buildCmdFormInput(String.format("FORM4BTNS.K3Z%c", ING_FLD_DELIMITOR)));

                setAmounts(web);
            break;
            case Passenger.NODE_PAYMENT_TIP_ENTRY:
                // Numeric entry prompt. The device's reply comes back as ING_CMD_NUMERIC_INPUT and
                // goes to processInput.
                String input = String.format("0000419%c%cINPUT2.K3Z", ING_FLD_DELIMITOR, ING_FLD_DELIMITOR);
                web.usbMan.send(buildCmdNumInput(input));
            break;
            case Passenger.NODE_PAYMENT_CONVENIENCE_FEE:
                update = String.format("TBUTTONTEXT1,%s%c", "Yes", ING_FLD_DELIMITOR);
                update+= String.format("TBUTTONTEXT2,%s", "No");

                web.usbMan.send(buildCmdUpdateFile(update));
                web.usbMan.send(buildCmdFormInput(String.format("FORM2BTNS.K3Z%c", ING_FLD_DELIMITOR)));

                s = setLine("The service fee", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000111", s));

                s = setLine("shown below will", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000112", s));

                s = setLine("charged for", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000113", s));

                s = setLine("electronic payments", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000114", s));

                s = setLine(String.format("$%4d.%02d", Amounts.Fee/100, Amounts.Fee % 100), ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000115", s));
            break;
            case Passenger.NODE_CHECK_PINPAD:
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));

                s = setLine("System Not Ready!", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000113", s));
            break;
            case Passenger.NODE_EMV_DEVICE:
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));

                s = setLine("Welcome!", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000112", s));

                s = setLine("You are in Vehicle", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000113", s));

                s = setLine(web.set.getVehicleID(), ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000114", s));

                s = setLine("EMV System!", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000116", s));

                // The passenger view gets the check screen with this message, while the pinpad
                // itself shows the welcome and EMV lines.
                screenData = "Incompatible Pinpad Configuration\r\nPlease contact the office";
                nextScreen = Passenger.NODE_CHECK_PINPAD;
            break;
            case Passenger.NODE_PAYMENT_RETRYING:
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));

                s = setLine("Please Wait", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000113", s));
            break;
            case Passenger.NODE_PAYMENT_AUTHORIZING:
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));
                s = setLine("Processing...", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000113", s));
                break;
            case Passenger.NODE_PAYMENT_APPROVED:
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));

                s = setLine("Card Accepted!", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000112", s));

                s = setLine("Thanks for your", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000114", s));

                s = setLine("patronage.", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000115", s));

                break;
            case Passenger.NODE_PAYMENT_DECLINED:
                web.usbMan.send(buildCmdFormInput(String.format("BLANK.K3Z%c", ING_FLD_DELIMITOR)));

                s = setLine("Card Declined!", ING_DISPLAY_RULE_CENTRE);
                web.usbMan.send(buildCmdSetVariable("90000112", s));
                break;
        }

        CurrentScreen = nextScreen;
        Log.d("Ingenico", "SerialDriver SetScreen:"+nextScreen);
        web.passenger.setScreen(CurrentScreen, screenData);
    }

    /**
     * Each line is a label plus an amount right-aligned into the rest of 17 characters. "Fare:"
     * (5) with 1250 becomes "Fare:" plus four spaces plus "$  12.50". Every line is written to the
     * same variable in turn, ending with the total.
     */
    private static void setAmounts(web web) {
        String c = setLine("Fare:", ING_DISPLAY_RULE_LEFT);
        String l = setLine(String.format("$%4d.%02d", Amounts.Fare/100, Amounts.Fare % 100),
                ING_DISPLAY_RULE_RIGHT, ING_DISPLAY_WIDTH-c.length());
        c+=l;

        Log.d("Ingenico", "SerialDriver setAmounts:"+c);
        web.usbMan.send(buildCmdSetVariable("90000104", c));

        // The fee line appears only for a non-zero fee that was accepted.
        if(Amounts.Fee>0&&feeAccepted) {
            c = setLine("SrChg:", ING_DISPLAY_RULE_LEFT);
            l = setLine(String.format("$%4d.%02d", Amounts.Fee / 100, Amounts.Fee % 100),
                    ING_DISPLAY_RULE_RIGHT, ING_DISPLAY_WIDTH - c.length());
            c+=l;

            Log.d("Ingenico", "SerialDriver setAmounts:"+c);
            web.usbMan.send(buildCmdSetVariable("90000104", c));
        }

        if(Amounts.Tip>0) {
            c = setLine("Tip:", ING_DISPLAY_RULE_LEFT);
            l = setLine(String.format("$%4d.%02d", Amounts.Tip / 100, Amounts.Tip % 100),
                    ING_DISPLAY_RULE_RIGHT, ING_DISPLAY_WIDTH - c.length());
            c+=l;

            Log.d("Ingenico", "SerialDriver setAmounts:"+c);
            web.usbMan.send(buildCmdSetVariable("90000104", c));
        }

        c = setLine("Total:", ING_DISPLAY_RULE_LEFT);
        // When the fee was not accepted it is taken off SubTotal()+Tip. For example, a SubTotal of
        // 2500 with Fee 100 and Tip 0 gives a total of 2400.
        int total = (Amounts.SubTotal()+Amounts.Tip);
        if(!feeAccepted)
            total-=Amounts.Fee;

        l = setLine(String.format("$%4d.%02d", total/100, total%100), ING_DISPLAY_RULE_RIGHT, ING_DISPLAY_WIDTH-c.length());
        c+=l;

        Log.d("Ingenico", "SerialDriver setAmounts:"+c);
        web.usbMan.send(buildCmdSetVariable("90000104", c));
    }

    /**
     * Command code 21 ("21.") followed by the prompt layout that setScreen builds.
     */
    private static byte[] buildCmdNumInput(String data) {
        String i = String.format("%02d.", ING_CMD_NUMERIC_INPUT);
        return buildPkt(i.getBytes(), data.getBytes());
    }

    /**
     * Command code 23 ("23.") plus FS and a form name. The form is chosen by RBA in the same way
     * as buildCmdReset.
     */
    public static byte[] buildCmdSwipe() {
        String i = String.format("%02d.", ING_CMD_CARD_READ);
        String d = String.format("%cMKC_cSwipe.K3Z", ING_FLD_DELIMITOR);
        if(RBA>1600)
            d = String.format("%cCMTSwipe.K3Z", ING_FLD_DELIMITOR);

        return buildPkt(i.getBytes(), d.getBytes());
    }

    /**
     * Must be called before any payment screen, because the fee, tip and total code dereferences
     * Amounts. It stores the reference and shows payment selection.
     */
    public static void startPayment(TransReqInfo amounts, web web) {
        Amounts = amounts;
        setScreen(Passenger.NODE_PAYMENT_SELECT /*Type*/, web);
    }

    /**
     * Welcome is shown only once connected and responded, and only when neither EMV nor encryption
     * is on. With either on, the EMV screen is sent only for the PROCESSOR_CMT processor, and
     * otherwise nothing is sent. When connected without a response, the passenger view shows the
     * pinpad check screen.
     */
    public static void setWelcome(web web) {
        if(Connected&&Responded) {
            if(!isEMV&&!isEncrypted)
                setScreen(Passenger.NODE_WELCOME, web);
            else if(web.pay.config.POSid==Payment.PROCESSOR_CMT)
                setScreen(Passenger.NODE_EMV_DEVICE, web);
        }
        else if(Connected) {
            web.passenger.setScreen(Passenger.NODE_CHECK_PINPAD, "");
        }
    }

    public static void processAck(){

    }
    /**
     * Turns state codes into names for setState's log. Any unlisted value gives STATE_UNKNOWN.
     */
    private String getStateName(int state){
        String ret="STATE_UNKNOWN";
        switch(state){
            case STATE_CONNECTED:
                ret="STATE_CONNECTED";
                break;
            case STATE_END:
                ret="STATE_END";
                break;
            case STATE_IDLE:
                ret="STATE_IDLE";
                break;
            case STATE_INIT:
                ret="STATE_INIT";
                break;
            case STATE_DISCONNECTED:
                ret="STATE_DISCONNECTED";
                break;
            case STATE_PRINTING:
                ret="STATE_PRINTING";
                break;
        }
        return ret;
    }
}
