/*
 * Frames a reader's incoming byte stream, queues complete frames, and drives a polling state
 * machine that consumes those frames, sends queued packets, retries and resets the link. Bytes
 * arrive through mReaderHandler, which passes them to read. read cuts them into '%'…'?' frames and
 * puts each on the static rxMsgQ. TimerProc takes frames off that queue, logs a triple-DES
 * decryption of each one and hands it to process. init and reinit read the reader type from shared
 * preferences and create and connect a zcs01 for type 1. Static helpers convert between bytes, hex
 * and characters and run DESede decryption.
 */
package com.lorrerex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import mkc.drivelinq.comm.CommUtils;
import mkc.drivelinq.peripherals.Comm;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.web;

public class reader {
    /**
     * read treats '%' as the start of a frame and '?' as its end; both are compared against raw
     * bytes.
     */
    static final char STX = '%';
    static final char ETX = '?';

    /**
     * Keys into the "Peripherals" shared preferences used by init and reinit; TYPE and PORT_ID are
     * read as longs.
     */
    public static final String PORT = "ReaderPort";
    public static final String PORT_ID = "ReaderPortId";
    public static final String TYPE = "ReaderType";
    public static final String DEVICE = "ReaderDevice";


    /**
     * ReaderNames is indexed by these type codes: 0 gives "None", 1 gives "ZCS01".
     */
    public static final int READER_TYPE_NONE = 0;
    public static final int READER_TYPE_ZCS = 1;
    public static final String[] ReaderNames = {"None", "ZCS01"};

    /**
     * Both queues are static, so every instance shares them; read adds to rxMsgQ and TimerProc
     * removes from it, each inside synchronized(rxMsgQ).
     */
    private static LinkedList<byte[]> rxMsgQ = new LinkedList<>();
    private static LinkedList<byte[]> txMsgQ = new LinkedList<>();

    /**
     * setState records the entry time with each state, so the timeouts in TimerProc are measured
     * from the moment the state was entered.
     */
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
     * Timeouts are in milliseconds and compared against curMilli - stateTime; STATE_RESET waits
     * TIMEOUT_LINK_RESET * 30, which is 150000 ms.
     */
    public static final int TIMEOUT_WAIT_FOR_ACK = 500;
    public static final int TIMEOUT_RETRANS = 200;
    public static final int TIMEOUT_INITIALIZE = 5000;
    public static final int TIMEOUT_LINK_RESET = 5000;

    public static final int TIMEOUT_CALL_SEP = 10;

    public int ReaderType = READER_TYPE_NONE;
    public String ReaderDevice = "";
    public String ReaderPort = "";
    public long ReaderPortId = 0;
    public int ReaderChannel = 1;
    private Context mContext = null;

    public int current = reader.READER_TYPE_NONE;
    private Comm comm = null;
    private int mCommType = Peripherals.COMM_TYPE_BLUETOOTH;
    /**
     * Colour string for the link: the handler sets "#ff8888" on disconnect, "#ffff88" on connect
     * and "#88ff88" once data arrives.
     */
    public String CommState = "#ff8888";

    /**
     * process sets initialized to true; while it is false and the state is not STATE_INIT,
     * TimerProc counts reInit once per TIMEOUT_INITIALIZE.
     */
    private boolean initialized = false;
    private int reInit = 0;

    /**
     * Set from txMsgQ in STATE_IDLE and cleared right after deliver; STATE_RETRANS resends it only
     * if it is still non-null, otherwise it returns to idle.
     */
    private byte[] pktCurrentTx = null;

    /**
     * When a frame fills rxBuffer, read wraps rxLen back to 0, so a frame longer than 4096 bytes
     * keeps only its tail.
     */
    public int MAX_SIZE_BLOCK = 4096;    /* maximum size of a block between 2 strings of scanner data */
    private byte[] rxBuffer = new byte[MAX_SIZE_BLOCK];
    private int rxLen = 0;
    private String rxPktType = "";

    private int state = STATE_INIT;
    private long stateTime = 0;

    private long InitializeTime = 0;

    private Thread stateThread = null;

    private boolean sending = false;
    private int retry = 0;

    /**
     * When iHeartbeatTimeout is above 0, TimerProc restamps tmrHeartbeat each time that interval
     * elapses; 0 disables the check.
     */
    public static final int MIN_HEARTBEAT_TIMEOUT = 1000;    // minimum heartbeat interval [ms]
    public long tmrHeartbeat = 0;
    public long iHeartbeatTimeout = 0;
    private web mParent;          // the calling Activity

