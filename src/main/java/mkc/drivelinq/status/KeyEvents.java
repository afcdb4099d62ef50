/*
 * Records when each of nine key actions last happened, as epoch milliseconds from Android Time,
 * and turns a cooldown given in seconds into the milliseconds still left. Each action has the same
 * trio of methods. A set method stamps the current time, a check method compares the elapsed time
 * with the cooldown, and a get method returns the raw stamp. Zero means never set or reset, so a
 * check finds the cooldown long past.
 */
package mkc.drivelinq.status;

import android.text.format.Time;

import java.io.Serializable;

public class KeyEvents implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * One stamp per action; because the class is serializable, these stamps are saved and restored
	 * with the Current that holds them.
	 */
	private long Cbook;
	private long Book;
	private long Query;
	private long Update;
	private long Advanced;
	private long NoShow;
	private long Callout;
	private long Accept;
	private long PinPadReset;
	
	public KeyEvents() {
		reset();
	}
	
	/**
	 * Zeroing every stamp makes each check report no time left.
	 */
	public void reset() {
		Cbook = 0; Book = 0; Query = 0; Update = 0; Advanced = 0; NoShow = 0; Callout = 0; Accept = 0; PinPadReset = 0;
	}
	
	public void setCbook() {
		Time now = new Time(); now.setToNow();
		Cbook = now.toMillis(false);
	}
	
	/**
	 * For example, if the stamp is 10:00:00, checkCbook(30) at 10:00:12 gives 30000 - 12000 =
	 * 18000 ms left, and at 10:00:31 or later it gives 0. A clock set back makes diff negative,
	 * and the result then exceeds the full cooldown.
	 */
	public long checkCbook(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - Cbook; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getCbook() {
		return Cbook;
	}
	
	public void setBook() {
		Time now = new Time(); now.setToNow();
		Book = now.toMillis(false);
	}
	
	/**
	 * This and each later check method repeat checkCbook's arithmetic on their own stamp, so a
	 * change to the rule must be made in every one.
	 */
	public long checkBook(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - Book; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getBook() {
		return Book;
	}
	
	public void setQuery() {
		Time now = new Time(); now.setToNow();
		Query = now.toMillis(false);
	}
	
	public long checkQuery(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - Query; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getQuery() {
		return Query;
	}
	
	public void setUpdate() {
		Time now = new Time(); now.setToNow();
		Update = now.toMillis(false);
	}
	
	public long checkUpdate(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - Update; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getUpdate() {
		return Update;
	}

	public void setAdvanced() {
		Time now = new Time(); now.setToNow();
		Advanced = now.toMillis(false);
	}
	
	public long checkAdvanced(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - Advanced; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getAdvanced() {
		return Advanced;
	}
	
	public void setNoShow() {
		Time now = new Time(); now.setToNow();
		NoShow = now.toMillis(false);
	}
	
	public long checkNoShow(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - NoShow; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getNoShow() {
		return NoShow;
	}
	
	public void setCallout() {
		Time now = new Time(); now.setToNow();
		Callout = now.toMillis(false);
	}
	
	public long checkCallout(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - Callout; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getCallout() {
		return Callout;
	}
	
	public void setAccept() {
		Time now = new Time(); now.setToNow();
		Accept = now.toMillis(false);
	}
	
	public long checkAccept(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - Accept; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	public long getAccept() {
		return Accept;
	}
	
	public void setPinPadReset() {
		Time now = new Time(); now.setToNow();
		PinPadReset = now.toMillis(false);
	}
	
	public long checkPinPadReset(long compare) {
		Time now = new Time(); now.setToNow();
		long diff = now.toMillis(false) - PinPadReset; compare *= 1000; 
		return diff > compare ? 0 : compare - diff;
	}
	
	/**
	 * A zero here means no pin pad reset has been recorded since construction or the last reset.
	 */
	public long getPinPadReset() {
		return PinPadReset;
	}
}
