package mkc.drivelinq.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mkc.drivelinq.comm.pdnpackets.AppPacket;
import mkc.drivelinq.comm.pdnpackets.CommsConfig;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inPacketStatus;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.comm.pdnpackets.out.outSignOnReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The dispatch link as a client sees it: DriveLinQCommsService bound through its Messenger, and
 * the test's ServerSocket on localhost playing the dispatch host.
 */
@RunWith(RobolectricTestRunner.class)
public class CommsLinkTest {
    /** Goes out as 0x04 0x10, two bytes the frame must escape. */
    private static final int VEHICLE = 0x0410;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> received = new CopyOnWriteArrayList<Message>();
    private ServiceController<DriveLinQCommsService> controller;
    private Messenger service;
    private ServerSocket server;
    private Socket host;
    private InputStream in;
    private OutputStream out;

    @Before
    public void bindService() throws Exception {
        // No GPS feed host, so the feed stays idle.
        File feed = new File(app.getFilesDir(), "config/GPSFeedCfg.xml");
        feed.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(feed)) {
            w.write("<GPSFeed><Host Name=\"\" Port=\"0\"/></GPSFeed>");
        }
        server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        controller = Robolectric.buildService(DriveLinQCommsService.class).create();
        service = new Messenger(controller.get().onBind(new Intent(DriveLinQCommsService.DRIVELINQ_COMMS_SERVICE)));
        Message reg = Message.obtain(null, DriveLinQCommsService.MSG_REGISTER_CLIENT);
        reg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        send(reg);
    }

    @After
    public void close() throws Exception {
        controller.destroy();
        if (host != null)
            host.close();
        server.close();
    }

    private void send(Message msg) throws Exception {
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Configures the link for the test's host, connects, and waits for the accept and the 1000. */
    private void connect(int ackWaitMs) throws Exception {
        CommsConfig cfg = new CommsConfig();
        cfg.HostName[0] = "localhost";
        cfg.HostPort[0] = server.getLocalPort();
        cfg.VehicleId = VEHICLE;
        cfg.Flags = CommsConfig.FLAG_NO_INTERNAL_GPS | CommsConfig.FLAG_USE_MOD;
        cfg.iWaitForACKTime = ackWaitMs;
        send(Message.obtain(null, DriveLinQCommsService.MSG_COMMS_CONFIGURE, cfg));
        send(Message.obtain(null, DriveLinQCommsService.MSG_COMMS_CONNECT));
        server.setSoTimeout(5000);
        host = server.accept();
        host.setSoTimeout(5000);
        in = host.getInputStream();
        out = host.getOutputStream();
        await(DriveLinQCommsService.MSG_SOCKET_CONNECTED);
    }

    /** The first message with this code the client gets within 5 s. */
    private Message await(int what) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : received) {
                if (m.what == what) {
                    received.remove(m);
                    return m;
                }
            }
            Thread.sleep(20);
        }
        fail("client got no message " + what);
        return null;
    }

    /** A sign-on request as Com.sendSignOnRequest sends it. */
    private void sendSignOn() throws Exception {
        outSignOnReq req = new outSignOnReq();
        req.DriverId = "1234";
        req.DriverPin = "5678";
        req.DriverPinAppended = true;
        AppPacket p = new AppPacket();
        p.PacketType = outSignOnReq.PacketType;
        p.AppModCount = 7;
        p.Obj = req;
        send(Message.obtain(null, DriveLinQCommsService.MSG_NEW_OUTOUND_MSG, p));
    }

    /** Next frame from the MDT, STX through ETX as on the wire. */
    private byte[] readRaw() throws Exception {
        assertEquals("frame start", 0x01, in.read());
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x01);
        int b;
        while ((b = in.read()) != 0x04) {
            assertTrue("stream ended in a frame", b >= 0);
            f.write(b);
        }
        f.write(b);
        return f.toByteArray();
    }

    /**
     * LEN, FLAGS, MOD, payload [, CRC] of a frame. Fails on a raw 0x01/0x04 inside it, on a DLE
     * not followed by an escaped 0x01/0x04/0x10, or on a LEN that does not match.
     */
    private static int[] decode(byte[] raw) {
        int[] f = Frames.unescape(raw);
        assertEquals("LEN", f.length, (f[0] << 8) | f[1]);
        return f;
    }

    private static int crc(int[] f, int count) {
        char[] c = new char[count];
        for (int i = 0; i < count; i++)
            c[i] = (char) f[i];
        return new CRC16().GetCrc16(c, 0, count);
    }

    /** Unescaped host frame content: LEN, FLAGS, MOD, payload, and the CRC when FLAGS has 0x10. */
    private static int[] content(int flags, int mod, int... payload) {
        int len = 4 + payload.length + (((flags & 0x10) != 0) ? 2 : 0);
        int[] f = Arrays.copyOf(new int[] {len >> 8, len & 0xFF, flags, mod}, len);
        System.arraycopy(payload, 0, f, 4, payload.length);
        if ((flags & 0x10) != 0) {
            int c = crc(f, len - 2);
            f[len - 2] = c >> 8;
            f[len - 1] = c & 0xFF;
        }
        return f;
    }

    @Test
    public void signOnReachesHostFramedAndEscaped() throws Exception {
        connect(10000);
        sendSignOn();
        // decode checks that every 0x01, 0x04 and 0x10 (mod, vehicle, pin flag) went out escaped.
        int[] f = decode(readRaw());
        assertEquals("ack expected | GPRS | outbound, no CRC, no retry", 0xA8, f[2]);
        assertEquals("first mod count", 1, f[3]);
        // Vehicle, type, status, payload length, then the sign-on: pin flag, id 0x03 pin 0x03.
        int[] data = {0x04, 0x10, 0x0F, 0x05, 0, 11, 0x01, '1', '2', '3', '4', 3, '5', '6', '7', '8', 3};
        assertArrayEquals(data, Arrays.copyOfRange(f, 4, 4 + data.length));
        assertEquals("followed by the 6-byte time only", 4 + data.length + 6, f.length);
    }

    @Test
    public void crcFrameIsCheckedAndAnsweredWithCrc() throws Exception {
        assertEquals("CRC-16/CCITT check value", 0x29B1, new CRC16().GetCrc16("123456789".toCharArray(), 0, 9));
        connect(10000);
        int[] bad = content(0x70, 0, 'P', 0x04, 0x10, 0, 1);
        bad[bad.length - 1] ^= 1;
        out.write(Frames.escape(bad));
        out.write(Frames.escape(content(0x70, 0, 'P', 0x04, 0x10, 0x01, 0x02)));
        int[] f = decode(readRaw());
        // Only the good ping is answered, and the reply carries a CRC from then on.
        assertEquals("link | GPRS | CRC | outbound", 0x78, f[2]);
        assertArrayEquals(new int[] {'R', 0x04, 0x10, 0x01, 0x02}, Arrays.copyOfRange(f, 4, 9));
        assertEquals(11, f.length);
        assertEquals(crc(f, 9), (f[9] << 8) | f[10]);
    }

    @Test
    public void unackedFrameIsSentAgainUntilHostAcks() throws Exception {
        connect(1000);
        sendSignOn();
        int[] first = decode(readRaw());
        int[] again = decode(readRaw());
        assertEquals(0, first[2] & 0x07);
        assertEquals("retry count", 1, again[2] & 0x07);
        again[2] &= ~0x07;
        assertArrayEquals("same frame", first, again);

        out.write(Frames.escape(content(0x60, 0, 'A', first[3], 0x04, 0x10)));
        inPacketStatus st = (inPacketStatus) ((AppPacket) await(DriveLinQCommsService.MSG_NEW_INBOUND_MSG).obj).Obj;
        assertEquals(inPacketStatus.STATUS_HOST_ACK, st.Status);
        assertEquals(outSignOnReq.PacketType, st.PacketTypeResolved);
        assertEquals(7, st.AppModCount);
        host.setSoTimeout(2500);
        try {
            in.read();
            fail("frame sent again after the host's ack");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void inboundTextIsAckedAndReachesClient() throws Exception {
        connect(10000);
        // Text message 0x03, 16 data bytes: alert | source GEN | destination TAXI, text, NUL.
        int[] text = {0x03, 0, 0, 16, 0x89, 'P', 'i', 'c', 'k', ' ', 'u', 'p', ' ', 'a', 't', ' ', '4', 'p', 'm', 0};
        out.write(Frames.escape(content(0xA0, 0x01, text)));
        assertArrayEquals("link ack of mod 1 for the vehicle", new int[] {0, 8, 0x68, 0, 'A', 0x01, 0x04, 0x10}, decode(readRaw()));

        AppPacket p = (AppPacket) await(DriveLinQCommsService.MSG_NEW_INBOUND_MSG).obj;
        assertEquals(inTextMessage.PacketType, p.PacketType);
        inTextMessage m = (inTextMessage) p.Obj;
        assertEquals("Pick up at 4pm", m.Text);
        assertTrue(m.Alert);
        assertEquals(inTextMessage.SRC_GEN, m.Source);
        assertEquals(inTextMessage.DES_TAXI, m.Destination);
    }

    @Test
    public void inboundDriverTextCarriesUserAndConversation() throws Exception {
        connect(10000);
        // Source GEN | destination DRIVER, text, NUL, user id 0x03 conversation id.
        int[] text = {0x03, 0, 0, 9, 0x0C, 'H', 'i', 0, 'u', '1', 0x03, 'c', '9'};
        out.write(Frames.escape(content(0xA0, 0x01, text)));

        inTextMessage m = (inTextMessage) ((AppPacket) await(DriveLinQCommsService.MSG_NEW_INBOUND_MSG).obj).Obj;
        assertEquals(inTextMessage.DES_DRIVER, m.Destination);
        assertEquals("Hi", m.Text);
        assertEquals("u1", m.UserId);
        assertEquals("c9", m.ConversationId);
    }

    @Test
    public void jobOfferGpsReportingIsFollowedByGuid() throws Exception {
        connect(10000);
        // Job offer 0x04: extra flags appended, details, NUL, extra flags GPS | GUID, GPS byte, GUID, NUL.
        int[] offer = {0x04, 0, 0, 12, 0x01, 0, 'J', 'o', 'b', 0, 0x44, 0x00, 30, 'G', '7', 0};
        out.write(Frames.escape(content(0xA0, 0x01, offer)));

        inJobOffer jo = (inJobOffer) ((AppPacket) await(DriveLinQCommsService.MSG_NEW_INBOUND_MSG).obj).Obj;
        assertEquals(30, jo.GPSReporting);
        assertTrue(jo.GUIDAppended);
        assertEquals("G7", jo.GUID);
    }
}
