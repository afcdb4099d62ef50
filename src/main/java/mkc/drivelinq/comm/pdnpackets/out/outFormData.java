package mkc.drivelinq.comm.pdnpackets.out;

import java.io.Serializable;
import java.util.ArrayList;

import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;

public class outFormData implements Serializable
{
	private static final long serialVersionUID = 2L;
	public static final char PacketType_FormData = '\u0002';
	public static final char PacketType_ExtFormData = '\u0011';
	
	public boolean DefaultEncryptFields = true;
	public char FormNumber;
	public char FormVersion;
	public char FormType;
	public int EncryptionKeyVersion;
	public String EncryptionKey;
	public char NumberOfFields;
	public ArrayList<FormFieldRecord> FieldRecords = new ArrayList<>();
	
	
	public String toString()
	{
		String tmp = "Packet: FORM Number:" + (int) this.FormNumber + " Version:" + (int) this.FormVersion + " Type:" + (int) this.FormType + "\r\n";
		
		for (int i = 0; i < this.FieldRecords.size(); i++)
		{
			FormFieldRecord field = this.FieldRecords.get(i);
			tmp += "\tField:" + field.FieldNumber +
					" Data:" + (field.FieldLen > 6 ? "******" + field.FieldData.substring(field.FieldData.length() - 4) : field.FieldData) + "\r\n";
		}
		return tmp;
	}
	public String toString(FormConfig formConfig)
	{
		int fieldsCount = this.FieldRecords.size();
		
		String tmp = "Packet: FORM Number:" + 
								(int) this.FormNumber + 
								" Version:" + 
								(int) this.FormVersion + 
								"  FieldsCount:" + 
								fieldsCount + 
								" or " + 
								formConfig.NumberOfFields + 
								" Type:" + 
								(int) this.FormType + "\r\n";
		
		
		
		if (fieldsCount > formConfig.NumberOfFields)
			fieldsCount = formConfig.NumberOfFields;
		
		for (int i = 0; i < fieldsCount; i++)
		{
			FormFieldRecord field = this.FieldRecords.get(i);
			// fill type 1: long values are masked except for the last four characters
			if (formConfig.Fields.get(i).Fill == FormField.FILL_CC_TRACK2_ACC_NUM)
			{
				tmp += "\tField[" + 
					field.FieldNumber + 
					"]: Type:" +
					formConfig.Fields.get(i).Fill + 
					", Data:'" + 
					(field.FieldLen > 6 ? "******" + field.FieldData.substring(field.FieldData.length() - 4) : field.FieldData) + 
					"', Length:" +
					field.FieldData.length() + "\r\n";
			}
			// fill types 2 and 3: data is fully masked
			else if (
					(formConfig.Fields.get(i).Fill == FormField.FILL_CC_TRACK2_EXP_DATE) 	||
					(formConfig.Fields.get(i).Fill == FormField.FILL_CC_TRACK2_ENCRYPT_DATA)
				)
			{
				tmp += "\tField[" + 
						field.FieldNumber + 
						"]: Type:" +
						formConfig.Fields.get(i).Fill + 
						", Data:'" + 
						"****" + 
						"', Length:" +
						field.FieldData.length() + "\r\n";
			}
			else
		       tmp += "\tField[" + 
		            field.FieldNumber + 
		            "]: Type:" +
		            formConfig.Fields.get(i).Fill  + 
		            " Data:'" + field.FieldData + 
		            "', Length:" +
		            field.FieldData.length() + "\r\n";
		        
		}
		return tmp;
	}
}
