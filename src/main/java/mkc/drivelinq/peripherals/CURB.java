/*
 * Drives a link to a peripheral that trades framed text packets: each frame starts with '|' (STX)
 * and ends with a carriage return (ETX), and holds a packet type code, optionally followed by a
 * run of tagged fields. Incoming bytes reach read through mHandler and are assembled into frames
 * and queued on rxMsgQ. A background StateThread calls TimerProc, which hands each frame to
 * process; process parses the fields into StatusInfo, PayInfo or the print and status fields,
 * answers with an ack or a heartbeat, and posts change notices to the parent. Outgoing packets
 * from send are framed, queued on txMsgQ and written by TimerProc when idle; a print frame waits
 * for a reply and is resent up to three times before the link is reset. reinit loads the settings,
 * connects the Bluetooth or network link and starts the state thread, which must exist before send
 * accepts anything.
 */
package mkc.drivelinq.peripherals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.CommUtils;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.web;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CURB {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "CURB";

	/**
	 * Start-of-frame marker. read restarts the frame buffer whenever it sees one, and process
	 * strips every '|' from a frame, so field text cannot carry this character.
	 */
	final static char STX = 124;	// '|';
	/**
	 * End-of-frame marker (carriage return). read queues the frame as soon as it sees one.
	 */
	final static char ETX = 13;

	// Packet types
	final static String PKT_RESET_PAYMENT = "RP";
	/**
	 * Packet type codes. processPkt matches them with contains in its own order, while parse
	 * compares them exactly, so a code that contains a shorter one can take the shorter one's
	 * branch in processPkt.
	 */
	final static String PKT_HEARTBEAT = "H";
	final static String PKT_VOID = "V";
	final static String PKT_LAST_FARE = "R";
	final static String PKT_DISPLAY_CONTROL = "DC";
	final static String PKT_CLEAR_ALERT = "0";
	final static String PKT_ANSWER = "A";
	final static String PKT_ACK = "O";
	final static String PKT_VOLUME_CONTROL = "VC";
	final static String PKT_BRIGHTNESS_CONTROL = "BC";
	final static String PKT_QUESTION = "Q";
	final static String PKT_STATUS = "S";
	final static String PKT_PAYMENT = "P";
	final static String PKT_TRIP_RATING= "TR";
	final static String PKT_DETAILED_EXTRAS = "E";
	final static String PKT_FLAT_RATE1 = "F1";
	final static String PKT_FLAT_RATE = "F";
	final static String PKT_ACCESSIBILITY = "AM";
	final static String PKT_PRINT = "PR";
	final static String PKT_PRIVATE_CARD_TRANS = "PCT";
	final static String PKT_METER_STATS = "MS";
	final static String PKT_ACCOUNT = "AC";
	
	/**
	 * Print width sent as <CEL> in every print packet; a PR packet from the peripheral can change
	 * it through setPrintField.
	 */
	private int printWidth = 16;

	
	// Meter Vacant States
	public static final String METER_VACANT = "V";
	public static final String METER_HIRED = "H";
	public static final String METER_TIME_OFF = "T";
	
	// Payment Types
	public static final String PAY_CASH = "1";
	public static final String PAY_CREDIT = "2";
	public static final String PAY_PRIVATE = "3";
	public static final String PAY_PREPAID = "4";
	
	/**
	 * Interval in ms between the reInit counts TimerProc makes while no frame has been received
	 * since connecting.
	 */
	public final static int TIMEOUT_INITIALIZE = 5000;
	
	public final static int TIMEOUT_LINK_RESET = 5000;
	
	public final static int TIMEOUT_CALL_SEP = 10;
	public final static int TIMEOUT_RETRANS = 200;
	public final static int TIMEOUT_WAIT_FOR_ACK = 500;
	
	/**
	 * The constructor raises a positive heartbeat setting below this up to 1000 ms; zero or a
	 * negative value leaves the heartbeat timer off.
	 */
	public final static int MIN_HEARTBEAT_TIMEOUT = 1000;
	
	// Queued messages
	private static LinkedList<char[]> rxMsgQ = new LinkedList<char[]>();
	/**
	 * Both queues are static, so every instance shares them; every change to them is made inside a
	 * synchronized block on the list itself, because the comm handler and the state thread both
	 * use them.
	 */
	private static LinkedList<char[]> txMsgQ = new LinkedList<char[]>();
	
	/**
	 * Values of state. TimerProc advances them, and STATE_END ends the state thread's loop.
	 */
	final static int STATE_END = 0;
	final static int STATE_INIT = 1;
	final static int STATE_IDLE = 2;
	final static int STATE_WAIT_STATUS = 3;
	final static int STATE_WAIT_RESET = 4;
	final static int STATE_SEND = 5;
	final static int STATE_XOFF = 6;
	final static int STATE_WAIT_RESPONSE = 7;
	final static int STATE_CALL_SEP = 8;
	final static int STATE_WAIT_ACK = 9;
	final static int STATE_RETRANS = 10;
	final static int STATE_RESET = 11;
	
	/**
	 * Set true by process for any received frame and cleared when the link connects; while it is
	 * false, TimerProc counts toward a link reset.
	 */
	private boolean initialized = false;
	private int reInit = 0;
	
	// Current transmitted message
	private char[] pktCurrentTx = null;
	
	// Received buffer
	public int MAX_SIZE_BLOCK = 4096;
	/**
	 * Frame assembly buffer. When it fills up, read starts over at index 0, so a frame longer than
	 * 4096 chars never reaches the queue whole.
	 */
	private char[] rxBuffer = new char[MAX_SIZE_BLOCK];
	private int rxLen = 0;
	private String rxPktType = "";

	
	// Current State
	private int state = STATE_INIT;
	/**
	 * Monotonic ms time of the last setState call; each state's timeout counts from it.
	 */
	private long stateTime = 0;
	private long InitializeTime = 0;
	/**
	 * Created once by reinit and cleared by close. send drops its data while this is null.
	 */
	private Thread stateThread = null;
	private boolean sending = false;
	/**
	 * Retransmissions made for the current print frame; STATE_IDLE resets it to 0.
	 */
	private int retry = 0;
	
	public EventLog Rec = null;
	public EventLog EventRec = null;

	private String namespace = "";

	private Context mContext;
	/**
	 * Request counter. nextReqId pre-increments it, init(String) post-increments it, and deliver
	 * wraps it to 0 once it passes 10000.
	 */
	private int request = 0;

	/**
	 * Returns the counter after the increment, so the first call from 0 gives 1.
	 */
	public int nextReqId() {
		return ++request;
	}

	private int Time = 0;

	private web mParent = null;
	
	/**
	 * Hex colour string returned by State(): #ffff88 after connecting, #ff8888 after
	 * disconnecting, #88ff88 once a heartbeat is handled.
	 */
	private String CommState = "#888888";

	/**
	 * Keys read from the "Peripherals" shared preferences by reinit.
	 */
	public static final String DEVICE = "CurbDevice";
	public static final String PORT = "CurbPort";
	public static final String TYPE = "CurbType";
	public static final String COMM_TYPE = "CurbComm";
	public static final String PORT_ID = "CurbPortId";
	public static final String PIN_ID = "CurbPinId";

	public static final int TYPE_NONE = 0;
	public static final int TYPE_CURB = 1;

	public static final String[] Names = { "None", "CURB", };

	public int CommType = 0;
	private Comm CommsLink = null;

	public int Type = TYPE_NONE;
	public String Device = "";
	public String Port = "";
	/**
	 * For Bluetooth, reinit stores this value as the saved port id.
	 */
	public int Channel = Peripherals.CHANNEL_DEFAULT;
	public long PortId = 0;
	public long Pin = 0;
	/**
	 * Start of the current heartbeat interval, in monotonic ms.
	 */
	public long tmrHeartbeat = 0;
	public long iHeartbeatTimeout = 0;
	/**
	 * check uses this as a window in ms: lastReceived must fall within it.
	 */
	public long tmrPing = 0;
	public long beat = 0;
	
	/**
	 * uptimeMillis time of the last completed field parse.
	 */
	public long lastReceived = 0;

	private int BT_COMM = 0;
	public String CommTypeString = "none";
	
	public CURB(web parent, int connectionType) {
		this.mParent = parent;
		// The setting is in seconds, so a setting of 30 gives 30000 ms, and 0 gives 0, which
		// disables the timer.
		iHeartbeatTimeout = parent.set.getHeartbeat() * 1000;
		if ((iHeartbeatTimeout < MIN_HEARTBEAT_TIMEOUT) && (iHeartbeatTimeout > 0))
			iHeartbeatTimeout = MIN_HEARTBEAT_TIMEOUT; // Force minimum timeout
		// nanoTime converted to ms is the same monotonic clock that setState and TimerProc use, so
		// the differences between them stay valid.
		tmrHeartbeat = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
		mContext = parent.getApplicationContext();
		Rec = new EventLog(mContext, "curb.log");

		CommType = connectionType;

		
		// May connect the link and start the state thread right away.
		init();
	}

	private void init() {
		// Load last device settings from preferences
		reinit();
	}

	/**
	 * Writes each line to both curb.log and logcat.
	 */
	private void Log(String TAG, String msg) {
		Rec.log(TAG, msg);
		Log.d(TAG, msg);
	}
	
	/**
	 * Reads the stored settings, reconnects the link when they differ from the current ones or
	 * when the state is STATE_RESET, and then records them as current. The state thread also calls
	 * this when a reset times out.
	 */
	public void reinit() {
		SharedPreferences settings = mParent.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
		int type = settings.getInt(TYPE, TYPE_NONE);
		String device = settings.getString(DEVICE, "");
		String port = settings.getString(PORT, "");
		long portId = settings.getLong(PORT_ID, 0);
		long pin = settings.getLong(PIN_ID, 0);
		
		// A stored comm type containing "bluetooth" or "network" overrides the connectionType
		// given to the constructor; any other value keeps it.
		CommTypeString = settings.getString(COMM_TYPE, "none");
		if (CommTypeString.contains("bluetooth"))
			CommType = Peripherals.COMM_TYPE_BLUETOOTH;
		else if (CommTypeString.contains("network"))
			CommType = Peripherals.COMM_TYPE_NET;		
		
		// Bluetooth uses the channel as port id
		if (CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
			// A Bluetooth port id is forced to Channel and saved, so the comparison below sees the
			// same id on the next call.
			if (portId != Channel) {
				portId = Channel;
				SharedPreferences.Editor prefedit = settings.edit(); 
				prefedit.putLong(PORT_ID, portId); 
				prefedit.commit();						
			}
		}
		Log(TAG, "REINIT:" + CommTypeString+" | "+device + " | " + port + " | " + portId);
			
		
		// TYPE_NONE only stops the link; the link object and thread are kept. Otherwise the link
		// reconnects in STATE_RESET or when any setting differs: an empty stored device name
		// matches any device, and a non-empty one matches when the current Device contains it.
		if (type == TYPE_NONE) {
			if (CommsLink != null) {
				CommsLink.stop();
			}
		} else {
			// Reconnect if device or port changed, or on a link reset
			if (state == STATE_RESET || !(Type == type && (device.length() <= 0 || Device.contains(device)) && Port.contains(port) && PortId == portId)) {

				// The link object is created on first use or when the link type changes. Later calls stop
				// and reconnect the same object.
				if (CommsLink == null || (CommType == Peripherals.COMM_TYPE_BLUETOOTH) != (CommsLink instanceof BTCommsLink)) {
					if (CommsLink != null) {
						CommsLink.stop();
						CommsLink = null;
					}
					// A CommType that is neither Bluetooth nor network leaves CommsLink null, so
					// nothing connects and no thread starts.
					switch (CommType) {
					case Peripherals.COMM_TYPE_BLUETOOTH: // bluetooth
						CommsLink = new BTCommsLink(mContext, mHandler);
						break;
					case Peripherals.COMM_TYPE_NET: // network
						CommsLink = new NetCommsLink(mContext, mHandler);
						break;
					}
				} else {
					// For the same link type, the existing object is stopped and then reconnected
					// below.
					CommsLink.stop();
				}
				if (CommsLink != null) {
					CommsLink.connect(port, (int)portId, Channel);
					// The thread starts only once. STATE_INIT is set before it starts so that its
					// first tick backdates InitializeTime.
					if (stateThread == null) {
						setState(STATE_INIT);
						stateThread = new Thread(new StateThread());
						stateThread.setName("CurbStateThread");
						stateThread.start();
					}
				}
			}
		}

		// These are assigned after the comparison, so the next reinit compares against the values
		// just loaded.
		this.Type = type;
		this.Device = device;
		this.Port = port;
		this.PortId = portId;
		this.Pin = pin;
	}
	
	// Destructor
	public void close() {
		// STATE_END ends the state thread's loop, and the interrupt cuts its sleep short. A null
		// stateThread then makes send drop new data.
		state = STATE_END;
		if (CommsLink != null) {
			CommsLink.stop();
		}
		this.Ping_Stop();
		if (stateThread != null) {
			stateThread.interrupt();
			stateThread = null;
		}
	}

	
	/**
	 * Every state change restamps stateTime, so a timeout always counts from entry into the
	 * current state.
	 */
	private void setState(int state) {
		stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
		this.state = state;
	}
	
	/**
	 * Calls TimerProc in a loop and sleeps sleepTime ms only when no received frame is waiting, so
	 * a backlog drains without pauses. send and read interrupt the sleep to wake it early, and the
	 * InterruptedException is ignored.
	 */
	private class StateThread implements Runnable {
		long sleepTime = 10;
		
		@Override
		public void run() {

			while (state != STATE_END) {
				TimerProc();
				if (rxMsgQ.isEmpty()) {
					if (sleepTime != 0) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
					}
				}

			}
			Ping_Stop();
		}
	}
	
	
	// Handle comm device messages
	private final Handler mHandler = new Handler() {

		// what 1 carries a link state in arg1; what 2 carries arg1 bytes read, in obj.
		@Override
		public void handleMessage(Message msg) {
			String toast = "CURB - "+Port;
			switch (msg.what) {
			case 1: // state change
				Log(toast, "STATE CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				// Both queues are emptied so that frames from the previous connection are neither
				// processed nor sent. Clearing initialized restarts the count toward a reset. A
				// link coming back from a reset goes straight to idle and sends a heartbeat.
				case Comm.STATE_CONNECTED: // connected
					// clear old messages
					synchronized (rxMsgQ) {
						rxMsgQ.clear();
					}
					synchronized (txMsgQ) {
						txMsgQ.clear();
					}
					processState("#ffff88");
					Log(toast, "CONNECTED");
					initialized = false;
					reInit = 0;
					if (state == STATE_RESET || state == STATE_WAIT_RESET) {
						setState(STATE_IDLE);
						sendHeartbeat();
					}
					break;
				case Comm.STATE_IDLE:
				case Comm.STATE_LISTEN: // disconnected
					processState("#ff8888");
					Log(toast, "DISCONNECTED");

					// Pauses the thread running this handler for 100 ms.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					break;
				case Comm.STATE_CONNECTING: // connecting
					Log(toast, "CONNECTING...");
					break;
				}
				break;
			case 2: // data read
				new String((byte[]) msg.obj, 0, msg.arg1);
				read((byte[]) msg.obj, msg.arg1);
				break;
			}
		}
	};
	
	/**
	 * Returns the counter before its increment, as text: with request at 4 it returns "4" and
	 * leaves request at 5.
	 */
	public String init(String device) {
		Log("CURB", "INITIALIZING..." + device);
		return "" + this.request++;
	}
	

	private void setup() {
		Log("CURB", "CURB CONFIG:\r\n\t\tHeartbeat:" + iHeartbeatTimeout + 
				"\r\n");
		initialized = true;
		pktCurrentTx = null;
	}
		

	private void processACK(XmlPullParser pull) {
		
		
		this.processState("#88ff88");
		Integer.parseInt(pull.getAttributeValue(namespace, ""));
		
	}
	
	/**
	 * Assigns the new colour whenever the current string does not contain it, that is, whenever
	 * they differ.
	 */
	private void processState(String CommState) {
		if (CommState.contains("#88ff88")) {
			
		}
		if (!this.CommState.contains(CommState))
			this.CommState = CommState;
	}
	
	/**
	 * Mirror of meter status fields. Each setter saves the old value in the matching prev field,
	 * and Update compares the pairs. A field changed by one packet still counts as changed until a
	 * later packet sets it again.
	 */
	public class StatusInfo {
		public String VI="0";
		public String TS="V";		// Assume Vacant
		public String Psg="0";
		public String Ds="0";
		public String TripNum="0";
		public String Rate="0";
		public String Fare="0.0";
		public String Extra="0.0";
		public String Toll="0.0";
		public String Tax="0.0";
		public String ResNum="0";
		public String Disp="0";
		public String SubNum="0";
		public String TotNum="0";
		public String Panic="0";
		public long TimeStamp=0;
		/**
		 * Resets everything except VI, TimeStamp and the prev fields. Amounts become "0.00", while
		 * the initial values are "0.0".
		 */
		public void clear() {
			    TS="V";		// Assume Vacant
				Psg="0";
				Ds="0";
				TripNum="0";
				Rate="0";
				Fare="0.00";
				Extra="0.00";
				Toll="0.00";
				Tax="0.00";
				ResNum="0";
				Disp="0";
				SubNum="0";
				TotNum="0";
				Panic="0";
		}
		public void setExtra(String Value) {
			prevExtra=Extra;
			Extra=Value;
		}
		public void setFare(String Value) {
			prevFare=Fare;
			Fare=Value;
		}
		public void setPsg(String Value) {
			prevPsg=Psg;
			Psg=Value;
		}
		public void setRate(String Value) {
			prevRate=Rate;
			Rate=Value;
		}
		public void setResNum(String Value) {
			prevResNum=ResNum;
			ResNum=Value;
		}
		public void setDs(String Value) {
			prevDs=Ds;
			Ds=Value;
		}
		public void setDisp(String Value) {
			prevDisp=Disp;
			Disp=Value;
		}
		public void setTripNum(String Value) {
			prevTripNum=TripNum;
			TripNum=Value;
		}
		public void setTS(String Value) {
			prevTS=TS;
			TS=Value;
		}
		public void setTax(String Value) {
			prevTax=Tax;
			Tax=Value;
		}
		public void setToll(String Value) {
			prevToll=Toll;
			Toll=Value;
		}
		public void setSubNum(String Value) {
			prevSubNum=SubNum;
			SubNum=Value;
		}
		public void setTotNum(String Value) {
			prevTotNum=TotNum;
			TotNum=Value;
		}
		public void setPanic(String Value) {
			prevPanic=Panic;
			Panic=Value;
		}
		/**
		 * Unlike the other setters, prevVI moves only when the value differs from prevVI. From
		 * prevVI "0" and VI "0", setVI("12") gives prev "0" and VI "12", which reports a change. A
		 * second setVI("12") gives prev "12", so the change is not reported again, and later
		 * repeats leave prev alone.
		 */
		public void setVI(String Value) {
			if (!prevVI.contentEquals(Value)) {
				prevVI=VI;
			}
			VI=Value;
		}
		public String prevVI="0";
		public String prevTS="V";		// Assume Vacant
		public String prevPsg="0";
		public String prevDs="0";
		public String prevTripNum="0";
		public String prevRate="0";
		public String prevFare="0.0";
		public String prevExtra="0.0";
		public String prevToll="0.0";
		public String prevTax="0.0";
		public String prevResNum="0";
		public String prevDisp="0";
		public String prevSubNum="0";
		public String prevTotNum="0";
		public String prevPanic="0";
		
		/**
		 * Tag names must match exactly. Other tags, including ResNum, Disp, SubNum, TotNum and
		 * Panic, are ignored.
		 */
		public void setField(String fieldName, String Data) {
			// <> fields
			if (fieldName.contentEquals("TS")) {
				setTS(Data);
			} else if (fieldName.contentEquals("VI")) {
				setVI(Data);
			} else if (fieldName.contentEquals("Psg")) {
				setPsg(Data);
			} else if (fieldName.contentEquals("Ds")) {
				setDs(Data);
			} else if (fieldName.contentEquals("TripNum")) {
				setTripNum(Data);
			} else if (fieldName.contentEquals("Rate")) {
				setRate(Data);
			} else if (fieldName.contentEquals("Fare")) {
				setFare(Data);
			} else if (fieldName.contentEquals("Extra")) {
				setExtra(Data);
			} else if (fieldName.contentEquals("Toll")) {
				setToll(Data);
			} else if (fieldName.contentEquals("Tax")) {
				setTax(Data);
			}
		}
	}
	
	/**
	 * Local trip state, filled by setStatusInfo, setDispatchInfo and setMeterInfo and sent in
	 * heartbeats.
	 */
	public StatusInfo SI = new StatusInfo();
		
	/**
	 * State received from the peripheral in H packets; Update compares its fields with their prev
	 * values.
	 */
	public StatusInfo Status = new StatusInfo();
	
	/**
	 * Payment fields received in P packets, kept with the same prev-value pattern as StatusInfo.
	 */
	public class PayInfo {
		public String TripNum="0";
		public String PayType="0";
		public String Surch="0.0";
		public String Tip="0.0";
		public String Total="0.0";
		public String AppCode="";
		public String CardNum="";
		public String SIG="0";
		public String Sale="0.0";
		
		public long TimeStamp=0;
		public void clear() {
			    TripNum="0";
				PayType="0";
				Surch="0.0";
				Tip="0.0";
				Total="0.0";
				AppCode="";
				CardNum="";
				SIG="0";
				Sale="0.0";
		}
		public String prevTripNum="0";
		public String prevPayType="0";
		public String prevSurch="0.0";
		public String prevTip="0.0";
		public String prevTotal="0.0";
		public String prevAppCode="";
		public String prevCardNum="";
		public String prevSIG="0";
		public String prevSale="0.0";
		public void setTripNum(String Value) {
			prevTripNum=TripNum;
			TripNum=Value;
		}
		public void setPayType(String Value) {
			prevPayType=PayType;
			PayType=Value;
		}
		public void setSurch(String Value) {
			prevSurch=Surch;
			Surch=Value;
		}		
		public void setTip(String Value) {
			prevTip=Tip;
			Tip=Value;
		}		
		public void setTotal(String Value) {
			prevTotal=Total;
			Total=Value;
		}		
		public void setAppCode(String Value) {
			prevAppCode=AppCode;
			AppCode=Value;
		}		
		public void setCardNum(String Value) {
			prevCardNum=CardNum;
			CardNum=Value;
		}		
		public void setSIG(String Value) {
			prevSIG=SIG;
			SIG=Value;
		}		
		public void setSale(String Value) {
			prevSale=Sale;
			Sale=Value;
		}		
		/**
		 * Exact tag match; unknown tags are ignored.
		 */
		public void setField(String fieldName, String Data) {
			// <> fields
			if (fieldName.contentEquals("PayType")) {
				setPayType(Data);
			} else if (fieldName.contentEquals("TripNum")) {
				setTripNum(Data);
			} else if (fieldName.contentEquals("Surch")) {
				setSurch(Data);
			} else if (fieldName.contentEquals("Tip")) {
				setTip(Data);
			} else if (fieldName.contentEquals("Total")) {
				setTotal(Data);
			} else if (fieldName.contentEquals("AppCode")) {
				setAppCode(Data);
			} else if (fieldName.contentEquals("CardNum")) {
				setCardNum(Data);
			} else if (fieldName.contentEquals("SIG")) {
				setSIG(Data);
			} else if (fieldName.contentEquals("Sale")) {
				setSale(Data);
			}
		}
	}
	
	public PayInfo PayStatus = new PayInfo();
	
	
	/**
	 * Strips every '|' and CR, then takes the text before the first '<' as the packet type. The
	 * fields are wrapped in a CURB_DATA root because a run of sibling elements is not a single XML
	 * document. For example, "|S<Text>Ready</Text>\r" gives type "S" and
	 * "<CURB_DATA><Text>Ready</Text></CURB_DATA>", which sets CurbStatus to "Ready". The method
	 * returns true even after an exception, so TimerProc treats every frame as handled.
	 */
	public boolean process(String pkt) {
		try {
			// remove STX, ETX from packet
			pkt = pkt.replace("|", "");
			pkt = pkt.replace("\r", "");
			
			rxPktType = "";
			if (pkt.indexOf("<") == -1) {
				// just a packet
				rxPktType = pkt;
				// A plain packet containing "O" gets no reply, so an ack is not answered.
				if (!pkt.contains(PKT_ACK))
					processPkt(rxPktType);
			} else {
				rxPktType = pkt.substring(0, pkt.indexOf("<"));
				String xml = "<CURB_DATA>"+pkt.substring(pkt.indexOf("<"));
				xml += "</CURB_DATA>";
				parse(rxPktType, xml);
			}

			Status.TimeStamp = SystemClock.elapsedRealtime();
			Update(rxPktType);
			
			// Any frame, even one with an unknown type, stops the count toward a reset.
			initialized = true;
			return true;
		} catch (Exception e) {
			Log("CURB", "PROCESS:" + pkt + " ERROR:" + e.getMessage());
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Posts at most one of meter state, fare update or vehicle id per frame, in that priority; the
	 * payment notice is independent of them. If TS goes from V to H and the fare also changes in
	 * the same packet, only the meter state notice is posted.
	 */
	private void Update(String PacketID) {
		if (PacketID.contentEquals(PKT_PAYMENT))
			mParent.postMessage(1037, MSG_TYPE_PAYMENT);
		if (!(Status.TS.contentEquals(Status.prevTS))) {
			mParent.postMessage(1037, MSG_TYPE_METER_STATE);
		} else if (!(Status.Fare.contentEquals(Status.prevFare)) ||
				!(Status.Extra.contentEquals(Status.prevExtra)) ||
				!(Status.Tax.contentEquals(Status.prevTax)) ||				
				!(Status.Toll.contentEquals(Status.prevToll))) {
			mParent.postMessage(1037, MSG_TYPE_FARE_UPDATE);
		} else if (!(Status.VI.contentEquals(Status.prevVI))) {
			mParent.postMessage(1037, MSG_TYPE_VEHICLE_ID);
		}
	}

	/**
	 * Codes are tested with contains in this order, so "RP" takes the "R" branch and "PR" the "P"
	 * branch; all of these send the same ack. A heartbeat is answered with a heartbeat. Types
	 * matching none of the codes, such as "A" or "DC", get no reply.
	 */
	private void processPkt(String pkt) {
		// pkt contains the packet type
		if (pkt.contains(PKT_HEARTBEAT)) {
			processState("#88ff88");
			sendHeartbeat();
		}else if (pkt.contains(PKT_VOID)) {
			sendAck();
		} else if (pkt.contains(PKT_LAST_FARE)) {
			sendAck();
		} else if (pkt.contains(PKT_RESET_PAYMENT)) {
			sendAck();
		} else if (pkt.contains(PKT_CLEAR_ALERT)) {
			sendAck();
		} else if (pkt.contains(PKT_STATUS)) {
			sendAck();
		} else if (pkt.contains(PKT_PAYMENT)) {
			sendAck();
		} else if (pkt.contains(PKT_PRINT)) {

			sendAck();
		}
	}
	
	private void sendAck() {
		try {
			send(PKT_ACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the heartbeat from the parent's current location: accuracy, bearing and speed are
	 * truncated to int, and the fix time is formatted as yyyyMMddHHmmss. It adds the SI fields, an
	 * MtrSbs value that is always 1, and MeterLock. Any exception, including one from a null
	 * location, is caught, and no heartbeat goes out.
	 */
	private void sendHeartbeat() {
		try {
			String Data = "";
			Date date=new Date();
			date.setTime(mParent.CurrentLocation.getTime());
			DateFormat Format=new DateFormat();
			Data = PKT_HEARTBEAT
					+ "<DriverId>" + mParent.st.getDriverID() + "</DriverId>"
					+ String.format("<GpsFix>%s</GpsFix>", (int)mParent.CurrentLocation.getAccuracy()) 
					+ String.format("<GpsDT>%s</GpsDT>", Format.format("yyyyMMddHHmmss",date))
					+ String.format("<GpsLa>%s</GpsLa>", mParent.CurrentLocation.getLatitude()) 
					+ String.format("<GpsLo>%s</GpsLo>", mParent.CurrentLocation.getLongitude())
					+ String.format("<GpsDir>%s</GpsDir>", (int)mParent.CurrentLocation.getBearing()) 
					+ String.format("<GpsSpeed>%s</GpsSpeed>", (int)mParent.CurrentLocation.getSpeed())
					+ addStatusInfo()
					+ String.format("<MtrSbs>%s</MtrSbs>", "1")
					+ String.format("<MtrLck>%s</MtrLck>", MeterLock);
			send(Data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Line breaks are removed because a carriage return ends a frame. If the text has any CRLF
	 * pair, only those pairs are removed; otherwise every LF is. "A\r\nB" is sent as "AB".
	 */
	public void print(String Text) {
		if (Text.contains("\r\n"))
			Text=Text.replaceAll("\r\n","");		
		else if (Text.contains("\n"))
			Text=Text.replaceAll("\n","");		
		String Data=PKT_PRINT+
				"<CEL>" + printWidth + "</CEL>"+
				"<Text>" + Text + "</Text>";
		send(Data);
	}
	
	// Callback subroutines

	// <> fields
	public String CurbStatus="";
	
	/**
	 * In S packets only the Text tag is used: it becomes CurbStatus and posts a state text notice.
	 */
	public void setField(String fieldName, String Data) {
		// <> fields
		if (fieldName.contentEquals("Text")) {
			setCurbStatus(Data);
		}
	}
	public String printString="";
	/**
	 * In PR packets, CEL sets the print width and Text posts the text to print.
	 */
	public void setPrintField(String tag, String Data) {
		// <> fields
		if (tag.contentEquals("CEL")) {
			setPrintWidth(Data);
		} else if (tag.contentEquals("Text")) {
			toPrint(Data);
		}
	}

	private void toPrint(String Data) {
		printString=Data;
		mParent.postMessage(1037, MSG_TYPE_PRINT_TEXT);
	}
	
	/**
	 * A value that is not a number leaves the current width in place.
	 */
	private void setPrintWidth(String Data) {
		try {
			printWidth=Integer.parseInt(Data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCurbStatus(String Data) {
		CurbStatus=Data;
		mParent.postMessage(1037, MSG_TYPE_STATE_TEXT);
	}
	
	public int MeterLock=0;
	/**
	 * Sent as MtrLck 1 or 0 in the next heartbeat.
	 */
	public void setMeterLock(Boolean MtrLock) {
		if (MtrLock)
			MeterLock=1;
		else
			MeterLock=0;
	}
	
	/**
	 * Second argument of the parent's postMessage calls, chosen by Update and the field setters.
	 */
	public final static int MSG_TYPE_NONE = 0;
	public final static int MSG_TYPE_METER_STATE = 1;
	public final static int MSG_TYPE_FARE_UPDATE = 2;
	public final static int MSG_TYPE_PAYMENT = 3;
	public final static int MSG_TYPE_ANSWER = 4;
	public final static int MSG_TYPE_ACK = 5;
	public final static int MSG_TYPE_NACK = 6;
	public final static int MSG_TYPE_STATE_TEXT = 7;
	public final static int MSG_TYPE_VEHICLE_ID = 8;
	public final static int MSG_TYPE_PRINT_TEXT = 9;

	/**
	 * Maps the status code to SI.TS and SI.Disp. For example, 6 with facilityType 1 gives TS "T"
	 * and Disp "3", and 5 gives TS "V" with Disp "1", or "2" when facilityType is 1. Unlisted
	 * codes clear SI, which sets TripNum to "0", so heartbeats then carry only TS.
	 */
	public void setStatusInfo(int Status,int facilityType) {
		switch(Status) {
		case 2:
		case 3:
		case 4:
			SI.clear();
			break;
		case 5:
			SI.TS="V";
			SI.Disp="1";
			if (facilityType==1) {
				SI.Disp="2";
			}
			break;
		case 6:
			SI.Disp="3";
			SI.TS="H";
			if (facilityType==1) {
				SI.TS="T";
			}
			break;
		case 7:
			SI.TS="T";
			SI.Disp="3";
			break;
		case 10:
			SI.TS="T";
			SI.Disp="3";
			break;
		default:
			SI.clear();
			break;
		}
		Log.d("CURB","setStatusInfo:"+SI.TS+" / "+SI.Disp);
	}	
	/**
	 * A non-zero trip number makes addStatusInfo include the trip fields in heartbeats.
	 */
	public void setDispatchInfo(long TripNum, long ResNum, int Psg) {			
		SI.TripNum=String.valueOf(TripNum);
		SI.ResNum=String.valueOf(ResNum);
		SI.Psg=String.valueOf(Psg);
		Log.d("CURB","setDispatchInfo:"+SI.TripNum+" / "+SI.ResNum);
	}
	/**
	 * Amounts arrive in hundredths and are sent with two decimals and a '.' separator forced by
	 * Locale.US: a fare of 1234 becomes "12.34".
	 */
	public void setMeterInfo(CmiInterface.TripData Data) {
		SI.Rate=String.valueOf(Data.rate);
		SI.Fare=String.format(Locale.US, "%.2f", Data.fare/100f);
		SI.Extra=String.format(Locale.US, "%.2f", Data.extras/100f);
		SI.Tax=String.format(Locale.US, "%.2f", Data.tax/100f);
		Log.d("CURB","setMeterInfo:"+SI.Fare+" "+SI.Extra+" "+SI.Tax);
	}
	
	/**
	 * TS is always sent. The other fields go out only while TripNum is not "0"; SubNum, TotNum and
	 * Panic are never sent.
	 */
	private String addStatusInfo() {
		String Text="";
		Text+=String.format("<TS>%s</TS>", SI.TS);
		if (!SI.TripNum.contentEquals("0")) {
			Text+=String.format("<Psg>%s</Psg>", SI.Psg)+
				String.format("<Ds>%s</Ds>", SI.Ds)+
				String.format("<TripNum>%s</TripNum>", SI.TripNum)+
				String.format("<Rate>%s</Rate>", SI.Rate)+
				String.format("<Fare>%s</Fare>", SI.Fare)+
				String.format("<Extra>%s</Extra>", SI.Extra)+
				String.format("<Toll>%s</Toll>", SI.Toll)+
				String.format("<Tax>%s</Tax>", SI.Tax)+
				String.format("<ResNum>%s</ResNum>", SI.ResNum)+
				String.format("<Disp>%s</Disp>", SI.Disp);
		}
		return Text;
	}

	/**
	 * Flags are sent as 1 or 0, and empty optional fields are left out. For example, true, "",
	 * "A1", false, "5.00" gives
	 * "AC<ON>1</ON><APP_CODE>A1</APP_CODE><SIG>0</SIG><PAID_AMT>5.00</PAID_AMT>".
	 */
	public void setAccountPayment(boolean jobstate, String accountNumber, String authorizationCode, boolean settlementCode, String paymentAmount){
		String Data=PKT_ACCOUNT;
		Data+=String.format("<ON>%s</ON>", (jobstate) ? "1" : "0");
		if (accountNumber.length()>0)
			Data+=String.format("<ACC_NUM>%s</ACC_NUM>", accountNumber);
		if (authorizationCode.length()>0)
			Data+=String.format("<APP_CODE>%s</APP_CODE>", authorizationCode);
		Data+=String.format("<SIG>%s</SIG>", (settlementCode) ? "1" : "0");
		if (paymentAmount.length()>0)
			Data+=String.format("<PAID_AMT>%s</PAID_AMT>", 
					(paymentAmount.length()>0) ? paymentAmount : "0.00");
		Log.d(TAG,"setAccountPayment:"+Data);
		send(Data);
	}
	
	public void resetPayment() {
		String Data=PKT_RESET_PAYMENT;
		Log.d(TAG,"resetPayment:"+Data);
		send(Data);
	}

	/**
	 * Each label and value pair is sent only when its label is non-empty; an empty value is sent
	 * as 0.00.
	 */
	public void setExtras(String Label1, String Value1, String Label2, String Value2) {
		String Data=PKT_DETAILED_EXTRAS;
		if (Label1.length()>0) {
			Data+=String.format("<L1>%s</L1>", Label1);
			Data+=String.format("<V1>%s</V1>", 
					(Value1.length()>0) ? Value1 : "0.00");
		}
		if (Label2.length()>0) {
			Data+=String.format("<L2>%s</L2>", Label2);
			Data+=String.format("<V2>%s</V2>", 
					(Value2.length()>0) ? Value2 : "0.00");
		}
		Log.d(TAG,"setExtras:"+Data);
		send(Data);
	}

	/**
	 * processPkt replies only after the fields parse without an exception, so a malformed packet
	 * gets no ack. The result is that of the stream parse.
	 */
	private boolean parse(String pkt, String xml) {
		boolean rc = false;
		InputStream in;

		try {
			in = new ByteArrayInputStream(xml.getBytes());
			rc = parse(pkt, in);
			processPkt(pkt);
		} catch (XmlPullParserException e) {
			Rec.log(TAG, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Rec.log(TAG, "PARSE ERROR:" + e.getMessage());
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * Walks the flat elements and pairs each end tag with the last start tag name and the text
	 * seen since it; an empty element gives "". Nesting is not tracked. H fields go to Status, S
	 * to setField, P to PayStatus and PR to the print fields; fields of other types are parsed and
	 * ignored.
	 */
	private boolean parse(String type, InputStream in)
			throws XmlPullParserException, IOException {
		String tagName = "";
		String tagData = "";
		int eventType = -1;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser pull = factory.newPullParser();
		pull.setInput(in, null);

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = pull.getName();
				tagData = "";
			} else if (eventType == XmlPullParser.TEXT) {
				tagData = pull.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				if (pull.getName().contains(tagName)) {
					if (type.contentEquals(PKT_HEARTBEAT)) {
						Status.setField(tagName,tagData);
					} else if (type.contentEquals(PKT_STATUS)) {
						this.setField(tagName,tagData);					
					} else if (type.contentEquals(PKT_PAYMENT)) {
						PayStatus.setField(tagName,tagData);					
					} else if (type.contentEquals(PKT_PRINT)) {
						this.setPrintField(tagName,tagData);					
					}
				}
			}
			eventType = pull.next();
		}
		// Recorded only after the whole document parses.
		lastReceived = SystemClock.uptimeMillis();
		return false;
	}

	private String getAttributeFallback(XmlPullParser pull, String xmlString) {
		String rc;
		try {
			rc = pull.getAttributeValue(namespace, xmlString);
			if (rc == null) {
				rc = pull.getAttributeValue(namespace, xmlString.toLowerCase(Locale.US));
			}
		} catch (Exception e) {
			rc = null;
		}
		return rc;
	}

	/**
	 * The request counter wraps here. The frame is converted with CommUtils and written to the
	 * link. A print frame switches to STATE_WAIT_ACK, which tells TimerProc to keep it for
	 * retransmission.
	 */
	private void deliver(char[] data) {
		String txt = String.valueOf(data);
		if (this.request > 10000)
			this.request = 0;
		Log(TAG, "DELIVER:" + txt);
		CommUtils C=new CommUtils();
		byte[] buffer = C.charToByte(data);
		CommsLink.write(buffer);
		if (txt.startsWith("|"+CURB.PKT_PRINT)) {
			setState(STATE_WAIT_ACK);				
		}

	}
	
	/**
	 * Drops the data silently while sending is set or before the state thread exists. Otherwise it
	 * frames the data as STX + Data + ETX, queues it, and interrupts the thread so the frame goes
	 * out on the next tick without waiting out its sleep.
	 */
	public void send(String Data) {
		if (sending)
			return;
		if (stateThread == null) {
			return;
		}
		char[] data = (CURB.STX+Data+CURB.ETX).toCharArray();
		synchronized (txMsgQ) {
			txMsgQ.add(data);
		}
		stateThread.interrupt();		
	}
	
	/**
	 * The message is obtained from mHandler, but sendMessage on the parent's hRefresh retargets
	 * it, so the parent's handler receives it with these bundle keys.
	 */
	public void Notify(String toastText, int msgType, int rc) {
			Message msg=mHandler.obtainMessage(msgType);
			Bundle b = new Bundle();
				b.putString("toast", toastText);			
				b.putInt("channel", this.Channel);
				b.putLong("event", rc);
				msg.setData(b);
				mParent.hRefresh.sendMessage(msg);
	}

	/**
	 * Only builds the message; sending it is up to the caller.
	 */
	public Message createMessage(String toastText, int msgType, int type, int module,  long rc, int data) {
		Message msg=mHandler.obtainMessage(msgType);
		
		Bundle b = new Bundle();
			b.putString("toast", toastText);			
			b.putInt("channel", this.Channel);
			b.putInt("type", type);
			b.putInt("module", module);
			b.putLong("event", rc);
			b.putInt("data", data);
			msg.setData(b);
		return msg;

	}
	
	public boolean Notify(String toastText, int msgType, int type, int module,  long rc, int data) {
		Message msg=createMessage(toastText, msgType, type, module, rc, data);
		return (mParent.hRefresh.sendMessage(msg));
	}

	public String State() {
		return CommState;
	}

	public String getCommState() {
		return State();
	}
	
	/**
	 * Handles at most one received frame per call. A frame arriving in STATE_WAIT_ACK counts as
	 * the reply, passes through STATE_CALL_SEP and then idle. A frame in any other state,
	 * including the reset states, returns the state to idle.
	 */
	private void TimerProc() {
		char[] chr = null;
		long timeNow = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
		
		synchronized (rxMsgQ) {
			if (!rxMsgQ.isEmpty()) {
				chr = rxMsgQ.remove();
			}
		}

		if (chr != null) {
			String data = String.copyValueOf(chr, 0, chr.length);
			if (process(data)) {
				if (state == STATE_WAIT_ACK) {
					pktCurrentTx = null;
					retry = 0;
					setState(STATE_CALL_SEP);
				} else
					setState(STATE_IDLE);				
			}
		}
	
		// See if we've been initialized yet
		if (!initialized && state != STATE_INIT) {
			// With STATE_INIT backdating InitializeTime, the first count happens at once and later
			// ones come every 5 s. The sixth count, about 25 s after going idle without a frame,
			// moves the state to STATE_WAIT_RESET unless a reset is already under way.
			if ((timeNow-InitializeTime) >= TIMEOUT_INITIALIZE) { 
				reInit++;
				if (reInit > 5 && state != STATE_WAIT_RESET && state != STATE_RESET) {
					setState(STATE_WAIT_RESET);
				} else {
					InitializeTime = timeNow;
				}
			}
		}

		// This only restarts the interval; heartbeats are sent from processPkt and the connect
		// handler.
		if ((iHeartbeatTimeout > 0) && ((timeNow - tmrHeartbeat) >= iHeartbeatTimeout)) {
			tmrHeartbeat = timeNow;		// Reset timer
		}
		
		switch (state) {
		// InitializeTime is backdated so that the first initialization check fires on the next
		// tick.
		case STATE_INIT:
			setState(STATE_IDLE);
			InitializeTime = timeNow - TIMEOUT_INITIALIZE;
			break;
		// Takes at most one queued frame per tick.
		case STATE_IDLE:
			retry = 0;
			synchronized (txMsgQ) {
				if (!txMsgQ.isEmpty()) {
					pktCurrentTx = txMsgQ.remove();
				}
			}
			if (pktCurrentTx != null) {
				deliver(pktCurrentTx);
				// A print frame is kept until its ack, so that STATE_RETRANS can send it again.
				if (state != STATE_WAIT_ACK)
					pktCurrentTx = null;
			}
				
			break;
		// After 500 ms without a frame, a resend is scheduled. retry counts 0, 1, 2, so three
		// resends are made, and at 3 the link goes to STATE_WAIT_RESET.
		case STATE_WAIT_ACK:
			if ((timeNow - stateTime) >= TIMEOUT_WAIT_FOR_ACK) {
				if (retry < 3) {
					setState(STATE_RETRANS);
					retry++;
				} else {
					setState(STATE_WAIT_RESET);
				}
			}
			break;
		// Waits 200 ms before resending the kept frame; without a kept frame it returns to idle.
		case STATE_RETRANS:
			if ((timeNow - stateTime) >= TIMEOUT_RETRANS) {
				if (pktCurrentTx != null) {
					deliver(pktCurrentTx);
					setState(STATE_WAIT_ACK);
				} else
					setState(STATE_IDLE);
			}
			break;
		// Spends one tick between the end of an acked exchange and the next send.
		case STATE_CALL_SEP:
			setState(STATE_IDLE);
			break;
		// After 5 s, notifies the parent and moves on to the reset wait.
		case STATE_WAIT_RESET:
			if ((timeNow - stateTime) >= TIMEOUT_LINK_RESET) {
				Log("CURB", "RESET");
				Notify("", 1003, 6);
				setState(STATE_RESET);
			}
			break;
		// Waits 5 s, or 150 s on Bluetooth, before reconnecting. Bluetooth with the option off
		// re-enters STATE_RESET, which restarts the 150 s wait. After reinit, the 5 s wait in
		// STATE_WAIT_RESET repeats the cycle until a frame arrives.
		case STATE_RESET:
			int timeoutReset = TIMEOUT_LINK_RESET;
			if (CommType == Peripherals.COMM_TYPE_BLUETOOTH)
				timeoutReset = 150000;			
			if ((timeNow - stateTime) >= timeoutReset) {
				Log("CURB", "RESETTING...");
				if (CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
					// Bluetooth only resets the link when the feature is enabled
					if (mParent.set.isEnabled3(8192L)) {
						// reinit reconnects the link (see STATE_RESET in reinit).
						reinit();
						setState(STATE_WAIT_RESET);
					} else
						setState(STATE_RESET);
				} else {
					reinit();
					setState(STATE_WAIT_RESET);
				}
			}
			break;
		}
		
	}

	// Read incoming characters from transport into input buffer
	protected void read(byte data[], int len) {
		// Assembles frames one byte at a time; each queued frame keeps its STX and ETX. An STX in
		// the middle of a frame discards what came before it. Outside a frame, only the last stray
		// character is kept: "xy\r" without an STX queues "y\r".
		int index = 0;
		
		while (len > 0) {
			char c = (char)data[index++];
			len--;
			
			switch (c) {
			case ETX:
				// end marker
				if (rxLen >= rxBuffer.length) {
					rxLen = 0;
					break;
				}
				rxBuffer[rxLen++] = c;

				// create new array to queue
				char[] chr = new char[rxLen];
				System.arraycopy(rxBuffer, 0, chr, 0, rxLen);
				synchronized (rxMsgQ) {
					Log(TAG, "RECEIVED:" + String.copyValueOf(chr));
					rxMsgQ.add(chr);
				}
				// Wakes the state thread so the frame is processed without waiting out its sleep.
				if (stateThread != null) {
					stateThread.interrupt();
				}
				rxLen = 0;
				break;
			case STX:
				// start marker
				rxLen = 0;
				rxBuffer[rxLen++] = c;
				break;
			default:
				if ((rxLen > 0) && (rxBuffer[0] != STX)) {
					rxLen = 0;
				}
				 
				if (rxLen >= rxBuffer.length) {
					rxLen = 0;
				}
				rxBuffer[rxLen++] = c;
				break;
			}
		}
	}
	
	public void Ping_Stop() {
		if(mHandler != null) {
			mHandler.removeCallbacks(mPing);
		}		
	}

	/**
	 * Replaces any pending ping with one due after msDelay ms; the ping only logs while the state
	 * is not STATE_END.
	 */
	public void Ping(long msDelay) {
		if(mHandler != null) {
			mHandler.removeCallbacks(mPing);
			mHandler.postDelayed(mPing, msDelay);
		}		
	}
	private Runnable mPing = new Runnable() {

		@Override
		public void run() {

			if (state != STATE_END)
				Log("CURB", "RECONNECTING...");
		}
	};

	/**
	 * Leaves a reset for idle when the last field parse happened within tmrPing ms; lastReceived
	 * uses the same uptimeMillis clock.
	 */
	public void check() {
		if (state == STATE_RESET) {
			if ((SystemClock.uptimeMillis()-lastReceived) <= tmrPing)
				setState(STATE_IDLE);
		}
	}

	public String response(long src, int type, int msg,
			String data) {
		return "";
	}
	

}
