package mkc.drivelinq.cmi;

/**
 * Default pinpad does nothing: every boolean method returns false and received bytes and
 * attach changes are ignored until a subclass overrides them.
 */
public class Pinpad {

	protected boolean close() {
		return false;
	}

	/**
	 * The pinpad was attached (true) or detached (false).
	 */
	protected void ConnectionState(boolean attached) {
	}

	/**
	 * Received bytes are ignored here.
	 */
	protected void Read(byte[] data, int len) {
	}

	protected boolean hasCardSwipe() {
		return false;
	}

	protected boolean activateCardSwipe(int timeout) {
		return false;
	}
}
