package mkc.drivelinq.comm;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;

import mkc.drivelinq.comm.GPSFeed.GPSFeedCommsProc;
import mkc.drivelinq.comm.pdnpackets.AppPacket;
import mkc.drivelinq.comm.pdnpackets.CommsConfig;
import mkc.drivelinq.comm.pdnpackets.in.GpsReporting;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPacketStatus;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inStatusReq;
import mkc.drivelinq.comm.pdnpackets.in.inSystemConfig;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.out.outBidResponse;
import mkc.drivelinq.comm.pdnpackets.out.outBookRequest;
import mkc.drivelinq.comm.pdnpackets.out.outEmergency;
import mkc.drivelinq.comm.pdnpackets.out.outFormData;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralExtReq;
import mkc.drivelinq.comm.pdnpackets.out.outGeneralRequest;
import mkc.drivelinq.comm.pdnpackets.out.outJobResponse;
import mkc.drivelinq.comm.pdnpackets.out.outMDTInfo;
import mkc.drivelinq.comm.pdnpackets.out.outMdtConfiguration;
import mkc.drivelinq.comm.pdnpackets.out.outMeterEvent;
import mkc.drivelinq.comm.pdnpackets.out.outMeterStats;
import mkc.drivelinq.comm.pdnpackets.out.outPaymentComplete;
import mkc.drivelinq.comm.pdnpackets.out.outSignOnReq;
import mkc.drivelinq.comm.pdnpackets.out.outStatusResponse;
import mkc.drivelinq.comm.pdnpackets.out.outSystemEvent;
import mkc.drivelinq.comm.pdnpackets.out.outTextMessage;
import mkc.drivelinq.comm.pdnpackets.out.outTripReport;
import mkc.drivelinq.comm.pdnpackets.out.outVersionDetails;
import mkc.drivelinq.comm.pdnpackets.out.outVoiceRequest;
import mkc.external.gps.GPS;

/**
 * Dispatch link of the Comms Service. It owns the TCP socket to the dispatch host (falling over
 * across the four configured hosts), the receive thread, the outbound queue with acks,
 * retransmits, time to live and store-and-forward, the link messages (ack, ping, keep-alive) and
 * the dispatch of inbound packets to the app. It also drives GPS reporting over the link and the
 * GPS feed.
 *
 * Frame, both ways: STX | LEN u16 | FLAGS | MOD | payload | [CRC u16] | ETX, where LEN counts the
 * unescaped bytes between STX and ETX. Every STX, ETX or DLE between them goes out as DLE, b|0x80.
 * Outbound frames carry the direction flag; data frames ask for an ack and link frames do not. The
 * CRC16 is appended once the host has sent a frame with one.
 *
 * Work runs on the "CommProcThread" looper, ticked every 500 ms by "CommProcTimer". Calls into
 * the service and into GpsReporter's location set-up are posted to the main looper.
 */
public class CommsProcessor {
	/**
	 * Messages for the processing thread.
	 */
	private static final int PROC_MSG_CONNECT = 1;
	private static final int PROC_MSG_DISCONNECT = 2;
	private static final int PROC_MSG_TIMER = 3;
	private static final int PROC_MSG_SOCKET_DISCONNECTED = 4;
	private static final int PROC_MSG_IN_DATA = 5;
	private static final int PROC_MSG_OUT_DATA = 6;
	private static final int PROC_MSG_BACK_PKT = 7;
	private static final int PROC_MSG_JOB = 8;
	private static final int PROC_MSG_CLOSE = 9;

	private static final int TIMER_TICK = 500;				// ms between ticks
	private static final int CONNECT_TIMEOUT = 15000;		// ms for one connect attempt
	private static final int RECONNECT_DELAY = 10000;		// ms between rounds over the hosts
	private static final long FAST_REPORT_TIME = 15000;		// ms, the shortest time a terminal config can give

	private static final String SF_FILE = "comms_sf.dat";

	public CommsLog cLog;
	/**
	 * Latest configuration from the app, null until the first MSG_COMMS_CONFIGURE.
	 */
	public volatile CommsConfig commsCfg = null;

	private DriveLinQCommsService CommsServ;
	private Handler MainHandler;
	private HandlerThread ProcThread;
	private Handler ProcHandler;
	private Thread TimerThread;
	private volatile boolean bClosed = false;

	// Socket
	private Socket HostSocket = null;
	private volatile Socket ConnectingSocket = null;
	private OutputStream SocketOutput = null;
	private CommsReceive CommsRx = null;
	private Thread RxThread = null;
	private volatile boolean bConnectWanted = false;
	private boolean bConnected = false;
	private int iAttempts = 0;
	private long lNextConnect = 0;

	// Link
	private volatile InPacketParser PktParser = new InPacketParser(0);
	private OutPacketBuilder PktBuilder = new OutPacketBuilder();
	private CommUtils Utils = new CommUtils();
	private int iTxMod = 0;
	private int iLastRxMod = -1;
	private boolean bUseCrc = false;
	private long lLastRx = 0;
	private long lLastPing = 0;
	private int iPingsUnanswered = 0;
	private int iPingSeq = 0;

	// Outbound
	private LinkedList<TxEntry> TxQueue = new LinkedList<TxEntry>();
	private LinkedList<TxEntry> SFStore = new LinkedList<TxEntry>();
	private TxEntry CurrTx = null;
	private boolean bExtGpsOnce = false;
	private boolean bMock = false;

	// Vehicle state
	private GpsReporter GpsRep;
	private GPSFeedCommsProc GpsFeed;
	private volatile GpsReporting BaseReportCfg = null;
	private volatile boolean bEnroute = false;
	private volatile boolean bMoreFrequent = false;
	private volatile boolean bMeterOn = false;
	private volatile int iAppState = DriveLinQCommsService.APP_STATE_LOGGED_OFF;
	private volatile long lOdometer = -1;
	private volatile long lMeterAmount = -1;

