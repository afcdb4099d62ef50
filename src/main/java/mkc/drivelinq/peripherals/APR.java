package mkc.drivelinq.peripherals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mk.utils.Base64_2;
import com.mk.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.comm.CommUtils;
import mkc.drivelinq.comm.TwofishCbc;
import mkc.drivelinq.status.Status;
import mkc.drivelinq.support.EventLog;
import mkc.drivelinq.web;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class APR {

	private static final long	serialVersionUID					= 8L;

	// APR XML Message Control Info
	public final static String	HEADER								= "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	public final static String	TAG_TYPE							= "TYPE";
	public final static String	TAG_VER								= "VER";
	public final static String	TAG_TXID							= "TXID";
	public final static String	TAG_RXID							= "RXID";
	public final static String	TAG_REQID							= "REQID";
	public final static String	TAG_ACKED							= "ACKED";
	public final static String	TAG_NACK							= "NACKED";
	public final static String	TAG_APR_MSG							= "APR_MSG";
	public final static String	TAG_EVENT							= "EVENT";
	public final static String	TAG_RUN_WARN						= "RunWarn";
	public final static String	TAG_DATA							= "DATA";
	public final static String	TAG_PING							= "PING";
	public final static String	TAG_IO								= "IO";
	public final static String	TAG_PIO								= "PIO";
	public final static String	TAG_POS								= "POS";
	public final static String	TAG_VALUE							= "Value";
	public final static String	TAG_METER							= "Meter";
	public final static String	TAG_PRINTER							= "Printer";
	public final static String	TAG_LAT								= "LAT";
	public final static String	TAG_LON								= "LON";

	public final static int		ID_UNKNOWN							= 0;
	public final static int		ID_APR_MSG							= 1;
	public final static int		ID_TYPE								= 2;
	public final static int		ID_TXID								= 3;
	public final static int		ID_RXID								= 4;
	public final static int		ID_REQID							= 5;
	public final static int		ID_EVENT							= 6;
	public final static int		ID_DATA								= 7;
	public final static int		ID_ACKED							= 8;
	public final static int		ID_VALUE							= 9;
	public final static int		ID_LAT								= 10;
	public final static int		ID_LON								= 11;

	public final static int		ID_METER							= 12;
	public final static int		ID_PRINTER							= 13;
	public final static int		ID_POS								= 14;
	public final static int		ID_RUN_WARN							= 15;

	public final static int		APR_MSG_TYPE_NONE					= 0;
	public final static int		APR_MSG_TYPE_REGISTER				= 1;
	public final static int		APR_MSG_TYPE_UNREGISTER				= 2;
	public final static int		APR_MSG_TYPE_ADD_EVENTS				= 3;
	public final static int		APR_MSG_TYPE_REMOVE_EVENTS			= 4;
	public final static int		APR_MSG_TYPE_SEND_EVENT				= 5;
	public final static int		APR_MSG_TYPE_SEND_REQUEST			= 6;
	public final static int		APR_MSG_TYPE_SEND_RESPONSE			= 7;
	public final static int		APR_MSG_TYPE_ACK					= 8;
	public final static int		APR_MSG_TYPE_NACK					= 9;
	public final static int		APR_MSG_TYPE_REGISTER_NONXML		= 10;
	public final static int		APR_MSG_TYPE_PING					= 11;
	public final static int		APR_MSG_TYPE_PING_RESP				= 12;

	// Module Id's
	public final static int		NONE								= 0;
	public final static int		MODULE_DRIVELINQ					= 1;
	public final static int		MODULE_GPS							= 2;
	public final static int		MODULE_CMI							= 3;
	public final static int		MODULE_PIO							= 4;
	public final static int		MODULE_POS							= 5;
	public final static int		MODULE_PASS							= 6;
	public final static int		MODULE_WNI							= 7;

	public final static int		MODULE_UPDATER						= 16;
	public final static int		MODULE_WCM							= 18;
	public final static int		MODULE_VERIFEYE						= 20;

	// ACTION Id's
	public final static int		ACTION_START						= 1;
	public final static int		ACTION_ALIVE						= 2;
	public final static int		ACTION_END							= 3;

	// Events
	public final static long	GPS_QUERY							= 0x01;
	public final static long	GPS_FIX_INFO						= 0x02;
	public final static long	GPS_SAT_HEALTH						= 0x04;
	public final static long	GPS_NMEA_STRING						= 0x08;
	public final static long	GPS_VERSION_REQ						= 0x10;
	public final static long	GPS_SOURCE_REQ						= 0x20;
	public final static long	GPS_START_LOG						= 0x40;
	public final static long	GPS_FIX_QUAL						= 0x80;

	public final static long	PIO_QUERY							= 0x01;
	public final static long	PIO_GET_CONFIG						= 0x02;
	public final static long	PIO_SET_CONFIG						= 0x04;
	public final static long	PIO_RUNLINE_WARNING					= 0x08;
	public final static long	PIO_RUNLINE_RESTART					= 0x10;
	public final static long	PIO_PANIC							= 0x20;
	public final static long	PIO_METER							= 0x40;
	public final static long	PIO_RUNLINE							= 0x80;

	public final static long	PIO_INPUT_1							= 0x0100;
	public final static long	PIO_INPUT_2							= 0x0200;
	public final static long	PIO_INPUT_3							= 0x0400;
	public final static long	PIO_GET_LO_CUR						= 0x1000;
	public final static long	PIO_SET_LO_CUR						= 0x2000;
	public final static long	PIO_GET_HI_CUR						= 0x4000;
	public final static long	PIO_SET_HI_CUR						= 0x8000;
	public final static long	PIO_GET_POWERHOLD					= 0x00010000;
	public final static long	PIO_SET_POWERHOLD					= 0x00020000;
	public final static long	PIO_GET_VRAW						= 0x00040000;
	public final static long	PIO_SET_VRAW						= 0x00080000;
	public final static long	PIO_GET_V5VOLT						= 0x00100000;
	public final static long	PIO_SET_V5VOLT						= 0x00200000;
	public final static long	PIO_GET_VVAR						= 0x00400000;
	public final static long	PIO_SET_VVAR						= 0x00800000;
	public final static long	PIO_GET_USBCHARGE					= 0x01000000;
	public final static long	PIO_SET_USBCHARGE					= 0x02000000;
	public final static long	PIO_ALL								= 0xFFFFFFFF;

	public final static long	CMI_QUERY							= 0x01;
	public final static long	CMI_CONFIG							= 0x02;
	public final static long	CMI_METER_STATUS					= 0x04;
	public final static long	CMI_METER_STATE						= 0x08;
	public final static long	CMI_METER_SUSPEND					= 0x10;
	public final static long	CMI_METER_RATE						= 0x20;
	public final static long	CMI_METER_FARE_INC					= 0x40;
	public final static long	CMI_METER_TRIP_DETAILS				= 0x80;
	public final static long	CMI_METER_STATS						= 0x100;
	public final static long	CMI_METER_CLEAR_STATS				= 0x200;
	public final static long	CMI_METER_BUTTON_ON					= 0x400;
	public final static long	CMI_METER_BUTTON_OFF				= 0x800;
	public final static long	CMI_METER_DRIVER_STATE				= 0x1000L;
	public final static long	CMI_METER_SET_EXTRAS				= 0x2000;
	public final static long	CMI_METER_SET_TOLLS_SURCHRG			= 0x4000;
	public final static long	CMI_METER_INFO						= 0x8000;
	public final static long	CMI_PRINTER_STATUS					= 0x100000;
	public final static long	CMI_PRINTER_INFO					= 0x200000;
	public final static long	CMI_PRINT							= 0x400000;
	public final static long	CMI_SWIPE							= 0x40000000;
	public final static long	CMI_SWIPE_ACTIVATE					= 0x10000000;
	public final static long	CMI_SWIPE_CANCEL					= 0x20000000;
	public final static long	CMI_SWIPE_STATUS					= 0x80000000;

	public final static long	POS_QUERY							= 0x01;
	public final static long	POS_CONFIG							= 0x02;

	public final static long	WCM_QUERY							= 0x01;
	public final static long	WCM_CONFIG							= 0x02;
	public final static long	WCM_INTERFACE_INFO					= 0x04;

	public final static long	WCM_VPN_START						= 0x10;
	public final static long	WCM_VPN_STOP						= 0x20;
	public final static long	WCM_VPN_TUNNEL_INFO					= 0x40;
	public final static long	WCM_EXTERNAL_HEART_BEAT				= 0x1000;
	public final static long	WCM_PPP_RESTART						= 0x00100000;
	public final static long	WCM_PPP_STATE						= 0x00200000;
	public final static long	WCM_EXT_NET_DOWN					= 0x00800000;

	public final static long	VEYE_QUERY							= 0x01;
	public final static long	VEYE_DEVICE_STATE					= 0x02;
	public final static long	VEYE_GFORCE_EVENT					= 0x04;

	public final static int		VEYE_LO_BRAKE_THRESHOLD				= 0x01;
	public final static int		VEYE_HI_BRAKE_THRESHOLD				= 0x02;
	public final static int		VEYE_LO_ACCEL_THRESHOLD				= 0x04;
	public final static int		VEYE_HI_ACCEL_THRESHOLD				= 0x08;
	public final static int		VEYE_LO_LEFT_THRESHOLD				= 0x10;
	public final static int		VEYE_HI_LEFT_THRESHOLD				= 0x20;
	public final static int		VEYE_LO_RIGHT_THRESHOLD				= 0x40;
	public final static int		VEYE_HI_RIGHT_THRESHOLD				= 0x80;

	// Meter
	public final static int		METER_STATE_UNKNOWN					= 0;
	public final static int		METER_STATE_VACANT					= 1;
	public final static int		METER_STATE_HIRED					= 2;
	public final static int		METER_STATE_TIME_ON					= 3;
	public final static int		METER_STATE_TIME_OFF				= 4;

	public final static int		METER_SUSPEND_NONE					= 0x00;
	public final static int		METER_SUSPEND_HOST					= 0x01;
	public final static int		METER_SUSPEND_LOGGED_OFF			= 0x02;
	public final static int		METER_SUSPEND_PAYMENT				= 0x04;
	public final static int		METER_SUSPEND_GPS_DISCONNECT		= 0x08;
	public final static int		METER_SUSPEND_ENROUTE				= 0x10;

	// Pass
	public final static int		PASS_PAYMENT_RECEIVED_DEL_STAGE_TL		= 1;
	public final static int		PASS_PAYMENT_RECEIVED_DEL_STAGE_DL		= 2;
	public final static int		PASS_PAYMENT_RECEIVED_DEL_STAGE_COMMS	= 3;
	public final static int		PASS_PAYMENT_RECEIVED_DEL_STAGE_S_AND_F	= 4;
	public final static int		PASS_PAYMENT_RECEIVED_DEL_STAGE_HOST	= 5;
	public final static int		PASS_PAYMENT_RECEIVED_DEL_STAGE_DONE	= 6;

	public final static int		TAXILINQ_VER_SWITCH					= 0x07;
	public final static int		VER_DRIVELINQ_SUPPORT				= 0x0a;
	public final static int		VER_TAXILINQ_PAYMENT_TAX_SPLIT		= 0x0b;
	public final static int		VER_PAYMENT_REPORT_WITH_ACK			= 0X0f;

	public final static int		DRLQ_WEB_REQUEST					= 0x1000;
	public final static int		DRLQ_FILE_PART_REQUEST				= 0x2000;
	public final static int		DRLQ_WEB_REQUEST_TYPE_POST			= 0x01;
	public final static int		DRLQ_WEB_REQUEST_TYPE_GET			= 0x02;

	public static int			DRLQ_WEB_RESULT_FAILED				= 0x00;
	public static int			DRLQ_WEB_RESULT_OK					= 0x01;

	public final static int		DRLQ_QUERY							= 0x01;
	public final static int		DRLQ_HEARTBEAT						= 0x02;
	public final static int		DRLQ_CONFIG							= 0x04;
	public final static int		DRLQ_STATUS							= 0x08;
	public final static int		DRLQ_TRIP_EVENT						= 0x10;
	public final static int		DRLQ_TRIP_DATA						= 0x20;
	public final static int		DRLQ_PAYMENT_RESPONSE				= 0x40;
	public final static int		DRLQ_ALL							= 0xFFFFFFFF;

	// Driver State
	public final static int		DRIVER_STATE_LOGGED_OFF				= 0;
	public final static int		DRIVER_STATE_BOOKED_IN				= 1;
	public final static int		DRIVER_STATE_JOB_OFFERED			= 2;
	public final static int		DRIVER_STATE_JOB_STARTED			= 3;
	public final static int		DRIVER_STATE_ARRIVED_PICK_UP		= 4;
	public final static int		DRIVER_STATE_PASSENGER_ON_BOARD		= 5;
	public final static int		DRIVER_STATE_SOON_CLEAR				= 6;
	public final static int		DRIVER_STATE_SOON_CLEAR_JOB_OFFERED	= 7;
	public final static int		DRIVER_STATE_JOB_CANCELLED_BY_SYSTEM= 8;
	public final static int		DRIVER_STATE_GOING_HOME				= 9;
	public final static int		DRIVER_STATE_LOGGED_ON				= 10;
	public final static int		DRIVER_STATE_CHANGE_FAILED			= -1;

	// Link States
	public static final int		LOGIN_STATE_LOGGED_OFF				= 0;
	public static final int		LOGIN_STATE_LOGGED_ON				= 1;

	public final static int		TYPE_NONE							= 0;
	public final static int		TYPE_TAXILINQ						= 1;
	public final static String[]	Names							= { "None", "TaxiLinQ" };

	public static final int		IFACE_WIFI							= 1;
	public static final int		IFACE_ETHERNET						= 2;
	public static final int		IFACE_MODEM							= 3;

	public static final long	WCM_LINK_TYPE_LOCAL					= 1L;
	public static final long	WCM_LINK_TYPE_WIFI					= 2L;
	public static final long	WCM_LINK_TYPE_BLUETOOTH				= 3L;

	public final static int		IFACE_STATE_GET_INFO_FAILED			= 0;
	public final static int		IFACE_STATE_UNKNOWN_IFACE			= 1;
	public final static int		IFACE_STATE_DOWN					= 2;
	public final static int		IFACE_STATE_UP						= 3;
	public final static int		IFACE_STATE_NOT_CONFIGURED			= 4;

	public final static int		WCM_PPP_STATE_UNKNOWN				= 0;
	public final static int		WCM_PPP_STATE_NOT_CONFIGURED		= 1;
	public final static int		WCM_PPP_STATE_RUNNING				= 2;
	public final static int		WCM_PPP_STATE_STOPPED				= 3;
	public final static int		WCM_PPP_STATE_RESTARTING			= 4;
	public final static int		WCM_PPP_STATE_RESTARTED				= 5;
	public final static int		WCM_PPP_STATE_START_FAILED			= 6;
	public final static int		WCM_PPP_STATE_IP_UP					= 7;
	public final static int		WCM_PPP_STATE_IP_FAILED				= 8;

	public final static int		VPN_TUNNEL_DOWN						= 0;
	public final static int		VPN_TUNNEL_UP						= 1;
	public final static int		VPN_TUNNEL_FAIL						= 2;

	public final static int		WCM_TUNNEL_MKC						= 0x01;
	public final static int		WCM_TUNNEL_CMT						= 0x02;

	// META DATA
	public final static String	PORT_ID								= "TaxiLinQPortId";
	public final static String	PIN_ID								= "TaxiLinQPinId";
	public final static String	DEVICE								= "TaxiLinQDevice";
	public final static String	TYPE								= "TaxiLinQType";
	public final static String	PORT								= "TaxiLinQPort";

	public static final int		APR_MIN_HEARTBEAT_TIMEOUT			= 10000;
	public static final int		APR_TIMEOUT_WAIT_FOR_ACK			= 1000;
	public static final int		APR_TIMEOUT_RETRANS					= 200;
	public static final int		APR_TIMEOUT_LINK_RESET				= 5000;
	public static final int		APR_TIMEOUT_INITIALIZE				= 5000;
	public static final int		APR_TIMEOUT_CALL_SEP				= 10;

	// APR Printing
	public static final int		PRINT_FAIL_NONE						= 0;
	public static final int		PRINT_FAIL_ALREADY_PRINTING			= 1;
	public static final int		PRINT_FAIL_INVALID_RECEIPT			= 2;
	public static final int		PRINT_FAIL_NO_PRINTER				= 3;
	public static final int		PRINT_FAIL_DISCONNECTED				= 4;
	public static final int		PRINT_FAIL_NO_PAPER					= 5;

	static final int			STATE_INIT							= 1;
	static final int			STATE_IDLE							= 2;					// Ready to send/receive a message
	static final int			STATE_WAIT_STATUS					= 3;					// Waiting for Idle/Busy Status
	static final int			STATE_WAIT_RESET					= 4;					// Waiting to Resend reset
	static final int			STATE_SEND							= 5;
	static final int			STATE_XOFF							= 6;
	static final int			STATE_WAIT_RESPONSE					= 7;
	static final int			STATE_CALL_SEP						= 8;
	static final int			STATE_WAIT_ACK						= 9;
	static final int			STATE_RETRANS						= 10;
	static final int			STATE_RESET							= 11;
	static final int			STATE_END							= 0;

	static final char			STX									= 0x02;
	static final char			ETX									= 0x03;


	private final Handler		mHandler							= new Handler() {
																		@Override
																		public void handleMessage(Message msg) {
																			String title = "APR - " + Port;
																			switch (msg.what) {
																			case 1: // link state change
																				mParent.Rec.log(title, "APR STATE CHANGE: " + msg.arg1);
																				Rec.log(title, "APR STATE CHANGE: " + msg.arg1);
																				switch (msg.arg1) {
																				case Comm.STATE_CONNECTED: // connected
																					synchronized (rxMsgQ) {
																						rxMsgQ.clear();
																					}
																					synchronized (txMsgQ) {
																						txMsgQ.clear();
																					}

																					checkOtherChannels(Comm.STATE_CONNECTED);
																					processState("#ffff88");

																					mParent.Rec.log(title, "CONNECTED");
																					Rec.log(title, "CONNECTED");

																					Notify("", 1003, 0, Channel, msg.arg1, 0);
																					initialized = false;
																					reInit = 0;
																					send(init(mParent.set.getVehicleID()));
																					if(state == STATE_RESET || state == STATE_WAIT_RESET)
																						setState(STATE_IDLE);
																					break;
																				case Comm.STATE_IDLE:
																				case Comm.STATE_LISTEN: // disconnected
																					mParent.net.TaxiLinQStateClear();
																					if(!CommState.contains("#ff8888"))
																						Notify("", 1003, 0, Channel, msg.arg1, 0);
																					processState("#ff8888");

																					mParent.Rec.log(title, "DISCONNECTED");
																					Rec.log(title, "DISCONNECTED");

																					checkOtherChannels(Comm.STATE_IDLE);
																					try {
																						Thread.sleep(100);
																					} catch (InterruptedException e) {
																					}
																					break;
																				case Comm.STATE_CONNECTING: // connecting
																					mParent.Rec.log(title, "CONNECTING...");
																					Rec.log(title, "CONNECTING...");
																					break;
																				}
																				break;
																			case 2: // data read
																				String temp = new String((byte[]) msg.obj, 0, msg.arg1);
																				Log.d("APR", "READ[" + msg.arg1 + "]..." + temp);
																				read((byte[]) msg.obj, msg.arg1);
																				break;
																			case 5: // toast
																				Rec.log("APR", msg.getData().getString("toast"));
																				break;
																			}
																		}
																	};

	private Runnable			mPing								= new Runnable() {

																		@Override
																		public void run() {
																			if (state != STATE_END) {
																				Rec.log("APR", "RECONNECTING...");
																			}
																		}
																	};

	private boolean				initialized							= false;
	private int					reInit								= 0;
	private static LinkedList<char[]>	rxMsgQ						= new LinkedList<char[]>();
	private static LinkedList<char[]>	txMsgQ						= new LinkedList<char[]>();
	private char[]				pktCurrentTx						= null;

	public VEYE_STATE_INFO VEyeStateInfo				= new VEYE_STATE_INFO();
	public int 					VEyeGForceInfo						= 0;
	public CMI_SWIPE_DATA		SwipeData							= new CMI_SWIPE_DATA();
	
	// State Variables
	public int 	MAX_SIZE_BLOCK										= 0x800;
	private	char[]				rxBuffer							= new char[MAX_SIZE_BLOCK];
	private	int					rxLen								= 0;
	private int					state								= STATE_INIT;
	private long				stateTime							= 0;
	private long				InitializeTime						= 0;
	private Thread				stateThread							= null;

	private boolean				sending								= false;
	private int					retry								= 0;

	public EventLog				Rec									= null;
	public EventLog				EventRec							= null;

	// XML Parser Variables
	private String				namespace							= "";

	private int					type								= 0;
	private int					iVersion							= 0;
	private int					source								= 0;
	private int					acked								= 0;
	private long				event								= 0L;
	private int					value								= 0;
	private int					dest								= 0;
	private int					reqid								= 0;
	private int					request								= 0;
	private int					Time								= 0;

	private	Context				mContext							= null;
	private	web					mParent								= null;
	private String				CommState							= "#ff8888";
	public int					CommType							= 0;
	private String				GPSCommState						= "#ff8888";
	public int					GPSCommType							= 0;
	private String				PassCommState						= "#ff8888";
	public int					PassCommType						= 0;
	private String				PosCommState						= "#ff8888";
	public int					PosCommType							= 0;
	private String				MeterCommState						= "#ff8888";
	public int					MeterCommType						= 0;
	private String				PrinterCommState					= "#ff8888";
	public int					PrinterCommType						= 0;
	private String				OBDCommState						= "#ff8888";
	public int					OBDCommType							= 0;
	private String				VEyeCommState						= "#ff8888";
	public int					VEyeCommType						= 0;
	
	public String				SwipeCommState						= "#ff8888";
	public int					SwipeCommType						= 0;
	public String				SwipeName							= "";
	
	public String				MeterVersion						= "";
	public String				MeterSN								= "";

	private	Comm		CommsLink									= null;
	public int					Type								= 0;
	public	String				Device								= "";
	public	String				Port								= "";
	public	int					Channel								= 1;
	public	long				PortId								= 0L;
	public	long				Pin									= 0L;
	public	PIO					pio									= null;
	public long					tmrHeartbeat						= 0;
	public long					iHeartbeatTimeout					= 0;
	public long					tmrPing								= 0;
	public long					beat								= 0;
	public int					TunnelState							= VPN_TUNNEL_DOWN;
	public String				TunnelIP							= "";

	public long					lastReceived						= 0;

	private int					ModemEnabled						= 0;
	private int					BluetoothEnabled					= 0;

	private	int					DriveLinQ_Module					= MODULE_DRIVELINQ;
	private	int					BT_COMM								= 0;

	private	int					TaxiLinQCommVersion					= 0;

	private String				CurrentFile							= "";

	public APR(web parent, int comm) {
		mParent = parent;
		iHeartbeatTimeout = parent.set.getHeartbeat() * 1000;
		
		if(iHeartbeatTimeout < APR_MIN_HEARTBEAT_TIMEOUT && iHeartbeatTimeout > 0)
			iHeartbeatTimeout = APR_MIN_HEARTBEAT_TIMEOUT;
		tmrHeartbeat = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

		mContext = mParent.getApplicationContext();
		Rec = new EventLog(mContext, "apr.log");
		
		EventRec = new EventLog(mContext, "taxilinq.log");
		CommType = comm;

		// Bluetooth link
		if (CommType == Peripherals.COMM_TYPE_BLUETOOTH)
			DriveLinQ_Module += BT_COMM;

		pio = new PIO(mParent);
		init();
	}

	public int nextReqId() {
		return ++request;
	}

	private void init() {
		SharedPreferences prefs = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
		int type = (int) prefs.getLong(TYPE, 0);
		String device = prefs.getString(DEVICE, "");
		String port = prefs.getString(PORT, "");
		long portId = prefs.getLong(PORT_ID, 0);
		long pin = prefs.getLong(PIN_ID, 0L);

		if (device.contains("TaxiLinQ")) {
			Channel = mParent.set.getPeripheralsChannel();
			if (CommType == Peripherals.COMM_TYPE_BLUETOOTH && portId != Channel) {
				portId = Channel;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(PORT_ID, portId);
				editor.commit();
			}
		} else {
			Channel = Peripherals.CHANNEL_DEFAULT;
		}
		if(type != TYPE_NONE) {
			if (CommsLink == null) {
				switch (CommType) {
				case Peripherals.COMM_TYPE_BLUETOOTH: // Bluetooth
					CommsLink = new BTCommsLink(mContext, mHandler);
					break;
				case Peripherals.COMM_TYPE_NET: // Network
					CommsLink = new NetCommsLink(mContext, mHandler);
					break;
				}
			} else {
				CommsLink.stop();
			}
			if (CommsLink != null) {
				CommsLink.connect(port, (int) portId, Channel);
				setState(STATE_INIT);
				stateThread = new Thread(new StateThread());
				stateThread.setName("APRStateThread");
				stateThread.start();
			}
		}
		Type = type;
		Device = device;
		Port = port;
		PortId = portId;
		Pin = pin;
	}

	public void reinit() {
		SharedPreferences prefs = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
		int type = (int) prefs.getLong(TYPE, 0);
		String device = prefs.getString(DEVICE, "");
		String port = prefs.getString(PORT, "");
		long portId = prefs.getLong(PORT_ID, 0);
		long pin = prefs.getLong(PIN_ID, 0L);
		if (device.contains("TaxiLinQ"))
			Channel = mParent.set.getPeripheralsChannel();
		else
			Channel = Peripherals.CHANNEL_DEFAULT;
		if (CommType == Peripherals.COMM_TYPE_BLUETOOTH && portId != Channel) {
			portId = Channel;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PORT_ID, portId);
			editor.commit();
		}
		if(type == TYPE_NONE) {
			if (CommsLink != null) {
				CommsLink.stop();
			}
		} else if (Type != type || !Device.contains(device) || !Port.contains(port) || PortId != portId
				|| state == STATE_RESET) {
			if (CommsLink == null) {
				switch (CommType) {
				case Peripherals.COMM_TYPE_BLUETOOTH: // Bluetooth
					CommsLink = new BTCommsLink(mContext, mHandler);
					break;
				case Peripherals.COMM_TYPE_NET: // Network
					CommsLink = new NetCommsLink(mContext, mHandler);
					break;
				}
			} else {
				CommsLink.stop();
			}
			if (CommsLink != null) {
				CommsLink.connect(port, (int) portId, Channel);
				if (stateThread == null) {
					setState(STATE_INIT);
					stateThread = new Thread(new StateThread());
					stateThread.setName("APRStateThread");
					stateThread.start();
				}
			}
		}
		Type = type;
		Device = device;
		Port = port;
		PortId = portId;
		Pin = pin;
	}

	private void setState(int newState) {
		stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
		state = newState;
	}

	public String init(String veh) {
		Rec.log("APR", "INITIALIZING..." + reInit);
		EventRec.log("APR", "INITIALIZING..." + reInit);
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_REGISTER + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_REQID + "=\""
				+ request++
				+ "\" />";
	}

	public String eventsAddFor(int module, long event) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_ADD_EVENTS + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID + "=\""
				+ module + "\" " + TAG_REQID + "=\""
						+ request++ + "\" " + TAG_EVENT
				+ "=\"" + event + "\" />";
	}

	public String eventsRemoveFor(int module, long event) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_REMOVE_EVENTS + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID + "=\""
				+ module + "\" " + TAG_REQID + "=\""
						+ request++ + "\" " + TAG_EVENT
				+ "=\"" + event + "\" />";
	}

	public String event(long eventMask) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_SEND_EVENT + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID
				+ "=\"0\" " + TAG_REQID + "=\"0\" " + TAG_EVENT
				+ "=\"" + eventMask + "\" />";
	}

	public String event(long eventMask, String data) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_SEND_EVENT + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID
				+ "=\"0\" " + TAG_REQID + "=\"0\" " + TAG_EVENT
				+ "=\"" + eventMask + "\" ><" + TAG_DATA + ">" + data + "</" + TAG_DATA + "></" + TAG_APR_MSG + ">";
	}

	public String request(int module, long event) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_SEND_REQUEST + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID + "=\""
				+ module + "\" " + TAG_REQID + "=\""
						+ request++ + "\" " + TAG_EVENT
				+ "=\"" + event + "\" />";
	}

	public String response(int module) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_PING_RESP + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID + "=\""
				+ module + "\" />";
	}

	public String request(int module, long event, String data) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_SEND_REQUEST + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID + "=\""
				+ module + "\" " + TAG_REQID + "=\""
						+ request++ + "\" " + TAG_EVENT + "=\"" + event
				+ "\"><" + TAG_DATA + ">" + data + "</" + TAG_DATA + "></" + TAG_APR_MSG + ">";
	}

	public String response(int module, long event, int reqid, String data) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_SEND_RESPONSE + "\" " + TAG_TXID + "=\""
				+ DriveLinQ_Module + "\" " + TAG_RXID + "=\""
				+ module + "\" " + TAG_REQID + "=\"" + reqid + "\" " + TAG_EVENT
				+ "=\"" + event + "\"><" + TAG_DATA + ">" + data + "</" + TAG_DATA + "></" + TAG_APR_MSG + ">";
	}

	private void setupAPR() {
		String Start = "APR CONFIG:\r\n";
		Start = Start + "\t\t" + "Heartbeat:" + iHeartbeatTimeout + "\r\n";

		send(eventsAddFor(MODULE_DRIVELINQ, -1L));
		eventDRIVELINQ(DRLQ_QUERY, "1");

		send(eventsAddFor(MODULE_PIO, -1));
		send(eventsAddFor(MODULE_PASS, -1));
		send(eventsAddFor(MODULE_CMI, -1));

		send(request(MODULE_PIO, PIO_GET_CONFIG));
		send(request(MODULE_PIO, PIO_RUNLINE));
		send(request(MODULE_PIO, PIO_METER));

		if (mParent.set.isEnabled(67108864L)) {
			send(eventsAddFor(MODULE_GPS, (GPS_FIX_QUAL | GPS_FIX_INFO)));
			Start = Start + "\t\t" + "TaxiLinQ GPS: Listen to FIX Quality and Info\r\n";
		} else {
			send(eventsAddFor(MODULE_GPS, GPS_FIX_QUAL));
			Start = Start + "\t\t" + "TaxiLinQ GPS: Listen to Quality Info\r\n";
		}

		send(eventsAddFor(MODULE_WCM, -1L));
		send(request(MODULE_WCM, WCM_CONFIG));

		send(eventsAddFor(MODULE_VERIFEYE, -1L));
		send(request(MODULE_VERIFEYE, VEYE_QUERY));

		EventRec.log("TaxiLinQ", Start);
		initialized = true;
		pktCurrentTx = null;
	}

	private void processACK(XmlPullParser parser) {
		processState("#88ff88");
		int messageType = Integer.parseInt(parser.getAttributeValue(namespace, TAG_TYPE));
		int sourceId = Integer.parseInt(parser.getAttributeValue(namespace, TAG_TXID));
		int rxId = Integer.parseInt(parser.getAttributeValue(namespace, TAG_RXID));
		int reqId = Integer.parseInt(parser.getAttributeValue(namespace, TAG_REQID));
		long eventMask = Long.parseLong(parser.getAttributeValue(namespace, TAG_EVENT));

		if(messageType == APR_MSG_TYPE_REGISTER) {
			Notify("TAXILINQ", 1006, messageType, 0, 0L, 3);
			setupAPR();
		}

		if(messageType == APR_MSG_TYPE_ADD_EVENTS) {
			if (rxId == MODULE_CMI) {
				send(request(MODULE_CMI, CMI_QUERY));
			} else if (rxId == MODULE_PASS) {
				send(request(MODULE_PASS, Passenger.QUERY));
				PassCommState = "#ffff88";
			} else if (rxId == MODULE_GPS) {
				send(request(MODULE_GPS, GPS_FIX_QUAL));
			}
		}
	}

	public void checkTaxiLinQModem() {
		beat = 1;
		checkInerface(APR.IFACE_MODEM);
		send(request(APR.MODULE_WCM, APR.WCM_PPP_RESTART, ""));
	}

	public void checkInerface(int iface) {
		// Network link only
		if(CommType == Peripherals.COMM_TYPE_NET) {
			send(request(APR.MODULE_WCM, APR.WCM_INTERFACE_INFO, "<INTERFACE_INFO Interface=\"" + iface + "\" />"));
		}
	}

	private void processPing(XmlPullParser parser) {
		processState("#88ff88");
		try {
			if (type == APR_MSG_TYPE_PING) {
				tmrPing = Integer.parseInt(parser.getAttributeValue(namespace, "PingTime"));
				if(tmrPing > 0)
					Ping(tmrPing * 2);
				send(response(source));
				if(beat == 0 && ModemEnabled == 1)
					checkInerface(IFACE_MODEM);
				++beat;
				if(beat > 5)
					beat = 0;
			}
		} catch (Exception e) {
			Log.e("DriveLinQ", e.getMessage());
		}
	}

	private void processState(String color) {
		if(!color.contains("#88ff88")) {
			PassCommState = color;
			VEyeCommState = color;
			VEyeCommType = 0;
		}
		if(!CommState.contains(color)) {
			CommState = color;
		}
	}

	public boolean process(String data) {
		data = data.replace("\u0002", "");
		data = data.replace("\u0003", "");

		return parse(data);
	}

	private boolean parse(String data) {
		boolean acked = false;
		try {
			acked = parse(new ByteArrayInputStream(data.getBytes()));
		} catch (XmlPullParserException e) {
			Rec.log("APR", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Rec.log("APR", e.getMessage());
			e.printStackTrace();
		}
		return acked;
	}

	private boolean parse(InputStream inputStream)
			throws XmlPullParserException, IOException {
		boolean acked = false;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(inputStream, null);
		int eventType = -1;
		boolean readDone = false;
		iVersion = 0;
		type = 0;
		this.source = 0;
		dest = 0;
		reqid = 0;
		event = 0L;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equalsIgnoreCase(TAG_APR_MSG)) {
					try {
						TaxiLinQCommVersion = iVersion = Integer.parseInt(parser.getAttributeValue(namespace, TAG_VER));
						type = Integer.parseInt(parser.getAttributeValue(namespace, TAG_TYPE));
						this.source = Integer.parseInt(parser.getAttributeValue(namespace, TAG_TXID));
						dest = Integer.parseInt(parser.getAttributeValue(namespace, TAG_RXID));
						reqid = Integer.parseInt(parser.getAttributeValue(namespace, TAG_REQID));
						event = Long.parseLong(parser.getAttributeValue(namespace, TAG_EVENT));
						if(this.source != MODULE_GPS && this.source > 0)
							EventRec.log("APR", String.format("VER:%d MODULE: %d...Type:%d...Event:0x%x", iVersion, this.source, type, event));
						if(this.source == MODULE_UPDATER)
							Log.d("TLDownload", String.format("VER:%d MODULE: %d...Type:%d...Event:0x%x", iVersion, this.source, type, event));
						else
							Log.d("APR", String.format("VER:%d MODULE: %d...Type:%d...Event:0x%x", iVersion, this.source, type, event));
						if(dest == APR.MODULE_DRIVELINQ && type == APR_MSG_TYPE_SEND_REQUEST) {
							Rec.log("APR", String.format("DRIVELINQ...Request:0x%x from %d", event, this.source));
							processDRIVELINQ(type, event, this.source, reqid, parser);
							readDone = true;
						}
					} catch (Exception e) {}
				} else if (name.equalsIgnoreCase(TAG_DATA)) {
					switch (this.source) {
					case MODULE_DRIVELINQ:
						Rec.log("APR", String.format("DRIVELINQ...0x%x", event)); 
						break;
					case MODULE_GPS:
						Rec.log("APR", String.format("GPS...0x%x", event)); 
						processGPS(type, event, parser); 
						readDone = true;
						break;
					case MODULE_CMI:
						EventRec.log("APR", String.format("CMI...0x%x", event)); 
						processCMI(type, event, parser); 
						readDone = true;
						break;
					case MODULE_PIO:
						EventRec.log("APR", String.format("PIO...0x%x", event)); 
						processPIO(type, event, parser); 
						readDone = true;
						break;
					case MODULE_POS:
						EventRec.log("APR", String.format("POS...0x%x", event)); 
						processPOS(type, event, parser); 
						readDone = true;
						break;
					case MODULE_PASS:
						EventRec.log("APR", String.format("Passenger...0x%x", event)); 
						processPassenger(type, event, parser); 
						readDone = true;
						break;
					case MODULE_UPDATER:
						EventRec.log("APR", String.format("UPDATER...0x%x", event)); 
						processUPDATER(type, event, parser);
						readDone = true;
						break;
					case MODULE_WCM:
						EventRec.log("APR", String.format("WCM...0x%x", event)); 
						processWCM(type, event, parser);
						readDone = true;
						break;
					case MODULE_VERIFEYE:
						EventRec.log("APR", String.format("VERIFEYE...0x%x", event)); 
						processVERIFEYE(type, event, parser); 
						readDone = true;
						break;
					}
				} else if (name.equalsIgnoreCase(TAG_ACKED)) {
					processACK(parser);
					acked = true;
				} else if (name.equalsIgnoreCase(TAG_PING)) {
					processPing(parser);
				}
				break;
			case XmlPullParser.TEXT:
				break;
			case XmlPullParser.END_TAG:
				String endingName = parser.getName();
				if (endingName.contentEquals(TAG_APR_MSG)) {
					// Message without a DATA block
					if(!readDone) {
						switch (this.source) {
						case MODULE_GPS:
							Rec.log("APR", String.format("GPS...0x%x", event)); 
							processGPS(type, event, parser); 
							break;
						case MODULE_CMI:
							Rec.log("APR", String.format("CMI...0x%x", event)); 
							processCMI(type, event, parser); 
							break;
						case MODULE_PIO:
							Rec.log("APR", String.format("PIO...0x%x", event)); 
							processPIO(type, event, parser); 
							break;
						case MODULE_POS:
							Rec.log("APR", String.format("POS...0x%x", event)); 
							processPOS(type, event, parser); 
							break;
						case MODULE_PASS:
							Rec.log("APR", String.format("Passenger...0x%x", event)); 
							processPassenger(type, event, parser); 
							break;
						}
					}
					eventType = XmlPullParser.END_DOCUMENT;
				}
				break;
			}
			if(eventType != XmlPullParser.END_DOCUMENT)
				eventType = parser.next();
		}
		lastReceived = SystemClock.uptimeMillis();
		return acked;
	}

	private String DriveLinQ_Query(String Source) {
		return "<DATA><MODULE_QUERY Action=\"" + Source + "\" Name=\"" + mParent.getPackageName() + "\" Version=\""
				+ mParent.set.getVersion() + "\" /></DATA>";
	}

	private String DriveLinQ_Config() {
		return "<DATA><DRLQ_CONFIG_INFO Company=\"" + mParent.set.getCompany() + "\" Fleet=\"" + mParent.set.getFleet()
				+ "\" Tag=\"" + mParent.set.getTag() + "\" VehicleId=\"" + mParent.set.getVehicleID()
				+ "\" SerialNumber=\"" + mParent.set.getSN() + "\" /></DATA>";
	}

	private String DriveLinQ_State() {
		return "<DATA><DRLQ_STATUS_INFO AppState=\"" + mParent.st.getStatus() + "\" HostConnected=\""
				+ mParent.st.isConnected() + "\" DriverId=\"" + mParent.st.getDriverID() + "\" /></DATA>";
	}

	private String DriveLinQ_TripEvent() {
		return "<DATA><DRLQ_TRIP_EVENT_INFO State=\""
				+ (mParent.st.fares.onJob() && (mParent.st.fares.currJob.Rate == -1) ? "1" : "0") + "\" /></DATA>";
	}

	private String DriveLinQ_TripEvent(String State) {
		return "<DATA><DRLQ_TRIP_EVENT_INFO State=\"" + State + "\" /></DATA>";
	}

	private String DriveLinQ_TripData() {
		return "<DATA><DRLQ_TRIP_DATA_INFO TripId=\"" + mParent.st.fares.getNumber()
				+ "\" HostTripId=\"" + mParent.st.fares.getJobNumber() + "\" FlatRate=\""
				+ (mParent.st.fares.currJob == null ? "" : mParent.st.fares.currJob.Amount) + "\" /></DATA>";
	}

	public void eventDRIVELINQ(long Event, String Data) {
		try {
			if (TaxiLinQCommVersion < VER_DRIVELINQ_SUPPORT) {
				return;
			}
			String eventMsg = "";
			String Info = eventMsg;
			String xml = HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
					+ APR_MSG_TYPE_SEND_EVENT + "\" " + TAG_EVENT + "=\"" + Event + "\" " + TAG_TXID + "=\""
					+ DriveLinQ_Module + "\" " + TAG_REQID + "=\"" + request++ + "\" >";
			String footer = "</" + TAG_APR_MSG + ">";
			if (((Event & DRLQ_QUERY) > 0)) {
				Info = DriveLinQ_Query(Data);
				eventMsg = xml + Info + footer;
			} else if (((Event & DRLQ_CONFIG) > 0)) {
				Info = DriveLinQ_Config();
				eventMsg = xml + Info + footer;
			} else if (((Event & DRLQ_STATUS) > 0)) {
				Info = DriveLinQ_State();
				eventMsg = xml + Info + footer;
			} else if (((Event & DRLQ_TRIP_EVENT) > 0)) {
				Info = DriveLinQ_TripEvent(Data);
				eventMsg = xml + Info + footer;
			} else if (((Event & DRLQ_TRIP_DATA) > 0)) {
				Info = DriveLinQ_TripData();
				eventMsg = xml + Info + footer;
			}
			if (eventMsg.length() > 0)
				send(eventMsg);
		} catch (Exception e) {
			mParent.Rec.log("DriveLinQ", "eventDRIVELINQ error:" + e.getMessage());
		}
	}

	private int processDRIVELINQ(int type, long event, int tx, int reqid, XmlPullParser parser) throws XmlPullParserException, IOException {
		int result		= -1;

		if (TaxiLinQCommVersion < VER_DRIVELINQ_SUPPORT)
			return result;

		if (((event & DRLQ_QUERY) > 0)) {
			send(response(event, tx, reqid, DriveLinQ_Query("2")));
		} else if (((event & DRLQ_CONFIG) > 0)) {
			send(response(event, tx, reqid, DriveLinQ_Config()));
		} else if (((event & DRLQ_STATUS) > 0)) {
			send(response(event, tx, reqid, DriveLinQ_State()));
		} else if (((event & DRLQ_TRIP_EVENT) > 0)) {
			send(response(event, tx, reqid, DriveLinQ_TripEvent()));
		} else if (((event & DRLQ_TRIP_DATA) > 0)) {
			send(response(event, tx, reqid, DriveLinQ_TripData()));
		} else if (((event & DRLQ_WEB_REQUEST) > 0) || ((event & DRLQ_FILE_PART_REQUEST) > 0)) {
			result = processWebRequest(type, event, tx, reqid, parser);
		} else if (((event & DRLQ_PAYMENT_RESPONSE) > 0)) {
			result = processPaymentResponse(type, event, tx, reqid, parser);
		}
		return result;
	}

	public String DriveLinQ_PaymentRecvInfo (
			String TransUuid, String TransTimeUtcEpoch, String Stored, int iDeliveryStage
			) {

		return "<PASS_PAYMENT_RECEIVED_INFO DeliveryStage=\"" + iDeliveryStage + "\" TransTimeUtcEpoch=\""
				+ TransTimeUtcEpoch + "\" Stored=\"" + Stored + "\" TransUuid=\"" + TransUuid + "\" />";
	}

	public String response(long event, int rxId, int reqId, String data) {
		return HEADER + "<" + TAG_APR_MSG + " " + TAG_VER + "=\"8\" " + TAG_TYPE + "=\""
				+ APR_MSG_TYPE_SEND_RESPONSE + "\" " + TAG_TXID + "=\"" + DriveLinQ_Module + "\" " + TAG_RXID + "=\""
				+ rxId + "\" " + TAG_REQID + "=\"" + reqId + "\" " + TAG_EVENT + "=\"" + event + "\" >"
				+ data + "</" + TAG_APR_MSG + ">";
	}

	private int processPaymentResponse(int type, long event, int tx, int reqid, XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = -1;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equalsIgnoreCase("PASS_PAY_RESP")) {
					String surcharges = "0";
					String convFee = "0";
					String TransTimeUtcEpoch = "0";
					String Stored = "0";
					String TransUuid = "";
					String DriverId = "";
					String NoTrip = "false";
					String JobGuid = "";
					try {
						parser.getAttributeValue(namespace, "ReferenceNo");
						TransTimeUtcEpoch = parser.getAttributeValue(namespace, "TransTimeUtcEpoch");
						Stored = parser.getAttributeValue(namespace, "Stored");
						TransUuid = parser.getAttributeValue(namespace, "TransUuid");
						DriverId = parser.getAttributeValue(namespace, "DriverId");
						NoTrip = parser.getAttributeValue(namespace, "NoTrip");
						JobGuid = parser.getAttributeValue(namespace, "JobGuid");
					} catch (Exception e) {
						Rec.log("APR", e.getMessage());
					}
					try {
						surcharges = parser.getAttributeValue(namespace, "Surcharges");
						convFee = parser.getAttributeValue(namespace, "ConvFee");
					} catch(Exception e) {
						Rec.log("APR", e.getMessage());
					}
					// Be sure we have SOME value
					if(surcharges == null) {
						try {
							surcharges = parser.getAttributeValue(namespace, "Surcharge");
						} catch(Exception e1) {
							Rec.log("APR", e1.getMessage());
						}
						convFee = "0";
					}
					try {
						mParent.passenger.processResponse(parser.getAttributeValue(namespace, "POSResp"), parser.getAttributeValue(namespace, "TransType"),
								parser.getAttributeValue(namespace, "TransSubType"), parser.getAttributeValue(namespace, "TransRecordId"),
								parser.getAttributeValue(namespace, "RespCode"), parser.getAttributeValue(namespace, "SeqNum"),
								parser.getAttributeValue(namespace, "AuthCode"), parser.getAttributeValue(namespace, "TransDate"),
								parser.getAttributeValue(namespace, "TransTime"), parser.getAttributeValue(namespace, "CardType"),
								parser.getAttributeValue(namespace, "AccountType"), parser.getAttributeValue(namespace, "CardNumber"),
								parser.getAttributeValue(namespace, "ExpiryDate"), parser.getAttributeValue(namespace, "Total"),
								parser.getAttributeValue(namespace, "Fare"), parser.getAttributeValue(namespace, "Extras"),
								parser.getAttributeValue(namespace, "Tax"), parser.getAttributeValue(namespace, "Tolls"),
								surcharges, parser.getAttributeValue(namespace, "Tip"),
								convFee, parser.getAttributeValue(namespace, "Discount"),
								parser.getAttributeValue(namespace, "DeclinedReason"), parser.getAttributeValue(namespace, "TripId"),
								Stored, TransTimeUtcEpoch, DriverId, NoTrip, JobGuid);
						send(response(Passenger.PASS_PAYMENT_RECEIVED, source, reqid, "<DATA>"
								+ DriveLinQ_PaymentRecvInfo(TransUuid, TransTimeUtcEpoch, Stored, PASS_PAYMENT_RECEIVED_DEL_STAGE_DL)
								+ "</DATA>"));
					} catch (Exception e) {
						Rec.log("APR", e.getMessage());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String endingName = parser.getName();
				if (endingName.contentEquals("DATA")) {
					return eventType;
				}
				break;
			}
		}
		return eventType;		
	}	

	private int processWebRequest(int type, long event, int tx, int reqid, XmlPullParser parser) throws XmlPullParserException,
	IOException {
		int eventType = -1;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equalsIgnoreCase("DRLQ_WEB_REQUEST_INFO")) {
					try {
						webRequest request = new webRequest();

						request.Id = Integer.parseInt(parser.getAttributeValue(namespace, "RequestId"));
						request.Type = Integer.parseInt(parser.getAttributeValue(namespace, "RequestType"));
						request.HostUrl = parser.getAttributeValue(namespace, "HostUrl");
						request.ExtraHeaders = parser.getAttributeValue(namespace, "ExtraHeaders");
						request.AuthType = Integer.parseInt(parser.getAttributeValue(namespace, "AuthType"));
						request.AuthUser = parser.getAttributeValue(namespace, "AuthUser");
						request.AuthPass = parser.getAttributeValue(namespace, "AuthPass");
						request.ContentLength = Integer.parseInt(parser.getAttributeValue(namespace, "ContentLength"));
						request.Content = parser.getAttributeValue(namespace, "Content");

						Rec.log("APR", "DRLQ_WEB_REQUEST_INFO:" + request.HostUrl);
						mParent.processAPRWebRequest((int) event, tx, reqid, request);
					} catch (Exception e) {
						Rec.log("APR", "DRIVELINQ Parsing Error:" + e.getMessage());
					}
				} else if (name.equalsIgnoreCase("DRLQ_FILE_PART_REQUEST_INFO")) {
					try {
						int RequestId = Integer.parseInt(parser.getAttributeValue(namespace, "RequestId"));
						int Offset = Integer.parseInt(parser.getAttributeValue(namespace, "Offset"));
						int Length = Integer.parseInt(parser.getAttributeValue(namespace, "Length"));
						
						String partialPath = mParent.getFilesDir().getAbsolutePath() + "/taxilinqs/" + String.valueOf(RequestId);
						Rec.log("APR", "Local File:" + partialPath + " --- RequestID:" + RequestId + " " + Offset + " - " + Length);
						
						postFile(tx, event, reqid, RequestId, Offset, Length, partialPath);
					} catch (Exception e) {
						Rec.log("APR", "DRIVELINQ Parsing Error:" + e.getMessage());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String endingName = parser.getName();
				if (endingName.contentEquals("DATA")) {
					return eventType;
				}
				break;
			}
		}
		return eventType;
	}

	private int processUPDATER(int type, long event, XmlPullParser parser) throws XmlPullParserException,
			IOException {
		int eventType = -1;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				parser.getName();
				break;
			case XmlPullParser.END_TAG:
				String endingName = parser.getName();
				if (endingName.contentEquals("DATA")) {
					return eventType;
				}
				break;
			}
		}
		return eventType;
	}

	private int processPIO(int type, long event, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = -1;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equalsIgnoreCase(TAG_RUN_WARN)) {
					Time = Integer.parseInt(parser.getAttributeValue(namespace, "Time"));
					pio.process(type, event, Time);
				} else if (name.equalsIgnoreCase(TAG_PIO)) {
					try {
						pio.VehicleID = parser.getAttributeValue(namespace, "VehId");
						pio.AppVersion = parser.getAttributeValue(namespace, "BuildInfo");
						pio.RunTimer = Integer.parseInt(parser.getAttributeValue(namespace, "RunTimer"));
						pio.RunTimerWarn = Integer.parseInt(parser.getAttributeValue(namespace, "RunTimerWarn"));
						pio.process(type, event, 0);
					} catch (Exception e) {
						Rec.log("APR", "PIO Parsing Error:" + e.getMessage());
					}
				} else if (name.equalsIgnoreCase(TAG_IO)) {
					value = Integer.parseInt(parser.getAttributeValue(namespace, TAG_VALUE));
					pio.process(type, event, value);
				}
				break;
			case XmlPullParser.END_TAG:
				String endingName = parser.getName();
				if (endingName.contentEquals(TAG_DATA)) {
					return eventType;
				}
				break;
			}
		}
		return eventType;
	}

	private int processGPS(int type, long event, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = -1;
		parseLoop:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equalsIgnoreCase("Position")) {
					mParent.TaxiLinQGPS.position.Lat = Double.parseDouble(parser.getAttributeValue(namespace, "Lat")); 
					mParent.TaxiLinQGPS.position.Lng = Double.parseDouble(parser.getAttributeValue(namespace, "Lng")); 
					mParent.TaxiLinQGPS.position.Alt = Double.parseDouble(parser.getAttributeValue(namespace, "Alt")); 
				} else if (name.equalsIgnoreCase("Movement")) {
					mParent.TaxiLinQGPS.movement.Speed = (float) Double.parseDouble(parser.getAttributeValue(namespace, "Speed")); 
					mParent.TaxiLinQGPS.movement.Bearing = (float) Double.parseDouble(parser.getAttributeValue(namespace, "Bearing")); 
				} else if (name.equalsIgnoreCase("Status")) {
					mParent.TaxiLinQGPS.status.Qual = Integer.parseInt(parser.getAttributeValue(namespace, "Qual")); 
					mParent.TaxiLinQGPS.status.Sats = Integer.parseInt(parser.getAttributeValue(namespace, "Sats")); 
				} else if (name.equalsIgnoreCase("UTC_Time")) {
					mParent.TaxiLinQGPS.time.Year = Integer.parseInt(parser.getAttributeValue(namespace, "Year")); 
					mParent.TaxiLinQGPS.time.Month = Integer.parseInt(parser.getAttributeValue(namespace, "Month")); 
					mParent.TaxiLinQGPS.time.Day = Integer.parseInt(parser.getAttributeValue(namespace, "Day")); 
					mParent.TaxiLinQGPS.time.Hour = Integer.parseInt(parser.getAttributeValue(namespace, "Hour")); 
					mParent.TaxiLinQGPS.time.Minute = Integer.parseInt(parser.getAttributeValue(namespace, "Minute")); 
					mParent.TaxiLinQGPS.time.Second = Integer.parseInt(parser.getAttributeValue(namespace, "Second")); 
				} else if (name.equalsIgnoreCase("FIX_QUAL")) {
					value = Integer.parseInt(parser.getAttributeValue(namespace, "Qual"));
					if (mParent.TaxiLinQGPS.status.Qual == 0 && value != 0) {
						mParent.com_2.sendSystemEvent(65541L);
					} else if(value == 0) {
						mParent.com_2.sendSystemEvent(65542L);						
					}
					
					mParent.TaxiLinQGPS.status.Qual = value;
				} 
				break;
			case XmlPullParser.END_TAG:
				String endingName = parser.getName();
				if (endingName.contentEquals(TAG_DATA)) {
					break parseLoop;
				}
				break;
			}
		}
		if(event == GPS_FIX_INFO) {
			mParent.TaxiLinQGPS.TimeStamp.setToNow();
			Notify("TAXILINQ", 1006, type, MODULE_GPS, GPS_FIX_INFO, 0);
		}
		return eventType;
	}

	private int processCMI(int type, long event, XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = -1, driverstate, connected;
		boolean rc;
		String name, endingName;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if ((event & CMI_QUERY) > 0) {
					if (name.equalsIgnoreCase("MODULE_QUERY")) {
						if (Integer.parseInt(parser.getAttributeValue(	namespace, "Action")) != ACTION_END) {
							send(request(MODULE_CMI, CMI_CONFIG));
						}
					}
				} else if ((event & CMI_CONFIG) > 0) {
					if (name.equalsIgnoreCase(TAG_METER)) {
						try {
							int Id = Integer.parseInt(parser.getAttributeValue(namespace, "Id"));
							String meterName = parser.getAttributeValue(	namespace, "Name");
							int meterChan = Integer.parseInt(parser.getAttributeValue(namespace, "Chan"));
							int portnum = Integer.parseInt(parser.getAttributeValue(namespace, "Port"));
							if (CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
								configPeripherals("Meter", Id, Device, Port, meterChan);
								if (meterChan == Channel && Id != 0) {
									checkPeripherals("Meter");
								}
							} else {
								configPeripherals("Meter", Id, Device,
										Port, portnum);
								if (portnum == PortId && Id != 0) {
									checkPeripherals("Meter");
								}
							}
							boolean rc2 = Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_CONFIG, Id);
							EventRec.log("CMI", "CMI_CONFIG Meter Type:" + Id + " "
									+ meterName + " Notified:" + rc2);
							
							send(request(MODULE_CMI, CMI_METER_STATUS));
							send(request(MODULE_CMI, CMI_METER_STATE));
							int status = mParent.st.getStatus();
							switch (status) {
							case Constants.STATUS_IDLE:
								driverstate = DRIVER_STATE_LOGGED_OFF;
								break;
							case Constants.STATUS_LOGGED_IN:
								driverstate = DRIVER_STATE_LOGGED_ON;
								break;
							case Constants.STATUS_BOOKED_IN:
								driverstate = DRIVER_STATE_BOOKED_IN;
								break;
							case Constants.STATUS_ENROUTE:
								driverstate = DRIVER_STATE_JOB_STARTED;
								if(mParent.st.fares.getOnScene())
									driverstate = DRIVER_STATE_ARRIVED_PICK_UP;
								break;
							case Constants.STATUS_HIRED:
								driverstate = DRIVER_STATE_PASSENGER_ON_BOARD;
								break;
							default:
								driverstate = DRIVER_STATE_CHANGE_FAILED;
								break;
							}
							if(driverstate != DRIVER_STATE_CHANGE_FAILED) {
								send(request(MODULE_CMI, CMI_METER_DRIVER_STATE, String.format("<DRIVER_STATE State=\"%d\" />", driverstate)));
							}
						} catch (Exception e1) {
							Rec.log("APR", "CMI Parsing Error:" + e1.getMessage());
						}
					} else if (name.equalsIgnoreCase(TAG_PRINTER)) {
						int Id = 0;
						String printerName = "";
						try {
							Id = Integer.parseInt(parser.getAttributeValue(namespace, "Id"));
							printerName = parser.getAttributeValue(namespace, "Name");
							int chan = Integer.parseInt(parser.getAttributeValue(namespace, "Chan"));
							long portnum2 = Long.parseLong(parser.getAttributeValue(namespace, "Port"));
							if(CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
								configPeripherals("Printer", Id, Device, Port, chan);
								if (chan == Channel && Id != 0) {
									checkPeripherals("Printer");
								}
							} else {
								configPeripherals("Printer", Id, Device, Port, portnum2);
								if (portnum2 == PortId && Id != 0) {
									checkPeripherals("Printer");
								}
							}
						} catch (Exception e2) {
							Rec.log("APR", "CMI Parsing Error:" + e2.getMessage());
						}
						boolean rc2 = Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_CONFIG, mParent.p.MeterType);
						EventRec.log("CMI", "CMI_CONFIG Printer Type:" + Id + " "
								+ printerName + " Notified:" + rc2);
					} else if (name.equalsIgnoreCase("Swipe")) {
						try {
							SwipeCommType = Integer.parseInt(parser.getAttributeValue(namespace, "Id"));
							SwipeName = parser.getAttributeValue(namespace, "Name");
							if(SwipeCommType > 0) {
								SwipeCommState = "#ffff88";
								send(request(MODULE_CMI, CMI_SWIPE_STATUS));
							}
						} catch (Exception e2) {
							Rec.log("APR", "CMI Parsing Error:" + e2.getMessage());
						}
						boolean rc2 = Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_SWIPE, 1);
						EventRec.log("CMI", "CMI_CONFIG Swipe Type:" + SwipeCommType + " " + SwipeName + " Notified:" + rc2);
					}
				} else if ((event & CMI_METER_STATUS) > 0) {
					try {
						connected = Integer.parseInt(parser.getAttributeValue(namespace, "Connected"));
						if ((connected & 0x80) > 0) {
							connected = (connected ^ 0x80);
						}
						if (connected == 1) {
							send(request(MODULE_CMI, CMI_METER_STATE));
							rc = Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_METER_STATUS, 3);
						} else {
							rc = Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_METER_STATUS, 1);
						}
						EventRec.log("CMI", "METER Connected:" + connected + " Notified:" + rc);
					} catch (Exception e3) {
						Rec.log("APR", "CMI Parsing Error:" + e3.getMessage());
					}
				} else if ((event & CMI_METER_STATE) > 0) {
					try {
						int meterState = Integer.parseInt(parser.getAttributeValue(namespace, "State"));
						boolean rc2 = Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_METER_STATE, meterState);
						EventRec.log("CMI", "METER State:" + meterState + " Notified:" + rc2);
					} catch (Exception e4) {
						Rec.log("APR", "CMI Parsing Error:" + e4.getMessage());
					}
				} else if ((event & CMI_METER_STATS) > 0) {
					try {
						String fares = parser.getAttributeValue(namespace, "Fares");
						String tax = parser.getAttributeValue(namespace, "Tax");
						String trips = parser.getAttributeValue(namespace, "Trips");
						String extras = parser.getAttributeValue(namespace, "Extras");
						String paidDist = parser.getAttributeValue(namespace, "PaidDist");
						String dist = parser.getAttributeValue(namespace, "Dist");
						mParent.p.meterStatsResponse(fares, tax, trips, extras, paidDist, dist);
						boolean rc2 = Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_METER_STATS, 0);
						EventRec.log("CMI", "CMI_METER_STATS Notified:" + rc2);
					} catch (Exception e5) {
						Rec.log("APR", "CMI Parsing Error:" + e5.getMessage());
					}
				} else if (((event & CMI_METER_BUTTON_ON) > 0) || ((event & CMI_METER_BUTTON_OFF) > 0)) {
					try {
						if (name.equalsIgnoreCase("METER_BUTTON")) {
							int button = Integer.parseInt(parser.getAttributeValue(namespace, "Button"));
							String buttonName = parser.getAttributeValue(	namespace, "Name");
							boolean rc2 = Notify("TAXILINQ", 1006, type, MODULE_CMI, event, button);
							EventRec.log("CMI", "METER_BUTTON:" +"[" + button + "] " + buttonName + " Notified:" + rc2);
						}
					} catch (Exception e6) {
						Rec.log("APR", "CMI Parsing Error:" + e6.getMessage());
					}
				} else if ((event & CMI_METER_SET_EXTRAS) > 0) {
					try {
						if (name.equalsIgnoreCase("CMI_METER_EXTRAS")) {
							int extras = Integer.parseInt(parser.getAttributeValue(namespace, "Extras"));
							EventRec.log("CMI", "METER SET Extras Response:" + extras);
							if (extras == -1) {
								mParent.set.Tone(93);
							} else {
								mParent.set.Tone(25);
							}
							// **********************************************************************************************
							// Update Fares
							// **********************************************************************************************
							mParent.p.meterFareRequest();
						}
					} catch (Exception e7) {
						Rec.log("APR", "CMI Parsing Error:" + e7.getMessage());
					}
				} else if (((event & CMI_METER_TRIP_DETAILS) > 0) || ((event & CMI_METER_FARE_INC) > 0)) {
					if (name.equalsIgnoreCase("TRIP_DETAILS")) {
						EventRec.log("CMI", "CMI_METER_TRIP_DETAILS");
						String multiRate = parser.getAttributeValue(namespace, "MultiRate");
						String rate1 = parser.getAttributeValue(namespace, "Rate1");
						String fare1 = parser.getAttributeValue(namespace, "Fare1");
						String dist1 = parser.getAttributeValue(namespace, "Dist1");
						String rate2 = parser.getAttributeValue(namespace, "Rate2");
						String fare2 = parser.getAttributeValue(namespace, "Fare2");
						String dist2 = parser.getAttributeValue(namespace, "Dist2");
						String extras = parser.getAttributeValue(namespace, "Extras");
						String surcharges = parser.getAttributeValue(namespace, "Surcharges");
						String tax = parser.getAttributeValue(namespace, "Tax");
						mParent.p.meterFareResponse(multiRate, rate1, fare1, dist1, rate2, fare2, dist2, extras, surcharges, tax);
						Notify("TAXILINQ", 1006, type, MODULE_CMI, event, 0);
					}
				} else if ((event & CMI_METER_INFO) > 0) {
					try {
						MeterVersion = parser.getAttributeValue(namespace,"Version");
						mParent.st.MDTInfo.MeterVer = MeterVersion;
						MeterSN = parser.getAttributeValue(namespace,"SerialNumber");
						EventRec.log("CMI", "CMI_METER_INFO  Ver:"
								+ MeterVersion + ", S/N:" + MeterSN);
						Rec.log("APR", "METER Ver:" + MeterVersion
								+ ", S/N:" + MeterSN);
						Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_METER_INFO, 3);
					} catch (Exception e8) {
						Rec.log("APR", "CMI Parsing Error:" + e8.getMessage());
					}
				} else if ((event & CMI_PRINTER_INFO) > 0) {
					try {
						int width = Integer.parseInt(parser.getAttributeValue(namespace, "Width"));
						EventRec.log("CMI", "CMI_PRINTER_INFO  Width:" + width);
						Rec.log("APR", "PRINTER Width:" + width);
						Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_PRINTER_INFO, width);
					} catch (Exception e9) {
						Rec.log("APR", "CMI Parsing Error:" + e9.getMessage());
					}
				} else if ((event & CMI_PRINTER_STATUS) > 0) {
					try {
						boolean report = false;
						connected = Integer.parseInt(parser.getAttributeValue(namespace, "Connected"));
						if((connected & 0x80) > 0) {
							connected = (connected ^ 0x80);
							report = true;
						}
						int hasPaper = Integer.parseInt(parser.getAttributeValue(namespace, "HasPaper"));
						if((hasPaper & 0x80) > 0) {
							hasPaper = (hasPaper ^ 0x80);
							report = true;
						}
						int printing = Integer.parseInt(parser.getAttributeValue(namespace, "Printing"));
						if((printing & 0x80) > 0) {
							printing = (printing ^ 0x80);
							report = true;
						}

						EventRec.log("CMI", "PRINTER " + (report ? "REPORT" : "") + " Connected:" + connected + " Has Paper:" + hasPaper + " Printing:" + printing);
						if (connected  == 1) {
							Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_PRINTER_STATUS, 3);
						} else {
							Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_PRINTER_STATUS, 1);
						}
					} catch (Exception e9) {
						Rec.log("APR", "CMI Parsing Error:" + e9.getMessage());
					}
				} else if ((event & CMI_PRINT) > 0) {
					try {
						if (name.equalsIgnoreCase("PRINT_DONE")) {
							int err = Integer.parseInt(parser.getAttributeValue(namespace, "FailReason"));
							EventRec.log("CMI", "PRINT_DONE Reason:" + err);
							Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_PRINT, err);
						}
					} catch (Exception e9) {
						Rec.log("APR", "CMI_PRINT Parsing Error:" + e9.getMessage());
					}
				} else if ((event & CMI_SWIPE_STATUS) > 0) {
					try {
						if (name.equalsIgnoreCase("CMI_SWIPE_STATUS_INFO")) {
							connected = Integer.parseInt(parser.getAttributeValue(namespace, "Connected"));
							EventRec.log("CMI", "CMI_SWIPE_STATUS_INFO Connected:" + connected);
							if (connected  == 1) {
								SwipeCommState = "#88ff88";
							} else {
								SwipeCommState = "#ffff88";
							}
							Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_SWIPE_STATUS, connected);
						}
					} catch (Exception e9) {
						Rec.log("APR", "CMI_PRINT Parsing Error:" + e9.getMessage());
					}
				} else if ((event & CMI_SWIPE) > 0) {
					try {
						if (name.equalsIgnoreCase("CMI_SWIPE_DATA")) {
							initSwipeData();
							String temp = "CMI_SWIPE_DATA ";
							for(int i = 0; i < parser.getAttributeCount(); i++) {
								String Value = parser.getAttributeValue(i);
								// Card track data is not written to the log
								boolean trackData = parser.getAttributeName(i).equalsIgnoreCase("Track1")
										|| parser.getAttributeName(i).equalsIgnoreCase("Track2");
								temp += " " + parser.getAttributeName(i) + ":" + (trackData ? "****" : Value) + " | ";
								if(parser.getAttributeName(i).equalsIgnoreCase("Source"))
									SwipeData.Source = Integer.parseInt(Value);
								if(parser.getAttributeName(i).equalsIgnoreCase("Type"))
									SwipeData.Type = Integer.parseInt(Value);
								if(parser.getAttributeName(i).equalsIgnoreCase("EncryptKey"))
									SwipeData.EncryptKey = Integer.parseInt(Value);
								if(parser.getAttributeName(i).equalsIgnoreCase("Track1Status"))
									SwipeData.Track1Status = Integer.parseInt(Value);
 								if(parser.getAttributeName(i).equalsIgnoreCase("Track1"))
									SwipeData.Track1 = Value;
								if(parser.getAttributeName(i).equalsIgnoreCase("Track2Status"))
									SwipeData.Track2Status = Integer.parseInt(Value);
 								if(parser.getAttributeName(i).equalsIgnoreCase("Track2"))
									SwipeData.Track2 = Value;
							}
							connected = SwipeData.Track2Status;
							EventRec.log("CMI", temp);
							if(SwipeData.EncryptKey == 1) {
								TwofishCbc A = new TwofishCbc(mParent.set.getDefaultKey());
								SwipeData.Track1 = A.DecryptHexStringToSring(SwipeData.Track1);
								SwipeData.Track2 = A.DecryptHexStringToSring(SwipeData.Track2);
							}
							mParent.p.setSwipe(SwipeData);
							Notify("TAXILINQ", 1006, type, MODULE_CMI, CMI_SWIPE, connected);
						}
					} catch (Exception e9) {
						Rec.log("APR", "CMI_SWIPE_DATA Parsing Err:" + e9.getMessage());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				endingName = parser.getName();
				if (endingName.contentEquals(TAG_DATA)) {
					return eventType;
				}
				break;
			}
		}
		return eventType;
	}

	private void initSwipeData() {
		SwipeData.Source = 0;
		SwipeData.Type = 0;
		SwipeData.EncryptKey = 0;
		SwipeData.Track1Status = 0;
		SwipeData.Track1 = "";
		SwipeData.Track2Status = 0;
		SwipeData.Track2 = "";
	}
	
	private int processPOS(int type, long event, XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = -1, devChan, Id;
		String name, endingName, devPort;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (((event & POS_CONFIG) > 0) && name.equalsIgnoreCase(TAG_POS)) {
					Id = Integer.parseInt(parser.getAttributeValue(namespace, "DevId"));
					mParent.passenger.name = parser.getAttributeValue(namespace, "DevName");
					devChan = Integer.parseInt(parser.getAttributeValue(namespace, "DevChan"));
					devPort = parser.getAttributeValue(namespace, "DevPort");
					int portnum = Integer.parseInt(devPort);
					if (CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
						configPeripherals("POS", Id, Device,
								Port, devChan);
						if (devChan == Channel) {
							send(eventsAddFor(MODULE_PASS,-1L));
							if(mParent.set.isEnabled4(32768L) && APRTaxiLinQCommVersion() >= VER_PAYMENT_REPORT_WITH_ACK && Id == Peripherals.POS_TYPE_ING_ECR)
								send(eventsRemoveFor(MODULE_PASS, Passenger.PASS_PAYMENT_RESPONSE));
							send(request(MODULE_PASS, Passenger.CONFIG, "<PASS_CONFIG VehId=\"" + mParent.set.getVehicleID() + "\" />"));
						}
					} else {
						configPeripherals("POS", Id, Device,
								Port, portnum);
						if (portnum == PortId) {
							send(eventsAddFor(MODULE_PASS,-1L));
							Rec.log("APR", "TaxiLinQ APR:" + APRTaxiLinQCommVersion() + " POSType:" + Id);
							if(mParent.set.isEnabled4(32768L) && APRTaxiLinQCommVersion() >= VER_PAYMENT_REPORT_WITH_ACK && Id == Peripherals.POS_TYPE_ING_ECR)
								send(eventsRemoveFor(MODULE_PASS, Passenger.PASS_PAYMENT_RESPONSE));
							send(request(MODULE_PASS, Passenger.CONFIG, "<PASS_CONFIG VehId=\"" + mParent.set.getVehicleID() + "\" />"));
						}
					}
					Notify("TAXILINQ", 1006, type, MODULE_POS, POS_CONFIG, Id);
				}
				break;
			case XmlPullParser.END_TAG:
				endingName = parser.getName();
				if (endingName.contentEquals(TAG_DATA)) {
					return eventType;
				}
				break;
			}
		}
		return eventType;
	}

	public int processPassenger(int type, long event, XmlPullParser parser)
	        throws XmlPullParserException, IOException {
		int eventType = -1, devChan, Id;
		String name, endingName, devPort;
		if ((event & Passenger.DEVICE_DISCONNECTED) > 0) {
			mParent.passenger.setStatus("0", "0", 0);
			PassCommState = "#ffff88";
			Notify("TAXILINQ", 1006, type, MODULE_PASS, Passenger.DEVICE_DISCONNECTED, 1);
			return -1;
		}
		if ((event & Passenger.DEVICE_CONNECTED) > 0) {
			mParent.passenger.setStatus("1", "0", 0);
			PassCommState = "#88ff88";
			Notify("TAXILINQ", 1006, type, MODULE_PASS, Passenger.DEVICE_CONNECTED, 3);
			send(request(MODULE_PASS, Passenger.CONFIG, mParent.passenger.config(mParent.set.getVehicleID())));
			send(request(MODULE_PASS, Passenger.PASS_DRIVER_INFO, mParent.passenger.login(String.valueOf(mParent.st.getDriverID()))));
			return -1;
		}
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if ((event & Passenger.QUERY) > 0) {
						if (name.equalsIgnoreCase("MODULE_QUERY")) {
							if (Integer.parseInt(parser.getAttributeValue(namespace, "Action")) != ACTION_END) {
								send(request(MODULE_PASS, Passenger.CONFIG, mParent.passenger.config(mParent.set.getVehicleID())));
								send(request(MODULE_PASS, Passenger.PASS_DRIVER_INFO, mParent.passenger.login(
										String.valueOf(mParent.st.getDriverID()))));
							}
						}
					} else if ((event & Passenger.CONFIG) > 0) {
						if (name.equalsIgnoreCase("PASS_CONFIG")) {
							Id = Integer.parseInt(parser.getAttributeValue(namespace, "DevId"));
							mParent.passenger.type = Id;
							String devName = parser.getAttributeValue(namespace, "DevName");
							mParent.passenger.name = devName;
							devChan = Integer.parseInt(parser.getAttributeValue(namespace, "DevChan"));
							devPort = parser.getAttributeValue(namespace, "DevPort");
							int portnum = Integer.parseInt(devPort);
							send(request(MODULE_PASS, Passenger.CURRENT_SCREEN));
							mParent.passenger.config(Id, devName, Device, Port, devChan, portnum);
							if (CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
								configPeripherals("POS", Id, Device,
										Port, devChan);
							} else {
								configPeripherals("POS", Id, Device,
										Port, portnum);
							}
							Rec.log("APR", "TaxiLinQ APR:" + APRTaxiLinQCommVersion() + " POSType:" + Id);
							if(mParent.set.isEnabled4(32768L) && APRTaxiLinQCommVersion() >= VER_PAYMENT_REPORT_WITH_ACK && Id == Peripherals.POS_TYPE_ING_ECR)
								send(eventsRemoveFor(MODULE_PASS, Passenger.PASS_PAYMENT_RESPONSE));
							send(request(MODULE_PASS, Passenger.PASS_DEVICE_INFORMATION));
							Notify("TAXILINQ", 1006, type, MODULE_POS, POS_CONFIG, Id);
						}
					} else if ((event & Passenger.PASS_DEVICE_INFORMATION) > 0) {
						if (name.equalsIgnoreCase("PASS_DEVICE_INFO")) {
							mParent.passenger.deviceInfo.SerialNumber = parser.getAttributeValue(namespace, "SerialNumber");
							mParent.passenger.deviceInfo.OsVer = parser.getAttributeValue(namespace, "OsVer");
							mParent.passenger.deviceInfo.AppVer = parser.getAttributeValue(namespace, "AppVer");
							mParent.passenger.deviceInfo.FormVer = parser.getAttributeValue(namespace, "FormVer");
							mParent.passenger.deviceInfo.DeviceType = parser.getAttributeValue(namespace, "DeviceType");
							Notify("TAXILINQ", 1006, type, MODULE_PASS, Passenger.PASS_DEVICE_INFORMATION, 0);
						}
					} else if ((event & Passenger.PASS_SETUP) > 0) {
						if (name.equalsIgnoreCase("PASS_SETUP")) {
							try {
								mParent.passenger.setup(parser.getAttributeValue(namespace, "Token"), parser.getAttributeValue(namespace, "Merchant"),
										parser.getAttributeValue(namespace, "ECR"), parser.getAttributeValue(namespace, "Timeout"), parser.getAttributeValue(namespace, "HostName"),
										parser.getAttributeValue(namespace, "HostPort"));
							} catch (Exception e) {
								Rec.log("APR", "Status Parsing Err:" + e.getMessage());
							}
						}
					} else if ((event & Passenger.CURRENT_SCREEN) > 0) {
						if (name.equalsIgnoreCase("STATUS")) {
							try {
								Id = Integer.parseInt(parser.getAttributeValue(namespace, "Status"));
							} catch (Exception e) {
								Rec.log("APR", "Status Parsing Err:" + e.getMessage());
								Id = 0;
							}
							try {
								String Connected = parser.getAttributeValue(namespace, "Connected");
								if (Connected == null) {
									Connected = parser.getAttributeValue(namespace, "connected");
								}
								String Screen = parser.getAttributeValue(namespace, "Screen");
								if (Screen == null) {
									Screen = parser.getAttributeValue(namespace, "screen");
								}
								mParent.passenger.setStatus(Connected, Screen, Id);
								if (mParent.passenger.state == 0) {
									PassCommState = "#ffff88";
								} else {
									PassCommState = "#88ff88";
								}
							} catch (Exception e) {
								Rec.log("APR", e.getMessage());
							}
							mParent.st.setFlag(Status.REASON_POS, mParent.passenger.state);
						}
					} else if ((event & Passenger.SWIPE) > 0) {
						if (name.equalsIgnoreCase("SWIPE")) {
							try {
								initSwipeData();
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									String Value = parser.getAttributeValue(i);
									if (parser.getAttributeName(i).equalsIgnoreCase("SwipeOrigin"))
										SwipeData.Type = Integer.parseInt(Value);
									if (parser.getAttributeName(i).equalsIgnoreCase("Track2Encrypted"))
										SwipeData.EncryptKey = Integer.parseInt(Value);
									if (parser.getAttributeName(i).equalsIgnoreCase("Track2")) {
										SwipeData.Track2 = Value;
										SwipeData.Track2Status = 1;
									}
								}
								if (SwipeData.EncryptKey == 1) {
									SwipeData.Track2 = new TwofishCbc(mParent.set.getDefaultKey())
											.DecryptHexStringToSring(SwipeData.Track2);
								}
								mParent.p.setSwipe(SwipeData);
								
								String Fare = getAttributeFallback(parser, "Fare");
								String Tolls = getAttributeFallback(parser, "Tolls");
								String Extras = getAttributeFallback(parser, "Extras");
								String Tax = getAttributeFallback(parser, "Tax");
								String Others = getAttributeFallback(parser, "Others");
								String Surcharges = getAttributeFallback(parser, "Surcharges");
								String Discount = getAttributeFallback(parser, "Discount");
								String Tip = getAttributeFallback(parser, "Tip");
								String Origin = getAttributeFallback(parser, "SwipeOrigin");
								String Encrytped = getAttributeFallback(parser, "Track2Encrypted");
								String Track2 = getAttributeFallback(parser, "Track2");
								String ConvFee = getAttributeFallback(parser, "ConvFee");

								if(APRTaxiLinQCommVersion() < VER_TAXILINQ_PAYMENT_TAX_SPLIT) {
									Tax = getAttributeFallback(parser, "Others");
									ConvFee = getAttributeFallback(parser, "Surcharges");
									Others = "";
									Surcharges = "";
								}
								
								mParent.passenger.processSwipe( Fare, Tolls, Extras, Tax, Others,
										Surcharges, Discount, Tip, Origin, Encrytped, Track2, ConvFee );
							} catch (Exception e) {
								// Retry with the raw attribute values
								try {
									String Tax = parser.getAttributeValue(namespace, "Tax");
									String Others = parser.getAttributeValue(namespace, "Others");
									String Surcharges = parser.getAttributeValue(namespace, "Surcharges");
									String ConvFee = parser.getAttributeValue(namespace, "ConvFee");
									if(APRTaxiLinQCommVersion() < VER_TAXILINQ_PAYMENT_TAX_SPLIT) {
										Tax = parser.getAttributeValue(namespace, "Others");
										ConvFee = parser.getAttributeValue(namespace, "Surcharges");
										Others = "";
										Surcharges = "";
									}
									mParent.passenger.processSwipe(parser.getAttributeValue(namespace, "Fare"),
											parser.getAttributeValue(namespace, "Tolls"),
											parser.getAttributeValue(namespace, "Extras"), Tax, Others,
											Surcharges, parser.getAttributeValue(namespace, "Discount"),
											parser.getAttributeValue(namespace, "Tip"),
											parser.getAttributeValue(namespace, "SwipeOrigin"),
											parser.getAttributeValue(namespace, "Track2Encrypted"),
											parser.getAttributeValue(namespace, "Track2"), ConvFee);
								} catch (Exception e2) {
									Rec.log("APR", e2.getMessage());
								}
							}
						}
					} else if ((event & Passenger.PASS_PAYMENT_RESPONSE) > 0) {
						if (name.equalsIgnoreCase("PASS_PAY_RESP")) {
							String surcharges = "0";
							String ConvFee = "0";
							try {
								surcharges = parser.getAttributeValue(namespace, "Surcharges");
								ConvFee = parser.getAttributeValue(namespace, "ConvFee");
							} catch (Exception ee) {
								Rec.log("APR", ee.getMessage());
							}
							// Be sure we have SOME value
							if (surcharges == null) {
								try {
									surcharges = parser.getAttributeValue(namespace, "Surcharge");
								} catch (Exception ses) {
									Rec.log("APR", ses.getMessage());
								}
								ConvFee = "0";
							}
							try {
								mParent.passenger.processResponse(
										parser.getAttributeValue(	namespace,"POSResp"),
											parser.getAttributeValue(	namespace,"TransType"),
											parser.getAttributeValue(	namespace,"TransSubType"),
											parser.getAttributeValue(	namespace,"TransRecordId"),
											parser.getAttributeValue(	namespace,"RespCode"),
											parser.getAttributeValue(	namespace,"SeqNum"),
											parser.getAttributeValue(	namespace,"AuthCode"),
											parser.getAttributeValue(	namespace,"TransDate"),
											parser.getAttributeValue(	namespace,"TransTime"),
											parser.getAttributeValue(	namespace,"CardType"),
											parser.getAttributeValue(	namespace,"AccountType"),
											parser.getAttributeValue(	namespace,"CardNumber"),
											parser.getAttributeValue(	namespace,"ExpiryDate"),
											parser.getAttributeValue(	namespace,"Total"),
											parser.getAttributeValue(	namespace,"Fare"),
											parser.getAttributeValue(	namespace,"Extras"),
											parser.getAttributeValue(	namespace,"Tax"),
											parser.getAttributeValue(	namespace,"Tolls"),
											surcharges,
											parser.getAttributeValue(	namespace,"Tip"),
											ConvFee,
											parser.getAttributeValue(	namespace,"Discount"),
											parser.getAttributeValue(	namespace,"DeclinedReason"),
											parser.getAttributeValue(	namespace,"TripId"), "0", "0", String.valueOf(mParent.st.getDriverID()), "", ""
									);
							} catch (Exception e) {
								Rec.log("APR", e.getMessage());
							}
						}
					} else if ((event & Passenger.PASS_PAYMENT_RECEIPT) > 0) {
						if (name.equalsIgnoreCase("PASS_PAY_RESP")) {
							String surcharges = "0";
							String ConvFee;
							try {
								surcharges = parser.getAttributeValue(namespace, "Surcharges");
								ConvFee = parser.getAttributeValue(namespace, "ConvFee");
							} catch (Exception ee) {
								Rec.log("APR", ee.getMessage());
								try {
									surcharges = parser.getAttributeValue(namespace, "Surcharge");
								} catch (Exception ses) {
									Rec.log("APR", ses.getMessage());
								}
								ConvFee = "0";
							}
							mParent.passenger.processReceipt(parser.getAttributeValue(namespace, "POSResp"), parser.getAttributeValue(namespace, "TransType"),
											parser.getAttributeValue(namespace, "TransSubType"), parser.getAttributeValue(namespace, "TransRecordId"), parser.getAttributeValue(namespace, "RespCode"),
											parser.getAttributeValue(namespace, "SeqNum"), parser.getAttributeValue(namespace, "AuthCode"), parser.getAttributeValue(namespace, "TransDate"),
											parser.getAttributeValue(namespace, "TransTime"), parser.getAttributeValue(namespace, "CardType"), parser.getAttributeValue(namespace, "AccountType"),
											parser.getAttributeValue(namespace, "CardNumber"), parser.getAttributeValue(namespace, "ExpiryDate"), parser.getAttributeValue(namespace, "Total"),
											parser.getAttributeValue(namespace, "Fare"), parser.getAttributeValue(namespace, "Extras"), parser.getAttributeValue(namespace, "Tax"),
											parser.getAttributeValue(namespace, "Tolls"), surcharges, parser.getAttributeValue(namespace, "Tip"),
											ConvFee, parser.getAttributeValue(namespace, "Discount"), parser.getAttributeValue(namespace, "DeclinedReason"), parser.getAttributeValue(namespace, "TripId"));
						}
					} else if ((event & Passenger.PASS_BATCH_REPORT) > 0) {
						if (name.equalsIgnoreCase("PASS_BATCH")) {
							mParent.passenger.processBatchReport(parser.getAttributeValue(namespace, "TransDate"), parser.getAttributeValue(namespace, "TransTime"),
											parser.getAttributeValue(namespace, "RecordId"), parser.getAttributeValue(namespace, "RespCode"), parser.getAttributeValue(namespace, "BatchId"),
											parser.getAttributeValue(namespace, "PurchaseCount"), parser.getAttributeValue(namespace, "PurchaseTotal"), parser.getAttributeValue(namespace, "RefundCount"),
											parser.getAttributeValue(namespace, "RefundTotal"), parser.getAttributeValue(namespace, "VoidCount"), parser.getAttributeValue(namespace, "VoidTotal"),
											parser.getAttributeValue(namespace, "PaymentCount"), parser.getAttributeValue(namespace, "PaymentTotal"), parser.getAttributeValue(namespace, "PaymentVoidCount"),
											parser.getAttributeValue(namespace, "PaymentVoidTotal"), parser.getAttributeValue(namespace, "CreditCount"));
						}
					} else if ((event & Passenger.PASS_RECEIPT_RESP) > 0) {
						if (name.equalsIgnoreCase("PASS_RECEIPT")) {
							int receiptType = -1;
							String recordId = "0";
							String receipt = "";
							try {
								String typeValue = parser.getAttributeValue(namespace, "ReceiptType");
								recordId = parser.getAttributeValue(namespace, "RecordId");
								receipt = parser.getAttributeValue(namespace, "Receipt");
								if(typeValue != null)
									receiptType = Integer.parseInt(typeValue);
							} catch(Exception e) {}
							
							mParent.Rec.log("Print", "Type:" + String.valueOf(receiptType) + ", Id:" + recordId + ", " + receipt);
							mParent.passenger.processReceipt(receiptType, recordId, receipt);
						}
					} else if ((event & Passenger.PASS_VOICE_REFERRAL) > 0) {
						if (name.equalsIgnoreCase("PASS_VOICE_REFERRAL_INFO")) {
							mParent.passenger.processReferral(parser.getAttributeValue(namespace, "PhoneNumber"), parser.getAttributeValue(namespace, "MerchantId"),
									parser.getAttributeValue(namespace, "HostMessage"));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					endingName = parser.getName();
					if (endingName.contentEquals(TAG_DATA)) {
						return eventType;
					}
					break;
			}
		}
		return eventType;
	}

	private String getAttributeFallback(XmlPullParser parser, String Tag) {
		try {
			String value = parser.getAttributeValue(namespace, Tag);
			if(value == null)
		    	value = parser.getAttributeValue(namespace, Tag.toLowerCase(Locale.US));
			return value;
		} catch(Exception e7) {
			return null;
		}
	}

	public int processWCM(int type, long event, XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = -1;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (((event & WCM_QUERY) > 0)) {
						if (name.equalsIgnoreCase("MODULE_QUERY")) {
							Integer.parseInt(parser.getAttributeValue(namespace, "Action"));
						}
					} else if (((event & WCM_CONFIG) > 0)) {
						if (name.equalsIgnoreCase("WCM_CONFIG_INFO")) {
							try {
								BluetoothEnabled = Integer.parseInt(parser.getAttributeValue(namespace, "BluetoothEnabled"));
								int timeout = Integer.parseInt(parser.getAttributeValue(namespace, "AprHeartBeatTimeout"));
								ModemEnabled = Integer.parseInt(parser.getAttributeValue(namespace, "ModemEnabled"));
								Rec.log("APR", "WCM APR Timeout:" + timeout + ", BT:" + BluetoothEnabled + ", Modem:" + ModemEnabled);
								// timeout is in seconds, iHeartbeatTimeout in milliseconds
								if(iHeartbeatTimeout > (timeout * 1000))
									iHeartbeatTimeout = (timeout * 1000) / 2;
							} catch (Exception e) {
								Rec.log("APR", "WCM Config Parsing Err:" + e.getMessage());
							}
						}
					} else if (((event & WCM_VPN_TUNNEL_INFO) > 0)) {
						if (name.equalsIgnoreCase("TUNNEL_INFO")) {
							try {
								int Id = Integer.parseInt(parser.getAttributeValue(namespace, "Type"));
								TunnelState = Integer.parseInt(parser.getAttributeValue(namespace, "State"));
								TunnelIP = parser.getAttributeValue(namespace, "IpAddr");
								Rec.log("APR", "Tunnel Info :" + TunnelIP);
								Notify("TAXILINQ", 1006, type, MODULE_WCM, event, Id);
							} catch (Exception e) {
								Rec.log("APR", "Tunnel Info Parsing Err:" + e.getMessage());
							}
						}
					} else if (((event & WCM_INTERFACE_INFO) > 0)) {
						if (name.equalsIgnoreCase("INTERFACE_INFO")) {
							int Iface = Integer.parseInt(parser.getAttributeValue(namespace, "Interface"));
							int state = Integer.parseInt(parser.getAttributeValue(namespace, "State"));
							String Name = parser.getAttributeValue(namespace, "InterfaceName");
							String HwAddr = parser.getAttributeValue(namespace, "HwAddr");
							String IpAddr = parser.getAttributeValue(namespace, "IpAddr");
							String Mask = parser.getAttributeValue(namespace, "Mask");

							mParent.net.TaxiLinQInfo( Iface, state, Name, HwAddr, IpAddr, Mask );
							Notify("TAXILINQ", 1006, type, MODULE_WCM, event, state);

							if(ModemEnabled == 1 && Iface == IFACE_MODEM && state != IFACE_STATE_UP && state != IFACE_STATE_NOT_CONFIGURED) {
								mParent.Rec.log("DriveLinQ", "Trying to restart PPP on TaxiLinQ...");
								send(request(MODULE_WCM, WCM_PPP_RESTART, ""));
							}
						}
					} else if (((event & WCM_PPP_STATE) > 0)) {
						if (name.equalsIgnoreCase("PPP_STATE_INFO")) {
							try {
								int state = Integer.parseInt(parser.getAttributeValue(namespace, "State"));
								if(mParent.net.TaxiLinQPPPState != state && (state == WCM_PPP_STATE_STOPPED
										|| state == WCM_PPP_STATE_START_FAILED || state == WCM_PPP_STATE_IP_FAILED)) {
									checkTaxiLinQModem();
								}
								
								mParent.net.TaxiLinQPPP( state );
							} catch (Exception e) {
								Rec.log("APR", "PPP State Parsing Err:" + e.getMessage());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endingName = parser.getName();
					if (endingName.contentEquals(TAG_DATA)) {
						return eventType;
					}
					break;
			}
		}
		return eventType;
	}

	private int processVERIFEYE(int type, long event, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = -1, action;
		String name, endingName;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (((event & VEYE_QUERY) > 0)) {
					if (name.equalsIgnoreCase("MODULE_QUERY")) {
						action = Integer.parseInt(parser.getAttributeValue(namespace, "Action"));
						if (action != ACTION_END) {
							Notify("TAXILINQ", 1006, type, MODULE_VERIFEYE, event, action);
							VEyeCommType = 1;
							send(request(MODULE_VERIFEYE, VEYE_DEVICE_STATE));
						}
					}
				} else if (((event & VEYE_DEVICE_STATE) > 0)) {
					if (name.equalsIgnoreCase("VEYE_DEVICE_STATE_INFO")) {
						try {
							for(int i = 0; i < parser.getAttributeCount(); i++) {
								int Value = Integer.parseInt(parser.getAttributeValue(i));
								Log.d("PARSER","VEYE_DEVICE_STATE_INFO: Attribute Name:" + parser.getAttributeName(i) + ", Value:" + Value);
								if(parser.getAttributeName(i).equalsIgnoreCase("DeviceConnectedStateChange"))
									VEyeStateInfo.DeviceConnectedStateChange = Value;
								if(parser.getAttributeName(i).equalsIgnoreCase("DeviceConnected"))
									VEyeStateInfo.DeviceConnected = Value;
								if(VEyeStateInfo.DeviceConnected > 0)
									VEyeCommState = "#88ff88";
								else
									VEyeCommState = "#ffff88";
								if(parser.getAttributeName(i).equalsIgnoreCase("CamConnectedStateChange"))
									VEyeStateInfo.CamConnectedStateChange = Value;
								if(parser.getAttributeName(i).equalsIgnoreCase("CamConnected"))
									VEyeStateInfo.CamConnected = Value;
								if(parser.getAttributeName(i).equalsIgnoreCase("CamMemCardErrorStateChange"))
									VEyeStateInfo.CamMemCardErrorStateChange = Value;
								if(parser.getAttributeName(i).equalsIgnoreCase("CamMemCardError"))
									VEyeStateInfo.CamMemCardError = Value;
							}
							
							boolean changed = (VEyeStateInfo.DeviceConnectedStateChange == 1 ||
									VEyeStateInfo.CamConnectedStateChange == 1 || VEyeStateInfo.CamMemCardErrorStateChange == 1);
							
							EventRec.log("VERIFEYE", "VEYE_DEVICE_STATE Connected:" + VEyeStateInfo.DeviceConnected + "CamConnected:" + VEyeStateInfo.CamConnected + "CamMemCardError:" + VEyeStateInfo.CamMemCardError);
							Notify("TAXILINQ", 1006, type, MODULE_VERIFEYE, event, changed ? 1 : 0);
						} catch (Exception e) {
							Rec.log("APR", "VEYE_DEVICE_STATE_INFO Parsing Err:" + e.getMessage());
						}
					}
				} else if ((event & VEYE_GFORCE_EVENT) > 0) {
					if (name.equalsIgnoreCase("VEYE_GFORCE_EVENT_INFO")) {
						try {
							VEyeGForceInfo = Integer.parseInt(parser.getAttributeValue(namespace, "GForce"));
							EventRec.log("VERIFEYE", "VEYE_GFORCE_EVENT GForce:" + VEyeGForceInfo);
							Notify("TAXILINQ", 1006, type, MODULE_VERIFEYE, event, VEyeGForceInfo);
						} catch (Exception e) {
							Rec.log("APR", "VEYE_GFORCE_EVENT_INFO Parsing Err:" + e.getMessage());
						}
					}
				} else if ((event & VEYE_GFORCE_EVENT) > 0) {		
					if (name.equalsIgnoreCase("INTERFACE_INFO")) {
						int Iface = Integer.parseInt(parser.getAttributeValue(namespace, "Interface"));
						int state = Integer.parseInt(parser.getAttributeValue(namespace, "State"));
						String Name = parser.getAttributeValue(namespace, "InterfaceName");
						String HwAddr = parser.getAttributeValue(namespace, "HwAddr");
						String IpAddr = parser.getAttributeValue(namespace, "IpAddr");
						String Mask = parser.getAttributeValue(namespace, "Mask");

						mParent.net.TaxiLinQInfo( Iface, state, Name, HwAddr, IpAddr, Mask );
						Notify( "TAXILINQ", 1006, type, MODULE_WCM, event, state );

						if(ModemEnabled == 1 && Iface == IFACE_MODEM && state != IFACE_STATE_UP && state != IFACE_STATE_NOT_CONFIGURED) {
							mParent.Rec.log("DriveLinQ","Trying to restart PPP on TaxiLinQ..." );
							send(request(MODULE_WCM, WCM_PPP_RESTART, ""));
						}
					}
				} else if (((event & WCM_PPP_STATE) > 0)) {	
					if (name.equalsIgnoreCase("PPP_STATE_INFO")) {
						try {
							int state = Integer.parseInt(parser.getAttributeValue(	namespace, "State"));
							if(state == WCM_PPP_STATE_IP_UP) {
								checkTaxiLinQModem();
							}
							
							mParent.net.TaxiLinQPPP(state);
						} catch (Exception e) {
							Rec.log("APR", "PPP State Parsing Err:" + e.getMessage());
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				endingName = parser.getName();
				if (endingName.contentEquals(TAG_DATA)) {
					return eventType;
				}
				break;
			}
		}
		return eventType;
	}

	public class VEYE_STATE_INFO {
		public int				DeviceConnectedStateChange;
		public int				DeviceConnected;
		public int				CamConnectedStateChange;
		public int				CamConnected;
		public int				CamMemCardErrorStateChange;
		public int				CamMemCardError;
	}
	
	public void deliver(char[] msg) {
		String temp = String.valueOf(msg);
		if(request > 10000)
			request = 0;
	    byte [] array = new CommUtils().charToByte(msg);
		CommsLink.write(array);
	}

	protected void checkOtherChannels(int state) {
		boolean notify = true;
		switch (state) {
		case Comm.STATE_CONNECTED: // connected
			mParent.st.setFlag(Status.REASON_APR, 1L);
			mParent.p.useExternalGPS(true, !mParent.set.isEnabled(67108864L));
			notify = false;
			break;
		case Comm.STATE_IDLE: // disconnected
			mParent.p.useExternalGPS(false, false);
			SharedPreferences.Editor editor = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE).edit();
			editor.putLong("MeterType", 0L);
			mParent.p.MeterType = CMI.METER_TYPE_NONE;
			editor.putLong("PrinterType", 0L);
			mParent.p.PrinterType = CMI.PRINTER_TYPE_NONE;
			editor.putLong("POSType", 0L);
			mParent.p.POSType = Peripherals.POS_TYPE_NONE;
			mParent.p.taxilinq.SwipeCommType = 0;
			mParent.p.taxilinq.VEyeCommType = 0;
			editor.commit();
			mParent.st.setFlag(Status.REASON_APR, 0L);
			break;
		default:
			notify = false;
			break;
		}
		if (notify) {
			Notify("", 1003, -1);
		}
	}

	public void send(String msg) {
		if(sending || stateThread == null)
			return;
		msg = STX + msg + ETX;
		char [] buffer = msg.toCharArray();
		synchronized (txMsgQ) {
			txMsgQ.add( buffer );
		}		
		stateThread.interrupt();
	}

	public void Notify(String toast, int type, int position) {
		Message msg = mHandler.obtainMessage(type);
		Bundle bundle = new Bundle();
		bundle.putString("toast", toast);
		bundle.putInt("channel", Channel);
		bundle.putLong("event", position);
		msg.setData(bundle);
		mParent.hRefresh.sendMessage(msg);
	}

	public Message createMessage(String toast, int type, int apr_type, int mId, long event, int position) {
		Message msg = mHandler.obtainMessage(type);
		Bundle bundle = new Bundle();
		bundle.putString("toast", toast);
		bundle.putInt("channel", Channel);
		bundle.putInt("type", apr_type);
		bundle.putInt("module", mId);
		bundle.putLong("event", event);
		bundle.putInt("data", position);
		msg.setData(bundle);
		return msg;
	}

	public boolean Notify(String toast, int type, int apr_type, int mId, long event, int position) {
		Message msg = createMessage(toast, type, apr_type, mId, event, position);
		return mParent.hRefresh.sendMessage(msg);
	}


	private void TimerProc() {
		long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

		char[] temp = null;
		synchronized (rxMsgQ) {
			if(!rxMsgQ.isEmpty()) {
				temp = rxMsgQ.remove();
			}
		}
		
		if((temp != null) && process(String.copyValueOf(temp, 0, temp.length))) {
			if(state == STATE_WAIT_ACK) {
				pktCurrentTx = null;
				retry = 0;
				setState(STATE_CALL_SEP);
			}
		}

		if(!initialized && state != STATE_INIT) {
			if((currentTime - InitializeTime) >= APR_TIMEOUT_INITIALIZE) {
				if(++reInit > 5 && state != STATE_WAIT_RESET && state != STATE_RESET) {
					setState(STATE_WAIT_RESET);
				} else {
					InitializeTime = currentTime;
				}
			}
		}

		if(iHeartbeatTimeout > 0) {
			if((currentTime - tmrHeartbeat) >= iHeartbeatTimeout) {
				switch(state) {
					case STATE_IDLE:
					case STATE_CALL_SEP:
					case STATE_WAIT_ACK:
					case STATE_RETRANS:
						if(iVersion > TAXILINQ_VER_SWITCH) {
							send(event(DRLQ_HEARTBEAT, "<DRLQ_HEARTBEAT_INFO State=\"" + mParent.st.getStatus() + "\" />"));
						} else {
							send(request(MODULE_WCM, WCM_EXTERNAL_HEART_BEAT, "<WCM_HEART_BEAT LinkType=\"" + CommType + "\" />"));
						}
						break;
				}
				tmrHeartbeat = currentTime;
			}
		}

		switch(state) {
		
		case STATE_RETRANS:
			if((currentTime - stateTime) >= APR_TIMEOUT_RETRANS) {
				if(pktCurrentTx != null) {
					deliver( pktCurrentTx );
					setState(STATE_WAIT_ACK);
				} else {
					setState(STATE_IDLE);
				}
			}
			break;
		case STATE_WAIT_ACK:
			if(((currentTime - stateTime) >= APR_TIMEOUT_WAIT_FOR_ACK)) {
				if(retry < 3) {
					setState(STATE_RETRANS);
					retry += 1;
				} else {
					setState(STATE_WAIT_RESET);
				}
			}
			break;
		case STATE_CALL_SEP:
			setState(STATE_IDLE);
			break;
		case STATE_IDLE:
			retry = 0;

			synchronized (txMsgQ) {
				if(!txMsgQ.isEmpty()){ 
					pktCurrentTx = txMsgQ.remove();
				}
			}			
			if(pktCurrentTx != null) {
				deliver(pktCurrentTx);
				setState(STATE_WAIT_ACK);
			}
			break;
		case STATE_INIT:
			setState(STATE_IDLE);
			InitializeTime = currentTime - APR_TIMEOUT_INITIALIZE;
			break;
		case STATE_RESET:
			long timeout = APR_TIMEOUT_LINK_RESET;
			
			// Bluetooth link
			if(CommType == Peripherals.COMM_TYPE_BLUETOOTH)
				timeout = APR_TIMEOUT_LINK_RESET * 30;
			
			if ((currentTime - stateTime) >= timeout) {
				Rec.log("APR", "RESETTING...");
				Log.d("APR", "RESETTING...");
				if(CommType == Peripherals.COMM_TYPE_BLUETOOTH) {
					if(mParent.set.isEnabled3(8192L)) {
						reinit();
						setState(STATE_WAIT_RESET);
					} else {
						setState(STATE_RESET);
					}
				} else {
					reinit();
					setState(STATE_WAIT_RESET);
				}
			}
			break;
		case STATE_WAIT_RESET:
			if ((currentTime - stateTime) >= APR_TIMEOUT_LINK_RESET) {
				Rec.log("APR", "RESET");
				Log.d("APR", "RESET");
				Notify("", 1003, 6);
				setState(STATE_RESET);
			}
			break;
		}
	}

	protected void read(byte[] bytes, int len) {
		int pos = 0;
		
		while(len > 0) {
			char c = (char) bytes[pos++];
			len -= 1;
			switch(c) {
			case STX:
				rxLen = 0;
				rxBuffer[0] = c;
				rxLen += 1;
				break;
			case ETX: 
				rxBuffer[rxLen++] = c;
				char [] msg = new char[rxLen];
				System.arraycopy(rxBuffer, 0, msg, 0, msg.length);
				synchronized (rxMsgQ) {
					rxMsgQ.add( msg );
				}
				if(stateThread != null) {
					stateThread.interrupt();
				}
				rxLen = 0;
				break;
			default:
				if((rxLen > 0) && (rxBuffer[0] != STX)) {
					rxLen = 0;
				}
				if(rxLen >= rxBuffer.length) {
					rxLen = 0;
				}
				rxBuffer[rxLen++] = c;
			}
		}
	}
	
	private class StateThread implements Runnable {
		long sleepTime;
		
		StateThread() {
			super();
			sleepTime = APR_TIMEOUT_CALL_SEP;
		}

		@Override
		public void run() {
			while(state != STATE_END) {
				TimerProc();
				if(sleepTime != 0 && rxMsgQ.isEmpty()) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
				}
			}
			Ping_Stop();
		}
	}

	public void close() {
		state = STATE_END;
		if(CommsLink != null)
			CommsLink.stop();
		Ping_Stop();
		if(stateThread != null) {
			stateThread.interrupt();
			stateThread = null;
		}
	}

	private void configPeripherals(String module, long type, String device, String port, long portId) {
		boolean rc = false;
		SharedPreferences prefs = mContext.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (module.contains("Meter")) {
			editor.putLong("MeterType", type);
			editor.putString("MeterDevice", (type == 0L)?"":device);
			editor.putString("MeterPort", (type == 0L)?"":port);
			editor.putLong("MeterPortId", portId);
			editor.commit();
			rc = true;
			mParent.p.MeterType = (int)type;
		} else if (module.contains("Printer")) {
			editor.putLong("PrinterType", type);
			editor.putString("PrinterDevice", (type == 0L)?"":device);
			editor.putString("PrinterPort", (type == 0L)?"":port);
			editor.putLong("PrinterPortId", portId);
			editor.commit();
			rc = true;
			mParent.p.PrinterType = (int)type;
		} else if (module.contains("POS")) {
			editor.putLong("POSType", type);
			editor.putString("POSDevice", (type == 0L)?"":device);
			editor.putString("POSPort", (type == 0L)?"":port);
			editor.putLong("POSPortId", portId);
			editor.commit();
			rc = true;
			mParent.p.POSType = (int)type;
		} else if (module.contains("OBD")) {
			int currentType = (int) prefs.getLong("OBDType", 0);
			String currentDevice = prefs.getString("OBDDevice", "");
			String currentPort = prefs.getString("OBDPort", "");
			long currentPortId = prefs.getLong("OBDPortId", 0);
			if(currentType != type || !currentDevice.equalsIgnoreCase(device)
					|| !currentPort.equalsIgnoreCase(port) || currentPortId != portId) {
				editor.putLong("OBDType", type);
				editor.putString("OBDDevice", (type == 0L)?"":device);
				editor.putString("OBDPort", (type == 0L)?"":port);
				editor.putLong("OBDPortId", portId);
				editor.commit();
				rc = true;
			}
		}
		if(rc)
			Notify("", 1003, -1);
	}

	private void checkPeripherals(String module) {
		if (module.contains("Meter")) {
			send(request(MODULE_CMI, CMI_METER_STATUS));
			send(request(MODULE_CMI, CMI_METER_STATE));
			send(request(MODULE_CMI, CMI_METER_INFO));
			send(request(MODULE_CMI, CMI_PRINTER_INFO));
		} else if (module.contains("Printer")) {
			send(request(MODULE_CMI, CMI_PRINTER_INFO));
			send(request(MODULE_CMI, CMI_PRINTER_STATUS));
		} else if (module.contains("POS")) {
		} else if (module.contains("OBD")) {
		}
	}

	public String getCommState(int type, int chn) {
		String CurrentState = "";
		
		switch(type) {
		case MODULE_PIO:
			CurrentState = CommState;
			break;
		case MODULE_CMI:
			CurrentState = MeterCommState;
			break;
		case MODULE_POS:
			CurrentState = PosCommState;
			break;
		case MODULE_PASS:
			CurrentState = PassCommState;
			break;
		case MODULE_VERIFEYE:
			CurrentState = VEyeCommState;
			break;
		}
		return CurrentState ;
	}

	public void setCommState(int type, int chan, String string) {
		System.currentTimeMillis();
	}

	public void print(String data, boolean formfeed) {
		String linePattern =  "<LINE><BLOCK TEXT=\"%s\" /></LINE>";
		String receipt =  "<RECEIPT ReceiptId=\"1\" PrintLogo=\"" + (formfeed ? 1 : 0) + "\">";
		String [] lines;
		if(!data.contains("\r\n"))
			lines = data.split("\n");
		else
			lines = data.split("\r\n");
		
		if(lines.length == 0) {
			receipt += String.format(linePattern, escapeXml(data));
		} else {
			for(int i = 0; i < lines.length; i++) {
				receipt += String.format(linePattern, escapeXml(lines[i]));
			}
		}
		receipt += "</RECEIPT>";
		Log.d("Printing", receipt);
		send(request(MODULE_CMI, CMI_PRINT, receipt));
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public void Ping(long ms) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mPing);
			mHandler.postDelayed(mPing, ms);
		}
	}

	public void Ping_Stop() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mPing);
		}
	}

	public void check() {
		if(state == STATE_RESET) {
			long delta = SystemClock.uptimeMillis() - lastReceived;
			if(delta <= tmrPing) {
				setState(STATE_IDLE);
			}
		}
	}

	public void setConfig(int type, String port, int ch) {
		SharedPreferences prefs = mParent.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong(TYPE, type);
		if(type == TYPE_NONE) {
			editor.putLong("MeterType", type);
			editor.putLong("PrinterType", type);
			editor.putLong("POSType", type);
			SwipeCommType = 0;
			VEyeCommType = 0;
		}
		editor.putString(DEVICE, (type == TYPE_NONE) ? "" : "TaxiLinQ");
		editor.putString(PORT, (type == TYPE_NONE) ? "" : port);
		editor.putLong(PORT_ID, ch == 0 ? Peripherals.CHANNEL_APR : ch);
		editor.commit();

		if(type == TYPE_NONE) {
			SharedPreferences check = PreferenceManager.getDefaultSharedPreferences( mParent.getBaseContext() );
			SharedPreferences.Editor cfgSettings = check.edit();
			cfgSettings.putBoolean("startBTGps", false);
			cfgSettings.putBoolean("useGPS", false);
			cfgSettings.commit();
		}
	}

	public void activateSwipe(int seconds) {
		send(request(MODULE_CMI, CMI_SWIPE_ACTIVATE, "<CMI_SWIPE_ACTIVATE_INFO Time=\"" + seconds + "\" />"));
	}

	public void cancelSwipe() {
		send(request(MODULE_CMI, CMI_SWIPE_CANCEL));
	}

	public void requestMeterState() {
		send(request(MODULE_CMI, CMI_METER_STATE));
	}

	public void resetPOS(int mode) {
		send(request(MODULE_PASS, Passenger.PASS_PINPAD_RESET, "<PASS_PINPAD_RESET_INFO ResetType=\"" + mode + "\" />"));
	}

	public int APRTaxiLinQCommVersion() {
		return TaxiLinQCommVersion;
	}
	
	public void postFile(int tx, long event, int reqid, int RequestID, int offset, int length, String fileToOpen) {
		File aFile = new File(fileToOpen);
		if(offset < 0 || length < 0)
			return;
		if(aFile.canRead()) {
			if(((long) offset + (long) length) > aFile.length()) {
				Log.d("TLDownload", fileToOpen + " has been sent");
				Rec.log("TLDownload", fileToOpen + " has been sent");
				send(response(tx, event, reqid,
						"<DRLQ_FILE_PART_RESPONSE_INFO RequestId=\"" + RequestID + "\" Offset=\"" + offset
								+ "\" Length=\"0\" Data=\"\" />"));
				return;
			}
	
			try {
				InputStream inputStream = new FileInputStream(aFile);
				byte[] dataBuf = new byte[length];
				inputStream.skip(offset);
				int red = inputStream.read(dataBuf, 0, length);
				inputStream.close();
				
				if(red != -1) {
					send(response(tx, event, reqid,
							"<DRLQ_FILE_PART_RESPONSE_INFO RequestId=\"" + RequestID + "\" Offset=\"" + offset
									+ "\" Length=\"" + length + "\" Data=\"" + Base64_2.encodeBytes(dataBuf) + "\" />"));
					Log.d("TLDownload", "DRLQ_FILE_PART_RESPONSE_INFO " + "RequestId=\""
							+ RequestID + "\" Offset=\"" + offset + "\" Length=\""
							+ length + "\" File:" + fileToOpen + " SENT");
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	public void WebResponse(int tx, long event, int reqid, int RequestID, int result, int contentLength, String file) {
		CurrentFile = file;
		Log.d("TLDownload", "DRLQ_WEB_RESPONSE_INFO " + "RequestId=" + RequestID + " Result=" + result + " ContentLength=" + contentLength);
		
		send(response(tx, event, reqid,
				"<DRLQ_WEB_RESPONSE_INFO RequestId=\"" + RequestID + "\" Result=\"" + result
						+ "\" ContentLength=\"" + contentLength
						+ "\" />"));
	}

	public void rooflight(String Name, boolean Enabled) {
		int value = Enabled ? 1 : 0;
		long Event = 0;
		if(Name.contains("VRAW")) {
			Event = APR.PIO_SET_VRAW;
		} else if(Name.contains("VVAR")) {
			Event = APR.PIO_SET_VVAR;
			value = Enabled ? 12 : 0;
		} else if(Name.contains("V5VOLT")) {
			Event = APR.PIO_SET_V5VOLT;
		} else if(Name.contains("HI_CUR")) {
			Event = APR.PIO_SET_HI_CUR;
		} else if(Name.contains("LO_CUR")) {
			Event = APR.PIO_SET_LO_CUR;
		}
		
		if(Event != 0)
			send(request(MODULE_PIO, Event, "<IO Value=\"" + value + "\" />"));
	}
}
