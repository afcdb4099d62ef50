/*
 * Drives the command link to a rooflight board over either a Bluetooth or a network link, chosen
 * from saved preferences in reinit. reinit creates or reuses the link, connects it and starts one
 * background StateThread. That thread repeatedly runs TimerProc, which consumes received packets,
 * sends queued commands and steps the timeout and reset state machine. send puts 4-char command
 * packets on txMsgQ. mHandler receives link state changes and raw bytes; read frames those bytes
 * between STX and ETX and puts them on rxMsgQ. Both queues are static, so every instance shares
 * them, and each access locks the queue object.
 */
package mkc.drivelinq.peripherals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.comm.CommUtils;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.web;

import org.xmlpull.v1.XmlPullParser;

/**
 * Rooflight implements the Comms protocol interfacing with the Rooflight board.
 * It provides primitive commands, which can be hooked into the application
 * layer.
 */
public class Rooflight {

	/*
	 *  CONSTANTS:
	 */
	/**
	 * Timeouts
	 */
	public static final int TIMEOUT_RETRANS = 200; // ms
	/**
	 * TIMEOUT_WAIT_FOR_ACK is checked in STATE_WAIT_ACK. Up to three retransmits follow, then the
	 * machine goes to STATE_WAIT_RESET.
	 */
	public static final int TIMEOUT_WAIT_FOR_ACK = 500; // ms
	/**
	 * While not initialized, reInit is counted once per 5000 ms period. After more than five
	 * periods the machine moves to STATE_WAIT_RESET.
	 */
	public static final int TIMEOUT_INITIALIZE = 5000; // ms
	public static final int TIMEOUT_CALL_SEP = 10; // ms
	/**
	 * TIMEOUT_LINK_RESET is how long STATE_WAIT_RESET waits before STATE_RESET, and how long a
	 * network link stays in STATE_RESET. A Bluetooth link waits 150000 ms in STATE_RESET instead.
	 */
	public static final int TIMEOUT_LINK_RESET = 5000; // ms
	/**
	 * MAX_SIZE_BLOCK sizes rxBuffer. Field initializers run in textual order, so it is set before
	 * rxBuffer is allocated. A frame longer than this wraps rxLen back to zero.
	 */
	public int MAX_SIZE_BLOCK = 4096;



	/**
	 * States
	 */
	static final int STATE_END = 0;
	/**
	 * Only STATE_END stops the StateThread loop; TimerProc ignores it.
	 */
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
	 * STX always restarts a received frame. ETX ends it and is kept as the frame's last char.
	 */
	static final char STX = (char)0x7C;
	static final char ETX = (char)0x0D;
	/**
	 * These command words are written by insertLong, which keeps only their low 32 bits. State
	 * compares lastSentPacket with PKT_OPEN.
	 */
	static final long PKT_OPEN = -1610546782L;
	static final long PKT_CLOSE = -1610547039L;
	public static final int MSG_TYPE_NONE = 0;
	/**
	 * The constructor raises a positive heartbeat below this floor. Zero keeps the heartbeat check
	 * in TimerProc off.
	 */
	public static final int MIN_HEARTBEAT_TIMEOUT = 1000;

	/**
	 * Producers are read and send; the consumer is TimerProc on the state thread.
	 */
	private static LinkedList<char[]> rxMsgQ = new LinkedList<char[]>();
	private static LinkedList<char[]> txMsgQ = new LinkedList<char[]>();
	private static final long serialVersionUID = 1L;


	/**
	 * Communication Parameter Identifiers (and names).
	 */
	public static final String COMM_TYPE = "RLCComm";
	public static final String DEVICE = "RLCDevice";
	public static final String PORT = "RLCPort";
	public static final String PORT_ID = "RLCPortId";
	public static final String PIN_ID = "RLCPinId";
	public static final String TYPE = "RLCType";
	public static final String TAG = "Rooflight";

	/**
	 * Peripheral Types
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_LC_TECH = 1;
	/**
	 * Indexed by the TYPE_ constants: TYPE_NONE gives "None" and TYPE_LC_TECH gives "LC Tech".
	 */
	public static final String Names[] = new String[] { "None", "LC Tech" };

