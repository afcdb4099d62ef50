package mkc.drivelinq.support;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import mkc.drivelinq.comm.pdnpackets.out.FormFieldRecord;
import mkc.drivelinq.comm.pdnpackets.out.outFormData;

/**
 * SAX handler for the form XML built by Com and by the web pages:
 * {@code <Form id ver flds type><Field id type value/>...</Form>}. Each parse leaves a new
 * outFormData in Form. Every Field becomes one FormFieldRecord in document order, with FieldData
 * set to its value, including Fields beyond flds (such as the login form's "keep" checkbox).
 */
public class FormXMLHandler extends DefaultHandler
{
	public static outFormData Form = null;

	private boolean fldsGiven = false;

	@Override
	public void startDocument() throws SAXException
	{
		Form = new outFormData();
		fldsGiven = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		String name = (localName != null && localName.length() > 0) ? localName : qName;

		if (name.equalsIgnoreCase("Form"))
		{
			Form.FormNumber = (char) toInt(attributes.getValue("id"));
			Form.FormVersion = (char) toInt(attributes.getValue("ver"));
			Form.FormType = (char) toInt(attributes.getValue("type"));
			fldsGiven = attributes.getValue("flds") != null;
			Form.NumberOfFields = (char) toInt(attributes.getValue("flds"));
		}
		else if (name.equalsIgnoreCase("Field"))
		{
			FormFieldRecord field = new FormFieldRecord();
			String value = attributes.getValue("value");
			field.FieldNumber = toInt(attributes.getValue("id"));
			field.FieldDataType = toInt(attributes.getValue("type"));
			field.FieldData = (value != null) ? value : "";
			field.FieldLen = field.FieldData.length();
			Form.FieldRecords.add(field);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Without flds the count is the number of Fields read.
		if (!fldsGiven)
			Form.NumberOfFields = (char) Form.FieldRecords.size();
	}

	private static int toInt(String value)
	{
		if (value == null)
			return 0;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
