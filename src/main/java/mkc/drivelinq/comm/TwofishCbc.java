package mkc.drivelinq.comm;

import android.util.Log;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;

/**
 * Twofish in CBC mode, for encrypted form fields and card track data. The key string's UTF-8
 * bytes are zero-padded to the next Twofish key size (16, 24 or 32 bytes) and cut at 32. The IV is
 * 16 zero bytes and the plain text is PKCS7-padded, so the cipher text is a whole number of
 * 16-byte blocks. Text is UTF-8 on both sides.
 */
public class TwofishCbc {

	private static final int BLOCK_SIZE = 16;
	private final byte[] Key;

	public TwofishCbc(String key)
	{
		byte[] raw = (key == null) ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
		int size = 16;
		if (raw.length > 16)	size = 24;
		if (raw.length > 24)	size = 32;
		Key = new byte[size];
		System.arraycopy(raw, 0, Key, 0, Math.min(raw.length, size));
	}

	/**
	 * Cipher text bytes of text; null encrypts as "".
	 */
	public byte[] EncryptString(String text)
	{
		byte[] plain = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		try {
			return process(true, plain);
		} catch (InvalidCipherTextException e) {
			// Padding is only checked when decrypting.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Cipher text as upper-case hex, two digits a byte.
	 */
	public String EncryptStringToHex(String text)
	{
		byte[] enc = EncryptString(text);
		StringBuilder sb = new StringBuilder(enc.length * 2);
		for (byte b : enc)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	/**
	 * Reverse of EncryptStringToHex; either hex case is read. Input that is not whole blocks of
	 * hex, or does not decrypt to valid padding under this key, gives "".
	 */
	public String DecryptHexStringToSring(String hex)
	{
		if (hex == null)
			return "";
		hex = hex.trim();
		if (hex.length() == 0 || (hex.length() % (BLOCK_SIZE * 2)) != 0 || !hex.matches("[0-9a-fA-F]+")) {
			Log.e(ComConst.DEBUG_TAG, "Twofish: not hex cipher text, length " + hex.length());
			return "";
		}
		try {
			byte[] plain = process(false, CommUtils.hexStringToBytes(hex));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (InvalidCipherTextException e) {
			Log.e(ComConst.DEBUG_TAG, "Twofish: decrypt failed, " + e.getMessage());
			return "";
		}
	}

	private byte[] process(boolean encrypt, byte[] in) throws InvalidCipherTextException
	{
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
				CBCBlockCipher.newInstance(new TwofishEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(Key), new byte[BLOCK_SIZE]));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int len = cipher.processBytes(in, 0, in.length, out, 0);
		len += cipher.doFinal(out, len);
		if (len == out.length)
			return out;
		byte[] trimmed = new byte[len];
		System.arraycopy(out, 0, trimmed, 0, len);
		return trimmed;
	}
}
