/*
 * Holds GPS feed settings read from an XML file, plus vehicle, fleet, company and unique ids set
 * at run time. Each constructor runs reload(). It reads the file from a config folder. If the file
 * is absent, it takes the packaged raw resource and writes it to disk. It then passes the text to
 * a SAX handler. The handler is an inner class, so it writes straight into this object's public
 * fields as elements start. The parent service must be set before any reload: Default reads the
 * resource through it, and the no-argument reload takes its folder from it.
 */
package mkc.drivelinq.config;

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
import mkc.drivelinq.comm.DriveLinQCommsService;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GPSFeedConfig
{
    /**
     * The same name is used in the config folder and in the external backup folder.
     */
    public static final String GPSFEED_XML_FILE = "GPSFeedCfg.xml";

    public boolean  HBadgerEnabled = false;
    public String	HBadgerKey = "";
    public String	HBadgerFleetName = "";
    public String	HBadgerFleetPrefix = "";
    public int		HBadgerFleetId = 0;
    public String	HBadgerMarket = "";
    public int		HBadgerDelta = 0;
    public int      HBadgerDeviceType = 1;
    public String	HostURL = "";
    /**
     * Stays 0 unless a Host element gives a Port that parses.
     */
    public int		HostPort;
    
    /**
     * These keep their starting values until a Timers element is parsed. Parsing then replaces
     * them in order with each attribute times 1000, or 0 when the attribute is missing.
     */
    public boolean  TimerEnabled = false;
    public int      TimerLoggedOff = 120;
    public int      TimerLoggedOn = 30;
    public int      TimerBooked = 30;
    public int      TimerEnroute = 10;
    public int      TimerPickup = 30;
    public int      TimerSuspended = 120;
    public int      TimerEmergency = 10;

    public int	iWaitForACKTime = 10000;
    public int  iMaxRetransmits = 3;
    public int  iMaxTimeToLive = 60000;
    
    /**
     * The two-argument constructor can replace this before the first reload, so load, save and
     * backup all use the chosen name.
     */
    public String xmlFile = GPSFEED_XML_FILE;
	
	private DriveLinQCommsService mParent = null;
	
	/**
	 * Only startElement is overridden, so element text is ignored and every setting comes from
	 * attributes. Element names are matched ignoring case; any other element leaves the fields as
	 * they are.
	 */
	protected class XMLHandler extends DefaultHandler
	{
		Boolean currentElement = false;
		String  sValue = null;
		Boolean inCharges = false;
		Boolean inRates = false;

		protected XMLHandler()
		{
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{
	        currentElement = true;
	        
	        if (localName.equalsIgnoreCase("Host"))
	        {
	        	try	{
	        		HostURL  = attributes.getValue("Name");
	        		// The "0" prefix turns an empty Port into 0 and leaves digits alone, so "8080"
	        		// becomes "08080" and gives 8080. A missing Port gives "0null", which throws,
	        		// so HostURL is set but HostPort keeps its earlier value.
	        		HostPort = Integer.parseInt("0" + attributes.getValue("Port"));
	        	}
	        	catch (Exception e) { Log.e("DriveLinQ", "GPSFeedCfg: error:" + e.getMessage()); }
	        }
	    	else if (localName.equalsIgnoreCase("HoneyBadger"))
	        {
	        	try	{
	        		// A missing Enabled makes sValue null, and the next line throws. Fields are
	        		// set in this order, so a failure at any line skips every HoneyBadger field
	        		// after it.
	        		sValue         = attributes.getValue("Enabled");
	        		HBadgerEnabled = sValue.equalsIgnoreCase("true");
	        		HBadgerKey     = attributes.getValue("Key");
	        		HBadgerFleetName = attributes.getValue("FleetName");
	        		HBadgerFleetPrefix = attributes.getValue("FleetPrefix");
	        		// A missing FleetId or DeviceType defaults to "1" (parsed from "01"), while a
	        		// missing Delta below defaults to 0 from the bare "0".
	        		HBadgerFleetId   = Integer.parseInt("0" + (attributes.getValue("FleetId") == null ? "1" : attributes.getValue("FleetId")));
	        		HBadgerMarket    = attributes.getValue("Market");
	        		HBadgerDeviceType= Integer.parseInt("0" + (attributes.getValue("DeviceType") == null ? "1" : attributes.getValue("DeviceType")));
	        		HBadgerDelta     = Integer.parseInt("0" + (attributes.getValue("Delta") == null ? "" : attributes.getValue("Delta")));
	        	}
	        	catch (Exception e) { Log.e("DriveLinQ", "GPSFeedCfg: error:" + e.getMessage()); }
	        }
	        else if (localName.equalsIgnoreCase("Timers"))
	        {
	        	try	{
	        		// A missing Enabled becomes "false"; any text other than "true" in any case
	        		// also gives false.
	        		TimerEnabled   = Boolean.parseBoolean(attributes.getValue("Enabled") == null ? "false" : attributes.getValue("Enabled"));
	        		// Each attribute is taken as seconds, so LoggedOff="120" gives 120000.
	        		// Non-numeric text throws and leaves this timer and all later ones unchanged.
	        		TimerLoggedOff = Integer.parseInt("0" + (attributes.getValue("LoggedOff") == null ? "" : attributes.getValue("LoggedOff"))) * 1000;
	        		TimerLoggedOn  = Integer.parseInt("0" + (attributes.getValue("LoggedOn") == null ? "" : attributes.getValue("LoggedOn"))) * 1000;
	        		TimerBooked    = Integer.parseInt("0" + (attributes.getValue("Booked") == null ? "" : attributes.getValue("Booked"))) * 1000;
	        		TimerEnroute   = Integer.parseInt("0" + (attributes.getValue("Enroute") == null ? "" : attributes.getValue("Enroute"))) * 1000;
	        		TimerPickup    = Integer.parseInt("0" + (attributes.getValue("Pickup") == null ? "" : attributes.getValue("Pickup"))) * 1000;
	        		TimerSuspended = Integer.parseInt("0" + (attributes.getValue("Suspended") == null ? "" : attributes.getValue("Suspended"))) * 1000;
	        		TimerEmergency = Integer.parseInt("0" + (attributes.getValue("Emergency") == null ? "" : attributes.getValue("Emergency"))) * 1000;
	        	}
	        	catch (Exception e) { Log.e("DriveLinQ", "GPSFeedCfg: error:" + e.getMessage()); }
	        }
		}
	}

	public GPSFeedConfig(DriveLinQCommsService parent)
	{
		// Set before reload, which reads the files folder and the default resource through it.
		mParent = parent;
		
		reload();
	}

	public GPSFeedConfig(DriveLinQCommsService parent, String file)
	{
		// Set before reload so the custom name is the one read, saved and backed up.
		xmlFile = file;
		mParent = parent;

		reload();
	}
	
	private void get(String xml)
	{
    	XMLHandler saxHandler = new XMLHandler();
    	
    	try 
        {
            // A parse error stops at the failing point; fields set by elements before it keep
            // their new values.
            Xml.parse(xml, saxHandler);
        } 
        catch (SAXException e)
        {
            e.printStackTrace();
        }
	}

	protected void save(String path, String xml)
	{
        File dir = new File(path);
        // mkdir creates only the last folder level, so the parent of path must already exist.
        dir.mkdir();
    
        File file = new File(path, xmlFile);
        try
        {
        	// createNewFile returns false when the file exists, so an existing file is never
        	// overwritten here.
        	if (file.createNewFile())
        	{
	        	BufferedWriter output = new BufferedWriter(new FileWriter(file));
	        	try {
	        		output.write(xml);
	        	} finally {
	        		output.close();
	        	}
        	}
        }
        catch (IOException e)
        {
        	Log.i("GPSFeed Config","Write IO Exception");
        }
	}
    
    protected void backup(String path, String xml)
    {
        // mkdirs below also creates any missing parent folders of this fixed location.
        String backup = Environment.getExternalStorageDirectory().getPath() + "/mkc/config";

        File dir = new File(backup);

        try 
        {
            dir.mkdirs();
            
            File actualFile = new File(backup, xmlFile);

            // As in save, an existing backup is left as it is, so only the first copy is written.
            if (actualFile.createNewFile())
            {
                BufferedWriter output = new BufferedWriter(new FileWriter(actualFile));
                try {
                    output.write(xml);
                } finally {
                    output.close();
                }
            }
        }
        catch (IOException e)
        {
        	Log.i("GPSFeed Config","Backup IO Exception");
        }
    }
	
	protected String load(String path)
	{
		String xml = null;
		
        File dir = new File(path);
        dir.mkdir();

        File file = new File(path, xmlFile);
        // Null tells the caller to fall back to the packaged default.
        if (!file.exists()) return null;
        
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
   
            // readLine drops line breaks, so each line is followed by a newline when joined.
            while ((line = br.readLine()) != null)
                text.append(line).append('\n');

            // xml is assigned only after the whole file is read, so a read error returns null and
            // the caller falls back to the default.
            xml = text.toString();
            br.close();
        }
        catch (FileNotFoundException e) 
        {
        	Log.e("GPSFeed Config",xmlFile + " Read File Not Found Exception");
        }
        catch (IOException e) 
        {
        	Log.e("GPSFeed Config",xmlFile + " Read IO Exception");
        }

		return xml;
	}
	
    protected String Default()
    {
    	String xml = null;
    	
        try
        {
            // Reads the raw resource into one buffer sized by available() and decodes it with the
            // platform default charset. Any exception returns null.
            InputStream stream = mParent.getResources().openRawResource(R.raw.gpsfeedcfg);     
            byte[] bytes = new byte[stream.available()];        
            stream.read(bytes);
            stream.close();
            xml = new String(bytes);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return xml;
    }
    
    /**
     * Takes the folder from the caller and writes no backup copy; Default still needs the parent.
     */
    public void reload(String path)
	{
		String xml = load(path); 

		if (xml == null)
		{
			xml = Default();
			
			// Writing the default out lets later loads find the file.
			save(path, xml);
		}
		
		get(xml);
	}
    
    public void reload()
	{
        // Settings live in a config subfolder of the app's private files folder.
        String path = mParent.getFilesDir().getAbsolutePath() + "/config";
        
		String xml = load(path); 

		if (xml == null)
		{
			xml = Default();
			
			save(path, xml);
		}

		// Runs on every reload, but since existing files are kept, it writes only when no backup
		// exists yet.
		backup(path, xml);
		
		get(xml);
	}

    /**
     * Each id is kept as an int and a string, and the setters update both so the pair stays in
     * step.
     */
    public int VehicleId()
    { return iVehicleId; }

    public void VehicleId(int value)
    {
    	iVehicleId = value; 
    	sVehicleId = String.valueOf(value); 
    }

    public String VehicleIdStr()
    { return sVehicleId; }

    /**
     * The string is stored as given. If it is not a whole number, such as "A12" or null, the int
     * falls back to 0.
     */
    public void VehicleIdStr(String value)
    {
    	sVehicleId = value; 
    	try { iVehicleId = Integer.parseInt(value); }
    	catch (Exception e) { iVehicleId = 0; }
    }

    public int FleetId()
    { return iFleetId; }

    public void FleetId(int value)
    { 
    	iFleetId = value;
    	sFleetId = String.valueOf(value); 
    }

    public String FleetIdStr()
    { return sFleetId; }

    public void FleetIdStr(String value)
    {
    	sFleetId = value; 
    	try { iFleetId = Integer.parseInt(value); }
    	catch (Exception e) { iFleetId = 0; }
    }

    public int CompanyId()
    { return iCompanyId; }

    public void CompanyId(int value)
    {
    	iCompanyId = value; 
    	sCompanyId = String.valueOf(value); 
    }

    public String CompanyIdStr()
    { return sCompanyId; }

    public void CompanyIdStr(String value)
    {
    	sCompanyId  = value; 
    	try { iCompanyId = Integer.parseInt(value); }
    	catch (Exception e) { iCompanyId = 0; }
    }

    /**
     * The unique id has only a string form, with no int twin.
     */
    public String UniqueId()
    { return sUniqueId; }

    public void UniqueId(String value)
    { sUniqueId = value; }
    	
    private int iVehicleId  = 0;
    private int iFleetId    = 0;
    private int iCompanyId  = 0;
    
    private String sVehicleId = "";
    private String sFleetId   = "";
    private String sCompanyId = "";
    private String sUniqueId  = "";
}
