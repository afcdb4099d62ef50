/*
 * Holds one field of an extended form packet; outExtendedFormData keeps these in order in
 * FieldRecords.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class ExtFormFieldRecord implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int FieldFillType;
	public int FieldFlags;
	public String FieldData;
	public int FieldDataType;

	/**
	 * 0xfe covers every low-byte bit except 0x01, the encrypted flag.
	 */
	public static final char FIELD_FLAG_RESERVED 					= 0xfe;
	public static final char FIELD_FLAG_DATA_ENCRYPTED 				= 0x01;
}
