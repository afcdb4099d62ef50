package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;

import com.mk.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import mkc.drivelinq.cmi.CMI;
import com.welbenix.android.taximeter.ITaximeter;

import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.peripherals.APR;
import mkc.drivelinq.peripherals.CMIHandler;
import mkc.drivelinq.peripherals.CURB;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.peripherals.Rooflight;
import mkc.drivelinq.peripherals.config.CommManager;
import mkc.drivelinq.peripherals.config.DeviceList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.devices.CentrodyneMeter;
import stubs.devices.CurbUnit;
import stubs.devices.Device;
import stubs.devices.ObdAdapter;
import stubs.devices.PassengerMonitor;
import stubs.devices.Pulsar3x80Meter;
import stubs.devices.PulsarMeter;
import stubs.devices.ReceiptPrinter;
import stubs.devices.RelayBoard;
import stubs.devices.TaxiLinQBox;
import stubs.devices.TaximeterApp;

/**
 * The peripherals as web builds them (web.p and its parts) over the network link, each device a
 * stand-in on a free localhost port saved in the "Peripherals" preferences as the setup screen
 * saves a network pick.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Device> devices = new ArrayList<>();
    private ActivityController<web> screen;
    private web w;

    @After
    public void stop() throws Exception {
        if (screen != null)
            screen.pause().stop().destroy();
        for (Device d : devices)
            d.close();
    }

    private <D extends Device> D device(D d) {
        devices.add(d.start());
        return d;
    }

    /** A network pick of the setup screen: type, no name, address and TCP port. */
    private void pick(String prefix, int type, Device d) {
        app.getSharedPreferences(Peripherals.PERIPHERALS, 0).edit().putLong(prefix + "Type", type)
                .putString(prefix + "Device", "").putString(prefix + "Port", "localhost")
                .putLong(prefix + "PortId", d.port()).commit();
    }

    private void start() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString(Constants.PERIPHERALS, "net").commit();
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        screen = Robolectric.buildActivity(web.class).setup();
        w = screen.get();
    }

    /** Runs the main looper until ok holds, failing after ms. */
    private void until(String what, BooleanSupplier ok, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean())
                return;
        }
        fail("timed out waiting for " + what);
    }

    @Test
    public void centrodyneMeterRunsATripAndReportsFareTotalsAndCard() throws Exception {
        CentrodyneMeter meter = device(new CentrodyneMeter(0));
        pick("Meter", CMI.METER_TYPE_CENTRODYNE_S620, meter);
        start();
        until("the meter", () -> w.p.meterState().contains(Peripherals.COMM_ON), 20000);
        meter.typed("hire");
        until("meter on", () -> w.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_ON, 5000);
        until("the running fare", () -> w.p.getFareUpdate() != null && w.p.getFareUpdate().fare > 300, 3000);
        meter.typed("extra 100");
        meter.typed("stop");
        until("meter off", () -> w.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_OFF, 5000);
        assertEquals(meter.trip.fare, w.p.getFareUpdate().fare);
        assertEquals(100, w.p.getFareUpdate().extras);

        w.p.meterFareRequest();
        until("the trip", () -> w.p.getMeterTrip() != null, 10000);
        CmiInterface.TripData trip = w.p.getMeterTrip();
        assertEquals(meter.trip.fare, trip.fare);
        assertEquals(100, trip.extras);
        assertEquals(0, trip.tax);

        w.p.meterStatsRequest(CMI.CMI_STATS_REQ_GEN);
        until("the totals", () -> w.p.getMeterStats() != null, 10000);
        assertEquals(meter.totalFares, w.p.getMeterStats().totalFares);
        assertEquals(100, w.p.getMeterStats().totalExtras);

        w.p.activateSwipe(30);
        meter.typed("swipe 4111111111111111=3012101");
        until("the card", () -> w.p.getSwipe() != null, 5000);
        assertTrue(w.p.getSwipe().track2Data, w.p.getSwipe().track2Data.startsWith(";4111111111111111=3012101?"));

        w.p.meterEnable(false, 1);
        until("meter suspended", () -> !meter.enabled && w.p.CMIHandle.meterState == CMIHandler.METER_STATE_DISABLED, 10000);
    }

    @Test
    public void pulsarMeterReportsTheTripAndPrints() throws Exception {
        PulsarMeter meter = device(new PulsarMeter(0));
        pick("Meter", CMI.METER_TYPE_PULSAR_2030R, meter);
        start();
        until("the meter", () -> w.p.meterState().contains(Peripherals.COMM_ON), 20000);
        meter.typed("hire");
        until("meter on", () -> w.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_ON, 5000);
        until("the running fare", () -> w.p.getFareUpdate() != null && w.p.getFareUpdate().fare > 300, 3000);
        meter.typed("extra 50");
        meter.typed("stop");
        until("meter off", () -> w.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_OFF, 5000);
        assertEquals("the last fare before the off", meter.trip.fare, w.p.getFareUpdate().fare);
        assertEquals(50, w.p.getFareUpdate().extras);
        w.p.meterFareRequest();
        until("the trip", () -> w.p.getMeterTrip() != null, 10000);
        assertEquals(meter.trip.fare, w.p.getMeterTrip().fare);
        assertEquals(50, w.p.getMeterTrip().extras);
        assertEquals(meter.trip.distance, w.p.getMeterTrip().paidDist);
        w.p.meterStatsRequest(CMI.CMI_STATS_REQ_GEN);
        until("the totals", () -> w.p.getMeterStats() != null, 10000);
        assertEquals(1, w.p.getMeterStats().totalTrips);
        assertEquals(meter.trip.fare, w.p.getMeterStats().totalFares);
        assertEquals(50, w.p.getMeterStats().totalExtras);

        w.Printing("Pulsar receipt\n");
        until("the receipt", () -> meter.printed.toString().contains("Pulsar receipt"), 10000);
    }

    @Test
    public void pulsar3x80ReportsTheTripAtMeterOffAndPrints() throws Exception {
        Pulsar3x80Meter meter = device(new Pulsar3x80Meter(0));
        pick("Meter", CMI.METER_TYPE_PULSAR_3x80, meter);
        start();
        until("the meter", () -> w.p.meterState().contains(Peripherals.COMM_ON), 20000);
        meter.typed("hire");
        until("meter on", () -> w.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_ON, 5000);
        until("the running fare", () -> w.p.getFareUpdate() != null && w.p.getFareUpdate().fare > 300, 3000);
        meter.typed("stop");
        until("meter off", () -> w.p.CMIHandle.cmi.getMeterState() == CmiInterface.METER_OFF, 5000);
        assertEquals("the last fare before the off", meter.trip.fare, w.p.getFareUpdate().fare);
        until("the trip", () -> w.p.getMeterTrip() != null, 10000);
        assertEquals(meter.trip.fare, w.p.getMeterTrip().fare);
        assertEquals(meter.trip.distance, w.p.getMeterTrip().paidDist);

        w.Printing("3x80 receipt\n");
        until("the receipt", () -> meter.printed.toString().contains("3x80 receipt"), 10000);
    }

    @Test
    public void eachPrinterDriverPrintsAReceipt() throws Exception {
        start();
        int[] types = { CMI.PRINTER_TYPE_S160, CMI.PRINTER_TYPE_PORTI_SC30, CMI.PRINTER_TYPE_BLUEBAMBOO,
                CMI.PRINTER_TYPE_EPSON, CMI.PRINTER_TYPE_MOBILE_PRO, CMI.PRINTER_TYPE_RONGTA };
        String[] families = { "s160", "porti", "bluebamboo", "escpos", "escpos", "escpos" };
        for (int i = 0; i < types.length; i++) {
            ReceiptPrinter printer = device(new ReceiptPrinter(0, families[i]));
            pick("Printer", types[i], printer);
            w.p.reinit();
            String name = CMI.printerNames[types[i]];
            until(name, () -> w.p.CMIHandle.cmi.getPrinterWidth() > 0, 15000);
            // Blue Bamboo frames escape their start, end and escape bytes (C0, C1, 7D) in the text.
            String fare = "Fare $4.50" + (families[i].equals("bluebamboo") ? " \u00C0\u00C1}" : "");
            w.Printing(name + "\n" + fare + "\n");
            until(name + " printing", () -> printer.printed.toString().contains(fare), 10000);
            assertTrue(printer.printed.toString(), printer.printed.toString().contains(name));
            if (families[i].equals("porti")) { // its card reader
                w.p.activateSwipe(30);
                until("the card reader on", () -> printer.swipeAsked, 5000);
                printer.typed("swipe %B4111111111111111^RIDER/A^3012101?;4111111111111111=3012101?");
                until("the card", () -> w.p.getSwipe() != null, 5000);
                assertTrue(w.p.getSwipe().track2Data, w.p.getSwipe().track2Data.startsWith(";4111111111111111=3012101?"));
            }
        }
    }

    @Test
    public void taxiLinQBoxCarriesMeterPrinterGpsInputsAndWebRequests() throws Exception {
        TaxiLinQBox box = device(new TaxiLinQBox(0, true, true));
        pick("TaxiLinQ", APR.TYPE_TAXILINQ, box);
        // The unit takes its GPS fixes from the box (settings flag 0x4000000).
        app.getSharedPreferences(app.getPackageName(), 0).edit().putLong(Constants.FLAGS, 0x4000000L).commit();
        start();
        until("the box's meter", () -> w.p.MeterType == CMI.METER_TYPE_CENTRODYNE_S620 && w.p.printWidth() == 32, 15000);
        w.p.reinit();

        box.typed("hire");
        until("meter input on", () -> w.p.taxilinq.pio.discrete == 1, 5000);
        until("the running fare", () -> w.p.getFareUpdate() != null && w.p.getFareUpdate().fare > 300, 3000);
        box.typed("extra 50");
        box.typed("stop");
        until("meter input off", () -> w.p.taxilinq.pio.discrete == 0, 5000);
        until("the trip's fare", () -> w.p.getFareUpdate().fare == box.totalFares && w.p.getFareUpdate().extras == 50, 5000);
        w.p.meterFareRequest();
        until("the trip", () -> w.p.getMeterTrip() != null, 5000);
        assertEquals(box.totalFares, w.p.getMeterTrip().fare);
        w.p.meterStatsRequest(CMI.CMI_STATS_REQ_GEN);
        until("the totals", () -> w.p.getMeterStats() != null && w.p.getMeterStats().totalTrips == 1, 5000);
        assertEquals(box.totalFares, w.p.getMeterStats().totalFares);

        box.typed("gps 51.5080 -0.1280");
        until("the box's fix", () -> w.TaxiLinQGPS.position.Lat == 51.508 && w.TaxiLinQGPS.position.Lng == -0.128, 5000);

        w.Printing("TaxiLinQ receipt\nFare $3.00\n");
        until("the receipt", () -> box.printed.toString().contains("Fare $3.00"), 5000);

        // The box has the app fetch a page for it and reads it back in parts.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] page = new String(new char[700]).replace('\0', 'x').concat("end of page").getBytes("UTF-8");
        List<String> fleets = new java.util.concurrent.CopyOnWriteArrayList<>();
        web.createContext("/page", x -> {
            fleets.add(String.valueOf(x.getRequestHeaders().getFirst("X-Fleet")));
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        web.createContext("/slow", x -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            x.sendResponseHeaders(200, 9);
            x.getResponseBody().write("slow page".getBytes("UTF-8"));
            x.close();
        });
        // A page whose connection drops halfway.
        web.createContext("/cut", x -> {
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page, 0, 300);
            x.getResponseBody().flush();
            x.close();
        });
        web.start();
        try {
            box.typed("fetch http://localhost:" + web.getAddress().getPort() + "/page X-Fleet: 7");
            until("the page", () -> box.fetched.toString().endsWith("end of page"), 10000);
            assertEquals(page.length, box.fetched.length());
            assertEquals(Arrays.asList("7"), fleets);
            // A page that can't be reached is answered as failed, and so is a second page asked
            // for while the first is still coming.
            int closed;
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                closed = free.getLocalPort();
            }
            box.typed("fetch http://localhost:" + closed + "/page");
            until("the failure", () -> box.failed.contains("2"), 10000);
            box.typed("fetch http://localhost:" + web.getAddress().getPort() + "/slow");
            box.typed("fetch http://localhost:" + web.getAddress().getPort() + "/page");
            until("the slow page", () -> box.fetched.toString().endsWith("slow page"), 10000);
            assertEquals(Arrays.asList("2", "4"), box.failed);
            box.typed("fetch http://localhost:" + web.getAddress().getPort() + "/cut");
            until("the cut page's failure", () -> box.failed.contains("5"), 10000);
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void framesWithABadCheckAreDroppedAndUnackedMessagesResent() throws Exception {
        CentrodyneMeter meter = device(new CentrodyneMeter(0));
        pick("Meter", CMI.METER_TYPE_CENTRODYNE_S620, meter);
        // A TaxiLinQ box that never acks.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        app.getSharedPreferences(Peripherals.PERIPHERALS, 0).edit().putLong("TaxiLinQType", APR.TYPE_TAXILINQ)
                .putString("TaxiLinQDevice", "").putString("TaxiLinQPort", "localhost")
                .putLong("TaxiLinQPortId", silent.getLocalPort()).commit();
        start();
        until("the meter", () -> w.p.meterState().contains(Peripherals.COMM_ON), 20000);
        // Meter on with its check off by one, then a fare update.
        meter.send(new byte[] { 2, 'A', 1, '1', (byte) (2 ^ 'A' ^ 1 ^ '1' ^ 1), 3 });
        meter.typed("extra 100");
        until("the fare update", () -> w.p.getFareUpdate() != null, 5000);
        assertEquals(CmiInterface.METER_OFF, w.p.CMIHandle.cmi.getMeterState());

        // The register message is sent again three times (the same request id), a second apart.
        silent.setSoTimeout(10000);
        try (Socket box = silent.accept()) {
            box.setSoTimeout(10000);
            InputStream in = box.getInputStream();
            List<String> sent = new ArrayList<>();
            while (sent.size() < 4) {
                ByteArrayOutputStream m = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != 3; )
                    if (b != 2)
                        m.write(b);
                sent.add(m.toString("UTF-8"));
            }
            for (String m : sent)
                assertEquals(sent.get(0), m);
            assertTrue(sent.get(0), sent.get(0).contains("TYPE=\"1\""));
        } finally {
            silent.close();
        }
    }

    @Test
    public void setupScreenSavesTheMeterPeripheralsOpens() throws Exception {
        PulsarMeter meter = device(new PulsarMeter(0));
        start();
        w.showConfig("meter");
        Intent setup = shadowOf(w).getNextStartedActivityForResult().intent;
        ActivityController<CommManager> manager = Robolectric.buildActivity(CommManager.class, setup).setup();
        Intent asked = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
        DeviceList list = Robolectric.buildActivity(DeviceList.class, asked).setup().get();
        ListView types = list.findViewById(R.id.device_types);
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2); // Pulsar 2030R
        ((EditText) list.findViewById(R.id.Source)).setText("localhost");
        ((EditText) list.findViewById(R.id.SourcePort)).setText("" + meter.port());
        list.findViewById(R.id.buttonOk).performClick();
        shadowOf(manager.get()).receiveResult(asked, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(manager.get().isFinishing());
        shadowOf(w).receiveResult(setup, Activity.RESULT_CANCELED, null);

        assertEquals(CMI.METER_TYPE_PULSAR_2030R, app.getSharedPreferences(Peripherals.PERIPHERALS, 0).getLong("MeterType", 0));
        until("the meter", () -> w.p.meterState().contains(Peripherals.COMM_ON) && meter.isLinked(), 20000);
    }

    @Test
    public void bluetoothPickerWithNoPairedDeviceStaysOpenOnATap() {
        Intent asked = new Intent(app, DeviceList.class).putExtra(DeviceList.EXTRA_PERIPHERAL, "meter")
                .putExtra(DeviceList.EXTRA_PERIPHERAL_COMM, "bluetooth");
        DeviceList list = Robolectric.buildActivity(DeviceList.class, asked).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0); // "No paired devices"
        assertFalse(list.isFinishing());
    }

    @Test
    public void setupScreenSavesTheCurbTypeTheUnitReads() throws Exception {
        CurbUnit unit = device(new CurbUnit(0));
        start();
        Intent picked = new Intent().putExtra(DeviceList.EXTRA_PERIPHERAL, "curb").putExtra(DeviceList.EXTRA_DEVICE_TYPE, 1)
                .putExtra(DeviceList.EXTRA_DEVICE_NAME, "").putExtra(DeviceList.EXTRA_DEVICE_ADDRESS, "localhost")
                .putExtra(DeviceList.EXTRA_DEVICE_PORT, (long) unit.port());
        Intent setup = new Intent().putExtra(CommManager.BT_CHECK, "curb").putExtra(CommManager.COMM_TYPE, "net");
        CommManager manager = Robolectric.buildActivity(CommManager.class, setup).setup().get();
        shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        w.peripheralSelected();
        until("the unit", unit::isLinked, 10000);
    }

    @Test
    public void rooflightRelayFollowsTheStatus() throws Exception {
        RelayBoard relay = device(new RelayBoard(0));
        pick("RLC", Rooflight.TYPE_LC_TECH, relay);
        start();
        until("the relay board", relay::isLinked, 10000);
        w.checkMeterState(); // for hire
        until("light on", () -> relay.on, 5000);
        w.setMeterOn(0); // hired
        until("light off", () -> !relay.on, 5000);
    }

    @Test
    public void obdAdapterGivesTheSpeedAndServesAPassThroughClient() throws Exception {
        ObdAdapter obd = device(new ObdAdapter(0));
        obd.typed("speed 50");
        pick("OBD", com.eldatro.obd.OBD_TYPE_ELM, obd);
        int passPort;
        try (ServerSocket free = new ServerSocket(0)) {
            passPort = free.getLocalPort();
        }
        app.getSharedPreferences(Peripherals.PERIPHERALS, 0).edit().putLong("PassThroughPort", passPort).commit();
        start();
        until("the speed", () -> w.p.OBD.currentSpeed == 50, 10000);

        // An OBD program on the phone asks the adapter through the app.
        obd.typed("speed 80");
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), passPort)) {
            client.getOutputStream().write("010D\r".getBytes("ISO-8859-1"));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            until("the answer", () -> {
                try {
                    InputStream in = client.getInputStream();
                    while (in.available() > 0)
                        got.write(in.read());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                return got.toString().contains("41 0D 50");
            }, 5000);

            // The app reads each answer too: above 127 km/h (hex 82) as it is, not negative.
            obd.typed("speed 130");
            client.getOutputStream().write("010D\r".getBytes("ISO-8859-1"));
            until("130 km/h", () -> w.p.OBD.currentSpeed == 130, 5000);
        }
    }

    @Test
    public void passengerMonitorAsksForTheDriver() throws Exception {
        PassengerMonitor monitor = device(new PassengerMonitor(0));
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("PIMHost", "localhost:" + monitor.port()).commit();
        start();
        // Power-up, and the driver (none) once the link is up.
        until("the power-up", () -> monitor.received.contains("PW") && monitor.received.contains("LO 0"), 10000);
        // Two frames in one read: a code the app does not use, then the monitor asks for the driver.
        monitor.send("*ZZ \r*DF \r".getBytes("ISO-8859-1"));
        until("the driver", () -> monitor.received.lastIndexOf("LO 0") > monitor.received.indexOf("LO 0"), 10000);
    }

    @Test
    public void softwareTaximeterStaysBehindItsLicence() throws Exception {
        TaximeterApp meterApp = new TaximeterApp();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.welbenix.android.taximeter",
                "com.welbenix.android.taximeter.TaximeterService"), meterApp);
        app.getSharedPreferences(Peripherals.PERIPHERALS, 0).edit().putLong("MeterType", CMI.METER_TYPE_FAKE).commit();
        start();
        until("the taximeter app", () -> w.taximeter.getAPIVersion().length() > 0, 5000);
        // Behind the licence check: the meter app takes no key, so the driver sees it unlicensed, without tariff, not ready.
        String shown = w.taximeter.getSubstateDescription();
        assertTrue(shown, shown.contains(w.string(R.string.METER_NO_LICENSE)) && shown.contains(w.string(R.string.METER_NO_PRESET)));
        w.taximeter.check();
        assertNotEquals(Color.GREEN, w.taximeter.getColor());
        // Unlicensed, it refuses the hire and prices nothing.
        w.setMeterOn(0);
        assertEquals(ITaximeter.STATE_FOR_HIRE, meterApp.state);
        assertEquals("licence check incomplete", w.taximeter.LastError);
        assertEquals(0, meterApp.getFare(), 0);
    }

    @Test
    public void curbUnitReportsTripStatusAndPaymentAndPrints() throws Exception {
        CurbUnit unit = device(new CurbUnit(0));
        app.getSharedPreferences(Peripherals.PERIPHERALS, 0).edit().putInt("CurbType", 1).putString("CurbDevice", "")
                .putString("CurbPort", "localhost").putLong("CurbPortId", unit.port()).commit();
        start();
        until("the unit", unit::isLinked, 10000);
        unit.typed("hire");
        until("hired", () -> CURB.METER_HIRED.equals(w.curb.Status.TS), 5000);
        unit.typed("stop");
        until("vacant", () -> CURB.METER_VACANT.equals(w.curb.Status.TS), 5000);
        assertEquals(unit.fare, w.curb.Status.Fare);
        unit.typed("status Card reader ready");
        until("the status", () -> "Card reader ready".equals(w.curb.CurbStatus) && unit.received.contains("O"), 5000);
        unit.typed("pay");
        until("the payment", () -> unit.fare.equals(w.curb.PayStatus.Total), 5000);

        w.curb.print("Trip 1\nFare " + unit.fare + "\n");
        until("the print", () -> unit.received.contains("PR<CEL>16</CEL><Text>Trip 1Fare " + unit.fare + "</Text>"), 5000);
        unit.acks = false; // a print the unit does not acknowledge is sent again
        w.curb.print("Trip 2\n");
        until("the print sent again", () -> unit.received.stream().filter(f -> f.contains("Trip 2")).count() > 1, 5000);
    }
}