	/*
	 *  VARIABLES:
	 */
	private web mParent;
	/**
	 * Set by setup, process and a connected event; cleared on disconnect. While false, TimerProc
	 * counts initialization timeouts.
	 */
	private boolean initialized = false;
	private int reInit = 0;
	/**
	 * Holds the packet being delivered; IDLE and RETRANS clear it after writing.
	 */
	private char[] pktCurrentTx = null;

	// Rx:
	private char rxBuffer[] = new char[MAX_SIZE_BLOCK];
	/**
	 * Count of chars of the current frame in rxBuffer.
	 */
	private int rxLen = 0;
	private String rxPktType = "";

	//Tx:
	private int state = STATE_INIT;
	/**
	 * Millisecond timestamp from setState. Every state timeout is measured from it.
	 */
	private long stateTime = 0;
	private long InitializeTime = 0;
	private Thread stateThread = null;
	private boolean sending = false;

	/**
	 * Retransmit count in STATE_WAIT_ACK. STATE_IDLE and an acknowledged receipt reset it to zero.
	 */
	private int retry = 0;
	public EventLog Rec = null;
	public EventLog EventRec = null;
	private String namespace="";
	/**
	 * Incremented by nextReqId and init(String); deliver wraps it to zero once it passes 10000.
	 */
	private int request = 0;
	private long TimeStamp = 0;
	private String CommState = "#888888";
	public int CommType = 0;
	/**
	 * Last command from setStatus. PKT_OPEN makes State report grey; a disconnect zeroes it.
	 */
	private long lastSentPacket = 0L;
	private Comm CommsLink = null;
	public int Type = TYPE_NONE;
	public String Device = "";
	public String Port = "";
	/**
	 * For Bluetooth, reinit forces the stored port id to this value. It is also added to every
	 * notification bundle.
	 */
	public int Channel = Peripherals.CHANNEL_DEFAULT;
	public long PortId = 0L;
	public long Pin = 0L;
	public long tmrHeartbeat = 0L;
	public long iHeartbeatTimeout = 0L;
	public long tmrPing = 0L;
	public long beat = 0L;
	public long lastReceived = 0L;


	private int BT_COMM = 0;
	public String CommTypeString = "none";
	public String Status = "";

	/**
	 * Constructor
	 */
	public Rooflight(web parent, int commType) {
		mParent = parent;
		// Converts the heartbeat setting from seconds to milliseconds.
		iHeartbeatTimeout = mParent.set.getHeartbeat() * 1000;
		if(iHeartbeatTimeout < MIN_HEARTBEAT_TIMEOUT && iHeartbeatTimeout > 0)
			iHeartbeatTimeout = MIN_HEARTBEAT_TIMEOUT;
		// Same monotonic millisecond clock TimerProc uses, derived from System.nanoTime.
		tmrHeartbeat = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
		// Must be set before init, because reinit passes mContext to the link constructors.
		// mHandler is a field initializer, so it already exists at this point.
		mContext = mParent.getApplicationContext();
		Rec = new EventLog(mContext, "rlc.log");
		CommType = commType;
		init();
	}

	public int nextReqId() {
		// Pre-increment, so the first id returned is 1.
		return ++request;
	}


	private void init() {
		reinit();
	}

	private void Log(String xTag, String xMsg) {
		// Writes to rlc.log through the EventLog and to logcat under the same tag.
		Rec.log(xTag, xMsg);
		Log.d(xTag, xMsg);
	}

