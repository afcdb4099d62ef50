/*
 * Loads name and package pairs from blacklist.xml in the folder webInfo.ConfigLocal and parses
 * them with a SAX handler into BLItems. The result is kept in the public List field, which the
 * constructor fills once and every later call reads. check asks ActivityManager to kill the
 * background processes of each listed package, while find and findByPackage look an entry up by
 * substring. A read or parse failure leaves List null, which each method treats as an empty list.
 */
package mkc.drivelinq;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("unused")
public class BlackList {
	
	   
	/**
	 * Parsed contents of one List element: its type attribute and its entries in document order.
	 */
	public class BLItems {
		public String Type;
		public ArrayList<BLItem>Items = null;
		public BLItems() {
			Items =new ArrayList<BLItem>();
		}
	}
	
	public class BLItem {
		public String  Name;
		public String  Package; //packge name
	}
	   

	
	
  /**
   * Null until a List element has been parsed; it stays null when the file is missing or fails to
   * parse.
   */
  public BLItems List=null;
    
   
	public BlackList(web webInfo) {
	
	 try 
	 { 
		getList(webInfo);		
		if (List==null || List.Items.size()==0) return;  
	 }
	 catch (Exception e)
	 {
		 e.printStackTrace();
	 }
	}
	
	/**
	 * Returns the number of listed entries, not the number of processes actually stopped; any
	 * exception returns 0.
	 */
	public int check(web webInfo){
	    
        try
        {
        	if (List==null || List.Items.size()==0) return 0;   
         
        	ActivityManager activityManager =  (ActivityManager)webInfo.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);					
        	for (int Idx=0;Idx<List.Items.size();Idx++)
        	{
        		String Packg = List.Items.get(Idx).Package;
        		webInfo.Rec.log("DriveLinQ", Packg + " BlackListed");
        		activityManager.killBackgroundProcesses(Packg);	
        	}
        	
        	return List.Items.size();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return 0;
	}	 
	
 	/**
 	 * Returns the first entry whose Name occurs anywhere in ID, so "com.example.maps.pro" matches
 	 * an entry named "maps"; list order decides which of several matches wins.
 	 */
 	public BLItem find(String ID)
	{   
		if (List==null) return null;  
		
		for (int Idx=0;Idx<List.Items.size();Idx++)
		{
			BLItem Item = List.Items.get(Idx);
			if (ID.contains(Item.Name)) 
				return Item;
		}
		
		return null;
	}
 	public BLItem findByPackage(String ID)
	{   
		if (List==null) return null;  
		
		for (int Idx=0;Idx<List.Items.size();Idx++)
		{
			BLItem Item = List.Items.get(Idx);
			if (ID.contains(Item.Package)) 
				return Item;
		}
		
		return null;
	}
    // Utility methods
    private String getXML(web webInfo) {
    			
	    // mkdir creates the folder only if its parent exists; the blacklist file itself is never
	    // created here.
	    new File(webInfo.ConfigLocal).mkdir();
	    File BLFile = new File(webInfo.ConfigLocal, "blacklist.xml");
	    String XML=null;
	    StringBuilder text = new StringBuilder();
	    try {
	      BufferedReader br = new BufferedReader(new FileReader(BLFile));
	      String line;
	      while ((line = br.readLine()) != null) {
	        text.append(line).append('\n');
	      }
	      br.close();
	    }
	    catch (FileNotFoundException e) {
	        Log.i("DriveLinQ", "Blacklist:Read File Not Found Exception");
	    }
	    catch (IOException e) {
	        Log.i("DriveLinQ", "Blacklist:Read IO Exception");
	    }
		 // On a missing or unreadable file this returns whatever was read so far, possibly an
		 // empty string.
		 XML=text.toString();
	 	
    	
    
    	return XML;
    	
    }
    
    private void getList(web webInfo) {
    	
    	String XML=getXML(webInfo);
    	XMLHandler Handler = new XMLHandler();
		try {
			Xml.parse(XML,Handler);
			// Exceptions other than SAXException are not caught here and reach the constructor's
			// catch.
			List=Handler.List;
            Log.d("DriveLinQ", "Black List: " + String.valueOf((List==null?0:List.Items.size())));
		} catch (SAXException e) {
			e.printStackTrace();
			
		} 
    }
    
	protected class XMLHandler extends DefaultHandler {
        // ===========================================================
        // Fields
        // ===========================================================
        
        public BLItems List = null;
        
        	
        Boolean currentElement = false;
        String currentValue = null;

        // ===========================================================
        // Methods
        // ===========================================================
        @Override
        public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {

        		currentElement = true;

                if (localName.equalsIgnoreCase("List")) 
                {    
                	// A second List element replaces the first, so only the last one is kept.
                	List = new BLItems();
                	List.Type =  attributes.getValue("type");
                }
                else if (localName.equalsIgnoreCase("Item"))
                {
                	BLItem Item = new BLItem();
                	Item.Name = attributes.getValue("name");
                	Item.Package = attributes.getValue("package");   
                	// Items are added to the List opened most recently, so each Item must follow a
                	// List start tag.
                	List.Items.add(Item);  
                }

        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                        throws SAXException {
               currentElement = false;
                // Trims spare capacity once the list is complete.
                if (localName.equalsIgnoreCase("List"))
                	List.Items.trimToSize();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                        throws SAXException {
                // currentElement lets only the first text chunk after a start tag be captured.
                if (currentElement) {
                	currentValue = new String(ch, start, length);
                	currentElement = false;
                }
                
        }

	}

	


}
