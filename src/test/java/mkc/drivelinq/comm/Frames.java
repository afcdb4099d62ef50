package mkc.drivelinq.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The framing the dispatch link and the GPS feed share, as the tests' hosts write and check it:
 * STX (0x01), the content with each 0x01, 0x04 and 0x10 sent as 0x10 and the byte | 0x80, ETX (0x04).
 */
public final class Frames {
    private Frames() {
    }

    /** The frame of this content. */
    public static byte[] escape(int[] f) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x01);
        for (int b : f) {
            if (b == 0x01 || b == 0x04 || b == 0x10) {
                o.write(0x10);
                o.write(b | 0x80);
            } else {
                o.write(b);
            }
        }
        o.write(0x04);
        return o.toByteArray();
    }

    /** The content of a frame; fails on a raw 0x01/0x04 inside it or a bad escape. */
    public static int[] unescape(byte[] raw) {
        assertEquals(0x01, raw[0]);
        assertEquals(0x04, raw[raw.length - 1]);
        int[] f = new int[raw.length];
        int n = 0;
        for (int i = 1; i < raw.length - 1; i++) {
            int b = raw[i] & 0xFF;
            assertTrue("raw STX/ETX inside frame", b != 0x01 && b != 0x04);
            if (b == 0x10) {
                b = raw[++i] & 0xFF;
                assertTrue("bad escape 0x" + Integer.toHexString(b), b == 0x81 || b == 0x84 || b == 0x90);
                b &= 0x7F;
            }
            f[n++] = b;
        }
        return Arrays.copyOf(f, n);
    }
}
