/*
 * Tracks the vehicle's position from the Android location service and from an external GPS feed,
 * and decides when a status packet must go out through the comms processor. init() obtains the
 * LocationManager, and it must run before start(); otherwise setLocListener() only logs and
 * returns. The registered listener and getLocation() fill currLocation. checkLocation() then
 * compares each fix with the network provider's fix and may swap it for that fix or zero it.
 * runReportTimer() checks elapsed time and distance against the current configuration. When either
 * threshold is met, sendStatusResponse() queues the shared statResp object, whose fields the
 * app-state, meter and emergency setters change.
 */
package mkc.drivelinq.comm;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import mkc.drivelinq.comm.pdnpackets.AppPacket;
import mkc.drivelinq.comm.pdnpackets.CommsConfig;
import mkc.drivelinq.comm.pdnpackets.in.GpsReporting;
import mkc.drivelinq.comm.pdnpackets.in.inStatusReq;
import mkc.drivelinq.comm.pdnpackets.out.outStatusResponse;
import mkc.drivelinq.config.GPSFeedConfig;
import mkc.drivelinq.support.EventLog;
import mkc.external.gps.GPS;

public class GpsReporter {
	/**
	 * Baseline for the Android-side distance check in runReportTimer. It is set by
	 * setLastReportedLocation, seeded from a last known fix under an hour old in setLocListener,
	 * and set by the listener's first accepted fix while it is still null.
	 */
	private Location lastReportedLocation = null;
	/**
	 * Latest accepted Android fix. checkLocation may replace it with the network fix or set it to
	 * 0,0, which the rest of the class treats as no fix.
	 */
	private Location currLocation = null;
	private Location currNetLocation = null;

	/**
	 * Position from the external feed, assigned by reference in setTaxiLinQGPS. lastGPS holds a
	 * field-by-field copy of the position at the last report.
	 */
	private GPS currGPS = new GPS();
	private GPS lastGPS = new GPS();
	/**
	 * Wall-clock milliseconds of the last external fix; runReportTimer ignores the external feed
	 * once this is 20 s or more old.
	 */
	private long lastTGPSFixTime = 0;

	private GpsReporting reportCfg = null;
	private Context mContext = null;
	private LocationManager locMang = null;
	private CommsLocListener locListener = null;
	/**
	 * Post-incremented per status packet, so the first packet carries AppModCount 0.
	 */
	private int gpsModCnt = 0;
	private GPSFeedConfig hCfg = null;

	public EventLog Rec = null;

	/**
	 * Starts true, so the first listener uses the coarse 60 s setup until onBattery(false)
	 * arrives.
	 */
	private boolean bOnBattery = true;

	/**
	 * Raw provider status from the last onStatusChanged call, including codes the switch does not
	 * name.
	 */
	public int gpsStatus = LocationProvider.AVAILABLE;

	private Criteria criteria;
	private String bestProvider;
	private Location mFusedLastLocation = null;
	private FusedLocationProviderClient mFusedLocationClient;
	private LocationRequest mLocationRequest;
	private LocationCallback mLocationCallback;

	private long reportingTimer = 0;
	private int currentState = DriveLinQCommsService.APP_STATE_LOGGED_OFF;

	private CommsProcessor commProc;

	private Time lastReportedTime;
	private Time currTime;
	private Time lastFixTime;

	/**
	 * One object is reused for every status packet, so each packet carries whatever the setters
	 * last wrote.
	 */
	private outStatusResponse statResp;

