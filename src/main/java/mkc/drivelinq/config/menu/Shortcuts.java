/*
 * Builds a per-status shortcut table from a shortcuts.xml file in the parent's ConfigLocal folder
 * and parses it with the nested SAX handler into a MenuList of MenuStatus entries keyed by id and
 * sub. When the file can't be read, the constructor and reload both leave the table unbuilt, and
 * find then returns null. When the file is read, the constructor also copies it to external
 * storage before parsing.
 */
package mkc.drivelinq.config.menu;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Shortcuts {
	/* 
	 * Creates Menu structure
	 * Loads from XML
	 *   shortcuts.xml
	 */
	private web mParent;
	public MenuList List = null;

	public static final String MENUS_XML = "shortcuts.xml";

	/**
	 * Only a file that already exists is backed up and parsed. Otherwise List stays null.
	 */
	public Shortcuts(web parent) {
		mParent = parent;

		String file = null;
		file = load(mParent.ConfigLocal);
		if (file != null) {
			backup(mParent.ConfigLocal, file);
			get(file);
		}
	}
	/**
	 * On a malformed document or a non-numeric id or sub, the exception is printed and List is not
	 * replaced.
	 */
	private void get(String file) {
		XMLHandler myXMLHandler = new XMLHandler();
		try {
			Xml.parse(file, myXMLHandler);
			List = myXMLHandler.List;
			// The log reports a count of 0 when the handler produced no List element.
			Log.d("DriveLinQ", "Shortcuts: "+ (List != null ? List.Items.size() : 0));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes data to shortcuts.xml in profileName only when createNewFile reports a newly created
	 * file. An existing file is never overwritten.
	 */
	protected void save(String profileName, String data) {
		(new File(profileName)).mkdir();
		File configFile = new File(profileName, MENUS_XML);
		 
		try {
			if (configFile.createNewFile()) {
				// Create new file
				BufferedWriter bWriter = new BufferedWriter(new FileWriter(configFile));
				try {
					bWriter.write(data);
				} finally {
					bWriter.close();
				}
			}
		} catch (IOException e) {
			Log.i("Frames", "Write IO Exception");
		}

	}
	/**
	 * Copies data to a config folder under the external storage root. The copy happens only the
	 * first time, because createNewFile returns false once the file exists.
	 */
	protected void backup(String profileName, String data) {
		File sdcard = Environment.getExternalStorageDirectory();
		File f = new File(sdcard.getPath() +"/mkc/config");

		try {
			f.mkdirs();
			// NOTE: 'configFile' need IO write permission
			File configFile = new File(sdcard.getPath() +"/mkc/config", MENUS_XML);
			if (configFile.createNewFile()) {
				// Create new file
				BufferedWriter bWriter = new BufferedWriter(new FileWriter(configFile));
				try {
					bWriter.write(data);
				} finally {
					bWriter.close();
				}
			}
		} catch (IOException e) {
			Log.i("DriveLinQ", "Shortcuts: Backup IO Exception");
		}

	}

	/**
	 * Returns the file's lines, each followed by a newline. It returns null when the file is
	 * missing or a read fails.
	 */
	protected String load(String profileName) {
		// This will reference one line at a time
		String line = null;

		(new File(profileName)).mkdir();
		File configFile = new File(profileName, MENUS_XML);
		 
    	StringBuilder text = new StringBuilder();
		String resp = null;
		try {
			// FileReader reads text files in the default encoding.
			FileReader fileReader = new FileReader(configFile);

			// Always wrap FileReader in BufferedReader.
			BufferedReader bufferedReader = new BufferedReader(fileReader);

			while((line = bufferedReader.readLine()) != null) {
				// readLine drops the line terminator, so a newline is put back after each line.
				text.append(line).append('\n');
			}
			resp = text.toString();
			bufferedReader.close();
		} catch (FileNotFoundException ex) {
			Log.i("DriveLinQ", "Shortcuts: Read File Not Found Exception");
		} catch (IOException ex) {
			Log.i("DriveLinQ", "Shortcuts: Read IO Exception");
		}
		return resp;
	}
    /**
     * Returns the raw shortcuts resource decoded with the platform default charset. If that read
     * throws, it returns the inline XML below.
     */
    protected String Default() {
    	String resp = null;
    	try {
    	    Resources res = mParent.getResources();
    	    InputStream in_s = res.openRawResource(R.raw.shortcuts);

    	    byte[] b = new byte[in_s.available()];
    	    in_s.read(b);
    	    in_s.close();
    	    resp = new String(b);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if (resp != null) 
    		return resp;
		
		// Built-in fallback when the raw resource can't be read
		String data = "<List type=\"shortcuts\" >";
		// Statuses listed with no menu children parse to entries that hold no shortcut ids, which
		// differs from find returning null for an absent key.
		data += "<Status id=\"0\" sub=\"0\" text=\"Disconnected\" >";
		data += "</Status>";
		data += "<Status id=\"1\" sub=\"0\" text=\"Connected\" >";
		data += "</Status>";
		data += "<Status id=\"2\" sub=\"0\" text=\"Idle\" >";
		data += "</Status>";
		data += "<Status id=\"3\" sub=\"0\" text=\"Logged In\" >";
		data += "<menu id=\"0\" />";
		data += "</Status>";
		
		data += "<Status id=\"3\" sub=\"1\" text=\"Logged In\" >";
		data += "<menu id=\"0\" />";
		data += "</Status>";
		data += "<Status id=\"4\" sub=\"0\" text=\"Booked In\" >";
		data += "<menu id=\"0\" />";
		data += "</Status>";
		data += "<Status id=\"5\" sub=\"0\" text=\"Enroute\" >";
		data += "<menu id=\"1\" />";
		data += "</Status>";
		data += "<Status id=\"6\" sub=\"0\" text=\"Hired\" >";
		data += "<menu id=\"1\" />";
		data += "</Status>";
		data += "<Status id=\"7\" sub=\"0\" text=\"Payment\" >";
		data += "<menu id=\"1\" />";
		data += "</Status>";
		data += "<Status id=\"8\" sub=\"0\" text=\"Suspended\" >";
		data += "</Status>";
		data += "</List>";

		return data;
	}
	
	/**
	 * A linear scan where the first entry matching both Id and Sub wins. It returns null when no
	 * list is loaded or nothing matches.
	 */
	public MenuStatus find(int id, int sub) {
		MenuStatus resp = null;
		if (List != null && List.Items != null) {
			for (int i=0; i<List.Items.size(); i++) {
				MenuStatus src = List.Items.get(i);
				if (src.Id == id && src.Sub == sub) {
					resp = src;
					break;
				}
			}
		}
		return resp;
	}
	/**
	 * Clears the old entries first, so a missing file or a failed parse leaves List either null or
	 * an emptied object.
	 */
	public void reload(String profileName) {
		
		if (List != null) {
			if (List.Items.size() > 0) {
				// Clear current menu list
				List.Items.clear();
			}
		}
		
		String file = load(profileName);
		if (file != null) {
			get(file);
		}
	}

	/*
	 * XML menu handler
	 */
	protected class XMLHandler extends DefaultHandler {
		/**
		 * Created at the List start tag and filled as each Status element closes.
		 */
		public MenuList List = null;

		Boolean currentElement = false;
		String currentValue = null;

		Menu currentMenu = null;
		MenuStatus currentStatus = null;

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			currentElement = true;
			
			if (localName.equalsIgnoreCase("List")) {
				List = new MenuList();
				List.Type = atts.getValue("type");
			} else if (localName.equalsIgnoreCase("Status")) {
				currentStatus = new MenuStatus();
				currentStatus.Id = Integer.parseInt(atts.getValue("id"));
				currentStatus.Sub = Integer.parseInt(atts.getValue("sub"));
			} else if (localName.equalsIgnoreCase("menu")) {
				// The shortcut id is wrapped in a one-element array and appended only while a
				// Status is open.
				int[] currentMenu = {Integer.parseInt(atts.getValue("id"))};
				if (currentStatus != null)
					if (currentStatus.menuitems != null)
						currentStatus.menuitems.add(currentMenu);
			}
		} // end startElement


		@Override
		public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException 
		{
			currentElement = false;
			if (localName.equalsIgnoreCase("List")) {
				List.Items.trimToSize();
			} else if (localName.equalsIgnoreCase("Status")) {
				// The Status is added only at its end tag, so its menu children are already
				// collected by then.
				currentStatus.menuitems.trimToSize();
				List.Items.add(currentStatus);
			} 
		} // end endElement    

		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException 
		{
			// Keeps only the first text chunk after each start tag.
			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}

		} // end characters()
	}   

}
