/*
 * Loads a request list from an XML file in the parent's local config directory and keeps the
 * parsed result in List. The constructor uses a language-prefixed file name if that file exists
 * and otherwise the plain name. It reads the file as text and parses it with a SAX handler that
 * builds a RequestList from List and Item elements. The chosen name, kept in RequestsXML, is
 * reused by save, backup, reload and clear, so they all act on the same file. List stays null when
 * the file can't be read, the XML fails to parse or it has no List element.
 */
package mkc.drivelinq.config.requests;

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

public class Requests {
    public RequestList List = null;


    private web mParent = null;
    /**
     * The file name in use: the given name, or the language-prefixed variant chosen in the
     * constructor.
     */
    private String RequestsXML = "";

    public Requests(web pParent, String pRequestsXML) {
        RequestsXML = pRequestsXML;
        mParent = pParent;
        // Create Local Directory.
        new File(mParent.ConfigLocal).mkdir();
        // See if there is a language specific override
        RequestsXML = mParent.set.getLanguage() + "-" + pRequestsXML;
        // Example: with a language value of "de" and name "requests.xml", "de-requests.xml" is
        // kept only if it exists in ConfigLocal; otherwise "requests.xml" is used.
        if (!new File(mParent.ConfigLocal, RequestsXML).exists()) {
            RequestsXML = pRequestsXML;
        }
        // load returns null when the file can't be read, and then nothing is parsed.
        String contents = load(mParent.ConfigLocal, RequestsXML);
        if (contents != null) {
            get(contents);
        }
    }

    /**
     * Parses the text with a new XMLHandler and replaces List with the handler's result. On a
     * SAXException the trace is printed and List keeps its previous value.
     */
    private void get(String pContents) {
        XMLHandler handler = new XMLHandler();
        try {
            Xml.parse(pContents, handler);
            List = handler.List;
            Log.d("DriveLinQ", "Requests: " + (List != null ? List.Items.size() : 0));
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes pContents to RequestsXML under pLocation only if that file doesn't exist yet, because
     * createNewFile returns false for an existing file. An existing file is left unchanged without
     * any message, and IO errors are logged rather than thrown.
     */
    protected void save(String pLocation, String pContents) {
        // create the output streams
        new File(pLocation).mkdir();
        File WriteFile = new File(pLocation, RequestsXML);
        try {
            if (WriteFile.createNewFile()) {
                BufferedWriter bw = new BufferedWriter(new FileWriter(WriteFile));
                try {
                    bw.write(pContents);
                } finally {
                    // Closing in finally releases the writer even when write throws.
                    bw.close();
                }
            }
        } catch (IOException e) {
            Log.i("DriveLinQ", "Requests: Write IO Exception");
        }
    }

    /**
     * Writes pContents to RequestsXML in the mkc/config folder of external storage, with the same
     * write-only-if-new rule as save.
     */
    protected void backup(String pLocation, String pContents) {
        try {
            String loc = Environment.getExternalStorageDirectory().getPath() + "/mkc/config";
            // mkdirs also creates missing parent folders, unlike the mkdir calls elsewhere.
            new File(loc).mkdirs();
            File BackupFile = new File(loc, RequestsXML);
            if (BackupFile.createNewFile()) {
                BufferedWriter bw = new BufferedWriter(new FileWriter(BackupFile));
                try {
                    bw.write(pContents);
                } finally {
                    bw.close();
                }
            }
        } catch (IOException e) {
            Log.i("DriveLinQ", RequestsXML + " Requests: Backup IO Exception");
        }
    }

    /**
     * Reads the whole file as text. Returns null if the file is missing or any read error occurs,
     * and logs the cause.
     */
    protected String load(String pLocation, String pFilename) {
        new File(pLocation).mkdir();
        File ReadFile = new File(pLocation, pFilename);

        StringBuilder text = new StringBuilder();
        String nSavedFile = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(ReadFile));
            String line;
            // readLine strips line breaks, so each line is followed by a newline when joined. An
            // empty file gives "" rather than null.
            while ((line = br.readLine()) != null) {
                text.append(line).append('\n');
            }
            nSavedFile = text.toString();
            br.close();

        } catch (FileNotFoundException e) {
            Log.i("DriveLinQ", RequestsXML + " Requests: Read File Not Found Exception");
        } catch (Exception e) {
            Log.i("DriveLinQ", RequestsXML + " Requests: Read Exception:" + e.getMessage());
            e.printStackTrace();

        }
        return nSavedFile;
    }

    /**
     * A SAX handler that builds one RequestList. A List element starts a new list with its type
     * attribute, and each Item element appends a Request made from its id and text attributes. A
     * later List element replaces the earlier list.
     */
    protected class XMLHandler extends DefaultHandler {
        public RequestList List = null;

        Boolean currentElement = false;
        String currentValue = null;

        public XMLHandler() {

        }


        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            try {
                currentElement = true;

                // Element names match case-insensitively, so "list" or "LIST" also count.
                if (localName.equalsIgnoreCase("List")) {
                    /** Start */
                    List = new RequestList();
                    List.Type = attributes.getValue("type");
                } else if (localName.equalsIgnoreCase("Item")) {
                    Request Req;
                    Req = new Request();
                    // A missing or non-numeric id throws, and so does an Item before any List,
                    // since List is still null. The catch below prints the error and only that
                    // item is skipped.
                    Req.Id = Integer.parseInt(attributes.getValue("id"));
                    Req.Text = attributes.getValue("text");
                    List.Items.add(Req);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentElement = false;
            if (localName.equalsIgnoreCase("List")) {
                // trimToSize drops spare capacity once the list is complete.
                List.Items.trimToSize();
            }
        }


        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Only the first text chunk after a start tag is stored, because the flag is reset
            // here and set again only by startElement.
            if (currentElement) {
                currentValue = new String(ch, start, length);
                currentElement = false;
            }
        }
    }

    /**
     * Empties the current items and re-parses RequestsXML from pLocation. If that file can't be
     * read, List remains the emptied list rather than becoming null.
     */
    public void reload(String pLocation) {
        if (List != null && List.Items.size() > 0) {
            List.Items.clear();
        }
        String contents = load(pLocation, RequestsXML);
        if (contents != null) {
            get(contents);
        }
    }

    /**
     * Empties List and deletes the local file only when List has items. A null or empty List
     * leaves the file in place.
     */
    public void clear() {
        if (List != null && List.Items.size() > 0) {
            List.Items.clear();
            // Create Local Directory.
            new File(mParent.ConfigLocal).mkdir();
            File f = new File(mParent.ConfigLocal, RequestsXML);
            if (f.exists())
                f.delete();
        }
    }
}
