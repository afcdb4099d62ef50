/*
 * Builds the per-status menu table from a menus.xml file. The constructor reads the file from the
 * parent's ConfigLocal folder. If that file can't be read, it takes the XML from the raw resource,
 * or from a built-in string, and writes it to that folder. It then copies the XML to external
 * storage and parses it with the nested SAX handler into a MenuList of MenuStatus entries keyed by
 * id and sub. find answers lookups against that list, and reload rebuilds it from another folder.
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

public class Menus {
	/* 
	 * Creates Menu structure
	 * Loads from XML
	 *   menus.xml
	 */
	private web mParent;
	public MenuList List = null;

	public static final String MENUS_XML = "menus.xml";

	/**
	 * The order matters: load first, then the default only on a null read, so a local file that
	 * already exists is never replaced.
	 */
	public Menus(web parent) {
		mParent = parent;
		
		String file = null;
		file = load(mParent.ConfigLocal);
		if (file == null) {
			file = Default();
			// save writes only when it creates the file, so this call never overwrites a local
			// file.
			save(mParent.ConfigLocal, file);
		}
		// The backup receives whatever text was chosen, whether it came from the local file or
		// from the default.
		backup(mParent.ConfigLocal, file);

		get(file);
	}
	/**
	 * Parses the XML text and swaps in the handler's list. On a SAXException or
	 * NumberFormatException the exception is printed and List keeps its earlier value, which is
	 * null during construction.
	 */
	private void get(String file) {
		XMLHandler myXMLHandler = new XMLHandler();
		try {
			// The handler throws NumberFormatException when a Status or menu element has no
			// numeric id or sub, because parseInt receives null or non-digit text.
			Xml.parse(file, myXMLHandler);
			List = myXMLHandler.List;
			Log.d("DriveLinQ", "Frames: "+ (List != null ? List.Items.size() : 0));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates one directory level for the profile, then writes data to menus.xml inside it. The
	 * write happens only if createNewFile reports that it made a new file.
	 */
	protected void save(String profileName, String data) {
		(new File(profileName)).mkdir();
		File configFile = new File(profileName, MENUS_XML);
		 
		try {
			// createNewFile returns false when the file already exists, which leaves existing
			// content untouched.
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
	 * Copies data into a config folder under the external storage root, creating parent folders as
	 * needed. An existing backup file is left as it is.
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
			Log.i("DriveLinQ", "Frames:Backup IO Exception");
		}

	}

	/**
	 * Returns the whole text of menus.xml in the profile folder. It returns null when the file
	 * can't be opened or a read fails, because resp is only set after the loop finishes.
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
			// A two-line file "a" and "b" yields "a\nb\n"; the last line also gets a newline.
			resp = text.toString();
			bufferedReader.close();
		} catch (FileNotFoundException ex) {
			Log.i("DriveLinQ", "Menus:Read File Not Found Exception");
		} catch (IOException ex) {
			Log.i("DriveLinQ", "Menus:Read IO Exception");
		}

		return resp;
	}
    /**
     * Returns the XML text from the raw menus resource, decoded with the platform default charset.
     * If reading it throws, it falls back to the inline XML below.
     */
    protected String Default() {
    	String resp = null;
    	try {
    	    Resources res = mParent.getResources();
    	    InputStream in_s = res.openRawResource(R.raw.menus);

    	    // The buffer is sized from available() and filled by a single read call.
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
		String data = "<List type=\"menus\" >";
		// Each Status element pairs an id with a sub, and each menu child adds one menu id to it.
		data += "<Status id=\"0\" sub=\"0\" text=\"Disconnected\" >";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "<menu id=\"14\" />";
		data += "</Status>";
		data += "<Status id=\"1\" sub=\"0\" text=\"Connected\" >";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "<menu id=\"14\" />";
		data += "</Status>";
		data += "<Status id=\"2\" sub=\"0\" text=\"Idle\" >";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "<menu id=\"14\" />";
		data += "</Status>";
		data += "<Status id=\"3\" sub=\"0\" text=\"Logged In\" >";
		data += "<menu id=\"0\" />";
		data += "<menu id=\"1\" />";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"3\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"5\" />";
		data += "<menu id=\"6\" />";
		data += "<menu id=\"7\" />";
		data += "<menu id=\"8\" />";
		data += "<menu id=\"9\" />";
		data += "<menu id=\"10\" />";
		data += "<menu id=\"11\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "</Status>";
		
		// This entry repeats id 3 with sub 1, so find(3, 0) and find(3, 1) return different
		// entries.
		data += "<Status id=\"3\" sub=\"1\" text=\"Logged In\" >";
		
		data += "<menu id=\"0\" />";
		data += "<menu id=\"1\" />";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"3\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"5\" />";
		data += "<menu id=\"6\" />";
		data += "<menu id=\"7\" />";
		data += "<menu id=\"8\" />";
		data += "<menu id=\"9\" />";
		data += "<menu id=\"10\" />";
		data += "<menu id=\"11\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "</Status>";
		data += "<Status id=\"4\" sub=\"0\" text=\"Booked In\" >";
		data += "<menu id=\"0\" />";
		data += "<menu id=\"1\" />";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"3\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"5\" />";
		data += "<menu id=\"6\" />";
		data += "<menu id=\"7\" />";
		data += "<menu id=\"8\" />";
		data += "<menu id=\"9\" />";
		data += "<menu id=\"10\" />";
		data += "<menu id=\"11\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "</Status>";
		data += "<Status id=\"5\" sub=\"0\" text=\"Enroute\" >";
		data += "<menu id=\"0\" />";
		data += "<menu id=\"1\" />";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"3\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"5\" />";
		data += "<menu id=\"6\" />";
		data += "<menu id=\"7\" />";
		data += "<menu id=\"8\" />";
		data += "<menu id=\"9\" />";
		data += "<menu id=\"10\" />";
		data += "<menu id=\"11\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "</Status>";
		data += "<Status id=\"6\" sub=\"0\" text=\"Hired\" >";
		data += "<menu id=\"0\" />";
		data += "<menu id=\"1\" />";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"3\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"5\" />";
		data += "<menu id=\"6\" />";
		data += "<menu id=\"7\" />";
		data += "<menu id=\"8\" />";
		data += "<menu id=\"9\" />";
		data += "<menu id=\"10\" />";
		data += "<menu id=\"11\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "</Status>";
		data += "<Status id=\"7\" sub=\"0\" text=\"Payment\" >";
		data += "<menu id=\"0\" />";
		data += "<menu id=\"1\" />";
		data += "<menu id=\"2\" />";
		data += "<menu id=\"3\" />";
		data += "<menu id=\"4\" />";
		data += "<menu id=\"5\" />";
		data += "<menu id=\"6\" />";
		data += "<menu id=\"7\" />";
		data += "<menu id=\"8\" />";
		data += "<menu id=\"9\" />";
		data += "<menu id=\"10\" />";
		data += "<menu id=\"11\" />";
		data += "<menu id=\"12\" />";
		data += "<menu id=\"13\" />";
		data += "</Status>";
		// A Status with no menu children parses to an entry that holds no menu ids.
		data += "<Status id=\"8\" sub=\"0\" text=\"Suspended\" >";
		data += "</Status>";
		data += "</List>";
		return data;
	}
	
	/**
	 * Scans the list in document order and returns the first entry whose Id and Sub both match. A
	 * later duplicate pair is never returned. The result is null when nothing is loaded or no
	 * entry matches.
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
	 * Empties the current list in place, then loads from profileName, creating and saving the
	 * default there if needed. Unlike the constructor, it makes no backup.
	 */
	public void reload(String profileName) {
		
		// If the parse below fails, List keeps this emptied object, so find returns null for every
		// key.
		if (List != null) {
			if (List.Items.size() > 0) {
				// Clear current menu list
				List.Items.clear();
			}
		}
		
		String file = null;

		file = load(profileName);
		if (file == null) {
			file = Default();
			save(profileName, file);
		}
		
		get(file);
	}

	/*
	 * XML menu handler
	 */
	protected class XMLHandler extends DefaultHandler {
		/**
		 * Set when a List start tag is seen. Status entries are added to it at their end tag, so a
		 * Status outside a List element would reach a null List.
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
			
			// Element names are matched on localName, ignoring case.
			if (localName.equalsIgnoreCase("List")) {
				List = new MenuList();
				List.Type = atts.getValue("type");
			} else if (localName.equalsIgnoreCase("Status")) {
				currentStatus = new MenuStatus();
				currentStatus.Id = Integer.parseInt(atts.getValue("id"));
				currentStatus.Sub = Integer.parseInt(atts.getValue("sub"));
			} else if (localName.equalsIgnoreCase("menu")) {
				// Each menu id is stored as a one-element int array and appended to the open
				// Status. A menu element seen before any Status is dropped.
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
				// Shrinks the list's storage to its final size once the whole document has been
				// read.
				List.Items.trimToSize();
			} else if (localName.equalsIgnoreCase("Status")) {
				// A Status is added to the list only when it closes, after all of its menu
				// children have been collected.
				currentStatus.menuitems.trimToSize();
				List.Items.add(currentStatus);
			} 
		} // end endElement    

		/**
		 * Keeps only the first text chunk after a start tag, because the flag is cleared after
		 * that chunk is stored.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException 
		{
			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}

		} // end characters()
	}   

}
