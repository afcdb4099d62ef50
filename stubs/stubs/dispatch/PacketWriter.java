// Stands in for the taxi dispatch server: builds the packets it sends to the app.
package stubs.dispatch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Appends big-endian integers and 0x00-ended UTF-8 strings. */
final class PacketWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	PacketWriter u8(int v) {
		out.write(v & 0xFF);
		return this;
	}

	PacketWriter u16(int v) {
		return u8(v >> 8).u8(v);
	}

	PacketWriter u32(long v) {
		return u16((int) (v >> 16)).u16((int) v);
	}

	PacketWriter bytes(byte[] b) {
		out.write(b, 0, b.length);
		return this;
	}

	PacketWriter cstr(String s) {
		return bytes(s.replace("\0", "").getBytes(StandardCharsets.UTF_8)).u8(0);
	}

	byte[] toBytes() {
		return out.toByteArray();
	}
}
