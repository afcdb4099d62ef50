package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.image.Imagine;
import com.map.MapControl;
import com.melrelio.tripservice.PaymentCommit;
import com.melrelio.tripservice.PaymentEvent;
import com.melrelio.tripservice.TSConfig;
import com.melrelio.tripservice.TripService;
import com.syraren.PairViewService;
import com.syraren.PairingCode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.navapp.NavApp;
import stubs.navigator.Navigator;
import stubs.services.ServiceHost;

/**
 * The map jobs through web's MapControl, on the map stand-ins, with the Google web services
 * stand-in (stubs.services.Google) at the "GoogleMapsURL" setting; the MapFactor navigator link,
 * the pairing overlay and the trip service beside them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static final LatLng DOWNING = new LatLng(51.5034, -0.1276), WATERLOO = new LatLng(51.5031, -0.1132);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost services;
    private web w;
    private GoogleMap map;

    /** web as the app builds it, after the installer's options (SetItems, SetItems3, SetItems5) and provider. */
    private void open(long items, long items3, long items5, int provider) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        services = new ServiceHost(0, tmp.newFolder());
        services.start();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putLong("SetItems", items)
                .putLong("SetItems3", items3).putLong("SetItems5", items5).putInt(web.PREF_MAP_PROVIDER, provider)
                .putString("GoogleMapsURL", services.url() + "maps/api").commit();
        app.onCreate(); // the app reads the routes option (SetItems5) at its start
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        w = Robolectric.buildActivity(web.class).setup().get();
        idle();
        MapView view = w.findViewById(R.id.gmap);
        if (provider == MapControl.MAP_PROVIDER_GOOGLE)
            view.getMapAsync(m -> map = m);
        idle();
    }

    @After
    public void stop() {
        if (services != null)
            services.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until done() holds (the services answer on other threads), at most 10 s. */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The driver accepts job 4242, Downing St to Waterloo, as the host offered it. */
    private void acceptJob() {
        inJobOffer o = new inJobOffer();
        o.JobNumberAppended = true;
        o.JobNumber = 4242;
        o.Details = o.PickAddr = "10 Downing St";
        o.DestAddr = "Waterloo Station";
        o.PickUpCoordAppended = o.DropOffCordAppended = true;
        o.PickLat = (float) DOWNING.latitude;
        o.PickLon = (float) DOWNING.longitude;
        o.DropLat = (float) WATERLOO.latitude;
        o.DropLon = (float) WATERLOO.longitude;
        w.st.setLastJobOffer(o);
        w.st.fares.newDispatchJob(o);
        w.jobResponse("accept", "0");
        idle();
    }

    private Marker marker(String title) {
        for (Marker m : map.markers)
            if (title.equals(m.getTitle()))
                return m;
        return null;
    }

    private static void near(LatLng want, LatLng got) {
        assertEquals(want.latitude, got.latitude, 1e-4);
        assertEquals(want.longitude, got.longitude, 1e-4);
    }

    @Test
    public void mapPageShowsJobMarkersAndZoneLayer() throws Exception {
        open(0x100, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        acceptJob();
        w.getMapView(48, 360, 640, 0); // Map.htm
        idle();
        assertEquals(View.VISIBLE, w.findViewById(R.id.mapcontainer).getVisibility());
        near(DOWNING, marker("10 Downing St").getPosition());
        near(WATERLOO, marker("Waterloo Station").getPosition());
        // The two zones of the config's zone files, with their outlines.
        assertEquals(2, map.polygons.size());
        assertEquals(Arrays.asList(new LatLng(50.0, 10.0), new LatLng(50.0, 10.1), new LatLng(50.1, 10.1), new LatLng(50.1, 10.0)),
                map.polygons.get(0).getPoints());
        assertNotNull(marker("1"));
        w.clearJobMarkers();
        assertNull(marker("10 Downing St"));
    }

    @Test
    public void jobRouteComesFromTheDirectionsService() throws Exception {
        open(0, 0, 0x10000, MapControl.MAP_PROVIDER_GOOGLE);
        acceptJob();
        until(() -> !map.polylines.isEmpty());
        java.util.List<LatLng> route = map.polylines.get(0).getPoints();
        near(DOWNING, route.get(0));
        near(WATERLOO, route.get(route.size() - 1));
    }

    @Test
    public void addressSearchGeocodesAndCentresTheMap() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        TextView field = w.findViewById(R.id.et_place);
        field.setText("waterloo station");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> marker("Waterloo Station, Waterloo Rd, London") != null);
        near(WATERLOO, marker("Waterloo Station, Waterloo Rd, London").getPosition());
        near(WATERLOO, map.getCameraPosition().target);
    }

    @Test
    public void placesAutocompletePickIsGeocoded() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        AutoCompleteTextView field = w.findViewById(R.id.autocomplete_places);
        ((Filterable) field.getAdapter()).getFilter().filter("tow");
        until(() -> field.getAdapter().getCount() == 1);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        until(() -> marker("Tower of London, Tower Hill, London") != null);
        near(new LatLng(51.5081, -0.0759), map.getCameraPosition().target);
    }

    /** The phone's GPS gets a fix. */
    private void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void offerCircleTaxiLinQMarkerAndAutoCentre() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        fix(51.5, -0.12);
        idle();
        near(new LatLng(51.5, -0.12), map.getCameraPosition().target); // auto-centre follows the fix
        w.mMap.showOffer((float) DOWNING.latitude, (float) DOWNING.longitude, 0, "");
        assertEquals(250, map.circles.get(0).getRadius(), 0);
        near(DOWNING, map.circles.get(0).getCenter());
        near(DOWNING, map.getCameraPosition().target);
        w.mMap.hideOffer();
        assertTrue(map.circles.isEmpty());
        w.mMap.showTL("101", 51.51, -0.13, 0, R.drawable.icon, "", 0);
        near(new LatLng(51.51, -0.13), marker("101").getPosition());
    }

    @Test
    public void theUsersZoomIsKeptForTheNextStart() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(12)); // as a pinch does
        idle();
        web next = Robolectric.buildActivity(web.class).setup().get();
        idle();
        ((MapView) next.findViewById(R.id.gmap)).getMapAsync(m -> map = m);
        idle();
        assertEquals(12, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void longPressSetsFakeGps() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        w.getMapView(48, 360, 640, 0);
        idle();
        MapView view = w.findViewById(R.id.gmap);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        near(map.getCameraPosition().target, new LatLng(w.CurrentLocation.getLatitude(), w.CurrentLocation.getLongitude()));
        assertEquals("fake", w.CurrentLocation.getProvider());
    }

    @Test
    public void nightStyleFromTheSun() throws Exception {
        // On the equator where it is now about midnight.
        fix(0, (540 - 15 * Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 360 - 180.0);
        open(0, 0x20000, 0, MapControl.MAP_PROVIDER_GOOGLE);
        assertNotNull(map.style);
        w.mMap.setNightStyle(false);
        assertNull(map.style);
    }

    @Test
    public void snapshotOpensTheSignatureScreenWhichReturnsTheFile() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        fix(51.5, -0.12); // the picture is taken round the unit's position
        acceptJob();
        w.getItem("signature", "");
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sign = shadowOf(app).getNextStartedActivity();
        assertEquals(Imagine.class.getName(), sign.getComponent().getClassName());
        assertEquals("4242", sign.getStringExtra(Imagine.TAG_JOB_NUMBER));
        assertTrue(new File(sign.getStringExtra(Imagine.TAG_BACKGROUND)).isFile()); // the map's picture
        // The passenger signs (a stroke on the pad), then Done and, 3 s later, Accept.
        Imagine screen = Robolectric.buildActivity(Imagine.class, sign).setup().get();
        idle();
        View pad = find(screen.getWindow().getDecorView(), "MyView");
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_UP, 100 } })
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[1], 0));
        find(screen.getWindow().getDecorView(), screen.getString(R.string.SIGN_DONE)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        find(screen.getWindow().getDecorView(), screen.getString(R.string.SIGN_ACCEPT)).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(web.class.getName(), back.getComponent().getClassName());
        assertTrue(new File(back.getStringExtra(Imagine.TAG_FULL_PATH)).length() > 0);
        w.onNewIntent(back);
    }

    /** The TomTom renderer's controller once the map view connects to it. */
    private com.obsatro.pnd.maplib.MapController tomTom() throws InterruptedException {
        com.obsatro.pnd.maplib.MapController[] tt = new com.obsatro.pnd.maplib.MapController[1];
        ((com.obsatro.pnd.maplib.MapView) w.findViewById(R.id.mapview)).getMapControllerAsync(
                new com.obsatro.pnd.maplib.MapEventCallbacks() {
                    public void onMapConnected(com.obsatro.pnd.maplib.MapController c) {
                        tt[0] = c;
                    }

                    public void onMapDisconnected() {
                    }
                });
        until(() -> tt[0] != null);
        return tt[0];
    }

    @Test
    public void tomTomMapShowsJobMarkersAndZoneLayer() throws Exception {
        open(0x100, 0, 0, MapControl.MAP_PROVIDER_TOMTOM);
        com.obsatro.pnd.maplib.MapController tt = tomTom();
        acceptJob();
        w.getMapView(48, 360, 640, 0);
        idle();
        java.util.List<String> placed = new java.util.ArrayList<>();
        for (com.obsatro.pnd.maplib.MarkerLayer layer : tt.getLayers())
            for (com.obsatro.pnd.maplib.Marker m : layer.getMarkers())
                if (m.getTag() instanceof com.map.MapMarker)
                    placed.add(((com.map.MapMarker) m.getTag()).Title + " " + m.getLocation().getLatitude());
        assertEquals(Arrays.asList("10 Downing St 51.50339889526367", "Waterloo Station 51.50310134887695"), placed);
        assertEquals(2, tt.getRenderableLayer().size()); // the zones
    }

    @Test
    public void navAppTripToTheJobsDestination() throws Exception {
        NavApp nav = new NavApp();
        nav.start();
        try {
            open(0, 0, 0, MapControl.MAP_PROVIDER_TOMTOM);
            tomTom();
            acceptJob();
            w.getMapView(48, 360, 640, 0);
            idle();
            // The driver plans the job's destination in the NavApp; the app is told of the active trip.
            nav.planTrip(NavApp.place(WATERLOO.latitude, WATERLOO.longitude, "Waterloo Rd", "London"));
            idle();
            assertEquals("Route", ((TextView) w.findViewById(R.id.location_name)).getText().toString());
            String shown = ((TextView) w.findViewById(R.id.location_description)).getText().toString();
            assertTrue(shown, shown.startsWith("Waterloo Station: "));
            View route = w.findViewById(R.id.btn_route);
            assertEquals(View.VISIBLE, route.getVisibility());
            route.performClick(); // cancels the trip in the NavApp, which then reports none active
            idle();
            assertNull(nav.trip());
            assertEquals(View.GONE, route.getVisibility());
        } finally {
            nav.stop();
        }
    }

    @Test
    public void hereMapRoutesToTheDestinationAndLooksUpTheDropOff() throws Exception {
        fix(WATERLOO.latitude, WATERLOO.longitude + 0.001);
        open(0, 0, 0, MapControl.MAP_PROVIDER_HERE);
        View here = find(w.findViewById(R.id.mapcontainer), "mpa.mapping.MapView");
        acceptJob();
        w.getItem("navigate:dropoff", "");
        idle();
        String shown = here.toString();
        assertTrue(shown, shown.contains("marker '10 Downing St' at 51.5034,-0.1276"));
        assertTrue(shown, shown.contains("route of 3 points from 51.5031,-0.1122 to 51.5031,-0.1132"));
        w.getAddress(1024); // the trip ends: its drop-off address
        idle();
        assertEquals("Waterloo Station, Waterloo Rd, London", w.st.fares.getCurrent().DropOff.Description);
    }

    @Test
    public void mapFactorNavigatorGetsTheDestination() throws Exception {
        Navigator nav = new Navigator(0);
        nav.start();
        ComponentName navigator = new ComponentName("com.mapfactor.navigator", "com.mapfactor.navigator.Navigator");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigator); // the navigator is on the phone
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigator, launcher);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("MapFactorHost", "localhost")
                .putInt("MapFactorPort", nav.port()).commit();
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        assertEquals("com.mapfactor.navigator", shadowOf(app).getNextStartedActivity().getPackage());
        until(() -> nav.received.size() == 2); // on connecting: the version asked, the navigator minimised
        acceptJob();
        w.getItem("navigate:dropoff", "");
        until(() -> nav.received.size() == 3);
        assertEquals(Arrays.asList("$protocol_version", "$minimize",
                "$destination=51.503101,-0.113200;\"Waterloo Station\";ask;navigate;departure;instant"), nav.received);
        w.mapFactor.close();
        nav.stop();
    }

    @Test
    public void pairingCodeOverlayWithQrCode() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        acceptJob();
        w.st.fares.getCurrent().PC = new PairingCode();
        w.st.fares.getCurrent().PC.pairingCode = "1234567";
        ServiceController<PairViewService> overlay = Robolectric.buildService(PairViewService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PairViewService.class),
                overlay.get().onBind(new Intent(app, PairViewService.class)));
        w.inflatePairingCode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.widget.Button button = null;
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                overlay.get().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof android.widget.Button)
                button = (android.widget.Button) v;
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.getText().toString(), button.getText().toString().endsWith("\n123-4567"));
        assertNotNull(button.getCompoundDrawables()[1]); // the QR code, above the text
        overlay.destroy();
    }

    @Test
    public void tripServicePaymentEventsStoreAndForward() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        int port = startTripService();
        try (java.net.ServerSocket silent = new java.net.ServerSocket(port)) { // takes the connection, never answers
            long posted = System.nanoTime();
            w.tripService.postEvent(event("tx1")); // on the UI thread, which must not wait for the network
            assertTrue(System.nanoTime() - posted < 500000000L);
            Thread.sleep(500);
        } // the service goes down: the event is kept
        ServiceHost trips = new ServiceHost(port, tmp.newFolder());
        trips.start();
        try {
            w.tripService.postEvent(event("tx2"));
            w.tripService.postCommit(commit("tx9")); // refused for good (unknown): dropped
            w.tripService.postCommit(commit("tx1"));
            File log = new File(trips.data, "tripservice-events.txt");
            until(() -> log.isFile() && lines(log).size() == 3);
            assertEquals(Arrays.asList("event op7 tx1 live", "event op7 tx2 live", "commit op7 tx1 live"), lines(log));
        } finally {
            trips.stop();
        }
    }

    @Test
    public void tripServiceKeepsACommitRefusedWithoutJson() throws Exception {
        open(0, 0, 0, MapControl.MAP_PROVIDER_GOOGLE);
        int port = startTripService();
        File data = tmp.newFolder(), log = new File(data, "tripservice-events.txt");
        java.nio.file.Files.write(log.toPath(), "event op7 tx1 live\n".getBytes()); // the trip's event, sent before
        try (java.net.ServerSocket oops = new java.net.ServerSocket(port)) { // an error page instead of the service's answer
            w.tripService.postCommit(commit("tx1"));
            answer(oops, "HTTP/1.1 400 Bad Request", "oops");
            Thread.sleep(500);
        }
        w.tripService.close(); // the app stops and starts again: the commit waits in the stored queue
        newTripService();
        ServiceHost trips = new ServiceHost(port, data);
        trips.start();
        try {
            w.tripService.postEvent(event("tx2"));
            until(() -> lines(log).contains("event op7 tx2 live"));
            assertEquals(Arrays.asList("event op7 tx1 live", "commit op7 tx1 live", "event op7 tx2 live"), lines(log));
        } finally {
            trips.stop();
        }
    }

    /** web's trip service for operator op7 at http://localhost:port/ (a free port, returned), its thread running. */
    private int startTripService() throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("TripServiceURL", "http://localhost:" + port + "/").commit();
        w.tsConfig = new TSConfig();
        w.tsConfig.OperatorId = "op7";
        w.tsConfig.ConsumerKey = "key";
        w.tsConfig.ConsumerSecretKey = "secret";
        newTripService();
        return port;
    }

    /** web's trip service made anew, as at the app's start, once its thread has read the stored queue. */
    private void newTripService() throws InterruptedException {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        w.tripService = new TripService(w);
        until(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t)
                && t.getName().equals("TSThread") && t.getState() == Thread.State.TIMED_WAITING));
    }

    /** Takes one request on server and answers it with status and a plain-text body. */
    private static void answer(java.net.ServerSocket server, String status, String body) throws java.io.IOException {
        server.setSoTimeout(10000);
        try (java.net.Socket s = server.accept()) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "UTF-8"));
            int length = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
                if (h.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(h.substring(15).trim());
            for (int i = 0; i < length; i++) // the request's JSON body, read before answering
                in.read();
            s.getOutputStream().write((status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                    + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
        }
    }

    private static PaymentEvent event(String tx) {
        PaymentEvent e = new PaymentEvent();
        e.transactionIdGuid = tx;
        return e;
    }

    private static PaymentCommit commit(String tx) {
        PaymentCommit c = new PaymentCommit();
        c.transactionIdGuid = tx;
        return c;
    }

    private static java.util.List<String> lines(File f) {
        try {
            return java.nio.file.Files.readAllLines(f.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view of a tree whose class name ends in name, or the button showing name. */
    private static View find(View v, String name) {
        if (v.getClass().getName().endsWith(name) || v instanceof TextView && name.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) v).getChildAt(i), name);
            if (found != null)
                return found;
        }
        return null;
    }
}
