package mkc.drivelinq.cmi;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class PortiSC30 extends Printer {
	
	private CMI cmi = null;
	
	static final char NAK 				= (char)0x15;
	static final char ETX 				= (char)0x03;
	static final char STX 				= (char)0x02;
	static final char EOT 				= (char)0x04;
	static final char ACK 				= (char)0x06;
	static final char ENQ 				= (char)0x05;
	static final char XON 				= (char)0x11;
	static final char XOFF		 		= (char)0x13;
	static final char ESC				= (char)0x1B;
	static final char SOF 				= (char)0xC0;
	static final char EOF 				= (char)0xC1;
	static final char FS				= (char)0x1C;
	static final char GS				= (char)0x1D;
	
	static final char CMD_RESET					= '@';
	static final char CMD_STATUS_REQ			= 'v';
	static final char CMD_SET_CARD_READER_MODE 	= 'M';
	
	static final char STATUS_PAPER			= '0';
	static final char STATUS_NO_PAPER		= '1';
	
	static final int STATE_END		= 0;
	static final int STATE_INIT 	= 1;
	static final int STATE_IDLE 	= 2;
	static final int STATE_WAIT_STATUS = 3;
	static final int STATE_WAIT_RESET = 4;
	
	static final int STATE_PRINT 	= 5;
	static final int STATE_XOFF 	= 6;
	static final int STATE_WAIT_RESPONSE 	= 7;
	
	static final int STATE_CALL_SEP = 8;
	
	static final int STATE_WAIT_SWIPE = 9;

	private volatile int state = STATE_INIT;
	private volatile boolean closed = false;
	private int nextState = STATE_IDLE;
	private long stateTime = 0;
	
	private Thread stateThread = null;
	
	static final int printWidth = 42;

    private LinkedList<char[]> rxMsgQ = new LinkedList<char[]>();
    private LinkedList<char[]> txMsgQ = new LinkedList<char[]>();
    private boolean printerConnected = false;
    private volatile boolean printing = false;
    private int disconnectCnt = 0;
    
    private boolean swipeActive = false;
    private long swipeTimeout = 0;
    
    private char[] rxBuffer = new char[1024];
    private int rxLen = 0;
    
    public PortiSC30(CMI cmi) {
        this.cmi = cmi;
        
        setState(STATE_INIT);
        stateThread = new Thread(new StateThread());
        stateThread.setName("SC30StateThread");
        stateThread.start();
    }

	protected boolean close() {
		closed = true;
		state = STATE_END;
		stateThread.interrupt();
		stateThread = null;
		
		return true;
	}

    protected void printerRead(byte[] buffer, int len) {
        int i = 0;
    	// Create array of individual message packets
        while (len > 0) {
        	char rxChar = (char)buffer[i++];
        	len--;
        	char[] rxMsg = null;
			if (swipeActive) {
				switch (rxChar) {
				case STX:
					rxLen = 0;
					rxBuffer[rxLen++] = rxChar;
					break;
					
				case ETX:
					rxBuffer[rxLen++] = rxChar;
					rxMsg = new char[rxLen];
					System.arraycopy(rxBuffer, 0, rxMsg, 0, rxLen);
			        synchronized(rxMsgQ) {
			        	rxMsgQ.add(rxMsg);
			        }
			        if (stateThread != null)
			        	stateThread.interrupt();
					rxLen = 0;
					break;
					
				default:
					// Discard data that did not start with STX and restart on buffer overflow
					if (rxLen > 0 && rxBuffer[0] != STX)
						rxLen = 0;
					if (rxLen >= rxBuffer.length)
						rxLen = 0;
					rxBuffer[rxLen++] = rxChar;
					break;
				}
			} else {
		        // Already separate message packets
	        	rxMsg = new char[1];
	        	rxMsg[0] = rxChar;
	        	synchronized(rxMsgQ) {
		        	rxMsgQ.add(rxMsg);
		        }
		        if (stateThread != null)
		        	stateThread.interrupt();
			}
        }
    }
	 
    protected boolean print(String string, boolean longFonts) {
    	boolean rv = false;
    	
    	if (!printing) {

    		string = string.replace(ESC + "N", ESC + "!\0");
    		string = string.replace(ESC + "B", ESC + "E1");
    		string = string.replace(ESC + "U", ESC + "-1");

        	string = string.replace(ESC + "I", "");

    		string = string.replace(ESC + "H", GS + "!\u0010");
    		string = string.replace(ESC + "W", GS + "!\u0001");
    		string = string.replace(ESC + "D", GS + "!\u0011");
    		string = string.replace(ESC + "S", GS + "!\0");
    		
    		string = string.replace(ESC + "R", GS + "B\u0001"); // Reverse
    		string = string.replace(ESC + "F", GS + "B\0");
    		
        	synchronized(txMsgQ) {
        		int formatId = 1;
            	txMsgQ.add((GS + "!" + (char)formatId).toCharArray());
        	}
    		
    		string = string.replace("\r\n", "\n");
    		int bytesLeft = 0;
    		String subString = null;
    		int pos = 0;
    		while(pos < string.length()) {
    			subString = null;
    			bytesLeft = string.length() - pos;
    			
    			if (bytesLeft > printWidth) {
    				subString = string.substring(pos, pos+printWidth);
    				pos += printWidth;
    			} else if (bytesLeft > 0) {
    				subString = string.substring(pos, pos+bytesLeft);
    				pos += bytesLeft;
    			}
   				
   				if (subString != null) {   					
                	synchronized(txMsgQ) {
                    	txMsgQ.add(subString.toCharArray());
                	}
   				}
    		}
    		
    		printing = true;
            if (stateThread != null)
                stateThread.interrupt();
                
        	rv = true;
    	}
    	
    	return rv;
    }
    
	protected boolean activateCardSwipe(int timeout) {
		swipeTimeout = timeout*1000;
		
		sendCommand(CMD_SET_CARD_READER_MODE, "E".toCharArray(), 1);
		
		synchronized(this) {
			swipeActive = true;
			setState(STATE_WAIT_SWIPE);
		}
		
		return true;
	}

    protected boolean cancelCardSwipe() {
		if (swipeActive) {
			char[] cancel = new char[] { EOT };
			write(cancel);
			swipeActive = false;
		}
		return true;
    }
	
	private boolean write(char[] data) {
		
		byte[] buf = new byte[data.length];
		
		String logString = "P TX Pkt - ";
		
		for (int i=0; i<data.length; i++) {
			if (data[i] > 0x20 && data[i] <= 0x7e) {
				logString += Character.toString(data[i]) + " ";
			} else {
				if (data[i] <= 0xF)
					logString += "0";
				logString += Long.toHexString(data[i]) + " ";
			}
		}
		
		cmi.cmiLog(logString);

		for (int i=0; i<data.length; i++) {
			buf[i] = (byte)data[i];
		}
		
		return cmi.printerWrite(buf);
	}
    
    private void sendCommand(char cmd, char[] data, int dataLen) {
    	char[] cc = new char[dataLen+2];
    	cc[0] = ESC;
    	cc[1] = cmd;
    	if(dataLen > 0)
    		System.arraycopy(data, 0, cc, 2, dataLen);
		write(cc);
    }
	
    protected boolean hasCardSwipe() {
    	return true;
    }
    
	private class StateThread implements Runnable {

		char[] rxPacket = null;
		long currTime;
		long sleepTime;
		
		public void run() {

			while(state != STATE_END && !closed) {

				currTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
	
				// Take the next message from rxMsgQ, if any
				rxPacket = null;
				synchronized(rxMsgQ) {
		    		if (!rxMsgQ.isEmpty()) {
						rxPacket = rxMsgQ.remove();
		    		}
				}
				if (rxPacket != null) {
					String logString = "P RX Pkt - ";
					if (rxPacket.length > 1 && rxPacket[0] == STX) {
						// Card reader data is logged by length only
						logString += "02 (" + rxPacket.length + " bytes)";
					} else {
						for (int i=0; i<rxPacket.length; i++) {
							if (rxPacket[i] > 0x20 && rxPacket[i] <= 0x7e) {
								logString += Character.toString(rxPacket[i]) + " ";
							} else {
								if (rxPacket[i] <= 0xF)
									logString += "0";
								logString += Long.toHexString(rxPacket[i]) + " ";
							}
						}
					}
					cmi.cmiLog(logString);
				}
				

				switch(state) {

					case STATE_INIT:
						state = STATE_IDLE;
						stateTime = currTime - 11000;
						sleepTime = 0;
						break;
						
					case STATE_IDLE:
						if (printing && !txMsgQ.isEmpty()) {
			                // Reset printer before printing
			                setState(STATE_WAIT_RESET);
			                sendCommand(CMD_RESET, null, 0);
			                sleepTime = 200;
						} else if ((currTime - stateTime) >= 10000) {
							synchronized(PortiSC30.this) {
								if (state == STATE_IDLE) {
					                setState(STATE_WAIT_STATUS);
					                sendCommand(CMD_STATUS_REQ, null, 0);
								}
							}
			                sleepTime = 2000;
						} else {
							sleepTime = 10000;
						}
						break;
						
					case STATE_WAIT_STATUS:
						if (rxPacket != null) {
							char status = rxPacket[0];
							if (!printerConnected) {
								printerConnected = true;
								cmi.printerPrintWidth(printWidth);
								cmi.printerConnected();
							}
							disconnectCnt = 0;
							setState(STATE_IDLE);
							sleepTime = 10000;
						} else if ((currTime - stateTime) >= 2000) {
				            cmi.cmiLog("Printer Wait Status time out");
				            disconnectCnt++;
				            if (printerConnected && disconnectCnt > 3) {
				            	printerConnected = false;
				            	cmi.printerDisconnected();
				            }
							state = STATE_IDLE;
							stateTime = currTime - 8000;
							sleepTime = 2000;
						} else {
							sleepTime = 10000;
						}
						break;
						
					case STATE_WAIT_SWIPE:
						if (rxPacket != null) {
							if (rxPacket[0] == STX) {
								String msg = String.copyValueOf(rxPacket, 0, rxPacket.length);
				                String[] tracks = msg.split(Character.toString(FS));
								String track1Data = null;
								String track2Data = null;
								String track3Data = null;	
				                if (rxPacket[1] == 'C' ) {
				                	if (tracks.length >= 2) {
				                		if (tracks[1].length() == 76)
				                			track1Data = tracks[1];
				                		else if (tracks[1].length() == 37)
				                			track2Data = tracks[1];
				                	}
				                } else if (rxPacket[1] == 'D') {
				                	if (tracks.length >= 2) {
				                		if (tracks[1].length() == 37)
				                			track2Data = tracks[1];
				                		else if (tracks[1].length() == 104)
				                			track3Data = tracks[1];
				                	}
				                } else if (rxPacket[1] == 'E') {
				                	if (tracks.length >= 4) {
				                		if (tracks[2].length() == 76)
				                			track1Data = tracks[2];
				                		else if (tracks[2].length() == 37)
				                			track2Data = tracks[2];
				                		
				                		if (tracks[3].length() == 37)
				                			track2Data = tracks[3];
				                		else if (tracks[3].length() == 104)
				                			track3Data = tracks[3];
				                	}
				                }
				                
				                boolean validTrack1 = false;
				                boolean validTrack2 = false;
				                boolean validTrack3 = false;
				                
				                if (track1Data != null) {
				                	validTrack1 = track1Data.length() == 76;
				                	track1Data = track1Data.replace('\0', ' ');
				                	track1Data = track1Data.trim();
				                }
				                
				                if (track2Data != null) {
				                	validTrack2 = track2Data.length() == 37;
				                	track2Data = track2Data.replace('\0', ' ');
				                	track2Data = track2Data.trim();
				                }
				                
				                if (track3Data != null) {
				                	validTrack3 = track3Data.length() == 104;
				                	track3Data = track3Data.replace('\0', ' ');
				                	track3Data = track3Data.trim();
				                }			                
				                				                
								cmi.swipeData(CmiInterface.SWIPE_TYPE_SWIPED, validTrack1, track1Data, validTrack2, track2Data, validTrack3, track3Data);	
								
								swipeActive = false;
								setState(STATE_IDLE);
								sleepTime = 100;
							}
						} else if ((currTime - stateTime) >= swipeTimeout) {
							cancelCardSwipe();
							swipeActive = false;
							setState(STATE_IDLE);
							sleepTime = 100;
							cmi.swipeTimeOut();
						} else if (!swipeActive) {
							setState(STATE_IDLE);
							sleepTime = 100;
						}
						break;
						
					case STATE_WAIT_RESET:
						if ((currTime - stateTime) >= 200) {
							if (printing) {
								setState(STATE_PRINT);
								sleepTime = 100;
							} else {
								setState(STATE_IDLE);
								sleepTime = 10000;
							}
						}
						break;
						
					case STATE_PRINT:
						if (printing) {
							synchronized(txMsgQ) {
								if (!txMsgQ.isEmpty()) {
									char[] data = txMsgQ.remove();
									write(data);
									sleepTime = 50;
								} else {
									printing = false;
									setState(STATE_IDLE);
									sleepTime = 10000;
									cmi.printDone();
								}
							}
						}
						break;
						
					case STATE_XOFF:
			            sleepTime = 2000;
			            if (rxPacket != null && rxPacket[0] == XON) {
				            setState(nextState);
			                sleepTime = 0;
			            } else if ((currTime - stateTime) >= 2000) {
				            setState(nextState);
				            sleepTime = 100;
			            }
			            break;
				}
				
		    	if (rxMsgQ.isEmpty() && sleepTime != 0) {
		    		try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) { }
		    	}
		    }
			cmi.cmiLog("Printer State Thread Ending");
		}
	}

	private void setState(int newState) {
        state = newState;
        stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); 
    }

}
