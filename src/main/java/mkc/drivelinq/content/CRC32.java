/*
 * Builds a 256-entry table for a bit-reflected, table-driven CRC-32 from a caller-supplied
 * polynomial. Calculate then runs chars through that table, starting from all ones and inverting
 * the result.
 */
package mkc.drivelinq.content;

public class CRC32
{
	private long crc32_table[] = new long[256];

	public CRC32(long polynomial)
	{
		// Initialize the CRC-32 table
		int i;
		int j;
		
		if (crc32_table!=null )
		{
			for (i = 0; i <= 0xFF; i++)
			{
				crc32_table[i] = Reflect(i, 8) << 24;
				for (j = 0; j < 8; j++){
					crc32_table[i] = ((crc32_table[i] & 0x80000000L)== 0x80000000L) ? ((crc32_table[i] << 1) ^ polynomial) : (crc32_table[i] << 1 ^ 0);
				}
				crc32_table[i] = Reflect(crc32_table[i], 32);
			}
		}
	}
	
	// Calculates the CRC-32 checksum based on the polynomial
	public long Calculate(char[] buffer, int offset, int size)
	{
		long crc32 = 0xFFFFFFFFL;
		int i;
		
		for (i = offset; i < size + offset; i++)
		{
			// Each char must be in 0..255, since it is XOR-ed straight into the table index.
			crc32 = (crc32_table[(int) ((crc32 & 0xFF) ^ buffer[i])] ^ (crc32 >>> 8)) & 0xFFFFFFFFL;
		}
		return crc32 ^ 0xFFFFFFFFL;
	}	
	
	/**
	 * Reverses the low iChar bits. For example, Reflect(1, 8) sets bit 7, giving 0x80.
	 */
	private long Reflect(long reflect, int iChar)
	{
		long value=0;
		long i;
		
		for(i = 1; i < (iChar + 1); i++)
		{
			if((reflect & 1)==1) value |= (1 << (iChar - i));
			reflect >>>=1;
		}
		return value;
	}
}
