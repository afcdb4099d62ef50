package mkc.drivelinq.cmi.bluebamboo;

import java.io.ByteArrayOutputStream;

/**
 * Frames for the Blue Bamboo printer. A frame is SOF (0xC0), the command byte, the body length
 * (two bytes, low first), the body, an XOR check of command, length and body, and EOF (0xC1).
 * Between SOF and EOF the bytes 0xC0, 0xC1 and 0x7D are sent as 0x7D followed by the byte XOR
 * 0x20, so SOF and EOF only ever mark frame edges.
 */
public class PocketPos {
	static final byte SOF			= (byte) 0xC0;
	static final byte EOF			= (byte) 0xC1;
	static final byte ESCAPE		= (byte) 0x7D;

	/**
	 * Body of a print command (0x44): alignment, data type, character set and attribute bytes,
	 * then len characters of text from off, one byte each (ISO 8859-1; other characters become
	 * '?').
	 */
	public static byte[] convertPrintData(String text, int off, int len, byte align, byte data, byte ai, byte attr) {
		byte[] out = new byte[4 + len];
		out[0] = align;
		out[1] = data;
		out[2] = ai;
		out[3] = attr;
		for (int i = 0; i < len; i++) {
			char c = text.charAt(off + i);
			out[4 + i] = (byte) (c <= 0xFF ? c : '?');
		}
		return out;
	}

	/**
	 * Frames len bytes of data from off behind command cmd; data may be null when len is 0.
	 */
	public static byte[] FramePack(byte cmd, byte[] data, int off, int len) {
		if (data == null)
			len = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 8);
		byte check = 0;
		out.write(SOF);
		check ^= put(out, cmd);
		check ^= put(out, (byte) (len & 0xFF));
		check ^= put(out, (byte) ((len >> 8) & 0xFF));
		for (int i = 0; i < len; i++)
			check ^= put(out, data[off + i]);
		put(out, check);
		out.write(EOF);
		return out.toByteArray();
	}

	/**
	 * Writes one body byte, escaped if needed, and returns it for the check.
	 */
	private static byte put(ByteArrayOutputStream out, byte b) {
		if (b == SOF || b == EOF || b == ESCAPE) {
			out.write(ESCAPE);
			out.write(b ^ 0x20);
		} else {
			out.write(b);
		}
		return b;
	}
}
