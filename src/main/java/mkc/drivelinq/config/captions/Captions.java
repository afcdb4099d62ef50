/*
 * Loads a language-specific caption file from the local config folder and parses its string
 * elements with a SAX handler into the static CaptionList. The constructor runs load then get, and
 * reload clears the current items and repeats that pair for a given folder. load picks the file
 * name first, so save and backup write to whichever file load last chose. Each caption gets its
 * position as Id and its name attribute as TextId, and its text comes from the element's character
 * data.
 */
package mkc.drivelinq.config.captions;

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

public class Captions {
    private web             mParent;
    /**
     * Static, so every Captions instance sees the same list; get replaces it only when a parse
     * finishes without a SAXException.
     */
    public static CaptionList List;
    private String          CaptionsXML = "";
    public static final String STRINGS_XML = "strings.xml";

    public Captions(web parent)
    {
        mParent = parent;
        // load also sets CaptionsXML, the file name that save and backup later use.
        String Cxml = load(mParent.ConfigLocal);
        // A null result means the file could not be read; List then keeps whatever value it
        // already had, possibly null.
        if(Cxml != null) {
            get(Cxml);
        }
    }

    /**
     * Builds a fresh CaptionList on the resources element and appends one Caption per string
     * element; the text is attached when the element closes.
     */
    protected class XMLHandler extends DefaultHandler {
        public CaptionList List = null;

        Boolean currentElement = false;
        String currentValue = null;

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            // Turns text collection on; endElement turns it off, so whitespace between a closing
            // tag and the next opening tag is not gathered.
            currentElement = true;

            if (localName.equalsIgnoreCase("resources"))
            {
                List = new CaptionList();
            }
            else if(localName.equalsIgnoreCase("string") == true) {
                // Drops any text gathered since the resources tag opened, so it is not taken as
                // this caption's text.
                currentValue = null;
                Caption item = new Caption();
                // Id is the caption's position: the first string gets 0, the third gets 2.
                item.Id = List.Items.size();
                item.TextId = attributes.getValue("name");
                // Placeholder that stays when the element has no character data, e.g. an empty
                // string tag.
                item.Text = "...";
                List.Items.add(item);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Sets the values after getting it from the XML tag
             currentElement = false;

            // Text goes to the most recently added caption; the size check skips text that arrives
            // when no caption exists yet.
            if(currentValue != null) {
                Log.i("Captions", "currentValue["+currentValue.length()+"]:" + currentValue);
                if(List != null && List.Items.size() > 0) {
                    Caption item = List.Items.get(List.Items.size() - 1);
                    if(item != null) {
                        item.Text = currentValue;
                    }
                }
            }
            currentValue = null;

            if (localName.equalsIgnoreCase("resources"))
            {
                List.Items.trimToSize();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Reading The Value From The XML File
            if(currentElement) {
                // SAX may deliver one element's text in several chunks, so later chunks are
                // appended: "ab" then "c" gives "abc".
                if(currentValue == null) {
                    currentValue = new String(ch, start, length);
                }
                else {
                    currentValue += new String(ch, start, length);
                }
            }
        }
    }

    private void get(String CaptionXML) {
        XMLHandler myXMLHandler = new XMLHandler();

        try {
            // On a SAXException the handler's list is discarded and the static List is left
            // unchanged.
            Xml.parse(CaptionXML,myXMLHandler);
            List = myXMLHandler.List;
            Log.d("DriveLinQ", "Captions: " + (List != null ? List.Items.size() : 0));

        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    protected void save(String path, String sCaptionData) {
        File dir = new File(path);
        // mkdir creates only the last folder; if a parent is missing, createNewFile below throws
        // and the failure is only logged.
        dir.mkdir();
        // CaptionsXML is empty until load has run, so call load first.
        File captionFile = new File(path, CaptionsXML);
        try {
            // createNewFile returns false when the file already exists, so an existing caption
            // file is never overwritten.
            if(captionFile.createNewFile()) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(captionFile));
                try {
                    writer.write(sCaptionData);
                } finally {
                    writer.close();
                }
            }
        } catch (IOException e) {
            Log.i("Captions","Write IO Exception");
        }
    }

    protected void backup(String path, String sCaptionData) {
        // The backup goes to a fixed mkc/config folder on external storage, under the same name
        // load picked.
        String savePath=Environment.getExternalStorageDirectory().getPath() + "/mkc/config";
        File backupdir = new File(savePath);
        try {
            backupdir.mkdirs();
            File backupFile = new File(savePath, CaptionsXML);
            // Only the first backup is written; later calls find the file present and skip it.
            if(backupFile.createNewFile()) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(backupFile));
                try {
                    writer.write(sCaptionData);
                } finally {
                    writer.close();
                }
            }
        } catch (IOException e) {
            Log.i("Captions","Backup IO Exception");
        }
    }

    protected String load(String path) {
        File dir = new File(path);
        String captions = null;
        dir.mkdir();
        // A language value such as en looks for en-strings.xml and falls back to strings.xml when
        // that file is absent.
        CaptionsXML = mParent.set.getLanguage() + "-strings.xml";
        if(!new File(path, CaptionsXML).exists()) {
            CaptionsXML = STRINGS_XML;
        }
        File Capfile = new File(path, CaptionsXML);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader Buf  = new  BufferedReader (new FileReader(Capfile));
            String line1;
            try {
                while((line1 = Buf.readLine()) != null){
                    // readLine drops line breaks, so each line is followed by a newline when joined.
                    text.append(line1).append('\n');
                }
            } finally {
                Buf.close();
            }
            captions = text.toString();
            Log.i("Captions", CaptionsXML + " File Size:" + captions.length());
        } catch (FileNotFoundException e) {
            Log.e("Captions", CaptionsXML + " Read File Not Found Exception");
        } catch (IOException e) {
            Log.e("Captions", CaptionsXML + " Read IO Exception");
        }
        return captions;
    }

    public void reload(String path) {
        // Clearing the shared list first means a failed load or parse leaves List empty rather
        // than holding the old captions.
        if(List != null && List.Items.size() > 0) {
            List.Items.clear();
        }
        String Cxml = load(path);
        if(Cxml != null) {
            get(Cxml);
        }
    }
}
