/*
 * Loads a table of numbered symbol texts from symbols.xml and looks them up by id. The constructor
 * reads the file from the parent's local config folder. If that read fails, it builds the default
 * XML and writes it there. It then copies the XML to a backup folder on external storage and
 * parses it into List with the inner SAX handler. find scans List for an id such as SYM_PRINTER,
 * and reload rebuilds List from another folder.
 */
package mkc.drivelinq.peripherals;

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
import mkc.drivelinq.config.requests.Request;
import mkc.drivelinq.config.requests.RequestList;
import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Symbols {
	private web mParent;
	
	/**
	 * Parsed items. This stays null until a parse reaches a List element, and find treats null as
	 * having no entries.
	 */
	public RequestList List = null;

	public final static String	SYM_XML = "symbols.xml";

	/**
	 * Ids are matched against each Item's id attribute by find. The hard-coded list in Default
	 * covers only 0 through 16, so ids 17 to 23 resolve only when the loaded XML defines them.
	 */
	public final static int SYM_TAXILINQ	= 0;
	public final static int SYM_METER		= 1;
	public final static int SYM_PRINTER		= 2;
	public final static int SYM_POS			= 3;
	public final static int SYM_CAMERA		= 4;
	public final static int SYM_SWIPE		= 5;
	public final static int SYM_GPS			= 6;
	public final static int SYM_BT			= 7;
	public final static int SYM_NET			= 8;
	public final static int SYM_OBD			= 9;
	public final static int SYM_BAT			= 10;
	public final static int SYM_CHARGE		= 11;
	public final static int SYM_WIFI		= 12;
	public final static int SYM_EXTGPS		= 13;
	public final static int SYM_SW_METER 	= 14;
	public final static int SYM_SW_RUNLINE 	= 15;
	public final static int SYM_MODEM		= 16;
	public final static int SYM_PIM			= 17;
	public final static int SYM_CLEAR		= 18;
	public final static int SYM_CURB		= 19;
	public final static int SYM_RLC			= 20;
	public final static int SYM_DELETE		= 21;
	public final static int SYM_OBD_PASS	= 22;
	public final static int SYM_CARD_READER	= 23;
	
	public Symbols(web parent) {
		String xml = null;
		
		mParent		= parent;
		// load returns null when the file is missing or unreadable. In that case the default is
		// written, so the next start finds a file.
		xml 		= load(mParent.ConfigLocal);
		if ( xml == null ) 
		{ 
			xml = Default(); 
			save(mParent.ConfigLocal, xml);
		}
		
		if (xml != null )
		{
			// The backup is written only if no backup file exists yet, so the first XML copied
			// there is kept.
			backup(mParent.ConfigLocal, xml);
			get(xml);
		}
	}
	
	private void get(String xml) {
	    XMLHandler handler = new XMLHandler();
	    
	    try {
	    	Xml.parse(xml, handler);
	    	List	= handler.List;
    	    Log.d("DriveLinQ", "Shortcuts: " + ((List != null) ? List.Items.size() : 0));
	    } catch (SAXException se) {
	    	se.printStackTrace();
	    	String def = Default();
	    	// On a SAX error the default XML is parsed instead. The equality check ends the
	    	// recursion when the default is itself the text that failed.
	    	if ((def != null) && !def.equals(xml)) { get(def); }
	    }
	}
	
	// Save 
	protected void save(String path, String content) {
		File	dir		= new File(path);
		dir.mkdir();
		File	file	= new File(path, SYM_XML);
		try {
			// createNewFile returns false for an existing file, so save only creates symbols.xml
			// and never overwrites it.
			if (file.createNewFile()) {
				BufferedWriter bWriter = new BufferedWriter(new FileWriter(file));
				bWriter.write(content);
				bWriter.close();
			}
		} catch (IOException e) {
			Log.i("Frames", "Write IO Exception");
		}
	}
	
	protected void backup(String path, String content) {
	   	File	dir 	= new File(Environment.getExternalStorageDirectory().getPath() + "/mkc/config");
    	try {
    		dir.mkdirs();
			File	file	= new File(Environment.getExternalStorageDirectory().getPath() + "/mkc/config", SYM_XML);
			if (file.createNewFile()) {
				BufferedWriter	bWriter = new BufferedWriter(new FileWriter(file));
				bWriter.write(content);
		    	bWriter.close();
			}
		} catch (IOException e) {
			Log.i("DriveLinQ", "Shortcuts: Backup IO Exception");
		}
	}
	
	// Load
	protected String load(String path) {
		File			dir			= new File(path);
		dir.mkdir();
		File			file		= new File(path, SYM_XML);
		StringBuilder	ini			= new StringBuilder();
		String			content		= null;
		try {
			BufferedReader bReader = new BufferedReader(new FileReader(file));
			String line;
			// Lines are joined without separators, so the text has no line breaks. content stays
			// null if opening or reading fails.
			while ((line = bReader.readLine()) != null) {
				ini.append(line);
			}
			content = ini.toString();
			bReader.close();
		} catch (FileNotFoundException e) {
			Log.i("DriveLinQ", "Shortcuts: Read File Not Found Exception");
		} catch (IOException e) {
			Log.i("DriveLinQ", "Shortcuts: Read IO Exception");
		} 
		return content;
	}
	
	protected String Default() {
		String		content = null;
		
		try {
			// The raw resource is read in one call sized by available(). Any exception leaves
			// content null and falls through to the hard-coded list.
			InputStream	is	= this.mParent.getResources().openRawResource(R.raw.symbols);
			int 		size= is.available();
			byte[] 		buffer = new byte[size];
			is.read(buffer);
			is.close();
			content = new String(buffer);
		} catch (Exception e) { e.printStackTrace(); }
		if (content != null ) { return content; }

		// Chooses the text for item 1 from the currency setting. The checks run in order: '$'
		// takes the first entity, '£' the second and '€' the third, and anything else gives "M".
		// For example, "US$" selects the first.
		String currency = "M";
		if (mParent.set.getCurrency().contains("$")) 		{ currency = "&#xF259;"; }
		else if (mParent.set.getCurrency().contains("£"))	{ currency = "&#xF25C;"; }
		else if (mParent.set.getCurrency().contains("€"))	{ currency = "&#xF25A;"; }
		
		content = "<List type=\"symbols\" >";
		content += "<Item id=\"0\" text=\"&#xF3A4;\" desc=\"TaxiLinQ\" />";
		content += "<Item id=\"1\" text=\"" + currency + "\" desc=\"Taximeter\" />";
		content += "<Item id=\"2\" text=\"&#xF08D;\" desc=\"Printer\" />";
		content += "<Item id=\"3\" text=\"&#xF258;\" desc=\"POS\" />";
		content += "<Item id=\"4\" text=\"&#xF2B5;\" desc=\"Camera\" />";
		content += "<Item id=\"5\" text=\"&#xF19E;\" desc=\"Swipe\" />";
		content += "<Item id=\"6\" text=\"&#xF21F;\" desc=\"GPS\" />";
		content += "<Item id=\"7\" text=\"&#xF12B;\" desc=\"Bluetooth\" />";
		content += "<Item id=\"8\" text=\"&#xF0FF;\" desc=\"Network\" />";
		content += "<Item id=\"9\" text=\"&#xF006;\" desc=\"OBD\" />";
		content += "<Item id=\"10\" text=\"&#xF006;\" desc=\"BAT\" />";
		content += "<Item id=\"11\" text=\"&#xF006;\" desc=\"CHARGE\" />";
		content += "<Item id=\"12\" text=\"&#xF006;\" desc=\"WIFI\" />";
		content += "<Item id=\"13\" text=\"&#xF006;\" desc=\"EXTGPS\" />";
		content += "<Item id=\"14\" text=\"&#xF006;\" desc=\"SWMeter\" />";
		content += "<Item id=\"15\" text=\"&#xF006;\" desc=\"RunLine\" />";
		content += "<Item id=\"16\" text=\"&#xF006;\" desc=\"MODEM\" />";
		content += "</List>";
		
		return content;
	}
	
	public String find(int id, String def) {
		Request		r = null;
		
		if ((List == null) || (List.Items == null)) { return def; }
		// Returns the text of the first item whose Id equals id. r is reset on each miss, so a
		// full scan without a match returns def. With the hard-coded list, find(SYM_CARD_READER,
		// "?") gives "?".
		for (int ii = 0; ii < List.Items.size(); ii++) {
			r	= List.Items.get(ii);
			if (r.Id == id) { break; }
			r	= null;
		}
		if (r == null) { return def; }
		return r.Text;
	}

	public void reload(String path) {
		// Clears the old items first. If the new file is missing, unreadable or does not parse,
		// the default XML is used instead.
		if ((List != null) && (List.Items.size() > 0)) { List.Items.clear(); }
		String xml = load(path);
		if (xml == null) { xml = Default(); }
		get(xml);
	}
	
	/**
	 * A List element creates the RequestList and records its type attribute. Each Item appends a
	 * Request with its id parsed as an integer and its text attribute. The closing List trims the
	 * item list's capacity.
	 */
	protected class XMLHandler extends DefaultHandler {

		public RequestList List = null;
		Boolean currentElement = false;
		String currentValue = null;

		@Override
		public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException {

			currentElement = true;

			if ( localName.equalsIgnoreCase("List") ) {
				List	= new RequestList();
				List.Type	= attributes.getValue("type");
			} else if ( localName.equalsIgnoreCase("Item") ) {
				Request	request	= new Request();
				request.Id		= Integer.parseInt(attributes.getValue("id"));
				request.Text	= attributes.getValue("text");
				List.Items.add(request);
			} 
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			currentElement = false;
			
			if (localName.equalsIgnoreCase("List")) { 
				List.Items.trimToSize();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}
		}
	}
}
