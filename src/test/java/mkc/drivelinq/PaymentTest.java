package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.peltanex.UsbCommunicationManager;

import mkc.drivelinq.cmi.Ingenico;

import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.peripherals.APR;
import mkc.drivelinq.peripherals.Passenger;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.pinpad.RbaPinpad;
import stubs.services.ServiceHost;

/**
 * A card payment on each path as web builds it: the processor is picked by files/config/posconfig.xml
 * (written as an installer would), the sale goes through web.payAuth to web.pay and its device or
 * host stand-in, and ends in a saved transaction of the job. Amounts with 13 cents are declined by
 * the card host stand-in (stubs.cards.Cards).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<web> screen;
    private ServiceHost host;
    private web w;

    /** web with this POS config as posconfig.xml; extra preferences as key, value pairs. */
    private web start(String pos, String... prefs) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        File config = new File(app.getFilesDir(), "config");
        config.mkdirs();
        try (FileWriter f = new FileWriter(new File(config, "posconfig.xml"))) {
            f.write(pos);
        }
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("Vehicle", "101");
        for (int i = 0; i < prefs.length; i += 2)
            e.putString(prefs[i], prefs[i + 1]);
        e.commit();
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        screen = Robolectric.buildActivity(web.class).setup();
        w = screen.get();
        until(() -> w.pay.config != null, "processor configured");
        return w;
    }

    @After
    public void stop() {
        if (screen != null)
            screen.pause().stop().destroy();
        if (host != null)
            host.stop();
        Ingenico.Connected = false;
        Ingenico.Responded = false;
        // The Core SDK keeps its device link for the process; each test starts with a new pinpad.
        com.elvevo.core.admin.AndroidTerminal.getInstance().initialize();
        PinpadUsb.pinpad = new RbaPinpad();
    }

    private void until(BooleanSupplier cond, String what) throws Exception {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    static TransReqInfo sale(int fare, String card) {
        TransReqInfo t = new TransReqInfo();
        t.Fare = fare;
        t.CardNumber = card;
        t.Expiry = "1230";
        t.CVV = "123";
        t.CardReaderMethod = TransReqInfo.CARD_READER_MANUAL;
        t.ReferenceId = "ref-" + fare;
        return t;
    }

    /** A job dispatch offered, the current one. */
    private JobState dispatchedJob(int number) {
        inJobOffer o = new inJobOffer();
        o.JobNumberAppended = true;
        o.JobNumber = number;
        w.st.fares.newDispatchJob(o);
        return w.st.fares.getCurrent();
    }

    /** The transaction the payment ended in, once web finished it. */
    private Transaction paid(int total) throws Exception {
        until(() -> w.transReq == null && w.st.transactions.get() != null && w.st.transactions.get().Total == total,
                "payment of " + total + " finished");
        return w.st.transactions.get();
    }

    /** How many events of this data id the trip report holds, as web's reporter keeps it in files/events. */
    private int reported(String event) throws Exception {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.FileInputStream(new File(app.getFilesDir(), "events/EvReporter.obj")))) {
            return in.readObject().toString().split("<data id=\"" + event + "\"", -1).length - 1;
        }
    }

    private static final String CMT = "<POS id=\"4\" text=\"CMT\"><Config cmtFleetToken=\"F1\" user=\"key\" pwd=\"secret\""
            + " cmtVersion=\"v2\" cmtIsSandbox=\"true\"/><Timeouts Global=\"60\" Attempt=\"60\" Signature=\"15\"/></POS>";

    @Test
    public void cmtSaleIsAuthorisedByTheHost() throws Exception {
        host = new ServiceHost(0, new File(app.getFilesDir(), "services"));
        host.start();
        start(CMT, "CmtURL", host.url() + "cmt");
        assertEquals(Payment.PROCESSOR_CMT, w.pay.Type);
        w.payAuth(Payment.PROCESSOR_CMT, sale(1250, "4111111111111111"));
        Transaction t = paid(1250);
        assertEquals(Transaction.RESP_APPROVED, t.POSResp);
        assertEquals("one sale, one payment done in the trip report", 1, reported("done"));
        assertEquals(1250, t.ApprovedAmount);
        assertEquals(6, t.AuthCode.length());
        assertTrue(t.bCompleteSent);
        // The transactions list and the transaction's receipt.
        assertTrue(w.js.showTransactions("all").contains(t.AuthCode));
        w.js.showTransaction("0");
        assertTrue(w.js.getReceipt(), w.js.getReceipt().contains(t.AuthCode));
        w.payAuth(Payment.PROCESSOR_CMT, sale(1313, "4111111111111111"));
        t = paid(1313);
        assertEquals(Transaction.RESP_DECLINED, t.POSResp);
        assertEquals("2 - Declined", t.DeclinedReason);
        assertFalse(t.bCompleteSent);
    }

    @Test
    public void cardEaseSaleOnThePairedPinpadWithSignatureCheck() throws Exception {
        start("<POS id=\"5\" text=\"CardEase\"><Config account=\"\" profile=\"\" user=\"\" pwd=\"\" host=\"\" port=\"\"/>"
                + "<Miura CommType=\"Bluetooth\" TID=\"12345678\" TK=\"key\" Currency=\"USD\" APPID=\"CMTCAN\"/></POS>");
        until(() -> w.ccall != null && w.ccall.status == com.tellalix.CCall.STATUS_CONNECTED, "pinpad connected");
        // Above 50.00 the card's holder signs; the driver compares the signature and accepts it.
        w.payAuth(Payment.PROCESSOR_MIURA, sale(6000, ""));
        until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null, "signature check");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Transaction t = paid(6000);
        assertEquals(Transaction.RESP_APPROVED, t.POSResp);
        assertEquals("************0010", t.CardNumber);
        assertTrue(t.ReceiptCustomer, t.ReceiptCustomer.contains("Total 60.00"));
        assertTrue(t.bCompleteSent);
        w.payAuth(Payment.PROCESSOR_MIURA, sale(1013, ""));
        assertEquals(Transaction.RESP_DECLINED, paid(1013).POSResp);
    }

    private static String core(String comm) {
        return "<POS id=\"6\" text=\"Core\"><Config account=\"\" profile=\"\" user=\"\" pwd=\"\" host=\"\" port=\"\"/>"
                + "<EMV CommType=\"" + comm + "\" TID=\"T1\" TK=\"secret\" Currency=\"USD\" APPID=\"TEST\"/></POS>";
    }

    @Test
    @Config(shadows = PinpadUsb.class)
    public void coreSaleOnTheUsbIngenicoPinpad() throws Exception {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(PinpadUsb.device(), true);
        start(core("USB"));
        // The app's Ingenico plugin drives the pinpad: it reads its unit data and the card.
        until(() -> w.wnetpay != null && w.wnetpay.status == com.tellalix.CCall.STATUS_CONNECTED, "pinpad connected");
        assertTrue(w.wnetpay.getDeviceDetails(), w.wnetpay.getDeviceDetails().contains("iPP320"));
        w.payAuth(Payment.PROCESSOR_BRIBETIX, sale(3150, ""));
        Transaction t = paid(3150);
        assertTrue(PinpadUsb.pinpad.shown.contains("shows Amount OK ? $31.50"));
        assertEquals(Transaction.RESP_APPROVED, t.POSResp);
        assertEquals(3150, t.ApprovedAmount);
        assertEquals(6, t.AuthCode.length());
        assertTrue(t.bCompleteSent);
        w.payAuth(Payment.PROCESSOR_BRIBETIX, sale(2513, ""));
        assertEquals(Transaction.RESP_DECLINED, paid(2513).POSResp);
    }

    @Test
    public void coreBluetoothPinpadIsPickedAndThePassengerSigns() throws Exception {
        android.bluetooth.BluetoothDevice paired = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0B:CE:01:02:03");
        shadowOf(paired).setName("WisePad 2");
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(paired));
        start(core("Bluetooth"));
        // The pinpad paired with the phone is picked from the scan's list.
        until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView() != null
                && ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().getCount() == 1, "pinpad list");
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
        until(() -> w.wnetpay.status == com.tellalix.CCall.STATUS_CONNECTED, "pinpad connected");
        assertEquals("00:0B:CE:01:02:03", app.getSharedPreferences(app.getPackageName(), 0).getString("BTAddress", ""));
        // Above 50.00 the passenger signs on the screen's pad and the driver sends it.
        w.payAuth(Payment.PROCESSOR_BRIBETIX, sale(6000, ""));
        android.view.View pad = w.findViewById(R.id.signature_canvas);
        until(() -> w.findViewById(R.id.llCanvas).getVisibility() == android.view.View.VISIBLE, "signature pad");
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 90, 20, 0));
        w.findViewById(R.id.btSignature).performClick();
        assertEquals(Transaction.RESP_APPROVED, paid(6000).POSResp);
        // The pinpad is off: the reconnect is tried again once, then shown failed.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.emptySet());
        w.getItem("pos:reset", "");
        until(() -> w.wnetpay.status == com.tellalix.CCall.STATUS_ERROR, "pinpad error");
    }

    @Test
    public void zcsReaderSwipePaysTheJobThroughCmt() throws Exception {
        host = new ServiceHost(0, new File(app.getFilesDir(), "services"));
        host.start();
        app.getSharedPreferences("Peripherals", 0).edit().putLong("ReaderType", com.lorrerex.reader.READER_TYPE_ZCS).putString("ReaderPort", "00:0B:CE:0A:0B:0C").commit();
        start(CMT, "CmtURL", host.url() + "cmt");
        until(() -> "#88ff88".equals(w.p.Reader.CommState), "reader linked");
        w.peripheralSelected(); // the peripherals restarted twice: the reader is linked again each time
        w.peripheralSelected();
        JobState job = dispatchedJob(77);
        job.Amount = 2150;
        stubs.cards.Swipes.swipe("5454545454545454", "3012", "A RIDER");
        Transaction t = paid(2150);
        assertEquals(Transaction.RESP_APPROVED, t.POSResp);
        for (int i = 0; i < 50; i++) { // any further charge of the same swipe comes within a second
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals("one swipe, one charge", 1, new File(app.getFilesDir(), "services/cmt").list().length);
        assertEquals("77", t.TripId);
        assertEquals(JobState.PAY_TYPE_CREDIT_CARD, job.PaymentType);
        // The swipe is spent; the card form's keyed Visa goes to the host as keyed and is charged.
        assertNull(w.p.getSwipe());
        mkc.drivelinq.comm.pdnpackets.in.FormConfig form = new mkc.drivelinq.comm.pdnpackets.in.FormConfig();
        form.Number = 7;
        form.Type = mkc.drivelinq.comm.pdnpackets.in.FormConfig.TYPE_CREDIT_CARD;
        form.Version = 1;
        form.Fields = new java.util.ArrayList<>();
        for (int[] f : new int[][] { { 1, 1 }, { 1, 2 }, { 3, 19 } }) {
            mkc.drivelinq.comm.pdnpackets.in.FormField field = new mkc.drivelinq.comm.pdnpackets.in.FormField();
            field.Type = f[0];
            field.Fill = f[1];
            field.Length = 19;
            form.Fields.add(field);
        }
        form.NumberOfFields = form.Fields.size();
        w.forms.Items.add(form);
        w.js.sendForm("<Form id=\"7\" ver=\"1\" type=\"3\"><Field id=\"0\" value=\"4761739001010010\"/>"
                + "<Field id=\"1\" value=\"3012\"/><Field id=\"2\" value=\"12.40\"/></Form>");
        t = paid(1240);
        assertEquals(Transaction.RESP_APPROVED, t.POSResp);
        assertEquals("Visa", t.CardType);
    }

    @Test
    public void webCardPageResultKeepsTheCardMasked() throws Exception {
        start("<POS id=\"0\" text=\"None\"/>");
        w.processHTTPPaymentResponse("00", "123456", "R1", "credit", "4111111111111111", "12/30", "A Rider", "", "approved", "3.00");
        until(() -> w.st.transactions.get() != null, "web payment saved");
        assertEquals("************1111", w.st.transactions.get().CardNumber);
        assertEquals("************1111", w.getTransactionToInPos(w.st.transactions.get()).CardNumber);
    }

    @Test
    public void webCardPageNotApprovedIsDeclined() throws Exception {
        start("<POS id=\"0\" text=\"None\"/>");
        w.processHTTPPaymentResponse("", "", "R1", "credit", "4111111111111111", "12/30", "A Rider", "", "Not approved", "3.00");
        until(() -> w.st.transactions.get() != null, "web payment saved");
        assertEquals(Transaction.RESP_DECLINED, w.st.transactions.get().POSResp);
    }

    @Test
    public void keyedCardFormPaysThroughCmtWithNoCardRead() throws Exception {
        host = new ServiceHost(0, new File(app.getFilesDir(), "services"));
        host.start();
        start(CMT, "CmtURL", host.url() + "cmt");
        mkc.drivelinq.comm.pdnpackets.in.FormConfig form = new mkc.drivelinq.comm.pdnpackets.in.FormConfig();
        form.Number = 7;
        form.Type = mkc.drivelinq.comm.pdnpackets.in.FormConfig.TYPE_CREDIT_CARD;
        form.Fields = new java.util.ArrayList<>();
        for (int fill : new int[] {1, 2, 19}) {
            mkc.drivelinq.comm.pdnpackets.in.FormField f = new mkc.drivelinq.comm.pdnpackets.in.FormField();
            f.Fill = fill;
            f.Type = fill == mkc.drivelinq.comm.pdnpackets.in.FormField.FILL_FARE_AMOUNT
                    ? mkc.drivelinq.comm.pdnpackets.in.FormField.TYPE_COST : mkc.drivelinq.comm.pdnpackets.in.FormField.TYPE_NUMERIC;
            form.Fields.add(f);
        }
        form.NumberOfFields = 3;
        w.forms.Items.add(form);
        w.comm.sendForm("<Form id=\"7\" ver=\"1\" type=\"3\"><Field id=\"0\" value=\"4111111111111111\"/>"
                + "<Field id=\"1\" value=\"3012\"/><Field id=\"2\" value=\"12.50\"/></Form>");
        assertEquals(Transaction.RESP_APPROVED, paid(1250).POSResp);
    }

    @Test
    public void taxiLinQPassengerTerminalTakesTheSale() throws Exception {
        stubs.devices.TaxiLinQBox box = new stubs.devices.TaxiLinQBox(0, false, false);
        box.passenger = true;
        box.start();
        try {
            app.getSharedPreferences("Peripherals", 0).edit().putLong("TaxiLinQType", APR.TYPE_TAXILINQ).putString("TaxiLinQDevice", "")
                    .putString("TaxiLinQPort", "localhost").putLong("TaxiLinQPortId", box.port()).commit();
            // No processor of its own: the sale goes to the box's passenger terminal once it reported one.
            start("<POS id=\"0\" text=\"None\"/>", com.mk.utils.Constants.PERIPHERALS, "net");
            until(() -> w.p.POSType == Peripherals.POS_TYPE_ING && w.passenger.state == 1, "passenger terminal");
            JobState job = dispatchedJob(88);
            w.payAuth(Payment.PROCESSOR_TAXILINQ, sale(1800, ""));
            until(() -> w.st.transactions.Items.size() == 1, "sale saved");
            Transaction t = w.st.transactions.Items.get(0);
            assertEquals(Transaction.RESP_APPROVED, t.POSResp);
            assertEquals(1800, t.Total);
            assertEquals(6, t.AuthCode.length());
            assertEquals(String.valueOf(job.Number), t.TripId);
            assertTrue(t.bCompleteSent);
            assertEquals(JobState.PAY_TYPE_CREDIT_CARD, job.PaymentType);
            w.payAuth(Payment.PROCESSOR_TAXILINQ, sale(1813, ""));
            until(() -> w.st.transactions.Items.size() == 2, "declined sale saved");
            assertEquals(Transaction.RESP_DECLINED, w.st.transactions.Items.get(1).POSResp);
            assertFalse(w.st.transactions.Items.get(1).bCompleteSent);
        } finally {
            box.close();
        }
    }

    @Test
    public void cardPageOfTheProcessorTakesTheJobsSale() throws Exception {
        host = new ServiceHost(0, new File(app.getFilesDir(), "services"));
        host.start();
        start("<POS id=\"2\" text=\"Moneris\"><Config account=\"S1\" profile=\"K1\" host=\"" + host.url() + "moneris\"/></POS>");
        JobState job = dispatchedJob(66);
        job.Amount = 1250;
        w.showJobPayment();
        until(() -> String.valueOf(shadowOf(w.webView).getLastLoadedUrl()).startsWith(host.url() + "moneris?store=S1&key=K1"), "the card page");
        assertTrue(shadowOf(w.webView).getLastLoadedUrl().endsWith("-66&amount=12.50"));
        // The page's answers: a declined card keeps the job unpaid on the card page, an approved one pays it.
        w.js.processPayment("05", "", "R1", "credit", "************0002", "1230", "A RIDER", "", "declined", "12.50");
        until(() -> w.st.transactions.Items.size() == 1, "declined sale saved");
        assertEquals(Transaction.RESP_DECLINED, w.st.transactions.Items.get(0).POSResp);
        assertEquals(JobState.PAY_TYPE_NOT_DONE, job.PaymentType);
        w.js.processPayment("00", "123456", "R2", "credit", "************0010", "1230", "A RIDER", "", "approved", "12.50");
        until(() -> w.st.transactions.Items.size() == 2, "approved sale saved");
        assertEquals(1250, w.st.transactions.Items.get(1).Total);
        assertEquals(JobState.PAY_TYPE_CREDIT_CARD, job.PaymentType);
        until(() -> String.valueOf(shadowOf(w.webView).getLastLoadedUrl()).endsWith("Payment.htm"), "the payment page with the receipt");
    }

    @Test
    public void cmtHostUnreachableIsApprovedAndStoredForward() throws Exception {
        int closed;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        start(CMT.replace("</POS>", "<Auto-Approve MaxOutstanding=\"2\" MaxFloorLimit=\"20.00\"/></POS>"),
                "CmtURL", "http://localhost:" + closed + "/cmt");
        w.payAuth(Payment.PROCESSOR_CMT, sale(1500, "4111111111111111"));
        Transaction t = paid(1500);
        assertEquals(Transaction.RESP_APPROVED, t.POSResp);
        assertTrue(t.bAutoApproved);
        assertEquals(1, w.pay.hListSF.size());
        assertTrue(new File(app.getFilesDir(), "payment1/PaySF.obj").isFile());
        // Above the floor limit nothing is approved offline: declined, and a timeout reversal is queued.
        w.payAuth(Payment.PROCESSOR_CMT, sale(2500, "4111111111111111"));
        assertEquals(Transaction.RESP_ERROR, paid(2500).POSResp);
        assertEquals(TransReqInfo.TRANS_SUB_TYPE_TIMEOUT_REVERSAL, w.pay.hListSF.getLast().iTransSubType);
        // The host is back and the unit connected, another driver signed on: the stored sale is
        // settled at the next attempt (every 120 s; the test does not wait for it) and kept with
        // the transactions of the driver who took it, not the current one's.
        host = new ServiceHost(closed, new File(app.getFilesDir(), "services"));
        host.start();
        w.st.now.connected = true;
        w.st.transactions.setDriverId(77, false);
        java.lang.reflect.Field attempt = Payment.class.getDeclaredField("iSFAttemptTime");
        attempt.setAccessible(true);
        attempt.setLong(w.pay, 0);
        until(() -> new mkc.drivelinq.transactions.Transactions(app).Items.stream()
                .anyMatch(s -> s.bStoredForward && s.POSResp == Transaction.RESP_APPROVED && s.Total == 1500), "stored sale settled");
        assertTrue(w.st.transactions.Items.isEmpty());
        assertEquals(1, new File(app.getFilesDir(), "services/cmt").list().length);
    }

    @Test
    public void cmtFloorLimitWithCentsIsKeptToTheCent() throws Exception {
        start(CMT.replace("</POS>", "<Auto-Approve MaxOutstanding=\"2\" MaxFloorLimit=\"20.15\"/></POS>"));
        assertEquals(2015, w.pay.config.MaxAAFloorLimit);
    }

    @Test
    public void feeTaxTipAndBinRangeRules() throws Exception {
        start("<POS id=\"4\" text=\"CMT\"><Config cmtFleetToken=\"F1\" cmtVersion=\"v2\"/>"
                + "<Fee valueMinimum=\"0.50\" min=\"1000\" valueMedium=\"0.75\" medium=\"3000\" percent=\"2.5\" expiry=\"2000-01-01T00:00:00\"/>"
                + "<Fee valueMinimum=\"0.50\" min=\"1000\" valueMedium=\"0.75\" medium=\"3000\" percent=\"3\" expiry=\"2099-01-01T00:00:00\"/>"
                + "<Charges><Item id=\"1\" HostId=\"7\" Type=\"2\" Value=\"0\" TaxPercent=\"13\" Name=\"HST\"/></Charges>"
                + "<BINRange><BIN id=\"4\" direction=\"CMT\"/><BIN id=\"45\" direction=\"host\"/><BIN id=\"4111\" block=\"true\"/></BINRange></POS>");
        mkc.drivelinq.config.POSConfig c = w.pay.config;
        // The fee is the first one not yet expired: fixed below the minimum and medium amounts, a
        // percentage above.
        assertEquals(3.0, c.getFee().FeePercent, 0);
        assertEquals(50, c.CalcFee(999));
        assertEquals(75, c.CalcFee(2999));
        // Charges are found by their place in the config, with their tax rate.
        assertEquals(13, c.findCharge(0).TaxPercent);
        assertEquals(null, c.findCharge(1));
        // Tax and fee are in the subtotal, the discount off it; the tip comes on top.
        TransReqInfo t = sale(1000, "");
        t.Tax = 130;
        t.Fee = 30;
        t.Discount = 100;
        t.Tip = 200;
        assertEquals(1060, t.SubTotal());
        assertEquals(1260, t.AmountToApprove());
        // The longest matching BIN decides; a card no BIN covers is blocked.
        assertEquals(mkc.drivelinq.config.BINRange.PKT_DIRECTION_CMT, w.pay.BINRangeDirection("4000000000000002"));
        assertEquals(mkc.drivelinq.config.BINRange.PKT_DIRECTION_HOST, w.pay.BINRangeDirection("4500000000000000"));
        assertTrue(w.pay.BINRangeBlocked("4111111111111111"));
        assertFalse(w.pay.BINRangeBlocked("4500000000000000"));
        assertTrue(w.pay.BINRangeBlocked("5454545454545454"));
        assertEquals(mkc.drivelinq.config.BINRange.PKT_DIRECTION_ANY, w.pay2.BINRangeDirection("4000000000000002"));
    }

    /** The USB end of the pinpad stand-in: what the app writes goes to it, what it answers is read back. */
    @Implements(UsbDeviceConnection.class)
    public static class PinpadUsb {
        static RbaPinpad pinpad = new RbaPinpad();
        static final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();

        @Implementation
        protected boolean claimInterface(UsbInterface i, boolean force) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
            return len;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) throws InterruptedException {
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] answer = pinpad.take(buf, off, len);
                if (answer.length > 0)
                    toApp.add(answer);
                return len;
            }
            byte[] in = toApp.poll(timeout, TimeUnit.MILLISECONDS);
            if (in == null)
                return -1;
            System.arraycopy(in, 0, buf, off, in.length);
            return in.length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) throws InterruptedException {
            return bulkTransfer(ep, buf, 0, len, timeout);
        }

        @Implementation
        protected void close() {
        }

        /** The pinpad: vendor 0x0B00, one CDC ACM control interface and its data interface. */
        static UsbDevice device() throws Exception {
            UsbInterface control = new UsbInterface(0, 0, "acm", UsbConstants.USB_CLASS_COMM, 2, 1);
            control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) });
            UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            data.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
            UsbConfiguration config = new UsbConfiguration(1, "rba", 0x80, 50);
            config.setInterfaces(new Parcelable[] { control, data });
            return usbDevice("/dev/bus/usb/001/002", 2816, 0x0060, "Ingenico", "iPP320", "80412345", config);
        }

        /** A device on the phone's USB host, made through UsbDevice's hidden constructor; serial null for none. */
        static UsbDevice usbDevice(String name, int vendor, int product, String maker, String model, String serialNumber,
                UsbConfiguration... configs) throws Exception {
            Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
            java.lang.reflect.Constructor<UsbDevice> c = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
                    int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
                    reader, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
            c.setAccessible(true);
            Object serial = java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] { reader },
                    (proxy, m, args) -> m.getReturnType() == String.class ? serialNumber : null);
            return c.newInstance(name, vendor, product, 0, 0, 0, maker, model, "1.0", configs, serial, false, false, false, false, false);
        }
    }

    @Test
    @Config(shadows = PinpadUsb.class)
    public void usbPinpadTakesTheCardForCmt() throws Exception {
        host = new ServiceHost(0, new File(app.getFilesDir(), "services"));
        host.start();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(PinpadUsb.device(), true);
        start(CMT, "CmtURL", host.url() + "cmt");
        // The driver allows the app to use the pinpad; its start-up queries end in the welcome screen.
        app.sendBroadcast(new Intent(UsbCommunicationManager.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        until(() -> "iPP320".equals(Ingenico.DevType) && Ingenico.CurrentScreen == Passenger.NODE_WELCOME, "pinpad welcome");
        // No card given: the pinpad asks the passenger (credit, 10% tip, pay) and reads the card.
        w.payAuth(Payment.PROCESSOR_CMT, sale(2000, ""));
        Transaction t = paid(2200);
        assertEquals(Transaction.RESP_APPROVED, t.POSResp);
        assertEquals(200, t.Tip);
        assertTrue(PinpadUsb.pinpad.shown.contains("passenger presses Credit"));
        until(() -> Ingenico.CurrentScreen == Passenger.NODE_WELCOME, "welcome again");
    }
}
