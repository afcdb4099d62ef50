/*
 * Loads point-of-sale settings from an XML file in the parent's local config directory. If that
 * file is absent, it uses the raw resource bundled with the app and writes it out, so later loads
 * find a file. Construction calls reload, which loads or creates the file, copies it to external
 * storage, then hands the text to get. There a SAX handler fills the public fields, the fee,
 * charge and rate lists and the private BIN table. The lookup methods read only what the last
 * parse left: charges by list position, the first unexpired fee, and the longest matching BIN
 * prefix.
 */
package mkc.drivelinq.config;

import android.annotation.SuppressLint;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mkc.drivelinq.R;
import mkc.drivelinq.cmt.CmtConfig;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class POSConfig {
    /**
     * File names inside the config directory; the one-argument constructor uses the first, while
     * the other constructor takes any name, such as the second.
     */
    public static final String POS_XML_FILE_1 = "posconfig.xml";
    public static final String POS_XML_FILE_2 = "posconfig2.xml";

    public static final String COMM_USB = "USB";
    public static final String COMM_BT = "Bluetooth";

    private web mParent;

    /**
     * Parsed from the POS element's id attribute; while it equals 4, a Config element fills
     * cmtConfig instead of the account fields below.
     */
    public int POSid = 0;
    public String POSDescription = "";

    /**
     * Config attributes are assigned as they come, so once a Config element is parsed, any
     * attribute it lacks becomes null and replaces the default shown here.
     */
    public String AccountID = "";
    public String ProfileID = "";
    public String DeviceID = "";
    public String user = "demo";
    public String pwd = "user";
    public String host = "";
    public String port = "";
    /**
     * MaxAAOutstanding is a whole number; the two limits after it are stored scaled by 100, so an
     * attribute of 12.5 becomes 1250.
     */
    public int MaxAAOutstanding = 0;
    public int MaxAAFloorLimit = 0;
    public int MaxNoSignature = 0;
    /**
     * These defaults hold only until a Timeouts element is parsed; after that, a missing attribute
     * yields 0 rather than the default.
     */
    public int GlobalTimeOut = 600;
    public int AttemptTimeOut = 600;
    public int SignTimeOut = 15;

    public CmtConfig cmtConfig = new CmtConfig();

    public String xmlFile = POS_XML_FILE_1;

    /**
     * Each list stays null until its first element is parsed, so readers must check for null; get
     * resets all four before every parse.
     */
    public ArrayList<Fee> Fees = null;
    public ArrayList<Charge> Charges = null;
    public ArrayList<Rate> Rates = null;
    private ArrayList<BINRange> hBINRange = null;

    //CCAL Settings
    public String CommType = COMM_BT; //Bluetooth
    /**
     * Reinstated when a Miura or EMV element has no APPID attribute.
     */
    public String APPID = "CMTCAN";
    public String TID = "";
    public String TK = "";
    public boolean isLive = false;
    public String Currency = "";

    //SN and Prefix for CCAL
    public String SN = "";
    public String Prefix = "";

    /**
     * Parses at once, so the parent must already provide ConfigLocal and its resources.
     */
    public POSConfig(web parent) {
        mParent = parent;
        reload();
    }

    public POSConfig(web parent, String aXmlFile) {
        // Set before reload so the chosen name is the one loaded, saved and backed up.
        xmlFile = aXmlFile;
        mParent = parent;
        reload();
    }

    /**
     * Resets the lists, then parses the text into the fields. On malformed text it recurses with
     * the bundled default; the inequality check stops the recursion when the default itself is the
     * text that failed.
     */
    private void get(String xml) {
        XMLHandler handler = new XMLHandler();
        Fees = null; Charges = null; Rates = null; hBINRange = null;
        try {
            // On a SAXException, the raw default is parsed instead; fields it does not set keep
            // the values parsed before the error.
            Xml.parse(xml, handler);
        } catch (SAXException e) {
            e.printStackTrace();
            String def = Default();
            if (def != null && !def.equals(xml)) get(def);
        }
    }

    /**
     * Writes the text only if the file is new: createNewFile returns false for an existing file,
     * so a config already on disk is left as it is. IO errors are logged and not passed on.
     */
    protected void save(String path, String xml){
        File direct = new File(path);
        direct.mkdir();
        File f = new File(path, xmlFile);
        try {
            boolean success = f.createNewFile();
            if (success) {
                // File did not exist and was created
                BufferedWriter out = new BufferedWriter(new FileWriter(f));
                try {
                    out.write(xml);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
           Log.i("POS Config", "Write IO Exception");
        }
    }
    /**
     * Copies the text to a config folder on external storage under the same file name as the local
     * copy.
     */
    protected void backup(String path, String xml){
        String LocalExternalDir = Environment.getExternalStorageDirectory().getPath()+"/mkc/config";

        File direct = new File(LocalExternalDir);
        try {
            direct.mkdirs();
            File f = new File(LocalExternalDir, xmlFile);
            // createNewFile returns true only when the file did not exist, so the write below
            // happens once per file and an existing backup keeps its contents.
            boolean success = f.createNewFile();
            if (success) {
                // File did not exist and was created
                BufferedWriter out = new BufferedWriter(new FileWriter(f));
                try {
                    out.write(xml);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.i("POS Config", "Backup IO Exception");
        }
    }
    /**
     * Returns the file's text with every line ended by a newline. It returns null when the file is
     * missing or a read fails, and that null is what makes reload fall back to the default.
     */
    protected String load(String path){
        File direct = new File(path);
        direct.mkdir();
        File f = new File(path, xmlFile);
        if(f.exists() == false) return null;
        StringBuilder text = new StringBuilder();
        String xml = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so each line is followed by a newline when joined.
                text.append(line).append('\n');
            }
            // Assigned only after the whole file is read, so a read error part-way through still
            // returns null.
            xml = text.toString();
            br.close();
        }
        catch (FileNotFoundException e) {
            Log.e("POS Config", xmlFile + " Read File Not Found Exception");

        }
        catch (IOException e) {
            Log.e("POS Config", xmlFile+" Read IO Exception");
        }
        return xml;
    }

    /**
     * Reads the bundled raw resource into a buffer sized by available() and decodes it with the
     * platform's default charset; any failure is printed and yields null.
     */
    protected String Default()
    {
        String xml = null;
        try {
            InputStream is;
            is = mParent.getResources().openRawResource(R.raw.posconfig);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            xml = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }
    /**
     * Same load-or-create sequence as reload() but for a directory the caller chooses, and without
     * the external backup.
     */
    public void reload(String path){
        String xml = load(path);
        if(xml == null){    // if null, load raw default file and save it to local
            xml = Default();
            save(path, xml);
        }
        get(xml);
    }

    /**
     * The text parsed is the same text passed to backup, whether it came from the local file or
     * from the bundled default.
     */
    public void reload(){
        String xml = load(mParent.ConfigLocal);
        if(xml == null){    // if null, load raw default file and save it to local
            xml = Default();
            save(mParent.ConfigLocal, xml);
        }
        backup(mParent.ConfigLocal, xml); //backup will always be updated
        get(xml);
    }

    /**
     * Indexes Charges by list position, not by each charge's HostID field. HostID 2 returns the
     * third Item parsed inside a Charges section, so the result depends on document order.
     */
    public Charge findCharge(int HostID){
        if(Charges == null) return null;
        if(HostID < Charges.size()) return Charges.get(HostID);
        return null;
    }

    /**
     * Returns the first fee in document order whose expiry lies ahead of now. A fee whose expiry
     * was absent or unparsable keeps Expiry 0 and is never returned.
     */
    public Fee getFee() {
        Long now = System.currentTimeMillis();
        if(Fees != null) {
            for(int i=0; i<Fees.size(); i++) {
                Fee fee = Fees.get(i);
                Log.d("Fee", "Expiry:" + fee.Expiry  + " Now:" + now);
                if(fee.Expiry > now) return fee;
            }
        }
        return null;
    }


    /**
     * Uses only the first parsed fee, whatever its expiry, and needs Fees to be non-null and
     * non-empty. Below FeeMinimum it returns Fee1 and below FeeMedium it returns Fee2. Otherwise,
     * with FeePercent 2.5 and Amount 4000, 10000.0 is cast to 10000 and divided by 100 to give
     * 100; 3999 gives 9997 / 100 = 99, since both steps truncate.
     */
    public int CalcFee(int Amount)
    {
        Fee fee = Fees.get(0);
        if(Amount < fee.FeeMinimum) return AmountData.CurrencyToInt(fee.Fee1);
        if(Amount < fee.FeeMedium) return AmountData.CurrencyToInt(fee.Fee2);
        return (int)(Amount * fee.FeePercent) / 100;    // min/medium fee is a fixed amount, otherwise a percentage of the amount
    }

    /**
     * Chooses the longest BIN prefix that the card number starts with and returns its Block flag;
     * on equal lengths the earlier entry is kept. With entries 4 and 45, the number 4567 matches
     * both, and 45 wins. No table, or a null or empty number, means not blocked. A table with no
     * match means blocked.
     */
    public boolean BINRangeBlocked(String BIN)
    {
        if(hBINRange == null || BIN == null || BIN.length() <=0) return false;
        BINRange binReturn = null;
        for(int i=0; i<hBINRange.size(); i++)
        {
            BINRange bin = hBINRange.get(i);
            if(bin!=null && BIN.startsWith(bin.BIN))
            {
                if (binReturn == null || binReturn.BIN.length() < bin.BIN.length()) binReturn = bin; // Get the most specific bin
            }
        }
        if(binReturn != null) return binReturn.Block;
        return true;
    }

    /**
     * Same longest-prefix choice as BINRangeBlocked, returning the entry's Direction index; no
     * table, empty input and no match all give 0.
     */
    public int BINRangeDirection(String BIN)
    {
        if(hBINRange == null || BIN == null || BIN.length() <=0) return 0;
        BINRange binReturn = null;
        for(int i=0; i<hBINRange.size(); i++)
        {
            BINRange bin = hBINRange.get(i);
            if(bin!=null && BIN.startsWith(bin.BIN))
            {
                if (binReturn == null || binReturn.BIN.length() < bin.BIN.length()) binReturn = bin; // Get the most specific bin
            }
        }
        if(binReturn != null) return binReturn.Direction;
        return 0;
    }

    /**
     * SAX callback that writes straight into the enclosing POSConfig as each start tag arrives,
     * reading attributes only and never element text. inCharges and inRates decide which list an
     * Item joins.
     */
    protected class XMLHandler extends DefaultHandler {
        protected XMLHandler() {
            currentValue = null;
            inCharges = false;
            inRates = false;
        }

        Boolean currentElement = false;
        String currentValue = null;
        Boolean inCharges = false;
        Boolean inRates = false;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            currentElement = true;
            if (localName.equalsIgnoreCase("POS")) {
                // Prefixing "0" makes a missing attribute parse as 0 and leaves a number
                // unchanged: "4" becomes "04", which is 4.
                POSid = Integer.parseInt("0" + ((attributes.getValue("id") == null) ? "" : attributes.getValue("id")));
                POSDescription = attributes.getValue("text");
            }
            else if (localName.equalsIgnoreCase("Config") && POSid == 4) //CMT Config
            {
                // Reached only when a POS element earlier in the document set POSid to 4. A
                // non-empty merchant token turns the fleet payment flag off; otherwise it stays
                // on.
                cmtConfig.mCmtMerchantToken = attributes.getValue("cmtMerchantToken");
                cmtConfig.bCmtFleetPaymentAPI = true;
                if(cmtConfig.mCmtMerchantToken != null && cmtConfig.mCmtMerchantToken.length() > 0) cmtConfig.bCmtFleetPaymentAPI = false;
                cmtConfig.mCmtFleetToken = attributes.getValue("cmtFleetToken");
                cmtConfig.mCmtConsumerKey = attributes.getValue("user");
                cmtConfig.mCmtConsumerSecretKey = attributes.getValue("pwd");
                cmtConfig.mCmtSandboxBaseUrl = attributes.getValue("cmtSandboxBaseUrl");
                cmtConfig.mCmtUrlScheme = attributes.getValue("cmtUrlScheme");
                cmtConfig.mCmtBaseUrl = attributes.getValue("cmtBaseUrl");
                cmtConfig.mCmtVersion = attributes.getValue("cmtVersion");
                String isSandbox = attributes.getValue("cmtIsSandbox");
                // Sandbox stays on unless the attribute reads false in any letter case.
                cmtConfig.mCmtIsSandbox = true;
                if(isSandbox != null && isSandbox.toLowerCase(Locale.US).equals("false")) cmtConfig.mCmtIsSandbox = false;
            }
            else if (localName.equalsIgnoreCase("Config")) {
                AccountID = attributes.getValue("account");
                ProfileID = attributes.getValue("profile");
                user = attributes.getValue("user");
                pwd = attributes.getValue("pwd");
                host = attributes.getValue("host");
                port = attributes.getValue("port");
            }
            else if (localName.equalsIgnoreCase("Fee"))
            {
                try {
                    // The lists are created only when null. get clears them before each parse, so
                    // a reload does not keep the entries already held.
                    if (Fees == null)
                    {
                        Fees = new ArrayList<Fee>();
                    }
                    Fee fee = new Fee();
                    fee.Fee1 = attributes.getValue("value");
                    // The valueMinimum read below replaces the Fee1 set from value just above.
                    fee.FeeMinimum = Integer.parseInt("0" + ((attributes.getValue("min") == null) ? "" : attributes.getValue("min")));
                    fee.Fee1 = attributes.getValue("valueMinimum");
                    fee.Fee2 = attributes.getValue("valueMedium");
                    fee.FeeMedium = Integer.parseInt("0" + ((attributes.getValue("medium") == null) ? "" : attributes.getValue("medium")));
                    // The percent may be fractional: "2.5" becomes "02.5", which is 2.5.
                    fee.FeePercent = Double.parseDouble("0" + ((attributes.getValue("percent") == null) ? "" : attributes.getValue("percent")));
                    fee.Expiry = 0;
                    if(attributes.getValue("expiry") != null) {
                        try {
                            // Parsed in the device's default time zone. A parse failure is only
                            // printed and leaves Expiry at 0, which getFee treats as already
                            // expired.
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Date expiry = df.parse((attributes.getValue("expiry")));
                            fee.Expiry = expiry.getTime();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The add sits inside the try, so a bad number above drops the whole fee
                    // instead of adding a partial one.
                    Fees.add(fee);
                } catch (Exception e) {
                    Log.e("DriveLinQ", "POSConfig: error:" + e.getMessage());
                }
            }
            else if (localName.equalsIgnoreCase("Timeouts"))
            {
                try {
                    // A bad value stops the rest of this block: timeouts set before it keep their
                    // new values, and later ones keep their old values.
                    GlobalTimeOut = Integer.parseInt("0" + ((attributes.getValue("Global") == null) ? "" : attributes.getValue("Global")));
                    AttemptTimeOut = Integer.parseInt("0" + ((attributes.getValue("Attempt") == null) ? "" : attributes.getValue("Attempt")));
                    SignTimeOut = Integer.parseInt("0" + ((attributes.getValue("Signature") == null) ? "" : attributes.getValue("Signature")));

                } catch (Exception e) {
                    Log.e("DriveLinQ", "POSConfig: error:" + e.getMessage());
                }
            }
            else if (localName.equalsIgnoreCase("Charges"))
            {
                // Entering one section leaves the other, so an Item belongs to whichever section
                // started last.
                inCharges = true;
                inRates = false;
            }
            else if (localName.equalsIgnoreCase("Rates"))
            {
                inRates = true;
                inCharges = false;
            }
            else if (localName.equalsIgnoreCase("Item"))
            {
                try {
                    // An Item is ignored when neither section flag is set.
                    if (inCharges)
                    {
                        if (Charges == null) Charges = new ArrayList<Charge>();
                        Charge charge = new Charge();

                        // HostID is stored here, but findCharge looks charges up by list position.
                        charge.ID = Integer.parseInt("0" + ((attributes.getValue("id") == null) ? "" : attributes.getValue("id")));
                        charge.HostID = Integer.parseInt("0" + ((attributes.getValue("HostId") == null) ? "" : attributes.getValue("HostId")));
                        charge.Type = Integer.parseInt("0" + ((attributes.getValue("Type") == null) ? "" : attributes.getValue("Type")));
                        charge.Value = Integer.parseInt("0" + ((attributes.getValue("Value") == null) ? "" : attributes.getValue("Value")));
                        charge.TaxPercent = Integer.parseInt("0" + ((attributes.getValue("TaxPercent") == null) ? "" : attributes.getValue("TaxPercent")));
                        charge.Name = attributes.getValue("Name");
                        Charges.add(charge);
                    }
                    else if (inRates)
                    {
                        if (Rates == null) Rates = new ArrayList<Rate>();
                        Rate rate = new Rate();

                        rate.ID = Integer.parseInt("0" + ((attributes.getValue("id") == null) ? "" : attributes.getValue("id")));
                        rate.InitValue = Integer.parseInt("0" + ((attributes.getValue("InitValue") == null) ? "" : attributes.getValue("InitValue")));
                        rate.InitDist = Integer.parseInt("0" + ((attributes.getValue("InitDist") == null) ? "" : attributes.getValue("InitDist")));
                        rate.InitTime = Integer.parseInt("0" + ((attributes.getValue("InitTime") == null) ? "" : attributes.getValue("InitTime")));
                        rate.Increment = Integer.parseInt("0" + ((attributes.getValue("Increment") == null) ? "" : attributes.getValue("Increment")));
                        rate.Dist = Integer.parseInt("0" + ((attributes.getValue("Dist") == null) ? "" : attributes.getValue("Dist")));
                        rate.Time = Integer.parseInt("0" + ((attributes.getValue("Time") == null) ? "" : attributes.getValue("Time")));
                        rate.Name = attributes.getValue("Name");

                        Rates.add(rate);
                    }
                } catch (Exception e) {
                    Log.e("DriveLinQ", "POSConfig: error:" + e.getMessage());
                }
            }
            else if (localName.equalsIgnoreCase("Miura") || localName.equalsIgnoreCase("EMV")) {
                /* Get Device Config */
                try {
                    // Either a Miura or an EMV element lands here, and a later one overwrites an
                    // earlier one. Missing attributes leave null, including CommType, which
                    // replaces the Bluetooth default.
                    CommType = attributes.getValue("CommType");
                    TID = attributes.getValue("TID");
                    TK = attributes.getValue("TK");
                    Currency = attributes.getValue("Currency");
                    String temp = attributes.getValue("isLive");
                    if (temp == null) temp = "false";
                    // Only the text true, in any case, turns live mode on; a missing attribute or
                    // any other text turns it off.
                    if (temp.equalsIgnoreCase("true")) isLive = true;
                    else isLive = false;
                } catch (Exception e) {Log.e("DriveLinQ", "POSConfig: error:" + e.getMessage());}
                // Kept in its own try so that APPID still gets its fallback even when the block
                // above failed.
                try {
                    APPID = attributes.getValue("APPID");
                    if (APPID == null) APPID = "CMTCAN";
                }
                catch (Exception e) {
                    APPID = "CMTCAN";
                    Log.e("DriveLinQ", "POSConfig: error:" + e.getMessage());
                }
                Log.i("DriveLinQ", "CCAL: " + CommType + " " + isLive + " " + APPID + " " + TID + " " + Currency);
            }
            else if (localName.equalsIgnoreCase("Auto-Approve"))
            {
                try {
                    // When an attribute is missing, the ternary yields the int 0 and the text
                    // parsed is "00". For MaxFloorLimit 12.50 the text "012.50" gives 12.5, and
                    // times 100 that rounds to 1250.
                    MaxAAOutstanding = Integer.parseInt("0" + ((attributes.getValue("MaxOutstanding") == null) ? 0 : attributes.getValue("MaxOutstanding")));
                    MaxAAFloorLimit = (int)Math.round(Double.parseDouble("0" + ((attributes.getValue("MaxFloorLimit") == null) ? 0 : attributes.getValue("MaxFloorLimit"))) * 100.0);
                    MaxNoSignature = (int)Math.round(Double.parseDouble("0" + ((attributes.getValue("MaxNoSignature") == null) ? 0 : attributes.getValue("MaxNoSignature"))) * 100.0);
                } catch (Exception e) {
                    Log.e("DriveLinQ", "POSConfig: error:" + e.getMessage());
                }
            }
            else if (localName.equalsIgnoreCase("BINRange"))
            {
                try {
                    if (hBINRange == null) hBINRange = new ArrayList<>();
                } catch (Exception e) {
                    Log.e("DriveLinQ", "POSConfig: BINRange error:" + e.getMessage());
                }
            }
            else if (localName.equalsIgnoreCase("BIN"))
            {
                try {
                    // BINRange must come before its BIN children; a BIN met while the table is
                    // still null is dropped.
                    if(hBINRange != null)
                    {
                        BINRange bin = new BINRange();

                        bin.BIN = attributes.getValue("id");
                        String temp = attributes.getValue("block");
                        if (temp != null)
                            bin.Block = temp.toLowerCase().equals("true") ? true : false;
                        bin.CardType = attributes.getValue("type");
                        temp = attributes.getValue("direction");
                        if (temp != null)
                        {
                            // Direction becomes the index of the first of the five DirectionName
                            // entries that match the text, ignoring case; with no match it keeps
                            // its initial value.
                            for (int i = 0; i < 5; i++) {
                                if (temp.toLowerCase().equals(BINRange.DirectionName[i].toLowerCase())) {
                                    bin.Direction = i;
                                    break;
                                }
                            }
                        }
                        hBINRange.add(bin);
                    }
                } catch (Exception e) {
                    Log.e("DriveLinQ", "POSConfig: BIN error:" + e.getMessage());
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentElement = false;

            // Only the Charges flag is cleared on an end tag.
            if (localName.equalsIgnoreCase("Charges")) inCharges = false;

        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (currentElement) {
                // Only the first chunk of text after a start tag is kept; clearing currentElement
                // makes later chunks be skipped.
                currentValue = new String(ch, start, length);
                currentElement = false;
            }
        }
    }
}
