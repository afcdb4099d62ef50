package mkc.drivelinq;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.lorrerex.reader;
import mkc.drivelinq.cmi.Ingenico;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.config.keys.Key;
import mkc.drivelinq.config.keys.Keys;
import mkc.drivelinq.fares.JobState;

public class JavaScriptInterface {

    private String mWaitingPage;
    /**
     * Timestamps for the one-second guards in showFormById and sendForm. Each method has its own,
     * so one never blocks the other. Values come from uptimeMillis, so wall-clock changes do not
     * affect them.
     */
    private long lastFormCall = 0L;
    private long lastFormSent = 0L;
    /**
     * getPinPadDirect overwrites this with the name or info of whichever terminal it shows. It
     * keeps its old value when no terminal is shown.
     */
    private String pinpad = "pinpad";
    private web mParent;

    /**
     * Escapes form titles before they go into markup and alt attributes. A null title stays null
     * and prints as "null" when concatenated.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Returns "" unless the feature flag is set and a reader object exists, so callers can append
     * the result without checking. ReaderType is used directly as an index into ReaderNames, so it
     * must lie inside that array.
     */
    private String getReader() {
        String tmp = "";
        if (mParent.set.isEnabled6(262144L)) {
            if (mParent.p != null && mParent.p.Reader != null) {
                tmp = "<table width='100%'><tr><td valign='top' >";
                tmp += mdesign(mParent.sym.find(23, "&#xF19D"));
                tmp += "</td><td valign='top' align='right' width='30%'>";
                tmp += mParent.string(R.string.SWIPE);
                tmp += "</td>";
                if (mParent.p.Reader.ReaderType != 0) {
                    tmp += "<td width='60%'><font color='" + mParent.p.Reader.CommState + "'>" + reader.ReaderNames[mParent.p.Reader.ReaderType] + "<br />";
                    if (mParent.p.Reader.version().length() > 0)
                        tmp += mParent.p.Reader.version() + "<br />";
                    // Device and port details are shown only when Validated() is true. A port id
                    // of 0 or less is left off, e.g. "COM:3" versus "COM".
                    if (mParent.Validated()) {
                        if (mParent.p.Reader.ReaderDevice.length() > 0)
                            tmp += mParent.p.Reader.ReaderDevice;
                        tmp += "<br />" + mParent.p.Reader.ReaderPort;
                        if (mParent.p.Reader.ReaderPortId > 0)
                            tmp += ":" + mParent.p.Reader.ReaderPortId;
                    }
                    tmp += "</font></td>";
                } else tmp += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
                tmp += "</tr></table>";
                // Wraps the block so that tapping it runs Config('cardreader').
                tmp = "" + addConfigItem(tmp, "Config('cardreader');", "#");
            }
        }
        return tmp;
    }

