package mkc.drivelinq.comm.GPSFeed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;

import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.comm.GPSFeed.Packet.CommsPacket;
import mkc.drivelinq.comm.GPSFeed.Packet.MsgHdr;
import mkc.drivelinq.comm.GPSFeed.Packet.Pkt03_MDTStatus;
import mkc.drivelinq.comm.GpsReporter;
import mkc.drivelinq.config.GPSFeedConfig;

/**
 * GPSFeedCommsProc manages the GPS feed UDP link for the Comms Service.
 * The ProcHandler thread is used so that it serializes all events.
 */
public class GPSFeedCommsProc {
	/**
	 * Main states for the processor.
	 */
	private	static	final	int		PROC_STATE_INIT					=	1;
	private	static	final	int		PROC_STATE_CONFIGURED			=	2;
	private	static	final	int		PROC_STATE_CONNECTION_START		=	3;
	private	static	final	int		PROC_STATE_RECONNECTING			=	4;
	private	static	final	int		PROC_STATE_CONNECT				=	5;
	private static	final	int		PROC_STATE_DISCONNECT			=	6;
	private	static	final	int		PROC_STATE_SOCKET_CONNECTED		=	7;
	private	static	final	int		PROC_STATE_SOCKET_DISCONNECTED	=	8;
	private	static	final	int		PROC_STATE_RECONNECT			=	9;
						
	// Main State messages
	private	static	final	int		PROC_MSG_CONFIG					=	1;
	private	static	final	int		PROC_MSG_CONNECT				=	2;
	private	static	final	int		PROC_MSG_DISCONNECT				=	3;
	private	static	final	int		PROC_MSG_TIMER					=	4;
	private	static	final	int		PROC_MSG_SOCKET_DISCONNECTED	=	5;
	private	static	final	int		PROC_MSG_IN_DATA				=	6;
	private	static	final	int		PROC_MSG_OUT_DATA				=	7;

	// Comms State
	private	int				commsState			=	PROC_STATE_INIT;
	private	long			commsStateTime		=	0;
	
	public	CommsLog		cLog;
	
	// Application State
	public	int				iAppState;
	private	long			iReportedTime;
	public	boolean			bEmergency;
	public	int				iDriverId;
	public	int				iZoneId;
	public	int				iJobNumber;
	public	boolean			bMtrState;
	
	// Message flow control
	private	int				iModuloCount;
	
	private DriveLinQCommsService	CommsServ			=	null;
	private Handler	ProcHandler 	=	null;

	// Socket interface
	private DatagramSocket	hSocket =	null;
	private DataOutputStream	SocketOutput=	null;
	private InetAddress	ipAddr;
	private CommsReceive	CommsRx =	null;

	// Outbound MsgQueue
	private LinkedList<CommsPacket>	hListOutQ	=	new LinkedList<CommsPacket>();
	private CommsPacket	CurrPkt		=	null;

	// Packet Builder/Parser
	private CommsPacketBuilder	PktBuilder	=	null;
	private	CommsPacketParser	PktParser	=	null;
	
	// Configuration
	private	GPSFeedConfig hCfg	=	null;

	// Current GPS
	private	GpsReporter	pGPSReport	=	null;
	public	long	lOdometer	=	0;
	public	long	lMeterAmount =	0;
	
	/*
	 * Main processing thread launch
	 */
	Thread			cThreadProc			= null;
	Thread			cThreadTimer		= null;
	private boolean	bTimerRunning		= false;
	private boolean bConnectRxd			= false;

