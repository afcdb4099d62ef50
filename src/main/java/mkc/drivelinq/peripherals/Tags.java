package mkc.drivelinq.peripherals;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import mkc.drivelinq.web;

/**
 * Reads receipt tag properties from Receipt.ini.
 */
public class Tags {
	private web mParent;

	public final static String	TAGS_INI = "Receipt.ini";
	
	public ArrayList<Tag> Items	= null;
	public int			count	= 0;
	public Properties	props;
	
	public Tags(web parent) {
		Items		= new ArrayList<Tag>();
		mParent		= parent;
		// count is the number of properties loaded, and 0 when the file is absent.
		count 		= reload(mParent.ConfigLocal + "/template");
	}
	
	public int load(String path) {
		props = new Properties();

		// Open properties file
		File dir = new File(path);
		dir.mkdirs();
		File file = new File(path, TAGS_INI);
		
		if (file.exists()) {
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(file);
				props.load(inStream);
			} catch (FileNotFoundException e) {
				Log.e("TAGS", "can't read pref file", e);
			} catch (IOException e) {
				Log.e("TAGS", "can't read pref file", e);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						Log.e("TAGS", "can't close pref file", e);
					}
				}
			}
		}
		
		return props.size();
	}
	
	public int reload(String path) { return load(path); }
	
	/**
	 * Two-step lookup: name maps to a key, and that key's value is returned. For example, Fare=F1
	 * and F1=<x/> give "<x/>". Returns "" when name is missing or empty, and def when its key has
	 * no entry.
	 */
	public String find(String name, String def, int iIndex) {
		String xml = "";
		try {
			String propId	= props.getProperty(name);
			
			if (propId != null && propId.length() > 0) {
				xml = props.getProperty(propId, def);
			}			
		} catch (Exception e) {
			Log.e("TAGS", "can't find tag", e);
		}
		
		return xml;
	}
	
	public class Tag {
		public String		text;
		public String		id;
	} 
}