	public void reinit() {
		//Get Saved Values:
		SharedPreferences settings = mParent.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
		int xType = (int)settings.getLong(Rooflight.TYPE, TYPE_NONE);
		String xDevice = settings.getString(Rooflight.DEVICE, "");
		String xPort = settings.getString(Rooflight.PORT, "");
		long xPortId = settings.getLong(Rooflight.PORT_ID, 0L);
		long xPin = settings.getLong(Rooflight.PIN_ID, 0L);
		CommTypeString = settings.getString(Rooflight.COMM_TYPE, "none");

		// Matches substrings. Any other value keeps the CommType given to the constructor or set
		// by an earlier call.
		if (CommTypeString.contains("bluetooth")) {
			CommType = Peripherals.COMM_TYPE_BLUETOOTH; // Bluetooth
		} else if (CommTypeString.contains("network")) {
			CommType = Peripherals.COMM_TYPE_NET; // network

		}
		// Bluetooth ignores the saved port id. The saved value is overwritten with Channel, so the
		// comparison below sees the same value next time.
		if ((CommType == Peripherals.COMM_TYPE_BLUETOOTH) && ((xPortId != Channel))) {
			xPortId = Channel;
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(Rooflight.PORT_ID, xPortId);
			editor.commit();

		}
		Log(TAG, "REINIT:" + CommTypeString + " | " + xDevice + " | " + xPort + " | " + xPortId);
		// TYPE_NONE only stops the link. Otherwise a reconnect happens when the type, a non-empty
		// device, the port or the port id differs, or when the machine is in STATE_RESET;
		// TimerProc's reset path relies on that last case.
		if (xType == TYPE_NONE) {
			if (CommsLink != null) {
				CommsLink.stop();
			}
		} else if (Type != xType
				|| (xDevice.length() > 0 && !Device.contains(xDevice))
				|| !Port.contains(xPort)
				|| PortId != xPortId
				|| state == STATE_RESET) {
			// Settings changed or link reset: (re)connect the link
			if (CommsLink == null
					|| (CommType == Peripherals.COMM_TYPE_BLUETOOTH) != (CommsLink instanceof BTCommsLink)) {
				// A new link object is made only when none exists or its kind no longer matches
				// CommType. A matching link is stopped and reused.
				if (CommsLink != null) {
					CommsLink.stop();
					CommsLink = null;
				}
				// A CommType other than Bluetooth or network leaves CommsLink null, so nothing
				// connects and no state thread starts.
				switch (CommType) {
					case Peripherals.COMM_TYPE_BLUETOOTH: // Bluetooth
						CommsLink = new BTCommsLink(mContext, mHandler);
						break;
					case Peripherals.COMM_TYPE_NET: // network
						CommsLink = new NetCommsLink(mContext, mHandler);
						break;
				}
			} else {
				CommsLink.stop();
			}

			if (CommsLink != null) {
				CommsLink.connect(xPort, (int) xPortId, Channel);
				// The thread is started once. Later reconnects reuse it, and close clears it so a
				// later reinit can start a new one.
				if (stateThread == null) {
					setState(STATE_INIT);
					stateThread = new Thread(new StateThread());
					stateThread.setName("RLCStateThread");
					stateThread.start();
				}
			}
		}

		// Stored after the comparison so the next reinit compares against these values.
		Type = xType;
		Device = xDevice;
		Port = xPort;
		PortId = xPortId;
		Pin = xPin;
	}

	private void setState(int state) {
		// Each transition restamps stateTime, so re-entering the same state restarts its timeout.
		stateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
		this.state = state;

	}

	public String init(String xReq)
	{
		Log(TAG, "INITIALIZING..." + xReq);
		// Returns the value before incrementing; with request at 4 it returns "4" and leaves 5.
		return "" + (request++);
	}



	private void setup()
	{
		Log(TAG, "CONFIG:\r\n\t\tHeartbeat:" + iHeartbeatTimeout + "\r\n");
		// Marks the link ready and drops any packet still held for delivery.
		initialized = true;
		pktCurrentTx = null;

	}


	private void processACK(XmlPullParser parser)
	{
		// Reports green through processState.
		processState("#88ff88");
		Integer.parseInt(parser.getAttributeValue(namespace, ""));

	}

	//No update if same - prevent "flashing"
	private void processState(String xState)
	{
		if (!CommState.contains(xState)) {
			CommState = xState;
		}
	}

	public boolean process(String xPkt)
	{
		boolean xRespRequired = true;
		try {
			// xRespRequired is never changed and exceptions are caught, so this returns true for
			// every packet. TimerProc therefore advances its state on any receipt.
			Log(TAG, "PROCESS:" + xPkt);
			TimeStamp = SystemClock.elapsedRealtime();
			Update(rxPktType);
			initialized = true;
		} catch (Exception e) {
			Log(TAG, "PROCESS:" + xPkt + " ERROR:" + e.getMessage());
			e.printStackTrace();
		}
		return xRespRequired;
	}

	private void processPkt(String aPktName) {
	}

	private void Update(String aPktName) {
	}

	private void sendAck() {
	}

	public String response(long xReq, int aPkt, int aCmd, String aVal) {
		return "";
	}

	private void setStatus(String xStat)
	{
		Status = xStat;

	}