	public GPSFeedCommsProc(DriveLinQCommsService commsServ, GpsReporter reporter) {
		
		Log.d("GPSFeed", "GPSFeedCommsProc");
		
		 try {	
			 
			//	Save pointer to the application
			CommsServ			=	commsServ;
			cLog	 = new CommsLog(CommsServ);
			pGPSReport =	reporter;
			cLog.state("GPSFeedCommsProc: started");

			//	Configuration
			hCfg =	new	GPSFeedConfig(CommsServ);

			//	Create Packet Builder/Parser
			PktBuilder	=	new CommsPacketBuilder(this, hCfg);
			PktParser		=	new	CommsPacketParser();

			//	Driver state
			iAppState			=	DriveLinQCommsService.APP_STATE_LOGGED_OFF;
			iReportedTime		=	SystemClock.uptimeMillis();
			bEmergency			=	false;
			iDriverId			=	0;
			iZoneId				=	0;
			iJobNumber			=	0;
			bMtrState			=	false;
			
			//	Start up the main Comms Proc thread
			cThreadProc =	new Thread(new GPSFeedCommsProcThread());
			cThreadProc.setName("GPSFeedCommProc");
			cThreadProc.start();
			
			cThreadTimer	=	new	Thread(new GPSFeedCommsProcTimerThread());
			cThreadTimer.setName("GPSFeedCommProcTimer");
			cThreadTimer.start();
			
		} catch(Exception	ex) {
				Log.d("GPSFeed", "GPSFeedCommsProc - exception: " + ex);
		 }
	}

	/**
	 * Check the status of the device internet connection.
	 */
	private boolean checkInternetConnection() {
	    // get Connectivity Manager object to check connection
	    ConnectivityManager connec =
	         (ConnectivityManager)CommsServ.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	   // Check for network connections
	   return  	((connec.getActiveNetworkInfo() != null) && (connec.getActiveNetworkInfo().isAvailable()) && (connec.getActiveNetworkInfo().isConnected()));
	}
	
	/**
	 * Configure the class with parameters
	 * @param vehicleId
	 * @param fleetId
	 * @param companyId
	 * @param uniqueId
	 */
	public void	commsConfig(String vehicleId, String fleetId, String companyId,
			String uniqueId) {
		
		if	( hCfg != null	)
		{
			//	Save the latest Comms Configuration
			hCfg.VehicleIdStr(vehicleId); hCfg.FleetIdStr(fleetId);
			hCfg.CompanyIdStr(companyId);	hCfg.UniqueId(uniqueId);

			if	( ( ProcHandler != null	) && ( hCfg.HostURL.length() > 0 ) && ( hCfg.HostPort	!= 0	) && ( hCfg.VehicleId()	!= 0	) )
				ProcHandler.sendEmptyMessage(PROC_MSG_CONFIG);
		}
	}

	/**
	 * Handle connect notification
	 */
	public void	commsConnect() {
		bConnectRxd	=	true;
		
		if	( ( ProcHandler != null	) && ( hCfg.HostURL.length() > 0 ) && ( hCfg.HostPort	!= 0	) && ( hCfg.VehicleId()	!= 0	) )
			ProcHandler.sendEmptyMessage(PROC_MSG_CONNECT);
		
	}

	/**
	 * Handle Disconnect notification
	 */
	public void	commsDisconnect() {
		bConnectRxd	=	false;
		
		if	( ( ProcHandler != null	) && ( hCfg.HostURL.length() > 0 ) && ( hCfg.HostPort	!= 0	) && ( hCfg.VehicleId()	!= 0	) )
			ProcHandler.sendEmptyMessage(PROC_MSG_DISCONNECT);
	}

	public void	close() {
		
		cLog.state("GPSFeedCommsProc: closing...");
		if	( cThreadTimer != null	)
		{
			cThreadTimer.interrupt();
			cThreadTimer =	null;
		}
		
		if	( ( cThreadProc	!= null	) && ( ProcHandler	!= null	) )
		{
			ProcHandler.removeCallbacks(cThreadProc);

			ProcHandler.getLooper().quit();
		}
		
		if ( CommsRx != null	) {
			CommsRx.close();
			CommsRx =	null;
		}

		try {
			if ( SocketOutput	!= null ) {
				SocketOutput.close();
				SocketOutput =	null;
			}

			if	( hSocket	!= null	) {
				hSocket.close();
				hSocket	=	null;
			}
		} catch (Exception e) {
			Log.e("GPSFeed", "Socket Close Error", e);
		}
	}

