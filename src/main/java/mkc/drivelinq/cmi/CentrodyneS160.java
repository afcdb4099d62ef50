/*
 * Drives a serial receipt printer from a background state thread that polls its status, obeys
 * XON/XOFF flow control and sends queued print text. printerRead queues each received byte in
 * rxMsgQ and wakes the thread; print rewrites escape sequences, cuts the text into
 * printWidth-character chunks in txMsgQ and sets printing. On each pass the thread takes at most
 * one received byte, then acts by state: reset, put on line, write one chunk per pass, then report
 * done and put off line. Every timeout is measured from stateTime, which setState stamps whenever
 * the state changes.
 */
package mkc.drivelinq.cmi;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

//===========================================================================
public class CentrodyneS160 extends Printer
{
	final static int STATE_END = 0;
	final static int STATE_INIT = 1;
	final static int STATE_IDLE = 2;
	final static int STATE_WAIT_STATUS = 3;
	final static int STATE_WAIT_RESET = 4;
	final static int STATE_PRINT = 5;
	final static int STATE_XOFF = 6;
	final static int STATE_WAIT_RESPONSE = 7;
	final static int STATE_CALL_SEP = 8;
	
	final static char ESC = 0x1B;
	final static char XON = 0x11;
	final static char XOFF = 0x13;
	final static char STATUS_PAPER = 'P';
	final static char STATUS_NO_PAPER = 0x12;
	
	final static char CMD_RESET = '@';
	final static char CMD_OFF_LINE = 'F';
	final static char CMD_ON_LINE = 'O';
	final static char CMD_STATUS_REQ = 'S';
	final static char CMD_PRINT_LOGO = 'G';
	
	/**
	 * Chunk length used by print and the width reported to cmi on first connection.
	 */
	final static int printWidth = 24;
	
	/**
	 * One pair per instance, so a reopened printer starts empty.
	 */
	private LinkedList<char []> rxMsgQ = new LinkedList<char[]>();
	private LinkedList<char []> txMsgQ = new LinkedList<char[]>();
	
	private CMI cmi = null;
	private int state = STATE_INIT;
	/**
	 * State to return to when an XOFF pause ends.
	 */
	private int nextState = STATE_IDLE;
	/**
	 * Monotonic milliseconds at the last state change; every timeout subtracts it from currTime.
	 */
	private long stateTime = 0;
	private Thread stateThread = null;
	private boolean printerConnected  = false;
	private boolean printing = false;
	private int disconnectCnt = 0;
	private volatile boolean closed = false;
	
	//*******************************************************************************************
	protected boolean close() {
		// The loop checks the closed flag, so the interrupt makes it exit without waiting out the sleep.
		closed = true;
		// The volatile closed flag is what the loop is sure to see; state is a plain field.
		state = STATE_END;
		stateThread.interrupt();
		stateThread = null;
		return true;
	}
	
	//*******************************************************************************************
	private class S160StateThread implements Runnable
	{
		char [] rxPacket = null;
		long currTime;
		long sleepTime;

