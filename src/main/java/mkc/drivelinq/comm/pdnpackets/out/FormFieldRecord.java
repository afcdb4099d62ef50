/*
 * Holds one numbered field of a form packet, as gathered in outFormData.FieldRecords.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;

public class FormFieldRecord implements Serializable
{
	private static final long serialVersionUID = 3L;
	/**
	 * outFormData masks the data when this value exceeds 6, whatever FieldData's actual length is.
	 */
	public int FieldLen;
	public int FieldFillType;
	public int FieldFlags;
	public String FieldData;
	public int FieldDataType;
	public int FieldNumber;

	public static final char FIELD_FLAG_RESERVED 					= 0xfe;
	public static final char FIELD_FLAG_DATA_ENCRYPTED 				= 0x01;
}