	/**
	 * One outbound data packet: the wrapped data goes out unchanged on every retransmission.
	 */
	private static class TxEntry {
		char PacketType;
		int AppModCount;
		Object Obj;
		boolean SandF;				// App allows store-and-forward for it
		boolean Stored;				// In the store-and-forward store
		char[] Data;				// WrapPacket output
		long Queued;
		long Sent;
		int Retries = 0;
		int Mod = -1;				// Frame mod count, set on the first transmission
	}

	public CommsProcessor(DriveLinQCommsService service)
	{
		CommsServ = service;
		MainHandler = new Handler(Looper.getMainLooper());
		cLog = new CommsLog(CommsServ);
		cLog.state("CommsProcessor: started");

		LoadStore();

		GpsRep = new GpsReporter(this, CommsServ);
		GpsFeed = new GPSFeedCommsProc(CommsServ, GpsRep);

		ProcThread = new HandlerThread("CommProcThread");
		ProcThread.start();
		ProcHandler = new Handler(ProcThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					HandleProcMsg(msg);
				} catch (Exception e) {
					Log.e(ComConst.DEBUG_TAG, "CommProcThread", e);
					cLog.state("CommProcThread error: " + e);
				}
			}
		};

		TimerThread = new Thread(new Runnable() {
			public void run() {
				while (!bClosed) {
					try {
						Thread.sleep(TIMER_TICK);
					} catch (InterruptedException e) {
						break;
					}
					if (!ProcHandler.hasMessages(PROC_MSG_TIMER))
						ProcHandler.sendEmptyMessage(PROC_MSG_TIMER);
				}
			}
		});
		TimerThread.setName("CommProcTimer");
		TimerThread.start();
	}

	/**
	 * The service that hosts this processor.
	 */
	public DriveLinQCommsService Boss()
	{
		return CommsServ;
	}

	/* ---------- calls from the service (main thread) ---------- */

	public void commsConfig(CommsConfig cfg)
	{
		commsCfg = cfg;
		// The parser's locale bit is CommUtils' own, not the CommsConfig one.
		PktParser = new InPacketParser(((cfg.Flags & CommsConfig.FLAG_USE_DEFAULT_LOCALE) != 0) ? CommUtils.FLAG_USE_DEFAULT_LOCALE : 0);

		String hosts = "";
		for (int i = 0; i < CommsConfig.COMM_CFG_MAX_DNS; i++)
			hosts += " " + cfg.HostName[i] + ":" + cfg.HostPort[i];
		cLog.state("Comms Configuration: Vehicle:" + cfg.VehicleId + " Flags:0x" + Long.toHexString(cfg.Flags) + " Hosts:" + hosts
				+ " Ack:" + cfg.iWaitForACKTime + "ms x" + cfg.iMaxRetransmits + " TTL:" + cfg.iMaxTimeToLive + "ms");

		GpsRep.init();
		GpsRep.start();
		GpsFeed.commsConfig(String.valueOf(cfg.VehicleId), cfg.Fleet, cfg.Company, cfg.SN);
	}

	public void commsConnect()
	{
		bConnectWanted = true;
		ProcHandler.sendEmptyMessage(PROC_MSG_CONNECT);
		GpsFeed.commsConnect();
	}

	public void commsDisconnect()
	{
		bConnectWanted = false;
		// Abort a connect in progress on the processing thread.
		Socket s = ConnectingSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {}
		}
		ProcHandler.sendEmptyMessage(PROC_MSG_DISCONNECT);
		GpsFeed.commsDisconnect();
	}

	/**
	 * Queues a packet for the host. Also used by GpsReporter for its status reports.
	 */
	public void newAppMsg(AppPacket aPkt)
	{
		ProcHandler.obtainMessage(PROC_MSG_OUT_DATA, aPkt).sendToTarget();
	}

	/**
	 * A packet the app hands back as if just received; only a saved terminal config is acted on.
	 */
	public void HandleBackAppPacket(AppPacket aPkt)
	{
		ProcHandler.obtainMessage(PROC_MSG_BACK_PKT, aPkt).sendToTarget();
	}

	public void setAppState(int state)
	{
		iAppState = state;
		GpsRep.setAppState(state);
		GpsFeed.setAppState(state);
	}

	public void onBattery(boolean onBattery)
	{
		GpsRep.onBattery(onBattery);
	}

	public void setTaxiLinQGPS(GPS gps)
	{
		GpsRep.setTaxiLinQGPS(gps);
	}

	public void onMeter(boolean on)
	{
		bMeterOn = on;
		GpsRep.setMeterState(on);
		GpsFeed.setMeterState(on);
	}

	/**
	 * With FLAG_INCREASE_GPS_ONCALL, reports go faster while en route.
	 */
	public void enRoute(boolean on)
	{
		bEnroute = on;
		ApplyReportCfg();
	}

	public void EmergencyState(boolean on)
	{
		GpsRep.setEmergState(on);
		GpsFeed.setEmergency(on);
	}

	public void MoreFrequentReporting(boolean on)
	{
		bMoreFrequent = on;
		ApplyReportCfg();
	}

	public void setDriverId(int id)
	{
		GpsFeed.setDriverId(id);
	}

	/**
	 * 0 means no job; any other number marks packets as on a job.
	 */
	public void setJobNumber(int job)
	{
		GpsFeed.setJobNumber(job);
		ProcHandler.obtainMessage(PROC_MSG_JOB, job, 0).sendToTarget();
	}

	public void setZoneId(int zone)
	{
		GpsFeed.setZoneId(zone);
	}

	/**
	 * Sent with every later packet.
	 */
	public void setOdometer(long odometer)
	{
		lOdometer = odometer;
		GpsRep.setOdometer(odometer);
		GpsFeed.setOdometer(odometer);
	}

	/**
	 * Sent with meter events and with packets sent while the meter is on.
	 */
	public void setMeterAmount(long amount)
	{
		lMeterAmount = amount;
		GpsFeed.setMeterAmount(amount);
	}

	/**
	 * Stops everything. S&F packets still queued are kept in the store for the next start.
	 */
	public void close()
	{
		cLog.state("CommsProcessor: closing...");
		bConnectWanted = false;
		Socket s = ConnectingSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {}
		}
		ProcHandler.sendEmptyMessage(PROC_MSG_CLOSE);
		bClosed = true;
		TimerThread.interrupt();
		ProcThread.quitSafely();
		GpsRep.stop();
		GpsFeed.close();
	}

	/* ---------- calls from the receive thread ---------- */

	/**
	 * reason 1: the host closed the stream, 2: read error.
	 */
	public void SocketDisconnected(int reason, int value)
	{
		Message msg = ProcHandler.obtainMessage(PROC_MSG_SOCKET_DISCONNECTED, reason, value, Thread.currentThread());
		msg.sendToTarget();
	}

	/**
	 * A frame with a valid CRC (if any), unescaped, from STX to ETX.
	 */
	public void NewRxMsg(char[] frame)
	{
		ProcHandler.obtainMessage(PROC_MSG_IN_DATA, frame).sendToTarget();
	}

	/* ---------- processing thread ---------- */

	private void HandleProcMsg(Message msg)
	{
		switch (msg.what) {
		case PROC_MSG_CONNECT:
			if (!bConnected) {
				iAttempts = 0;
				Connect();
			}
			break;
		case PROC_MSG_DISCONNECT:
			cLog.state("Comms Disconnect from App");
			DropConnection("App disconnect");
			break;
		case PROC_MSG_TIMER:
			Tick();
			break;
		case PROC_MSG_SOCKET_DISCONNECTED:
			// A stale notice from the receive thread of an earlier socket is ignored.
			if (bConnected && msg.obj == RxThread) {
				cLog.state("Socket disconnected, reason " + msg.arg1 + " (" + msg.arg2 + ")");
				DropConnection((msg.arg1 == 1) ? "Host closed" : "Read error");
			}
			break;
		case PROC_MSG_IN_DATA:
			HandleRxFrame((char[]) msg.obj);
			break;
		case PROC_MSG_OUT_DATA:
			HandleAppPacket((AppPacket) msg.obj);
			break;
		case PROC_MSG_BACK_PKT:
			AppPacket back = (AppPacket) msg.obj;
			if (back != null && back.PacketType == inTerminalConfig.PacketType && back.Obj instanceof inTerminalConfig) {
				cLog.state("Terminal Configuration from App");
				ApplyTerminalConfig((inTerminalConfig) back.Obj);
			}
			break;
		case PROC_MSG_JOB:
			PktBuilder.setOnJob(msg.arg1 != 0);
			break;
		case PROC_MSG_CLOSE:
			DropConnection("Closing");
			// Queued S&F packets go to the store, so they survive the restart.
			for (TxEntry e : TxQueue) {
				if (!e.Stored && SFAllowed(e)) {
					StoreFlag(e);
					SFStore.add(e);
				}
			}
			SaveStore();
			break;
		}
	}

	private static long now()
	{
		return System.nanoTime() / 1000000L;
	}

	private void Tick()
	{
		if (bClosed)
			return;
		long t = now();
		CommsConfig cfg = commsCfg;

		if (!bConnected && bConnectWanted && t >= lNextConnect)
			Connect();

		ExpireQueue(t);

		if (!bConnected || cfg == null)
			return;

		// Ack wait and retransmission
		if (CurrTx != null && (t - CurrTx.Sent) >= cfg.iWaitForACKTime) {
			if (CurrTx.Retries < cfg.iMaxRetransmits) {
				CurrTx.Retries++;
				SendData(CurrTx);
			} else {
				cLog.state("No ACK for " + cLog.getOutPktName(CurrTx.PacketType) + " Mod:" + CurrTx.Mod + " after " + CurrTx.Retries + " retries");
				TxEntry failed = CurrTx;
				CurrTx = null;
				TxFailed(failed);
			}
		}

		// Keep-alive pings while the host is silent
		if (cfg.PingCfg.bUseKeepAlive) {
			if (iPingsUnanswered == 0) {
				if ((t - lLastRx) >= cfg.PingCfg.iCfgTime)
					SendPing();
			} else if ((t - lLastPing) >= cfg.PingCfg.iWaitForRespTime) {
				if (iPingsUnanswered > cfg.PingCfg.iMaxRetransmits) {
					cLog.state("No answer to " + iPingsUnanswered + " pings");
					DropConnection("Ping timeout");
					return;
				}
				SendPing();
			}
		}

		if (ReportingAllowed())
			GpsRep.runReportTimer();

		SendNext();
	}

	/* ---------- connection ---------- */

	/**
	 * One round over HostName/HostPort 0..3, primary first. Empty names and zero ports are
	 * skipped. After a failed round the next one starts RECONNECT_DELAY later.
	 */
	private void Connect()
	{
		CommsConfig cfg = commsCfg;
		if (cfg == null) {
			cLog.state("Connect: no configuration");
			lNextConnect = now() + RECONNECT_DELAY;
			return;
		}
		cLog.connectionState("Connecting");

		boolean anyHost = false;
		for (int idx = 0; idx < CommsConfig.COMM_CFG_MAX_DNS && bConnectWanted && !bClosed; idx++) {
			String host = cfg.HostName[idx];
			int port = cfg.HostPort[idx];
			if (host == null || host.trim().length() == 0 || port <= 0)
				continue;
			host = host.trim();
			anyHost = true;
			iAttempts++;
			cLog.state("Connecting to " + host + ":" + port + " attempt " + iAttempts);

			InetAddress addr;
			try {
				addr = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				ReportFailure(AppNotify.TYPE_FAILED_DNS, idx, "DNS failed for " + host);
				continue;
			}

			Socket s = new Socket();
			ConnectingSocket = s;
			try {
				s.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT);
			} catch (IOException e) {
				try {
					s.close();
				} catch (IOException e2) {}
				// Closed by commsDisconnect or close: not a failure.
				if (!bConnectWanted || bClosed)
					break;
				ReportFailure(AppNotify.TYPE_FAILED_CONNECT, idx, "Connect failed to " + host + ":" + port + " " + e.getMessage());
				continue;
			} finally {
				ConnectingSocket = null;
			}

			if (!bConnectWanted || bClosed) {
				try {
					s.close();
				} catch (IOException e) {}
				break;
			}
			SocketUp(s, host + ":" + port);
			return;
		}

		if (!anyHost)
			cLog.state("Connect: no host configured");
		cLog.connectionState("Disconnected");
		lNextConnect = now() + RECONNECT_DELAY;
	}

	private void ReportFailure(final int type, final int hostIdx, final String text)
	{
		cLog.state(text);
		final int attempt = iAttempts;
		MainHandler.post(new Runnable() {
			public void run() {
				try {
					CommsServ.onFailedAttempt(attempt, text);
					CommsServ.notifyApp(type, hostIdx);
				} catch (RuntimeException e) {
					Log.w(ComConst.DEBUG_TAG, "No client for failed attempt: " + text);
				}
			}
		});
	}

	private void SocketUp(Socket s, String where)
	{
		try {
			s.setTcpNoDelay(true);
			s.setKeepAlive(true);
			SocketOutput = s.getOutputStream();
			HostSocket = s;
			CommsRx = new CommsReceive(this, new DataInputStream(new BufferedInputStream(s.getInputStream())));
			RxThread = CommsRx.cThreadRx;
		} catch (IOException e) {
			cLog.state("Socket set-up failed: " + e.getMessage());
			try {
				s.close();
			} catch (IOException e2) {}
			lNextConnect = now() + RECONNECT_DELAY;
			return;
		}

		bConnected = true;
		iAttempts = 0;
		bUseCrc = false;
		iLastRxMod = -1;
		lLastRx = now();
		iPingsUnanswered = 0;
		cLog.connectionState("Connected");
		cLog.state("Connected to " + where);
		NotifyConnection(true);

		// Stored packets go first, in the order they were stored, each with fresh retries.
		for (TxEntry e : SFStore)
			e.Retries = 0;
		TxQueue.addAll(0, SFStore);
		SendNext();
	}

	/**
	 * Closes the socket. The packet in flight goes back to the head of the queue; stored ones
	 * stay only in the store.
	 */
	private void DropConnection(String why)
	{
		if (CommsRx != null) {
			CommsRx.close();
			CommsRx = null;
		}
		RxThread = null;
		if (HostSocket != null) {
			try {
				HostSocket.close();
			} catch (IOException e) {}
			HostSocket = null;
		}
		SocketOutput = null;

		if (CurrTx != null) {
			TxQueue.addFirst(CurrTx);
			CurrTx = null;
		}
		Iterator<TxEntry> it = TxQueue.iterator();
		while (it.hasNext()) {
			if (it.next().Stored)
				it.remove();
		}

		if (bConnected) {
			bConnected = false;
			cLog.connectionState("Disconnected");
			cLog.state("Disconnected: " + why);
			NotifyConnection(false);
		}
		lNextConnect = now() + RECONNECT_DELAY;
	}

	private void NotifyConnection(final boolean up)
	{
		MainHandler.post(new Runnable() {
			public void run() {
				try {
					CommsServ.onHostConnectionChange(up);
				} catch (RuntimeException e) {
					Log.w(ComConst.DEBUG_TAG, "No client for connection change");
				}
			}
		});
	}

	/* ---------- framing ---------- */

	/**
	 * Builds the wire bytes of one frame: STX, LEN u16, FLAGS, MOD, payload, CRC16 u16 when FLAGS
	 * has the CRC bit, ETX. LEN counts the unescaped bytes between STX and ETX, and the CRC covers
	 * LEN through the payload. Each STX, ETX or DLE between STX and ETX goes out as DLE, b|0x80.
	 */
	private static byte[] BuildFrame(int flags, int mod, char[] payload)
	{
		boolean crc = (flags & ComConst.PKT_FLAG_CRC) != 0;
		int len = 4 + payload.length + (crc ? 2 : 0);
		char[] f = new char[len + 2];
		CommUtils utils = new CommUtils();

		f[0] = ComConst.PKT_STX;
		utils.insertShort(f, 1, len);
		f[3] = (char) (flags & 0xFF);
		f[4] = (char) (mod & 0xFF);
		for (int i = 0; i < payload.length; i++)
			f[5 + i] = (char) (payload[i] & 0xFF);
		if (crc)
			utils.insertShort(f, len - 1, new CRC16().GetCrc16(f, 1, len - 2));
		f[len + 1] = ComConst.PKT_ETX;

		ByteArrayOutputStream out = new ByteArrayOutputStream(f.length + 16);
		out.write(ComConst.PKT_STX);
		for (int i = 1; i <= len; i++) {
			int b = f[i];
			if (b == ComConst.PKT_STX || b == ComConst.PKT_ETX || b == ComConst.PKT_DLE) {
				out.write(ComConst.PKT_DLE);
				out.write(b | 0x80);
			} else {
				out.write(b);
			}
		}
		out.write(ComConst.PKT_ETX);
		return out.toByteArray();
	}

	private boolean SendFrame(int flags, int mod, char[] payload)
	{
		if (SocketOutput == null)
			return false;
		flags |= ComConst.PKT_FLAG_DIR | ComConst.PKT_FLAG_GPRS;
		if (bUseCrc)
			flags |= ComConst.PKT_FLAG_CRC;
		try {
			SocketOutput.write(BuildFrame(flags, mod, payload));
			SocketOutput.flush();
			return true;
		} catch (IOException e) {
			cLog.state("Socket write failed: " + e.getMessage());
			DropConnection("Write error");
			return false;
		}
	}

	private void SendLink(char[] payload)
	{
		SendFrame(ComConst.PKT_FLAG_LINK, 0, payload);
	}

	/**
	 * 'A', acked mod count, vehicle id u16.
	 */
	private void SendAck(int mod)
	{
		char[] p = new char[4];
		p[0] = 'A';
		p[1] = (char) (mod & 0xFF);
		Utils.insertShort(p, 2, VehicleId());
		cLog.out("ACK Mod:" + mod);
		SendLink(p);
	}

	/**
	 * 'P', vehicle id u16, sequence u16. The host answers 'R' with the same fields.
	 */
	private void SendPing()
	{
		char[] p = new char[5];
		iPingSeq = (iPingSeq + 1) & 0xFFFF;
		p[0] = 'P';
		Utils.insertShort(p, 1, VehicleId());
		Utils.insertShort(p, 3, iPingSeq);
		iPingsUnanswered++;
		lLastPing = now();
		cLog.out("PING " + iPingSeq);
		SendLink(p);
	}

	private int VehicleId()
	{
		CommsConfig cfg = commsCfg;
		return (cfg != null) ? (cfg.VehicleId & 0xFFFF) : 0;
	}

	/* ---------- outbound ---------- */

	private void HandleAppPacket(AppPacket aPkt)
	{
		if (aPkt == null)
			return;
		CommsConfig cfg = commsCfg;
		char[] payload = null;
		try {
			payload = (cfg != null) ? BuildPayload(aPkt) : null;
		} catch (RuntimeException e) {
			cLog.state("Build failed for " + cLog.getOutPktName(aPkt.PacketType) + ": " + e);
		}
		if (payload == null) {
			cLog.state("Not sent: " + cLog.getOutPktName(aPkt.PacketType) + " (0x" + Integer.toHexString(aPkt.PacketType) + ")" + ((cfg == null) ? ", no configuration" : ""));
			SendStatus(aPkt.PacketType, aPkt.AppModCount, aPkt.Obj, inPacketStatus.STATUS_FAILED);
			return;
		}

		OutboundPacket op = new OutboundPacket();
		op.VehicleId = cfg.VehicleId;
		op.PacketType = aPkt.PacketType;
		op.SandF = false;
		op.JobNumber = aPkt.JobNumber;
		op.Odometer = (aPkt.Odometer != -1) ? aPkt.Odometer : lOdometer;
		if (bMeterOn || aPkt.PacketType == outMeterEvent.PacketType)
			op.MeterAmount = lMeterAmount;

		// A status answering a request for extra GPS goes out with the extended block.
		boolean extSaved = PktBuilder.useExtendedGps;
		if (bExtGpsOnce && aPkt.PacketType == outStatusResponse.PacketType) {
			PktBuilder.useExtendedGps = true;
			bExtGpsOnce = false;
		}
		Location loc = GpsRep.getLocation();
		GPS gps = GpsRep.getGPS();
		SetBuilderLocation(loc, gps);
		char[] data = PktBuilder.WrapPacket(op, payload);
		PktBuilder.useExtendedGps = extSaved;

		// Byte 3 of the wrapped data is its status; 0x80 means a GPS block went with it. A status
		// report also restarts the reporter's time, with or without a fix.
		if ((data[3] & 0x80) != 0 || aPkt.PacketType == outStatusResponse.PacketType)
			GpsRep.setLastReportedLocation(loc, gps);

		TxEntry e = new TxEntry();
		e.PacketType = aPkt.PacketType;
		e.AppModCount = aPkt.AppModCount;
		e.Obj = aPkt.Obj;
		e.SandF = aPkt.StorAndFoward;
		e.Data = data;
		e.Queued = now();
		TxQueue.add(e);
		SendNext();
	}

	/**
	 * Mock fixes go out as 0,0 unless FLAG_MOCK_LOC allows them; the app hears when that starts
	 * and stops.
	 */
	private void SetBuilderLocation(Location loc, GPS gps)
	{
		CommsConfig cfg = commsCfg;
		boolean mock = (loc != null) && loc.isFromMockProvider();
		if (mock != bMock) {
			bMock = mock;
			cLog.state(mock ? "Mock location ON" : "Mock location OFF");
			final int type = mock ? AppNotify.TYPE_MOCK_ON : AppNotify.TYPE_MOCK_OFF;
			MainHandler.post(new Runnable() {
				public void run() {
					try {
						CommsServ.notifyApp(type, 0);
					} catch (RuntimeException e) {
						Log.w(ComConst.DEBUG_TAG, "No client for mock notice");
					}
				}
			});
		}
		boolean hide = mock && (cfg == null || (cfg.Flags & CommsConfig.FLAG_MOCK_LOC) == 0);
		PktBuilder.setLocation(loc, GpsRep.getLocationStatus(), hide);
		PktBuilder.setLocation(gps);
	}

	/**
	 * The payload for the packet type, or null for a type with no builder.
	 */
	private char[] BuildPayload(AppPacket a)
	{
		switch (a.PacketType) {
		case 0x01: return PktBuilder.BuildMdtConfiguration((outMdtConfiguration) a.Obj);
		case 0x02: return PktBuilder.BuildFormData((outFormData) a.Obj);
		case 0x03: return PktBuilder.BuildJobResponse((outJobResponse) a.Obj);
		case 0x04: return PktBuilder.BuildBidResponse((outBidResponse) a.Obj);
		case 0x05: return PktBuilder.BuildBookRequest((outBookRequest) a.Obj);
		case 0x06: return PktBuilder.BuildGeneralRequest((outGeneralRequest) a.Obj);
		case 0x07: return PktBuilder.BuildMeterEvent((outMeterEvent) a.Obj);
		case 0x08: return PktBuilder.BuildStatusResponse((outStatusResponse) a.Obj);
		case 0x09: return PktBuilder.BuildVoicRequest((outVoiceRequest) a.Obj);
		case 0x0A: return PktBuilder.BuildEmergency((outEmergency) a.Obj);
		case 0x0B: return PktBuilder.BuildVersionDetails((outVersionDetails) a.Obj);
		case 0x0C: return PktBuilder.BuildSystemEvent((outSystemEvent) a.Obj);
		case 0x0D: return PktBuilder.BuildMeterStats((outMeterStats) a.Obj);
		case 0x0E: return PktBuilder.BuildGeneralExtendedRequest((outGeneralExtReq) a.Obj);
		case 0x0F: return PktBuilder.BuildSignOnRequest((outSignOnReq) a.Obj);
		case 0x10: return PktBuilder.BuildPaymentComplete((outPaymentComplete) a.Obj);
		case 0x11: return PktBuilder.BuildExtendedFormData((outFormData) a.Obj);
		case 0x13: return PktBuilder.BuildTripReport((outTripReport) a.Obj);
		case 0x14: return PktBuilder.BuildMDTInfo((outMDTInfo) a.Obj);
		case 0x16: return PktBuilder.BuildTextMessage((outTextMessage) a.Obj);
		default: return null;
		}
	}

	/**
	 * Stop-and-wait: one data frame in flight until its ack.
	 */
	private void SendNext()
	{
		if (!bConnected || CurrTx != null || TxQueue.isEmpty())
			return;
		CurrTx = TxQueue.poll();
		if (CurrTx.Mod < 0)
			CurrTx.Mod = NextMod();
		SendData(CurrTx);
	}

	/**
	 * With FLAG_USE_MOD frames count 1..255 and an ack must carry the count; without it the count
	 * is 0 and any ack answers the frame in flight.
	 */
	private int NextMod()
	{
		CommsConfig cfg = commsCfg;
		if (cfg == null || (cfg.Flags & CommsConfig.FLAG_USE_MOD) == 0)
			return 0;
		iTxMod = (iTxMod % 255) + 1;
		return iTxMod;
	}

	private void SendData(TxEntry e)
	{
		e.Sent = now();
		cLog.out(cLog.getOutPktName(e.PacketType) + " Mod:" + e.Mod + ((e.Retries > 0) ? " Retry:" + e.Retries : "")
				+ (e.Stored ? " S&F" : "") + " Len:" + e.Data.length);
		SendFrame(ComConst.PKT_FLAG_ACK_EXP | Math.min(e.Retries, 7), e.Mod, e.Data);
	}

	private void HandleAck(LinkPacket lp)
	{
		CommsConfig cfg = commsCfg;
		if (CurrTx == null) {
			cLog.in("ACK Mod:" + lp.ModCnt + " with nothing in flight");
			return;
		}
		// An ack without the vehicle id reads as -1, or as 0 when the frame is padded.
		if (lp.VehId != -1 && lp.VehId != 0 && lp.VehId != VehicleId()) {
			cLog.in("ACK for vehicle " + lp.VehId + " ignored");
			return;
		}
		boolean useMod = cfg != null && (cfg.Flags & CommsConfig.FLAG_USE_MOD) != 0;
		if (useMod && lp.ModCnt != CurrTx.Mod) {
			cLog.in("ACK Mod:" + lp.ModCnt + " does not match Mod:" + CurrTx.Mod);
			return;
		}
		TxEntry done = CurrTx;
		CurrTx = null;
		cLog.in("ACK " + cLog.getOutPktName(done.PacketType) + " Mod:" + lp.ModCnt);
		SendStatus(done.PacketType, done.AppModCount, done.Obj, inPacketStatus.STATUS_HOST_ACK);

		if (done.Stored) {
			SFStore.remove(done);
			SaveStore();
			NotifyStoreCount();
		}
		SendNext();
	}

	private boolean SFAllowed(TxEntry e)
	{
		CommsConfig cfg = commsCfg;
		return e.SandF && cfg != null && (cfg.Flags & CommsConfig.FLAG_SF) != 0;
	}

	/**
	 * Sets the store-and-forward bit (0x08) in the status byte of the wrapped data.
	 */
	private static void StoreFlag(TxEntry e)
	{
		e.Stored = true;
		e.Retries = 0;
		e.Data[3] |= 0x08;
	}

	/**
	 * Undelivered: stored when S&F is allowed for it, else reported failed.
	 */
	private void TxFailed(TxEntry e)
	{
		if (e.Stored) {
			// Still in the store; tried again on the next connection.
			TxQueue.remove(e);
			return;
		}
		if (SFAllowed(e)) {
			StoreFlag(e);
			SFStore.add(e);
			SaveStore();
			cLog.state("Stored " + cLog.getOutPktName(e.PacketType) + ", " + SFStore.size() + " in store");
			SendStatus(e.PacketType, e.AppModCount, e.Obj, inPacketStatus.STATUS_STORED);
			NotifyStoreCount();
		} else {
			cLog.state("Failed " + cLog.getOutPktName(e.PacketType));
			SendStatus(e.PacketType, e.AppModCount, e.Obj, inPacketStatus.STATUS_FAILED);
		}
	}

	/**
	 * Queued packets older than iMaxTimeToLive give up. Stored ones wait for as long as it takes.
	 */
	private void ExpireQueue(long t)
	{
		CommsConfig cfg = commsCfg;
		if (cfg == null)
			return;
		LinkedList<TxEntry> expired = new LinkedList<TxEntry>();
		Iterator<TxEntry> it = TxQueue.iterator();
		while (it.hasNext()) {
			TxEntry e = it.next();
			if (!e.Stored && (t - e.Queued) >= cfg.iMaxTimeToLive) {
				it.remove();
				expired.add(e);
			}
		}
		for (TxEntry e : expired) {
			cLog.state("Time to live over for " + cLog.getOutPktName(e.PacketType));
			TxFailed(e);
		}
	}

	private void SendStatus(char type, int appModCount, Object obj, int status)
	{
		inPacketStatus st = new inPacketStatus();
		st.Status = status;
		st.PacketTypeResolved = type;
		st.AppModCount = appModCount;
		st.Obj = obj;
		AppPacket a = new AppPacket();
		a.PacketType = inPacketStatus.PacketType;
		a.AppModCount = appModCount;
		a.Obj = st;
		ToApp(a);
	}

	/**
	 * Count of stored packets as SF_COUNT, then SF_CLEAR once the store is empty.
	 */
	private void NotifyStoreCount()
	{
		final int count = SFStore.size();
		MainHandler.post(new Runnable() {
			public void run() {
				try {
					CommsServ.notifyApp(count);
					if (count == 0)
						CommsServ.notifyApp(AppNotify.TYPE_SF_CLEAR, 0);
				} catch (RuntimeException e) {
					Log.w(ComConst.DEBUG_TAG, "No client for S&F count");
				}
			}
		});
	}

	/* ---------- store-and-forward file ---------- */

	private File StoreFile()
	{
		return new File(CommsServ.getApplicationContext().getFilesDir().getAbsolutePath() + "/config", SF_FILE);
	}

	/**
	 * One line per stored packet: type, app mod count and wrapped data, as hex.
	 */
	private void SaveStore()
	{
		File f = StoreFile();
		if (SFStore.isEmpty()) {
			f.delete();
			return;
		}
		BufferedWriter w = null;
		try {
			f.getParentFile().mkdirs();
			w = new BufferedWriter(new FileWriter(f, false));
			for (TxEntry e : SFStore) {
				StringBuilder sb = new StringBuilder();
				sb.append(Integer.toHexString(e.PacketType)).append(' ').append(Integer.toHexString(e.AppModCount)).append(' ');
				for (char c : e.Data)
					sb.append(String.format("%02x", c & 0xFF));
				w.write(sb.toString());
				w.write("\n");
			}
			w.close();
		} catch (IOException e) {
			cLog.state("S&F store write failed: " + e.getMessage());
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {}
			}
		}
	}

	private void LoadStore()
	{
		File f = StoreFile();
		if (!f.exists())
			return;
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(f));
			String line;
			while ((line = r.readLine()) != null) {
				String[] parts = line.trim().split(" ");
				if (parts.length != 3)
					continue;
				TxEntry e = new TxEntry();
				try {
					e.PacketType = (char) Integer.parseInt(parts[0], 16);
					e.AppModCount = (int) Long.parseLong(parts[1], 16);
					e.Data = Utils.ByteToChar(CommUtils.hexStringToBytes(parts[2]));
				} catch (RuntimeException ex) {
					cLog.state("S&F store: unreadable line skipped");
					continue;
				}
				for (int i = 0; i < e.Data.length; i++)
					e.Data[i] &= 0xFF;
				e.SandF = true;
				e.Stored = true;
				e.Queued = now();
				SFStore.add(e);
			}
			r.close();
			cLog.state("S&F store: " + SFStore.size() + " packets from last run");
		} catch (Exception e) {
			cLog.state("S&F store read failed: " + e.getMessage());
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {}
			}
		}
	}

	/* ---------- inbound ---------- */

	private void HandleRxFrame(char[] frame)
	{
		lLastRx = now();
		iPingsUnanswered = 0;

		LinkHeader lh = PktParser.parseWrapper(frame);
		if (!lh.Inbound) {
			cLog.in("Frame with the outbound direction flag ignored");
			return;
		}
		// Answer in kind: once the host sends a CRC, so do we.
		if (lh.CrcAppeneded)
			bUseCrc = true;
		if (lh.AckExpected)
			SendAck(lh.ModCount);

		if (lh.LinkMsg) {
			HandleLinkMsg(PktParser.parseLinkMsg(lh.Pkt));
			return;
		}

		// A retransmission of the frame just handled is only acked again.
		if (lh.RetryCount > 0 && lh.ModCount == iLastRxMod) {
			cLog.in("Duplicate Mod:" + lh.ModCount + " Retry:" + lh.RetryCount);
			return;
		}
		iLastRxMod = lh.ModCount;

		DispatchData(PktParser.parseDataPacket(lh.Pkt), lh.ModCount);
	}

	private void HandleLinkMsg(LinkPacket lp)
	{
		CommsConfig cfg = commsCfg;
		switch (lp.Type) {
		case 'A':
			HandleAck(lp);
			break;
		case 'I':
			cLog.in("Keep-alive: " + lp.SendKeepAlive + " every " + lp.PingTime + " ms");
			if (cfg != null) {
				if (lp.PingTime > 0)
					cfg.PingCfg.iCfgTime = lp.PingTime;
				cfg.PingCfg.bUseKeepAlive = lp.SendKeepAlive;
			}
			break;
		case 'P': {
			// The host's ping: answer 'R' with its data.
			cLog.in("PING " + lp.DependData);
			char[] p = new char[5];
			p[0] = 'R';
			Utils.insertShort(p, 1, VehicleId());
			Utils.insertShort(p, 3, lp.DependData);
			cLog.out("PING REPLY " + lp.DependData);
			SendLink(p);
			break;
		}
		case 'R':
			cLog.in("PING REPLY " + lp.DependData);
			break;
		default:
			cLog.in("Unknown link message 0x" + Integer.toHexString(lp.Type));
			break;
		}
	}

	private void DispatchData(DataPacket dp, int mod)
	{
		InPacketParser parser = PktParser;
		char[] b = dp.Pkt;
		char type = dp.PacketType;
		int sub = 0;
		Object obj;

		switch (type) {
		case 0x01: {
			inTerminalConfig tc = parser.parseTerminalConfig(b);
			ApplyTerminalConfig(tc);
			obj = tc;
			break;
		}
		case 0x02: {
			inSystemConfig sc = parser.parseSystemConfig(b);
			sub = sc.SubType;
			obj = sc;
			break;
		}
		case 0x03: obj = parser.parseTextMessage(b); break;
		case 0x04: obj = parser.parseJobOffer(b); break;
		case 0x05: obj = parser.parseJobCancel(b); break;
		case 0x06: obj = parser.parseBidOffer(b); break;
		case 0x07: obj = parser.parseZonePosistion(b); break;
		case 0x08: {
			// Answered here with the reporter's status; the app is not involved.
			inStatusReq sr = parser.parseStatusRequest(b);
			cLog.in(cLog.getInPktName(type, 0) + " Mod:" + mod + " ExtraGps:" + sr.SendWithExtraGps);
			bExtGpsOnce = sr.SendWithExtraGps;
			GpsRep.sendStatusResponse(sr);
			return;
		}
		case 0x09: obj = parser.parseFormRequest(b); break;
		case 0x0A: obj = parser.parseVoiceGrant(b); break;
		case 0x0B: obj = parser.parseSystemControl(b); break;
		case 0x0C: {
			inPos pos = parser.parsePosMessage(b);
			sub = pos.SubType;
			obj = pos;
			break;
		}
		case 0x0D: obj = parser.parseMessageResponse(b); break;
		case 0x0E: obj = parser.parseSystemBroadcast(b); break;
		case 0x0F: obj = parser.parseVehicleDataMessage(b); break;
		case 0x10:
			// The detailed offer reaches the app as a job offer.
			obj = parser.parseDetailedJobOffer(b);
			type = inJobOffer.PacketType;
			break;
		case 0x31: obj = parser.parseCommandMessage(b); break;
		case 0x32: obj = parser.parseTripId(b); break;
		default:
			cLog.in("Unknown Pkt 0x" + Integer.toHexString(type) + " Mod:" + mod + " Len:" + dp.PacketLength);
			return;
		}

		cLog.in(cLog.getInPktName(dp.PacketType, sub) + " Mod:" + mod + " Len:" + dp.PacketLength + "\r\n" + obj);
		AppPacket a = new AppPacket();
		a.PacketType = type;
		a.Obj = obj;
		ToApp(a);
	}

	private void ToApp(final AppPacket a)
	{
		MainHandler.post(new Runnable() {
			public void run() {
				try {
					CommsServ.sendToApp(a);
				} catch (RuntimeException e) {
					Log.w(ComConst.DEBUG_TAG, "No client for packet 0x" + Integer.toHexString(a.PacketType));
				}
			}
		});
	}

	/* ---------- GPS reporting ---------- */

	/**
	 * Report timing and the extended GPS block follow the terminal config.
	 */
	private void ApplyTerminalConfig(inTerminalConfig tc)
	{
		PktBuilder.termCfgReceived = true;
		PktBuilder.useExtendedGps = tc.GpsReporting.useExtended;
		BaseReportCfg = tc.GpsReporting;
		ApplyReportCfg();
	}

	/**
	 * Hands the reporter the terminal's reporting config, or a copy reporting by time at least
	 * every FAST_REPORT_TIME while more frequent reporting is on (asked by the app, or en route
	 * with FLAG_INCREASE_GPS_ONCALL). Runs on the main thread, where the reporter's location
	 * listener lives.
	 */
	private void ApplyReportCfg()
	{
		MainHandler.post(new Runnable() {
			public void run() {
				GpsReporting base = BaseReportCfg;
				CommsConfig cfg = commsCfg;
				boolean fast = bMoreFrequent
						|| (bEnroute && cfg != null && (cfg.Flags & CommsConfig.FLAG_INCREASE_GPS_ONCALL) != 0);
				if (!fast) {
					GpsRep.setReportCfg((base != null) ? base : DefaultReportCfg());
					return;
				}
				GpsReporting f = DefaultReportCfg();
				if (base != null) {
					f.whileIdle = base.whileIdle;
					f.whileOnCall = base.whileOnCall;
					f.whileBooked = base.whileBooked;
					f.useDistance = base.useDistance;
					f.useExtended = base.useExtended;
					f.useAndOr = base.useAndOr;
					f.useRef = base.useRef;
					f.useScalingFactor = base.useScalingFactor;
					f.reportingDistance = base.reportingDistance;
					f.reportingTime = base.reportingTime;
					f.referenceLatitude = base.referenceLatitude;
					f.referenceLongitude = base.referenceLongitude;
					f.scalingFactor = base.scalingFactor;
				}
				f.useTime = true;
				if (f.reportingTime <= 0 || f.reportingTime > FAST_REPORT_TIME)
					f.reportingTime = FAST_REPORT_TIME;
				GpsRep.setReportCfg(f);
			}
		});
	}

	/**
	 * The reporter's own starting values, for use before any terminal config.
	 */
	private static GpsReporting DefaultReportCfg()
	{
		GpsReporting cfg = new GpsReporting();
		cfg.whileIdle = true;
		cfg.whileBooked = true;
		cfg.whileOnCall = true;
		cfg.reportingDistance = 3000;
		cfg.scalingFactor = 100;
		return cfg;
	}

	/**
	 * Position reports follow the terminal config's while-idle/booked/on-call bits for the app
	 * state; an emergency always reports.
	 */
	private boolean ReportingAllowed()
	{
		GpsReporting cfg = BaseReportCfg;
		if (cfg == null)
			return true;
		switch (iAppState) {
		case DriveLinQCommsService.APP_STATE_BOOKED:
			return cfg.whileBooked;
		case DriveLinQCommsService.APP_STATE_ENROUTE:
		case DriveLinQCommsService.APP_STATE_PICKED_UP:
		case DriveLinQCommsService.APP_STATE_PAYMENT_MODE:
			return cfg.whileOnCall;
		case DriveLinQCommsService.APP_STATE_EMERGENCY:
			return true;
		default:
			return cfg.whileIdle;
		}
	}
}
