/*
 * Encodes bytes as Base64 text over the 64-character alphabet in charTab, with '=' padding and a
 * CRLF after every 15 four-character groups, and decodes such text back to bytes. Encoding packs
 * each three bytes into a 24-bit int and emits four 6-bit indexes into charTab. Decoding reverses
 * this one four-character block at a time, writing bytes to an OutputStream and skipping any
 * character at or below space between blocks.
 */
package org.kobjects.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64_2 {
	static final char[] charTab = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] data) {		
	    return encode(data, 0, data.length, null).toString();
	}

	/**
	 * Appends to buf, which is created if null, the encoding of count bytes from base. Full
	 * triples go through the loop, then one or two leftover bytes get padding; for example
	 * leftover 0x4D 0x61 gives d = 0x4D6100, indexes 19, 22, 4, so "TWE=".
	 */
	public static StringBuffer encode(byte[] data, int base, int count, StringBuffer buf) {
	    if (buf == null) {
	        buf = new StringBuffer(data.length * 3 / 2);
	    }
		int end = base + count - 3;
		int i = base;
		int n = 0;
		while (i <= end) {
			int d =
                ((((int) data[i]) & 0x0ff) << 16) 
                | ( (((int) data[i + 1]) & 0x0ff) << 8) 
                | (((int) data[i + 2]) & 0x0ff);
			buf.append(charTab[(d >> 18) & 63]);
			buf.append(charTab[(d >> 12) & 63]);
			buf.append(charTab[(d >> 6) & 63]);
			buf.append(charTab[d & 63]);
			i += 3;
			// line break after every 15 groups
			if (n++ >= 14) {
				n = 0;
				buf.append("\r\n");
			}
		}

		if (i == base + count - 2) {
			int d = ((((int) data[i]) & 0x0ff) << 16)
					| ((((int) data[i + 1]) & 255) << 8);
			buf.append(charTab[(d >> 18) & 63]);
			buf.append(charTab[(d >> 12) & 63]);
			buf.append(charTab[(d >> 6) & 63]);
			buf.append("=");
		} else if (i == base + count - 1) {
			int d = (((int) data[i]) & 0x0ff) << 16;

			buf.append(charTab[(d >> 18) & 63]);
			buf.append(charTab[(d >> 12) & 63]);
			buf.append("==");
		}
		return buf;
	}
		

	/**
	 * '=' maps to 0 so padded blocks can still be summed; any character outside the alphabet
	 * throws.
	 */
	static int decode(char c) {
		if (c >= 'A' && c <= 'Z')
			return c - 65;
        else if (c >= 'a' && c <= 'z')
            return c - 97 + 26;
        else if (c >= '0' && c <= '9')
            return c - 48 + 26 + 26;
        else {
            switch (c) {
                case '+': return 62;
                case '/': return 63;
                case '=': return 0;
                default : throw new RuntimeException("unexpected code: " + c);
            }
        }
	}

	public static byte[] decode(String s) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			decode(s, bos);
		} catch (IOException e) {
			// Writes to a ByteArrayOutputStream do not throw, so this branch only satisfies the
			// checked signature.
			throw new RuntimeException();
		}
		return bos.toByteArray();
	}

	public static void decode(String s, OutputStream os) throws IOException {
		int i = 0;

		int len = s.length();

		while (true) {
			while (i < len && s.charAt(i) <= ' ')
				i++;

			if (i == len)
				break;

			// Each block must be four unbroken characters, because whitespace is skipped only
			// before a block.
			int tri = (decode(s.charAt(i)) << 18)
					+ (decode(s.charAt(i + 1)) << 12)
					+ (decode(s.charAt(i + 2)) << 6)
					+ (decode(s.charAt(i + 3)));

			os.write((tri >> 16) & 255);
			// '=' in the third place means the block held one data byte; '=' in the fourth place
			// means it held two.
			if (s.charAt(i + 2) == '=')
				break;
			os.write((tri >> 8) & 255);
			if (s.charAt(i + 3) == '=')
				break;
			os.write(tri & 255);

			i += 4;
		}
	}
}
