/*
 * Loads the softkey table as XML text. It tries a language-prefixed file and then a generic one in
 * a config folder, and falls back to a bundled raw resource or a built-in list when neither can be
 * read. Fallback text is saved to that folder. Whatever text was used is also copied to a backup
 * folder on external storage if no backup file exists there yet. A SAX handler then parses the
 * text into the static List, which every instance shares and which reload rebuilds; load must run
 * before save or backup, because it picks the file name both of them use.
 */
package mkc.drivelinq.config.keys;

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

public class Keys {
	/**
	 * Supplies the config folder path, the language setting and the app resources used by load and
	 * Default.
	 */
	private web mParent;
	/**
	 * File name chosen by load, either the language-prefixed name or SOFTKEYS_XML; save and backup
	 * reuse it, so it is empty until load has run.
	 */
	private String SoftkeysXML = "";
	public final static String SOFTKEYS_XML = "softkey.xml";
	/**
	 * Static, so every Keys instance shares one table; it stays null until a parse succeeds, and a
	 * failed parse leaves the previous value in place.
	 */
	public static KeyList List;
	
	/**
	 * Order matters: load sets SoftkeysXML before save and backup use it. The fallback is saved
	 * only when load returns null, while backup is called every time but writes only when no
	 * backup file exists yet.
	 */
	public Keys(web myParent) {
		mParent = myParent;
		String xml;
		
		xml = load(mParent.ConfigLocal);
		if (xml == null) {
			xml = Default();
			save(mParent.ConfigLocal, xml);
        }
		backup(mParent.ConfigLocal, xml);
		get(xml);
	}
	
	/**
	 * Parses the whole text in one pass and, on success, replaces the static List with the
	 * handler's list. A malformed document or a non-numeric id is only printed, so List keeps what
	 * it held before; after reload that is the emptied old list.
	 */
	private void get(String xml) {
		XMLHandler parser;
        parser = new XMLHandler();
        try {
			Xml.parse(xml, parser);
			List = parser.List;
			// Prints 0 when the document had no List element, because the handler's list then
			// stays null and replaces the old one.
			Log.d("DriveLinQ", "Keys: " + (List != null ? List.Items.size() : 0));
		} catch (SAXException sex) {
			sex.printStackTrace();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}
	
	/**
	 * Builds one KeyList from SAX events, matching element names case-insensitively. Each List
	 * start tag creates a fresh list, so with several List elements only the last one survives,
	 * and each Item is appended to the current list in document order.
	 */
	protected class XMLHandler extends DefaultHandler {
		public KeyList List = null;
		
		Boolean currentElement = false;
		String currentValue = null;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			currentElement = true;
			
			if (localName.equalsIgnoreCase("List")) {
				List = new KeyList();
				List.Type = attributes.getValue("type");
			} else if (localName.equalsIgnoreCase("Item")) {
				// Item elements must come after a List start tag, because the new key is added to
				// the list that tag created.
				Key key = new Key();
				// id must be present and a decimal int. Otherwise parseInt throws
				// NumberFormatException, which get catches and logs.
				key.Id = Integer.parseInt(attributes.getValue("id"));
				// Attributes.getValue returns null for an absent attribute, so Text, Action or
				// Condition can be null; the built-in defaults never set condition.
				key.Text = attributes.getValue("text");
				key.Action = attributes.getValue("action");
				key.Condition = attributes.getValue("condition");
				List.Items.add(key);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			currentElement = false;
			
			// Shrinks the backing array to the final item count once the list closes; for the
			// built-in table that count is 77.
			if (localName.equalsIgnoreCase("List"))
				List.Items.trimToSize();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}
		}
	}
	
