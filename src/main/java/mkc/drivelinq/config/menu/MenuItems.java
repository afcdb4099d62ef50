/*
 * Loads the menu definition XML from the parent's local config directory and parses it into a
 * Menu. When no file loads, it falls back to a raw resource, or failing that a built-in string.
 * The constructor runs load, then Default and save only when nothing loaded, then backup and get.
 * load must run first because it sets the file name that save and backup use. reload repeats this
 * against a given directory but skips backup. Unlike Links, the text is not ampersand-escaped
 * before parsing, so a bare "&" makes parsing fail.
 */
package mkc.drivelinq.config.menu;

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

public class MenuItems  {

	private web mParent;
	/**
	 * Empty until load sets it to the language-prefixed or plain name.
	 */
	private String MenuItemsXML = "";
	public static final String MENUITEMS_XML = "menuitems.xml";
	/**
	 * Null until get succeeds; keeps its previous value when parsing throws SAXException.
	 */
	public Menu List = null;
	
	public MenuItems(web parent) {
		mParent = parent;

		// Load the menu items file
		String xml = load(mParent.ConfigLocal);
		// If not loaded, use the default and save it
		if(xml == null) {
			xml = Default();
			save(mParent.ConfigLocal, xml);
		}
		// Runs on every construction, but createNewFile leaves an existing external copy
		// unchanged, so the first version written there persists.
		backup(mParent.ConfigLocal, xml);
		get(xml);
	}
	