	/**
	 * Build and send a packet using	the message data
	 */
	public	void SendPacket(MsgHdr msg)	{
		if	( msg	!= null ) {
			
			// Get	the current	GPS	Position
			CommsPacket pkt	=	new CommsPacket	(pGPSReport.getGPS(), pGPSReport.getLocation(), pGPSReport.getLocationStatus());
			pkt.VehicleId		=	hCfg.VehicleIdStr();
			pkt.FleetId			=	hCfg.FleetIdStr();
			pkt.CompanyId		=	hCfg.CompanyIdStr();
			pkt.UniqueId		=	hCfg.UniqueId();
			pkt.PacketType	=	msg.PacketType;
			pkt.Obj					=	msg.Obj;

			if	( ProcHandler !=	null ) {
				Message	procMsg	=	ProcHandler.obtainMessage();
				procMsg.what		=	PROC_MSG_OUT_DATA;
				procMsg.obj			=	pkt;
				ProcHandler.sendMessage(procMsg);
			}
		}
	}
	
	/**
	 * Return the next packet	modulo count
	 */
	private	int	NextModulo() {
		int	iModulo		=	iModuloCount;
		
		iModuloCount										=	++iModuloCount	%	65535;

		return iModulo;
	}
	
	/**
	 * Handle state from the driver app.
	 */
	public	void	setAppState(int state	)
	{
		iAppState =	state;
	}
	
	public	void	setEmergency(boolean state)
	{
		bEmergency					=	state;
	}
	
	/**
	 * Set the driver id on the state change.
	 */
	public	void	setDriverId(int id	)
	{
		iDriverId				=	id;
	}
	
	/**
	 * Set the zone id on the state change
	 */
	public	void	setZoneId(int id)
	{
		iZoneId				=	id;
	}
	
	/**
	 * Setthe current job number to include in the
	 * state change packet. 
	 */
	public	void	setJobNumber(int id	)
	{
		iJobNumber		=	id;
	}
	
	/**
	 * Set the meter state to the packet builder
	 */
	public	void	setMeterState(boolean state) {
		if ( PktBuilder != null	) {
			PktBuilder.MeterState(state);
		}
	}
	
	/**
	 * Store the current odometer
	 */
	public	void	setOdometer(long odometer) {
		this.lOdometer		=	odometer;
	}
	
	/**
	 * Store the current meter amount
	 */
	public	void	setMeterAmount(long amount) {
		lMeterAmount		=	amount;
	}
	
	/**
	 * Set the comms state and record the time of the change.
	 */
	private void setCommsState(int	state) {
		commsState						=	state;
		commsStateTime				=	SystemClock.uptimeMillis();
	}
	    
	/**
	 * Close all communications sockets and release resources.
	 */
	private	void shutdownComms() {
		cLog.connectionState("Disconnected");
		
		if ( CommsRx != null	) {
			CommsRx.close();
		}
		
		try {
			if ( SocketOutput	!= null ) {
				SocketOutput.close();
				SocketOutput =	null;
			}

			if	( hSocket	!= null	) {
				hSocket.close();
				hSocket	=	null;
			}
			CommsRx								=	null;
		} catch (Exception e) {
			Log.e("GPSFeed", "Socket Close Error", e);
		}

	}
	
