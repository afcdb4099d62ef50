/*
 * Loads the frame layout XML from the local config folder, then parses it with a SAX handler into
 * a FrameList of frames, statuses and key ids. When the file cannot be read, it falls back to a
 * built-in default and saves that. The constructor also writes a one-time backup copy to external
 * storage before parsing. find looks up the key layout for a frame name and a status id and sub
 * pair, using the default frame for most unknown names, and reload repeats load, default and parse
 * for another folder. The handler creates objects top-down but links them bottom-up: a Status
 * joins its Frame, and a Frame joins the List, only when the closing tag is seen.
 */
package mkc.drivelinq.config.frames;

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

public class Frames {
    private web             mParent;
    /**
     * Instance field, unlike Captions.List; get replaces it only after a parse that raises neither
     * a SAX nor a number format error.
     */
    public FrameList List = null;
    public static final String FRAMES_XML = "frames.xml";


    public Frames(web parent)
    {
        String Fxml;
        mParent = parent;

        // load returns null when frames.xml is absent or unreadable.
        Fxml = load(mParent.ConfigLocal);
        if(Fxml == null) {
            // The default is saved so later loads read it from disk; save skips the write if a
            // file already exists.
            Fxml = Default();
            save(mParent.ConfigLocal, Fxml);
        }

        // Runs on every construction, but backup only writes when no backup file exists yet.
        backup(mParent.ConfigLocal, Fxml);

        get(Fxml);
    }

    /**
     * Tracks the frame and status being built: keys attach to the current status as they arrive,
     * statuses attach to the frame and frames to the list on their end tags.
     */
    protected class XMLHandler extends DefaultHandler {
        public FrameList List = null;

        Boolean currentElement = false;
        String currentValue = null;
        Frame frame = null;
        FrameStatus Status = null;

        @Override
        public void startElement(String uri, String localName, String qName,
                 Attributes attributes) throws SAXException {
        currentElement = true;

        if (localName.equalsIgnoreCase("List"))
            {
            // The List element starts a new, empty FrameList whose Type comes from its type
            // attribute.
            List = new FrameList();
            List.Type = attributes.getValue("type");
            }
        else if (localName.equalsIgnoreCase("Frame"))
            {
                // The new frame is held here and added to the list only at its end tag.
                frame = new Frame();
                frame.Id = attributes.getValue("id");
            }
        else if(localName.equalsIgnoreCase("Status") == true) {
                Status = new FrameStatus();
                // Prefixing "0" makes a missing attribute parse as 0 and leaves digits intact:
                // id="3" gives "03", which is 3, while "-1" becomes "0-1" and throws
                // NumberFormatException, ending the parse in get.
                Status.Id = Integer.parseInt("0" + (attributes.getValue("id") != null ? attributes.getValue("id") : ""));
                Status.Sub = Integer.parseInt("0" + (attributes.getValue("sub") != null ? attributes.getValue("sub") : ""));
            }
        else if(localName.equalsIgnoreCase("key") == true) {
                // Each key is stored in document order as a one-element array holding its id; a
                // key with no id becomes 0.
                int[] s = { Integer.parseInt("0" + (attributes.getValue("id") != null ? attributes.getValue("id") : "")) };
                // Keys seen before any Status element are dropped.
                if(Status != null && Status.keys != null) {
                    Status.keys.add(s);
                }
            }

    }

    @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {

    // Sets the values after getting it from the XML tag
    currentElement = false;
    // Frees spare capacity once the list is complete.
    if (localName.equalsIgnoreCase("List"))
                List.Items.trimToSize();

    else if (localName.equalsIgnoreCase("Frame")) {
                // The frame's statuses are complete at its end tag; it is then appended in
                // document order, so find meets earlier frames first.
                frame.status.trimToSize();
                if(List != null && List.Items != null) {
                    List.Items.add(frame);
        }
    }
    else if(localName.equalsIgnoreCase("Status") == true) {
                // Appends the finished status to the current frame in document order, which
                // decides which of two equal id and sub pairs find returns.
                Status.keys.trimToSize();
                if(frame != null && frame.status != null)
                {
                    frame.status.add(Status);
                }
            }
    }

