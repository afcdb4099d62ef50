package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mk.activities.RequestManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.comm.pdnpackets.in.ZoneRecord;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inSystemBroadcast;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.transactions.Transaction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The page bridge as web registers it ("DriveLinQ"): for each job the pages do, the calls a page
 * makes and what the driver then sees (the HTML, the next page, the state). No dispatch host: what
 * the host would send is put in place the way web's packet handlers keep it.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private web w;
    private JavaScriptInterface js;
    private ServiceController<DriveLinQCommsService> comms;

    @Before
    public void start() {
        // Robolectric's clocks start at 0: the app's Time stamps would read as "not yet" (wall
        // clock), and the bridge's one-a-second guards (uptime) would refuse a first call at once.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        w = Robolectric.buildActivity(web.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        js = (JavaScriptInterface) shadowOf(w.webView).getJavascriptInterface("DriveLinQ");
    }

    @After
    public void stop() {
        if (comms != null)
            comms.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the WebView was last told to load, once the queued work has run. */
    private String page() {
        idle();
        return shadowOf(w.webView).getLastLoadedUrl();
    }

    private static void has(String html, String... parts) {
        for (String part : parts)
            assertTrue("'" + part + "' in " + html, html.contains(part));
    }

    /** Job 4242 offered as the host's offer packet leaves it. */
    private JobState offer() {
        inJobOffer o = new inJobOffer();
        o.JobNumberAppended = true;
        o.JobNumber = 4242;
        o.Details = "1 Main St to <Airport>";
        o.PickAddr = "1 Main St";
        o.PickUpCoordAppended = true;
        w.st.setLastJobOffer(o);
        assertEquals(inJobOffer.JOB_OFFER_NEW_OFFER, w.st.fares.newDispatchJob(o));
        return w.st.fares.getCurrent();
    }

    private static ZoneRecord zone(int number, int count, char type) {
        ZoneRecord z = new ZoneRecord();
        z.ZoneNumber = number;
        z.ZoneCount = count;
        z.ZoneType = type;
        return z;
    }

    private static FormField field(String title, int type, int fill) {
        FormField f = new FormField();
        f.Title = title;
        f.Type = type;
        f.Fill = fill;
        f.Length = 10;
        return f;
    }

    @Test
    public void headerShowsLinkStateAndDeviceIcons() {
        has(js.getHeader("menu"), "<ul class='status'></ul>", "<font color='#ff8888'>" + w.getStatusDescription());
        has(js.getHeader("gps"), w.string(R.string.GPS_IN));
        has(js.getHeader("monitor"), w.string(R.string.DISCONNECTED));
        assertEquals(w.st.getStatus(), js.getCurrentStateId());
        assertFalse(js.isEnabled(2, 134217728L));
        app.getSharedPreferences(app.getPackageName(), 0).edit().putLong("SetItems2", 134217728L).commit();
        assertTrue(js.isEnabled(2, 134217728L));
        has(js.getStatus("menu"), "onclick=\"getItem('config');\"");
    }

    @Test
    public void signOnWithoutLinkWaitsForTheHost() {
        // Signing on binds the comms service; with no host saved it stays unconfigured.
        comms = Robolectric.buildService(DriveLinQCommsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriveLinQCommsService.class),
                comms.get().onBind(new Intent(app, DriveLinQCommsService.class)));
        js.LoginWithVehicle("", "", "", "");
        assertTrue(page().endsWith("LoginWithVehicle.htm"));
        has(js.getNote(), w.string(R.string.DRIVER));
        js.LoginWithVehicle("1234", "5678", "", "on");
        assertTrue(page().endsWith("Waiting.htm"));
        assertEquals("1234", js.getEnteredDriverID());
        assertEquals("5678", js.getEnteredPIN());
        has(js.getNote(), w.string(R.string.NOTE_NOT_CONNECTED));
    }

    @Test
    public void zoneGridAndRequestPage() {
        has(js.getCityGrid(), "<ul id=\"thelist\">", w.zones.Grid());
        has(js.getZones(), "<li id=\"z1\">", "<li id=\"z2\">");
        js.getItem("cbook", "");
        assertTrue(page().endsWith("Request.htm"));
        assertEquals("cbook", js.getRequestId());
        has(js.getRequestType("request"), "CBook.png", w.string(R.string.REQ_CBOOK));
        has(js.getRequestList("cbook"), "onclick=\"SetText('2');\"", "2 - Stand Two");
        assertEquals("book list off", "", js.getRequestList("book"));
        assertEquals("", js.getRequestList("nothing"));
    }

    @Test
    public void cityStatusFromBroadcasts() {
        String empty = js.getCityStatus("status");
        has(empty, w.string(R.string.FARES), w.string(R.string.TAXIS));
        assertFalse(empty.contains("sendBook("));
        has(js.getZoneInfo(1), "<div class=\"zone\">1</div>", "<p></p>");
        assertFalse(js.isThereNew("fare"));
        inSystemBroadcast fares = new inSystemBroadcast(), taxis = new inSystemBroadcast();
        fares.TimeStamp = taxis.TimeStamp = System.currentTimeMillis();
        fares.FieldRecords.add(zone(1, 3, 'F'));
        taxis.FieldRecords.add(zone(2, 2, 'T'));
        w.st.now.lastFBroadcast = fares;
        w.st.now.lastTBroadcast = taxis;
        has(js.getCityStatus("status"), w.string(R.string.FARES), "sendBook('1');\">1-3F", w.string(R.string.TAXIS),
                "sendBook('2');\">2-2T");
        has(js.getZoneInfo(1), "<p class=\"fare\">3F</p>");
        assertEquals(fares.TimeStamp, js.getLastUpdate("fare"));
        assertTrue(js.isThereNew("fare"));
        assertFalse(js.isThereNew("fare"));
    }

    @Test
    public void buildersWithoutCurrentJob() {
        assertEquals("", js.getJob("job:new"));
        assertEquals("", js.getJobDetailsInJSON("job:new"));
        assertEquals("", js.getJobDetails("pickup"));
        assertEquals("", js.getJobEvents("job:new"));
        assertEquals("", js.getNavigate("job"));
        assertEquals("", js.getJobPayment("job:new"));
        assertEquals("", js.getCurrentJobNumber());
        assertEquals("", js.getRunningFareAmount());
        assertEquals("false", js.getSignRequired());
        assertEquals("&nbsp;", js.meterFare());
        has(js.getJobType("new"), "Invoice.png' alt='Offer'", w.string(R.string.FARE_OFFER));
        assertEquals("", js.getBid("bid"));
        assertEquals("", js.getBidList("list"));
        assertEquals("<ul class=\"list\"></ul>", js.getManifest());
    }

    @Test
    public void offerIsAcceptedAndShownAsTheCurrentJob() {
        offer();
        has(js.getJob("job:new"), "getItem('navigate:pickup');\">1 Main St</a> to &lt;Airport&gt;");
        assertEquals(30, js.getFareOfferTimeOut());
        assertTrue(js.getFareOfferRejectAllowed());
        js.jobResponse("accept", "0");
        assertTrue(js.getPageToLoad().endsWith("Job.htm"));
        assertEquals(5, js.getCurrentStateId());
        assertEquals("#4242", js.getCurrentJobNumber());
        has(js.getJobDetails("pickup"), "getItem('navigate:pickup');\">1 Main St</a>");
        has(js.getJobEvents("job:new"), "keyed80.png");
        has(js.getNavigate("job"), "Compass.png", "getItem('navigate:pickup')");
        has(js.getJobDetailsInJSON("job:new"), "\"JobNumber\":4242");
    }

    @Test
    public void jobListsFromTheServiceAndHistory() throws Exception {
        assertEquals("<ul class=\"joblist\"></ul>", js.getJobHistoryList("all"));
        assertEquals("<ul class=\"joblist\"></ul>", js.getActiveJobsList("active"));
        has(js.getJobList("nexthours"), w.string(R.string.LOADING));
        has(js.getJobList("elsewhere"), w.string(R.string.FUTURE_JOBS_NO_INFO));
        w.st.Unassigned = new JSONObject("{\"result\":{\"data\":[]}}");
        has(js.getJobList("unassigned"), w.string(R.string.JOBS_NOTHING));
        w.st.Unassigned = new JSONObject("{\"result\":{\"data\":[{\"pick_up_zone\":2,\"fare_number\":77,"
                + "\"passengers_count\":1,\"pick_up_address\":\"2 High St\",\"pick_up_time\":\"2024-05-01T10:30:00\","
                + "\"pick_up_lat\":50.0,\"pick_up_lng\":10.0,\"vehicle_types\":[\"Van\"]}]}}");
        has(js.getJobList("unassigned"), "sendBid(77);", "#77 2 High St", "VT:Van");
    }

    @Test
    public void formRendersEachFieldTypeAsItsControl() {
        assertEquals("<ul class=\"menu\"></ul>", js.getFormList("list"));
        has(js.getForm(), "Driver ID:", "name='fld1' type='number'");
        has(js.getDivForm(), "Driver ID:", "id='fld1' maxlength='4' class='password'");
        FormConfig form = new FormConfig();
        form.Number = 50;
        form.Title = "Trip";
        form.Type = FormConfig.TYPE_NORMAL;
        form.Version = 1;
        form.VirtualTotal = true;
        form.Fields = new ArrayList<FormField>();
        form.Fields.add(field("Notes", FormField.TYPE_MULTI_LINE_ASCI, 0));
        form.Fields.add(field("Pay by", FormField.TYPE_ALPHA, FormField.FILL_PAY_SUBTYPE));
        form.Fields.add(field("Fare", FormField.TYPE_COST, FormField.FILL_TIP_AMOUNT));
        form.Fields.add(field("Count", FormField.TYPE_NUMERIC, 0));
        form.Fields.add(field("Code", FormField.TYPE_NUMERIC_PW, 0));
        form.Fields.add(field("Word", FormField.TYPE_ASCII_PW, 0));
        form.Fields.add(field("Name", FormField.TYPE_ALPHA, 0));
        FormField hidden = field("Ref", FormField.TYPE_ALPHA, 0);
        hidden.Hidden = true;
        form.Fields.add(hidden);
        form.NumberOfFields = form.Fields.size();
        w.forms.Items.add(form);
        has(js.getFormList("list"), "ShowForm('50');", "frm2.png");
        js.showFormById("50");
        assertTrue(page().endsWith("Form.htm"));
        has(js.getFormType(), "frm2.png' alt='Trip' />&nbsp;Trip");
        assertEquals("<Form id=\"50\" ver=\"1\" flds=\"8\" type=\"2\">", js.getFormHeader());
        has(js.getForm(), "<textarea name='fld0' id='fld0' maxlength='10' cols='40' rows='5'",
                "<select name='fld1' id='fld1'", "TICKET ONLY</option>", "CASH ONLY</option></select>",
                "Fare $", "name='fld2' id='fld2' maxlength='11'  class='money'  onFocus='SetToCheck();' type='number' ",
                "name='fld3' id='fld3' maxlength='10'  type='number' ", "name='fld4' id='fld4' maxlength='10'  type='number' class='password' ",
                "name='fld5' id='fld5' maxlength='10'  type='password' ", "name='fld6' id='fld6' maxlength='10'   />",
                "name='fld7' id='fld7' maxlength='10'  type='hidden' ", "id='fld8' maxlength='10' disabled='true' class='money_protected'");
        has(js.getDivForm(), "id='fld0' tabindex='0' data-fill='0' onclick='Select(this);' data-maxlength='10' cols='40'",
                "id='fld2' tabindex='2' data-fill='20' onclick='Select(this);' data-maxlength='10' data-type='money'",
                "id='fld3' tabindex='3' data-fill='0' onclick='Select(this);' data-maxlength='10'  data-type='number'",
                "id='fld4' tabindex='4' data-fill='0' onclick='Select(this);' data-maxlength='10'  data-type='password'",
                "id='fld5' tabindex='5' data-fill='0' onclick='Select(this);' data-maxlength='10'  data-type='password'",
                "id='fld7' tabindex='7' data-fill='0' onclick='Select(this);' data-maxlength='10'  data-type='hidden'",
                "<span id='fld8' maxlength='10' disabled='true' class='protected' >");
        String xml = js.getFormHeader();
        for (int i = 0; i <= 8; i++)
            xml += "<Field id=\"" + i + "\" type=\"" + (i < 8 ? form.Fields.get(i).Type : 3) + "\" value=\"" + (i == 2 ? "1.50" : "x") + "\" />";
        js.sendForm(xml + "</Form>");
        assertTrue(page().endsWith("Waiting.htm"));
        assertTrue("back to the form after the wait", js.getPageToLoad().endsWith("Form.htm"));
    }

    @Test
    public void webPaymentResultShowsOnThePaymentPage() {
        assertEquals("<ul class=\"list\"></ul>", js.showTransactions("all"));
        assertEquals(js.getReceipt(), js.getPOSResponse("pos"));
        assertFalse(js.getPOSApproved("pos"));
        js.processPayment("05", "", "R1", "credit", "4242", "1225", "J DOE", "12345", "Declined: card expired", "12.50");
        // The passenger's screen shows the result first; its Done leads to the payment page.
        assertTrue(page().endsWith("Passenger.htm"));
        assertEquals(Passenger.NODE_PAYMENT_DECLINED, js.getPassengerScreen());
        has(js.getPassengerPrompt(js.getPassengerScreen()), w.passenger.getScreen(Passenger.NODE_PAYMENT_DECLINED));
        js.donePassengerScreen(js.getPassengerScreen());
        assertTrue(page().endsWith("Payment.htm"));
        has(js.getPOSResponse("pos"), w.string(R.string.POS_CARD_DENIED), "Declined: card expired");
        assertEquals(w.string(R.string.NOTE_POS_4), js.getNote("pos"));
        js.processPayment("0", "A123", "R2", "credit", "4242", "1225", "J DOE", "12345", "Approved", "12.50");
        idle();
        has(js.getPOSResponse("pos"), w.string(R.string.POS_CHARGE_APPROVED), w.string(R.string.POS_AUTH_CODE) + "A123");
        has(js.showTransactions("all"), "trans1.png", "A123", "$12.50", "trans0.png");
        w.st.now.bShowPOSNotification = true;
        w.st.now.lastPOS = new inPos();
        has(js.getPOSResponse("pos"), w.string(R.string.POS_THIRD_PARTY_PAYMENT_NOTIFICATION));
        assertFalse(js.getPOSApproved("pos"));
    }

    @Test
    public void meterRatesExtrasAndFare() {
        JobState job = offer();
        js.jobResponse("accept", "0");
        has(js.meterRateSelection("2"), "<option value='2' selected >2 - Night</option>");
        assertTrue(js.meterRateSet("2"));
        assertEquals("Night", js.meterRateSelect());
        assertFalse(js.meterRateSet("9"));
        job.trip.fare = 1250;
        assertEquals("$12.50", js.meterFare());
        assertEquals("&nbsp;", js.meterExtras());
        app.getSharedPreferences(app.getPackageName(), 0).edit().putFloat("ExtraInc", 0.5f).commit();
        js.meterExtrasUpdate();
        assertEquals("$0.50", js.meterExtras());
        assertEquals("$13.00", js.getRunningFareAmount());
    }

    @Test
    public void meterFareAndExtrasAreTheTripsOwn() {
        // The meter's fare update of the last trip (a TaxiLinQ box reply): fare 5.25, extras 1.50.
        w.p.meterFareResponse("0", "1", "525", "0", "1", "0", "0", "150", "0", "0");
        assertEquals("$5.25", js.meterFare());
        assertEquals("$1.50", js.meterExtras());
        offer();
        js.jobResponse("accept", "0");
        assertEquals("&nbsp;", js.meterFare());
        assertEquals("&nbsp;", js.meterExtras());
    }

    @Test
    public void paymentPageOfAnUnpaidJobShowsOnlyItsOwnResult() {
        Transaction earlier = w.st.transactions.create();
        earlier.TripId = earlier.TransRecordId = "1001";
        earlier.POSResp = Transaction.RESP_APPROVED;
        earlier.AuthCode = "A1001";
        w.st.transactions.save();
        offer();
        js.jobResponse("accept", "0");
        w.showJobPayment();
        assertEquals("", js.getPOSResponse("pos"));
        assertEquals("", js.getNote("pos"));
        js.processPayment("05", "", "R3", "credit", "4242", "1225", "J DOE", "", "Declined", "12.50");
        idle();
        w.showJobPayment();
        has(js.getPOSResponse("pos"), w.string(R.string.POS_CARD_DENIED));
    }

    @Test
    public void shiftReportPageWithNoReportYet() {
        has(js.getShiftReport(), "Shift Report</font>", "<div id=\"receipt\"></div>");
        has(js.getMenuKeys("shiftreport"), "<ul>", "</ul>");
        assertEquals(4, ((LinearLayout) w.findViewById(R.id.bottombar)).getChildCount());
    }

    @Test
    public void mailListAndDetails() {
        assertEquals("<ul class=\"maillist\"></ul>", js.getMailList("mail"));
        inTextMessage m = new inTextMessage();
        m.TimeStamp = System.currentTimeMillis();
        m.Source = inTextMessage.SRC_GEN;
        m.Text = "Pick up <4pm>\r\nat the back";
        w.st.mail.Add(m);
        has(js.getMailList("mail"), "ShowDetails('0');", "Pick up &lt;4pm&gt;");
        js.showMailItem("0");
        assertTrue(page().endsWith("MailDetails.htm"));
        assertEquals("0", js.getMailId());
        has(js.getMailDetails("mail"), "<div id='mail'>Pick up &lt;4pm&gt;<br />at the back</div>");
        has(js.getMailDetailsHeader("mail"), "../Images/1.png", w.mailsource[1]);
    }

    @Test
    public void menuAndItsKeyBar() {
        has(js.getMenu("menu"), "id=\"brightness\"", "window.open('Mail.htm','_self');", "getItem('code');");
        assertEquals("<ul  >", js.getMenuKeys("menu"));
        idle();
        LinearLayout bar = (LinearLayout) w.findViewById(R.id.bottombar);
        assertEquals("Exit", ((Button) bar.getChildAt(0)).getText().toString());
        assertFalse(bar.getChildAt(1).isEnabled());
    }

    @Test
    public void configurationScreensAndDiagnostics() {
        String items = js.addConfigItems();
        has(items, "Config('about');", "Config('gps');", "Config('language');");
        assertFalse(items.contains("Config('peripherals');"));
        js.showConfig("gps");
        assertTrue(page().endsWith("GPS.htm"));
        assertTrue(js.getInfo("gps").startsWith("<font size=1>"));
        has(js.getAbout(), "DriveLinQ", w.string(R.string.COMPANY));
        assertTrue(js.getWiFiList().startsWith("<ul class=\"list\">"));
        js.setBrightness("50");
        idle();
        assertEquals(50, js.getBrightness());
    }

    @Test
    public void languageChoiceIsKeptAndMarked() {
        has(js.getLanguages(), "Select('en');", "#88ff88");
        js.setLanguage("fr");
        assertEquals("fr", w.set.getLanguage());
        has(js.getLanguages(), "<font color='#ffffff'>");
    }

    @Test
    public void pimCurbAndPassengerScreensWithNoDevice() {
        has(js.getPIMKeys("pim"), "DriveLinQ.donePIMScreen('yes');", "DriveLinQ.donePIMScreen('exit');");
        assertEquals("<h2><div id='screen'></div></h2>", js.getPIMPrompt("pim"));
        String curb = js.getCURBKeys("curb");
        assertFalse(curb.contains("'reset'"));
        has(curb, "DriveLinQ.doneCURBScreen('ok');");
        js.doneCURBScreen("ok");
        assertTrue(page().endsWith("Landing.htm"));
        js.doneInspection("Tyres", "ok");
        assertEquals(w.string(R.string.INSPECTION_NO_FORM), w.st.now.InternalMessage);
    }

    @Test
    public void voiceMessagesAndSounds() {
        has(js.getVoiceStatus("voice"), "<td width=\"70%\">...</td>");
        assertEquals("<ul class=\"list\"></ul>", js.getVoicePrompt("voice"));
        js.selectItem("voice", "msg1.3gp");
        assertEquals("msg1.3gp", w.rec.selectedRecording);
    }

    @Test
    public void etaAndUnavailableTime() {
        js.setETA("unavailable", "15");
        assertEquals(15, w.st.currentUnavail);
        assertTrue(page().endsWith("Landing.htm"));
        js.sendETA("", "7");
        idle();
        assertEquals(7, w.st.currentETA);
    }

    @Test
    public void cameraAndOtherApps() {
        js.TakeAPicture("odometer");
        Intent picture = shadowOf(w).getNextStartedActivity();
        assertEquals(RequestManager.class.getName(), picture.getComponent().getClassName());
        assertEquals("odometer", picture.getStringExtra(RequestManager.CAPTION));
        js.launchApp("no.such.app", "");
        idle();
        has(ShadowToast.getTextOfLatestToast(), "no.such.app");
    }

    @Test
    public void mapIsPlacedOverThePageArea() {
        View map = w.findViewById(R.id.mapcontainer);
        js.getMapView(48, 360, 640, 0);
        idle();
        assertEquals(View.VISIBLE, map.getVisibility());
        js.getMapView(0, 0, 0, 0);
        idle();
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void portalWindowsAndProfile() {
        has(js.getBillboard(), "<iframe src=\"" + w.set.getPortal() + "?");
        has(js.getWindow(), w.string(R.string.WEB_NO_WINDOW));
        has(js.getWindow("Portal"), "<iframe src=\"https://example.invalid/portal?a=1&amp;b=2\"");
        has(js.getWindow(), "https://example.invalid/portal");
        assertEquals("", js.getToken());
        has(js.getProfile(), "name='RunIn'", "name='Angle'");
    }

    /** A meter event of the peripherals (channel 3), as web's handler gets it. */
    private void meter(int event) {
        Bundle b = new Bundle();
        b.putLong("channel", Peripherals.CHANNEL_METER);
        b.putLong("event", event);
        Message m = Message.obtain(w.hRefresh, 1003);
        m.setData(b);
        m.sendToTarget();
        idle();
    }

    @Test
    public void streetHailIsAFlaggedJobWithItsTimeOff() {
        // The last trip's fare (5.25, extras 1.50) and payment stay with it: the hail starts clean.
        w.p.meterFareResponse("0", "1", "525", "0", "1", "0", "0", "150", "0", "0");
        w.st.transactions.create().POSResp = Transaction.RESP_APPROVED;
        w.setMeterOn(3);
        assertEquals("&nbsp;", js.meterFare());
        assertEquals("&nbsp;", js.meterExtras());
        assertNull(w.st.transactions.get());
        JobState job = w.st.fares.getCurrent();
        assertEquals(0, job.Job.JobNumber);
        assertEquals(JobState.JOB_TYPE_STREET, job.Type);
        assertEquals(w.string(R.string.FARE_FLAGGED), job.Job.FirstLineText);
        assertEquals(6, w.st.getStatus());
        meter(CmiInterface.METER_ON);
        meter(CmiInterface.METER_TIME_OFF);
        assertTrue(job.TimeOff.TimeStamp > 0 && (job.State & JobState.JOB_STATE_TIME_OFF) != 0);
        meter(CmiInterface.METER_TIME_ON);
        assertEquals(0, job.TimeOff.TimeStamp);
        w.st.fares.setDropOff();
        w.setMeterOn(3); // on again: the trip goes on, the same job
        assertEquals(0, job.DropOff.TimeStamp);
        assertEquals(job, w.st.fares.getCurrent());
    }

    @Test
    public void goingHomeWithTheDriversProfile() {
        js.saveProfile("<Profile><Field name=\"RunIn\" value=\"5\"/><Field name=\"Angle\" value=\"45\"/></Profile>");
        js.saveProfile("<Profile><Field name=\"RunIn\" value=\"3\"/><Field name=\"Angle\" value=\"90\"/></Profile>");
        w.st.profile.load(w.st.getDriverID()); // the next sign-on reads the last one saved
        assertEquals(3.0, w.st.profile.RunIn, 0);
        assertEquals(90, w.st.profile.Angle);
        has(js.getProfile(), "value='3.0'", "value='90'");
        js.getItem("home", "");
        idle();
        assertTrue(w.st.GoingHome());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a repeated key within 1.5 s is ignored
        js.getItem("home", "");
        idle();
        assertFalse(w.st.GoingHome());
    }

    @Test
    public void networkPageJoinsABoxWiFiAndResetsIt() {
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.emptyList());
        js.connectTo("TLQ_101");
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"TLQ_101\"", added.SSID);
        assertTrue(added.preSharedKey.length() > 20); // its key made from its name
        wifi.setWifiEnabled(false);
        js.getItem("wifi:reset", "");
        idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void cbookWaitsOnItsOwnKeyTimer() {
        w.st.now.lastTerminalConfig = new inTerminalConfig();
        w.st.now.lastTerminalConfig.keyTimers.Cbook = 60;
        w.st.now.Events.setUpdate();
        assertEquals("an update just sent does not hold it", 1, w.comm.Request("cbook", "1", "Please Confirm?"));
        w.st.now.Events.setCbook();
        assertEquals(0, w.comm.Request("cbook", "1", "Please Confirm?"));
    }

    @Test
    public void pagePlumbingGoesToTheStatusPage() {
        js.Continue();
        assertTrue(page().endsWith("Landing.htm"));
        js.Continue("Menu.htm", "");
        assertTrue(page().endsWith("Menu.htm"));
        js.getItem("config", "");
        assertTrue(page().endsWith("Configuration.htm"));
        assertEquals(0, js.checkTimeOut(0, "Waiting"));
        assertTrue(page().endsWith("Landing.htm"));
        has(js.getLog("monitor"), "getItem config");
    }
}
