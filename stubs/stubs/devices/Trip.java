// Stands in for a taximeter's trip clock: the Centrodyne, Pulsar and Pulsar 3x80 meter stand-ins run their trips on it.
package stubs.devices;

/**
 * A trip: time counts while hired and stands still on time off. The fare is 3.00 plus 0.25 a
 * second hired, in cents, the distance one unit (mile hundredths, ...) a second. Once the trip has
 * stopped, its figures stay until the next hire.
 */
public final class Trip {
	public int fare, distance;
	private int reported;
	private long hiredAt, hiredMs;
	private boolean on, hired;

	/** Hired: a new trip, or the same one going on after time off. */
	void hire() {
		if (!on)
			hiredMs = 0;
		on = hired = true;
		hiredAt = System.currentTimeMillis();
		update();
	}

	/** Time off: the clock stops, the trip goes on. */
	void timeOff() {
		update();
		hiredMs += System.currentTimeMillis() - hiredAt;
		hired = false;
	}

	void stop() {
		update();
		on = hired = false;
	}

	/** Whether the fare of a trip on has stepped since the last call: a running meter reports it then. */
	boolean stepped() {
		update();
		boolean s = on && fare != reported;
		reported = fare;
		return s;
	}

	/** The fare and distance as of now. */
	void update() {
		if (!on)
			return;
		long ms = hiredMs + (hired ? System.currentTimeMillis() - hiredAt : 0);
		fare = 300 + (int) (ms / 1000) * 25;
		distance = (int) (ms / 1000);
	}
}
