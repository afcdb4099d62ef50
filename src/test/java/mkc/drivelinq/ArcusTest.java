package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.fares.JobState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.services.ServiceHost;

/**
 * The service API as web joins it: registration's "api" and "key" point web's Arcus at the
 * service stand-in on a free port; the fleet key buys a token, and a signed-in driver's job lists
 * fill st and show on the job-list pages (the bridge's getJobList).
 */
@RunWith(RobolectricTestRunner.class)
public class ArcusTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private web w;
    private JavaScriptInterface js;
    private ServiceController<DriveLinQCommsService> comms;
    private final LocalDateTime booked = LocalDateTime.now();

    /** The fleet: company 7, driver 1234 (PIN 5678), vehicles 101 and 102, fares due in m minutes. */
    private void start(String key) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Files.write(new File(data.getRoot(), "arcus.json").toPath(), ("{\"key\":\"K1\","
                + "\"drivers\":[{\"company\":\"7\",\"number\":\"1234\",\"pin\":\"5678\",\"name\":\"Ann Lee\",\"email\":\"ann@cabs\",\"phone\":\"555\"}],"
                + "\"vehicles\":[{\"company\":\"7\",\"number\":\"101\",\"manufacturer\":\"Skoda\"},{\"company\":\"7\",\"number\":\"102\",\"manufacturer\":\"Ford\"}],"
                + "\"fares\":[" + fare(5001, 20, "", "1 Main St", 51.51) + "," + fare(5002, 15, "", "9 Far Rd", 51.9) + ","
                + fare(5003, 600, "", "5 Late Ln", 51.5) + "," + fare(5004, 120, "1234", "3 Low Rd", 51.5) + ","
                + fare(5005, 60, "999", "8 Other St", 51.5) + "]}").getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        host = new ServiceHost(port, data.getRoot());
        host.start();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("Company", "7").putString("Vehicle", "101")
                .putString("api", host.url() + "api").putString("key", key).commit();
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        // web's bindService gets this service's binder; with no dispatch host saved it stays unconfigured.
        comms = Robolectric.buildService(DriveLinQCommsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriveLinQCommsService.class),
                comms.get().onBind(new Intent(app, DriveLinQCommsService.class)));
        w = Robolectric.buildActivity(web.class).setup().get();
        js = (JavaScriptInterface) shadowOf(w.webView).getJavascriptInterface("DriveLinQ");
    }

    private String fare(int number, int minutes, String driver, String address, double lat) {
        return "{\"fare_number\":" + number + ",\"company\":\"7\",\"zone\":" + (lat > 51.5 ? 1 : 2) + ",\"zone_alias\":\""
                + (lat > 51.5 ? "West" : "East") + "\",\"pick_up_time\":\"" + at(minutes) + "\",\"driver\":\"" + driver
                + "\",\"vehicle_types\":[\"Van\"],\"passengers\":[{\"name\":\"Rider " + number + "\"}],\"stops\":["
                + "{\"stop_type\":\"Pickup\",\"address\":\"" + address + "\",\"lat\":" + lat + ",\"lng\":-0.12},"
                + "{\"stop_type\":\"Dropoff\",\"address\":\"Airport\",\"lat\":51.47,\"lng\":-0.45}]}";
    }

    /** A time the fares are booked for, from when the fleet was written. */
    private String at(int minutes) {
        return booked.plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    @After
    public void stop() {
        if (host != null)
            host.stop();
        if (comms != null)
            comms.destroy();
    }

    private void until(BooleanSupplier cond, String what) throws Exception {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    private static void has(String html, String... parts) {
        for (String part : parts)
            assertTrue("'" + part + "' in " + html, html.contains(part));
    }

    /** The token, then driver 1234 signed in near 1 Main St: web asks for the job lists. */
    private void signedIn() throws Exception {
        start("K1");
        until(() -> w.arcus.token.length() > 0, "token");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5072);
        fix.setLongitude(-0.1276);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        w.st.setDriverID("1234");
        w.loggedIn();
    }

    @Test
    public void fleetKeyGetsTokenAndSignInGetsDetails() throws Exception {
        signedIn();
        until(() -> "Ann Lee".equals(w.st.driverName), "driver details");
        assertEquals("ann@cabs", w.st.driverEmail);
        until(() -> "Skoda".equals(w.st.now.vehicle.manufacturer), "vehicle details");
    }

    @Test
    public void unassignedNearestFirst() throws Exception {
        signedIn();
        until(() -> w.st.Unassigned != null, "unassigned list");
        String html = js.getJobList("unassigned");
        has(html, "sendBid(5001);", "#5001 1 Main St", "VT:Van", "West", "0.61 km", "#5002 9 Far Rd");
        assertTrue(html, html.indexOf("#5001") < html.indexOf("#5002"));
        assertFalse("beyond 3 h or taken", html.contains("#5003") || html.contains("#5004"));
    }

    @Test
    public void nextHoursSoonestFirst() throws Exception {
        signedIn();
        until(() -> w.st.nextHours != null, "next hours list");
        String html = js.getJobList("nexthours");
        String t5001 = at(20).substring(11, 16), t5002 = at(15).substring(11, 16);
        has(html, t5001, t5002);
        assertTrue(html, html.indexOf(t5002) < html.indexOf(t5001));
        assertEquals(2, html.split("<li>").length - 1);
    }

    @Test
    public void nextDayByZoneAndHour() throws Exception {
        signedIn();
        until(() -> w.st.nextDay != null, "zone bookings");
        String late = at(600).substring(11, 13);
        has(js.getJobList("nextday"), "East", late + ":00-", "West");
    }

    @Test
    public void preassignedAreTheDriversOwn() throws Exception {
        signedIn();
        until(() -> w.st.preAssigned != null, "preassigned list");
        String html = js.getJobList("preassigned");
        has(html, "#5004", "Rider 5004", "3 Low Rd", "class='address dropoff'>Airport");
        assertFalse("another driver's", html.contains("#5005"));
    }

    @Test
    public void vehicleCheckSetsTheVehicleOrRefuses() throws Exception {
        signedIn();
        js.LoginWithVehicle("1234", "0000", "102", "");
        until(() -> w.Note.contains("102"), "refused: wrong PIN");
        has(w.Note, "(5)");
        assertEquals("101", w.set.getVehicleID());
        js.LoginWithVehicle("1234", "5678", "102", "");
        until(() -> "102".equals(w.set.getVehicleID()), "vehicle 102 set");
    }

    @Test
    public void signaturesArePosted() throws Exception {
        signedIn();
        inJobOffer o = new inJobOffer();
        o.JobNumberAppended = true;
        o.JobNumber = 5001;
        o.PickAddr = "1 Main St";
        w.st.fares.newDispatchJob(o);
        JobState job = w.st.fares.getCurrent();
        w.st.fares.Save(job);
        File image = data.newFile("sign.jpg");
        Files.write(image.toPath(), "signed".getBytes(StandardCharsets.UTF_8));
        w.st.fares.SaveSignature("", "5001", image.getPath(), -1, "", false);
        w.st.fares.setJobDone(job); // the trip is done: JobHistory.CheckSF sends the signature
        until(() -> job.SignSent, "main signature sent");
        w.sendSignature("5001", job.Number + "-3.jpg", image.getPath(), 2, true, false);
        File kept = new File(data.getRoot(), "arcus/signatures");
        until(() -> new File(kept, "5001-3.jpg").isFile(), "stop signature kept");
        assertEquals("signed", new String(Files.readAllBytes(new File(kept, "5001-payment.jpg").toPath()), StandardCharsets.UTF_8));
        assertEquals("signed", new String(Files.readAllBytes(new File(kept, "5001-3.jpg").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedKeyThenEmptyList() throws Exception {
        start("K2");
        w.st.setDriverID("4321");
        until(() -> ShadowLog.getLogsForTag("web").stream().anyMatch(l -> l.msg.contains("error 401")), "refused");
        assertEquals("", w.arcus.token);
        assertNull(w.st.preAssigned);
        has(js.getJobList("preassigned"), w.string(R.string.LOADING));
        // With the right key: a token, and the lists of a driver with nothing booked say so.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("key", "K1").commit();
        w.initArcusAPI();
        until(() -> w.st.preAssigned != null, "preassigned list");
        has(js.getJobList("preassigned"), w.string(R.string.FUTURE_JOBS_NOTHING_ASSIGNED));
    }
}