	/**
	 * Connection state machine for monitoring and managing the
	 * connection. Also handles acknowledged message success
	 * and failure cases.
	 */
	private void stateMachine() {
		// Connection state machine
		long	tick	=	SystemClock.uptimeMillis();
		
		switch (commsState) {
		case PROC_STATE_INIT:
			// Configuration and state may have changed, check for valid HostURL
			if ( ( hCfg.HostURL.length() > 0) && ( hCfg.HostPort	!= 0	) && ( hCfg.VehicleId()	!= 0	) )
				setCommsState(PROC_STATE_CONFIGURED);
			break;
			
		case PROC_STATE_CONFIGURED:
			// Waiting for connect signal
			if ( bConnectRxd )
				setCommsState(PROC_STATE_CONNECT);
			break;
			
		case PROC_STATE_CONNECTION_START:
			// Connect if the network is available, otherwise wait
			if ( checkInternetConnection() ) {
				setCommsState(PROC_STATE_CONNECT);
				break;
			}
			setCommsState(PROC_STATE_RECONNECTING);
			break;
			
		case PROC_STATE_CONNECT:
			// try to open socket
			cLog.state("Attempting connect UDP socket for host:" + hCfg.HostURL + ":" + hCfg.HostPort);
			cLog.connectionState("Connecting UDP socket");
			try {
				ipAddr = InetAddress.getByName(hCfg.HostURL);

			} catch (UnknownHostException e) {
				Log.e("GPSFeed", "Could not resolve Host Name:" + hCfg.HostURL);
				cLog.state("Could not resolve Host Name:" + hCfg.HostURL);
				break;
			}

			try {
				hSocket		=	new DatagramSocket();
				
				CommsRx		=	new	CommsReceive(this, hSocket);
				
				setCommsState(PROC_STATE_SOCKET_CONNECTED);
				cLog.state("Socket Connected");
			}
			catch (IOException e) {
				// Socket connection falure
				Log.e("GPSFeed", "Could not establish Socket connection");
				setCommsState(PROC_STATE_RECONNECT);
				cLog.state("Socket Connection Failed");
			} 

			break;
			
		case PROC_STATE_DISCONNECT:
			// disconnect socket
			cLog.state("Disconnecting Socket");
			shutdownComms();
			setCommsState(PROC_STATE_CONFIGURED);
			break;
			
		case PROC_STATE_SOCKET_CONNECTED:
			// Socket connected
			if	( CurrPkt	== null )
			{
				if	(	!hListOutQ.isEmpty() )
					CurrPkt	=	hListOutQ.removeFirst();

				if ( CurrPkt	!= null	) {
					// Assign modulo and send the packet
					CurrPkt.ModuloCnt				=	NextModulo();
					CurrPkt.RetransCnt			=	0;
					SendPacket(CurrPkt);

					if	( !CurrPkt.AckRequired() )
						CurrPkt	=	null;
				}
			}
			break;
			
		case PROC_STATE_SOCKET_DISCONNECTED:
			// Socket disconnected
			shutdownComms();
			setCommsState(PROC_STATE_RECONNECTING);
			break;

		case PROC_STATE_RECONNECTING:
			// Wait for network detection or time out
			if ( (tick - commsStateTime) > 4000) {
				// Socket to retest the Network connection
				if ( checkInternetConnection() ) {
					setCommsState(PROC_STATE_CONNECT);
				}
				else {
					// Retest the connection
					setCommsState(PROC_STATE_CONNECTION_START);
				}
			}
			break;
			
		case PROC_STATE_RECONNECT:
			// Go back to waiting before reconnecting
			setCommsState(PROC_STATE_RECONNECTING);
			break;
		}
			
		// Check the current packet for success or failure
		if ( CurrPkt != null ) {
			if ( (tick - CurrPkt.TxTimeStamp)	>	hCfg.iWaitForACKTime ) {
				Log.i("GPSFeed", "Time out Packet Type: " +	cLog.getOutPktName(CurrPkt.PacketType));

				CurrPkt.RetransCnt++;
				// Max retransmits reached
				if ( CurrPkt.RetransCnt	>=	hCfg.iMaxRetransmits	) {
					HandleFailure(CurrPkt);
					CurrPkt	=	null;
					if ( commsState == PROC_STATE_SOCKET_CONNECTED )
						setCommsState(PROC_STATE_SOCKET_DISCONNECTED);
				}
				else {
					// Retransmit
					SendPacket(CurrPkt);
				}
			}
		}

		TimeToLive();
	}	