	public void setStatus(int xModule, boolean xEnable)
	{
		// An enable sends PKT_CLOSE and a disable sends PKT_OPEN. xModule only appears in the log.
		if (xEnable) {
			lastSentPacket = PKT_CLOSE;
		} else {
			lastSentPacket = PKT_OPEN;
		}
		send(lastSentPacket);
		Log.d(TAG, "setStatus:" + xModule + " / " + xEnable);
	}

	private void deliver(char[] xPacket) {

		// Keeps the request counter below roughly 10000 each time a packet goes out.
		if (request > 10000) {
			request = 0;
		}


		CommUtils commUtilities = new CommUtils();
		byte[] xPkt = commUtilities.charToByte(xPacket);
		// Reached only from the state thread, which reinit starts only after a link object exists.
		CommsLink.write(xPkt);
	}


	/**
	 * Inserts a 'long' (32-bit) into the message buffer.
	 * @param dst char array destination buffer
	 * @param offset the pointer at which to insert the data
	 * @param val the data to write.
	 */
	public void insertLong(char[] dst, int offset, long val)
	{
		//Most Significant Byte:
		dst[0 + offset] = (char)((val >> 24) & 0xFF);
		// Big-endian. For val 0x12345678 at offset 0, dst gets 0x12, 0x34, 0x56, 0x78; dst needs
		// four slots from offset.
		dst[1 + offset] = (char)((val >> 16) & 0xFF);
		dst[2 + offset] = (char)((val >> 8) & 0xFF);
		dst[3 + offset] = (char)(val & 0xFF);
	}

	public void send(long xCmd)
	{
		// When sending is set or no state thread exists, the command is dropped without a log
		// entry.
		if (!sending && stateThread != null) {
			Log(TAG, String.format("SEND: 0x%X", (int)xCmd));
			char[] xPkt = new char[4];
			insertLong(xPkt, 0, xCmd);
			//Insert in Queue:
			synchronized (txMsgQ) {
				txMsgQ.add(xPkt);
			}
			// Wakes the state thread from its sleep so the packet goes out on the next TimerProc
			// pass.
			stateThread.interrupt();
		}
	}

	//Queue Messages to GUI Thread:
	public void Notify(String toast, int what, int event) {
		// Obtained from mHandler's pool but sent through the parent's hRefresh handler, which
		// becomes the target. The int event is stored as a long.
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString("toast", toast);
		bundle.putInt("channel", Channel);
		bundle.putLong("event", event);
		msg.setData(bundle);
		mParent.hRefresh.sendMessage(msg);
	}

	public Message createMessage(String toast, int what, int Type, int CmdData, long Data, int Data2)
	{
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString("toast", toast);
		bundle.putInt("channel", Channel);
		bundle.putInt("type", Type);
		bundle.putInt("module", CmdData);
		bundle.putLong("event", Data);
		bundle.putInt("data", Data2);
		msg.setData(bundle);
		return msg;
	}


	//Queue Events to GUI Thread:
	public boolean Notify(String toast, int what, int Type, int CmdData, long Data, int Data2) {
		Message msg = createMessage(toast, what, Type, CmdData, Data, Data2);
		return mParent.hRefresh.sendMessage(msg);
	}

	public String State()
	{
		String xRetVal = CommState;
		// After an open command the status is grey whatever CommState holds.
		if (lastSentPacket == PKT_OPEN) {
			xRetVal = "#888888";
		}
		return xRetVal;
	}

	public String getCommState() {
		return State();
	}