    public zcs01 Zcs = null;

    public reader(web parent) {
        mParent = parent;
        mContext = mParent.getApplicationContext();

        this.init();
    }

    public reader(web parent, int commtype) {
        mParent = parent;
        mContext = mParent.getApplicationContext();
        mCommType = commtype;
        this.init();
    }

    public String version() {
        return (Zcs != null ? Zcs.Version : "");
    }

    /**
     * Converts System.nanoTime to milliseconds, which gives a monotonic clock that matches
     * curMilli in TimerProc.
     */
    private void setState(int newState) {
        stateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        state = newState;
    }

    /**
     * Sends each entry both to the parent's Rec log and to logcat.
     */
    private void Log(String Mod, String Msg) {
        mParent.Rec.log(Mod, Msg);
        Log.d(Mod, Msg);
    }

    /**
     * rxLen is a field, so a frame split across two calls keeps growing. The stx flag is local, so
     * the byte skip after STX happens only if that byte arrives in the same chunk. Example:
     * "%Bxy?" resets at '%', skips 'B', stores "xy", then queues a 2-byte frame at '?'.
     */
    public void read(byte[] inbuf, int count) {
        boolean stx = false;
        int j = 0;

        while (count-- > 0) {
            byte b = inbuf[j++];
            switch (b) {
                case STX:
                    stx = true;
                    rxLen = 0;
                    break;
                case ETX:
                    // Copies exactly rxLen bytes, so the queued array has no slack; an ETX with no
                    // preceding data queues an empty array.
                    byte[] temp_rxBuffer = new byte[rxLen];
                    System.arraycopy(rxBuffer, 0, temp_rxBuffer, 0, rxLen);
                    synchronized (rxMsgQ) {
                        Log("Reader", "RECEIVED:" + bytesToHexString(temp_rxBuffer));
                        rxMsgQ.add(temp_rxBuffer);
                    }
                    // Interrupting the state thread ends its sleep, so the new frame is handled
                    // without waiting out sleepTime.
                    if (stateThread != null)
                        stateThread.interrupt();
                    rxLen = 0;
                    break;
                default:
                    if (rxLen >= rxBuffer.length)
                        rxLen = 0;

                    // the first byte after STX is skipped
                    if (stx) {
                        stx = false;
                        continue;
                    }
                    rxBuffer[rxLen++] = b;
            }
        }
    }

    /**
     * Calls TimerProc repeatedly until the state becomes STATE_END. It sleeps only when no frames
     * are queued and sleepTime is non-zero. With sleepTime at 0 it loops without pausing. An
     * interrupt from read cuts the sleep short.
     */
    private class StateThread implements Runnable {
        long sleepTime = 0;