	/**
	 * Write bytes to the socket. Return whether the write succeeded of not.
	 */
	private boolean WriteToSocket(byte[] buff) {

		boolean bOK			=	false;
		
		try {
			if ( ( buff	!= null	) && ( hSocket	!= null	) && ( ipAddr	!= null	) ) {

				cLog.diagOut(buff);

				DatagramPacket hPacket	=	new DatagramPacket(buff, buff.length, ipAddr,	hCfg.HostPort);
				hSocket.send(hPacket);

				bOK	= true;
			}
		} catch (Exception e1) {
			// Socket	write failed
			cLog.state("Socket Write Failed Disconnecting");
			setCommsState(PROC_STATE_SOCKET_DISCONNECTED);
		}
		
		return (bOK);
	}
	
	/**
	 * Build and write the packet to the socket.
	 */
	private void SendPacket(CommsPacket hMsg) {
	
		byte[]	msg;
		if	( commsState == PROC_STATE_SOCKET_CONNECTED ) {
			msg	=	PktBuilder.BuildPacket(hMsg);
			hMsg.TxTimeStamp	=	SystemClock.uptimeMillis();

			WriteToSocket(msg);
		}
	}

	/**
	 * Write the packet back to the socket as an ACK
	 */
	private void SendAck(CommsPacket hMsg) {
	
		byte[]	msg;
		msg	=	PktBuilder.BuildPacket(hMsg);
		hMsg.TxTimeStamp	=	SystemClock.uptimeMillis();

		WriteToSocket(msg);
	}
	
	/**
	 * Prcess the ACK packet if it matches the outbound packet
	 * in the Q.
	 * @param iModulo
	 */
	private boolean HandleACK(int iModulo) {
		boolean		ok	=	false;

		if ( ( CurrPkt	!= null	) && ( CurrPkt.ModuloCnt	== iModulo	) ) {
			Log.i("GPSFeed", "TXed Packet Resolved: " +	cLog.getOutPktName(CurrPkt.PacketType));
			cLog.state(	cLog.getOutPktName(CurrPkt.PacketType) + " Resolved");
			CurrPkt = null; ok = true;
		}

		return	ok;
	}
	
	/**
	 * Process failure by logging it.
	 */
	private boolean HandleFailure(CommsPacket hMsg) {
		boolean ok =	false;

		if (hMsg != null) {
			cLog.state(cLog.getOutPktName(hMsg.PacketType) + " Failed");
			ok = true;
		}

		return ok;
	}
	
	/**
	 * Handle a parsed inbound packet: resolve ACKs or reply with an ACK.
	 */
	private void HandleRxPacket(CommsPacket packet) {
		if	( packet	!= null ) {

			// Only Handle ACK packets that match TxQ
			if (packet.ACKPacket() && (CurrPkt != null)) {
				HandleACK(packet.ModuloCnt);
			}
			else if ( !packet.NAKPacket() && packet.AckRequired() ) {
				// Reverse the packet to form the ACK
				packet.Flags			&=	~CommsPacket.FLAGS_ACK_REQ;
				packet.Flags			|=	CommsPacket.FLAGS_ACK_MESSAGE;
				SendAck(packet);
			}
		}
	}

	/**
	 * Receive new Rx messages packet from a new thread after collection
	 * from the socket
	 */
	public	void	NewRxMsg(byte[] data) { 
		if	( ProcHandler !=	null ) {
			Message msg	=	ProcHandler.obtainMessage();
			msg.what		=	PROC_MSG_IN_DATA;
			msg.obj			=	data;
			ProcHandler.sendMessage(msg);
		}
	}
	