	/**
	 * Only SAXException is caught; a NumberFormatException from a bad item id propagates to the
	 * caller, including out of the constructor.
	 */
	private void get(String xml) {
		XMLHandler handler = new XMLHandler();
		try {
			Xml.parse(xml, handler);
			List = handler.List;				
		    Log.d("DriveLinQ", "MenuItems: " + ((List != null) ? List.Items.size() : 0));			
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Write file to a local file system.
	 * @param log cache/config/data
	 * @param xml XML markup language file
	 */	
	protected void save(String log, String xml) {
		File logdir = new File(log);
		logdir.mkdir();

		File logfile = new File(log, MenuItemsXML); 
		BufferedWriter wxml = null;
		try {
			// Writes only when the file is newly created; an existing menu file is never
			// overwritten.
			if(logfile.createNewFile())
			{
				wxml = new BufferedWriter(new FileWriter(logfile));
				try {
					wxml.write(xml);
				} finally {
					wxml.close();
				}
			}
		} catch (IOException e) {
	    	Log.i("Keys", "Write IO Exception");
		}
	}

	/**
	 * Write file to an SD Card.
	 * @param log cache/config/data
	 * @param xml XML markup language data
	 */	
	protected void backup(String log, String xml) {
		String sdCard = Environment.getExternalStorageDirectory().getPath() + "/mkc/config";
		File logdir = new File(sdCard);
		try
		{
			logdir.mkdirs();

			File logfile = new File(sdCard, MenuItemsXML);
			BufferedWriter wxml = null;
			if(logfile.createNewFile())
			{
				wxml = new BufferedWriter(new FileWriter(logfile));
				try {
					wxml.write(xml);
				} finally {
					wxml.close();
				}
			}
		} catch (IOException e) {
	    	Log.i("Keys", "Backup IO Exception");
		}
	}
	
	/**
	 * Picks the file name, then reads it line by line with no separators; returns null when the
	 * file is missing or unreadable.
	 */
	protected String load(String log) {
		String xml = null;
		File logdir = new File(log);
		logdir.mkdir();

		// Try and load language specific file
		MenuItemsXML = mParent.set.getLanguage() + "-" + MENUITEMS_XML;
		File logfile = new File(log, MenuItemsXML);
		if(!logfile.exists()) MenuItemsXML = MENUITEMS_XML;
		
		logfile = new File(log, MenuItemsXML);
		StringBuilder build = new StringBuilder();
		try {
			String line = "";
			BufferedReader br = new BufferedReader(new FileReader(logfile));
			while ((line = br.readLine()) != null) build.append(line);
			xml = build.toString();
			br.close();
		}
		catch (FileNotFoundException e) {
			Log.i("MenuItems", "Read File Not Found Exception");
		}
		catch (IOException e) {
			Log.i("MenuItems", "Read IO Exception");
		}
		return xml;
	}
	
	protected String Default() {
		String xml = "";
		
		try {
			InputStream inStream = mParent.getResources().openRawResource(R.raw.menuitems);
			// Sizes the buffer from available() and reads once, then decodes with the platform
			// default charset; any exception sets xml to null so the inline list below is used.
			byte[] buffer = new byte[inStream.available()];
			inStream.read(buffer);
			inStream.close();
			xml = new String(buffer);
		}
		catch(Exception e) {
			e.printStackTrace();
			xml = null;
		}
		
		// Only use if raw resource not loaded, otherwise use raw resource
		if(xml != null) return xml;
		// City Status
		xml = 	"<List type=\"menuitems\" >" +
				"<Item id=\"0\" restrict=\"\" text=\"City Status\" action=\"\" page=\"CityStatus.htm\" image=\"CityStatus.png\" />";
		// Fare
		xml += 	"<Item id=\"1\" restrict=\"\" text=\"Fare\" action=\"\" page=\"Job.htm\" image=\"Invoice.png\" />";
		// Mail
		xml += 	"<Item id=\"2\" restrict=\"\" text=\"Mail\" action=\"\" page=\"Mail.htm\" image=\"Email_Inbox.png\" />";
		// City View - Zone Dependent
		xml += 	"<Item id=\"3\" restrict=\"zones\" text=\"City View\" action=\"\" page=\"City.htm\" image=\"CityView.png\" />";
		// Code
		xml += 	"<Item id=\"4\" restrict=\"\" text=\"Code\" action=\"getItem('code');\" page=\"#\" image=\"Code.png\" />";
		// Information
		xml += 	"<Item id=\"5\" restrict=\"\" text=\"Information\" action=\"getItem('info');\" page=\"#\" image=\"Information.png\" />";
		// Update
		xml += 	"<Item id=\"6\" restrict=\"\" text=\"Update\" action=\"getItem('update');\" page=\"#\" image=\"Update.png\" />";
		// Query
		xml += 	"<Item id=\"7\" restrict=\"\" text=\"Query\" action=\"getItem('query');\" page=\"#\" image=\"Query.png\" />";
		// Book
		xml += 	"<Item id=\"8\" restrict=\"\" text=\"Book\" action=\"getItem('book');\" page=\"#\" image=\"Book.png\" />";
		// Forms
		xml += 	"<Item id=\"9\" restrict=\"\" text=\"Forms\" action=\"getItem('form');\" page=\"#\" image=\"forms.png\" />";
		// Fare History
		xml += 	"<Item id=\"10\" restrict=\"\" text=\"Fare History\" action=\"\" page=\"JobHistory.htm\" image=\"Job.png\" />";
		// CBook
		xml += 	"<Item id=\"11\" restrict=\"\" text=\"CBook\" action=\"getItem('xdscbook');\" page=\"#\" image=\"CBook.png\" />";
		// Location
		xml += 	"<Item id=\"12\" restrict=\"\" text=\"Location\" action=\"getItem('navigation');\" page=\"#\" image=\"Navigation.png\" />";
		// Configuration
		xml += 	"<Item id=\"13\" restrict=\"\" text=\"Configuration\" action=\"\" page=\"Configuration.htm\" image=\"Configuration.png\" />";
		// Stand
		xml += 	"<Item id=\"14\" restrict=\"\" text=\"Stand\" action=\"getItem('cbook');\" page=\"#\" image=\"Stand.png\" />";
		// Sign Off
		xml += 	"<Item id=\"15\" restrict=\"\" text=\"Sign Off\" action=\"sendRequest('book','990','Sign Off?');\" page=\"#\" image=\"key72.png\" />";
		// On Board
		xml += 	"<Item id=\"16\" restrict=\"\" text=\"On Board\" action=\"sendRequest('meter','1','');\" page=\"#\" image=\"key2.png\" />";
		// Bid List
		xml += 	"<Item id=\"17\" restrict=\"\" text=\"Bid List\" action=\"sendRequest('dbook','0','');\" page=\"#\" image=\"BidList.png\" />";
		// Bid
		xml += 	"<Item id=\"18\" restrict=\"\" text=\"Bid\" action=\"getItem('xdsbid');\" page=\"#\" image=\"Bid.png\" />";

		xml += "</List>";
		
		return xml;	
	}
			
	/**
	 * Empties the current items and reloads from the given directory, saving the default there
	 * when nothing loads; a parse failure leaves List emptied.
	 */
	public void reload(String log) {
		// Clear existing
		if(List != null && List.Items.size() > 0) List.Items.clear();
		// Load the menu items file
		String xml = load(log); 
		
		if(xml == null) {
			xml = Default();
			save(log, xml);
		}
		get(xml);
	}
	/**
	 * Description of Handler tags and sub-tags and their handling
	 * 
	 */	
	protected class XMLHandler extends DefaultHandler {
		/**
		 * Created on the List tag; an Item arriving before it throws on the null List.
		 */
		public Menu List = null;
		
		/**
		 * Set on each start tag and cleared by the first characters chunk or end tag, so
		 * currentValue holds only the first text run after a start tag.
		 */
		Boolean currentElement = false;
		String currentValue = null;
	
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attributes) throws SAXException {
			currentElement = true;
			
			if (localName.equalsIgnoreCase("List")) {
				List = new Menu();
				List.Type = attributes.getValue("type");
			} else if(localName.equalsIgnoreCase("Item")) {
				MenuItem i = new MenuItem();
				// id is the only required attribute: a missing or non-numeric value makes parseInt
				// throw, while other missing attributes become null.
				i.Id = Integer.parseInt(attributes.getValue("id"));
				i.Restriction = attributes.getValue("restrict");
				i.Text = attributes.getValue("text");
				i.Action = attributes.getValue("action");
				i.Page = attributes.getValue("page");
				i.Image = attributes.getValue("image");
				
				// Add menu item
				List.Items.add(i);
			}
		}
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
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
