/*
 * Collects location fixes from the GPS, network and "taxilinq" providers and formats each as an
 * HTML snippet. listen first subscribes through the parent's taxilinq object via listenToTaxiLinQ,
 * then registers one listener per provider with a 60-second interval. stop removes those listeners
 * and, when pTotal is set, also sends the unsubscribe. Each listener callback writes its HTML into
 * the slot for the reporting provider. info joins the slots with horizontal rules and ends with
 * the parent's TaxiLinQGPS HTML, or TaxiLinQLoc when that status quality is -1. The events bit
 * mask records whether the subscription is active, so repeated calls send only one add or remove.
 */
package mkc.drivelinq.config.view;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

import mkc.drivelinq.web;

public class Loc {

    private web mParent = null;
    private LocationManager locationManager;

    /**
     * HTML text from the latest callback for each source; empty until a fix or status arrives.
     */
    private String GPSLoc = "";
    private String NetLoc = "";
    private String OtherLoc = "";
    public String TaxiLinQLoc = "";

    private LocationListener gpsListener = new mylocationlistener();
    private LocationListener networkListener = new mylocationlistener();
    private LocationListener otherListener = new mylocationlistener();

    /**
     * Bit mask of active taxilinq subscriptions; bit 2L marks the one handled by listenToTaxiLinQ.
     */
    private long events = 0;
    /**
     * Set once listen has a LocationManager, so stop can return early when nothing was registered.
     */
    private boolean listening = false;


    public Loc(web pParent) {
        mParent = pParent;
        mParent.TaxiLinQGPS.clear();
    }

    /**
     * Turning on clears TaxiLinQGPS and sends the add request, but only if bit 2L is unset and p
     * and taxilinq exist. Turning off sends the remove request only if the bit is set. When p or
     * taxilinq is null, nothing is sent and the bit stays as it was, so a later call can retry.
     */
    public void listenToTaxiLinQ(boolean pOn) {
        if (pOn) {
            if ((events & 2L) == 0)
                if (mParent.p != null && mParent.p.taxilinq != null) {
                    mParent.TaxiLinQGPS.clear();
                    mParent.p.taxilinq.send(mParent.p.taxilinq.eventsAddFor(2, 2L));
                    events |= 2L;
                }
        } else {
            if (mParent.p != null && mParent.p.taxilinq != null) {
                if ((events & 2L) != 0) {
                    mParent.p.taxilinq.send(mParent.p.taxilinq.eventsRemoveFor(2, 2L));
                    // XOR clears bit 2L here because the check above guarantees it is set.
                    events ^= 2L;
                }
            }
        }
    }


    /**
     * Each provider is registered in its own try block inside requestLocationUpdates, so one
     * provider failing does not stop the others from being registered.
     */
    public void listen(boolean pFrom) {
        try {
            listenToTaxiLinQ(true);

            locationManager = (LocationManager) mParent.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Set before registering, so stop removes all three listeners even if some
                // registrations failed.
                listening = true;
                /** Start logging */
                requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsListener);
                requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkListener);
                requestLocationUpdates("taxilinq", otherListener);
            }
        } catch (Exception e) {
            Log.e("DriveLinQ", e.getMessage());
        }
    }

    /**
     * Asks for updates at most every 60000 ms (one minute) with no minimum distance.
     * locationManager must already have been set by listen.
     */
    public void requestLocationUpdates(String pProvider, LocationListener pListener) {
        try {
            /** listener space of change between updates **/
            float DISTANCE = 0;
            /** listener time between updates **/
            long INTERVAL = 60000;
            locationManager.requestLocationUpdates(pProvider, INTERVAL, DISTANCE, pListener);
            Log.i("DriveLinQ.GPS", "Provider:" + pProvider);
        } catch (Exception e) {
            Log.e("DriveLinQ", e.getMessage());
        }
    }

    /**
     * With pTotal false, only the Android listeners are removed and the taxilinq subscription
     * stays active. A later listen then finds bit 2L set and does not resend the add request.
     */
    public void stop(boolean pTotal) {
        try {
            if (pTotal)
                listenToTaxiLinQ(false);

            if (!listening)
                return;

            if (locationManager != null) {

                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
                locationManager.removeUpdates(otherListener);
            }
            listening = false;
        } catch (Exception e) {
            Log.e("DriveLinQ", e.getMessage());
        }
    }

    /**
     * Output order: GPS, rule, network, then a rule and the other provider only when its text is
     * non-empty, then a rule and the taxilinq part.
     */
    public String info() {
        return GPSLoc +
                "<hr width='100%'>" +
                NetLoc +
                (OtherLoc.length() > 0 ? "<hr width='100%'>" + OtherLoc : "") +
                "<hr width='100%'>" +
                (mParent.TaxiLinQGPS.status.Qual != -1 ? mParent.TaxiLinQGPS.toHTML() : TaxiLinQLoc);
    }

    /**
     * Any provider name other than gps or network, matched case-insensitively, clears OtherLoc.
     */
    public void clear(String pProvider) {
        if (pProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            GPSLoc = "";
        } else if (pProvider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
            NetLoc = "";
        } else {
            OtherLoc = "";
        }
    }

    /**
     * One instance is used per provider, but each routes its text by the name reported with the
     * Location or callback, not by the registration it came from.
     */
    private class mylocationlistener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.d("LOCATION CHANGED", location.getProvider() + ":" + location.getLatitude() + " " + location.getLongitude());
                Date curDate = new Date(location.getTime());
                String s = " " + location.getProvider() + ":<br /> " + location.getLatitude() + "<br /> " + location.getLongitude() + "<br /> " + curDate.toGMTString() + "<br />";
                // With accuracy, "true" is followed by the value, shown in red when it is 200 or
                // more. Without accuracy, the text shows "false" in red.
                s += location.hasAccuracy() ? (" " + location.hasAccuracy() + " ( " + (location.getAccuracy() < 200 ? location.getAccuracy() : ("<font color='red'>" + location.getAccuracy() + "</font>")) + " )") : "<font color='red'>" + location.hasAccuracy() + "</font>";
                // getSpeed is in metres per second, so multiplying by 3.6 gives km/h: for example
                // 10 m/s shows as "36.00 km/h".
                s += "<br />" + (location.hasSpeed() ? String.format("%.2f km/h", location.getSpeed() * 3.6) : "");
                if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    GPSLoc = s;
                } else if (location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                    NetLoc = s;
                } else {
                    OtherLoc = s;
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            String s = " " + provider + ": Disabled";
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                GPSLoc = s;
            } else if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                NetLoc = s;
            } else {
                // For other providers, both disable and enable blank OtherLoc instead of showing a
                // status.
                OtherLoc = "";
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            String s = " " + provider + ": Enabled";
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                GPSLoc = s;
            } else if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                NetLoc = s;
            } else {
                OtherLoc = "";
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

}