	//State Timer:
	private void TimerProc()
	{
		//Process Comm State Changes
		long TimeNow = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
		// At most one received packet is handled per pass.
		char[] xPkt = null;
		synchronized (rxMsgQ) {
			if (!rxMsgQ.isEmpty()) {
				xPkt = rxMsgQ.remove();
			}
		}
		if (xPkt != null) {
			if (process( String.copyValueOf(xPkt,0,xPkt.length))) {
				// Any processed packet counts as the acknowledgement while waiting. STATE_CALL_SEP
				// then returns to IDLE on the next pass.
				if (state == STATE_WAIT_ACK) {
					retry = 0;
					setState(STATE_CALL_SEP);
				} else {
					setState(STATE_IDLE);
				}
			}
		}

		// STATE_INIT backdates InitializeTime by 5000 ms, so the first pass counts at once. reInit
		// reaches 6 after about 25 s without initialization, which triggers WAIT_RESET.
		if (!initialized && state != STATE_INIT)
		{
			if ((TimeNow - InitializeTime) >= TIMEOUT_INITIALIZE)
			{
				reInit++;
				if (reInit > 5 && state != STATE_WAIT_RESET && state != STATE_RESET) {
					setState(STATE_WAIT_RESET);
				} else {
					InitializeTime = TimeNow;
				}
			}
		}

		// The heartbeat timer is only rearmed here.
		if (iHeartbeatTimeout > 0) {
			if ((TimeNow - tmrHeartbeat) >= iHeartbeatTimeout) {
				tmrHeartbeat = TimeNow;
			}
		}

		switch (state) {
			case STATE_INIT:
				setState(STATE_IDLE);
				InitializeTime = TimeNow - TIMEOUT_INITIALIZE;
				break;
			// Sends one queued packet per pass without waiting for an acknowledgement, and stays
			// idle.
			case STATE_IDLE:
				retry = 0;
				//Get Packet to Send in the Queue:
				synchronized (txMsgQ) {
					if (!txMsgQ.isEmpty()) {
						pktCurrentTx = txMsgQ.remove();
					}
				}
				if (pktCurrentTx != null) {
					deliver(pktCurrentTx);
					pktCurrentTx = null;
				}
				break;
			case STATE_WAIT_ACK:
				if ((TimeNow - stateTime) >= TIMEOUT_WAIT_FOR_ACK) {
					if (retry < 3) {
						setState(STATE_RETRANS);
						retry++;
					} else {
						setState(STATE_WAIT_RESET);
					}
				}
				break;
			case STATE_CALL_SEP:
				setState(STATE_IDLE);
				break;
			case STATE_RETRANS:
				// After 200 ms, resends the held packet and waits for an acknowledgement again, or
				// goes idle if none is held.
				if ((TimeNow - stateTime) >= TIMEOUT_RETRANS) {
					if (pktCurrentTx != null) {

						deliver(pktCurrentTx);
						pktCurrentTx = null;
						setState(STATE_WAIT_ACK);
					} else {
						setState(STATE_IDLE);
					}
				}
				break;
			case STATE_WAIT_RESET:
				// Tells the parent through Notify with what 1003 and event 6, then starts the
				// reset wait.
				if ((TimeNow - stateTime) >= TIMEOUT_LINK_RESET) {
					Log(TAG, "RESET");
					Notify("", 1003, 6);
					setState(STATE_RESET);
				}
				break;
			// reinit runs while the state is still STATE_RESET, which forces a reconnect, and only
			// then moves to WAIT_RESET. On Bluetooth with the isEnabled3 flag clear, re-entering
			// STATE_RESET restamps the time and waits another 150 s.
			case STATE_RESET:
				long xTimeout = TIMEOUT_LINK_RESET;
				if (CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
					xTimeout = 150000;
				}
				if ((TimeNow - stateTime) >= xTimeout) {
					Log(TAG, "RESETTING...");
					if (CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
						if(mParent.set.isEnabled3(8192L)) {
							reinit();
							setState(STATE_WAIT_RESET);
						} else {
							setState(STATE_RESET);
							break;
						}

					} else {
						reinit();
						setState(STATE_WAIT_RESET);
					}
				}
				break;
			case STATE_END:
				break;
			default:
				break;
		}
	}

	/**
	 * This subroutine will process the data received on the peripheral.
	 * @param buffer the contents of the data received on the device.
	 */
	protected void read(byte[] buffer, int bytes) {
		// Runs on mHandler's thread; only read touches rxBuffer and rxLen. Each byte is cast to
		// char with sign extension, so bytes of 0x80 and above never equal STX or ETX.
		char ch;
		// add the character to the Rx buffer as long as it is not the E (end) character
		int i = 0;
		while (bytes > 0) {
			ch = (char)buffer[i++];
			bytes--;
			if (ch != ETX) {
				if (ch == STX) {
					rxLen = 0;
					rxBuffer[rxLen++] = ch; //STX
				} else {
					//Check if we lost the header. Starts with STX:

					if ((rxLen > 0) && (rxBuffer[0] != STX)) {
						// Keeps the frame anchored at STX. A buffer not starting with STX is
						// restarted before the next char is stored.
						rxLen = 0;
					}
					if (rxLen >= rxBuffer.length) {
						rxLen = 0;
					}
					rxBuffer[rxLen++] = ch;
				}
			} else {
				if (rxLen >= rxBuffer.length) {
					rxLen = 0;
				}
				// The frame is copied into an exact-size array. STX, 'A', 'B', ETX gives a 4-char
				// packet, which is queued before the state thread is woken.
				rxBuffer[rxLen++] = ch;
				char[] xPkt = new char[rxLen];
				System.arraycopy(rxBuffer, 0, xPkt, 0, rxLen);
				synchronized (rxMsgQ) {
					Log(TAG, "RECEIVED:" + String.copyValueOf(xPkt));
					rxMsgQ.add(xPkt);
				}
				if (stateThread != null) {
					stateThread.interrupt();
				}
				rxLen = 0;
			}
		}
	}

