package mkc.drivelinq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.comm.Frames;
import mkc.drivelinq.comm.pdnpackets.in.Customer;
import mkc.drivelinq.fares.JobState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dispatch jobs as the app joins them: web, provisioned for the test's ServerSocket on
 * localhost, binds DriveLinQCommsService and connects; the test plays the dispatch host and the
 * driver's side through the page bridge (web.js).
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchJobsTest {
    private static final int VEHICLE = 101;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Data frames from the MDT, acked: vehicle id, type, status, payload length, payload... */
    private final Queue<int[]> fromMdt = new ConcurrentLinkedQueue<int[]>();
    private ServerSocket server;
    private Socket host;
    private OutputStream out;
    private ServiceController<DriveLinQCommsService> service;
    private ActivityController<web> screen;
    private web w;
    private int mod;

    @Before
    public void start() throws Exception {
        // Robolectric's clock starts in 1970, where the app's Time stamps read as 0 ("not yet").
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // No GPS feed host, so the feed stays idle.
        File feed = new File(app.getFilesDir(), "config/GPSFeedCfg.xml");
        feed.getParentFile().mkdirs();
        try (FileWriter f = new FileWriter(feed)) {
            f.write("<GPSFeed><Host Name=\"\" Port=\"0\"/></GPSFeed>");
        }
        server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        server.setSoTimeout(5000);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("Vehicle", "" + VEHICLE)
                .putString("Company", "1").putString("Fleet", "1").putString("Host", "localhost")
                .putString("HostPort", "" + server.getLocalPort()).putLong("SetItems3", 0x1000).commit(); // shifts on
        // web's bindService gets this service's binder.
        service = Robolectric.buildService(DriveLinQCommsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriveLinQCommsService.class),
                service.get().onBind(new Intent(app, DriveLinQCommsService.class)));
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        screen = Robolectric.buildActivity(web.class).setup();
        w = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        host = server.accept();
        out = host.getOutputStream();
        Thread reader = new Thread(this::readFrames, "DispatchHost");
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stop() throws Exception {
        screen.pause().stop().destroy();
        service.destroy();
        host.close();
        server.close();
    }

    /** The host's receiver: un-escapes each frame, acks data frames that ask for it, keeps them. */
    private void readFrames() {
        try {
            InputStream in = host.getInputStream();
            for (int b; (b = in.read()) >= 0; ) {
                if (b != 0x01)
                    continue;
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                while ((b = in.read()) != 0x04 && b >= 0)
                    f.write(b == 0x10 ? in.read() & 0x7F : b);
                int[] u = new int[f.size()];
                for (int i = 0; i < u.length; i++)
                    u[i] = f.toByteArray()[i] & 0xFF;
                if ((u[2] & 0x40) != 0)
                    continue;
                if ((u[2] & 0x80) != 0)
                    send(0x60, 0, 'A', u[3], VEHICLE >> 8, VEHICLE & 0xFF);
                fromMdt.add(Arrays.copyOfRange(u, 4, u.length - ((u[2] & 0x10) != 0 ? 2 : 0)));
            }
        } catch (IOException closed) {
        }
    }

    /** A host frame: LEN, FLAGS (inbound, no CRC), MOD, payload; 0x01/0x04/0x10 escaped. */
    private synchronized void send(int flags, int mod, int... payload) throws IOException {
        out.write(Frames.escape(cat(new int[] {(4 + payload.length) >> 8, (4 + payload.length) & 0xFF, flags, mod}, payload)));
        out.flush();
    }

    /** A data packet from the host: TYPE, flags 0, DLEN, data. */
    private void host(int type, int... data) throws IOException {
        send(0x20, ++mod & 0xFF, cat(new int[] {type, 0, data.length >> 8, data.length & 0xFF}, data));
    }

    /** The payload of the next packet of this type the MDT sends within 5 s. */
    private int[] await(int type) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int[] d : fromMdt) {
                if (d[2] == type) {
                    fromMdt.remove(d);
                    assertEquals("vehicle id", VEHICLE, (d[0] << 8) | d[1]);
                    return Arrays.copyOfRange(d, 6, 6 + ((d[4] << 8) | d[5]));
                }
            }
            Thread.sleep(20);
        }
        fail("no packet 0x" + Integer.toHexString(type) + " from the MDT");
        return null;
    }

    private void until(BooleanSupplier cond, String what) throws Exception {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /** Text as bytes, followed by the given terminators. */
    private static int[] text(String s, int... tail) {
        return cat(s.chars().toArray(), tail);
    }

    private static int[] cat(int[] a, int... b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Power-up answered with a terminal config: vehicle idle, manual driver id and PIN. */
    private int[] poweredUp() throws Exception {
        int[] p = await(0x01);
        host(0x01, 0, 0, 0x40, 0xC0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        until(() -> w.st.now.lastTerminalConfig != null, "terminal config applied");
        return p;
    }

    /** Driver 1234 signs on from the login page; the host answers with this logon response. */
    private int[] signOn(int sub, String note) throws Exception {
        poweredUp();
        w.js.LoginWithVehicle("1234", "5678", "", "false");
        int[] req = await(0x0F);
        host(0x0D, cat(new int[] {0, sub, 0, 0}, text(note, 0, 0)));
        return req;
    }

    private void signedOn() throws Exception {
        signOn(0, "");
        until(() -> w.st.getStatus() == 3, "signed on");
    }

    /** Job 4242 (0x1092: escaped on the wire) offered with an ETA asked, accepted with 7 min. */
    private JobState onJob() throws Exception {
        signedOn();
        host(0x04, cat(new int[] {0x0A, 0}, cat(text("1 Main St", 0), 0, 0, 0x10, 0x92)));
        until(() -> w.getCurrentURL().endsWith("FareOffer.htm"), "offer shown");
        w.js.setETA("7");
        w.js.jobResponse("accept", "0");
        assertArrayEquals("accept | job | ETA", new int[] {0xC0, 0, 0, 0x10, 0x92, 0, 7}, await(0x03));
        until(() -> w.st.getStatus() == 5, "en route");
        return w.st.fares.getCurrent();
    }

    /** A soft-key meter event of job 4242 with its GUID: on job | job number | GUID, type 0. */
    private static int[] meterEvent(int event, JobState job) {
        return cat(new int[] {0xE0, 0, event, 0, 0, 0, 0, 0, 0, 0x10, 0x92}, text(job.sJobUuid, 3));
    }

    @Test
    public void connectSendsPowerUpAndTakesTerminalConfig() throws Exception {
        int[] p = poweredUp();
        assertEquals("OS version appended", 0x04, p[0] & 0x04);
        assertArrayEquals(text("1.0"), Arrays.copyOfRange(p, 1, 4));
        await(0x14);
        assertTrue(w.isConnected());
        assertEquals(2, w.st.getStatus());
        assertTrue(w.getStatusDescription(), w.getStatusDescription().contains(w.status[2]));
    }

    @Test
    public void terminalConfigAsksDriverToSignOn() throws Exception {
        poweredUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.getCurrentURL(), w.getCurrentURL().endsWith("LoginWithVehicle.htm"));
    }

    @Test
    public void signOnApproved() throws Exception {
        assertArrayEquals(cat(new int[] {1}, cat(text("1234", 3), text("5678", 3))), signOn(0, "Welcome"));
        until(() -> w.st.getStatus() == 3, "signed on");
        assertEquals(1234, w.st.getDriverID());
        assertTrue(w.getStatusDescription(), w.getStatusDescription().contains(w.status[3]));
        assertTrue(w.getCurrentURL(), w.getCurrentURL().endsWith("Menu.htm"));
    }

    @Test
    public void signOnDenied() throws Exception {
        signOn(1, "Bad PIN");
        until(() -> w.Note.contains("Bad PIN"), "denial note");
        assertEquals(0, w.st.getDriverID());
        assertEquals(2, w.st.getStatus());
        assertTrue(w.js.getNote().contains("Bad PIN"));
        assertTrue(w.getCurrentURL(), w.getCurrentURL().endsWith("LoginWithVehicle.htm"));
    }

    @Test
    public void bookingGetsQueuePosition() throws Exception {
        signedOn();
        w.js.sendRequest("book", "1", "");
        assertArrayEquals("zone 1", new int[] {0, 1}, await(0x05));
        host(0x07, cat(new int[] {0x10, 0, 1, 3}, text("Third in line", 0)));
        until(() -> w.st.getStatus() == 4, "booked in");
        until(() -> w.getCurrentURL().endsWith("ZonePosition.htm"), "queue position shown");
        assertEquals(3, w.st.now.lastZonePosition.PrimaryQueuePosition);
        assertTrue(w.js.getZone("current"), w.js.getZone("current").contains("#3"));
        assertTrue(w.getZoneDescription().contains("Third in line"));
    }

    @Test
    public void onSceneOnBoardAndDropOffAreReported() throws Exception {
        JobState job = onJob();
        assertTrue(w.getCurrentURL(), w.getCurrentURL().endsWith("Job.htm"));
        // The Job page's keys: On Scene, On Board, Drop Off (softkey.xml 29, 2, 13).
        w.js.sendRequest("code", "8", "");
        assertArrayEquals("code 8", new int[] {20, 0, 8}, await(0x06));
        assertNotEquals(0, job.OnScene.TimeStamp);
        w.js.sendRequest("meter", "1", "");
        assertArrayEquals(meterEvent(1, job), await(0x07));
        until(() -> w.st.getStatus() == 6, "on board");
        assertNotEquals(0, job.OnBoard.TimeStamp);
        host(0x08, 0);
        assertEquals("meter on in the status", 0x40, await(0x08)[0] & 0x40);
        // The bridge takes one request of a kind a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        w.js.sendRequest("meter", "2", "");
        assertArrayEquals(meterEvent(2, job), await(0x07));
        assertNotEquals(0, job.DropOff.TimeStamp);
        until(() -> w.getCurrentURL().endsWith("Payment.htm"), "payment page");
        host(0x08, 0);
        assertEquals("meter off in the status", 0, await(0x08)[0] & 0x40);
    }

    @Test
    public void paymentLeftAloneGoesOutOnTheAutoPayForm() throws Exception {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putLong("PaymentTimeOut", 1).commit();
        JobState job = onJob();
        mkc.drivelinq.comm.pdnpackets.in.FormConfig form = new mkc.drivelinq.comm.pdnpackets.in.FormConfig();
        form.Number = 9;
        form.Type = mkc.drivelinq.comm.pdnpackets.in.FormConfig.TYPE_CASH;
        form.Version = 1;
        form.Fields = new java.util.ArrayList<>();
        mkc.drivelinq.comm.pdnpackets.in.FormField amount = new mkc.drivelinq.comm.pdnpackets.in.FormField();
        amount.Type = mkc.drivelinq.comm.pdnpackets.in.FormField.TYPE_COST;
        amount.Fill = mkc.drivelinq.comm.pdnpackets.in.FormField.FILL_FARE_AMOUNT;
        amount.Length = 8;
        form.Fields.add(amount);
        form.NumberOfFields = 1;
        w.forms.Items.add(form);
        w.js.sendRequest("meter", "1", "");
        await(0x07);
        until(() -> w.st.getStatus() == 6, "on board");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        w.js.sendRequest("meter", "2", "");
        await(0x07);
        until(() -> w.getCurrentURL().endsWith("Payment.htm"), "payment page");
        // A second later the payment, still open, is sent on the auto pay form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int[] sent = await(0x02);
        assertEquals("form 9", 9, sent[0]);
    }

    @Test
    public void bidOfferIsShownAndAnswered() throws Exception {
        signedOn();
        // Zone bid 7 (type 1, zone appended): text, zone 2.
        host(0x06, cat(new int[] {0x11, 0, 0, 0, 0, 7}, text("Airport run", 0, 0, 2)));
        until(() -> w.getCurrentURL().endsWith("Bid.htm"), "bid shown");
        assertTrue(w.js.getBid("bid"), w.js.getBid("bid").contains("sendBid('7')"));
        w.js.sendRequest("bid", "7", "");
        assertArrayEquals("bid 7 accepted", new int[] {0, 0, 0, 7, 0}, await(0x04));
    }

    @Test
    public void zoneBroadcastsShowInCityStatus() throws Exception {
        signedOn();
        host(0x0E, 1, 1, 0, 2, 3, 'F');
        host(0x0E, 2, 2, 0, 1, 1, 'T', 0, 2, 0, 'T');
        until(() -> w.js.getCityStatus("status").contains(">1-1T<"), "taxis shown");
        String city = w.js.getCityStatus("status");
        assertTrue(city, city.contains(">2-3F<") && !city.contains(">2-0T<"));
    }

    @Test
    public void signOffClosesTheShiftAndShowsItsReport() throws Exception {
        signedOn();
        until(() -> w.st.Shift.pShift.iState == mkc.drivelinq.Shift.ShiftItem.SHIFT_STATE_OPEN && w.st.Shift.pShift.OpenTimeStamp != 0, "shift opened");
        w.js.sendRequest("book", "990", "");
        assertArrayEquals("sign off", new int[] {3, 0xDE}, await(0x05));
        host(0x0D, cat(new int[] {0, 2, 0, 0}, text("Signed off", 0, 0)));
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "close the shift?");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> w.getCurrentURL().endsWith("ShiftReport.htm"), "shift report shown");
        String report = w.js.getShiftReport();
        assertTrue(report, report.contains("SHIFT&nbsp;REPORT") && report.contains("1234"));
    }

    @Test
    public void jobCancelClearsCurrentJob() throws Exception {
        onJob();
        host(0x05, cat(new int[] {0x80}, cat(text("Passenger gone", 0), 0, 0, 0, 0x10, 0x92)));
        until(() -> w.st.fares.getCurrent() == null, "job cleared");
        until(() -> w.st.getStatus() == 3, "free again");
        assertTrue(w.st.now.InternalMessage, w.st.now.InternalMessage.contains("Passenger gone"));
    }

    /** Fields, each ended by 0x03 as the detailed offer sends them. */
    private static int[] fields(int[]... f) {
        int[] r = {};
        for (int[] x : f)
            r = cat(r, cat(x, 3));
        return r;
    }

    @Test
    public void sharedRideBesideTheJobIsPickedFromTheActiveJobsAndItsStopsAnswered() throws Exception {
        JobState first = onJob();
        // Detailed offer of job 77: shared, multi-trip, extended stops and passengers; stop 0 the
        // pick-up (1.0, 1.0), stop 1 the drop-off (2.0, 2.0); passenger 1 rides from 0 to 1.
        int[] none = {}, zero = {0, 0, 0, 0}, one = {0, 0, 0, 1};
        host(0x10, cat(cat(cat(cat(cat(cat(
                fields(new int[] {0, 0x60, 0x18, 0}, new int[] {0, 0, 0, 77}, none, none, none, text("Shared ride", 0),
                        none, none, none, none, none, none, none), 5),
                fields(new int[] {0, 2}, text("9 Oak Rd"), none, new int[] {0, 0, 0x80, 0x3F}, new int[] {0, 0, 0x80, 0x3F},
                        zero, zero, zero, none, none)),
                fields(text("4 Elm St"), none, new int[] {0, 0, 0, 0x40}, new int[] {0, 0, 0, 0x40}, zero, one, one, none, none)), 5),
                fields(new int[] {0, 1}, one, text("Ann"), text("555"), zero, one, new int[] {0, 0}, none, none)), 5));
        until(() -> w.getCurrentURL().endsWith("FareOffer.htm"), "offer shown");
        String offered = w.js.getJob("joboffer"); // the offer page's job: the one offered, not the current one
        assertTrue(offered, offered.contains("9 Oak Rd") && !offered.contains("1 Main St"));
        w.js.jobResponse("accept", "0");
        assertArrayEquals("accept | job", new int[] {0x80, 0, 0, 0, 77}, await(0x03));
        assertArrayEquals("job 77 active, 4242 before", new int[] {7, 1, 0, 0, 0, 77, 0, 0, 0x10, 0x92}, await(0x0E));
        until(() -> w.getCurrentURL().endsWith("Job.htm"), "the offer page gives way to the job's");
        // The active jobs page lists both; a row selects its job.
        String rows = w.js.getActiveJobsList("active");
        assertTrue(rows, rows.contains("selectActiveJob(4242)") && rows.contains("selectActiveJob(77)"));
        w.js.selectActiveJob(4242);
        assertArrayEquals(new int[] {7, 1, 0, 0, 0x10, 0x92, 0, 0, 0, 77}, await(0x0E));
        assertEquals(first, w.st.fares.getCurrent());
        w.js.selectActiveJob(77);
        await(0x0E);
        until(() -> w.getCurrentURL().endsWith("Job.htm"), "job page");
        String page = w.js.getJob("job:new");
        assertTrue(page, page.contains("DriveLinQ.processStop(0, 1)") && page.contains("DriveLinQ.processPassenger(0,1)"));
        // At the pick-up: the passenger waiting there is on site; tapped, picked up.
        w.js.processStop(0, 1);
        assertArrayEquals(new int[] {5, 1, 0, 0, 0, 0, 0, 0, 0, 0}, await(0x0E));
        Customer ann = w.st.fares.getCurrent().Job.passengers.get(0);
        assertEquals(Customer.STATE_ONSITE, ann.State);
        w.js.processPassenger(0, 1);
        assertArrayEquals(new int[] {6, 4, 0, 0, 0, 1, 0, 0, 0, 0}, await(0x0E));
        assertEquals(Customer.STATE_PICKUP, ann.State);
    }

    @Test
    public void textMessageInShowsInMailAndOneGoesOut() throws Exception {
        signedOn();
        // Source GEN (1), destination TAXI (0).
        host(0x03, cat(new int[] {0x08}, text("Pick up at 4pm", 0)));
        until(() -> w.js.getMailList("mail").contains("Pick up at 4pm"), "message in mail");
        assertEquals(1, w.st.unreadCount);
        // MailDetails.htm's Previous from the newest shows it; Delete removes it.
        w.js.getItem("mail:previous", "");
        until(() -> w.currMail == 0, "message in view");
        w.js.getItem("mail:delete", "");
        until(() -> w.st.mail.Items.isEmpty() && w.currMail == -1, "message deleted");
        // No page sends one: web's Com does.
        w.comm.sendTextMessage("On my way");
        assertArrayEquals(cat(new int[] {0, 3, 3}, text("On my way", 3, 3, 3)), await(0x16));
    }

    @Test
    public void statusRequestIsAnswered() throws Exception {
        signedOn();
        w.js.sendRequest("book", "1", "");
        await(0x05);
        host(0x07, 0, 0, 1, 1);
        until(() -> w.st.getStatus() == 4, "booked in");
        host(0x08, 0);
        assertEquals("no emergency, no meter, mode 1 (booked)", 0x10, await(0x08)[0]);
    }

    @Test
    public void emergencyIsSent() throws Exception {
        signedOn();
        w.js.getItem("panic", "");
        assertEquals(0, await(0x0A).length);
        assertTrue(w.st.getPanic());
        host(0x08, 0);
        assertEquals("emergency in the status", 0x80, await(0x08)[0] & 0x80);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Start.HostMicrophone.class)
    public void grantedVoiceRequestRecordsAMessageTheVoicePagePicks() throws Exception {
        poweredUp();
        w.js.sendRequest("voice", "1", "");
        assertEquals(1, await(0x09)[0]);
        host(0x0A, cat(new int[] {0xC0, 0, 2}, text("Go ahead", 0))); // granted, mic keyed for 2 s
        until(() -> w.rec.recording(), "the mic keyed");
        assertTrue(w.js.getVoiceStatus("voice").contains("Recording..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(w.js.getVoiceStatus("voice").contains(">...<")); // stopped
        String file = w.rec.list().get(0).FileName;
        assertTrue(new File(app.getFilesDir(), "voice/" + file).length() > 6);
        assertTrue(w.js.getVoicePrompt("voice").contains("selectItem('voice','" + file + "');"));
        w.js.selectItem("voice", file);
        assertTrue(w.js.getVoicePrompt("voice").contains("#88ff88"));
    }
}
