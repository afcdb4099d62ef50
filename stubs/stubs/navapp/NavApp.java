// Stands in for the TomTom NavApp, the navigation app on the device that the NavApp client (com.obsatro.navapp) binds to; here it runs in this process.
package stubs.navapp;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.obsatro.navapp.Address;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Trip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NavApp while it runs ({@link #start()}): a client made then connects to it, and with none
 * running the client's error callback is told. A trip is planned in it as the driver would, to a
 * destination through waypoints; it tells the connected clients' trip listeners which trip is
 * active (a listener that joins later hears of the trip still active), answers the waypoints of the
 * active trip, cancels it on request, and finds the places it has been given nearest a location.
 * Every answer comes on the main thread, as the client's callbacks do.
 */
public final class NavApp {
	private static volatile NavApp running;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Set<Trip.Listener> listeners = new LinkedHashSet<Trip.Listener>();
	private final List<Routeable> places = new ArrayList<Routeable>();
	private Planned trip;

	/** The NavApp clients connect to, or null. */
	public static NavApp running() {
		return running;
	}

	public void start() {
		running = this;
	}

	public void stop() {
		if (running == this)
			running = null;
	}

	/** A place with its address as the NavApp gives it: its "street" and "city". */
	public static Routeable place(double latitude, double longitude, String street, String city) throws JSONException {
		return new Place(latitude, longitude, new Address(new JSONObject().put("street", street).put("city", city)));
	}

	/** Plans a trip to destination through the waypoints, in order; it becomes the active trip. */
	public synchronized Trip planTrip(Routeable destination, Routeable... waypoints) {
		final Planned planned = new Planned(destination, Arrays.asList(waypoints));
		places.addAll(planned.waypoints);
		places.add(destination);
		trip = planned;
		tell(planned);
		return planned;
	}

	/** The active trip, or null. */
	public synchronized Trip trip() {
		return trip;
	}

	public synchronized void addTripListener(final Trip.Listener listener) {
		if (listeners.add(listener) && trip != null) {
			final Trip active = trip;
			main.post(new Runnable() {
				public void run() {
					listener.onTripActive(active);
				}
			});
		}
	}

	public synchronized void removeTripListener(Trip.Listener listener) {
		listeners.remove(listener);
	}

	/** The trip's waypoints before its destination; a trip no longer active is an error. */
	public synchronized void waypoints(final Trip asked, final Trip.WaypointsListListener listener) {
		final boolean active = asked != null && asked == trip;
		main.post(new Runnable() {
			public void run() {
				if (active)
					listener.onWaypointsResult(asked, ((Planned) asked).waypoints);
				else
					listener.onError(Trip.RequestError.INVALID_TRIP);
			}
		});
	}

	/** Ends the trip when it is the active one; the listeners then hear there is none. */
	public synchronized void cancel(final Trip asked, final Trip.PlanListener listener) {
		final boolean active = asked != null && asked == trip;
		if (active)
			trip = null;
		main.post(new Runnable() {
			public void run() {
				listener.onTripPlanResult(asked, active ? Trip.PlanResult.PLAN_OK : Trip.PlanResult.PLAN_FAILED);
			}
		});
		if (active)
			tell(null);
	}

	/** Up to max places the NavApp knows, nearest the location first. */
	public synchronized void placesNear(final double latitude, final double longitude, int max, final Routeable.ListListener listener) {
		List<Routeable> near = new ArrayList<Routeable>(places);
		Collections.sort(near, (a, b) -> Float.compare(distance(latitude, longitude, a), distance(latitude, longitude, b)));
		final List<Routeable> found = new ArrayList<Routeable>(near.subList(0, Math.min(max, near.size())));
		main.post(new Runnable() {
			public void run() {
				listener.onRoutable(found);
			}
		});
	}

	private static float distance(double latitude, double longitude, Routeable place) {
		float[] metres = new float[1];
		Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
		return metres[0];
	}

	private void tell(final Trip active) {
		final List<Trip.Listener> told = new ArrayList<Trip.Listener>(listeners);
		main.post(new Runnable() {
			public void run() {
				for (Trip.Listener listener : told)
					listener.onTripActive(active);
			}
		});
	}

	private static final class Place implements Routeable {
		private final double latitude, longitude;
		private final Address address;

		Place(double latitude, double longitude, Address address) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.address = address;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public Address getAddress() {
			return address;
		}

		@Override
		public String toString() {
			return latitude + "," + longitude + " " + address;
		}
	}

	private static final class Planned implements Trip {
		final Routeable destination;
		final List<Routeable> waypoints;

		Planned(Routeable destination, List<Routeable> waypoints) {
			this.destination = destination;
			this.waypoints = waypoints;
		}

		public Routeable getDestination() {
			return destination;
		}

		@Override
		public String toString() {
			return "trip to " + destination + " via " + waypoints.size() + " waypoints";
		}
	}
}