		public void run() {
			while(state != STATE_END && !closed) {
				// nanoTime is monotonic, so clock changes cannot shorten or stretch the timeouts.
				currTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
				rxPacket = null;

				synchronized(rxMsgQ) {
					if(!rxMsgQ.isEmpty()) {
						rxPacket = rxMsgQ.remove();
					}
				}

				if(rxPacket != null) {
					String s = "P RX Pkt - ";
					for(int i = 0; i < rxPacket.length; i++) {
						if(rxPacket[i] > ' ' && rxPacket[i] <= '~') {
							s += Character.toString(rxPacket[i]) + " ";
						} else {
							// Pads one-digit values, so 0x0A logs as "0a" rather than "a".
							if(rxPacket[i] <= 0xF) s += "0";
							s += Long.toHexString(rxPacket[i]) + " ";							
						}
					}
					cmi.cmiLog(s);
					
					// flow control: pause until XON or timeout, then resume the previous state
					if(rxPacket[0] == XOFF) {
						// Saves the interrupted state only on the first XOFF; a repeated XOFF
						// would otherwise save STATE_XOFF and never leave it.
						if(state != STATE_XOFF) nextState = state;
						setState(STATE_XOFF);
						sleepTime = 2000;
					}
				}

				switch(state) {
				case STATE_IDLE:
					if(printing) {
						setState(STATE_WAIT_RESET);
						sendCommand(CMD_RESET, null, 0);
						sleepTime = 200;
					} else if((currTime - stateTime) >= 10000) {
						setState(STATE_WAIT_STATUS);
						sendCommand(CMD_STATUS_REQ, null, 0);
						sleepTime = 2000;
					} else {
						sleepTime = 10000; 
					}
					break;
				case STATE_WAIT_STATUS:
					// Any received byte counts as a reply; its value does not change the outcome.
					if(rxPacket != null) {
						char status = rxPacket[0];

						if(!printerConnected) {
							printerConnected  = true;
							cmi.printerPrintWidth(printWidth);
							cmi.printerConnected();
						}
						disconnectCnt = 0;
						setState(STATE_IDLE);
						sleepTime = 10000; 
					} else if((currTime - stateTime) >= 2000) {
						cmi.cmiLog("Printer Wait Status time out");
						disconnectCnt++;
						// Disconnection is reported only on the fourth timeout in a row, and only
						// once until a reply resets the count.
						if(printerConnected && disconnectCnt > 3) {
							printerConnected  = false;
							cmi.printerDisconnected();
						}
						state = STATE_IDLE;
						// Backdating by 8000 ms makes the next poll fall due after 2 s instead of
						// 10 s (10000 - 8000).
						stateTime = currTime - 8000;
						sleepTime = 2000; 
					} else {
						sleepTime = 10000; 
					}
					break;
				case STATE_XOFF:
					sleepTime = 2000;
					if(rxPacket != null && rxPacket[0] == XON) {
						setState(nextState);
						sleepTime = 0;
					} else if((currTime - stateTime) >= 2000) {
						setState(nextState);
						sleepTime = 100;
					}
					break;
				case STATE_WAIT_RESPONSE:
					break;
				case STATE_WAIT_RESET:
					// Gives the printer 200 ms after the reset before sending on-line.
					if((currTime - stateTime) >= 200) {
						if(printing) {
							sendCommand(CMD_ON_LINE, null, 0);
							setState(STATE_PRINT); 
							sleepTime = 100;
						} else {
							setState(STATE_IDLE); 
							sleepTime = 10000;
						}
					}
					break;
				case STATE_PRINT:
					if(printing) {
						synchronized(txMsgQ)
						{
							// Sends one chunk per pass, about 50 ms apart, unless a received byte
							// cuts the sleep short.
							if(!txMsgQ.isEmpty()) {
								char [] pkt = txMsgQ.remove();
								write(pkt);
								sleepTime = 50;
							} else {
								printing = false;
								setState(STATE_IDLE);
								sleepTime = 10000;
								cmi.printDone();
								sendCommand(CMD_OFF_LINE, null, 0);
							}
						}
					}
					break;
				case STATE_INIT:
					// backdate stateTime so a status request goes out right away
					state = STATE_IDLE;
					// 11000 ms exceeds the 10000 ms idle threshold, so the first pass polls
					// status.
					stateTime = currTime - 11000;
					sleepTime = 0;
					break;
				}
				// Skips sleeping while bytes are waiting; interrupts from printerRead, print or
				// close end a sleep early, and the loop then re-checks its state.
				if(rxMsgQ.isEmpty() && sleepTime != 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {				
					}
				}
			}
			cmi.cmiLog("Printer State Thread Ending");
		}
	}

