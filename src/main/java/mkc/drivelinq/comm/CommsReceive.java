/*
 * Reads a byte stream on its own thread, cuts it into frames running from STX to ETX, removes DLE
 * escaping and hands each frame that passes the length and optional CRC checks to
 * CommsProcessor.NewRxMsg as a new array. The thread starts in the constructor and stops when the
 * stream ends, a read fails or close() is called; an end of stream or failed read is reported
 * through SocketDisconnected.
 */
package mkc.drivelinq.comm;

import android.util.Log;

import java.io.DataInputStream;

public class CommsReceive {

	private DataInputStream HostSocketInput = null;
	private CommUtils Utils = new CommUtils();
	private CRC16 Crc16 = new CRC16();
	private CommsProcessor CommsProc = null;
	private boolean connected = false;
	public static int BUFFER_SIZE = 8192;
	Thread cThreadRx = null;
	
	
	public CommsReceive(CommsProcessor CommProc, DataInputStream InputStream)
	{
		CommsProc = CommProc;
		HostSocketInput = InputStream;
		connected = true;
		cThreadRx = new Thread(new CommsReceiveThread());
		cThreadRx.setName("CommRxThread");
		cThreadRx.start();		
	}
	
	/**
	 * connected is checked only before each read, so closing the stream is what ends a read
	 * already blocked; that read then fails and SocketDisconnected is still reported.
	 */
	public void close()
	{
		connected = false;

		try
        {
            HostSocketInput.close();
            HostSocketInput = null;
        }
        catch (Exception e){}

		if (cThreadRx != null)
		{
			cThreadRx.interrupt();
			cThreadRx = null;
		}		
	}
	
	private class CommsReceiveThread implements Runnable
	{
		private int RxIndex = 0;		
		private boolean Dle = false;

		private char[] RxBuff = new char[BUFFER_SIZE];		
		private int ReadByte;

		public void run()
		{			
			while (connected){
				try 
				{
					ReadByte = HostSocketInput.read();
				} 
				catch (Exception e) 
				{
					Log.e(ComConst.DEBUG_TAG, "Comms Rx Socket Input", e);
					CommsProc.SocketDisconnected(2, 0);
					return;
				}



				if (ReadByte == -1){
					Log.e(ComConst.DEBUG_TAG, "Comms Rx Socket Read returned -1");
					CommsProc.SocketDisconnected(1, 0);
					return;
				}

				// A raw STX always restarts the frame, even right after a DLE, and discards any
				// partial frame.
				if (ReadByte == ComConst.PKT_STX)
				{
					RxIndex = 0;
					Dle = false;
				}
				
				// DLE is not stored; the next byte is kept with its top bit cleared, and because
				// the end test below checks the raw byte, an escaped byte never ends a frame.
				if (ReadByte == ComConst.PKT_DLE)
				{
					Dle = true;
				}
				else
				{
					if (Dle)
					{
						Dle = false;
                        RxBuff[RxIndex++] = (char)(ReadByte & 0x7F);
					}
					else
					{
                        RxBuff[RxIndex++] = (char)ReadByte;
					}						
				}
				
				// RxIndex counts the STX and the ETX, and that count is the length passed on.
				if ((RxBuff[0] == ComConst.PKT_STX) && (ReadByte == ComConst.PKT_ETX))
				{
					ValidatePacket(RxBuff, RxIndex);
					RxBuff[0] = 0;
					RxIndex = 0;				
					Dle = false;
				}
					
				if (RxIndex >= BUFFER_SIZE)
				{
					Log.e(ComConst.DEBUG_TAG, "Buffer Overflow..." + RxIndex);					
					RxIndex = 0;					
					RxBuff[0] = 0;
					Dle = false;					
				}					
			}
		}
	}	
			
	
	/**
	 * Frames under 6 chars are dropped. When the CRC flag is set in the char at index 3, the two
	 * chars before ETX hold a big-endian CRC; in a 10-char frame those are indexes 7 and 8.
	 */
	private void ValidatePacket(char[] RxBuff, int PacketLen)
	{		
		Log.d(ComConst.DEBUG_TAG, "Comms Rx validate new packet");

		if (PacketLen < 6){
			Log.d(ComConst.DEBUG_TAG, "Comms Rx Pkt len to small");
			return;
		}
		
		// Check CRC
		if ((RxBuff[3] & ComConst.PKT_FLAG_CRC) == ComConst.PKT_FLAG_CRC)
		{
			if (PacketLen < 8){
				Log.d(ComConst.DEBUG_TAG, "Comms Rx Pkt len too small with CRC");
				return;
			}
			int ExpectCrc = Utils.getShort(RxBuff, PacketLen-3);
			int ActualCrc = Crc16.GetCrc16(RxBuff, 1, PacketLen - 4);
			
			if (ExpectCrc != ActualCrc)
			{
				Log.d(ComConst.DEBUG_TAG, "CRC Error Exp: 0x" + Integer.toHexString(ActualCrc) + "Act: 0x" + Integer.toHexString(ExpectCrc));
				return;
			}
			else
			{
				Log.d(ComConst.DEBUG_TAG, "CRC Valid 0x" + Integer.toHexString(ActualCrc));
			}			
		}	
		
		// The frame is copied because the receiver thread reuses RxBuff for the next frame.
		char[] NewPkt = new char[PacketLen];
		
		System.arraycopy(RxBuff, 0, NewPkt, 0, PacketLen);
		
		CommsProc.NewRxMsg(NewPkt);
					
	}
}
