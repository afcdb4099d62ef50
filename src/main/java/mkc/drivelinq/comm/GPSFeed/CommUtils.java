package mkc.drivelinq.comm.GPSFeed;

/**
 * Static field helpers for the GPS feed packets, the same encodings as mkc.drivelinq.comm.CommUtils:
 * integers big-endian, floats least significant byte first, one byte per char.
 */
public class CommUtils {

	/**
	 * Writes the low 16 bits of Value big-endian: 0x1234 gives {0x12, 0x34}.
	 */
	public static void insertShort(char Buff[], int Ofs, int Value)
	{
		Buff[Ofs] = (char)((Value >> 8) & 0xFF);
		Buff[Ofs + 1] = (char)((Value) & 0xFF);
	}

	/**
	 * Reads two chars as a big-endian unsigned value, each char taken as 0..255.
	 */
	public static int getShort(char Buff[], int Ofs)
	{
		int Value;
		Value = (Buff[Ofs] & 0xFF) * 0x100;
		Value += (Buff[Ofs + 1] & 0xFF);
		return Value;
	}

	/**
	 * Unlike the integer helpers, floats are stored least significant byte first.
	 */
	public static void insertFloat(char Buff[], int Ofs, float Value)
	{
		int bits = Float.floatToRawIntBits(Value);

		Buff[Ofs + 0] = (char) ((bits >>> 0) & 0xFF);
		Buff[Ofs + 1] = (char) ((bits >>> 8) & 0xFF);
		Buff[Ofs + 2] = (char) ((bits >>> 16) & 0xFF);
		Buff[Ofs + 3] = (char) ((bits >>> 24) & 0xFF);
	}

	/**
	 * Returns the first NewLen chars of Data; NewLen must not exceed Data.length.
	 */
	public static char[] shrink(char Data[], int NewLen)
	{
		char Buff[] = new char[NewLen];
		System.arraycopy(Data, 0, Buff, 0, NewLen);
		return Buff;
	}
}
