/*
 * Drives an external navigation app over a local text link. The constructor launches the app by
 * its package name, opens a network connection to a host and port read from shared preferences,
 * and starts a background loop thread. Commands are text lines that start with '$' and end with a
 * line feed, and the public command methods write them straight to the link. Incoming bytes arrive
 * through mMapHandler, read cuts them into complete lines and queues them in rxMsgQ, and the loop
 * thread takes received lines off that queue and sends anything placed in txMsgQ. close stops the
 * link and ends the loop, and no method starts it again.
 */
package com.map.gmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.comm.CommUtils;
import mkc.drivelinq.peripherals.Comm;
import mkc.drivelinq.peripherals.NetComm;
import mkc.drivelinq.web;

public class MapFactor {
	
	/**
	 * Hex colour strings; CommState always holds one of them to show the link status.
	 */
	public static final String COMM_OFF 		= "#ff8888";
	public static final String COMM_ON 			= "#88ff88";
	public static final String COMM_TRY 		= "#ffff88";
	public static final String COMM_UNKNOWN 	= "#000000";
	
	public String CommState = COMM_UNKNOWN;
	
	private Thread stateThread 	= null;
	protected web mParent = null;
	private Comm mapComm;
	private String mapHost 	= "127.0.0.1";
	private int mapPort		= 4242;
	/**
	 * Holds the line being assembled across read calls. rxLen counts the filled chars and is reset
	 * to 0 after each line feed or on overflow.
	 */
	private char[] rxBuffer	= new char[2048];
	private int rxLen 		= 0;
	private int rxDataLen 	= 0;
	private char[] currRXPacket	= null;
	private char[] currTXPacket	= null;

	/**
	 * Volatile because the loop thread reads it without a lock while setState changes it from
	 * other threads.
	 */
	private volatile int state 				= STATE_INIT;
	private long stateTime 			= 0;

	
	private static final char STX	= '$';	// STX = '$'
	private static final char ETX	= '\n';	// ETX = Line Feed
	
    static final int STATE_END		=0;
    static final int STATE_INIT		=1;
	static final int STATE_IDLE 	=2;
	static final int STATE_WAIT_ACK	=3;

	static final int STATE_BUSY		=4;
	
	/**
	 * Static, so both queues are shared by every MapFactor instance in the process; adds and
	 * removes lock on the queue object itself.
	 */
	private static LinkedList<char[]> rxMsgQ = new LinkedList<char[]>();
	private static LinkedList<char[]> txMsgQ = new LinkedList<char[]>();


    private Context mContext;