	public void close() {
		// STATE_END ends the thread loop; the interrupt cuts its current sleep short.
		state = STATE_END;
		if (CommsLink != null) {
			CommsLink.stop();
		}
		Ping_Stop();
		if (stateThread != null) {
			stateThread.interrupt();
			stateThread = null;
		}
	}

	/**
	 * This threads handles the communication commands to the hardware.
	 */
	private class StateThread implements Runnable {
		/**
		 * Polling period in milliseconds between TimerProc passes.
		 */
		long sleepTime = 10;

		@Override
		public void run() {
			// Sleeps only while no received packet is waiting. Interrupts from send and read end
			// the sleep early.
			while (state != STATE_END) {
				TimerProc();
				//Messages? Don't Sleep:
				if (rxMsgQ.isEmpty()) {
					if ((sleepTime) != 0) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
					}
				}
			}
			// Cancels any pending ping once the loop exits.
			Ping_Stop();
		}
	}

	private Context mContext;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object. Links
	 * post what 1 with a state in arg1, or what 2 with bytes in obj and their count in arg1.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String TAGT = TAG + " - " + Port;
			switch (msg.what) {
				case 1: // state change
					Log(TAGT, "STATE CHANGE: " + msg.arg1);
					switch (msg.arg1) {
						case Comm.STATE_CONNECTED: // connected
							// The static queues are emptied for all instances. The machine leaves
							// the reset states for IDLE.
							synchronized (rxMsgQ) {rxMsgQ.clear();}
							synchronized (txMsgQ) {txMsgQ.clear();}
							processState("#88ff88");
							Log(TAGT, "CONNECTED");
							initialized = true;
							reInit = 0;
							if (state == STATE_RESET || state == STATE_WAIT_RESET)
							{
								setState(STATE_IDLE);
							}
							break;
						case Comm.STATE_CONNECTING: // connecting
							Log(TAGT, "CONNECTING...");
							break;
						case Comm.STATE_IDLE:
						case Comm.STATE_LISTEN: // disconnected
							// Clearing lastSentPacket stops State from forcing grey. The 100 ms
							// sleep blocks the handler's thread.
							initialized = false;
							processState("#ff8888");
							lastSentPacket = 0L;
							Log(TAGT, "DISCONNECTED");
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							break;
					}
					break;
				case 2: // data read
					String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
					//Process:
					read((byte[]) msg.obj, msg.arg1);
					break;
			}
		}
	};


	/*
	**
	**	Ping()
	**	Schedules the reconnect ping after the given delay.
	**
	*/
	public void Ping(long time)
	{
		// Replaces any pending ping with one that runs after time milliseconds.
		if (mHandler != null) {
			mHandler.removeCallbacks(mPing);
			mHandler.postDelayed(mPing, time);
		}

	}

	public void Ping_Stop()
	{
		if (mHandler != null) {
			mHandler.removeCallbacks(mPing);
		}
	}


	private Runnable mPing = new Runnable()
	{
		@Override
		public void run()
		{
			// Only logs, and only while the machine has not ended.
			if (state != Rooflight.STATE_END)
			{

				Log(TAG, "RECONNECTING...");
			}
		}
	};

	/*
	**
	**	check()
	**	Leaves the reset state if data was received within the ping interval.
	**
	*/
	public void check()
	{
		if (state == STATE_RESET)
		{
			// Uses uptimeMillis, so lastReceived must come from the same clock. With tmrPing 3000,
			// lastReceived 10000 and now 12500, 2500 ≤ 3000 and the state returns to IDLE.
			long nuptime = SystemClock.uptimeMillis();
			if ((nuptime - lastReceived) <= tmrPing)
			{
				setState(STATE_IDLE);
			}
		}
	}

}