    /**
     * The POSid value chooses one of three layouts. A null pay object or any other POSid gives "".
     * All three layouts open Config('payment:direct').
     */
    private String getPinPadDirect() {
        String tmp = "";
        if (mParent.pay != null && mParent.pay.config.POSid == 5) {
            tmp = "<table width='100%'><tr><td valign='top' >";
            tmp += symbol(mParent.sym.find(3, "R"));
            tmp += "</td><td valign='top' align='right' width='30%'>";
            tmp += mParent.string(R.string.POS);
            tmp += "</td>";
            if (mParent.ccall != null) {
                if (mParent.ccall.pinpadName != null) {
                    pinpad = mParent.ccall.pinpadName;
                    // Text colour follows status: 1 is #88ff88, 0 is #888888, anything else is
                    // #ffff88. Without a pinpad name the configured description is shown in
                    // #ff8888. Without a ccall object it is shown in #ffff88.
                    if (mParent.ccall.status == 1)
                        tmp += "<td width='60%'><font color='#88ff88'>";
                    else if (mParent.ccall.status == 0)
                        tmp += "<td width='60%'><font color='#888888'>";
                    else tmp += "<td width='60%'><font color='#ffff88'>";
                    tmp += mParent.ccall.pinpadName;
                    tmp += "</font></td>";
                } else {
                    tmp += "<td width='60%'><font color='#ff8888'>";
                    tmp += mParent.pay.config.POSDescription;
                    tmp += "</font></td>";
                }
            } else {
                tmp += "<td><font color='#ffff88'>";
                tmp += mParent.pay.config.POSDescription;
                tmp += "</font></td>";
            }
            tmp += "</tr></table>";
            tmp = "" + addConfigItem(tmp, "Config('payment:direct');", "#");
        } else if (mParent.pay != null && mParent.pay.config.POSid == 6) {
            tmp = "<table width='100%'><tr><td valign='top' >";
            tmp += symbol(mParent.sym.find(3, "R"));
            tmp += "</td><td valign='top' align='right' width='30%'>";
            tmp += mParent.string(R.string.POS);
            tmp += "</td>";
            if (mParent.wnetpay != null) {
                if (mParent.wnetpay.getDeviceInfo() != null) {
                    pinpad = mParent.wnetpay.getDeviceInfo();
                    if (mParent.wnetpay.status == 1)
                        tmp += "<td width='60%'><font color='#88ff88'>";
                    else if (mParent.wnetpay.status == 0)
                        tmp += "<td width='60%'><font color='#888888'>";
                    else tmp += "<td width='60%'><font color='#ffff88'>";
                    // CRLF pairs become line breaks so multi-line device info shows on separate
                    // lines.
                    tmp += mParent.wnetpay.getDeviceInfo().replace("\r\n", "<br />");
                    tmp += "</font></td>";
                } else {
                    tmp += "<td width='60%'><font color='#ff8888'>";
                    tmp += mParent.pay.config.POSDescription;
                    tmp += "</font></td>";
                }
            } else {
                tmp += "<td><font color='#ffff88'>";
                tmp += mParent.pay.config.POSDescription;
                tmp += "</font></td>";
            }
            tmp += "</tr></table>";
            tmp = "" + addConfigItem(tmp, "Config('payment:direct');", "#");
        } else if (mParent.pay != null && mParent.pay.config.POSid == 4) {
            tmp = "<table width='100%'><tr><td valign='top' >";
            tmp += symbol(mParent.sym.find(3, "R"));
            tmp += "</td><td valign='top' align='right' width='30%'>";
            tmp += mParent.string(R.string.POS);
            tmp += "</td>";
            // For POSid 4, having no USB manager or an empty serial number gives "". The other two
            // layouts would still show the description.
            if (mParent.usbMan != null && Ingenico.SN.length() > 0) {
                pinpad = Ingenico.getDeviceInfo();
                tmp += "<td width='60%'><font color='" + Ingenico.status + "'>";
                tmp += Ingenico.getDeviceInfo().replace("\r\n", "<br />");
                tmp += "</font></td>";
                tmp += "</tr></table>";
                tmp = "" + addConfigItem(tmp, "Config('payment:direct');", "#");
            } else tmp = "";
        }
        return tmp;
    }

    /**
     * Show peripheral.
     *
     * @param where Peripheral to show
     */
    @JavascriptInterface
    public void showPeripheral(String where) {
        mParent.showPeripheral(where);
    }

    /**
     * JavaScript Key
     *
     * @param key   Key Number
     * @param mouse Mouse Down
     * @return HTML list item
     */
    public String addKey(int key, boolean mouse) {
        String tmp = "";
        if (mParent.keys != null && Keys.List.Items.size() > key) {
            String classes = "";
            if (mParent.getBatteryLevelTooLow())
                classes += " class='red' ";
            Key tmpKey = Keys.List.Items.get(key);
            // Actions are matched with contains, so any action containing "print" is affected.
            // This case keeps an empty placeholder item so the other keys do not shift. The void,
            // bt:reset and flat cases below drop the key entirely.
            if (tmpKey.Action.contains("print") && (mParent.p == null || mParent.p.printWidth() == 0))
                return "<li " + classes + " ><div></div></li>";
            if (tmpKey.Action.contains("void") && (mParent.p == null || mParent.st.transactions.get().TransType == 3 || mParent.st.transactions.get().POSResp != 1))
                return "";
            // && binds tighter than ||. The key is hidden when p is null, or when taxilinq exists
            // and its state for (4, 0) does not contain #ff8888.
            if (tmpKey.Action.contains("bt:reset") && (mParent.p == null || mParent.p.taxilinq != null && !mParent.p.taxilinq.getCommState(4, 0).contains("#ff8888")))
                return "";
            if (tmpKey.Action.contains("flat") && (!mParent.st.fares.onJob() || mParent.st.fares.currJob.Job == null || mParent.st.fares.currJob.Job.iTagFareAmount == 0))
                return "";
            // An Id of 0 or less gives an empty slot. Otherwise the icon name comes from the Id,
            // e.g. Id 7 gives ../Images/key7.png.
            if (tmpKey.Id > 0) {
                if (mouse)
                    tmp += "<li " + classes + " onmousedown=\"" + tmpKey.Action + "\" id=\"" + tmpKey.Id + "\">";
                else
                    tmp += "<li " + classes + " onclick=\"" + tmpKey.Action + "\" id=\"" + tmpKey.Id + "\">";
                tmp += "<div>";
                tmp += "<span><img src=\"../Images/key" + tmpKey.Id + ".png\"" + " /></span>";
                tmp += tmpKey.Text.length() > 0 ? tmpKey.Text : "&nbsp;";
                tmp += "</div>";
                tmp += "</li>";
            } else
                tmp = "<li " + classes + " ><div></div></li>";
        }
        return tmp;
    }

