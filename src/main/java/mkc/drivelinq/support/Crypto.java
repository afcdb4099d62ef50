package mkc.drivelinq.support;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public class Crypto
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Crypto()
	{
	}

	/**
	 * SHA-1 of the UTF-8 bytes of text, as 40 lowercase hex digits.
	 */
	public static String sha1Hex(String text)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[2 * i] = HEX[(digest[i] >> 4) & 0x0f];
				out[2 * i + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime is required to provide SHA-1.
			throw new IllegalStateException("SHA-1 not available", e);
		}
	}
}