	/**
	 * The defaults turn off both the time trigger and the distance trigger, so runReportTimer
	 * sends nothing until setReportCfg installs a configuration that enables one of them.
	 */
	public GpsReporter(CommsProcessor commProc, Context context) {
		this.commProc = commProc;
		mContext = context;
		currGPS.clear();
		lastGPS.clear();
		hCfg = new GPSFeedConfig(commProc.Boss());
		lastReportedTime = new Time();
		lastReportedTime.setToNow();
		currTime = new Time();
		currTime.setToNow();
		lastFixTime = new Time();
		lastFixTime.setToNow();
		statResp = new outStatusResponse();
		statResp.Emergency = false;
		statResp.MeterOn = false;
		statResp.Mode = outStatusResponse.MODE_IDLE;
		statResp.ZoneNumber = 0;

		reportCfg = new GpsReporting();
		reportCfg.useTime = false;
		reportCfg.useDistance = false;
		reportCfg.useAndOr = false;

		reportCfg.whileIdle = true;
		reportCfg.whileBooked = true;
		reportCfg.whileOnCall = true;
		reportCfg.useExtended = false;
		reportCfg.useScalingFactor = false;
		reportCfg.useRef = false;
		reportCfg.reportingDistance = 3000;
		reportCfg.reportingTime = 0;
		reportCfg.referenceLatitude = 0;
		reportCfg.referenceLongitude = 0;
		reportCfg.scalingFactor = 100;
	}

	private void log(String tag, String s) {
		Log.i("GPS-" + tag, s);
	}