    /**
     * JavaScript Key
     *
     * @param key Key Number
     * @return HTML list item
     */
    public String addKey(int key) {
        String tmp;
        String classes = "";
        if (mParent.getBatteryLevelTooLow())
            classes += " class='red' ";
        if (mParent.keys != null && Keys.List.Items.size() > key) {
            Key tmpKey = Keys.List.Items.get(key);
            if (tmpKey.Action.contains("print") && (mParent.p == null || mParent.p.printWidth() == 0))
                return "<li " + classes + " ><div></div></li>";
            else if (tmpKey.Action.contains("payment:pos") && (mParent.st.fares.onJob() && mParent.st.fares.currJob.Job.AmountType == 49))
                return "<li " + classes + " ><div></div></li>";
            else if ((tmpKey.Action.contains("void") || tmpKey.Action.equals("payment")) && (mParent.p == null || mParent.st.transactions.get().TransType == 3 || mParent.st.transactions.get().POSResp != 1))
                return "<li " + classes + " ><div></div></li>";
            else if (tmpKey.Action.contains("bt:reset") && (mParent.p == null || mParent.p.taxilinq != null && !mParent.p.taxilinq.getCommState(4, 0).contains("#ff8888")))
                return "<li " + classes + " ><div></div></li>";
            else if (tmpKey.Action.contains("flat") && (!mParent.st.fares.onJob() || mParent.st.fares.currJob.Job == null || mParent.st.fares.currJob.Job.iTagFareAmount == 0))
                return "";
            else {
                if (tmpKey.Id > 0) {
                    tmp = "<li " + classes + " onclick=\"" + tmpKey.Action + "\" id=\"" + tmpKey.Id + "\">";
                    tmp += "<div>";
                    tmp += "<span><img src=\"../Images/key" + tmpKey.Id + ".png\"" + " /></span>";
                    tmp += tmpKey.Text.length() > 0 ? tmpKey.Text : "&nbsp;";
                    tmp += "</div>";
                    tmp += "</li>";
                } else tmp = "<li " + classes + " ><div></div></li>";
            }
        } else return "";
        return tmp;
    }

    @JavascriptInterface
    public void saveSignature(String signature) {
        Log.d("DriveLinQ", "Signature:" + signature);
    }

    /**
     * Page to load after waiting.
     *
     * @return URL of the page
     */
    @JavascriptInterface
    public String getPageToLoad() {
        return mWaitingPage;
    }

    /**
     * Switch to the home page if nothing is awaited.
     *
     * @param page Page number
     * @param name Page name
     * @return Always 0
     */
    @JavascriptInterface
    public int checkTimeOut(int page, String name) {
        // A waiting value of 0 means nothing is pending, so the page is replaced by home.
        if (mParent.st.now.waiting == 0) {
            mParent.Rec.log("DriveLinQ", "PAGE[" + page + "]:" + name + " Nothing to wait. Switch to Home Page");
            mParent.showHome();
        }
        return 0;
    }

    @JavascriptInterface
    public void timedOut(String tmp) {
        // Waiting states 1 and 5 go home at once; all others go through postShowHome. In both
        // cases the waiting state is cleared afterwards.
        if (mParent.st.now.waiting != 1 && mParent.st.now.waiting != 5)
            mParent.postShowHome();
        else mParent.showHome();
        mParent.st.now.waiting = 0;
    }

    @JavascriptInterface
    public int getTimeOut() {
        return mParent.st.now.timeout;
    }

    @JavascriptInterface
    public void sendPowerUp(String tmp) {
        zzz();
        // When getCurrent() is 0 the app reconnects instead of sending. Otherwise the next page
        // and a waiting state (2, 30) are set before the power-up is sent.
        if (mParent.st.getCurrent() == 0) {
            mParent.Note = mParent.string(R.string.NOTE_NOT_CONNECTED);
            mParent.reConnect(mParent.set.getVehicleID());
            mParent.refresh();
        } else {
            mParent.Note = "";
            mWaitingPage = mParent.set.getURL() + "Caution.htm";
            mParent.st.setWaiting(2, 30);
            mParent.com_2.sendPowerUp();
        }
    }

