/*
 * Fetches an XML vehicle record over HTTP and reads the Vehicle and Description attributes from
 * it. The result goes to the parent's NewVehicleID. get blocks until the response arrives and
 * calls process only when the response is successful. process can also be called directly with XML
 * text already in hand, and it reports a malformed document as not allowed, with an error
 * description.
 */
package mkc.drivelinq.config;

import android.util.Log;
import android.util.Xml;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Vendor {
    private web mParent = null;
    protected String mUrl;
    protected String mResponse;

    public Vendor(web parent) {
        mParent = parent;
    }

    public void get(String url) {
        mUrl = url.replaceAll(" ", "%20");
        try {
            Log.d("Vendor", "get: " + url);
            // A new client is built for each call, and execute runs the request synchronously on
            // the calling thread.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .header("User-Agent", "Android DriveLinQ OTAU")
                    .url(url)
                    .get()
                    .build();

            // execute HTTP request
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // string() reads the body to its end and closes it, so only the failure branch
                // closes the body itself.
                mResponse = response.body().string();
                Log.d("Vendor", "Download finished: " + mResponse);
                process(mUrl, mResponse);
            }else{
                Log.d("Vendor", "Download failed: " + response.message());
                response.body().close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void process(String url, String xml) {
        VehXMLHandler handler = new VehXMLHandler();
        try {
            Xml.parse(xml, handler);
            // The handler's fields start empty, so values for elements missing from the document
            // arrive as empty strings, while attributes missing from a Vehicle element that is
            // present arrive as null.
            mParent.NewVehicleID(handler.allowed, handler.vehid, handler.phone, handler.fleet, handler.tag, handler.desc);
        } catch (SAXException e) {
            mParent.NewVehicleID("false", "", "", "", "","Error in processing Request!");
            e.printStackTrace();
        }

    }

    /**
     * Reads attributes only. If several Vehicle or Description elements appear, the last one sets
     * the values.
     */
    protected class VehXMLHandler extends DefaultHandler {
        Boolean currentElement = false;
        String currentValue = null;
        public String allowed = "";
        public String vehid = "";
        public String phone = "";
        public String fleet = "";
        public String tag = "";
        public String desc = "";

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentElement = true;
            if (localName.equalsIgnoreCase("Vehicle"))
            {
                allowed = attributes.getValue("allowed");
                vehid = attributes.getValue("id");
                try {
                   phone = attributes.getValue("phone");
                   fleet = attributes.getValue("fleet");
                   tag = attributes.getValue("tag");
                }
                catch (Exception e) {
                    Log.e("Vendor", "XML Parsing error:" + e.getMessage());
                }
            }
            else if (localName.equalsIgnoreCase("Description")) {
                desc = attributes.getValue("text");
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentElement = false;
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (currentElement) {
                // Keeps only the first chunk of text after a start tag and ignores the chunks that
                // follow.
                currentValue = new String(ch, start, length);
                currentElement = false;
            }
        }
    }
}
