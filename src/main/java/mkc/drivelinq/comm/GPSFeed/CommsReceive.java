/*
 * Receives UDP datagrams on a socket handed over by GPSFeedCommsProc, on its own thread, and
 * reassembles frames that run from a byte 1 to a byte 4. Each complete frame goes to NewRxMsg.
 * RxBuff and RxIndex persist between receives, so one frame may span several datagrams. A receive
 * error calls SocketDisconnected and ends the thread.
 */
package mkc.drivelinq.comm.GPSFeed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class CommsReceive {
	private DatagramSocket	hSocket	=	null;
	private GPSFeedCommsProc	CommsProc =	null;
	
	private boolean	connected =	false;
	
	Thread	cThreadRx		=	null;
	
	// Load the receive and parse threads
	public CommsReceive(GPSFeedCommsProc proc, DatagramSocket socket) {

		CommsProc = proc;
		hSocket		=	socket;
	
		connected =	true;
		
		cThreadRx		=	new Thread(new CommsReceiveThread());
		cThreadRx.setName("CommRxThread");
		cThreadRx.start();
	}
		
	
	// Shutdown the class running threads
	public void close() {
		connected =	false;
			
		if (cThreadRx !=	null) {
			cThreadRx.interrupt();
			cThreadRx =	null;
		}

	}
		
	/**
	 * Receive thread
	 */
	private	class	CommsReceiveThread	implements	Runnable {

		private byte[] RxBuff			=	new byte[2048];
		private byte[] RxData			=	new	byte[1024];
		private	byte	ReadByte;
		private	int		RxIndex			=	0;

		DatagramPacket rxPacket			=	new DatagramPacket(RxData, RxData.length);

		public void	run() {
			while (connected) {
				try {
					// receive shrinks the packet length to the datagram just read, so it is reset
					// each time; otherwise one short datagram would cap all later ones.
					rxPacket.setLength(RxData.length);
					hSocket.receive(rxPacket);
				}
				catch (Exception ex) {
					Log.e("GPSFeed", "Comms Rx Socket Input", ex);
					CommsProc.SocketDisconnected();
					return;
				}

				if (rxPacket.getLength() > 0) {
					try {
						DataInputStream rxReader = new DataInputStream(new ByteArrayInputStream(rxPacket.getData()));
						for (int i = 0; i < rxPacket.getLength() ; i++) {
							ReadByte = rxReader.readByte();
							switch ( ReadByte ) {
							case 1:		// Start of a packet
								// A start byte drops any partial frame and begins again with the
								// start byte at index 0.
								RxBuff		=	new byte[2048]; RxIndex		=	0;
								RxBuff[RxIndex++] =	ReadByte;
								break;

							case 4:		// End of a packet
								// An end byte arriving when the buffer is full cannot be stored,
								// so that frame is dropped.
								if (RxIndex	>=	2048) {
									Log.e("GPSFeed", "Inbound buffer length exceeded");
									RxBuff			=	new byte[2048]; RxIndex =	0;
								}
								else {
									RxBuff[RxIndex++] =	ReadByte;
									CommsProc.NewRxMsg(RxBuff);
									// A new buffer is needed because the handler keeps the array
									// it was given and reads it later.
									RxBuff		=	new byte[2048]; RxIndex		=	0;
								}
								break;

							default:
								// On overflow the collected bytes are dropped, and storing resumes
								// with the current byte.
								if (RxIndex	>=	2048) {
									Log.e("GPSFeed", "Inbound buffer length exceeded");
									RxBuff		=	new byte[2048];
									RxIndex		=	0;
								}
								RxBuff[RxIndex++] =	ReadByte;
							}
						}
					}
					catch	(Exception e) {
						// Discard the rest of the datagram
					}
				}
			}
		}	
		
	}


}