    @JavascriptInterface
    public void goBack(String tmp) {
        stopSound();
        zzz();
        mParent.Back();
    }

    @JavascriptInterface
    public void Continue(String tmp, String tmp2) {
        stopSound();
        zzz();
        mParent.Continue(tmp, tmp2);
    }

    @JavascriptInterface
    public void Continue() {
        stopSound();
        zzz();
        mParent.Continue();
    }

    @JavascriptInterface
    public void sendForm(String form) {
        long now = SystemClock.uptimeMillis();
        // Ignore repeated sends within one second
        if (now - lastFormSent < 1000) {
            Log.i("sendForm", "Ignored:" + form);
            return;
        }
        lastFormSent = now;
        zzz();
        // Saves the current page so that getPageToLoad brings the user back to it after the wait.
        mWaitingPage = mParent.getCurrentURL();
        Log.i("sendForm", form);
        mParent.com_2.sendForm(form);
    }

    @JavascriptInterface
    public String getFormListToView() {
        // -1 means no list is selected. The result is the collection's number as text, or "all".
        if (mParent.currListForm != -1 && mParent.forms != null) {
            FormConfig form = mParent.forms.getFormById(mParent.currListForm);
            if (form.Collection)
                return "" + form.Number;
        }
        return "all";
    }

    @JavascriptInterface
    public String getFormType() {
        String tmp;
        if (mParent.currForm != -1) {
            FormConfig form = mParent.forms.getFormById(mParent.currForm);
            if (form != null) {
                // These types get a link that runs getItem('qrcode'). All other types get a plain
                // icon and title.
                if (form.Type != 3 && form.Type != 15 && form.Type != 17 && form.Type != 13 && form.Type != 7) {
                    tmp = "<img src='../Images/frm" + form.Type + ".png' alt='" + htmlText(form.Title) + "' />&nbsp;" + htmlText(form.Title);
                } else {
                    tmp = "<a href='#' onclick=\"getItem('qrcode')\"'><img src='../Images/frm" + form.Type + ".png' alt='" + htmlText(form.Title) + "' />&nbsp;" + htmlText(form.Title);
                    tmp += "</a>";
                }
            } else if (mParent.currForm == 200)
                tmp = "<img src='../Images/frm41.png' alt='" + mParent.string(R.string.FRM_AMOUNT_REPORT) + "' />&nbsp;" + mParent.string(R.string.FRM_AMOUNT_REPORT);
            else if (mParent.currForm == 201)
                tmp = "<img src='../Images/frm8.png' alt='" + mParent.string(R.string.FRM_FLAT_RATE) + "' />&nbsp;" + mParent.string(R.string.FRM_FLAT_RATE);
            else tmp = "<img src='../Images/frm2.png' alt='Form' />&nbsp;Form";
        } else tmp = "<img src='../Images/frm2.png' alt='Form' />&nbsp;Form";
        Log("getFormType:" + tmp);
        return tmp;
    }

    /**
     * Form command
     *
     * @return 0 if the current form has a field of type 3, else 1
     */
    @JavascriptInterface
    public int getFormCommand() {
        if (mParent.forms != null && mParent.currForm != -1) {
            FormConfig form = mParent.forms.getFormById(mParent.currForm);
            if (form != null) {
                for (int i = 0; i < form.Fields.size(); i++) {
                    if (form.Fields.get(i).Type == 3) {
                        Log("getFormCommand:" + 0);
                        return 0;
                    }
                }
            }
        }
        return 1;
    }

    @JavascriptInterface
    public String getFormHeader() {
        if (mParent.currForm != -1) {
            FormConfig form = mParent.forms.getFormById(mParent.currForm);
            if (form != null) {
                // With Number 12, Version 3, 5 fields and type 2 this gives <Form id="12" ver="3"
                // flds="5" type="2">.
                String tmp = "<Form id=\"" + form.Number + "\" ver=\"" + form.Version + "\" flds=\"" + form.NumberOfFields + "\" type=\"" + form.Type + "\">";
                Log("getFormHeader:" + tmp);
                return tmp;
            }
            if (mParent.currForm == 200)
                return "<Form id=\"" + mParent.currForm + "\" ver=\"0\" flds=\"1\" type=\"41\">";
            if (mParent.currForm == 201)
                return "<Form id=\"" + mParent.currForm + "\" ver=\"0\" flds=\"1\" type=\"201\">";
        }
        // Default header, used when there is no current form or the id is not known.
        return "<Form id=\"0\" ver=\"12\" flds=\"2\" type=\"6\">";
    }

