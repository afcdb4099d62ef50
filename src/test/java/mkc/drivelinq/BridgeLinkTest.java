package mkc.drivelinq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;

import com.peltanex.UsbSerialCommand;

import stubs.devices.Mcp2221Chip;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The MCP2221 bridge board as web builds it with the CardEase pinpad (web.bridge): two MCP2221s on
 * the USB host, the app's port A on the one of the higher device number, GP1 the panic button, GP2
 * the battery, GP3 the roof light and the UART the receipt printer.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<web> screen;
    private web w;
    private Mcp2221Chip chip;

    /** An MCP2221 (vendor 1240, product 221) at this USB device name. */
    private static UsbDevice mcp2221(String name) throws Exception {
        return PaymentTest.PinpadUsb.usbDevice(name, 1240, 221, "Microchip", "MCP2221", null);
    }

    /** web with the CardEase POS config and the board plugged in, the app allowed to use it. */
    @Before
    public void start() throws Exception {
        // The USB link is set up once per process: a new process each test.
        for (String f : new String[] { "comOpened", "portSet", "key1", "key2", "mMcp2221Comm_a", "mMcp2221Comm_b" }) {
            java.lang.reflect.Field x = UsbSerialCommand.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, x.getType() == boolean.class ? (Object) false : null);
        }
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(mcp2221("/dev/bus/usb/001/05"), true);
        shadowOf(usb).addOrUpdateUsbDevice(mcp2221("/dev/bus/usb/001/06"), true);
        chip = Mcp2221Chip.chip("/dev/bus/usb/001/06");
        java.util.Arrays.fill(chip.pins, (byte) 0);
        chip.uart.setLength(0);
        File config = new File(app.getFilesDir(), "config");
        config.mkdirs();
        try (FileWriter f = new FileWriter(new File(config, "posconfig.xml"))) {
            f.write("<POS id=\"5\" text=\"CardEase\"><Config account=\"\" profile=\"\" user=\"\" pwd=\"\" host=\"\" port=\"\"/>"
                    + "<Miura CommType=\"Bluetooth\" TID=\"12345678\" TK=\"key\" Currency=\"USD\" APPID=\"CMTCAN\"/></POS>");
        }
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("Vehicle", "101").commit();
        shadowOf(app).grantPermissions(new main().itemsToAsk);
        screen = Robolectric.buildActivity(web.class).setup();
        w = screen.get();
        assertTrue(w.bridge.isReady());
    }

    @After
    public void stop() {
        if (screen != null)
            screen.pause().stop().destroy();
    }

    @Test
    public void panicButtonSendsTheEmergency() {
        assertFalse(w.st.getPanic());
        chip.pins[1] = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(w.st.getPanic());
    }

    @Test
    public void batteryLineIsRead() {
        chip.pins[2] = 1;
        assertEquals(1, UsbSerialCommand.getBatteryValue());
        chip.pins[2] = 0;
        assertEquals(0, UsbSerialCommand.getBatteryValue());
    }

    @Test
    public void roofLightFollowsTheMeter() {
        w.checkMeterState();
        assertEquals("for hire: on", 1, chip.pins[3]);
        w.setMeterOn(7);
        assertEquals("hired: off", 0, chip.pins[3]);
    }

    @Test
    public void cardEaseSaleReceiptComesOutOfTheBoardInTwoParts() throws Exception {
        for (int i = 0; i < 250 && (w.pay.config == null || w.ccall.status != com.tellalix.CCall.STATUS_CONNECTED); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        w.payAuth(Payment.PROCESSOR_MIURA, PaymentTest.sale(1250, ""));
        for (int i = 0; i < 500 && !chip.uart.toString().endsWith("\n\n\n"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Its receipt less the APPROVED line, split before the Auth line.
        String printed = chip.uart.toString();
        assertTrue(printed, printed.contains("Total 12.50\n\nAuth ") && !printed.contains("APPROVED") && printed.endsWith("\n\n\n"));
    }

    @Test
    public void receiptWithoutAnAuthLineComesOutOfTheBoardWhole() throws Exception {
        w.bridge.print("Trip 101\nTotal 12.50\n");
        for (int i = 0; i < 500 && !chip.uart.toString().endsWith("\n\n\n"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Trip 101\nTotal 12.50\n\n\n\n", chip.uart.toString());
    }
}