	/**
	 * Removes the fused callback when a client exists; any exception is only printed.
	 */
	private void deinitFusedLocation() {
		try {
			if (mFusedLocationClient != null)
				mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The last known fused location is only logged. Updates are asked for at high accuracy, every
	 * 5 s and at most once per second, and they land in mFusedLastLocation.
	 */
	private void initFusedLocation() {
		try {
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
			mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						log("START", location.getLatitude() + " " + location.getLongitude() + " " + location.getAccuracy() + " " + location.getSpeed() + " " + location.getBearing() + " " + location.getElapsedRealtimeNanos());
					}
				}
			});
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setInterval(5000);
			mLocationRequest.setFastestInterval(1000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					// A batch may hold several locations; after the loop the field holds the last
					// one.
					for (Location location : locationResult.getLocations()) {
						mFusedLastLocation = location;
						log("FUSED", location.getLatitude() + " " + location.getLongitude() + " " + location.getAccuracy() + " " + location.getSpeed() + " " + location.getBearing() + " " + location.getElapsedRealtimeNanos());
					}
				}
			};
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Starts from reportCfg.reportingTime and, when the feed config has its timer enabled,
	 * replaces it with the value for currentState. States with no case keep the configured value.
	 * runReportTimer compares the result with a difference in milliseconds.
	 */
	public long getReportingTimer() {
		long reportingTime = reportCfg.reportingTime;
		if (hCfg != null && hCfg.TimerEnabled) {
			switch (currentState) {
				case DriveLinQCommsService.APP_STATE_LOGGED_OFF:
					reportingTime = hCfg.TimerLoggedOff;
					break;
				case DriveLinQCommsService.APP_STATE_LOGGED_IN:
					reportingTime = hCfg.TimerLoggedOn;
					break;
				case DriveLinQCommsService.APP_STATE_BOOKED:
					reportingTime = hCfg.TimerBooked;
					break;
				case DriveLinQCommsService.APP_STATE_ENROUTE:
					reportingTime = hCfg.TimerEnroute;
					break;
				case DriveLinQCommsService.APP_STATE_PICKED_UP:
				case DriveLinQCommsService.APP_STATE_PAYMENT_MODE:
					reportingTime = hCfg.TimerPickup;
					break;
				case DriveLinQCommsService.APP_STATE_SUSPENDED:
					reportingTime = hCfg.TimerSuspended;
					break;
				case DriveLinQCommsService.APP_STATE_EMERGENCY:
					reportingTime = hCfg.TimerEmergency;
					break;
			}
			// The emergency flag overrides the state; for example, BOOKED with Emergency true
			// yields TimerEmergency, not TimerBooked.
			if (statResp.Emergency) {
				reportingTime = hCfg.TimerEmergency;
			}
		}
		reportingTimer = reportingTime;
		return reportingTime;
	}

	/**
	 * Unregisters the listener but keeps the locListener reference; setLocListener removes the
	 * listener again before it registers a new one.
	 */
	public void stop() {
		if (locListener != null) {
			locMang.removeUpdates(locListener);
		}
	}

	public void start() {
		setLocListener();
	}

	public void init() {
		// Internal GPS is used only when a comms config exists and its FLAG_NO_INTERNAL_GPS bit is
		// clear; with no config, locMang stays null.
		if (commProc.commsCfg != null && (commProc.commsCfg.Flags & CommsConfig.FLAG_NO_INTERNAL_GPS) == 0) {
			locMang = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			commProc.cLog.state("Init Location Manager for Internal GPS!");
		} else commProc.cLog.state("No Location Manager for Internal GPS!");
	}

	/**
	 * Re-registers the single Android listener to match the current power source and reportCfg. It
	 * runs on start, on a battery change, and when useExtended flips.
	 */
	private void setLocListener() {
		if (locMang == null) {
			commProc.cLog.state("No Use of Internal GPS!");
			return;
		}
		// The config can change after init, so the flag is checked again here; dropping locMang
		// makes getLocation return null from then on.
		if (commProc.commsCfg != null && (commProc.commsCfg.Flags & CommsConfig.FLAG_NO_INTERNAL_GPS) != 0) {
			commProc.cLog.state("No Use of Internal GPS, turn off Location Manager!");
			stop();
			locMang = null;
			return;
		}
		if (criteria == null) criteria = new Criteria();
		long updateInterval;
		// On battery, any accuracy with a 60 s interval saves power. On external power, fine
		// accuracy with a 3 s interval is used, and bearing and speed are required when extended
		// reports are on.
		if (bOnBattery) {
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			updateInterval = 60 * 1000;
		} else {
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			if (reportCfg.useExtended) {
				criteria.setBearingRequired(true);
				criteria.setSpeedRequired(true);
			}
			updateInterval = 3 * 1000;
		}
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		// Passing true limits the choice to enabled providers; if none fits, no listener is
		// registered and the old one stays in place.
		bestProvider = locMang.getBestProvider(criteria, true);
		if (bestProvider != null && locMang.isProviderEnabled(bestProvider)) {
			Log.i("CommsProcessor", "GPS Best Provider is " + bestProvider);
			commProc.cLog.state("GPS Best Provider is '" + bestProvider + "' Update Time:" + updateInterval / 1000);

			Location tLoc = locMang.getLastKnownLocation(bestProvider);
			if (tLoc != null) {
				Time now = new Time();
				now.setToNow();
				// Keeps a last known fix only when it is under 3,600,000 ms (one hour) old. For
				// example, a fix taken 90 minutes ago is ignored and the baseline stays as it was.
				if ((now.toMillis(true) - tLoc.getTime()) < (1000 * 60 * 60)) {
					lastReportedLocation = tLoc;
				}
			}

			// Removing the old listener first keeps only one registration active; the minimum
			// distance of 0 makes updates depend on time alone.
			if (locListener != null) locMang.removeUpdates(locListener);
			locListener = new CommsLocListener();
			locMang.requestLocationUpdates(bestProvider, updateInterval, 0, locListener);
		}
	}

	public void setTaxiLinQGPS(GPS gps) {
		// Stores the caller's object itself, so later changes the caller makes to it show up here.
		currGPS = gps;
		lastTGPSFixTime = System.currentTimeMillis();
	}

	/**
	 * Only a change in useExtended affects the criteria, so only then is the listener rebuilt.
	 * reportCfg is assigned before setLocListener runs because setLocListener reads it.
	 */
	public void setReportCfg(GpsReporting cfg) {
		if (reportCfg.useExtended != cfg.useExtended) {
			reportCfg = cfg;
			setLocListener();
		} else
			reportCfg = cfg;
		Log.d("GPSReporter", "setReportCfg: every " + cfg.reportingTime + " sec. " + cfg.reportingDistance + " meters " + cfg.useDistance + ", Scale: " + cfg.scalingFactor);
		// Every status packet reports whether extended GPS data is in use.
		statResp.ExtendGps = reportCfg.useExtended;
	}

	public void onBattery(boolean onBattery) {
		// Re-registers only on an actual change, so repeated calls with the same value do nothing.
		if (onBattery != bOnBattery) {
			bOnBattery = onBattery;
			setLocListener();
		}
	}

	/**
	 * Resets both distance baselines and the time baseline; this is the only place outside the
	 * constructor that resets lastReportedTime.
	 */
	public void setLastReportedLocation(Location loc, GPS gps) {
		try {
			// The Location copy constructor keeps the baseline apart from the caller's object, so
			// zeroing currLocation in checkLocation cannot move it.
			lastReportedLocation = (loc != null) ? new Location(loc) : null;
			lastReportedTime.setToNow();
			// lastGPS is copied field by field because currGPS may be the very object passed in
			// here.
			lastGPS.position.Alt = gps.position.Alt;
			lastGPS.position.Lat = gps.position.Lat;
			lastGPS.position.Lng = gps.position.Lng;
			lastGPS.movement.Bearing = gps.movement.Bearing;
			lastGPS.movement.Speed = gps.movement.Speed;
			lastGPS.status.Qual = gps.status.Qual;
			lastGPS.status.Sats = gps.status.Sats;
			lastGPS.time.Year = gps.time.Year;
			lastGPS.time.Month = gps.time.Month;
			lastGPS.time.Day = gps.time.Day;
			lastGPS.time.Hour = gps.time.Hour;
			lastGPS.time.Minute = gps.time.Minute;
			lastGPS.time.Second = gps.time.Second;
			lastGPS.TimeStamp = gps.TimeStamp;
			// Any exception in this method, including one from a null loc, is caught and logged as
			// a state message.
			commProc.cLog.state("LAST REPORTED GPS FROM:" + lastReportedLocation.getProvider() + ", " + lastReportedLocation.getLatitude() + ", " + lastReportedLocation.getLongitude() + ", " + lastReportedLocation.getAccuracy() + " m, " + lastReportedLocation.getSpeed() + " km/h," + lastReportedLocation.getTime());
		} catch (Exception e) {
			commProc.cLog.state("setLastReportedLocation error:" + e.getMessage());
		}
	}

	/**
	 * Fills currLocation in two stages and then always runs checkLocation. The result can be null,
	 * a 0,0 location, or the network fix.
	 */
	public Location getLocation() {
		if (locMang == null) return null;
		try {
			int gpsQual = currGPS.status.Qual;
			// Stage one runs when there is no fix or the fix is 0,0, and takes the last known fix
			// from the best enabled provider with no requirements.
			if (currLocation == null || (currLocation.getLatitude() == 0.0 && currLocation.getLongitude() == 0.0)) {
				if (criteria == null) criteria = new Criteria();
				criteria.setAccuracy(Criteria.NO_REQUIREMENT);
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
				String provider = locMang.getBestProvider(criteria, true);
				currLocation = locMang.getLastKnownLocation(provider);
				if (currLocation != null && currLocation.getLatitude() != 0.0 && currLocation.getLongitude() != 0.0) {
					// && binds tighter than ||, so this reads (accuracy known and under 100 m) or
					// FLAG_ANY_GPS set.
					if (currLocation.hasAccuracy() && currLocation.getAccuracy() < 100 ||
							(commProc.commsCfg != null && (commProc.commsCfg.Flags & CommsConfig.FLAG_ANY_GPS) != 0))
						lastFixTime.setToNow();
				}

				if (currLocation != null && commProc != null)
					commProc.cLog.state("Current GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime());
				else Log.d("GPSRporter", "NO GPS FIX !");
			}

			// Stage two runs when there is still no fix, or when the fix has the same timestamp as
			// the last reported one, which means it has not been refreshed since that report.
			if (currLocation == null || (lastReportedLocation != null && currLocation != null && lastReportedLocation.getTime() == currLocation.getTime())) {
				if (locMang != null) {
					// Tries the GPS provider first, then the best fine-accuracy provider, and,
					// only under FLAG_ANY_GPS, the network provider.
					currLocation = locMang.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (currLocation == null) {
						if (criteria == null) criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
						String provider = locMang.getBestProvider(criteria, true);
						currLocation = locMang.getLastKnownLocation(provider);
					}
					if (currLocation != null) {
						if (currLocation.getLatitude() != 0.0 && currLocation.getLongitude() != 0.0) {
							if (currLocation.hasAccuracy() && currLocation.getAccuracy() < 100 || (commProc.commsCfg != null && (commProc.commsCfg.Flags & CommsConfig.FLAG_ANY_GPS) != 0))
								lastFixTime.setToNow();
						}
						commProc.cLog.state("Requested GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime());
					} else if ((commProc.commsCfg.Flags & CommsConfig.FLAG_ANY_GPS) != 0 && locMang != null) {
						currNetLocation = locMang.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (currNetLocation != null) {
							commProc.cLog.state("NETWORK GPS " + currNetLocation.getLatitude() + ", " + currNetLocation.getLongitude() + ", " + currNetLocation.getAccuracy() + " m, " + currNetLocation.getTime());
							currLocation = currNetLocation;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the catch, so mock and network checks apply even when a lookup above failed.
		checkLocation();
		return currLocation;
	}

	/**
	 * Decides whether currLocation can be trusted. It detects mock data and then weighs the fix
	 * against the network provider's last known fix.
	 */
	private void checkLocation() {
		boolean isMock = false;
		try {
			// Below API 18, any global mock-location setting other than "0" counts as mock; from
			// API 18 on, only the current fix's own flag counts.
			if (Build.VERSION.SDK_INT < 18)
				isMock = !Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
			else {
				if (currLocation != null && currLocation.isFromMockProvider()) {
					commProc.cLog.state("MOCK GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime());
					isMock = true;
				}
			}
		} catch (Exception e) {
			commProc.cLog.state("CheckLocation err1: " + e.getMessage());
		}
		try {
			if (locMang == null) return;
			currNetLocation = locMang.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// With no network fix there is nothing to compare, and currLocation is left as it is.
			if (currNetLocation == null) return;
			commProc.cLog.state("NETWORK GPS " + currNetLocation.getLatitude() + ", " + currNetLocation.getLongitude() + ", " + currNetLocation.getAccuracy() + " m, " + currNetLocation.getTime());
			if (currLocation == null) {
				currLocation = currNetLocation;
				commProc.cLog.state("NO FIX so Use NETWORK GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime());
			} else {
				// Positive means the current fix is newer. For example, a fix at 10,000 ms and a
				// network fix at 12,000 ms give -2000, so isNewer is false and, under
				// FLAG_ANY_GPS, the network fix is preferred.
				long timeDifference = currLocation.getTime() - currNetLocation.getTime();
				float accuracyDifference = currLocation.getAccuracy() - currNetLocation.getAccuracy();
				boolean isNewer = timeDifference > 0;
				float positionDifference = currNetLocation.distanceTo(currLocation);
				commProc.cLog.state("MOCK: " + isMock + ", NEWER: " + isNewer + ", Difference:" + positionDifference + " m, Accuracy difference: " + accuracyDifference);
				// Fall back to the network location, or clear the fix, when it is mocked or older than the network one
				if (commProc.commsCfg == null
						|| ((commProc.commsCfg.Flags & CommsConfig.FLAG_MOCK_LOC) == 0 && isMock)
						|| ((commProc.commsCfg.Flags & CommsConfig.FLAG_ANY_GPS) != 0 && !isNewer)) {
					// The network fix replaces the current one only when the platform can confirm
					// it is not mocked.
					if (Build.VERSION.SDK_INT >= 18 && currNetLocation != null && !currNetLocation.isFromMockProvider()) {
						currLocation = currNetLocation;
						commProc.cLog.state("Use NETWORK GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime());
						Log.i("GPSRporter", "Use NETWORK GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime() + " MOCK:" + currNetLocation.isFromMockProvider());
					} else {
						// This changes the Location in place. Any other reference to the same
						// object also becomes 0,0. The 0,0 coordinates make the rest of the class
						// treat it as no fix.
						currLocation.setLatitude(0.0);
						currLocation.setLongitude(0.0);
						// An accuracy of 10000 m also fails the 100 m test used elsewhere.
						currLocation.setAccuracy(10000);
						commProc.cLog.state("CLEARED GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime());
						Log.i("GPSRporter", "CLEARED GPS " + currLocation.getLatitude() + ", " + currLocation.getLongitude() + ", " + currLocation.getAccuracy() + " m, " + currLocation.getTime());
					}
				}
			}
		} catch (Exception e) {
			commProc.cLog.state("CheckLocation err: " + e.getMessage());
		}
	}

	/**
	 * Accepts Android updates and keeps currLocation, the baseline and lastFixTime in step with
	 * them.
	 */
	private class CommsLocListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			// 0,0 fixes are dropped, since 0,0 is this class's no-fix marker.
			if (loc != null && loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
				if ((loc.hasAccuracy() && loc.getAccuracy() < 100) || (commProc.commsCfg != null && (commProc.commsCfg.Flags & CommsConfig.FLAG_ANY_GPS) != 0)) {
					// Only the first accepted fix seeds the baseline; later fixes leave it for
					// setLastReportedLocation.
					if (lastReportedLocation == null) {
						lastReportedLocation = new Location(loc);
					}
					currLocation = loc;
					checkLocation();
					// Updated after checkLocation even when that call cleared the fix.
					lastFixTime.setToNow();
				}
			} 
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i("CommsProcessor", "GPS Provider " + provider + " Disabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i("CommsProcessor", "GPS Provider " + provider + " Enabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String Status = "Unhandled " + status;
			gpsStatus = status;
			switch (status) {
				case LocationProvider.AVAILABLE:
					Status = "Available";
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					Status = "Temporarily Unavailable";
					break;
				case LocationProvider.OUT_OF_SERVICE:
					Status = "Out of Service";
					break;
			}
			Log.i("CommsProcessor", "GPS Provider " + provider + " Status Change status: " + Status);
		}
	}

	public void setOdometer(long meters) {

	}

	/**
	 * Milliseconds of the last accepted fix; until the first one, this is the construction time.
	 */
	public long getLastFixTime() {
		return lastFixTime.toMillis(true);
	}

	public GPS getGPS() {
		return currGPS;
	}

	public int getStatus() {
		return gpsStatus;
	}

	public int getLocationStatus() {
		// Reports AVAILABLE whenever no config exists or FLAG_ANY_GPS is set, whatever the
		// provider says.
		return (commProc.commsCfg == null || (commProc.commsCfg.Flags & CommsConfig.FLAG_ANY_GPS) != 0) ? LocationProvider.AVAILABLE : getStatus();
	}

	/**
	 * currentState always changes and feeds getReportingTimer. States with no case here, such as
	 * EMERGENCY, leave statResp.Mode as it was.
	 */
	public void setAppState(int state) {
		currentState = state;
		switch (state) {
			case DriveLinQCommsService.APP_STATE_PICKED_UP:
			case DriveLinQCommsService.APP_STATE_PAYMENT_MODE:
				statResp.Mode = outStatusResponse.MODE_PICKED_UP;
				break;
			case DriveLinQCommsService.APP_STATE_BOOKED:
				statResp.Mode = outStatusResponse.MODE_BOOKED;
				break;
			case DriveLinQCommsService.APP_STATE_LOGGED_OFF:
			case DriveLinQCommsService.APP_STATE_LOGGED_IN:
			case DriveLinQCommsService.APP_STATE_SUSPENDED:
				statResp.Mode = outStatusResponse.MODE_IDLE;
				break;
			case DriveLinQCommsService.APP_STATE_ENROUTE:
				statResp.Mode = outStatusResponse.MODE_ENROUTE;
				break;
		}
	}

	public void setMeterState(boolean onoff) {
		statResp.MeterOn = onoff;
	}

	public void setEmergState(boolean state) {
		statResp.Emergency = state;
	}

	/**
	 * The request argument is not read; runReportTimer passes null. Each call hands the same
	 * statResp object to the comms processor.
	 */
	public void sendStatusResponse(inStatusReq req) {
		AppPacket mesg = new AppPacket();
		mesg.PacketType = outStatusResponse.PacketType;
		mesg.AppModCount = gpsModCnt++;
		mesg.Obj = statResp;
		commProc.newAppMsg(mesg);
	}

	/**
	 * Sends one status packet when the time trigger or the distance trigger is met.
	 */
	public void runReportTimer() {
		//Check if the time or distance is up to report GPS position
		boolean sendTime = false;	//True if time is met
		boolean sendDist = false;	//True if distance is met

		currTime.setToNow();
		if (reportCfg.useTime) {
			// For example, with a last report at 1,000,000 ms and now at 1,030,000 ms, diff is
			// 30,000 and fires if the reporting timer is 30,000 or less.
			long diff = currTime.toMillis(true) - lastReportedTime.toMillis(true);
			if (diff >= getReportingTimer()) {
				sendTime = true;
			}
		}

		if (reportCfg.useDistance) {
			long lastTDiff = System.currentTimeMillis() - lastTGPSFixTime;
			// The external feed counts only when its time is set (Year not 0) and it was updated
			// less than 20 s ago.
			if (currGPS.time.Year != 0 && lastTDiff < 20000) {
				double dlo, dla;
				double theta1 = Math.toRadians(currGPS.position.Lat);
				double gamma1 = Math.toRadians(currGPS.position.Lng);
				double theta2 = Math.toRadians(lastGPS.position.Lat);
				double gamma2 = Math.toRadians(lastGPS.position.Lng);
				// Equirectangular approximation: the longitude difference is scaled by the cosine
				// of the mean latitude, and the radian distance is multiplied by an Earth radius
				// of 6371 km. A 0.001° latitude change gives about 1.745e-5 rad, or roughly 111 m.
				dlo = (gamma2 - gamma1) * Math.cos((theta1 + theta2) / 2);
				dla = (theta2 - theta1);
				double distance = Math.sqrt(dlo * dlo + dla * dla) * 6371e3;

				int RepDistance = reportCfg.reportingDistance;
				if (reportCfg.useScalingFactor) {
					// The threshold grows in whole steps with speed: speed 250 with scalingFactor
					// 100 gives 2.5, truncated to 3 after adding 1, so 3000 becomes 9000.
					double speed = currGPS.movement.Speed / reportCfg.scalingFactor;
					int factor = (int) (speed + 1);
					RepDistance = RepDistance * factor;
				}

				if (distance >= RepDistance) {
					sendDist = true;
					Log.d("GPSReporter", "runReportTimer: " + (sendDist ? "true" : "false") + " TaxiLinQ distance:" + distance + " Last T GPS ago: " + lastTDiff);
				}
			}

			// The Android fix is checked only when the external feed did not already trigger.
			if (!sendDist && currLocation != null && lastReportedLocation != null) {
				float dist = currLocation.distanceTo(lastReportedLocation);

				int RepDistance = reportCfg.reportingDistance;
				if (reportCfg.useScalingFactor && currLocation.hasSpeed()) {
					double spd = (double) currLocation.getSpeed();
					// Android speed is in m/s, and ×3.6 gives km/h. For example, 20 m/s is 72
					// km/h, and 72/100 + 1 truncates to 1, so the threshold stays 3000.
					double spdKm = spd * 3.6;
					int factor = (int) (spdKm / reportCfg.scalingFactor + 1);
					RepDistance = RepDistance * factor;
				}

				if (dist >= RepDistance) {
					sendDist = true;
				}
			}
		}
		if (sendTime || sendDist) {
			sendStatusResponse(null);
		}
	}
}
