/*
 * Packs and reads numbers and strings in char arrays that hold one byte value per char, and
 * converts between byte and char arrays and from hex text. Shorts and longs are big-endian, while
 * floats are written and read low byte first. The only instance state is flag, which changes how
 * charToUTF8String decodes.
 */
package mkc.drivelinq.comm;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class CommUtils {
	
	public long flag = 0;
	
	public CommUtils(){
		
	}
	
	public CommUtils(long flag){
		this.flag = flag;
	}
	
	public static final String STR_ENCODING = "UTF-8";
	//Only affects charToUTF8String(), pass FLAG_USE_DEFAULT_LOCALE to the constructor to enable this.
	//Uses the default Locale and String.Format instead of decoding the bytes as UTF-8.
	public static final long FLAG_USE_DEFAULT_LOCALE = 2;
	
	/**
	 * Reads two chars big-endian: 0x12 then 0x34 gives 0x1234. Chars above 0xFF are not masked.
	 */
	public int getShort(char Buff[], int Ofs)
	{
		int Value;	
		Value = Buff[Ofs] * 0x100;
		Value += Buff[Ofs + 1];			
		return Value;
	}

	
	/**
	 * Writes the low 16 bits of Value, high byte first; any higher bits are dropped.
	 */
	public void insertShort(char Buff[], int Ofs, int Value)
	{		
		Buff[Ofs] = (char)((Value >> 8) & 0xFF);
		Buff[Ofs + 1] = (char)((Value ) & 0xFF);		
		
	}
	
	/**
	 * Reads four chars big-endian into a long, so the result is unsigned: four 0xFF chars give
	 * 4294967295, not -1.
	 */
	public long getLong(char Buff[], int Ofs)
	{
		long Value;	
		Value = Buff[Ofs] * 0x100L;
		Value += Buff[Ofs + 1];
		Value = Value * 0x100 + Buff[Ofs + 2];
		Value = Value * 0x100 + Buff[Ofs + 3];			
		return Value;
	}
	
	public void insertLong(char Buff[], int Ofs, long Value)
	{
		Buff[Ofs + 0] = (char)((Value >> 24) & 0xFFL);
		Buff[Ofs + 1] = (char)((Value >> 16) & 0xFFL);
		Buff[Ofs + 2] = (char)((Value >> 8 ) & 0xFFL);
		Buff[Ofs + 3] = (char)((Value) & 0xFFL);		
	}
	
	/**
	 * Stores the raw IEEE 754 bits least significant byte first, the reverse of insertLong;
	 * getFloat reads the same order back.
	 */
	public void insertFloat(char Buff[], int Ofs, float Value)
	{
	    int bits = Float.floatToRawIntBits(Value);
	    
	    Buff[Ofs + 0] = (char) (((bits) >>> 0) & 0xFF);
	    Buff[Ofs + 1] = (char) (((bits) >>> 8) & 0xFF);
	    Buff[Ofs + 2] = (char) (((bits) >>> 16) & 0xFF);
	    Buff[Ofs + 3] = (char) (((bits) >>> 24) & 0xFF);    
	}
	
	public float getFloat(char Buff[], int Ofs)
	{	    
	    int bits = (((int) Buff[Ofs + 0]) << 0 & 0xFF) | (((int) Buff[Ofs + 1]) << 8 & 0xFF00) | (((int) Buff[Ofs + 2]) << 16 & 0xFF0000) | (((int) Buff[Ofs + 3]) << 24 & 0xFF000000);
	    return Float.intBitsToFloat(bits);	    
	}	
	
	/**
	 * Returns how many chars come before the first 0x00 at or after Ofs, or the remaining length
	 * when there is none; findSeparator and findSectionEnd scan the same way for 0x03 and 0x05.
	 */
	public int findNull(char Buff[], int Ofs)
	{
		int i = 0;
		while (((i + Ofs) < Buff.length) && (Buff[i + Ofs] != 0x00))
		{
			i++;
		}
		return i;
	}
	
	
	public int findSeparator(char Buff[], int Ofs)
	{
		int i = 0;
		while (((i + Ofs) < Buff.length) && (Buff[i + Ofs] != 0x03))
		{
			i++;
		}
		return i;
	}
	
	public int findSectionEnd(char Buff[], int Ofs)
	{
		int i = 0;
		while (((i + Ofs) < Buff.length) && (Buff[i + Ofs] !=  0x05))
		{
			i++;
		}
		return i;
	}

	
	public String getStringToNull(char Buff[], int Ofs)
	{
		int ValLen = findNull(Buff, Ofs);
		return String.copyValueOf(Buff, Ofs, ValLen);
	}
	
	/**
	 * Copies all of Data into a new array of NewLen; a NewLen below Data.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public char[] expand(char Data[], int NewLen)
	{
		char Buff[] = new char[NewLen];
		for (int i = 0; i < Data.length; i++)
		{
			Buff[i] = Data[i];
		}
		return Buff;		
	}
	
	/**
	 * Keeps the first NewLen entries; a NewLen above Data.length throws.
	 */
	public char[] shrink(char Data[], int NewLen)
	{
		char Buff[] = new char[NewLen];
		for (int i = 0; i < NewLen; i++)
		{
			Buff[i] = Data[i];
		}
		return Buff;		
	}
	
	public byte[] shrink(byte Data[], int NewLen)
	{
		byte Buff[] = new byte[NewLen];
		for (int i = 0; i < NewLen; i++)
		{
			Buff[i] = Data[i];
		}
		return Buff;		
	}
	
	public static byte[] charToByte(char Data[])
	{
		byte buff[] = new byte[Data.length];
		for (int i = 0; i < Data.length; i++)
		{
			buff[i] = (byte)Data[i];
		}
		return buff;
	}
	
	/**
	 * By default the low byte of each char is taken and the bytes decoded as UTF-8, so a multibyte
	 * sequence becomes one character; with FLAG_USE_DEFAULT_LOCALE the chars are used unchanged,
	 * since "%s" formatting adds nothing.
	 */
	public String charToUTF8String(char Buffer[], int Offset, int len)
	{		
		byte[] buffer = new byte[len];
		String str = "";
		int iBuffer = 0;
		
		for (int i = Offset; i < (Offset + len); i++)
		{
			buffer[iBuffer] = (byte)Buffer[i];
			iBuffer++;
		}
		
		try {
			if ((flag & FLAG_USE_DEFAULT_LOCALE) > 0)
				str = String.format(Locale.getDefault(), "%s", String.copyValueOf(Buffer, Offset, len));
			else
				str = new String(buffer, STR_ENCODING);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		return str;
	}
	
	/**
	 * The cast sign-extends, so bytes 0x80 to 0xFF become chars 0xFF80 to 0xFFFF.
	 */
	public char[] ByteToChar(byte data[])
	{
		char buff[] = new char[data.length];
		
		for (int i = 0; i < data.length; i++)
		{
			buff[i] = (char)data[i];
		}
		
		return buff;
	}
	
	/**
	 * Characters outside 0-9 and a-f give -1.
	 */
	private static byte hexCharToNibble(char c) 
	{
        return (byte) "0123456789abcdef".indexOf(c);
	}
	
	/**
	 * Lowercases first so A-F parse; each pair of chars makes one byte, e.g. "1A" gives 0x1A, and
	 * an odd trailing char is ignored.
	 */
	public static byte[] hexStringToBytes(String hexString) 
	{
        hexString = hexString.toLowerCase();
        byte[] bytes = new byte[hexString.length() / 2];
        char[] d = hexString.toCharArray();

        for (int i = 0; i < bytes.length; i++) 
        {
        	bytes[i] = (byte) ((hexCharToNibble(d[i * 2]) << 4) | (hexCharToNibble(d[i * 2 + 1]) & 0xff));
        }
        return bytes;
	}
}