    public MapFactor(web parent) {
		mParent = parent;

        mContext = mParent.getApplicationContext();
        PackageManager pm = mContext.getPackageManager();
        Intent launchIntent = null;
        try {
            // A null launch intent is turned into NameNotFoundException, so both ways of failing
            // end in the same log line.
            launchIntent = pm.getLaunchIntentForPackage("com.mapfactor.navigator");
            if (launchIntent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(launchIntent);
        }
        catch (PackageManager.NameNotFoundException e) {
            // MapFactor is not installed
            Log("Failed to launch Err:" + e.getMessage());
        }

        // The navigator's link: settings "MapFactorHost" and "MapFactorPort", else this phone's port 4242.
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        mapHost = sp.getString("MapFactorHost", mapHost);
        mapPort = sp.getInt("MapFactorPort", mapPort);
        // mMapHandler was created with the Looper of the constructing thread, so the link's state
        // and data callbacks are handled on that thread.
        mapComm = new NetComm(mContext, mMapHandler);

        // Started before connect is tried. Once close has set STATE_END the thread exits, and
        // nothing here starts it again.
        stateThread = new Thread(new StateThread());
        stateThread.setName("MapFactorStateThread");
        stateThread.start();

        connect();
    }

     private void Log(String msg) {
         mParent.Rec.log("MapFactor", msg);
     }

	public void connect() {  	
		try {
			// The third argument is always 0 here; an exception from connect is only printed.
			mapComm.connect(mapHost,mapPort,0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
    public void close() {
    	// The link is stopped first and STATE_END is set second; setState then refuses any later
    	// change, so the loop thread leaves at its next check.
    	if (mapComm != null) mapComm.stop();
	  	setState(STATE_END);
    }    
	private final Handler mMapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connection state change
                	Log("M STATE CHANGE: " + msg.arg1);
                    switch (msg.arg1) {	                                
                        // Once connected, the status becomes trying, and two commands go out at
                        // once: the protocol version query and the minimize request.
                        case Comm.STATE_CONNECTED: // connected
                        	CommState = COMM_TRY;
                            Log("CONNECTED");
                            CheckVersion();
                            Minimize();
                            break;
                        case Comm.STATE_CONNECTING: // connecting
                            Log("CONNECTING...");
                            break;
                        case Comm.STATE_LISTEN:
                        case Comm.STATE_IDLE: // disconnected
                            // Logs only when moving into the off state, so repeated idle or listen
                            // reports do not fill the log.
                            if (!CommState.contains(COMM_OFF))
                            	Log("DISCONNECTED");
                            CommState = COMM_OFF;
                            break;
                    }
                    break;
                case 3: // data written
                    byte[] btWriteBuf = (byte[]) msg.obj;
                    String writeStr = new String(btWriteBuf);
                    Log("M WRITE[" + writeStr.length() + "]: " + writeStr);
                    break;
                case 2: // data read
                    // msg.arg1 is the count of valid bytes; read splits them into lines before the
                    // same bytes are logged as text.
                    byte[] btReadBuf = (byte[]) msg.obj;
                    read(btReadBuf, msg.arg1);
                    String readMessage = new String(btReadBuf, 0, msg.arg1); 
                    Log("M READ[" + msg.arg1 + "]: " + readMessage);
                    break;
            }
            
        }
	};

	/**
	 * Writes the command straight to the link; neither txMsgQ nor the loop thread takes part.
	 */
	private void BuildPacket(String cmd) {
		write(cmd.toCharArray());
	}
	public void GetRouteInfo() {
		BuildPacket(String.format( "$navigation_statistics\n"));
	}
    @SuppressWarnings("static-access")
	public void NavigateTo(String pickup, float pickupLat, float pickupLng) {
    	// Locale.US forces a dot as the decimal separator and %f prints six decimals. For example,
    	// lat 51.5, lng -0.12 and name Home give
    	// $destination=51.500000,-0.120000;"Home";ask;navigate;departure;instant followed by a
    	// line feed.
    	BuildPacket(String.format(Locale.US, "$destination=%f,%f;\"%s\";ask;navigate;departure;instant\n", pickupLat, pickupLng, pickup));
    }
    @SuppressWarnings("static-access")
	public void NavigateCancel() {
    	BuildPacket(String.format("$stop_navigation\n"));
    }
    
    
    @SuppressWarnings("static-access")
	public void Notify(String msg) {
    	BuildPacket(String.format("$message=\"%s\";instant\n", msg));
    }
    
    @SuppressWarnings("static-access")
	public void Minimize() {
    	BuildPacket(String.format("$minimize\n"));
    }
    
    @SuppressWarnings("static-access")
	public void Maximize() {
    	BuildPacket(String.format("$maximize\n"));
    }
    
    @SuppressWarnings("static-access")
	public void CheckVersion() {
    	BuildPacket(String.format("$protocol_version\n"));
    }       

    /**
     * Posts message 1013 to the parent's hRefresh handler with toast, channel and event in its
     * Bundle. The message comes from mMapHandler's pool, but sendMessage on hRefresh makes
     * hRefresh its target.
     */
    @SuppressWarnings("unused")
	private void Notify(String toast, int devId, int evt) {
		Message msgUI = mMapHandler.obtainMessage(1013);

		Bundle msgData = new Bundle();
		msgData.putString("toast", toast);
		msgData.putInt("channel", devId);
		msgData.putInt("event", evt);
		msgUI.setData(msgData);
		mParent.hRefresh.sendMessage(msgUI);
	}

	/**
	 * Each byte is cast straight to a char, so only single-byte text arrives intact. A line feed
	 * closes the current line: the line is copied with its terminator into rxMsgQ, and the loop
	 * thread is interrupted to cut its sleep short. For example, the bytes $ok\n$x queue the
	 * four-char line $ok\n and leave $x in rxBuffer for the next call.
	 */
	private void read(byte[] rxBuf, int rxBufLen) {
    	
    	char[] arr;
    	
    	int pos = 0;
    	while (rxBufLen > 0) {
    		char ch = (char) rxBuf[pos++];
    		rxBufLen--;
        	switch (ch) {
	        	case ETX: {
	        		// no room left for the terminator: drop the overlong line
	        		if (rxLen >= rxBuffer.length) {
	        			rxDataLen = -1;
	        			rxLen = 0;
	        		}
	        		rxBuffer[rxLen++] = ch;
	        		arr = new char[rxLen];
	        		System.arraycopy(rxBuffer, 0, arr, 0, rxLen);
					synchronized (rxMsgQ) {
						rxMsgQ.add(arr);
					}
	        		if (stateThread != null) stateThread.interrupt();
	        		rxDataLen = -1;
	        		rxBuffer[rxLen = 0] = 0;
	        	}
	        	break;
	        default: {
	            if((rxLen > 2048) && (rxBuffer[0] !='$')) {
	            	  rxDataLen = -1;
	            	  rxLen = 0;
	            }	              
	            // A full buffer with no line feed is thrown away and assembly restarts with the
	            // current char, so the first 2048 chars of an overlong line are lost.
	            if (rxLen >= rxBuffer.length) {
	            	  rxDataLen = -1;
	            	  rxLen = 0;
	            }	        		
	        	rxBuffer[rxLen++] = ch;
	        	}
        }
	        
    	}

    }
	private void write(char[] cmd) {
		CommUtils utils = new CommUtils();
		mapComm.write(utils.charToByte(cmd));
	}

	private boolean isAcked() {
		return false;
	}
	private boolean isNacked() {
		return false;
	}
	/**
	 * Takes at most one received line per call. It returns false when the queue is empty, and the
	 * loop treats that as nothing received.
	 */
	private boolean processPacket() {
		synchronized (rxMsgQ) {
			if (rxMsgQ.isEmpty()) return false;
			currRXPacket = rxMsgQ.remove();
		}
		if (currRXPacket == null) return false;


        String cmd = new String(currRXPacket, 0, currRXPacket.length);
		return true;
	}
	/**
	 * Synchronized so that state and stateTime change together; once STATE_END is set, no call can
	 * leave it. stateTime comes from the monotonic nanoTime clock in milliseconds, not from wall
	 * time.
	 */
	private synchronized void setState(int value) {
		if (state == STATE_END) return;
		state = value;
		stateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
	}

    private class StateThread implements Runnable {
        public StateThread() {
        }

        public void run() {
            long nap = 0;
            // Each pass takes one received line, runs the current state's step, then sleeps only
            // if no more lines are waiting. An interrupt from read ends the sleep early and is
            // ignored.
            while (state != STATE_END) {
            	long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            	
            	// With no line to take, the state drops to IDLE and a 100 ms nap is chosen, so the
            	// IDLE branch below runs in the same pass.
            	if (!processPacket()) {
            		setState(STATE_IDLE);
            		nap = 100;
            	}
            	switch (state) {
		    	    case STATE_INIT: {
		    	    	// do nothing
		    	    	nap = 0;
		    	    	setState(STATE_IDLE);
		        	}
		    	    break;
	            	case STATE_IDLE: {
	            		// A new packet is taken from txMsgQ only when currTXPacket holds none. A
	            		// pending packet is then written, the state moves to WAIT_ACK and the nap
	            		// becomes 1000 ms.
	            		if (currTXPacket == null) {
		            		synchronized (txMsgQ) {
		            			if (!txMsgQ.isEmpty()) {
		            				currTXPacket = txMsgQ.remove();			            			
		            			}
		            		}	            		
	            		}
	            		if (currTXPacket != null) {
	            			write(currTXPacket);
		            		setState(STATE_WAIT_ACK);
		            		nap = 1000;	            			
	            		}	            		
		        	}
            		break;
	            	case STATE_WAIT_ACK: {
	            		if (isAcked()) {
	            			if (currTXPacket != null) {
		            			setState(STATE_IDLE);
			            		nap = 100;	            				
	            			}
	            		}
	            		else if (isNacked()) {
	            		}
			        }
            		break;
		        case STATE_BUSY: {
		        	// do nothing
		        }
		    	break;
		    	}
            	if (rxMsgQ.isEmpty()) {
            		// A nap of 0 means the loop starts its next pass at once, without sleeping.
            		if(nap != 0) {
                        try {
                            Thread.sleep(nap);
                        } catch (InterruptedException ignored) {
                        }
                    }
            	}
            }
        }
    }
}