	/**
	 * A failure occurred within the receive thread
	 */
	public	void	SocketDisconnected() {
		if	( ProcHandler != null ) {
			ProcHandler.sendEmptyMessage(PROC_MSG_SOCKET_DISCONNECTED);
		}
	}

	/**
	 * Check for a Pakcet TTL, no ACK received, fail
	 */
	
	private void TimeToLive() {
		Time	currTime =	new Time();
		
		currTime.setToNow();
		
		if	( ( CurrPkt	!= null ) && ( (currTime.toMillis(true) - CurrPkt.TimeStamp.toMillis(true))	>	hCfg.iMaxTimeToLive ) ) {
			// Time-To-Live Rule
			Log.i("GPSFeed", "Time-To-Live Expired on Packet Type: " +	cLog.getOutPktName(CurrPkt.PacketType));
			HandleFailure(CurrPkt);
			CurrPkt	=	null;
		}

		// Check for expired packets in the queue
		if	( ( CurrPkt == null ) && !hListOutQ.isEmpty() ) {
			CommsPacket	packet =	hListOutQ.removeFirst();
			if (packet	!= null	) {
				if	( (currTime.toMillis(true) - packet.TimeStamp.toMillis(true))	>	hCfg.iMaxTimeToLive ) {
					// Time-To-Live Rule
					Log.i("GPSFeed", "Time-To-Live Expired on Packet Type: " +	cLog.getOutPktName(packet.PacketType));
					HandleFailure(packet);
				}
				else {
					// Packet is valid, pop back on the queue
					hListOutQ.addFirst(packet);
				}
			}
		}
	}
	
	/**
	 * Process the application state times and signal a state change on time-out.
	 */
	private void ProcessAppState() {
		long	LastMsg	=	0;
		long	Tick		=	SystemClock.uptimeMillis();

		if ( commsState > PROC_STATE_CONFIGURED ) {
			if ( !bEmergency	) {
				// Determine the message timeout based on state
				switch ( iAppState ) {
				case 0:		// Logged off
					LastMsg = hCfg.TimerLoggedOff;
					break;

				case 1:		// Logged on
					LastMsg = hCfg.TimerLoggedOn;
					break;

				case 2:		// Booked
					LastMsg = hCfg.TimerBooked;
					break;

				case 3:		// Enroute
					LastMsg = hCfg.TimerEnroute;
					break;

				case 4:		// Handled the same as pickup
				case 5:		// Pickup
					LastMsg = hCfg.TimerPickup;
						break;

				case 6:		// Suspended
					LastMsg = hCfg.TimerSuspended;
					break;
				}		
			}
			else {
				// Handle an emergency state
				LastMsg		=	hCfg.TimerEmergency;
			}
	
			if	( (Tick - iReportedTime) > LastMsg )
			{
				// State change message
				Pkt03_MDTStatus state	=	new	Pkt03_MDTStatus();

				if ( bEmergency ) {
					state.MDTState							=	Pkt03_MDTStatus.STATE_EMERGENCY;
				}
				else {
					switch ( iAppState ) {
					case DriveLinQCommsService.APP_STATE_LOGGED_OFF:
						state.MDTState					=	Pkt03_MDTStatus.STATE_LOGGED_OFF;
						break;

					case DriveLinQCommsService.APP_STATE_LOGGED_IN:
						state.MDTState					=	Pkt03_MDTStatus.STATE_IDLE;
						break;

					case DriveLinQCommsService.APP_STATE_BOOKED:
						state.MDTState					=	Pkt03_MDTStatus.STATE_BOOKED_IN;
						state.ZoneId						=	iZoneId;
						break;

					case DriveLinQCommsService.APP_STATE_ENROUTE:
						state.MDTState					=	Pkt03_MDTStatus.STATE_ENROUTE;
						state.JobNumber					=	iJobNumber;
						break;

					case DriveLinQCommsService.APP_STATE_PICKED_UP:
						state.MDTState					=	Pkt03_MDTStatus.STATE_PICKED_UP;
						state.JobNumber					=	iJobNumber;
						break;

					case DriveLinQCommsService.APP_STATE_PAYMENT_MODE:
						state.MDTState					=	Pkt03_MDTStatus.STATE_PAYMENT;
						state.JobNumber					=	iJobNumber;
						break;

					case DriveLinQCommsService.APP_STATE_SUSPENDED:
						state.MDTState					=	Pkt03_MDTStatus.STATE_DRIVER_SUSPENDED;
						break;
					}
				}

					// Send the state change message
					MsgHdr hMsg						=	new MsgHdr();
					hMsg.PacketType					=	Pkt03_MDTStatus.PacketType;
					hMsg.Obj							=	state;
					SendPacket(hMsg);

				state.DriverId	=	String.format("%d", iDriverId);

				iReportedTime		=	SystemClock.uptimeMillis();
			}
		}
	}
	