    @JavascriptInterface
    public String getType() {
        String tmp = "";
        if (mParent.currForm != -1) {
            FormConfig form = mParent.forms.getFormById(mParent.currForm);
            if (form != null) {
                tmp = "" + form.Type;
                Log("getType:" + tmp);
            } else if (mParent.currForm == 200)
                tmp = ")";
        }
        return tmp;
    }

    @JavascriptInterface
    public void showFormById(String id) {
        long now = SystemClock.uptimeMillis();
        // Ignore repeated calls within one second
        if (now - lastFormCall < 1000) {
            Log("showFormById: " + id + " ignored");
            return;
        }
        // The timestamp is updated before parsing. So a non-numeric id, which makes parseInt
        // throw, still blocks the next call for one second.
        lastFormCall = now;
        zzz();
        int formId = Integer.parseInt(id);
        mParent.lastQRCode = "";
        mParent.showFormById(formId);
    }

    @JavascriptInterface
    public void showFormByType(String type) {
        zzz();
        // Unlike showFormById, repeated calls here are not suppressed.
        int formType = Integer.parseInt(type);
        mParent.lastQRCode = "";
        mParent.showFormByType(formType);
    }

    @JavascriptInterface
    public String getFormComment(String id) {
        try {
            int formId = Integer.parseInt(id);
            FormConfig form = mParent.forms.getFormById(formId);
            if (form != null && form.Type != 3 && form.Type != 17 && form.Type != 15 && form.Type != 13) {
                int type = form.Type;
            }
        } catch (Exception e) {
        }
        return "";
    }

    @JavascriptInterface
    public String getFormListTitle(String tmp) {
        if (mParent.currListForm != -1) {
            FormConfig form = mParent.forms.getFormById(mParent.currListForm);
            if (form.Collection)
                return "<a href=\"#\"><img src='../Images/frm" + form.Type + ".png' alt='" + htmlText(form.Title) + "' />&nbsp;" + htmlText(form.Title) + "</a>";
        }
        return "";
    }

    @JavascriptInterface
    public int getSetting(String name) {
        // The name is matched with contains. Any other name gives 0.
        if (name.contains("FLAG2_CITY_ONE_COLOR"))
            return mParent.set.isEnabled2(524288L) ? 1 : 0;
        return 0;
    }

    @JavascriptInterface
    public String getFormList(String tmp) {
        String list = "<ul class=\"menu\">";
        if (mParent.forms != null) {
            // Only the members of the selected collection, if any
            FormConfig collection = null;
            if (mParent.currListForm != -1) {
                collection = mParent.forms.getFormById(mParent.currListForm);
                if (!collection.Collection)
                    collection = null;
            }
            for (int i = 0; i < mParent.forms.Items.size(); i++) {
                FormConfig config = mParent.forms.Items.get(i);
                boolean visible;
                // Inside a collection only its listed numbers are shown, and Hidden is ignored
                // there. Collection forms themselves are never listed.
                if (collection != null) {
                    visible = false;
                    for (int j = 0; j < collection.CollectionNumbers.length; j++) {
                        if (config.Number == collection.CollectionNumbers[j]) {
                            visible = true;
                            break;
                        }
                    }
                } else visible = !config.Hidden;
                if (visible && !config.Collection)
                    list += "<li onclick=\"ShowForm('" + config.Number + "');\"><img src=\"../Images/frm" + config.Type + ".png\" alt=\"" + htmlText(config.Title) + "\" />&nbsp;" + htmlText(config.Title) + "</li>";
            }
        }
        return list + "</ul>";
    }

    @JavascriptInterface
    public String getForm() {
        return getFormForm();
    }

    /**
     * Is signature required for the current job
     *
     * @return "true" or "false"
     */
    @JavascriptInterface
    public String getSignRequired() {
        // The manifest takes precedence: first paymentLeg, then currLeg, and only then the fares
        // job.
        JobState job = mParent.st.fares.currJob;
        if (mParent.st.manifest != null) {
            if (mParent.st.manifest.paymentLeg != null)
                job = mParent.st.manifest.paymentLeg;
            else if (mParent.st.manifest.currLeg != null)
                job = mParent.st.manifest.currLeg;
        }
        if (job != null && job.Job != null && job.Job.SignRequired)
            return "true";
        return "false";
    }
}