    @Override
        public void characters(char[] ch, int start, int length)
        throws SAXException {

    // Reading The Value From The XML File
    if(currentElement) {
                // Keeps only the first text chunk after a start tag, because the flag is cleared
                // at once.
                currentValue = new String(ch, start, length);
                currentElement = false;
			}
    }
    }

    private void get(String FrameXML) {

        XMLHandler myXMLHandler = new XMLHandler();

        try {
            // In either caught error case below, List keeps its earlier value.
            Xml.parse(FrameXML,myXMLHandler);
            List = myXMLHandler.List;
            Log.d("DriveLinQ", "Frames: " + (List != null ? List.Items.size() : 0));

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        }

    protected void save(String path, String sFrameData) {
        File dir = new File(path);
        // mkdir creates only the final folder level.
        dir.mkdir();
        File frameFile = new File(path, FRAMES_XML);
        try {
            // Writes only when the file is newly created, so an existing frames.xml is never
            // replaced by the default.
            if(frameFile.createNewFile()) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(frameFile));
                try {
                    writer.write(sFrameData);
                } finally {
                    writer.close();
                }
            }
        } catch (IOException e) {
            Log.i("Frames","Write IO Exception");
        }
    }

    protected void backup(String path, String sFrameData) {
        // Fixed mkc/config folder on external storage; mkdirs creates any missing parent folders.
        String savePath=Environment.getExternalStorageDirectory().getPath() + "/mkc/config";
        File backupdir = new File(savePath);
        try {
            backupdir.mkdirs();
            File backupFile = new File(savePath, FRAMES_XML);
            // The first backup is kept; once the file exists, later calls write nothing.
            if(backupFile.createNewFile()) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(backupFile));
                try {
                    writer.write(sFrameData);
                } finally {
                    writer.close();
                }
            }
        } catch (IOException e) {
            Log.i("DriveLinQ","Frames:Backup IO Exception");
        }
    }

    protected String load(String path) {
        File dir = new File(path);
        String result = null;
        dir.mkdir();
        // The file name is fixed, unlike the language-dependent caption file.
        File frameFile = new File(path, FRAMES_XML);
        StringBuilder text = new StringBuilder();
        try {
            // A missing file throws FileNotFoundException, giving a null result that makes callers
            // use Default.
            BufferedReader Buf  = new  BufferedReader (new FileReader(frameFile));
            String line1;
            while((line1 = Buf.readLine()) != null){
                // readLine drops line breaks, so a newline is put back after each line.
                text.append(line1).append('\n');
            }
            result = text.toString();
            Buf.close();
        } catch (FileNotFoundException e) {
            Log.i("DriveLinQ", "Frames:Read File Not Found Exception");
        } catch (IOException e) {
            Log.i("DriveLinQ","Frames:Read IO Exception");
        }
        return result;
    }


    protected String Default() {
        String d = null;

        try {
            // The packaged raw frames resource is the preferred default; any failure reading it
            // leaves d null and the built-in XML below is used.
            InputStream is = mParent.getResources().openRawResource(R.raw.frames);
			byte[] b = new byte[is.available()];
			is.read(b);
            is.close();
			d = new String(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
        if(d != null) return d;

        // Built-in fallback: one List with four frames (default, citystatus, about, job:new), each
        // holding statuses 0 to 7, with status 3 appearing twice, as sub 0 and sub 1.
        String s = "<List type=\"frames\" >";

        s += "<Frame id=\"default\" >";
        // Each status in this frame lists four keys, which the parser keeps in this order.
        s += "<Status id=\"0\" sub=\"0\" text=\"Disconnected\" >";
        s += "<key id=\"74\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"1\" sub=\"0\" text=\"Connected\" >";
        s += "<key id=\"74\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"2\" sub=\"0\" text=\"Idle\" >";
        s += "<key id=\"74\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"71\" />";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"0\" text=\"Logged In\" >";
        s += "<key id=\"63\" />";
        s += "<key id=\"64\" />";
        s += "<key id=\"1\" />";
        s += "<key id=\"72\" />";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"1\" text=\"Logged In\" >";
        s += "<key id=\"63\" />";
        s += "<key id=\"64\" />";
        s += "<key id=\"66\" />";
        s += "<key id=\"72\" />";
        s += "</Status>";

        s += "<Status id=\"4\" sub=\"0\" text=\"Booked In\" >";
        s += "<key id=\"63\" />";
        s += "<key id=\"64\" />";
        s += "<key id=\"65\" />";
        s += "<key id=\"72\" />";
        s += "</Status>";

        s += "<Status id=\"5\" sub=\"0\" text=\"Enroute\" >";
        s += "<key id=\"29\" />";
        s += "<key id=\"5\" />";
        s += "<key id=\"6\" />";
        s += "<key id=\"2\" />";
        s += "</Status>";

        s += "<Status id=\"6\" sub=\"0\" text=\"Hired\" >";
        s += "<key id=\"62\" />";
        s += "<key id=\"20\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"13\" />";
        s += "</Status>";

        s += "<Status id=\"7\" sub=\"0\" text=\"Payment\" >";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"73\" />";
        s += "</Status>";
        s += "</Frame>";

        s += "<Frame id=\"citystatus\" >";
        // A status with no key elements still parses into a status with an empty keys list, so
        // find returns it rather than null.
        s += "<Status id=\"0\" sub=\"0\" text=\"Disconnected\" >";
        s += "</Status>";

        s += "<Status id=\"1\" sub=\"0\" text=\"Connected\" >";
        s += "</Status>";

        s += "<Status id=\"2\" sub=\"0\" text=\"Idle\" >";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"0\" text=\"Logged In\" >";
        s += "<key id=\"63\" />";
        s += "<key id=\"64\" />";
        s += "<key id=\"1\" />";
        s += "<key id=\"12\" />";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"1\" text=\"Logged In\" >";
        s += "<key id=\"63\" />";
        s += "<key id=\"64\" />";
        s += "<key id=\"66\" />";
        s += "<key id=\"12\" />";
        s += "</Status>";

        s += "<Status id=\"4\" sub=\"0\" text=\"Booked In\" >";
        s += "<key id=\"63\" />";
        s += "<key id=\"64\" />";
        s += "<key id=\"65\" />";
        s += "<key id=\"12\" />";
        s += "</Status>";

        s += "<Status id=\"5\" sub=\"0\" text=\"Enroute\" >";
        s += "</Status>";

        s += "<Status id=\"6\" sub=\"0\" text=\"Hired\" >";
        s += "</Status>";

        s += "<Status id=\"7\" sub=\"0\" text=\"Payment\" >";
        s += "</Status>";
        s += "</Frame>";

        s += "<Frame id=\"about\" >";
        s += "<Status id=\"0\" sub=\"0\" text=\"Disconnected\" >";
        // Every status in this frame that has keys lists key 70 followed by three zeros.
        s += "<key id=\"70\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"1\" sub=\"0\" text=\"Connected\" >";
        s += "<key id=\"70\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"2\" sub=\"0\" text=\"Idle\" >";
        s += "<key id=\"70\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"0\" text=\"Logged In\" >";
        s += "<key id=\"70\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"1\" text=\"Logged In\" >";
        s += "<key id=\"70\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"4\" sub=\"0\" text=\"Booked In\" >";
        s += "<key id=\"70\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "</Status>";

        s += "<Status id=\"5\" sub=\"0\" text=\"Enroute\" >";
        s += "</Status>";

        s += "<Status id=\"6\" sub=\"0\" text=\"Hired\" >";
        s += "</Status>";

        s += "<Status id=\"7\" sub=\"0\" text=\"Payment\" >";
        s += "</Status>";
        s += "</Frame>";

        // The colon is part of the id; find matches by substring, so a query of job:new, job or
        // new finds this frame in the built-in list.
        s += "<Frame id=\"job:new\" >";
        s += "<Status id=\"0\" sub=\"0\" text=\"Disconnected\" >";
        s += "</Status>";

        s += "<Status id=\"1\" sub=\"0\" text=\"Connected\" >";
        s += "</Status>";

        s += "<Status id=\"2\" sub=\"0\" text=\"Idle\" >";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"0\" text=\"Logged In\" >";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"2\" />";
        s += "</Status>";

        s += "<Status id=\"3\" sub=\"1\" text=\"Logged In\" >";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"2\" />";
        s += "</Status>";

        s += "<Status id=\"4\" sub=\"0\" text=\"Booked In\" >";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"2\" />";
        s += "</Status>";

        // Enroute, Hired and Payment here carry the same keys as in the default frame.
        s += "<Status id=\"5\" sub=\"0\" text=\"Enroute\" >";
        s += "<key id=\"29\" />";
        s += "<key id=\"5\" />";
        s += "<key id=\"6\" />";
        s += "<key id=\"2\" />";
        s += "</Status>";

        s += "<Status id=\"6\" sub=\"0\" text=\"Hired\" >";
        s += "<key id=\"62\" />";
        s += "<key id=\"20\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"13\" />";
        s += "</Status>";

        s += "<Status id=\"7\" sub=\"0\" text=\"Payment\" >";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"0\" />";
        s += "<key id=\"73\" />";
        s += "</Status>";
        s += "</Frame>";

        s += "</List>";

        return s;
    }

    /**
     * Returns the stored FrameStatus object itself rather than a copy, or null when no frame or no
     * matching status is found.
     */
    public FrameStatus find(String matchFrame, int matchStatusID, int matchStatusSub)
    {
        Frame frame = null;
        FrameStatus status = null;

        if(List != null && List.Items != null) {
            for(int i = 0; i < List.Items.size(); i++) {
                frame = List.Items.get(i);
                // Matches when the frame id contains the query: in the built-in list, "status"
                // picks citystatus, and the first such frame in list order wins.
                if(frame.Id.contains(matchFrame))break;
                // Reset so that leaving the loop without a match leaves frame null.
                frame = null;
            }
            // Fall back to the default frame, except for frames that must not show default keys
            if(frame == null && matchFrame.contains("offer") != true
                    && matchFrame.contains("mail") != true
                    && matchFrame.contains("code") != true
                    && matchFrame.contains("job:list") != true
                    && matchFrame.contains("job:details") != true
                    && matchFrame.contains("jobdetails") != true
                    && matchFrame.contains("preassigned") != true
                    && matchFrame.contains("nexthours") != true
                    && matchFrame.contains("nextday") != true
                    && matchFrame.contains("receipt") != true)
            {
                // With the built-in list, "settings" matches no frame id and none of the excluded
                // words, so the frame whose id contains default is used; "mail" gets no fallback
                // and find returns null.
                for(int i = 0; i < List.Items.size(); i++) {
                    frame = List.Items.get(i);
                    if(frame.Id.contains("default"))break;
                    frame = null;
                }
            }
            if(frame != null) {
                for(int i = 0; i < frame.status.size(); i++) {
                    FrameStatus rec = frame.status.get(i);
                    // The first status with equal id and sub wins: with the built-in list,
                    // ("about", 3, 1) yields keys 70, 0, 0, 0, while ("about", 3, 2) finds nothing
                    // and returns null.
                    if(rec.Id == matchStatusID && rec.Sub == matchStatusSub) {
                        if(rec.keys != null) {
                            status = rec;
                        }
                        // The search stops at the first id and sub match even when its keys are
                        // null.
                        break;
                    }
                }
            }
        }
        return status;
    }

    public void reload(String path) {
        // Clearing first means a failed parse leaves an empty list rather than the old frames;
        // List itself stays null if it was null.
        if(List != null && List.Items.size() > 0) {
            List.Items.clear();
        }
        String Fxml = load(path);
        if(Fxml == null) {
            Fxml = Default();
            // The default is saved to the given folder; unlike the constructor, no backup copy is
            // made here.
            save(path, Fxml);
        }
        get(Fxml);
    }
}
