/*
 * Loads and saves one driver's settings, RunIn and Angle, as profile.xml in a per-driver folder
 * "user<id>" under the app's files directory. load picks the folder from the given id and parses
 * the file if present, otherwise it sets defaults. save parses the given XML into the fields
 * first, then writes that text verbatim. Parsing runs through a SAX handler that sets a field from
 * each Field element's name and value attributes.
 */
package mkc.drivelinq.status;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import mkc.drivelinq.personal.DriverIDCard;
import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Profile {

	public static final String PROFILE_XML = "profile.xml";

	public double RunIn;
	public int Angle;
	private web mParent = null;

	private String appPath = null;
	private String userPath = null;
	private long driverId = 0;
	public DriverIDCard card = new DriverIDCard();

	public Profile(web parent) {
		mParent = parent;
		appPath = mParent.getFilesDir().getAbsolutePath();
	}

	/**
	 * Defaults 2.0 and 180 apply only when no file exists; a file that omits a field leaves that
	 * field at its previous value, and a failed read still parses the empty text.
	 */
	public void load(long id) {
		driverId = id;
		userPath = appPath + "/user" + driverId;
		new File(userPath).mkdir();
		File file = new File(userPath, PROFILE_XML);
		if (!file.exists()) {
			RunIn = 2.0;
			Angle = 180;
		} else {
			StringBuilder text = new StringBuilder();
			String xml = "";
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line).append('\n');
				}
				xml = text.toString();
				br.close();
			} catch (IOException e) {
			}
			parse(xml);
		}
	}

	/**
	 * Without an earlier load, the folder comes from the parent's st.getDriverID(). FileWriter
	 * replaces the old content, and a failed write is ignored after the fields have already
	 * changed.
	 */
	public void save(String xml) {
		parse(xml);
		if (userPath == null) {
			driverId = mParent.st.getDriverID();
			userPath = appPath + "/user" + driverId;
		}
		new File(userPath).mkdir();
		File file = new File(userPath, PROFILE_XML);
		try {
			if (file.exists() || file.createNewFile()) {
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				try {
					out.write(xml + "\r\n");
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
		}
	}

	private void parse(String xml) {
		final XMLHandler myXMLHandler = new XMLHandler();
		try {
			Xml.parse(xml, myXMLHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	protected class XMLHandler extends DefaultHandler {

		// ===========================================================
		// Fields
		// ===========================================================
		Boolean currentElement = false;
		String currentValue = null;

		// ===========================================================
		// Methods
		// ===========================================================
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			currentElement = true;
			if (localName.equalsIgnoreCase("Profile")) {
				/** Start */
			} else if (localName.equalsIgnoreCase("Field")) {
				// The name is matched by substring, and RunIn is tested first. A Field without a
				// name, or a value that does not parse as a number, throws from inside the
				// handler.
				if (attributes.getValue("name").contains("RunIn")) {
					RunIn = Double.parseDouble(attributes.getValue("value"));
				} else if (attributes.getValue("name").contains("Angle")) {
					Angle = Integer.parseInt(attributes.getValue("value"));
				}
			}
		}

		/** Called when tag closing */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			currentElement = false;
			if (localName.equalsIgnoreCase("Profile")) {
			}
		}

		/** Called to get tag characters */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Only the first text chunk after a start tag is kept, because the flag is cleared
			// once that chunk is read.
			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}

		}
	}

}
