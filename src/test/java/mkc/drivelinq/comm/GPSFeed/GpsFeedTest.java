package mkc.drivelinq.comm.GPSFeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;

import mkc.drivelinq.comm.DriveLinQCommsService;
import mkc.drivelinq.comm.Frames;
import mkc.drivelinq.comm.GPSFeed.Packet.CommsPacket;
import mkc.drivelinq.comm.GPSFeed.Packet.Pkt03_MDTStatus;
import mkc.drivelinq.comm.pdnpackets.CommsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The GPS feed: MDT status datagrams from GPSFeedCommsProc, framed by CommsPacketBuilder, to a
 * DatagramSocket on localhost, read back with CommsPacketParser.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsFeedTest {
    /** 16 chars, so its length byte is 0x10. */
    private static final String SN = "MDT-000000000016";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusGoesToFeedHostAndParsesBack() throws Exception {
        DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("localhost"));
        ServiceController<DriveLinQCommsService> controller = null;
        try {
            File cfgFile = new File(app.getFilesDir(), "config/GPSFeedCfg.xml");
            cfgFile.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(cfgFile)) {
                w.write("<GPSFeed><Host Name=\"localhost\" Port=\"" + udp.getLocalPort() + "\"/>"
                        + "<Timers Enabled=\"false\" LoggedOff=\"120\" LoggedOn=\"120\" Booked=\"120\" Enroute=\"120\""
                        + " Pickup=\"0\" Suspended=\"120\" Emergency=\"120\"/></GPSFeed>");
            }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(50.25);
            fix.setLongitude(10.5);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

            controller = Robolectric.buildService(DriveLinQCommsService.class).create();
            Messenger service = new Messenger(controller.get().onBind(null));
            // Picked up (state 4, sent as 0x04) by driver 42 on job 9910 with the meter on.
            service.send(Message.obtain(null, DriveLinQCommsService.MSG_APP_STATE, DriveLinQCommsService.APP_STATE_PICKED_UP, 0));
            service.send(Message.obtain(null, DriveLinQCommsService.MSG_DRIVE_ID, 42, 0));
            service.send(Message.obtain(null, DriveLinQCommsService.MSG_JOB_NUMBER, 9910, 0));
            service.send(Message.obtain(null, DriveLinQCommsService.MSG_METER_ON));
            CommsConfig cfg = new CommsConfig();
            cfg.VehicleId = 1234;   // length byte 0x04
            cfg.Fleet = "7";        // length byte 0x01
            cfg.Company = "22";
            cfg.SN = SN;
            service.send(Message.obtain(null, DriveLinQCommsService.MSG_COMMS_CONFIGURE, cfg));
            service.send(Message.obtain(null, DriveLinQCommsService.MSG_COMMS_CONNECT));

            // The feed's timers run on SystemClock, which moves only as the main looper idles.
            DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
            udp.setSoTimeout(20);
            for (int i = 0; ; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                try {
                    udp.receive(dp);
                    break;
                } catch (SocketTimeoutException e) {
                    if (i == 250)
                        fail("no status datagram");
                }
            }
            byte[] raw = Arrays.copyOf(dp.getData(), dp.getLength());

            CommsPacket p = new CommsPacketParser().PktParse(raw);
            assertNotNull(p);
            assertEquals(Pkt03_MDTStatus.PacketType, p.PacketType);
            assertEquals("default flags | meter on", 0x9000, p.Flags);
            assertEquals("1234", p.VehicleId);
            assertEquals("7", p.FleetId);
            assertEquals("22", p.CompanyId);
            assertEquals(SN, p.UniqueId);

            // The parser stops at the key version; the body and GPS block are read here.
            int[] f = Frames.unescape(raw);
            int body = 6 + 4 + 4 + 1 + 2 + SN.length() + 2 + 6;
            int len = (f[body] << 8) | f[body + 1];
            int[] state = {4, 3, '4', '2', 3, '0', 3, '9', '9', '1', '0', 3};
            assertArrayEquals(state, Arrays.copyOfRange(f, body + 2, body + 2 + len));
            int gps = body + 2 + len;
            assertEquals("GPS block", gps + 13, f.length);
            assertEquals("fix under 100 m", 3, f[gps]);
            int lat = f[gps + 1] | (f[gps + 2] << 8) | (f[gps + 3] << 16) | (f[gps + 4] << 24);
            assertEquals(50.25f, Float.intBitsToFloat(lat), 0f);
        } finally {
            if (controller != null)
                controller.destroy();
            udp.close();
        }
    }

    @Test
    public void truncatedFrameParsesToNull() {
        // Modulo, flags 0x8000, retry, type 3, vehicle "1234" (length 0x04 escaped), fleet "7"
        // (length 0x01 escaped), empty company and unique id, key version 0, ETX.
        byte[] whole = {0x01, 0, 0, (byte) 0x80, 0, 0, 0x03, 0x10, (byte) 0x84, '1', '2', '3', '4',
                0x10, (byte) 0x81, '7', 0, 0, 0, 0, 0x04};
        CommsPacketParser parser = new CommsPacketParser();
        assertEquals("1234", parser.PktParse(whole).VehicleId);
        assertNull("no ETX", parser.PktParse(Arrays.copyOf(whole, whole.length - 1)));
        byte[] cut = Arrays.copyOf(whole, 17);
        cut[16] = 0x04;
        assertNull("ends before company, unique id and key version", parser.PktParse(cut));
    }
}
