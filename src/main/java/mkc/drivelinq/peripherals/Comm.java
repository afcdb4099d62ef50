package mkc.drivelinq.peripherals;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base link with no-op methods. CMIHandler calls links only through this type, so overrides supply
 * the real behaviour.
 */
public class Comm {
	
    // Constants that indicate the current connection state
	public static final int STATE_UPDATE	= -1;
	public static final int STATE_INIT      = 0;	// we're initializing
	public static final int STATE_IDLE      = 1;	// we're doing nothing
	/**
	 * Same value as STATE_IDLE, so a switch can list only one of the two.
	 */
	public static final int STATE_NONE      = 1;	// we're doing nothing
    public static final int STATE_CONNECTING= 2;	// now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;	// now connected to a remote device
    public static final int STATE_LISTEN	= 4;	// now listening for incoming connections
    public static final int STATE_CLOSING	= 5;
    public static final int STATE_RESET		= 6;
    public static final int STATE_STOP		= 7;

	/**
	 * CMIHandler passes the device port, the port id and the channel, in that order.
	 */
	public void connect(String address, long socketid, int port) {
	}

	public void start() {
	}

	public InputStream getIn() {
		return null;
	}

	public OutputStream getOut() {
		return null;
		
	}

	public void disconnect() {
	}

	public void write(byte[] buffer) {
	}

	public int getState() {
		// The base class always reports 0, STATE_INIT.
		return STATE_INIT;
	}

	public void stop() {
		
	}
}
