package mkc.drivelinq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.peripherals.webRequest;
import mkc.drivelinq.updater.Reporter;
import stubs.services.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The web services as web joins them, against the service stand-in on this machine: registration,
 * driver verification and fleet provisioning, the companies list, configuration files, report
 * upload in parts, update notices and the TaxiLinQ box's web requests.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost service;
    private File data;
    private ServiceController<DriveLinQCommsService> comms;
    private ActivityController<web> screen;
    private web w;

    @Before
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        data = tmp.newFolder("service");
        Files.write(new File(data, "fleets.json").toPath(), ("[{\"id\": 7, \"name\": \"Far Cabs\", \"lat\": -40, \"lon\": 100,"
                + " \"arcus_url\": \"http://far.example\", \"city\": \"Far\", \"drivers\": [{\"code\": \"77\", \"id\": 77},"
                + " {\"code\": \"55\", \"id\": 55}]},"
                + " {\"id\": 1, \"name\": \"Near Cabs\", \"lat\": 51.5, \"lon\": -0.1, \"city\": \"London\","
                + " \"gates\": \"localhost:1 localhost:2\", \"arcus_url\": \"http://near.example\","
                + " \"arcus_api\": {\"url\": \"http://localhost:1/api/\", \"key\": \"k1\"},"
                + " \"codes\": {\"R-101\": \"101\"}, \"drivers\": [{\"code\": \"55\", \"id\": 55, \"tag\": \"T\"},"
                + " {\"code\": \"66\", \"id\": 66, \"allowed\": 0}]}]").getBytes(StandardCharsets.UTF_8));
        service = new ServiceHost(0, data);
        service.start();
        prefs().edit().putString("ServiceURL", service.url()).commit();
        comms = Robolectric.buildService(DriveLinQCommsService.class).create(); // the link the fleet's gates open
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriveLinQCommsService.class),
                comms.get().onBind(new Intent(app, DriveLinQCommsService.class)));
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        screen = Robolectric.buildActivity(web.class).setup();
        w = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        screen.pause().stop().destroy();
        comms.destroy();
        service.stop();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    private String page() {
        return String.valueOf(shadowOf(w.webView).getLastLoadedUrl());
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private void until(BooleanSupplier cond, String what) throws Exception {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    @Test
    public void newUnitRegistersAndIsConfigured() throws Exception {
        w.processHTTPResponse("register", "Near Cabs|R-101");
        until(() -> "101".equals(prefs().getString("Vehicle", "")), "vehicle from the registration");
        assertEquals("Near Cabs", prefs().getString("Company", ""));
        assertEquals("localhost", prefs().getString("Host2", ""));
        assertEquals("2", prefs().getString("HostPort2", ""));
        assertEquals("http://localhost:1/api/", prefs().getString("api", ""));
        assertTrue(new File(app.getFilesDir(), "config/Config.xml").isFile());
        assertTrue(read(new File(data, "devices.json")).contains("\"vehicle\": \"101\""));
        // The next start: main finds the company and opens the caution page.
        main m = Robolectric.buildActivity(main.class).get();
        m.SelectWebView();
        assertEquals("file:///android_asset/Caution.htm", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void refusedRegistrationIsShown() throws Exception {
        w.processHTTPResponse("register", "Near Cabs|R-999");
        until(() -> w.Note.contains("R-999"), "the service's refusal in the note");
        assertTrue(page().endsWith("Register.htm"));
        assertEquals("", prefs().getString("Vehicle", ""));
        assertEquals("", prefs().getString("Company", "")); // the next launch asks to register again
    }

    @Test
    public void verifiedDriverGetsTheFleet() throws Exception {
        w.processHTTPResponse("verify", "55");
        until(() -> "Far Cabs".equals(prefs().getString("Company", "")) && page().endsWith("LoginWithVehicle.htm"),
                "the first of the driver's fleets provisioned");
        assertEquals("55", prefs().getString("RegDriverId", ""));
        assertEquals("55", prefs().getString("Phone", ""));
        assertEquals("http://far.example", prefs().getString("arcus", ""));
    }

    @Test
    public void verifiedDriverGetsTheFleetInACommaDecimalLocale() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // numbers print as 51,5: the request's JSON must still carry 51.5
        try {
            verifiedDriverGetsTheFleet();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void verificationRefusals() throws Exception {
        w.processHTTPResponse("verify", "99"); // not known
        until(() -> w.Note.contains("not registered (99)"), "unknown driver");
        assertTrue(page().endsWith("Verify.htm"));
        w.Note = "";
        w.processHTTPResponse("verify", "66"); // known, not allowed
        until(() -> w.Note.contains("(66)"), "driver not allowed");
        assertEquals("", prefs().getString("Company", ""));
    }

    @Test
    public void companiesNearestFirst() throws Exception {
        w.RegisterAsDriver();
        until(() -> shadowOf(w.webView).getLastLoadDataWithBaseURL() != null, "the companies list");
        String html = shadowOf(w.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.indexOf("London") > 0 && html.indexOf("London") < html.indexOf("Far"));
        assertTrue(html.contains("http://near.example/drivers/enrollment?uuid="));
    }

    @Test
    public void vehicleCheck() throws Exception {
        prefs().edit().putString("Company", "Near Cabs").commit();
        w.validateVehicleID("102", "");
        until(() -> w.Note.contains("not in the fleet"), "a vehicle the fleet does not have");
        w.validateVehicleID("101", "");
        until(() -> "101".equals(prefs().getString("Vehicle", "")), "the fleet's vehicle");
        assertEquals("R-101", prefs().getString("Phone", ""));
    }

    @Test
    public void reportUploadsInPartsAndNotices() throws Exception {
        prefs().edit().putString("Vehicle", "101").putString("Company", "Near Cabs").commit();
        byte[] log = new byte[150000];
        new Random(1).nextBytes(log);
        File dir = tmp.newFolder("logs");
        Files.write(new File(dir, "big.log").toPath(), log);
        Reporter reporter = new Reporter(w);
        reporter.upload(w.set.onService(com.mk.utils.Constants.URL_REPORT), dir.getPath(), "big.log");
        File got = new File(data, "uploads/101/big.log");
        until(() -> got.length() == log.length && reporter.Items.isEmpty(), "three parts, in order");
        assertArrayEquals(log, Files.readAllBytes(got.toPath()));
        reporter.notify(Reporter.OTA_TYPE_SOFTWARE, Reporter.OTA_REPORT_STAT_CHECK_FOR_UPDATES);
        File notices = new File(data, "notices.log");
        until(notices::isFile, "an update notice");
        assertTrue(read(notices).startsWith("Near Cabs unit 101 sn "));
    }

    /** The unit registered as vehicle 101 of Near Cabs. */
    private void registered() throws Exception {
        w.processHTTPResponse("register", "Near Cabs|R-101");
        until(() -> "101".equals(prefs().getString("Vehicle", "")), "vehicle from the registration");
    }

    @Test
    public void configFilesAreFetchedOncePerChange() throws Exception {
        registered();
        new File(data, "config").mkdirs();
        Files.write(new File(data, "config/codes.xml").toPath(), "<List type=\"code\"><Item id=\"9\" text=\"New\"/></List>"
                .getBytes(StandardCharsets.UTF_8));
        w.checkConfigFiles(1);
        File got = new File(w.ConfigLocal, "codes.xml");
        until(() -> read(got).contains("text=\"New\""), "the operator's file");
        Files.write(got.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The next device check finds nothing new: the file is not fetched again.
        new com.common.updater(w).check(w.set.getSN(), "", w.set, w.st, false);
        until(() -> read(new File(data, "devices.json")).contains("\"seen\""), "the device check");
        Thread.sleep(500); // the answer read
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // a config check it asked for
        Thread.sleep(1000);
        assertEquals("kept", read(got));
    }

    @Test
    public void signedOnUnitReportsItself() throws Exception {
        registered();
        w.st.setDriverID("55");
        w.loggedIn();
        until(() -> read(new File(data, "devices.json")).contains("\"reported\""), "the device report");
        assertTrue(read(new File(data, "devices.json")).contains("driver\\\":55"));
    }

    @Test
    public void taxiLinQWebRequestIsStored() throws Exception {
        new File(data, "config").mkdirs();
        Files.write(new File(data, "config/box.txt").toPath(), "for the box".getBytes(StandardCharsets.UTF_8));
        webRequest r = new webRequest();
        r.Id = 42;
        r.Type = webRequest.DRLQ_WEB_REQUEST_TYPE_GET;
        r.HostUrl = service.url() + "files/config/box.txt";
        w.processAPRWebRequest(3, 1, 2, r);
        File got = new File(app.getFilesDir(), "taxilinqs/42");
        until(() -> got.length() == 11, "the answer kept for the box");
        assertEquals("for the box", read(got));
    }
}
