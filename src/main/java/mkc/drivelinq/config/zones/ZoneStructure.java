/*
 * Decodes one 512-byte .cmz record into a CMZ definition and derives the zone number Val. Integers
 * and doubles are read little-endian at fixed offsets, and the five text fields are copied byte by
 * byte as 8-bit characters. Val is the number parsed from Name, falling back to ID, and Alias is
 * its decimal text.
 */
package mkc.drivelinq.config.zones;

import android.util.Log;

public class ZoneStructure 
{
	/**
	 * Record size: the fixed fields end at offset 94, the five text fields take 244 bytes and
	 * Reserv 174, ending exactly at 512.
	 */
	public static final int CMZ_RECORD = 512;
	public int Val = 0;
	public String Alias;

	public ZoneStructure(byte[] buffer)
	{
		Def = new CMZ();

		Def.ID = getInt(buffer, 0);
		Def.SetID = getInt(buffer, 4);
		Def.TypeID = getInt(buffer, 8);
		Def.VertexFileOffset = getInt(buffer, 12);
		Def.VertexCount = getInt(buffer, 16);
		Def.AltCount = getInt(buffer, 20);
		Def.AltPoints = getInt(buffer, 24);
		Def.ZoneItemIndex = getInt(buffer, 28);
		Def.MinLon = getDouble(buffer, 32);
		Def.MaxLon = getDouble(buffer, 40);
		Def.MinLat = getDouble(buffer, 48);
		Def.MaxLat = getDouble(buffer, 56);
		Def.HintLon = getDouble(buffer, 64);
		Def.HintLat = getDouble(buffer, 72);
		Def.HintEnabled = (char)buffer[80];
		Def.OnlyZoneName = (char)buffer[81];
		Def.LineWeight = getInt(buffer, 82);
		Def.LineColor = getInt(buffer, 86);
		Def.FillColor = getInt(buffer, 90);

		int offset = 94;

		for(int counter = 0; counter < Def.ZoneTypeName.length; counter ++)
		{
			// Masking with 0xFF maps each byte to chars 0 to 255, so high bytes are not
			// sign-extended.
			Def.ZoneTypeName[counter] = (char)(buffer[offset] & 0xFF);
			offset += 1;
		}
		for(int counter = 0; counter < Def.ZoneSetName.length; counter ++)
		{
			Def.ZoneSetName[counter] = (char)(buffer[offset] & 0xFF);
			offset += 1;
		}
		for(int counter = 0; counter < Def.UserHint.length; counter ++)
		{
			Def.UserHint[counter] = (char)(buffer[offset] & 0xFF);
			offset += 1;
		}
		for(int counter = 0; counter < Def.Name.length; counter ++)
		{
			Def.Name[counter] = (char)(buffer[offset] & 0xFF);
			offset += 1;
		}
		for(int counter = 0; counter < Def.Description.length; counter ++)
		{
			Def.Description[counter] = (char)(buffer[offset] & 0xFF);
			offset += 1;
		}
		for(int counter = 0; counter < Def.Reserv.length; counter ++)
		{
			Def.Reserv[counter] = buffer[offset];
			offset += 1;
		}

		// ID is kept when Name is empty or not a number; Name "42" gives Val 42, while Name
		// "Depot" keeps the ID.
		Val = Def.ID; // Default Value

		try 
		{
			int nullIndex = findNull(Def.Name, 0);
			Val = Integer.parseInt(String.copyValueOf(Def.Name, 0, nullIndex).trim());
		}
		catch(Exception e)
		{
			Log.e("DriveLinQ", "Error:" + e.getMessage());
		}
		Alias = ""+Val;
	}

	public CMZ Def;

	public int findNull(char[] Source, int start)
	{
		int rVal=0;

		while( (start + rVal) < Source.length && Source[start + rVal] != 0)
			rVal = rVal + 1;

		return rVal;
	}

	public class CMZ 
	{
		public int VertexFileOffset;
		public int ID;
		public int SetID;
		public int TypeID;
		public int VertexCount;
		public int AltCount;
		public int AltPoints;
		public int ZoneItemIndex;
		public double MinLon;
		public double MaxLon;
		public double MinLat;
		public double MaxLat;
		public double HintLon;
		public double HintLat;
		public char HintEnabled;
		public char OnlyZoneName;
		public int LineWeight;
		public int LineColor;
		public int FillColor;
		public char[] ZoneTypeName = new char[48];
		public char[] ZoneSetName = new char[48];
		public char[] UserHint = new char[52];
		public char[] Name = new char[48];
		public char[] Description = new char[48];
		public byte[] Reserv = new byte[174];
	}

	public int getInt(byte buff[], int offset)
	{
		// Little-endian: bytes 0x10, 0x27, 0x00, 0x00 give 0x2710, which is 10000. The masks drop
		// the sign bits that byte-to-int promotion adds.
		int B1 = (buff[offset + 0] << 0) & 0x000000FF;  
		int B2 = (buff[offset + 1] << 8) & 0x0000FF00;  
		int B3 = (buff[offset + 2] << 16) & 0x00FF0000;  
		int B4 = (buff[offset + 3] << 24) & 0xFF000000; 
		return B4 | B3 | B2 | B1;
	}

	public float getFloat(byte buff[], int offset)
	{
		int B1 = (buff[offset + 0] << 0) & 0x000000FF;  
		int B2 = (buff[offset + 1] << 8) & 0x0000FF00;  
		int B3 = (buff[offset + 2] << 16) & 0x00FF0000;  
		int B4 = (buff[offset + 3] << 24) & 0xFF000000; 
		int R = B4 | B3 | B2 | B1; 
		return Float.intBitsToFloat(R);
	}

	public double getDouble(byte buff[], int offset)
	{
		// Builds the low 32-bit word from bytes 0 to 3 and the high word from bytes 4 to 7, each
		// little-endian, then joins them as IEEE 754 bits. B5 to B8 reuse the low shifts because
		// the whole high word is shifted by 32 afterwards.
		long B1 = (long)(buff[offset + 0] << 0) & 0x00000000000000FFL;  
		long B2 = (long)(buff[offset + 1] << 8) & 0x000000000000FF00L;  
		long B3 = (long)(buff[offset + 2] << 16) & 0x0000000000FF0000L;  
		long B4 = (long)(buff[offset + 3] << 24) & 0x00000000FF000000L; 
		long B5 = (long)(buff[offset + 4] << 0) & 0x00000000000000FFL;  
		long B6 = (long)(buff[offset + 5] << 8) & 0x000000000000FF00L;  
		long B7 = (long)(buff[offset + 6] << 16) & 0x0000000000FF0000L;  
		long B8 = (long)(buff[offset + 7] << 24) & 0x00000000FF000000L; 
		long R = (B8 | B7 | B6 | B5) << 32 | (B4 | B3 | B2 | B1); 
		return Double.longBitsToDouble(R);
	}


}
