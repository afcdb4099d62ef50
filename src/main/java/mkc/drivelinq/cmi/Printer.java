/*
 * Default printer behaviour that does nothing and returns false for every operation, for
 * subclasses such as PortiSC30 to override.
 */
package mkc.drivelinq.cmi;

public class Printer {
	
	protected boolean print(String text, boolean longFont) {
		return false;
	}
	
	protected boolean activateCardSwipe(int timeout) {
		return false;
	}

	protected boolean cancelCardSwipe() {
		return false;
	}
	
	protected boolean close() {
		return false;
	}
	
	/**
	 * Incoming bytes are dropped here; PortiSC30 overrides this to queue them for its state
	 * thread.
	 */
	protected void printerRead(byte[] data, int len) {
		
	}
	
	protected void printerConnectionState(boolean isConnected) {
		
	}
	
	protected boolean hasCardSwipe() {
		return false;
	}

}
