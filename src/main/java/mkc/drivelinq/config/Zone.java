/*
 * Decodes one fixed 512-byte little-endian zone record into a CMZ structure and keeps its ID in
 * Val. The constructor reads the numeric header at fixed offsets through getInt and getDouble,
 * then copies the text fields and reserved tail with a running offset.
 */
package mkc.drivelinq.config;

public class Zone
{
	/**
	 * Layout total: 94 header bytes plus 48+48+52+48+48 text bytes plus 174 reserved bytes gives
	 * 512.
	 */
	public static final int CMZ_RECORD = 512;

	public CMZ Def;

	public int Val = 0;

	/**
	 * The array must hold at least 512 bytes from index 0, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Zone(byte[] bytes)
	{

		Def = new CMZ();

		Def.ID = getInt(bytes, 0);;
		Def.SetID = getInt(bytes, 4);
		Def.TypeID = getInt(bytes, 8);
		Def.VertexFileOffset = getInt(bytes, 12); 
		Def.VertexCount = getInt(bytes, 16);;
		Def.AltCount = getInt(bytes, 20);
		Def.AltPoints = getInt(bytes, 24);
		Def.ZoneItemIndex = getInt(bytes, 28);
		Def.MinLon = getDouble(bytes, 32);
		Def.MaxLon = getDouble(bytes, 40);
		Def.MinLat = getDouble(bytes, 48);
		Def.MaxLat = getDouble(bytes, 56);
		Def.HintLon = getDouble(bytes, 64);
		Def.HintLat = getDouble(bytes, 72);

		// One-byte flags sit at 80 and 81, so the following ints start at the unaligned offset 82.
		Def.HintEnabled = (char) bytes[80];
		Def.OnlyZoneName = (char) bytes[81];

		Def.LineWeight = getInt(bytes,82);
		Def.LineColor = getInt(bytes,86);
		Def.FillColor = getInt(bytes,90);


		// j advances through each text field in turn, so the loop order fixes the layout.
		int j = 94;
		for (int i=0;i<48;i++){
			Def.ZoneTypeName[i] = (char) bytes[j];
			j++;
		}
		
		for (int i=0;i<48;i++){
			Def.ZoneSetName[i] = (char) bytes[j];
			j++;
		}

		for (int i=0;i<52;i++){
			Def.UserHint[i] = (char) bytes[j];
			j++;
		}


		for (int i=0;i<48;i++){
			Def.Name[i] = (char) bytes[j];
			j++;
		}


		for (int i=0;i<48;i++){
			Def.Description[i] = (char) bytes[j];
			j++;
		}


		// Reserved bytes span offsets 338 to 511, closing the record.
		for (int i=0;i<174;i++){
			Def.Reserv[i] = bytes[j];
			j++;
		}

		
		Val=Def.ID;
	}


	public class CMZ
	{
		public int ID,SetID,TypeID,VertexFileOffset, VertexCount, AltPoints,AltCount, ZoneItemIndex;
		public double
			MinLon,MaxLon,MinLat,MaxLat;
		public double HintLon,HintLat;
		public char HintEnabled,OnlyZoneName;
		public int LineWeight,LineColor,FillColor;

		public char[] ZoneTypeName = new char[48];
		public char[] ZoneSetName = new char[48];
		public char[] UserHint = new char[52];
		public char[] Name = new char[48];
		public char[] Description = new char[48];

		public byte[] Reserv = new byte[174];

	}

	// little-endian 32-bit integer
	public int getInt(byte[] b, int i)
	{

		// Masking stops each byte's sign extension from spilling into higher bits; bytes 01 00 00
		// 00 give 1.
		return (
			(b[i+0] << 0 ) & 0x000000FF | (b[i+1] << 8) & 0x0000FF00 | (b[i+2] << 16) & 0x00FF0000 | (b[i+3] << 24) & 0xFF000000);
	}


	public float getFloat(byte[] b, int i)
	{
		return Float.intBitsToFloat(
			((b[i+0] << 0) & 0x000000FF | (b[i+1] << 8) & 0x0000FF00 | (b[i+2] << 16) & 0x00FF0000 | (b[i+3] << 24) & 0xFF000000));
	}

	// little-endian 64-bit double: low word from bytes 0-3, high word from bytes 4-7
	public double getDouble(byte[] b, int i)
	{
		// Both halves are built separately; high is shifted up 32 and joined with low to form the
		// IEEE 754 bit pattern.
		long low =
			((b[i+0] << 0) & 0x00000000000000FFL) | ((b[i+1] << 8) & 0x000000000000FF00L) |
			((b[i+2] << 16) & 0x0000000000FF0000L) | ((b[i+3] << 24) & 0x00000000FF000000L);
		long high =
			((b[i+4] << 0) & 0x00000000000000FFL) | ((b[i+5] << 8) & 0x000000000000FF00L) |
			((b[i+6] << 16) & 0x0000000000FF0000L) | ((b[i+7] << 24) & 0x00000000FF000000L);
		return Double.longBitsToDouble
		(
			((high << 32) & 0xFFFFFFFF00000000L) | low
			);
	}

}
