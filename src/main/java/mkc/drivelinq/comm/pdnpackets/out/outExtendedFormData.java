/*
 * Carries an extended form's field records in list order, plus form number, version, type and
 * encryption key details; toString logs one header line and then one line per field showing only
 * its fill type and data length, never the data itself.
 */
package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;
import java.util.ArrayList;

public class outExtendedFormData implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final char PacketType = '\u0011';
	
	public boolean DefaultEncryptFields = true;
	public int FormNumber;
	public int FormVersion;
	public int FormType;
	public int EncryptionKeyVersion;
	public String EncryptionKey;
	public int NumberOfFields;
	public ArrayList<ExtFormFieldRecord> FieldRecords = new ArrayList<ExtFormFieldRecord>();
	
	
	public String toString()
	{
		String tmp = "Packet: Extended FORM Number:" + this.FormNumber + " Version:" + this.FormVersion + " Type:" + this.FormType + "\r\n";
		for (int i = 0; i < this.FieldRecords.size(); i++)
		{
			ExtFormFieldRecord field = this.FieldRecords.get(i);
			// A null FieldData makes length() throw here.
			tmp += "\tField Type:" +
					field.FieldFillType + " Data Len:" + field.FieldData.length()+ "\r\n";
		}
		return tmp;
	}
}