	/**
	 * Timer thread 
	 */
	private class GPSFeedCommsProcTimerThread implements Runnable {
		public GPSFeedCommsProcTimerThread() {
			super();
		}

		public void run() {

			// Enter the loop
			for (;;) {
				// Terminate before waking on exit
				if (Thread.interrupted()) {
					break;
				}

				// Check for application timeout on required message and fire state change
				if ( ( ProcHandler != null ) && !bTimerRunning )
					ProcHandler.sendEmptyMessage(PROC_MSG_TIMER);

				// Sleep briefly and check for state change;
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
					break;
				}
				
			}
		}
	}
	
	/**
	 * Main thread handler
	 */
	private class GPSFeedCommsProcThread implements Runnable {
		public GPSFeedCommsProcThread() {
			super();
		}

		public void run() {

			Looper.prepare();

			// Initialize the processor message handler
			ProcHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						switch (msg.what) {
						case PROC_MSG_CONFIG:
							// Check and handle configuration changes
							Log.i("GPSFeed", "Received Comms Configuration from App");
							Log.i("GPSFeed", "Host: " + hCfg.HostURL + ", " + hCfg.HostPort);

							if ( commsState	== PROC_STATE_INIT )
								setCommsState(PROC_STATE_CONFIGURED);
							break;

						case PROC_MSG_CONNECT:
							// Start a connection
							Log.i("GPSFeed", "Received Comms Connect from App");

							if	( commsState == PROC_STATE_CONFIGURED )
								setCommsState(PROC_STATE_CONNECT);
							break;

						case PROC_MSG_DISCONNECT:
							// Disconnect and shutdown Comms
							Log.i("GPSFeed", "Received Comms Disconnect from App");

							if	( commsState	!=	PROC_STATE_INIT ) {
								setCommsState(PROC_STATE_DISCONNECT);
							}
							break;
							
						case PROC_MSG_TIMER:
							// Application state change handling
							bTimerRunning					=	true;
							ProcessAppState();
							// Connection state machine handling
							stateMachine(); 
							bTimerRunning					=	false;
							break;

						case PROC_MSG_SOCKET_DISCONNECTED:
							if	(	commsState ==	PROC_STATE_SOCKET_CONNECTED	)
								setCommsState(PROC_STATE_SOCKET_DISCONNECTED);
							break;

						case PROC_MSG_IN_DATA:
							// Handle inbound data
							if	( !hCfg.HBadgerEnabled ) {
								cLog.diagIn((byte[]) msg.obj);

								CommsPacket packet = PktParser.PktParse((byte[]) msg.obj);
								HandleRxPacket(packet);
							}
							break;

						case PROC_MSG_OUT_DATA:
							// Handle outbound data (pass off to queue)
							hListOutQ.add((CommsPacket)	msg.obj);
							break;
						default:
							break;
						}
					} catch(Exception e)	{
						e.printStackTrace();
					}
				}
			};

			Looper.loop();

		}
	}
	
}