	//*******************************************************************************************
	public CentrodyneS160(CMI c)
	{
		cmi = c;
		// Stamps stateTime before the thread starts, so it never reads an unset time.
		setState(STATE_INIT);
		stateThread = new Thread(new S160StateThread());
		stateThread.setName("S160StateThread");
		stateThread.start();
	}
	
	//*******************************************************************************************
	protected void printerRead(byte [] buffer, int len)
	{
		int idx;
		char [] pkt;
		
		// Each received byte becomes its own one-char packet, so the state thread only ever looks
		// at rxPacket[0].
		for(idx = 0; len > 0; len--) {
			pkt = new char [1];
			pkt[0] = (char)buffer[idx++];
			synchronized(rxMsgQ) {
				rxMsgQ.add(pkt);
			}
			// Local copy, because close may set stateThread to null between the check and the
			// call.
			Thread t = stateThread;
			if(t != null) t.interrupt();
		}
	}

	//*******************************************************************************************
	protected boolean print(String str, boolean printLogo)
	{
		// Refuses a new job until the previous queue has drained.
		if(printing) return false;

		if(printLogo) {
			String s = ESC + "" + CMD_PRINT_LOGO + '1' ;
			synchronized(txMsgQ) {
				txMsgQ.add(s.toCharArray());				
			}
		}
		
		// drop or translate escape sequences this printer doesn't support
		str = str.replace("\033I", "");
		// Example: "\033H" becomes "\033H2"; "\033S" becomes "\033H1" below.
		str = str.replace("\033H", "\033H2");
		str = str.replace("\033W", "");
		str = str.replace("\033D", "");
		str = str.replace("\033S", "\033H1");
		str = str.replace("\033R", "");
		str = str.replace("\033F", "");
		// Runs before chunking so each line break takes one character of a chunk.
		str = str.replace("\r\n", "\n");
		char [] pkt = null;
		for(int i = 0; i < str.length();) {
			// A 50-character string becomes chunks of 24, 24 and 2; chunks ignore line breaks.
			if(str.length() - i > printWidth) {
				pkt = (str.substring(i, i + printWidth).toCharArray());				
				i += printWidth;
			} else if(str.length() - i > 0) {
				pkt = (str.substring(i, i + str.length() - i).toCharArray());				
				i += str.length() - i;
			}
			if(pkt != null) {
				synchronized(txMsgQ) {
					txMsgQ.add(pkt);								
				}
			}
		}

		// Set only after the queue is filled, so the thread never finds it empty midway and ends
		// the job early.
		printing = true;
		if(stateThread != null) stateThread.interrupt();
		return true;
	}

	//*******************************************************************************
	private boolean write(char [] pkt)
	{
		int i;
		byte [] outBuf = new byte[pkt.length];
		
		String s = "P TX Pkt - ";
		for(i = 0; i < pkt.length; i++) {
			if(pkt[i] > ' ' && pkt[i] <= '~') {
				s += Character.toString(pkt[i]) + " ";
			} else {
				if(pkt[i] <= 0xF) s += "0";
				s += Long.toHexString(pkt[i]) + " ";							
			}
		}
		cmi.cmiLog(s);
		
		for(i = 0; i < pkt.length; i++) {
			// The narrowing cast keeps only the low 8 bits of each char.
			outBuf[i] = (byte)pkt[i];
		}
		
		return cmi.printerWrite(outBuf);
	}
	//*******************************************************************************
	private void sendCommand(char cmd, char [] parms, int length)
	{
		int i;
		// parms is read only when length is above zero, so callers pass null with length 0.
		char [] pkt = new char[length + 2];
		
		pkt[0] = ESC;
		pkt[1] = cmd;
		for(i = 2; i < (length + 2); i++) {
			pkt[i] = parms[i - 2];
		}
		write(pkt);
	}

	//*******************************************************************************************
	private void setState(int st)
	{
		state = st;
		stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
	}
}
