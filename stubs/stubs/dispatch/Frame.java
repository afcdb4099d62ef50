// Stands in for the taxi dispatch server: the link framing it shares with the app (STX/ETX, DLE escaping, CRC16).
package stubs.dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One link frame: STX, then LEN u16, FLAGS, MOD, payload and an optional CRC16, escaped, then ETX.
 * LEN counts the unescaped bytes between STX and ETX. Every 0x01, 0x04 and 0x10 between them goes
 * out as 0x10, b|0x80; a receiver keeps the byte after 0x10 with its top bit cleared.
 */
public final class Frame {
	static final int STX = 0x01, ETX = 0x04, DLE = 0x10;
	static final int F_ACK = 0x80, F_LINK = 0x40, F_CRC = 0x10, F_DIR = 0x08, F_RETRY = 0x07;

	final int flags, mod;
	final byte[] payload;
	/** Why the frame must be dropped (bad LEN or CRC), or null. */
	String fault;
	/** Framing slips seen while reading it, "" when none. */
	String notes = "";

	Frame(int flags, int mod, byte[] payload) {
		this.flags = flags & 0xFF;
		this.mod = mod & 0xFF;
		this.payload = payload;
	}

	/** The bytes to write: the CRC is added when FLAGS has 0x10. */
	byte[] encode() {
		boolean crc = (flags & F_CRC) != 0;
		int len = 4 + payload.length + (crc ? 2 : 0);
		byte[] body = new byte[len];
		body[0] = (byte) (len >> 8);
		body[1] = (byte) len;
		body[2] = (byte) flags;
		body[3] = (byte) mod;
		System.arraycopy(payload, 0, body, 4, payload.length);
		if (crc) {
			int c = crc16(body, 0, len - 2);
			body[len - 2] = (byte) (c >> 8);
			body[len - 1] = (byte) c;
		}
		return escape(body);
	}

	/** STX, body with every 0x01, 0x04 and 0x10 escaped, ETX; the GPS feed frames its packets so too. */
	public static byte[] escape(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(body.length * 2 + 2);
		out.write(STX);
		for (byte b : body) {
			int v = b & 0xFF;
			if (v == STX || v == ETX || v == DLE) {
				out.write(DLE);
				out.write(v | 0x80);
			} else {
				out.write(v);
			}
		}
		out.write(ETX);
		return out.toByteArray();
	}

	/**
	 * Reads the next frame as the app's receiver does: a raw STX restarts the frame, a raw ETX ends
	 * it. Returns null at the end of the stream.
	 */
	static Frame read(InputStream in) throws IOException {
		StringBuilder notes = new StringBuilder();
		int b, stray = 0;
		while ((b = in.read()) != STX) {
			if (b < 0) return null;
			stray++;
		}
		if (stray > 0) notes.append(stray).append(" byte(s) outside a frame; ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while ((b = in.read()) != ETX) {
			if (b < 0) return null;
			if (b == DLE) {
				b = in.read();
				if (b < 0) return null;
				if (b == ETX) {
					notes.append("0x10 before a raw ETX; ");
					break;
				}
				if (b != STX && b != (STX | 0x80) && b != (ETX | 0x80) && b != (DLE | 0x80))
					notes.append(String.format("0x10 before 0x%02X, not an escaped framing byte; ", b));
				if (b != STX) {
					body.write(b & 0x7F);
					continue;
				}
			}
			if (b == STX) {
				notes.append("raw 0x01 restarted the frame after ").append(body.size()).append(" byte(s); ");
				body.reset();
				continue;
			}
			body.write(b);
		}
		byte[] raw = body.toByteArray();
		int n = raw.length;
		if (n < 4) {
			Frame f = new Frame(0, 0, new byte[0]);
			f.fault = "frame of " + n + " byte(s), shorter than LEN+FLAGS+MOD";
			f.notes = notes.toString();
			return f;
		}
		int len = (raw[0] & 0xFF) << 8 | (raw[1] & 0xFF);
		int flags = raw[2] & 0xFF;
		boolean crc = (flags & F_CRC) != 0;
		String fault = null;
		if (len != n) fault = "LEN " + len + " but " + n + " byte(s) between STX and ETX";
		else if (crc && n < 6) fault = "CRC flag set but no room for a CRC";
		else if (crc) {
			int want = (raw[n - 2] & 0xFF) << 8 | (raw[n - 1] & 0xFF);
			int got = crc16(raw, 0, n - 2);
			if (want != got) fault = String.format("CRC 0x%04X in the frame, 0x%04X computed", want, got);
		}
		int end = crc && n >= 6 ? n - 2 : n;
		byte[] payload = new byte[end - 4];
		System.arraycopy(raw, 4, payload, 0, payload.length);
		Frame f = new Frame(flags, raw[3], payload);
		f.fault = fault;
		f.notes = notes.toString();
		return f;
	}

	/** CRC-16/CCITT, polynomial 0x1021, initial 0xFFFF, over LEN..payload, as the app checks it. */
	static int crc16(byte[] buf, int off, int count) {
		int crc = 0xFFFF;
		for (int i = off; i < off + count; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
