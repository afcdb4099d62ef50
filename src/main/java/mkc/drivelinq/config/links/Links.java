/*
 * Loads a links XML file from the parent's local config directory, parses it with a SAX handler
 * into a LinkList, and answers lookups by id or type. A language-prefixed file is preferred over
 * the plain one. The constructor picks the file name and then runs load and get. reload and clear
 * reuse that name, while save and backup write it only when the target file does not exist yet.
 * Parsing always sees load's ampersand escaping, which the handler undoes by hand.
 */
package mkc.drivelinq.config.links;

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

import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Links  {

	private web mParent;
	/**
	 * Chosen once in the constructor, either the language-prefixed name or the plain one; save,
	 * backup, reload and clear all use it.
	 */
	private String LinksXML = "";
	/**
	 * Null if the first parse failed or found no List element; otherwise replaced wholesale by
	 * each successful parse.
	 */
	public LinkList List = null;
	
	public Links(web parent, String filename) {		
		LinksXML = filename;
		mParent = parent;
		// Ensure Local Config Exists
		File config = new File(mParent.ConfigLocal);
		config.mkdir();
		
		// Try to use local language file if it exists
		LinksXML = mParent.set.getLanguage() + "-" + filename;
		config = new File(mParent.ConfigLocal, LinksXML);
		if(!config.exists()) LinksXML = filename;

		// Load the links file
		String xml = load(mParent.ConfigLocal, LinksXML);
		// If loaded parse it, otherwise start with an empty list
		if (xml != null) {
			get(xml);
		} else {
			// Reached only for a missing or unreadable file; a file that reads but fails to parse
			// leaves List null.
			List = new LinkList(); 
		}
	}
	
	/**
	 * Any exception, including a NumberFormatException from a bad id or type, is caught before
	 * List is assigned, so List keeps its earlier value.
	 */
	private void get(String xml) {
		XMLHandler handler = new XMLHandler();
		try {
			Xml.parse(xml, handler);
			List = handler.List;				
			Log.d("Links", "Count: " + ((List != null) ? List.Items.size() : 0));
			if(List != null) {
				for(int i=0; i < List.Items.size(); i++) {
					Log.d("Links",List.Items.get(i).Title + " --- " + List.Items.get(i).URL);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first item with a matching Id, or null when nothing matches or List is null;
	 * duplicate ids resolve to the earliest in the file.
	 */
	public Link find(int id) {		
		if(List == null) return null;
		Link l = null;
		for(int i=0; i < List.Items.size(); i++) {
			if(List.Items.get(i).Id == id) {
				l = List.Items.get(i);
				break;
			}
		}
		return l;
	}
	
	/**
	 * Write file to a local file system.
	 * @param log cache/config/data
	 * @param xml XML markup language file
	 */	
	protected void save(String log, String xml) {
		File logdir = new File(log);
		logdir.mkdir();

		File logfile = new File(log, LinksXML);
		BufferedWriter wxml = null;
		try {
			// createNewFile returns false for an existing file, so the XML is written only into a
			// newly created file and an existing one is left untouched.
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
	    	Log.i("DriveLinQ", "Requests: Write IO Exception");
		}
	}

	/**
	 * Write file to an SD Card.
	 * @param log cache/config/data
	 * @param xml XML markup language data
	 */	
	protected void backup(String log, String xml) {
		try
		{
			// Writes under mkc/config on external storage with the same file name as the local
			// copy, and likewise never overwrites an existing file.
			String sdCard = Environment.getExternalStorageDirectory().getPath() + "/mkc/config";
			File logdir = new File(sdCard);
			logdir.mkdirs();

			File logfile = new File(sdCard, LinksXML);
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
	    	Log.i("DriveLinQ", LinksXML + " Requests: Backup IO Exception");
		}
	}
	
	/**
	 * Joins lines with no separator, so line breaks vanish; returns null when the file is missing
	 * or a read fails.
	 */
	protected String load(String log, String file) {
		String xml = null;
		File logdir = new File(log);
		logdir.mkdir();

		File logfile = new File(log, file);
		StringBuilder build = new StringBuilder();
		try {
			String line = "";
			BufferedReader br = new BufferedReader(new FileReader(logfile));
			while ((line = br.readLine()) != null) build.append(line);
			xml = build.toString();
			// Every ampersand is escaped so bare ones in URLs parse; existing entities become
			// literal text, e.g. "&lt;" reaches the handler as "&lt;", which is why titles (and
			// "&amp;" in URLs) are decoded by hand.
			xml = xml.replace("&", "&amp;");
			Log.i("Links", LinksXML + " Loaded:" + xml);
			br.close();
		}
		catch (FileNotFoundException e) {
			Log.i("Links", LinksXML + " Requests: Read File Not Found Exception");
		}
		catch (IOException e) {
			Log.i("Links", LinksXML + " Requests: Read IO Exception");
		}
		return xml;
	}
	
	/**
	 * If nothing loads or parsing fails, List remains the same object, now emptied.
	 */
	public void reload(String log) {
		// Clear existing
		if(List != null && List.Items.size() > 0) List.Items.clear();
		// Load the links file
		String xml = load(log, LinksXML); 
		// If loaded
		if (xml != null) {
			get(xml);
		} 
	}
	
	/**
	 * Acts only when the list has items; with an empty or null list the local file is not deleted.
	 */
	public void clear() {
		// Clear existing 
		if(List != null && List.Items.size() > 0) {
			List.Items.clear();
			// Ensure Local Config Exists
			File config = new File(mParent.ConfigLocal);
			config.mkdir();
			
			config = new File(mParent.ConfigLocal, LinksXML);
			if(config.exists()) config.delete();
		}
	}
	
	/**
	 * Same first-match scan as find, keyed on Type, so only the earliest link of each type is
	 * returned.
	 */
	public Link findByType(int type) {		
		if(List == null) return null;
		Link l = null;
		for(int i=0; i < List.Items.size(); i++) {
			if(List.Items.get(i).Type == type) {
				l = List.Items.get(i);
				break;
			}
		}
		return l;
	}
			
	/**
	 * Description of Handler tags and sub-tags and their handling
	 * 
	 */	
	protected class XMLHandler extends DefaultHandler {
		public LinkList List = null;
		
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
				List = new LinkList();
				List.Type = attributes.getValue("type");
			} else if(localName.equalsIgnoreCase("Item")) {
				Link i = new Link();
				// A missing or non-numeric id or type makes parseInt throw, aborting the whole
				// parse.
				i.Id = Integer.parseInt(attributes.getValue("id"));
				i.Type = Integer.parseInt(attributes.getValue("type"));
				i.Title = attributes.getValue("title");
				// The title attribute must be present. A file title "A &lt; B" becomes "A &amp;lt;
				// B" in load, reaches here as "A &lt; B" and ends as "A < B". Decoding "&amp;"
				// last keeps a file's "&amp;lt;" as a literal "&lt;".
				i.Title = i.Title.replace("&lt;", "<");
				i.Title = i.Title.replace("&gt;", ">");
				i.Title = i.Title.replace("&quot;", "\"");
				i.Title = i.Title.replace("&apos;", "'");
				i.Title = i.Title.replace("&amp;", "&");

				i.URL = attributes.getValue("url"); 
				if (i.URL != null) i.URL = i.URL.replace("&amp;", "&");
				// True only for "true" in any letter case; a missing attribute gives false.
				i.LoginRequired = Boolean.valueOf(attributes.getValue("loginRequired"));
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