        @Override
        public void run() {
            while (state != STATE_END) {
                TimerProc();
                if (rxMsgQ.isEmpty()) {
                    if (sleepTime != 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException Interrupt) {
                        }
                    }
                }
            }
        }
    }

    /**
     * The type is stored as a long and narrowed to int. Type 1 creates and connects a zcs01. Any
     * other value leaves Zcs null, but the type, device and port are still copied into the public
     * fields.
     */
    private void init() {
        SharedPreferences preferences = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
        int type = (int) preferences.getLong(TYPE, READER_TYPE_NONE);
        String device = preferences.getString(DEVICE, "");
        String port = preferences.getString(PORT, "");
        long portId = preferences.getLong(PORT_ID, 0);

        switch (type) {
            case READER_TYPE_NONE:
                break;
            case READER_TYPE_ZCS:
                Zcs = new zcs01(mParent);
                Zcs.connect();
                break;
            default:
        }

        ReaderType = type;
        ReaderDevice = device;
        ReaderPort = port;
        ReaderPortId = portId;

    }

    /**
     * Works like init, but reuses an existing Zcs and reconnects it. A type of 0 closes and drops
     * the current Zcs. TimerProc calls it from STATE_RESET.
     */
    public void reinit() {
        SharedPreferences preferences = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
        int type = (int) preferences.getLong(TYPE, READER_TYPE_NONE);
        String device = preferences.getString(DEVICE, "");
        String port = preferences.getString(PORT, "");
        long portId = preferences.getLong(PORT_ID, 0);

        switch (type) {
            case READER_TYPE_NONE:
                if (Zcs != null) {
                    Zcs.close();
                    Zcs = null;
                }
                break;
            case READER_TYPE_ZCS:
                if (Zcs == null)
                    Zcs = new zcs01(mParent);
                Zcs.connect();
                break;
            default:
        }

        ReaderType = type;
        ReaderDevice = device;
        ReaderPort = port;
        ReaderPortId = portId;
    }

    public void send(String tosend) {
        deliver(tosend);
    }

    /**
     * Converts the string's chars with CommUtils.charToByte and writes them to comm, so comm must
     * be non-null before any send.
     */
    public void deliver(String tosend) {
        char[] temp;

        Log("Reader", "SEND: " + tosend);
        temp = tosend.toCharArray();

        CommUtils utils = new CommUtils();
        byte[] buffer = utils.charToByte(temp);

        comm.write(buffer);
    }

    /////////////////////////////////////////////////////
    // SEND/POST read message to activity handler
    ////////////////////////////////////////////////////
    private void Notify(final String toastMsg, final int device, final int event) {
        // The message is obtained from mReaderHandler with code 1003 but sent to the parent's
        // hRefresh handler. The event is stored as a long, even though it is passed in as an int.
        Message msg = mReaderHandler.obtainMessage(1003);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toastMsg);
        bundle.putInt("device", device);
        bundle.putLong("event", event);
        msg.setData(bundle);
        mParent.hRefresh.sendMessage(msg);
    }

    /**
     * what 1 carries a Comm state in arg1; what 2 carries a byte array in obj and its valid length
     * in arg1.
     */
    private final Handler mReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] readBuf;
            String tag = "Reader - " + ReaderPort;
            String readMessage;

            switch (msg.what) {
                case 1: // state change
                    mParent.Rec.log(tag, "Reader STATE CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case Comm.STATE_CONNECTING:
                            mParent.Rec.log(tag, "CONNECTING...");
                            break;
                        case Comm.STATE_IDLE:
                        case Comm.STATE_LISTEN:
                            CommState = "#ff8888";
                            mParent.Rec.log(tag, "DISCONNECTED");
                            Notify("Reader", Peripherals.CHANNEL_READER, msg.arg1);
                            break;
                        case Comm.STATE_CONNECTED:
                            CommState = "#ffff88";
                            mParent.Rec.log(tag, "CONNECTED");
                            Notify("Reader", Peripherals.CHANNEL_READER, msg.arg1);
                            break;
                    }
                    break;
                case 2: // data read
                    // Notifies the parent only on the first read after CommState left "#88ff88";
                    // later reads find it already set.
                    if (CommState != "#88ff88") {
                        CommState = "#88ff88";
                        Notify("Reader", Peripherals.CHANNEL_READER, msg.arg1);
                    }

                    readBuf = (byte[]) msg.obj;
                    // The String built with the platform charset is used only for logging; read
                    // gets the raw bytes and the count.
                    readMessage = new String(readBuf, 0, msg.arg1);
                    mParent.Rec.log(tag, "Reader READ[" + msg.arg1 + "]: " + readMessage);
                    Log(tag, "Reader READ[" + msg.arg1 + "]: " + readMessage);
                    read(readBuf, msg.arg1);
                    break;
            }
        }
    };

    /*
     *Process the scanner data
     */
    public boolean process(String message) {
        // Removes every '?' from the message, logs it and marks the reader initialized. It always
        // returns true, so TimerProc always advances the state after a frame.
        try {
            message = message.replace("?", "");

            Log("Reader", "PROCESS:" + message);
            initialized = true;

        } catch (Exception err) {
            Log("Reader", "PROCESS:" + message + " ERROR:" + err.getMessage());
            err.printStackTrace();
        }
        return true;
    }

    // message handling method - short timered processes
    private void TimerProc() {
        long curMilli = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

        /*
         * See if we need to handle any scanner message
         */
        byte[] toread = null;
        synchronized (rxMsgQ) {
            if (!rxMsgQ.isEmpty()) {
                toread = rxMsgQ.remove();
            }
        }
        // The frame is turned into hex and decrypted with 3DES ECB and DEFAULT_KEY. The result is
        // turned back into characters for the log only. process receives the undecrypted hex
        // string, and any decryption error is only logged.
        if (toread != null) {
            String message = bytesToHexString(toread);
            try {
                Log("Reader", "PROCESS Decoded:" + covertHexToASCII(decodeTripleDES(message)));

            } catch (Exception err) {
                Log("Reader", "PROCESS Error:" + err.getMessage());
                err.printStackTrace();
            }

            // A frame that arrives in STATE_WAIT_ACK counts as the acknowledgement and goes
            // through STATE_CALL_SEP, which returns to idle on the next tick; any other state goes
            // straight to STATE_IDLE.
            if (process(message)) {
                if (state == STATE_WAIT_ACK) {
                    retry = 0;
                    setState(STATE_CALL_SEP);
                } else {
                    setState(STATE_IDLE);
                }
            }
        }

        /*
         * Trigger initialization if needed
         */
        if (!initialized && (state != STATE_INIT)) {
            if (curMilli - InitializeTime >= TIMEOUT_INITIALIZE) {
                if (++reInit > 5)
                    setState(STATE_WAIT_RESET);
                else
                    InitializeTime = curMilli;
            }
        }

        /*
         * Process any heartbeat timer actions
         */
        if ((iHeartbeatTimeout > 0) && ((curMilli - tmrHeartbeat) >= iHeartbeatTimeout)) {
            tmrHeartbeat = curMilli;
        }
        /*
         * Trigger rest of the state machine
         */
        switch (state) {
            // Takes at most one packet per tick from txMsgQ and sends it immediately.
            case STATE_IDLE:
                retry = 0;
                synchronized (txMsgQ) {
                    if (!txMsgQ.isEmpty())
                        pktCurrentTx = txMsgQ.remove();
                }
                if (pktCurrentTx != null) {
                    deliver(new String(pktCurrentTx));
                    pktCurrentTx = null;
                }
                break;
            case STATE_CALL_SEP:
                setState(STATE_IDLE);
                break;
            // After 500 ms without a frame, retry values 0, 1 and 2 lead to STATE_RETRANS and
            // increment retry; at 3 the link goes to STATE_WAIT_RESET.
            case STATE_WAIT_ACK:
                if (curMilli - stateTime >= TIMEOUT_WAIT_FOR_ACK) {
                    if (retry < 3) {
                        setState(STATE_RETRANS);
                        retry++;
                    } else
                        setState(STATE_WAIT_RESET);
                }
                break;
            // After 5000 ms in STATE_WAIT_RESET, the link moves to STATE_RESET, which waits a
            // further 150000 ms.
            case STATE_WAIT_RESET:
                if (curMilli - stateTime >= TIMEOUT_LINK_RESET) {
                    Log("Reader", "RESET");
                    setState(STATE_RESET);
                }
                break;
            // Backdating InitializeTime by TIMEOUT_INITIALIZE makes the initialization check fire
            // on the very next tick.
            case STATE_INIT:
                setState(STATE_IDLE);
                InitializeTime = curMilli - TIMEOUT_INITIALIZE;
                break;
            // If bit 8192 of the parent's set is enabled, the reader is re-initialised and the
            // wait restarts in STATE_WAIT_RESET. Otherwise setState(STATE_RESET) only restamps the
            // time and starts another 150000 ms wait.
            case STATE_RESET:
                if (curMilli - stateTime >= TIMEOUT_LINK_RESET * 30) {
                    Log("Reader", "RESETTING...");
                    if (mParent.set.isEnabled3(8192L)) {// only if a reader is enabled
                        reinit();
                        setState(STATE_WAIT_RESET);
                    } else
                        setState(STATE_RESET);
                }
                break;
            // Waits 200 ms in STATE_RETRANS before resending pktCurrentTx and waiting again for an
            // acknowledgement.
            case STATE_RETRANS:
                if (curMilli - stateTime >= TIMEOUT_RETRANS) {
                    if (pktCurrentTx != null) {
                        deliver(new String(pktCurrentTx));
                        pktCurrentTx = null;
                        setState(STATE_WAIT_ACK);
                    } else setState(STATE_IDLE);
                }
                break;
        }
    }

    /*
     * Close all connections to the scanner
     */
    public void close() {
        if (comm != null)
            comm.stop();
        if (Zcs != null) {
            Zcs.close();
            Zcs = null;
        }
    }

    /**
     * The encoder's backing array can be longer than the encoded bytes, so only position to limit
     * is copied before the whole array is zeroed.
     */
    byte[] toBytes(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    /**
     * Uses ECB mode with DEFAULT_KEY; the input and the result are hex strings.
     */
    public static String decodeTripleDES(String message) {
        return decodeTripleDES(TDES_ECB, message, DEFAULT_KEY);
    }

    public static String decodeTripleDES(String message, String key) {
        return decodeTripleDES(TDES_ECB, message, key);
    }

    public static byte[] decodeTripleDES(byte[] input, byte[] key) {
        return decodeTripleDES(TDES_ECB, input, key);
    }

    /**
     * Decodes the hex message and key to bytes, decrypts them, and returns the result as lowercase
     * hex.
     */
    public static String decodeTripleDES(int Mode, String message, String key) {
        return bytesToHexString(decodeTripleDES(Mode, hexStringToBytes(message), hexStringToBytes(key)));
    }

    /**
     * A 16-byte key is expanded to 24 bytes as bytes 0–15 followed by bytes 0–7. A key that
     * DESedeKeySpec rejects throws IllegalArgumentException. With NoPadding the input must be a
     * multiple of 8 bytes; otherwise the IllegalBlockSizeException is printed and null is
     * returned.
     */
    public static byte[] decodeTripleDES(int Mode, byte[] input, byte[] key) {
        DESedeKeySpec dks = null;
        SecretKey key1 = null;
        SecretKeyFactory skf = null;
        byte[] keyBytes = key;
        Cipher cipher = null;
        byte[] expandedKey;

        if (key.length == 16) {// expand a 16-byte key to 24 bytes (K1 K2 K1)
            expandedKey = new byte[24];
            System.arraycopy(keyBytes, 0, expandedKey, 0, 16);
            System.arraycopy(keyBytes, 0, expandedKey, 16, 8);
            keyBytes = expandedKey;
        }
        try {
            dks = new DESedeKeySpec(keyBytes);
        } catch (InvalidKeyException e1) {
            throw new IllegalArgumentException("Invalid 3DES key", e1);
        }
        try {
            skf = SecretKeyFactory.getInstance("DESede");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            key1 = skf.generateSecret(dks);
        } catch (InvalidKeySpecException e1) {
            e1.printStackTrace();
        }
        if (Mode == TDES_ECB) {
            try {
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key1);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        } else if (Mode == TDES_CBC) {
            // IV of 8 zero bytes
            final IvParameterSpec IV = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            try {
                cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key1, IV);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }

        try {
            return cipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mode values checked by decodeTripleDES: 1 selects ECB and 2 selects CBC with a zero IV.
     */
    public static int TDES_ECB = 1;
    public static int TDES_CBC = 2;
    private static final String HASH_ALGORITHM = "MD5";
    private static final String CIPHER_ALGORITHM = "DES";
    private static final String DEFAULT_KEY = "TDES_KEY_PLACEHOLDER";

    /**
     * Masks each byte to 0–255 and left-pads single digits. For example, 0x0A gives "0a" and the
     * byte -1 gives "ff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toLowerCase();
    }

    /**
     * Returns the position of c among the lowercase hex digits, or -1 for any other character.
     */
    private static byte hexCharToByte(char c) {
        return (byte) "0123456789abcdef".indexOf(c);
    }

    /**
     * Lowercases the input and reads two characters per byte, so a trailing odd character is
     * ignored. For example, "1aF" becomes "1af", which has length 1 and gives (1 << 4) | 10 =
     * 0x1a.
     */
    public static byte[] hexStringToBytes(String hex) {
        hex = hex.toLowerCase();
        int len = hex.length()/2;
        char[] hexChars = hex.toCharArray();
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            ret[i] = (byte) (hexCharToByte(hexChars[i*2]) << 4 | hexCharToByte(hexChars[i*2 + 1]));
        }
        return ret;
    }

    /**
     * Returns null for null input and for any pair that fails parseInt. An empty string also gives
     * null, because splitting it yields one empty piece.
     */
    public static String covertHexToASCII(final String hex) {
        if (hex == null) {
            return null;
        }
        try {
            // split into pairs of hex digits, each one a character
            String[] pairs = hex.replaceAll("..", "$0 ").split(" ");
            StringBuffer output = new StringBuffer();
            for (String pair : pairs) {
                output.append((char) Integer.parseInt(pair, 16));
            }
            return output.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
