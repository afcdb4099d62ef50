package mkc.drivelinq.cmi;

/**
 * Default meter does nothing: every boolean method returns false and received bytes and link
 * changes are ignored until a subclass overrides them.
 */
public class Meter {

	protected boolean close() {
		return false;
	}

	/**
	 * Received bytes are ignored here.
	 */
	protected void meterRead(byte[] data, int len) {
	}

	/**
	 * The meter link came up (true) or went down (false).
	 */
	protected void Comm(boolean connected) {
	}

	protected boolean requestTripDetails() {
		return false;
	}

	protected boolean requestMeterStats(boolean clear) {
		return false;
	}

	protected boolean requestMeterState() {
		return false;
	}

	protected boolean enableMeter() {
		return false;
	}

	protected boolean disableMeter() {
		return false;
	}

	protected boolean print(String text, boolean wait) {
		return false;
	}

	protected boolean hasCardSwipe() {
		return false;
	}

	protected boolean activateCardSwipe(int timeout) {
		return false;
	}

	protected boolean cancelCardSwipe() {
		return false;
	}
}
