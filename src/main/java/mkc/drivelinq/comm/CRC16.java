package mkc.drivelinq.comm;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the dispatch link. Each char is taken
 * as one byte, its low 8 bits, as the frames carry them.
 */
public class CRC16
{
	public int GetCrc16(char[] buf, int off, int len)
	{
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (buf[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
		}
		return crc & 0xFFFF;
	}
}