	/**
	 * Writes only when the file does not exist yet, since createNewFile returns false for an
	 * existing file; an existing file is never overwritten, even one that load could not read.
	 * mkdir creates only the last folder level, so a missing parent makes createNewFile throw an
	 * IOException that is only logged.
	 */
	protected void save(String path, String softkeys) {
		File dir = new File(path);
		dir.mkdir();

		File file = new File(path, SoftkeysXML);

		try {

			if (file.createNewFile()) {
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				try {
					out.write(softkeys);
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.i("Keys", "Write IO Exception");
		}
	}
	
	protected void backup(String path, String softkeys) {
		// Builds the path mkc/config under the external storage root and uses the same file name
		// that load chose. Unlike save, mkdirs creates the whole folder chain. Because the file is
		// written only if it is absent, later changes to the config file never reach the backup.
		String backPath = Environment.getExternalStorageDirectory().getPath()+"/mkc/config";
		File dir = new File(backPath);
		
		try {
			dir.mkdirs();
			File file = new File(backPath, SoftkeysXML);
			if (file.createNewFile()) {
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				try {
					out.write(softkeys);
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.i("Keys", "Backup IO Exception");
		}
	}
	
	/**
	 * Returns the file's text with every line ending in '\n', or null when the file is missing or
	 * reading fails; callers treat null as the signal to use Default. FileReader decodes with the
	 * platform default charset.
	 */
	protected String load(String path) {
		File dir = new File(path);
		dir.mkdir();
		
		// Prefer the language-specific file, fall back to the generic one
		SoftkeysXML = mParent.set.getLanguage() + "-" + SOFTKEYS_XML;
		if (!(new File(path, SoftkeysXML)).exists())
			SoftkeysXML = SOFTKEYS_XML;
		
		File file = new File(path, SoftkeysXML);

		StringBuilder buffer = new StringBuilder();
		String xml = null;
			
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String str = null;

				// readLine drops line terminators, so each line is joined with a newline to keep
				// text that spans lines apart.
				while ((str = in.readLine()) != null) {
					buffer.append(str).append('\n');
				}
				
				xml = buffer.toString();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException fnf) {
			Log.e("Keys", SoftkeysXML + " Read File Not Found Exception");
		} catch (IOException io) {
			Log.e("Keys", SoftkeysXML + " Read IO Exception");
		}
		
		return xml;
	}
	
	/**
	 * Prefers the bundled raw softkey resource and builds the hard-coded list only if reading it
	 * throws. The resource is read by a single read call into a buffer sized by available(), then
	 * decoded with the default charset.
	 */
	protected String Default() {
		String xml = null;
		
		try {
			InputStream file = mParent.getResources().openRawResource(R.raw.softkey);
			byte[] buffer = new byte[file.available()];
			file.read(buffer);
			file.close();

			xml = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A successful resource read wins, even if its text later fails to parse.
		if (xml != null)
			return xml;
		
		// One List of type softkeys holding Items with ids 0 to 76 in order. Slot 0 has empty
		// text, and most other unused slots carry a single space as text and an empty action. The
		// action strings are stored verbatim in Key.Action.
		xml = "<List type=\"softkeys\" >";
		xml += "<Item id=\"" + "0" + "\" text=\"" + "" + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "1" + "\" text=\"" + "Book" + "\" action=\"" + "getItem('book');" + "\" " + " />";
		xml += "<Item id=\"" + "2" + "\" text=\"" + "On Board" + "\" action=\"" + "sendRequest('meter','1');" + "\" " + " />";
		xml += "<Item id=\"" + "3" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "4" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "5" + "\" text=\"" + "No Show" + "\" action=\"" + "sendRequest('noshow','','');" + "\" " + " />";
		xml += "<Item id=\"" + "6" + "\" text=\"" + "Call Out" + "\" action=\"" + "sendRequest('callout','','');" + "\" " + " />";
		xml += "<Item id=\"" + "7" + "\" text=\"" + "Accept" + "\" action=\"" + "sendAccept();" + "\" " + " />";
		xml += "<Item id=\"" + "8" + "\" text=\"" + "Reject" + "\" action=\"" + "sendReject();" + "\" " + " />";
		xml += "<Item id=\"" + "9" + "\" text=\"" + "Query" + "\" action=\"" + "getItem('query');" + "\" " + " />";
		xml += "<Item id=\"" + "10" + "\" text=\"" + "Form" + "\" action=\"" + "getItem('form');" + "\" " + " />";
		xml += "<Item id=\"" + "11" + "\" text=\"" + "Update" + "\" action=\"" + "getItem('update');" + "\" " + " />";
		xml += "<Item id=\"" + "12" + "\" text=\"" + "Stand" + "\" action=\"" + "getItem('cbook');" + "\" " + " />";
		xml += "<Item id=\"" + "13" + "\" text=\"" + "Drop Off" + "\" action=\"" + "sendRequest('meter','2','');" + "\" " + " />";
		xml += "<Item id=\"" + "14" + "\" text=\"" + "Cbook" + "\" action=\"" + "getItem('xdscbook');" + "\" " + " />";
		xml += "<Item id=\"" + "15" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "16" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "17" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "18" + "\" text=\"" + "Info" + "\" action=\"" + "getItem('info');" + "\" " + " />"; 
		xml += "<Item id=\"" + "19" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "20" + "\" text=\"" + "Code" + "\" action=\"" + "getItem('code');" + "\" " + " />"; 
		xml += "<Item id=\"" + "21" + "\" text=\"" + "Delete" + "\" action=\"" + "getItem('job:delete');" + "\" " + " />";
		xml += "<Item id=\"" + "22" + "\" text=\"" + "List" + "\" action=\"" + "getItem('job:list');" + "\" " + " />";
		xml += "<Item id=\"" + "23" + "\" text=\"" + "Delete All" + "\" action=\"" + "getItem('job:deleteall');" + "\" " + " />";
		xml += "<Item id=\"" + "24" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "25" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "26" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "27" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "28" + "\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "29" + "\" text=\"" + "On Scene" + "\" action=\"" + "sendRequest('code','8','');" + "\" " + " />"; 
		// From here on, the id's closing quote sits inside the id literal; the attribute text
		// produced is the same as on the earlier lines.
		xml += "<Item id=\"" + "30\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "31\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "32\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "33\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "34\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "35\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "36\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "37\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "38\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "39\" text=\"" + "Next" + "\" action=\"" + "getItem('job:next');" + "\" " + " />";
		xml += "<Item id=\"" + "40\" text=\"" + "Previous" + "\" action=\"" + "getItem('job:previous');" + "\" " + " />"; 
		xml += "<Item id=\"" + "41\" text=\"" + "Next" + "\" action=\"" + "getItem('mail:next');" + "\" " + " />"; 
		xml += "<Item id=\"" + "42\" text=\"" + "Previous" + "\" action=\"" + "getItem('mail:previous');" + "\" " + " />";
		xml += "<Item id=\"" + "43\" text=\"" + "List" + "\" action=\"" + "getItem('mail:list');" + "\" " + " />"; 
		xml += "<Item id=\"" + "44\" text=\"" + "Delete" + "\" action=\"" + "getItem('mail:delete');" + "\" " + " />";
		xml += "<Item id=\"" + "45\" text=\"" + "Delete All" + "\" action=\"" + "getItem('mail:deleteall');" + "\" " + " />"; 
		xml += "<Item id=\"" + "46\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "47\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "48\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "49\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "50\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "51\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "52\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "53\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "54\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "55\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "56\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "57\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "58\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "59\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "60\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "61\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "62\" text=\"" + "Soon Clear" + "\" action=\"" + "showFormByType('10');" + "\" " + " />"; 
		xml += "<Item id=\"" + "63\" text=\"" + "Rank" + "\" action=\"" + "sendRequest('update','0','');" + "\" " + " />";
		xml += "<Item id=\"" + "64\" text=\"" + "City" + "\" action=\"" + "sendRequest('query','0','');" + "\" " + " />"; 
		xml += "<Item id=\"" + "65\" text=\"" + "Out Of Car" + "\" action=\"" + "sendRequest('book','999','Out Of Car?');" + "\" " + " />";
		xml += "<Item id=\"" + "66\" text=\"" + "Return" + "\" action=\"" + "sendRequest('book','998','Return to Car?');" + "\" " + " />"; 
		xml += "<Item id=\"" + "67\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />"; 
		xml += "<Item id=\"" + "68\" text=\"" + " " + "\" action=\"" + "" + "\" " + " />";
		xml += "<Item id=\"" + "69\" text=\"" + "Back" + "\" action=\"" + "Back();" + "\" " + " />"; 
		xml += "<Item id=\"" + "70\" text=\"" + "Check" + "\" action=\"" + "getItem('software');" + "\" " + " />"; 
		xml += "<Item id=\"" + "71\" text=\"" + "Sign On" + "\" action=\"" + "showFormByType('6');" + "\" " + " />";
		xml += "<Item id=\"" + "72\" text=\"" + "Sign Off" + "\" action=\"" + "sendRequest('book','990','Sign Off?');" + "\" " + " />"; 
		xml += "<Item id=\"" + "73\" text=\"" + "Payment" + "\" action=\"" + "showFormByType('14');" + "\" " + " />"; 
		xml += "<Item id=\"" + "74\" text=\"" + "Exit" + "\" action=\"" + "getItem('reset');" + "\" " + " />";
		xml += "<Item id=\"" + "75\" text=\"" + "Print" + "\" action=\"" + "getItem('print');" + "\" " + " />"; 
		xml += "<Item id=\"" + "76\" text=\"" + "Config" + "\" action=\"" + "getItem('config');" + "\" " + " />";
		xml += "</List>";
		
		return xml;
	}
	
	/**
	 * Rebuilds the table from the given folder. It empties the current list's items first, so
	 * anyone holding that KeyList sees it empty even if the new parse fails. Unlike the
	 * constructor, it makes no backup copy.
	 */
	public void reload(String path) {
		// Skips the clear while List is still null, as before any successful parse.
		if (List != null && List.Items.size() > 0)
			List.Items.clear();
		
		String xml;
		xml = load(path);
		if (xml == null) {
			xml = Default();
			save(path, xml);
        }
		
		get(xml);
	}
}
