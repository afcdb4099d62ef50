// Stands in for the taxi dispatch server: reads the fields of a packet received from the app.
package stubs.dispatch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Cursor over a packet. Integers are big-endian, floats little-endian IEEE, strings UTF-8 ended by
 * 0x00, or by 0x03 for fields, where 0x10 stuffs the next byte (stored XOR 0x80).
 */
final class PacketReader {
	private final byte[] buf;
	private int pos;

	PacketReader(byte[] buf) {
		this.buf = buf;
	}

	int left() {
		return buf.length - pos;
	}

	int u8() {
		need(1);
		return buf[pos++] & 0xFF;
	}

	int u16() {
		return u8() << 8 | u8();
	}

	long u32() {
		return (long) u16() << 16 | u16();
	}

	float f32le() {
		return Float.intBitsToFloat(u8() | u8() << 8 | u8() << 16 | u8() << 24);
	}

	byte[] take(int n) {
		need(n);
		byte[] out = new byte[n];
		System.arraycopy(buf, pos, out, 0, n);
		pos += n;
		return out;
	}

	String chars(int n) {
		return new String(take(n), StandardCharsets.UTF_8).replace("\0", "");
	}

	/** Text up to a 0x00, which is consumed. */
	String cstr() {
		int end = pos;
		while (end < buf.length && buf[end] != 0) end++;
		if (end == buf.length) throw new IllegalStateException("no 0x00 after the string at byte " + pos);
		String s = new String(buf, pos, end - pos, StandardCharsets.UTF_8);
		pos = end + 1;
		return s;
	}

	/** A field up to a 0x03, which is consumed; 0x10-stuffed bytes are restored. */
	String field() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = u8()) != 0x03)
			out.write(b == 0x10 ? u8() ^ 0x80 : b);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Consumes the 0x03 that must end a fixed-size field. */
	void separator() {
		int at = pos;
		if (u8() != 0x03) throw new IllegalStateException("no 0x03 at byte " + at);
	}

	private void need(int n) {
		if (pos + n > buf.length)
			throw new IllegalStateException("packet ends " + (pos + n - buf.length) + " byte(s) short at byte " + pos);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X ", x & 0xFF));
		return s.toString().trim();
	}
}
