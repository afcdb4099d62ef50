package mkc.drivelinq;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;
import com.bribetix.BribeTix;
import com.eldatro.obd;
import com.google.gson.Gson;
import com.lorrerex.reader;
import com.mk.media.VoiceMessage;
import com.mk.utils.Base64_2;
import com.mk.utils.Constants;
import com.mk.utils.WebRequest;
import com.tellalix.CCall;
import com.welbenix.android.taximeter.ITaximeter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mkc.drivelinq.bids.BidState;
import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.cmi.Ingenico;
import mkc.drivelinq.comm.pdnpackets.in.Customer;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.comm.pdnpackets.in.ZoneRecord;
import mkc.drivelinq.comm.pdnpackets.in.inBidItem;
import mkc.drivelinq.comm.pdnpackets.in.inBidOffer;
import mkc.drivelinq.comm.pdnpackets.in.inMessageResponse;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.comm.pdnpackets.in.serviceLocation;
import mkc.drivelinq.config.Charge;
import mkc.drivelinq.config.CityGridItem;
import mkc.drivelinq.config.Settings;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.config.keys.Key;
import mkc.drivelinq.config.keys.Keys;
import mkc.drivelinq.config.menu.MenuItem;
import mkc.drivelinq.config.menu.MenuStatus;
import mkc.drivelinq.config.requests.Request;
import mkc.drivelinq.config.requests.RequestList;
import mkc.drivelinq.fares.Item;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.fares.Manifest;
import mkc.drivelinq.mail.MailHistory;
import mkc.drivelinq.peripherals.APR;
import mkc.drivelinq.peripherals.CURB;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.peripherals.Rooflight;
import mkc.drivelinq.peripherals.Template;
import mkc.drivelinq.peripherals.config.ListItem;
import mkc.drivelinq.status.Status;
import mkc.drivelinq.status.Vehicle;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.transactions.Transaction;
import mkc.external.gps.GPS;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge exposed to the WebView's page script. Methods return HTML fragments. The key methods also
 * push a FrameStatus to mParent.setBottomBar, so the returned HTML is often just an empty
 * "<ul></ul>".
 */
//================================================================================================
// Interface for Web page
//================================================================================================
/**
 * Bridge whose annotated methods page script can call. Most return HTML fragments that the page
 * inserts, with colors and actions used verbatim.
 */
/**
 * Bridge exposed to the WebView's JavaScript. Annotated methods are called from the page, mostly
 * forwarding to web and its settings. Android runs them on a background thread, not the UI thread.
 */
public class JavaScriptInterface {
	private String mWaitingPage;
	private web mParent;
	private Context mContext;
	private int gpszone = 0;
	private boolean D = true;
	private double curZoom = 1.0;
	private long lastJSCall = 0;
	private String lastJSItem = " ";
	private long lastZZZ = 0;

	public JavaScriptInterface(web Parent) {
		mParent = Parent;
		mContext = mParent.getApplicationContext();
		// Falls back to zoom 1 when the stored value is missing or not a number.
		try {
			curZoom = Double.parseDouble(mParent.set.getZoom());
		} catch (Exception E) {
			curZoom = 1;
		}
	}

	@JavascriptInterface
	public void TakeAPicture(String name) {
		Log("TakeAPicture:" + name);
		mParent.TakeAPicture(name, "");
	}

	@JavascriptInterface
	public boolean isEnabled(int category, long option) {
		Log("isEnabled:" + category + " " + option);
		switch (category) {
		case 1:
			return mParent.set.isEnabled(option);
		case 2:
			return mParent.set.isEnabled2(option);
		case 3:
			return mParent.set.isEnabled3(option);
		case 4:
			return mParent.set.isEnabled4(option);
		case 5:
			return mParent.set.isEnabled5(option);
		default:
			return false;
		}
	}

	@JavascriptInterface
	public void TakeAPicture(String name, long pic, long clr) {
		Log("TakeAPicture:" + name + " " + pic + " " + clr);
		mParent.TakeAPicture(name, pic, clr);
	}

	@JavascriptInterface
	public void TakeAPicture(String name, String pic, String clr) {
		Log("TakeAPicture:" + name + " '" + pic + "' '" + clr + "'");
		// pic and clr must be decimal longs. Otherwise Long.parseLong throws
		// NumberFormatException.
		mParent.TakeAPicture(name, Long.parseLong(pic), Long.parseLong(clr));
	}

	@JavascriptInterface
	public void inflatePairingCode() {
		mParent.inflatePairingCode();
	}

	@JavascriptInterface
	public void launchApp(String a, String b) {
		mParent.launchApp(a, b);
	}

	@JavascriptInterface
	public String meterRateSelection(String raw) {
		return mParent.meterRateSelection(raw);
	}

	@JavascriptInterface
	public boolean meterRateSet(String raw) {
		return mParent.meterRateSet(raw);
	}

	@JavascriptInterface
	public String meterRateSelect() {
		// Spaces become &nbsp; so the page neither wraps nor collapses them.
		return mParent.meterRate().replace(" ", "&nbsp;");
	}

	@JavascriptInterface
	public String meterExtrasUpdate() {
		if (!mParent.meterExtrasUpdate()) {
			Log("unable to update Extras");
		}
		return " ";
	}

	@JavascriptInterface
	public void checkAvailability(String request, String code, String veh) {
		Log("checkAvailability:" + request + " '" + code + "' Veh:" + veh);
	}

	String mDriverId = "";
	String mDriverPIN = "";
	String mVehicleId = "";
	String mKeepIt = "";

	@JavascriptInterface
	public String getEnteredDriverID() {
		// Refilled from getDriverId() while empty, so a later call retries if that returned empty.
		// clearLogin resets it.
		if (mDriverId == null || mDriverId.length() == 0) {
			mDriverId = getDriverId();
		}
		return mDriverId;
	}

	@JavascriptInterface
	public String getEnteredPIN() {
		return mDriverPIN;
	}

	@JavascriptInterface
	public String getEnteredVehicleID() {
		if (mVehicleId.length() == 0) {
			mVehicleId = getVehicleID();
		}
		return mVehicleId;
	}

	public void clearLogin() {
		mDriverId = "";
		mDriverPIN = "";
		mVehicleId = "";
		mKeepIt = "";
	}

	@JavascriptInterface
	public void LoginWithVehicle(String Driver, String PIN, String VehNum,
			String KeepIt) {
		// The entries are stored before the check so the page can read them back through the
		// getEntered methods.
		mDriverId = Driver;
		mDriverPIN = PIN;
		mVehicleId = VehNum;
		mKeepIt = KeepIt;
		Log("LoginWithVehicle:" + Driver + " '" + VehNum
				+ "' keep:" + KeepIt);
		mParent.checkVehicleForDriver(Driver, PIN, VehNum);
	}

	@JavascriptInterface
	public String suspendVehicle(String veh, String reason, String time,
			String chg) {
		// The driver id comes from the current state, not from the page.
		return mParent.suspendVehicle(veh, reason, time, "" + mParent.st.getDriverID(), chg);
	}

	@JavascriptInterface
	public String meterExtras() {
		return mParent.meterExtras().replace(" ", "&nbsp;");
	}

	@JavascriptInterface
	public String meterFare() {
		return mParent.meterFare().replace(" ", "&nbsp;");
	}

	@JavascriptInterface
	public double getZoom() {
		Log("getZoom: returns " + curZoom);
		return curZoom;
	}

	@JavascriptInterface
	public void setZoom(double Zoom) {
		Log("setZoom: " + Zoom);
		curZoom = Zoom;
	}

	void Log(String text) {
		if (D) {
			android.util.Log.d("JS", text);
		}
	}

	@JavascriptInterface
	public long getFlags() {
		return mParent.st.flags;
	}

	@JavascriptInterface
	public void showToast(String toast) {
		Log("showToast: " + toast);
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void touchEvent(int x, int y) {
		mParent.touchEvent(x, y);
	}

	@JavascriptInterface
	public void processPassenger(int onStop, int act) {
		Log("processPassenger: " + act + " onStop:" + onStop);
		mParent.postSBRPassenger(onStop, act);
	}

	@JavascriptInterface
	public void callPassenger(int onStop, int act, String message) {
		Log("callPassenger: " + act + " onStop:" + onStop + " phone:" + message);
		mParent.postCallSBRPassenger(onStop, act, message);
	}

	@JavascriptInterface
	public void processStop(int cur, int act) {
		Log("processStop: " + cur);
		mParent.postStopAct(cur, act);
	}

	@JavascriptInterface
	public String getNote() {
		Log("getNote: " + mParent.Note);
		// Angle brackets are escaped and newlines become line breaks for display in the page.
		return mParent.Note.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
				.replaceAll("\n", "<br />");
	}

	@JavascriptInterface
	public String getNote(String id) {
		// Branches match by substring in this order, so an id containing both "city" and "pos" is
		// treated as city.
		String Text = "";
		if (id.contains("city")) {
			Time curTime = new Time();
			curTime.setToNow();
			Text = "Updated at " + curTime.format("%H:%M:%S");
		} else if (id.contains("passenger")) {
			if (mParent.p != null
					&& mParent.p.taxilinq != null
					&& mParent.passenger != null)
				Text = mParent.passenger.getNote();
		} else if (id.contains("pim")) {
			Text = mParent.getPIMNote(id);
		} else if (id.contains("pos")) {
			if (mParent.st.transactions.get() != null) {
				// POSResp 0 and 2 show the same note. Other values leave the text empty.
				switch (mParent.st.transactions.get().POSResp) {
				case Transaction.RESP_APPROVED:
					if (mParent.p != null
							&& mParent.p.CMIHandle != null
							&& mParent.p.CMIHandle.isMeterOn())
						Text = mParent.string(R.string.NOTE_POS_3);
					else
						Text = mParent.string(R.string.NOTE_POS_3_1);
					break;
				case Transaction.RESP_DECLINED:
					Text = mParent.string(R.string.NOTE_POS_4);
					break;
				case Transaction.RESP_ERROR:
					Text = mParent.string(R.string.NOTE_POS_4);
					break;
				default:
					break;
				}
			}
		} else {
			// Any other id is looked up as a resource of type "id" by that name. getIdentifier
			// returns 0 when there is none.
			int resid = mParent.getResources().getIdentifier(id, "id",
					mParent.getPackageName());
			Text = mParent.string(resid, id);
			Text = Text.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
					.replaceAll("\n", "<br />");
		}
		Log("getNote: returns " + Text);
		return Text;
	}

	@JavascriptInterface
	public void Response(String collector, String text) {
		// Empty responses are ignored.
		if (text.length() > 0) {
			mParent.processHTTPResponse(collector, text);
		}
	}

	@JavascriptInterface
	public void reinitSound() {
		mParent.set.reinitSound();
	}

	@JavascriptInterface
	public void stopSound() {
		mParent.set.stopSound();
	}

	@JavascriptInterface
	public void playSound(String text) {
		// The outer catch logs any failure, so nothing propagates back to the page.
		try {
			android.util.Log.d("Sound", text);
			int id = 0;
			if (text.equalsIgnoreCase("FareOffer")) {
				id = 1;
			} else if (text.equalsIgnoreCase("Check")) {
				id = 6;
			} else {
				// Any text other than the two names must be a decimal integer. Otherwise sound 0
				// is played and the error logged.
				try {
					id = Integer.parseInt(text);
				} catch (Exception E) {
					id = 0;
					mParent.Rec.log("JS playSound Error:", E.getMessage());
				}
			}
			// Only id 1 passes true to playSound, and it may instead be replaced by reading the
			// job's first line aloud.
			if (id != 1) {
				mParent.Rec.log("playSound", "" + id + "-" + text);
				mParent.set.playSound(id, false);
			} else {
				// read the job's first line aloud instead of playing the sound, when enabled
				if (mParent.set.isEnabled(131072L)
						&& mParent.st.fares.onJob()
						&& mParent.st.fares.currJob.Job.Display1stLine
						&& mParent.st.fares.currJob.Job.FirstLineText.length() > 0) {
					mParent.set.readOut(
							mParent.st.fares.currJob.Job.FirstLineText,
							text);
				} else {
					mParent.Rec.log("playSound", "" + id + "-" + text);
					mParent.set.playSound(id, true);
				}
			}
		} catch (Exception E) {
			mParent.Rec.log("playSound", text + " Error:" + E.getMessage());
		}
	}

	@JavascriptInterface
	public String getVersion() {
		return mParent.set.getVersion();
	}

	@JavascriptInterface
	public String getSN() {
		return mParent.set.getSN();
	}

	@JavascriptInterface
	public String getWiFiMAC() {
		return mParent.set.getWiFiMac();
	}

	@JavascriptInterface
	public String getModel() {
		return mParent.set.getModel();
	}

	@JavascriptInterface
	public String getCompany() {
		return mParent.set.getCompany();
	}

	@JavascriptInterface
	public String getPhone() {
		return mParent.set.getPhone();
	}

	@JavascriptInterface
	public String getFleet() {
		return mParent.set.getFleet();
	}

	@JavascriptInterface
	public String getTag() {
		return mParent.set.getTag();
	}

	@JavascriptInterface
	public String getVehicleID() {
		return mParent.set.getVehicleID();
	}

	@JavascriptInterface
	public String getKeepIt() {
		return mParent.set.getKeepIt();
	}

	@JavascriptInterface
	public void setVehicleID(String id, String tag) {
		mParent.validateVehicleID(id, tag);
	}

	@JavascriptInterface
	public String getRequestId() {
		// A non-empty currItem takes precedence over currRequest. Codes not listed, including 20,
		// map to "code".
		if (mParent.currItem.length() > 0)
			return mParent.currItem;
		switch (mParent.currRequest) {
		case 11:
			return "update";
		case 5:
			return "book";
		case 13:
			return "noshow";
		case 19:
			return "callout";
		case 17:
			return "dbook";
		case 12:
			return "cbook";
		case 18:
			return "info";
		case 9:
			return "query";
		case 14:
			return "xdscbook";
		case 15:
			return "xdsbid";
		}
		return "code";
	}

	@JavascriptInterface
	public void processPayment(String code, String approval,
			String reference, String method, String cardNumber, String cardDate,
			String cardholder, String zip, String result, String amount) {
		Log("processPayment: " + code + " Amount:" + amount);
		mParent.processHTTPPaymentResponse(code, approval, reference, method,
				cardNumber, cardDate, cardholder, zip, result, amount);
	}

	@JavascriptInterface
	public void getMapView(int top, int right, int bottom, int left) {
		mParent.getMapView(top, right, bottom, left);
	}

	@JavascriptInterface
	public String getRequestType(String pagename) {
		String Type = mParent.string(R.string.REQ_REQUEST);
		String image = "../Images/req.png";
		// -1 means no current request. Codes not listed keep the generic label and image. 13, 19,
		// and 17 outside an xdsbid page keep the generic image.
		if (mParent.currRequest != -1) {
			switch (mParent.currRequest) {
			case 5:
				Type = mParent.string(R.string.REQ_BOOK);
				image = "../Images/Book.png";
				break;
			case 11:
				Type = mParent.string(R.string.REQ_UPDATE);
				image = "../Images/Update.png";
				break;
			case 12:
				if (pagename.contains("stand")) {
					Type = mParent.string(R.string.REQ_STAND);
					image = "../Images/Stand.png";
				} else {
					Type = mParent.string(R.string.REQ_CBOOK);
					image = "../Images/CBook.png";
				}
				break;
			case 17:
				if (pagename.contains("xdsbid")) {
					Type = mParent.string(R.string.REQ_XDSBID);
					image = "../Images/Bid.png";
				} else {
					Type = mParent.string(R.string.REQ_DEST);
				}
				break;
			case 13:
				Type = mParent.string(R.string.REQ_NOSHOW);
				break;
			case 9:
				Type = mParent.string(R.string.REQ_QUERY);
				image = "../Images/Query.png";
				break;
			case 20:
				Type = mParent.string(R.string.REQ_CODE);
				image = "../Images/Code.png";
				break;
			case 19:
				Type = mParent.string(R.string.REQ_CALLOUT);
				break;
			case 18:
				Type = mParent.string(R.string.REQ_INFO);
				image = "../Images/Information.png";
				break;
			case 14:
				Type = mParent.string(R.string.REQ_CBOOK);
				image = "../Images/CBook.png";
				break;
			case 1009:
				Type = mParent.string(R.string.REQ_VOICE);
				image = "../Images/Voice.png";
				break;
			}
			return "<a href=\"Menu.htm\"><img src='" + image + "' alt='" + Type
					+ "' />&nbsp;" + Type + "</a>";
		} else {
			return "<a href=\"Menu.htm\"><img src='../Images/req.png' alt='Request' />&nbsp;"
					+ Type + "</a>";
		}
	}

	@JavascriptInterface
	public String getRequestList(String request) {
		RequestList List = null;
		if (request.equalsIgnoreCase("book")) {
			if (mParent.set.isEnabled2(128L))
				List = mParent.zones.List;
		} else if (request.equalsIgnoreCase("update")) {
			List = mParent.updreq.List;
		} else if (request.equalsIgnoreCase("query")) {
			List = mParent.query.List;
		} else if (request.equalsIgnoreCase("info")) {
			List = mParent.info.List;
		} else if (request.equalsIgnoreCase("cbook")) {
			List = mParent.cbook.List;
		} else if (request.equalsIgnoreCase("stand")) {
			List = mParent.stand.List;
		} else if (request.equalsIgnoreCase("xdscbook")) {
			List = mParent.xdscbook.List;
		} else if (request.equalsIgnoreCase("dbook")) {
			List = mParent.dbook.List;
		} else if (request.equalsIgnoreCase("callout")) {
			List = mParent.callout.List;
		} else if (request.equalsIgnoreCase("noshow")) {
			List = mParent.noshow.List;
		} else if (request.equalsIgnoreCase("code")) {
			List = mParent.codes.List;
		} else if (request.equalsIgnoreCase("voice")) {
			List = mParent.voiceReq.List;
		}
		String ListText = "";
		// Unknown request names, an empty list, and "book" with that option off all yield an empty
		// string.
		if (List != null && List.Items.size() > 0) {
			ListText = "<ul class=\"list\">";
			for (int i = 0; i < List.Items.size(); i++) {
				Request sect = List.Items.get(i);
				String sectId = String.valueOf(sect.Id);
				// The id is escaped for a single-quoted JavaScript string first and HTML-encoded
				// second, because the browser decodes the attribute before the script sees it. In
				// the other order a quote would become &#39;, escape nothing, and reach the script
				// as a bare quote.
				ListText += "<li class=\"arrow\" onclick=\"SetText('"
						+ TextUtils.htmlEncode(jsStringContent(sectId))
						+ "');\" id=\"" + TextUtils.htmlEncode(sectId) + "\">";
				// Item text escapes only angle brackets. Empty text shows a non-breaking space.
				ListText += TextUtils.htmlEncode(sectId)
						+
						" - "
						+
						(sect.Text.length() > 0 ? sect.Text.replaceAll("<", "&lt;")
								.replaceAll(">", "&gt;")
								: "&nbsp;")
						+ "</li>";
			}
			ListText += "</ul>";
		}
		return ListText;
	}

	private static String jsStringContent(String s) {
		// Backslashes are doubled before quotes are escaped. The other order would also double the
		// backslash added for a quote. Example: a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	long lastZoneSelect = 0;
	String lastZoneSelectVal = "";

	@JavascriptInterface
	public void selectZone(String name, String Text) {
		String Action = mParent.set.getZoneSelectAction();
		// Status 6 forces a dbook request whatever action is configured.
		if (mParent.st.getStatus() == Constants.STATUS_HIRED) {
			Action = "dbook";
			if (Text.contains("Please Confirm")) {
				Text = String.format(mParent.string(R.string.DBOOK_TO), name);
			}
		} else if (Text.contains("Please Confirm")) {
			if (Action.contentEquals("book")) {
				Text = String.format(mParent.string(R.string.BOOK_TO), name);
			} else if (Action.contentEquals("xdscbook")
					|| Action.contentEquals("cbook")) {
				Text = String.format(mParent.string(R.string.CBOOK_TO), name);
			} else {
				Text = Action + " in " + name;
			}
		}

		// When this option is on, a second selection of the same zone within 1000 ms sends the
		// request with empty text, so it goes through without the confirmation prompt. Example:
		// for taps at 0 ms and 800 ms on one zone, the first prompts and the second sends
		// directly. A tap at 1900 ms prompts again.
		if (mParent.set.isEnabled5(32768L)) {
			// check duplicates
			if (System.currentTimeMillis() - lastZoneSelect < 1000
					&& lastZoneSelectVal.equalsIgnoreCase(name)) {
				String msg = Text.replace("?", ".");
				if (mParent.Request(Action, name, "")) {
					mParent.clearSelection();
					mParent.showNotification("DONE", msg, 9, true);
					android.util.Log.d("selectZone", name + " --- " + msg);
				}
			} else {
				android.util.Log.d("selectZone", name + " --- " + Text);
				mParent.Request(Action, name, Text);
			}
		} else
			mParent.Request(Action, name, Text);
		// These are updated after every call, including a duplicate, so each tap restarts the 1000
		// ms window.
		lastZoneSelect = System.currentTimeMillis();
		lastZoneSelectVal = name;
	}

	@JavascriptInterface
	public void selectZone(String name, String id, String Text) {
		String Action = mParent.set.getZoneSelectAction();
		if (mParent.st.getStatus() == Constants.STATUS_HIRED) {
			Action = "dbook";
			if (Text.contains("Please Confirm")) {
				Text = String.format(mParent.string(R.string.DBOOK_TO), name);
			}
		} else if (Action.contentEquals("xdsbid")) {
			if (Text.contains("Please Confirm")) {
				Text = String.format(mParent.string(R.string.BID_ON), name);
			}
		} else if (Text.contains("Please Confirm")) {
			if (Action.contentEquals("book")) {
				Text = String.format(mParent.string(R.string.BOOK_TO), name);
			} else if (Action.contentEquals("xdscbook")
					|| Action.contentEquals("cbook")) {
				Text = String.format(mParent.string(R.string.CBOOK_TO), name);
			} else {
				Text = Action + " in " + name;
			}
		}

		// Same duplicate rule as the two-argument form, but keyed on id. Here name only fills the
		// prompt text.
		if (mParent.set.isEnabled5(32768L)) {
			// check duplicates
			if (System.currentTimeMillis() - lastZoneSelect < 1000
					&& lastZoneSelectVal.equalsIgnoreCase(id)) {
				String msg = Text.replace("?", ".");
				if (mParent.Request(Action, id, "")) {
					mParent.clearSelection();
					mParent.showNotification("DONE", msg, 9, true);
					android.util.Log.d("selectZone", id + " --- " + msg);
				}
			} else {
				android.util.Log.d("selectZone", id + " --- " + Text);
				mParent.Request(Action, id, Text);
			}
		} else
			mParent.Request(Action, id, Text);
		lastZoneSelect = System.currentTimeMillis();
		lastZoneSelectVal = id;
	}

	@JavascriptInterface
	public boolean withMap(String pagename) {
		// Page names are compared ignoring case. Other pages never get a map.
		if (pagename.equalsIgnoreCase("job:new")) {
			return mParent.set.isEnabled(524288L);
		} else if (pagename.equalsIgnoreCase("joboffer")) {
			return mParent.set.isEnabled(1048576L);
		} else if (pagename.equalsIgnoreCase("jobdetails")) {
			return mParent.set.isEnabled(2097152L);
		}
		return false;
	}


	// Test State
	@JavascriptInterface  
	public boolean getState(String State1) {
		// True, with the home screen shown, only for "joboffer" while the status is 5.
		if ((State1.equalsIgnoreCase("joboffer")) &&
			(mParent.st.getStatus()==Constants.STATUS_ENROUTE)) {
			mParent.showHome();
			return true;
		}
		return false;
	}
	
	// Send Request
	@JavascriptInterface  
	public void sendRequest(String RequestType, String RequestData, String RequestLongText )
	{
		// The sound stops even when the throttle below then ignores this bid.
		if (RequestType.contains("bid")) { 
			mParent.set.stopSound();
		}
		
		long now=SystemClock.uptimeMillis();
		// Limit request to one per 1000ms
		if ((now-lastJSCall)<1000 && lastJSItem.equalsIgnoreCase(RequestType)) {
			Log("Send Request: "+RequestType+" ignored");
			return;
		}
		// Only accepted calls move the window, so repeats ignored within 1000ms do not extend it.
		// A different RequestType is sent at once and becomes the new item to compare against.
		lastJSItem=RequestType;
		lastJSCall=now;
		vibrate2();
		Log("sendRequest:" + RequestType + ", " + RequestData + ", " + RequestLongText);
		if (RequestType.equalsIgnoreCase("book")) {
			int request;
			// Empty data becomes 0 and takes the default branch. Non-numeric data throws
			// NumberFormatException.
			if (RequestData.length()>0)
				request=Integer.parseInt(RequestData);
			else
				request=0;
			switch (request) {
			case 999:
				// Non-empty text is replaced by the localized label, and empty text stays empty.
				if (RequestLongText.length()>0)
					RequestLongText=mParent.string(R.string.OUT_OF_CAR);
				else
					RequestLongText="";
				break;
			case 990:
				if (RequestLongText.length()>0)
					RequestLongText=mParent.string(R.string.SIGN_OFF);
				else
					RequestLongText="";
				break;
			default:
				// In status 6 a book is sent as "dbook". The confirm text is reworded with
				// RequestData as the format argument.
				if ( mParent.st.getStatus()==Constants.STATUS_HIRED) {
					if (RequestLongText.contains("Please Confirm")) {
						RequestLongText=String.format(mParent.string(R.string.DBOOK_TO),RequestData);
					}
					RequestType="dbook";
				}
				else if (RequestLongText.contains("Please Confirm")) {
					RequestLongText=String.format(mParent.string(R.string.BOOK_TO),RequestData);
				}
			}
		} else if (RequestType.equalsIgnoreCase("location")) {
			// RequestData must be "name|lat|lon", e.g. "Rank 4|51.5|-0.12". With fewer than three
			// fields the index access throws.
			String[] locationdata=RequestData.split("\\|");
			float latitude=Float.parseFloat(locationdata[1]);
			float longitude=Float.parseFloat(locationdata[2]);
			mParent.destinationTo(locationdata[0],latitude, longitude);
			RequestLongText="";
		}

		// Query "0" shows the home screen and is still posted.
		if (RequestType.equalsIgnoreCase("query") && RequestData.equalsIgnoreCase("0")){
			mParent.showHome();
		}
		
		mParent.postRequest(RequestType, RequestData, RequestLongText); 
	}
	
	// Send Request
	@JavascriptInterface  
	public void sendRequest(String RequestType, String RequestData )
	{
		vibrate2();
		if (RequestType.equalsIgnoreCase("location")) {
			String[] locationdata=RequestData.split("\\|");
			float latitude=Float.parseFloat(locationdata[1]);
			float longitude=Float.parseFloat(locationdata[2]);
			mParent.destinationTo(locationdata[0],latitude, longitude);
		} else {
			mParent.Request(RequestType, RequestData, "");
		}
	}
	
	// Type of the last message response
	@JavascriptInterface  
	public String getResponseType(String dummy) {
		String html="";
		if (mParent.st.now.lastMessageResponse!=null) {
			html+=""+mParent.st.now.lastMessageResponse.ResponseType;
		}
		return html;
	}
	

	@JavascriptInterface  
	public String getResponseSubType(String dummy) {
		String html="";
		if (mParent.st.now.lastMessageResponse!=null) {
			// Type 0 reports ResponseReason instead of ResponseSubType.
			if (mParent.st.now.lastMessageResponse.ResponseType==inMessageResponse.RESP_TYPE_LOGON){ 
				html+=""+mParent.st.now.lastMessageResponse.ResponseReason;
			} else {
				html+=""+mParent.st.now.lastMessageResponse.ResponseSubType;
			}
		}
		return html;
	}

	@JavascriptInterface
	public int getPromptTimeOut(String Type) {

		// A positive configured value wins. For "bid", a nonzero getBidTimeout() overrides even
		// that. Zero or negative values fall through to the per-type defaults, and unknown types
		// get 10.
		int result=mParent.set.getTimeout(Type,0);

		if (Type.equalsIgnoreCase("bid"))
		{
            int BidTimeout=mParent.getBidTimeout();
			if (BidTimeout!=0)
				result=BidTimeout;
		}

        String TAG = "JS";
		Log.d(TAG,"getPromptTimeOut: "+Type+" "+result);

		if (result>0) return result;

		if (Type.equalsIgnoreCase("request"))
			return 30;

		if (Type.equalsIgnoreCase("pos"))
			return 60;

		if (Type.equalsIgnoreCase("passenger"))
			return 60;

		if (Type.equalsIgnoreCase("voice"))
			return 60;

		if (Type.equalsIgnoreCase("bid"))
			return 30;

		if (Type.equalsIgnoreCase("shiftreport"))
			return 120;

		return 10;
	}
	
	
	@JavascriptInterface  
	public String getPrompt(String Type) {
		// Newlines become <br /> after encoding, so the tags are not escaped.
		return "<dev id='screen'>"+toHtmlText(mParent.st.now.InternalMessage).replaceAll("\n", "<br />") + "</dev>";
	}

	@JavascriptInterface  
	public String getResponse(String Type) {
		String html="";
		Time currentTime = new Time();
        currentTime.setToNow();
		if (mParent.st.now.lastMessageResponse!=null) {
			// The header shows the response's own timestamp, not the current time.
			currentTime.set(mParent.st.now.lastMessageResponse.TimeStamp);
			html="<table width=\"100%\" border=\"0\">"+
				 "<tr >" +
				 "<td width=\"90%\"  class='header' >&nbsp;</td>"+
				 "<td  class='header'  align=\"center\">"+currentTime.format("%H:%M")+"&nbsp;</td>"+
				 "</tr>";
			html+="<tr><td colspan=\"2\"><table width=\"100%\"><tr><td>";
			html+="<h2>"+toHtmlText(mParent.st.now.lastMessageResponse.Text)+"</h2>";
			html+="</td></tr></table>";
		}
		return html;
	}
	
	// Generate HTML for Responses to Payment Requests
	@JavascriptInterface
	public boolean getPOSApproved(String Type) {
		// Approved only for SubType 1, 3 or 8. A missing lastPOS counts as not approved.
		return ((mParent.st.now.lastPOS != null) && ((mParent.st.now.lastPOS.SubType == inPos.CARD_APPROVED) || (mParent.st.now.lastPOS.SubType == inPos.ACCOUNT_APPROVED) || (mParent.st.now.lastPOS.SubType == inPos.CASH_APPROVED)));
	}

	@JavascriptInterface  
	public String getPOSResponse(String Type) {
		String html;

		if (mParent.st.now.bShowPOSNotification)
			html=getPOSResponse(Type,true);
		else
			html=getReceipt();

		return html;
	}

	// Generate HTML for Displaying the Final Receipt
	@JavascriptInterface  
	public String getReceipt() {
		// Called before getReceiptView reads transactions.get().
		mParent.st.transactions.getCurrentView();
		String html=getReceiptView(true);
		Log.d("getReceipt",html);
		return html;
	}
	
	@JavascriptInterface  
	public String getCurrentStatus() {
		return ""+mParent.st.getStatus();
	}
	
	@JavascriptInterface  
	public String getReceiptView(boolean bParseEachLine) {
		Time currentTime = new Time();
        currentTime.setToNow();
		String html="";
		
		String receipt;
		Transaction transactionReceipt=mParent.st.transactions.get();
		receipt=TransactionToHTML(transactionReceipt);
		
		// Returns an empty string when parsing is off or there is no transaction.
		if (bParseEachLine && transactionReceipt!=null) {
			String POSStatus="",PosHtml="";
			// POSResp 0 or 2 is denied, 1 approved and 3 a notification. Other values leave the
			// status and head empty.
			switch (transactionReceipt.POSResp) {
				case Transaction.RESP_DECLINED:
				case Transaction.RESP_ERROR:
					if (transactionReceipt.TransSubType != Transaction.TRANS_SUB_TYPE_ACCOUNT) {
						POSStatus="<font color='#ff8888'>" + mParent.string(R.string.POS_CARD_DENIED ) + "</font>";
						// A reason containing "null" is treated as absent and the transaction Text
						// is shown instead.
						if (transactionReceipt.DeclinedReason != null && transactionReceipt.DeclinedReason.length() > 0 && !transactionReceipt.DeclinedReason.contains("null"))
							PosHtml = "<div id=\"pos_head\" class=\"error\">" + toHtmlText(transactionReceipt.DeclinedReason) + "</div>";
						else
							PosHtml = "<div id=\"pos_head\" class=\"error\">" + (transactionReceipt.Text!=null?toHtmlText(transactionReceipt.Text):"") + "</div>";
					} else {
						POSStatus = "<font color='#ff8888'>" + mParent.string(R.string.POS_ACCOUNT_DENIED) + "</font>";
						if (transactionReceipt.DeclinedReason != null && transactionReceipt.DeclinedReason.length() > 0)
							PosHtml = "<div id=\"pos_head\" class=\"error\">" + toHtmlText(transactionReceipt.DeclinedReason) + "</div>";
						else
							PosHtml = "<div id=\"pos_head\" class=\"error\">" + toHtmlText(transactionReceipt.Text) + "</div>";
					}
					break;
				case Transaction.RESP_APPROVED:
					switch (transactionReceipt.TransSubType) {
						case Transaction.TRANS_SUB_TYPE_CREDIT:
						case Transaction.TRANS_SUB_TYPE_DEBIT:
						case Transaction.TRANS_SUB_TYPE_PLC:
						case Transaction.TRANS_SUB_TYPE_MAPI:
							POSStatus = "<font color='#88ff88'>" + mParent.string(R.string.POS_CHARGE_APPROVED) + "</font>";
							PosHtml = "<div id=\"pos_head\" class=\"approved\">" + mParent.string(R.string.POS_AUTH_CODE) + toHtmlText(transactionReceipt.AuthCode) + "</div>";
							break;
						case Transaction.TRANS_SUB_TYPE_ACCOUNT:
							POSStatus = "<font color='#88ff88'>" + mParent.string(R.string.POS_ACCOUNT_APPROVED) + "</font>";
							PosHtml = "<div id=\"pos_head\" class=\"approved\">" + mParent.string(R.string.POS_AUTH_CODE) + toHtmlText(transactionReceipt.AuthCode) + "</div>";
							break;
						default:
							POSStatus= "<font color='#88ff88'>" + mParent.string(R.string.POS_CASH_APPROVED) + "</font>";
					}
					break;
				case Transaction.RESP_NOTIFICATION:
					if (transactionReceipt.TransType!=Transaction.TRANS_TYPE_BALANCE) {
						POSStatus="<font color='#88ff88'>"+mParent.string(R.string.POS_THIRD_PARTY_PAYMENT_NOTIFICATION)+ "</font>";
					} else {
						POSStatus="<font color='#88ff88'>"+mParent.string(R.string.POS_CARD_BALANCE_RESPONSE)+ "</font>";
					}
					break;
				}

				if (receipt.length()>0)
					receipt=PosHtml+receipt;
				else
				    receipt=PosHtml;

			html+="<table  width=\"100%\" border=\"0\">"+
					 "<tr >" +
					 "<td width=\"70%\" class='receipt_header' >&nbsp;"+POSStatus+"</td>"+
					 "<td class='receipt_header' align=\"center\">"+toHtmlText(transactionReceipt.TransDate)+
					 			"<br />"+toHtmlText(transactionReceipt.TransTime)+
					 "</td>"+
					 "</tr>";
			html+="<tr><td colspan=\"2\"><table width=\"100%\"><tr><td>";
			html+=receipt;
			html+="</td></tr></table>";
		}
		return html;
	}

	
	public String TransactionToHTML(Transaction transaction) {
		String receipt="";
		JobState j=null;
		// Failures here are swallowed, so the receipt is still built with j left null.
		if (transaction!=null && transaction.TripId.length()>0) {	// Try and Find Associated Job
			try {
				j=mParent.st.fares.find(transaction.TripId);
				if (j==null) {
					// The "0" prefix leaves the number unchanged, e.g. "123" becomes "0123" and
					// parses to 123. Non-numeric ids throw and are caught below.
					int id=Integer.parseInt("0"+transaction.TripId);
					if (mParent.st.fares.currJob!=null && id==mParent.st.fares.currJob.Job.JobNumber) {
						j=mParent.st.fares.currJob;
					}
				}
				if (j!=null)
					mParent.Rec.log("Transaction","Job:"+j.Job.JobNumber+" ");
			} catch (Exception e) {
				
			}

		}
		// A stored receipt text is preferred, and the template is used only when it is empty.
		if ((transaction!=null) && (mParent.st.transactions.getReceipt(transaction, true).length()>0) ){

			receipt=StringToFormattedReceipt(mParent.st.transactions.getReceipt(transaction, true));
			receipt=mParent.getReceiptWithTemplates(transaction,j,receipt);
			
		} else {
			if (transaction!=null) {
				receipt=new Template(mParent, mParent.ConfigLocal).format(transaction, j);
			}
			else
				receipt="";
		}
		
		
		
		receipt=ReceiptToHTML(receipt);
		return receipt;
	}
	
	@JavascriptInterface  
	public String getShiftReport() {
		String html="";
		html+=getShiftReportView();
		return html;
	}
	
	
	
	@JavascriptInterface  
	public String getShiftReportView() {
		Time currentTime = new Time();
        currentTime.setToNow();
		String html="";
		
		String receipt;
		receipt=mParent.st.Shift.ShiftLastReport();
		
		html="<table width=\"100%\" border=\"0\">"+
				 "<tr >" +
				 "<td width=\"90%\"  class='header' >&nbsp;<font color='#88ff88'>Shift Report</font></td>"+
				 "<td  class='receipt_header'  align=\"center\">"+currentTime.format("%H:%M")+"&nbsp;</td>"+
				 "</tr>";
		html+="<tr><td colspan=\"2\"><table width=\"100%\"><tr><td>";
		html+=ReceiptToHTML(receipt);
		html+="</td></tr></table></td></tr></table>";
		return html;
	}
	
	@JavascriptInterface  
	public String getPassengerResponse(String Type,boolean bShowTransaction) {
		String html="";
		Time currentTime = new Time();
        currentTime.setToNow();
		
		Transaction transaction=mParent.st.transactions.get();
		
		if (bShowTransaction) {
			String POSStatus="",PosHtml="";
			switch (transaction.POSResp) {
				case Transaction.RESP_APPROVED:
					POSStatus="<font color='#88ff88'>"+mParent.string(R.string.POS_CHARGE_APPROVED)+"</font>";
					// Subtype 10 shows no auth code line.
					if (transaction.TransSubType!=Transaction.TRANS_SUB_TYPE_CASH) {
						PosHtml="<div id=\"pos_head\" class=\"approved\">"+mParent.string(R.string.POS_AUTH_CODE)+toHtmlText(transaction.AuthCode)+"</div>";
					}
					// This summary is built only when there is no stored receipt. Otherwise the
					// stored receipt is appended below.
					if (mParent.st.transactions.Receipt.length()==0) {
						// Total is in minor units with cents padded to two digits, e.g. 1205 gives
						// "12.05" and 7 gives "0.07".
						String cents=""+(transaction.Total % 100);
						if (cents.length()<2) cents="0"+cents;
						String Total=mParent.set.getCurrency()+(transaction.Total/100)+"."+cents;
						PosHtml+="<div id=\"receipt\">";
						PosHtml+=toHtmlText(transaction.CardType) + " " + toHtmlText(transaction.CardNumber) + "<br />";
						PosHtml+=toHtmlText(transaction.TransDate) + " " + toHtmlText(transaction.TransTime) + "<br />";
						PosHtml+=toHtmlText(transaction.AuthCode) + "<br />";
						PosHtml+=toHtmlText(transaction.SeqNum) + "<br />";
						PosHtml+=Total + "<br />";

						PosHtml+="</div>";
						}
					break;
				case Transaction.RESP_DECLINED:
				case Transaction.RESP_ERROR:
					POSStatus="<font color='#ff8888'>"+mParent.string(R.string.POS_CARD_DENIED)+ "</font>";
					PosHtml="<div id=\"pos_head\" class=\"error\">"+toHtmlText(transaction.DeclinedReason)+"</div>";
					break;
				default:
					POSStatus="<font color='#ffff88'>?</font>";
					PosHtml="<div id=\"pos_head\" class=\"error\">"+toHtmlText(transaction.DeclinedReason)+"</div>";
					break;
				}
			if (mParent.st.transactions.Receipt.length()>0) {
				PosHtml+=ReceiptToHTML(mParent.st.transactions.Receipt);
			}
			html="<table  width=\"100%\" border=\"0\">"+
					 "<tr >" +
					 "<td width=\"90%\" class='header' >&nbsp;"+POSStatus+"</td>"+
					 "<td class='header' align=\"center\">"+currentTime.format("%H:%M")+"&nbsp;</td>"+
					 "</tr>";
			html+="<tr><td colspan=\"2\"><table width=\"100%\"><tr><td>";
			html+=PosHtml;
			html+="</td></tr></table>";
		}
		return html;
	}

	
	public String StringToFormattedReceipt(String text) {
		int width=0;
	    if (mParent.p!=null)  // Need to Format Raw Formatted Text To Fit.
		   width=mParent.p.printWidth(); 
	    // Text no longer than the print width, or with no printer, is returned unchanged.
	    if (width>0 && text.length()>width) {
		    int lines=text.length()/width;
		    int remainder=text.length() % width;
		    String result="";
		    
		    for (int i=0;i<lines;i++) {
		    	String chunk;
		    	// The last chunk takes the remainder, e.g. width 32 and length 70 give chunks of
		    	// 32 and 38.
		    	if (i+1<lines)
		    		chunk= text.substring(width*i, width*(i+1));
		    	else
		    		chunk= text.substring(width*i);
		    	
		    	// A newline is added only when the chunk has none of its own.
		    	if (!chunk.contains("\n"))
		    		result+=chunk+"\n";
		    	else
		    		result+=chunk;
		    }
		    text=result;
	    }
	    return text;
	}
	
	public String ReceiptToHTML(String text) {
		int width=0;
	    if (mParent.p!=null)  // Need to Format Raw Formatted Text To Fit.
		   width=mParent.p.printWidth(); 
	    String html="";
	    String chunk="";
	    if (width>0) {
		    int lines=text.length()/width;
		    int remainder=text.length() % width;
		    
		    for (int i=0;i<lines;i++) {
		    	
		    	if (i+1<lines)
		    		chunk= text.substring(width*i, width*(i+1)).replace(" ", "&nbsp;");
		    	else
		    		chunk= text.substring(width*i).replace(" ", "&nbsp;");
		    	
		    	chunk=chunk.replaceAll("<", "&lt;");
		    	chunk=chunk.replaceAll(">", "&gt;");
		    	
		    	if (!chunk.contains("\n"))
		    		html+=chunk+"<br />";
		    	else
		    		html+=chunk;
		    }
	    }
	    // When the text has line breaks, the chunked output above is replaced by a plain
	    // conversion on the breaks.
	    if (text.contains("\r\n"))// CRLF line breaks
		    {
		    html=StringToHTML(text,"\r\n");
			}
			else if (text.contains("\n")) // LF line breaks
			{
			html=StringToHTML(text,"\n");
			}


	    if (html.length()==0)
	    	html=StringToHTML(text,"\n");
	    html=html.replaceAll("\uFFFD", "&pound;");
	    html="<div id=\"receipt\">"+html+"</div>";
	    
	    
	    
		return html;
	}
	
	public String StringToHTML(String text) {
		String html="";
		if (text.contains("\r\n"))// CRLF line breaks
		    {
		    html=StringToHTML(text,"\r\n");
			}
			else if (text.contains("\n")) // LF line breaks
			{
			html=StringToHTML(text,"\n");
			}
			else if (text.length()>mParent.p.printWidth()) // Need to Wordwrap
			{
				html=ReceiptToHTML(text);
			}
			else
				html=text;
		
		return html;		
	}
	
	private static String toHtmlText(Object value) {
		// String.valueOf turns null into the text "null" instead of throwing.
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	public String StringToHTML(String text,String break_code) {
		String html;
		// Spaces are encoded before the angle brackets. "&nbsp;" holds neither bracket, so this
		// order keeps it intact.
		html=text.replace(" ", "&nbsp;");
		html=html.replace("<", "&lt;");
		html=html.replace(">", "&gt;");
		// break_code is replaced before lone "\n", so "\r\n" becomes one <br /> with no stray
		// "\r".
		html=html.replace(break_code, "<br />");
		html=html.replace("\n", "<br />");
		return html;		
	}


	@JavascriptInterface
	public String getPOSResponse(String Msg, boolean bFullPage) {
		if (mParent.p != null
				&& mParent.p.taxilinq != null && mParent.passenger.lastResponseTime != 0) {
			return getPassengerResponse(Msg, bFullPage);
		}
		String Resp = "";
		Time tmpResponseTime = new Time();
		tmpResponseTime.setToNow();
		inPos tmpPOS = mParent.st.now.lastPOS;

		if (mParent.st.now.bShowPOSNotification) {
			mParent.st.now.bShowPOSNotification = false;
			mParent.st.now.bForcedPOSNotification = true;
			if (tmpPOS == null || (tmpPOS != null && tmpPOS.SubType != inPos.THIRD_PARTY_NOTIFICATION)) {
				tmpPOS = new inPos();
				tmpPOS.SubType = inPos.THIRD_PARTY_NOTIFICATION; // Third-party payment notification
				tmpPOS.NotificationFlag = true;
				tmpPOS.TimeStamp = tmpResponseTime.toMillis(true);
				mParent.st.now.lastPOS = tmpPOS;
			}

		}
		if (tmpPOS != null) {
			tmpResponseTime.set(tmpPOS.TimeStamp);
			Template temp = new Template(mParent, mParent.ConfigLocal);
			JobState CurrJob = null;
			if (mParent.st.manifest != null
					&& mParent.st.manifest.currLeg != null) {
				CurrJob = mParent.st.manifest.currLeg;
			}
			if (CurrJob == null) {
				CurrJob = mParent.st.fares.currJob;
			}
			if (CurrJob == null) {
				CurrJob = mParent.st.fares.getLastJob();
			}
			String Receipt = "<div id=\"receipt\">"
					+ StringToHTML(CurrJob != null ? temp.format(CurrJob) : "")
					+ "</div>";
			if (bFullPage) {
				String Title = "";
				switch (tmpPOS.SubType) {
				// InitialChargeApproved (01)
				case inPos.CARD_APPROVED:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_CHARGE_APPROVED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"approved\">"
							+ mParent.string(R.string.POS_AUTH_CODE)
							+ htmlEncode(tmpPOS.AuthNumber) + "</div>";
					break;
				// InitialChargeDenied (02)
				case inPos.CARD_DENIED:
					Title = "<font color='#ff8888'>"
							+ mParent.string(R.string.POS_CARD_DENIED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"error\">"
							+ htmlEncode(tmpPOS.Reason) + "</div>";
					break;
				// InitialAccountChargeApproved (03)
				case inPos.ACCOUNT_APPROVED:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_ACCOUNT_APPROVED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"approved\">"
							+ mParent.string(R.string.POS_AUTH_CODE)
							+ htmlEncode(tmpPOS.AuthNumber) + "</div>";
					break;
				// InitialAccountChargeDenied (04)
				case inPos.ACCOUNT_DENIED:
					Title = "<font color='#ff8888'>"
							+ mParent.string(R.string.POS_ACCOUNT_DENIED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"error\">"
							+ htmlEncode(tmpPOS.Reason) + "</div>";
					break;
				// InitialAccountChargeApprovedWithBalance (05)
				case inPos.CARD_APPROVED_BALANCE:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_CHARGE_APPROVED_WITH_BALANCE)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"approved\">"
							+ mParent.string(R.string.POS_AUTH_CODE)
							+ htmlEncode(tmpPOS.AuthNumber) + "</div>";
					break;
				// CashApproved (08)
				case inPos.CASH_APPROVED:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_CASH_APPROVED)
							+ "</font>";
					break;

				case inPos.CARD_BALANCE_RESPONSE:// Balance Response
					Title = mParent.string(R.string.POS_CARD_BALANCE_RESPONSE);
					Resp = "<div id=\"receipt\">";
					Resp += mParent.string(R.string.POS_CARD)
							+ htmlEncode(tmpPOS.CardNumber) + "<br />";
					Resp += mParent.string(R.string.POS_CARD_BALANCE_REMAINING)
							+ tmpPOS.BalanceRemaining + "<br />";
					Resp += "</div>";
					break;
				case inPos.THIRD_PARTY_NOTIFICATION:// Notification
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_THIRD_PARTY_PAYMENT_NOTIFICATION)
							+ "</font>";
					Resp = "";
					if (tmpPOS.Reason != null && tmpPOS.Reason.length() > 0) {
						Resp += "<div id=\"receipt\">" + htmlEncode(tmpPOS.Reason)
								+ "<br />";
					} else {
						Resp += "<div id=\"receipt\">"
								+ mParent.string(R.string.POS_THIRD_PARTY_PAYMENT_NOTIFICATION_MSG,
										"POS_THIRD_PARTY_PAYMENT_NOTIFICATION_MSG")
								+ "<br />";
					}

					Resp += "</div>";
					break;
				case inPos.THIRD_PARTY_AUTHORIZATION:// Now - notification
					if (tmpPOS.Approved) {
						Title = "<font color='#88ff88'>"
								+ mParent.string(R.string.POS_THIRD_PARTY_PAYMENT_AUTHORIZATION)
								+ "</font>";
					} else {
						Title = "<font color='#ff8888'>"
								+ mParent.string(R.string.POS_THIRD_PARTY_PAYMENT_AUTHORIZATION)
								+ "</font>";
						Resp = "<div id=\"pos_head\" class=\"error\">"
								+ htmlEncode(tmpPOS.Reason) + "</div>";
					}
					break;
				}
				if (tmpPOS.SubType == inPos.THIRD_PARTY_NOTIFICATION || tmpPOS.SubType == inPos.CARD_BALANCE_RESPONSE) {
					// Don't send the message if it is just a notification

				} else {
					Resp += Receipt;
				}
				Resp = "<table width=\"100%\" border=\"0\"><tr ><td width=\"90%\"  class='header' >&nbsp;"
						+ Title
						+ "</td><td  class='header'  align=\"center\">"
						+ tmpResponseTime.format("%H:%M") + "&nbsp;</td></tr>"
						+ "<tr><td colspan=\"2\"><table width=\"100%\"><tr><td>"
						+ Resp;
				Resp += "</td></tr></table>";
			} else {
				Resp += Receipt;
			}
		}
		return Resp;

	}
	
	@JavascriptInterface
	public void jobResponse(String pageId, String sID) {
		String jobPage = mParent.jobResponse(pageId, sID);
		if (jobPage.length() > 0)
			mWaitingPage = jobPage;
	}


	@JavascriptInterface
	public int getFareOfferTimeOut() {
		int timeout = 30;
		if (mParent.st.now.lastTerminalConfig != null) {
			timeout = mParent.st.now.lastTerminalConfig.keyTimers.Accept;
		}
		if (timeout<15)
		{
			timeout = 15;
		}
		if (mParent.st.fares.onJob() && mParent.st.fares.currJob.Job.TimeOutAppended) {
			if (mParent.st.fares.currJob.Job.TimeOut > 0 && mParent.st.fares.currJob.Job.TimeOut < timeout) {
				timeout = (int) mParent.st.fares.currJob.Job.TimeOut;
			}
		}
		return timeout;
	}

	/*
	 * Builds the key list for the fare offer frame; reject keys are blanked
	 * when rejecting the offer is not allowed
	 */
	@JavascriptInterface
	public String getFareOfferKeys() {
		FrameStatus frame = getFrame("offer");
		String html = "<ul>";
		if (frame != null) {
			for (int i = 0; i < frame.keys.size(); i++) {
				int key = frame.keys.get(i)[0];

				if (getFareOfferRejectAllowed()||!(key==8||key==130||key==131)) {
					html += addKey(frame.keys.get(i)[0]);
				}
				else
					html+=addKey(0);
			}
		} else {
			html += addKey(7);
			html += addKey(0);
			html += addKey(0);
			if (getFareOfferRejectAllowed())
				html += addKey(8);
			else
				html += addKey(0);
		}
		html += "</ul>";
		return html;
	}

	@JavascriptInterface
	public boolean showAmount() {
		if (mParent.set.isEnabled4(1L << 24)
				&& (!mParent.st.fares.onJob() || (mParent.st.fares.currJob.StartedinPricingZone && mParent.st.fares.currJob.inPricingZone)))
		{
			return false;
		}
		return true;
	}
	
	@JavascriptInterface
	public boolean getFareOfferETARequired() {
		if (mParent.set.isEnabled2(1l<<2) || (mParent.st.fares.onJob() && mParent.st.fares.currJob.Job.EtaRequired == true))
		{
			return true;
		}
		return false;
	}
	
	@JavascriptInterface
	public boolean getFareOfferRejectAllowed() {
		boolean rejectAllowed = true;
		try {
			if (mParent.st.now.lastTerminalConfig != null) {
				rejectAllowed = mParent.st.now.lastTerminalConfig.allowJobReject;
			}
			if (mParent.st.lastJobOffer != null
					&& mParent.st.lastJobOffer.Job != null
					&& mParent.st.lastJobOffer.Job.RejectAllowed == false)
				rejectAllowed = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rejectAllowed;
	}

	@JavascriptInterface
	public String getJobId() {
		return "" + mParent.currJobToView;
	}

	@JavascriptInterface
	public String getJobType(String view) {
		try {
			String JobType = "<img src='../Images/Invoice.png' alt='Form' />";
			String Name = mParent.string(R.string.FARE_OFFER);
			if (view.contains("new")) {
				if (mParent.st.fares.onJob()) {
					if (mParent.st.fares.currJob.Job.ManifestJob) {
						JobType = "<img src='../Images/Manifest.png' alt='Form' />&nbsp;";
						Name = mParent.string(R.string.MANIFEST_OFFER);
					} else {
						if(mParent.st.fares.getCurrent().Job.JobProviderAppended)
							JobType = "<img src='../Images/Provider"+ mParent.st.fares.getCurrent().Job.JobProvider+ ".png' alt='"+ mParent.st.fares.getCurrent().Job.JobProvider+ "' />&nbsp;";
						else
							JobType = "<img src='../Images/Invoice.png' alt='Offer' />&nbsp;";
					}
				} else {
					JobType = "<img src='../Images/Invoice.png' alt='Offer' />&nbsp;";
				}
			}
			if (view.contains("new:map")) {
				if (mParent.set.isEnabled(1048576L)
						&& mParent.st.fares.currJob.Job != null) {
					if (mParent.st.fares.currJob.Job.Display1stLine) {
						Name = mParent.st.fares.currJob.Job.FirstLineText;
					} else {
						if (mParent.st.fares.currJob.Job.ExtraInfoAppended) {
							Name = "";
						}
					}
					if (mParent.st.fares.currJob.Job.ExtraInfoAppended) {
						Name = Name + " "
								+ mParent.st.fares.currJob.Job.ExtraInfo;
					}
					if (mParent.set.isEnabled5(8192L)) {
						Name = Name + " "
								+ mParent.st.fares.currJob.Job.Notes;
					}
					if (Name.length()>25)
					{
						Name  = Name.substring(0, 25) +"...";
					}
					Name = htmlEncode(Name);
				}
			}
			return JobType + Name;
		} catch (Exception e) {
			mParent.Rec.log("JS",
					"getJobType: Error" + e.getMessage());
			return "";
		}
	}

	@JavascriptInterface
	public String getCurrentJobNumber()
	{
		String jobNumber = "";
		try {
			if (mParent.st.fares.onJob() && mParent.st.fares.currJob.Job.JobNumberAppended)
					jobNumber = "#" + mParent.st.fares.currJob.Job.JobNumber;
		} catch (Exception e) {
			mParent.Rec.log("JS",
					"getCurrentJobNumber: Error" + e.getMessage());
		}
		Log.d("getCurrentJobNumber"," " +jobNumber);
		return jobNumber;
	}
	
	
	@JavascriptInterface
	public String getJobProviderImage(String view) {
		String JobType = "<img src='../Images/Invoice.png' alt='Job' />";
		
		try {
			if (mParent.st.fares.onJob()) {
				if (mParent.st.fares.currJob.Job.ManifestJob) {
					JobType = "<img src='../Images/Manifest.png' alt='Form' />";
				} else {
					if(mParent.st.fares.getCurrent().Job.JobProviderAppended)
						JobType = "<img src='../Images/Provider"+ mParent.st.fares.getCurrent().Job.JobProvider+ ".png' alt='"+ mParent.st.fares.getCurrent().Job.JobProvider+ "' />";
				}
			}
		} catch (Exception e) {
			mParent.Rec.log("JS",
					"getJobProviderImage: Error" + e.getMessage());
			JobType = "<img src='../Images/Invoice.png' alt='Form' />";
		}
		
		return JobType;
	}
	
	@JavascriptInterface
	public String getJobDetails(String detail) {

		String rVal = "";
		try {
			JobState item = null;
			if (detail.contains("job:new")) {
				if (mParent.st.manifest.currLeg != null) {
					item = mParent.st.manifest.currLeg;
				} else {
					item = mParent.st.fares.currJob;
				}
			} else {
				if (mParent.currJobToView != -1)
					item = mParent.st.fares.Items.get(mParent.currJobToView);
			}
			if (item == null)
				item = mParent.st.fares.getCurrent();
			
			if (detail.equalsIgnoreCase("pairing"))
			{
				if (item != null && item.PC != null && (item.PS==null || !item.PS.acked)) {
						rVal = "<a href=\"#\" onclick=\"DriveLinQ.inflatePairingCode();\">"
								+ ((item.PC.pairingCode.length()==7)?(item.PC.pairingCode.substring(0, 3)+"-"+item.PC.pairingCode.substring(3, 7)):item.PC.pairingCode)
								+ "</a>";
					}
				return rVal;
			}
			if (item != null && item.Job != null) {
				if (detail.equalsIgnoreCase("pickup")) {
					rVal = htmlEncode(item.Job.PickAddr);
					if (item.Job.PickUpCoordAppended)
						rVal = "<a href=\"#\" onclick=\"getItem('navigate:pickup');\">"
								+ rVal + "</a>";
				}
				else if (detail.equalsIgnoreCase("dest")) {
					rVal = htmlEncode(item.Job.DestAddr);
					if (item.Job.DropOffCordAppended)
						rVal = "<a href=\"#\" onclick=\"getItem('navigate:dropoff');\">"
								+ rVal + "</a>";
				} else if (detail.equalsIgnoreCase("name")) {
					rVal = htmlEncode(item.Job.PassengerName);
				} else if (detail.equalsIgnoreCase("phone")) {
					rVal = htmlEncode(item.Job.PassPhoneNum);
				} else if (detail.equalsIgnoreCase("account")) {
					rVal = htmlEncode(item.Job.AccountNumber);
				} else if (detail.equalsIgnoreCase("signature")) {
					if (item.Job.SignRequired)
						rVal = "<a href=\"#\" onclick=\"getItem('signature');\"><img class='ghost' src='../Images/Signature.png' alt='Sign' /></a>";
				} 
				else if (detail.equalsIgnoreCase("provider")) {
					if (item.Job.JobProviderAppended)
						rVal = "<a href=\"#\" onclick=\"getItem('provider');\"><img class='ghost' src='../Images/Provider"
								+ item.Job.JobProvider
								+ ".png' alt='"
								+ item.Job.JobProvider
								+ "' /></a>";
				} else if (detail.equalsIgnoreCase("messages")) {
					rVal = "<ul class='jobmessages'>";
					if (item.Msgs != null) {
						Time tmpTime = new Time();
						for (int iCnt = item.Msgs.size() - 1; iCnt > -1; iCnt--) {
							tmpTime.set(item.Msgs.get(iCnt).TimeStamp);
							rVal += "<li><span>"
									+ tmpTime.format("%H:%M") + "</span> " + htmlEncode(item.Msgs.get(iCnt).Text)
									+ "</li>";
						}
					}
					rVal += "</ul>";
				} else if (detail.equalsIgnoreCase("details")) {
					if (item.Job.PassPhoneNum.trim().length() > 5) {
						if (!mParent.set.isEnabled3(128L)) {
							rVal = htmlEncode(item.Job.Details.replace(item.Job.PassPhoneNum.trim(), ""));
						} else {
							rVal = htmlEncode(item.Job.Details);
						}
					} else {
						rVal = htmlEncode(item.Job.Details);
					} 
					if(item.Job.ExtraInfoAppended || (item.Job.ExtraInfo!=null && item.Job.ExtraInfo.length()>0))
						rVal +="<br />"+htmlEncode(item.Job.ExtraInfo);
					
					rVal = checkURL(rVal);
			
					if(item.priceEstimate!=null&&item.priceEstimate.Price>0)
					{
						rVal+="<br />"+item.priceEstimate.formattedPrice+"<br />";
					}
					if (item.PC != null)
					{
						rVal+="<br />";
						if (item.PS==null || !item.PS.acked)
						{
							rVal+="<a href=\"#\" onclick=\"DriveLinQ.inflatePairingCode();\">"
									+ mParent.string(R.string.PAIRING_CODE) + " "
									+ ((item.PC.pairingCode.length()==7)?(item.PC.pairingCode.substring(0, 3)
											+ "-" + item.PC.pairingCode.substring(3, 7)):item.PC.pairingCode)
									+ "</a>";
						}
						else
						{
							rVal+= mParent.string(R.string.PAIRING_CODE) + " " +
									((item.PC.pairingCode.length()==7)?(item.PC.pairingCode.substring(0, 3)
											+ "-" + item.PC.pairingCode.substring(3, 7)):item.PC.pairingCode);
						}
					}
				}
			}
		} catch (Exception e) {
			mParent.Rec.log("JS",
					"getJobDetails: Error" + e.getMessage());
		}
		return rVal;
	}
	@JavascriptInterface
	public String getJobDetailsInJSON(String detail) {

		String rVal = "";
		try {
			JobState item = null;
			if (detail.contains("job:new")) {
				if (mParent.st.manifest.currLeg != null) {
					item = mParent.st.manifest.currLeg;
				} else {
					item = mParent.st.fares.currJob;
				}
			} else {
				if (mParent.currJobToView != -1)
					item = mParent.st.fares.Items.get(mParent.currJobToView);
			}
			if (item != null && item.Job != null) {
			    Gson gson = new Gson();
			    rVal = gson.toJson(item.Job);
			}
		} catch (Exception e) {
			mParent.Rec.log("JS",
					"getJobDetailsToJSON: Error" + e.getMessage());
		}
		Log.d("JS",
					"Job JSON:" + rVal );

		return rVal;
	}
	private static String htmlEncode(String s)
	{
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	// Replaces the first link in the text with a "more details" link that opens it in a frame
	private String checkURL(String str)
	{
		if (mParent.set.isEnabled3(134217728L))
		{
			String link = "";
			if (str.contains("HTTP://"))
			{
				int end = str.indexOf(" ",str.indexOf("HTTP://"));
				link = str.substring(str.indexOf("HTTP://"),(end < 0 ? str.length() : end));
			}
			if (str.contains("HTTPS://"))
			{
				int end = str.indexOf(" ",str.indexOf("HTTPS://"));
				link = str.substring(str.indexOf("HTTPS://"),(end < 0 ? str.length() : end));
			}
			if (link.length()>0)
			{
				String newString = link;
				if (link.contains("\n"))
					newString = link.replaceAll("\n","");
				if (link.contains("<br />"))
					newString = link.replaceAll("<br />","");
				
				str = str.replaceFirst(Pattern.quote(link), Matcher.quoteReplacement("<br /><a href='javascript:showFrame(\""+newString+"\");'>" + mParent.string(R.string.MORE_DETAILS) + "</a><br />"));
			}
			mParent.Rec.log("JS:JobDetails",str);
		}
		return str;
	}
	@JavascriptInterface
	public String getJob(String CurrJob) {
		String rVal = "";
		try {
			JobState item = null;

			// "joboffer" is the offer on screen: the current job, or a job offered beside it.
			if (CurrJob.contains("joboffer")) {
				item = mParent.findOffer("0");
			} else if (CurrJob.contains("job:new")) {
				if (mParent.st.manifest.currLeg != null) {
					item = mParent.st.manifest.currLeg;
				} else {
					item = mParent.st.fares.currJob;
				}

			} else {
				if (mParent.currJobToView != -1)
					item = mParent.st.fares.Items.get(mParent.currJobToView);
			}
			if (item != null) {
				rVal = getJobDetails(item);
			}

		} catch (Exception e) {
			mParent.Rec.log("JS","getJob: Error: " + e.getMessage());
		}
		return rVal;
	}


	// Determines whether the SW Keyboard is visible or not
	@JavascriptInterface
	public boolean isSWKeyboardVisible() {
		InputMethodManager imm = (InputMethodManager) mParent.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		Log.e("JS","Result :" + imm.isActive() + " " + imm.isAcceptingText() + " " + imm.isFullscreenMode());

		return imm.isFullscreenMode();
	}

	/**
	 * Generate the Html for job events
	 * 
	 * @param params
	 *            - identifies whether this is for offered job or a
	 *            manifest/current job or a job details via logs
	 * @return Html
	 */
	@JavascriptInterface
	public String getJobEvents(String params) {
		String json = "";
		JobState job = null;

		try {
			// "job:new" prefers the current manifest leg over the current fare job. Otherwise
			// currJobToView indexes fares.Items, and -1 means nothing is selected.
			if (params.contains("job:new"))
				if (mParent.st.manifest.currLeg != null)
					job = mParent.st.manifest.currLeg;
				else
					job = mParent.st.fares.currJob;
			else if (mParent.currJobToView != -1)
				job = mParent.st.fares.Items.get(mParent.currJobToView);

			// SBR jobs get no event table, and any failure also yields an empty string.
			if (job != null && !job.Job.SBR)
				json = getJobEvents(job);
		} catch (Exception e) {
			mParent.Rec.log("JS", "getJobEvents: Error" + e.getMessage());
		}

		return json;
	}
	
	/**
	 * Embed a navigation icon to the Html
	 * 
	 * @param params - no specific purpose to the params for now
	 * @return Html
	 */
	@JavascriptInterface
	public String getNavigate(String params) {
		String json = "";
		
		try {
			JobState job = null;
			
			if (mParent.st.manifest.currLeg != null) 
				job = mParent.st.manifest.currLeg;
			else 
				job = mParent.st.fares.currJob;
			
			if (job != null && !job.Job.SBR) {
				String Items = "";

				// Have not picked up the pax
				if (job.OnBoard.TimeStamp == 0 && job.Job.PickUpCoordAppended)
					Items = "getItem('navigate:pickup')";

				// passenger onboard, not dropped off
				if (job.OnBoard.TimeStamp != 0 && job.DropOff.TimeStamp == 0 && job.Job.DropOffCordAppended)
					Items = "getItem('navigate:dropoff')";				

				if (Items.length() > 0) {
					json = "<a href=\"#\" onclick=\"" + Items + "\">";
					json += "<img src=\"../Images/Compass.png\" />";
					json += "</a>";
				}
			}
		} catch (Exception e) {
			mParent.Rec.log("JS", "getNavigate: Error" + e.getMessage());
		}

		return json;
	}

	/**
	 * Generate the Html for Job events. Used in Jobdetails and Logs
	 * 
	 * @param job
	 *            - the JobState object for which Html needs to be generated
	 * @return HTML for job
	 */
	@JavascriptInterface
	public String getJobEvents(JobState job) {
		Time t = new Time();
		t.setToNow();
		long zeroTime = 0;
		int itemCount = 0;

		// start the table and a row. Later, add as many columns as the number
		// of events
		// and close the table. Each column has an image identifying the event
		// and the time corresponding to the event.
		String json = "<table width=\"100%\" border=\"0\"><tr >";

		// received
		if (job.Received.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed80.png\" /></span>";

			t.set(job.Received.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// Arrive
		if (job.OnScene.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed29.png\" /></span>";

			t.set(job.OnScene.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// No Show
		if (job.NoShow.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed5.png\" /></span>";

			t.set(job.NoShow.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// call out
		if (job.Callout.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed6.png\" /></span>";

			t.set(job.Callout.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// Onboard
		if (job.OnBoard.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed2.png\" /></span>";

			t.set(job.OnBoard.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// Off
		if (job.DropOff.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/keyed13.png\" /></span>";

			t.set(job.DropOff.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// cancel
		if (job.Cancel.TimeStamp != zeroTime) {
			itemCount++;
			json += "<td width=\"20%\"   align=\"center\">";
			json += "<span><img class='status' src=\"../Images/fare2c.png\" /></span>";

			t.set(job.Cancel.TimeStamp);
			json += t.format("%H:%M");
			json += "</td>";
		}

		// All the tables should fill the space given horizontally - so
		// place empty columns if the number of events are less than
		// five.
		while (itemCount < 5) {
			json += "<td width=\"20%\"   align=\"center\">";
			json += "&nbsp;";
			json += "</td>";
			itemCount++;
		}

		// Close the tables that was opened upfront
		json += "</tr></table>";

		return json;
	}

	/**
	 * Generates a string that describes the events and positions.
	 * 
	 * @param params
	 *            identifies the JobState object at hand
	 * @return string - the description of events and location
	 */
	@JavascriptInterface
	public String getJobEventsLocations(String params) {
		String json = "";
		JobState job = null;

		// "joboffer" is tested before "job:new". In the manifest case job stays null, so the
		// manifest locations are not overwritten below.
		if (params.contains("joboffer"))
			job = mParent.st.lastJobOffer;
		else if (params.contains("job:new"))
			if (mParent.st.manifest != null && mParent.st.manifest.currJob != null)
				json = getManifestLocations();
			else
				job = mParent.st.fares.currJob;
		else if (mParent.currJobToView != -1)
			job = mParent.st.fares.Items.get(mParent.currJobToView);

		if (job != null)
			json = getJobEventsLocations(job);

		return json;
	}

	/**
	 * Generate a string describing the pickup and dropoff locations of the
	 * jobs in the current manifest. This is going to be used to display the
	 * markers in map view
	 * 
	 * @return the string describing the locations with some geospatial
	 *         information. '\n' is used as a delimiter between the locations
	 */
	@JavascriptInterface
	public String getManifestLocations() {
		// Each line has the form "address|icon|lat|lon". Any '|' in the address becomes a space
		// because '|' is the field separator. ManifestType 2 uses the pickup icon and 3 the
		// dropoff icon. Pickup coordinates win when both are appended, and other types are
		// skipped.
		Manifest manifestObj = mParent.st.manifest;
		String locations = "";
		int index = 0;

		while (index < manifestObj.Items.size()) {
			JobState job = manifestObj.Items.get(index);

			if (job.Job.ManifestType == 2 && job.Job.PickUpCoordAppended)
				locations += job.Job.PickAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";
			else if (job.Job.ManifestType == 2 && job.Job.DropOffCordAppended)
				locations += job.Job.DestAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.DropLat + "|"
						+ job.Job.DropLon + "\n";
			else if (job.Job.ManifestType == 3 && job.Job.PickUpCoordAppended)
				locations += job.Job.PickAddr.replace("|", " ") + "|../Images/dropoff.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";
			else if (job.Job.ManifestType == 3 && job.Job.DropOffCordAppended)
				locations += job.Job.DestAddr.replace("|", " ") + "|../Images/dropoff.png|" + job.Job.DropLat + "|"
						+ job.Job.DropLon + "\n";

			index++;
		}

		return locations;
	}

	/**
	 * 
	 * @param job
	 *            - The current job for which the list needs to be generated
	 * @return the string describing the sequence of events that took place with
	 *         some geospatial information. '\n' is used as a delimiter between
	 *         the events
	 */
	@JavascriptInterface
	public String getJobEventsLocations(JobState job) {
		Time t = new Time();
		t.setToNow();
		long zeroTime = 0;
		String json;
		json = "";

		// received
		if (job.Received.TimeStamp != zeroTime && job.Received.Lattitude != 0 && job.Received.Longitude != 0) {
			t.set(job.Received.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed80.png|" + job.Received.Lattitude + "|" + job.Received.Longitude
					+ "\n";
		}

		// Arrive
		if (job.OnScene.TimeStamp != zeroTime && job.OnScene.Lattitude != 0 && job.OnScene.Longitude != 0) {
			t.set(job.OnScene.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed29.png|" + job.OnScene.Lattitude + "|" + job.OnScene.Longitude
					+ "\n";
		}

		// No Show
		if (job.NoShow.TimeStamp != zeroTime && job.NoShow.Lattitude != 0 && job.NoShow.Longitude != 0) {
			t.set(job.NoShow.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed5.png|" + job.NoShow.Lattitude + "|" + job.NoShow.Longitude
					+ "\n";
		}

		// call out
		if (job.Callout.TimeStamp != zeroTime && job.Callout.Lattitude != 0 && job.Callout.Longitude != 0) {
			t.set(job.Callout.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed6.png|" + job.Callout.Lattitude + "|" + job.Callout.Longitude
					+ "\n";
		}

		// Onboard
		if (job.OnBoard.TimeStamp != zeroTime && job.OnBoard.Lattitude != 0 && job.OnBoard.Longitude != 0) {
			t.set(job.OnBoard.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed2.png|" + job.OnBoard.Lattitude + "|" + job.OnBoard.Longitude
					+ "\n";
		}

		// Off
		if (job.DropOff.TimeStamp != zeroTime && job.DropOff.Lattitude != 0 && job.DropOff.Longitude != 0) {
			t.set(job.DropOff.TimeStamp);
			json += t.format("%H:%M") + "|../Images/keyed13.png|" + job.DropOff.Lattitude + "|" + job.DropOff.Longitude
					+ "\n";
		}

		// The pickup and dropoff markers come after the event markers and use the address as their
		// label.
		if (job.Job != null) {
			if (job.Job.PickUpCoordAppended)
				json += job.Job.PickAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";

			if (job.Job.DropOffCordAppended)
				json += job.Job.DestAddr.replace("|", " ") + "|../Images/dropoff.png|" + job.Job.DropLat + "|"
						+ job.Job.DropLon + "\n";
		}

		return json;
	}

	@JavascriptInterface
	public String getJobLocations(JobState job) {
		Time t = new Time();
		t.setToNow();
		String json;
		json = "";

		// Only the pickup marker is produced, with the same format as the other location lines.
		if (job.Job != null)
			if (job.Job.PickUpCoordAppended)
				json += job.Job.PickAddr.replace("|", " ") + "|../Images/pickup.png|" + job.Job.PickLat + "|"
						+ job.Job.PickLon + "\n";

		return json;
	}
	
	/**
	 * Logs the vehicle marker usage reported by the map page
	 * 
	 * @param params
	 */
	@JavascriptInterface
	public void setVehicleMarkerCount(String params) {
		// This only logs the reported usage together with the current memory status.
		mParent.Rec.log("DriveLinQ.Map", "Vehicle Marker usage:" + params);
		mParent.Rec.log("DriveLinQ", mParent.getMemStatus(true));
	}

	/**
	 * Generate the position and the device (GPS or Network) that was the source
	 * - the information that needs to be present to display the vehicle marker
	 * 
	 * @return string representing the vehicle marker
	 */
	@JavascriptInterface
	public String getVehicleMarker() {
		// The format is "vehicleID|icon|lat|lon|accuracy". A GPS quality above 1 uses the GPS
		// position with a fixed accuracy of 10. Otherwise the last CurrentLocation is used,
		// falling back to 10000 when it has no accuracy. Without either, the result is empty.
		String data = "";
		int accuracy = 10000;

		if (mParent.TaxiLinQGPS.status.Qual > 1) {
			data = "";
			data += mParent.set.getVehicleID() + "|../Images/vehicle.png|" + mParent.TaxiLinQGPS.position.Lat + "|"
					+ mParent.TaxiLinQGPS.position.Lng + "|";

			if (mParent.TaxiLinQGPS.status.Qual > 1)
				accuracy = 10;

			data += accuracy + "\n";
		} else {
			// The marker uses whatever CurrentLocation holds right after this request, which may
			// be null.
			mParent.requestCurrentLocation();
			if (mParent.CurrentLocation != null) {
				data = "";
				data += mParent.set.getVehicleID() + "|../Images/current.png|" + mParent.CurrentLocation.getLatitude()
						+ "|" + mParent.CurrentLocation.getLongitude() + "|";

				if (mParent.CurrentLocation.hasAccuracy())
					accuracy = (int) mParent.CurrentLocation.getAccuracy();

				data += accuracy + "\n";
			}
		}
		
		Log.d("DriveLinQ", "getVehicleMarker:" + data);		

		return data;
	}

	@JavascriptInterface
	public String getMarkers(String params) {
		String json = "";

		// The tests run in this order on purpose. "jobdetails" and "joboffer" both contain "job",
		// so they must be checked before the plain "job" test. If nothing matches and no job is in
		// progress, the result is empty.
		if (params.contains("jobdetails"))
			json += getJobEventsLocations(params);
		else if (params.contains("joboffer")) {
			if (mParent.st.lastJobOffer != null)
				json += getJobLocations(mParent.st.lastJobOffer);
		} else if (params.contains("job"))
			json += getJobEventsLocations(params);
		else if (mParent.st.fares.onJob())
			json += getJobEventsLocations("job:new");

		Log.d("DriveLinQ", "getMarkers:" + json);

		return json;
	}

	@JavascriptInterface
	private String AmountToString(int amount) {
		// For example, with currency "$", 1205 gives "$12.05" and 7 gives "$0.07", because
		// single-digit cents get a leading zero.
		String currency = mParent.set.getCurrency();
		String cents = currency + (amount / 100) + ".";
		String frac = (amount % 100) + "";

		cents += frac.length() < 2 ? "0" + frac : frac;
		return cents;
	}

	/**
	 * Returns the Html for Payment details of the given job.
	 * 
	 * @param params
	 *            - indicates which particular job is involved here
	 * @return The Html with the payment summary
	 */
	@JavascriptInterface
	public String getJobPayment(String params) {
		JobState job = null;

		// Job selection follows the same rules as getJobEvents. Jobs without Job details return an
		// empty string.
		if (params.contains("job:new"))
			if (mParent.st.manifest.currLeg != null)
				job = mParent.st.manifest.currLeg;
			else
				job = mParent.st.fares.currJob;
		else if (mParent.currJobToView != -1)
			job = mParent.st.fares.Items.get(mParent.currJobToView);

		return job != null && job.Job != null ? getJobPaymentDetails(job) : "";
	}

	public String getJobPaymentDetails(JobState job) {
		String json = null;

		try {
			json = "<table class='payment'>";

			// iterate through the list of items in the JobState and for every item
			// with "type" as 3 - which is the description of the fare component
			// create a row in the table denoting the description as the first
			// column and the amount in the second column
			if (job.Items != null) {
				int index = 0;

				while (index < job.Items.size()) {
					Item item = job.Items.get(index);

					// Only type 3 items, the fare components, produce a row of description and
					// amount.
					if (item.Type == 3) {
						// Prefixing "0" lets an empty Value parse as 0. A null Value is also taken
						// as 0.
						String value = item.Value == null ? "0" : "0" + item.Value;
						int intVal = Integer.parseInt(value);
						json += "<tr><td>" + htmlText(item.Description) + "</td><td>" + AmountToString(intVal) + "</td></tr>";
					}

					index++;
				}
			}

			json += "</table>";
		} catch (Exception e) {
			Log.e("DriveLinQ", "getJobDetails error:" + e.getMessage());
		}

		return json;
	}

	private String getSBRJobDetails(JobState job) {
		String json = "";

		try {
			String firstLine = job.Job.FirstLineText;

			// Only '<' and '>' are escaped in the first line, notes and extra text.
			if (firstLine != null && firstLine.length() > 0)
				json = firstLine.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

			json += "<br />";
			json += "<ul class=\"sbr\">";

			if (job.Job.ServiceLocations != null) {
				int index = 0;
				// set once the first location that is not done has been shown zoomed
				boolean firstPending = false;

				while (index < job.Job.ServiceLocations.size()) {
					serviceLocation loc = job.Job.ServiceLocations.get(index);

					// Locations with a zero latitude or longitude are skipped, but index still
					// advances. The 'navigate:via' index therefore stays the position in
					// ServiceLocations, not the count of items shown.
					if (loc.Lat != 0 && loc.Lon != 0) {
						String time = "";
						String comments = "";
						String srcStatus = "";
						
						String map = "&nbsp<span class=\"map init\" onclick=\"DriveLinQ.getItem('navigate:via', '" + index + "');\" >&#61992;</span>&nbsp"; 

						if (loc.Type == serviceLocation.TYPE_DROPOFF)
							map = "&nbsp<span class=\"map dropoff\" onclick=\"DriveLinQ.getItem('navigate:via', '" + index + "');\" >&#61992;</span>&nbsp"; 

						// A time of "00:00" is treated the same as no time and is not shown.
						if (loc.TimeDate.length() > 0 && !loc.TimeDate.equalsIgnoreCase("00:00"))
							time = "<span class=\"time " + (loc.Status == serviceLocation.STATUS_DONE ? "done" : "")  + "\">" + htmlText(loc.TimeDate) + "</span>&nbsp;";

						// Status 1 (onsite) reports stop state 3 on click, while status 2 (late)
						// and unknown statuses report 1. Done stops get no click handler on the
						// address or the map icon.
						switch (loc.Status) {
						case serviceLocation.STATUS_ONSITE:
							comments += " <span>" + htmlText(loc.Comments) + "</span>";
							srcStatus += " onsite\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 3);\"";
							map = "&nbsp<span class=\"map done\">&#61992;</span>&nbsp";
							break;
						case serviceLocation.STATUS_LATE:
							map = "&nbsp<span class=\"map late\" onclick=\"DriveLinQ.getItem('navigate:via', '" + index + "');\" >&#61992;</span>&nbsp"; 
							comments += " <span>" + htmlText(loc.Comments) + "</span>";
							srcStatus += " late\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
							break;
						case serviceLocation.STATUS_DONE:
							comments += " <span class=\"done\" >" + htmlText(loc.Comments) + "</span>";
							srcStatus += " done\"";
							map = "&nbsp<span class=\"map done\">&#61992;</span>&nbsp";
							break;
						default:
							comments += " <span>" + htmlText(loc.Comments) + "</span>";
							srcStatus = " \" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
						}
						comments = map + comments + getPassengersList(job.Job.passengers, loc.id);
						String state = "zoomout";
						String CSS = "zoomed";

						// Only the first location not yet done (Status 3) is shown zoomed with a
						// zoomout toggle. Done locations and all later ones are regular with
						// zoomin. A location of any Type uses up the first slot, even a Type that
						// adds no list item.
						if (firstPending || loc.Status == serviceLocation.STATUS_DONE) {
							CSS = "regular";
							state = "zoomin";
						} else
							firstPending = true;

						// The class attribute is left open here. Every branch of the switch above
						// ends srcStatus with the closing quote, so any new status case must do
						// the same.
						if (loc.Type == serviceLocation.TYPE_VIA) 
							json += "<li class=\"sbr " + CSS + "\" >" + time + "<span class=\"address via" + srcStatus + ">" + htmlText(loc.Address.trim()) + "</span>" + comments + "<div class=\"" + state + "\" onclick=\"zoom(this);\" >&nbsp;</div></li>";
						else if (loc.Type == serviceLocation.TYPE_PICKUP) 
							json += "<li class=\"sbr " + CSS + "\" >" + time + "<span class=\"address pickup" + srcStatus + ">" + htmlText(loc.Address.trim()) + "</span>" + comments + "<div class=\"" + state + "\" onclick=\"zoom(this);\" >&nbsp;</div></li>";
						else if (loc.Type == serviceLocation.TYPE_DROPOFF)
							json += "<li class=\"sbr " + CSS + "\" >" + time + "<span class=\"address dropoff" + srcStatus + ">" + htmlText(loc.Address.trim()) + "</span>" + comments + "<div class=\"" + state + "\" onclick=\"zoom(this);\" >&nbsp;</div></li>";
					}
					index++;
				}
			}

			json += "</ul>";

			// Append the notes
			if (job.Job.Notes != null && job.Job.Notes.length() > 0)
				json += "<br />" + job.Job.Notes.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

			if (job.Job.ExtraNotes != null && job.Job.ExtraNotes.length() > 0)
				json += "<br />" + job.Job.ExtraNotes.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

			if (job.Job.ExtraInfoAppended || (job.Job.ExtraInfo != null && job.Job.ExtraInfo.length() > 0))
				json += "<br />" + job.Job.ExtraInfo.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}	


/*
 * Builds the HTML for a job's details, including stops, passengers, pricing and payment
 * rows, and picks the frame to show for a given name.
 */

    private static String htmlEscape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private static String jsStringEscape(String s) {
        if (s == null) return null;
        String js = s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
        return htmlEscape(js);
    }

    private String getPassengersList(ArrayList<Customer> passengers, int stopId){
        String ret = "";
        if (passengers != null){
            String passengerList = "";
            for (int i = 0; i < passengers.size(); ++i) {
                Customer customer = passengers.get(i);
                if (customer.pickupId == stopId || customer.dropoffId == stopId) {

                    String state = "";
                    switch (customer.State) {
                        case Customer.STATE_ENROUTE:
                            state = " enrouted";
                            break;
                        case Customer.STATE_ONSITE:
                            state = " onsited";
                            break;
                        case Customer.STATE_CALLOUT:
                            state = " calledout";
                            break;
                        case Customer.STATE_NOSHOW:
                            state = " noshowed";
                            break;
                        case Customer.STATE_PICKUP:
                            state = " pickedup";
                            break;
                        case Customer.STATE_DROPOFF:
                            state = " droppedoff";
                            break;
                        default:
                            state = "";
                            break;
                    }

                    String pax = "";
                    pax = "<li><span class=\"passenger" + state + "\" onclick=\"DriveLinQ.processPassenger("
                            + stopId + "," + customer.id + ");"
                            + "\">" + htmlEscape(customer.Name) + "</span>"
                            + "&nbsp;<span class=\"phone" + state + "\" onclick=\"DriveLinQ.callPassenger("
                            + stopId + "," + customer.id + ", '" + jsStringEscape(customer.PhoneNumber) + "');"
                            + "\">" + ((mParent.set.isEnabled3(128L))? htmlEscape(customer.PhoneNumber) : "CALL OUT") + "</span> " + htmlEscape(customer.Comments) + ""
                            + "" + "</li>";

                    passengerList += pax;
                }
            }

            ret = ((passengerList.length() > 0)? "<ul class=\"passengers\" >" + passengerList + "</ul>" : "");
        }
        return  ret;
    }

    @JavascriptInterface
    public String getJobDetails(JobState job){
        String ret = "";
        String details = "";

        try{
            if(job.Job.SBR){
                details = getSBRJobDetails(job);
            }
            else {
                details = job.Job.Details;

                if (job.Job.ExtraInfoAppended || (job.Job.ExtraInfo != null && job.Job.ExtraInfo.length() > 0)) {
                    details += "\n" + job.Job.ExtraInfo;
                }

                details = details.replaceAll("<", "&lt;");
                details = details.replaceAll(">", "&gt;");

                if (job.Job.PassPhoneNum.trim().length() > 5) {
                    if (!mParent.set.isEnabled3(128L)) {
                        details = details.replace(job.Job.PassPhoneNum.trim(), "");
                    } else {
                        if (mParent.withModem()) {
                            details = details.replace(
                                    job.Job.PassPhoneNum.trim(),
                                    "<a class=\"phone\""
                                            + " href=\"#\""
                                            + " onclick=\"getItem('callPhone');\">"
                                            + job.Job.PassPhoneNum.trim()
                                            + "</a>");
                        } else {
                            details = details.replace(
                                    job.Job.PassPhoneNum.trim(),
                                    "<span class=\"phone\">"
                                            + job.Job.PassPhoneNum.trim()
                                            + "</span>");
                        }
                    }
                }
                if (job.Job.AnotherPhone.trim().length() > 5) {
                    if (mParent.withModem()) {
                        details = details.replace(
                                job.Job.AnotherPhone.trim(),
                                "<a class=\"mobile\""
                                        + " href=\"#\""
                                        + " onclick=\"getItem('callAnotherPhone');\">"
                                        + job.Job.AnotherPhone.trim()
                                        + "</a>");
                    } else {
                        details = details.replace(
                                job.Job.AnotherPhone.trim(),
                                "<span class=\"mobile\">"
                                        + job.Job.AnotherPhone.trim()
                                        + "</span>");
                    }
                }

                if (job.Job.ServiceLocations != null) {
                    for (int i = 0; i < job.Job.ServiceLocations.size(); ++i) {
                        serviceLocation loc = job.Job.ServiceLocations.get(i);
                        if ((loc.Lat != 0 && loc.Lon != 0)) {

                            String passengers = " " + htmlEscape(loc.Comments) + getPassengersList(job.Job.passengers, loc.id);

                            String style = "";
                            if (loc.TimeDate.length() > 0 && !loc.TimeDate.equalsIgnoreCase("00:00")) {
                                style += "<span class=\"time\">" + htmlEscape(loc.TimeDate) + "</span>&nbsp;";
                            }

                            String status = "";
                            switch (loc.Status) {
                                case serviceLocation.STATUS_ONSITE:
                                    status = " onsite\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 3);\"";
                                    break;
                                case serviceLocation.STATUS_LATE:
                                    status = " late\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
                                    break;
                                case serviceLocation.STATUS_DONE:
                                    status = " done\"";
                                    break;
                                default:
                                    status = " \" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
                                    break;
                            }

                            if (loc.Type == serviceLocation.TYPE_VIA) {
                                String symbol = "";
                                if (mParent.set.isEnabled6(2048L) && loc.Status != serviceLocation.STATUS_DONE) {
                                    symbol = " " + symbolspan("#ff7777",
                                            "DriveLinQ.processStop(" + loc.id + ", " + 5 + ");",
                                            mParent.sym.find(21, "&#xF0CE;"));
                                }
                                details = details.replace(loc.Address.trim(), style + "<span class=\"address via" + status + ">" + loc.Address.trim() + "</span>" + symbol + passengers);
                            } else if (loc.Type == serviceLocation.TYPE_PICKUP) {
                                if (mParent.set.isEnabled4(2147483648L) &&
                                        job.OnBoard.TimeStamp != 0 && job.DropOff.TimeStamp == 0)
                                    details = details.replace(loc.Address.trim(), "...");
                                else
                                    details = details.replace(loc.Address.trim(), style + "<span class=\"address pickup" + status + ">" + loc.Address.trim() + "</span>" + passengers);
                            } else if (loc.Type == serviceLocation.TYPE_DROPOFF) {
                                if (mParent.set.isEnabled4(1073741824L) && job.OnBoard.TimeStamp == 0)
                                    details = details.replace(loc.Address.trim(), "...");
                                else
                                    details = details.replace(loc.Address.trim(), style + "<span class=\"address dropoff" + status + ">" + loc.Address.trim() + "</span>" + passengers);
                            }
                        }
                        Log("getJobDetails: stop:" + loc.toString());
                    }
                } else if (job.Job.PickupDetails != null) {
                    if (job.Job.PickupDetails.Address.trim().length() > 0) {
                        if(mParent.set.isEnabled4(2147483648L) &&
                                job.OnBoard.TimeStamp != 0 && job.DropOff.TimeStamp == 0)
                            details = details.replace(job.Job.PickupDetails.Address.trim(), "...");
                        else if (job.Job.PickUpCoordAppended) {
                            details =
                                    details.replace(
                                            job.Job.PickupDetails.Address.trim(),
                                            "<a class=\"address pickup\" href=\"#\""
                                                    + " onclick=\"getItem('navigate:pickup');\">"
                                                    + job.Job.PickupDetails.Address
                                                    + "</a>");
                        }
                    }

                    if (job.Job.DropoffDetails.Address.trim().length() > 0) {
                        if(mParent.set.isEnabled4(1073741824L) && job.OnBoard.TimeStamp == 0)
                            details = details.replace(job.Job.DropoffDetails.Address.trim(), "...");
                        else if (job.Job.DropOffCordAppended) {
                            details =
                                    details.replace(
                                            job.Job.DropoffDetails.Address.trim(),
                                            "<a class=\"address dropoff\" href=\"#\""
                                                    + " onclick=\"getItem('navigate:dropoff');\">"
                                                    + job.Job.DropoffDetails.Address
                                                    + "</a>");
                        }
                    }

                } else {
                    if (job.Job.PickAddr.trim().length() > 0) {
                        if(mParent.set.isEnabled4(2147483648L) &&
                                job.OnBoard.TimeStamp != 0 && job.DropOff.TimeStamp == 0)
                            details = details.replace(job.Job.PickAddr.trim(), "...");
                        else if (job.Job.PickUpCoordAppended) {
                            details =
                                    details.replace(
                                            job.Job.PickAddr.trim(),
                                            "<a class=\"address pickup\" href=\"#\""
                                                    + " onclick=\"getItem('navigate:pickup');\">"
                                                    + job.Job.PickAddr + "</a>");
                        }
                    }

                    if (job.Job.DestAddr.trim().length() > 0) {
                        if(mParent.set.isEnabled4(1073741824L) && job.OnBoard.TimeStamp == 0)
                            details = details.replace(job.Job.DestAddr.trim(), "...");
                        else if (job.Job.DropOffCordAppended) {
                            details =
                                    details.replace(
                                            job.Job.DestAddr.trim(),
                                            "<a class=\"address dropoff\" href=\"#\""
                                                    + " onclick=\"getItem('navigate:dropoff');\">"
                                                    + job.Job.DestAddr + "</a>");
                        }
                    }
                }

                details = checkURL(details);
            }

            if(job.priceEstimate != null && job.priceEstimate.Price > 0){
                details += "<br />" + job.priceEstimate.formattedPrice + "<br />";
                details += mParent.string(R.string.GOING) + " <a class=\"address\" href=\"#\" onclick=\"getItem('navigate:dropoff');\">" + htmlEscape(job.priceEstimate.Title) +"</a>";
            }

            if(job.PC != null) {
                if(job.PS != null && job.PS.acked)
                    details += ("\n" + mParent.string(R.string.PAIRING_CODE) + " " + ((job.PC.pairingCode.length() == 7 )? job.PC.pairingCode.substring(0, 3) + "-" + job.PC.pairingCode.substring(3, 7) : job.PC.pairingCode));
                else
                    details += ("<br /><a href=\"#\" onclick=\"DriveLinQ.inflatePairingCode();\">" + mParent.string(R.string.PAIRING_CODE) + " " + ((job.PC.pairingCode.length() == 7 )? job.PC.pairingCode.substring(0, 3) + "-" + job.PC.pairingCode.substring(3, 7) : job.PC.pairingCode) + "</a>");
            }

            details = details.replaceAll("\n", "<br />");
            details = "<div id='jobdetails'>" + details + "</div>";
            Log.d("JobDetails", details);
        } catch (Exception e){
            Log.e("DriveLinQ", "getJobDetails error:" + e.getMessage());
        }

        ret = "<div id='job'>"
                + "<table width=\"100%\" border=\"0\">"
                + "<tr><td><table width=\"100%\"><tr><td>"
                + "<table>"
                + "<tr><td colspan=\"2\">" + details + "</td></tr>";


        if(job.Type == 1){
            ret += "<tr>"
                    + "<td colspan=\"2\">"
                    + ((job.OnBoard.Description != null)? mParent.string(R.string.FROM) + job.OnBoard.Description + "<br />" : "")
                    + ((job.DropOff.Description != null)? mParent.string(R.string.TO) + job.DropOff.Description : "")
                    + "</td>"
                    + "</tr>";
        }
        if(job.Done.TimeStamp != 0 && (job.Items != null)){
            ret += "<tr><td><div id=\"pay_details\"><table width=\"100%\"><tr><td>"
                    + "<table class=\"Main\">";

            String payType = "";
            if(job.Appoval != null) {
                switch (job.Appoval.SubType) {
                    case inPos.CARD_APPROVED:
                        payType = mParent.string(R.string.PAY_TYPE_CHARGE) + " " + job.Appoval.AuthNumber + " / " + job.Appoval.SequenceNumber;
                        break;
                    case inPos.ACCOUNT_APPROVED:
                        payType = mParent.string(R.string.PAY_TYPE_ACCOUNT);
                        break;
                    case inPos.CARD_APPROVED_BALANCE:
                        payType = mParent.string(R.string.PAY_TYPE_CHARGE) + " : " + job.Appoval.AuthNumber + " / " + job.Appoval.SequenceNumber;
                        break;
                    case inPos.THIRD_PARTY_AUTHORIZATION:
                        switch (job.Appoval.PaymentType) {
                            case inPos.PAYMENT_TYPE_ACCOUNT:
                                payType = mParent.string(R.string.PAY_TYPE_ACCOUNT);
                                break;
                            case inPos.PAYMENT_TYPE_CASH:
                                payType = mParent.string(R.string.PAY_TYPE_CASH);
                                break;
                            case inPos.PAYMENT_TYPE_CREDIT_PLC:
                            case inPos.PAYMENT_TYPE_DEBIT:
                                payType = mParent.string(R.string.PAY_TYPE_CHARGE) + " : " + job.Appoval.AuthNumber + " / " + job.Appoval.SequenceNumber;
                                break;
                        }
                        break;
                }
                if (payType.length() > 0)
                    ret += "<tr><td>" + mParent.string(R.string.PAYMENT) + "</td><td>" + payType + "</td></tr>";
            }
            if(mParent.set.isEnabled4(33554432L)) {
                if (job.Appoval != null) {
                    boolean approved = job.Appoval.Approved;
                }

                if (job.Amount <= 0 || (job.Amount == job.trip.fare + job.trip.extras + job.trip.tax)) {
                    ret += "<tr><td>" + mParent.string(R.string.JOB_FARE) + "</td><td>" + AmountToString(job.trip.fare) + "</td></tr>";
                    if (job.trip.extras > 0) {
                        ret += "<tr><td>" + mParent.string(R.string.JOB_EXTRAS) + "</td><td>" + AmountToString(job.trip.extras) + "</td></tr>";
                    }
                    if (job.trip.tax > 0) {
                        ret += "<tr><td>" + mParent.string(R.string.JOB_TAX) + "</td><td>" + AmountToString(job.trip.tax) + "</td></tr>";
                    }
                } else {
                    ret += "<tr><td>" + mParent.string(R.string.JOB_FARE) + "</td><td>" + AmountToString(job.Amount) + "</td></tr>";
                }

                if (job.Surcharge > 0) {
                    ret += "<tr><td>" + mParent.string(R.string.JOB_SURCHARGE) + "</td><td>" + AmountToString(job.Surcharge) + "</td></tr>";
                }
                if (job.Tip > 0) {
                    ret += "<tr><td>" + mParent.string(R.string.JOB_TIP) + "</td><td>" + AmountToString(job.Tip) + "</td></tr>";
                }
                if (job.Fee > 0) {
                    ret += "<tr><td>" + mParent.string(R.string.JOB_FEE) + "</td><td>" + AmountToString(job.Fee) + "</td></tr>";
                }
                if (job.Tolls > 0) {
                    ret += "<tr><td>" + mParent.string(R.string.JOB_TOLLS) + "</td><td>" + AmountToString(job.Tolls) + "</td></tr>";
                }
                if (job.Discount > 0) {
                    ret += "<tr><td>" + mParent.string(R.string.JOB_DISCOUNT) + "</td><td>-" + AmountToString(job.Discount) + "</td></tr>";
                }
                int amount = job.Amount + job.Fee + job.Tip + job.Tolls + job.Surcharge + job.Tax - job.Discount;
                if ((job.Amount != job.trip.fare + job.trip.extras + job.trip.tax) && job.Tax > 0)
                    ret += "<tr><td>" + mParent.string(R.string.JOB_TAX) + "</td><td>+" + AmountToString(job.Tax) + "</td></tr>";
                ret += "<tr><td>" + mParent.string(R.string.JOB_TOTAL) + "</td><td>" + AmountToString(amount) + "</td></tr>";
            }
            ret += "</table></div>"
                    + "</td></tr>";

        }
        ret += "</table>"
                + "</td></tr>"
                + "</table>"
                + "</div>";

        return ret;
    }

    private FrameStatus getFrame(String name) {
        FrameStatus ret = null;
        if (mParent.frames.List != null && mParent.frames.List.Items.size() > 0) {
            int status = mParent.st.getStatus();
            if(mParent.st.isSuspended()){
                status = Constants.STATUS_SUSPENDED;
            }

            // frame mode that follows from the current status
            int statusMode = 4;
            switch (status) {
                case Constants.STATUS_LOGGED_IN:
                    if (mParent.st.now.OutOfCar ||
                            (mParent.st.now.lastZonePosition != null && mParent.st.now.lastZonePosition.PrimaryZoneNumber == 999)){
                        statusMode = 1;
                    }
                    else{
                        if(!mParent.st.now.ArroAvailable) statusMode = 0;
                    }
                    break;

                case Constants.STATUS_BOOKED_IN:
                    if (mParent.st.GoingHome()) statusMode = 1;
                    else if (!mParent.st.now.ArroAvailable) statusMode = 0;
                    break;

                case Constants.STATUS_ENROUTE:
                    if(mParent.st.manifest.currJob != null)
                        statusMode = 1;
                    else if(mParent.st.fares.currJob != null && mParent.st.fares.currJob.OnScene.TimeStamp > 0)
                        statusMode = 2;
                    else statusMode = 0;
                    break;

                case Constants.STATUS_HIRED:
                    if(mParent.st.manifest.currJob != null)
                        statusMode = 1;
                    else statusMode = 0;
                    break;

                default:
                    statusMode = 0;
                    break;
            }

            // frame mode requested for the given frame name
            int mode = 2;
            if(name.contains("voice")){
                if(mParent.p != null && mParent.rec.recording())
                    mode = 1;
                else
                    mode = statusMode;
            }
            else if (name.contains("gps")) {
                if (mParent.NMEA != null) mode = 1;
                else mode = statusMode;
            }
            else if (name.contains("pos")){
                mode = 0;
            }
            else if (name.contains("job:new")){
                if((mParent.st.manifest != null && mParent.st.manifest.currJob != null) ||
                        (mParent.st.fares.currJob != null && mParent.st.fares.currJob.Job != null && mParent.st.fares.currJob.Job.ManifestJob)){
                    name = selectManifestFrame();
                    mode = statusMode;
                }
                else if((mParent.taximeter == null || mParent.taximeter.GetStatus() != ITaximeter.STATE_STOPPED) &&
                        (mParent.p == null || mParent.st.now.iMtrState != CmiInterface.METER_TIME_OFF)){
                    mode = statusMode;
                }
            }
            else {
                mode = statusMode;
            }

            if(!mParent.st.isConnected()){
                ret = mParent.frames.find(name, status, 3);
                if (ret == null)
                    ret = mParent.frames.find(name, Constants.STATUS_DISCONNECTED, mode);
            }
            else {
                ret = mParent.frames.find(name, status, mode);
            }
        }

        return ret;
    }

    
    @JavascriptInterface
    public String getJobKeys(String mode) {
    	
    	String keys = "<ul>";
    	
    	// Only "job:new" builds keys into the returned HTML. Every other mode returns "<ul></ul>"
    	// and sets the bottom bar instead.
    	if( mode.equalsIgnoreCase("job:new") ) {
    		
    		// A configured frame for the mode wins. The hard-coded keys below apply only when
    		// getFrame returns null.
    		FrameStatus frame = getFrame(mode);
    		if( frame != null ) {
    			
    			for( int i=0; i<frame.keys.size(); i++ ) {
    				int[] action = frame.keys.get(i);
    				keys += addKey(0);					
    			}
    			
    		} else {
    			
    			// Statuses without a case get no keys
        		switch( mParent.st.getStatus() ) {
	    			// Each listed status contributes exactly four addKey entries.
	    			case Constants.STATUS_IDLE:
	    			case Constants.STATUS_LOGGED_IN:
	    			case Constants.STATUS_BOOKED_IN:
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
	    			break;
	        		case Constants.STATUS_ENROUTE:
			    		keys += addKey(0);
			    		keys += addKey(0);
			    		keys += addKey(0);
			    		keys += addKey(0);	        			
	        		break;
	    			case Constants.STATUS_HIRED:
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
		    			keys += addKey(0);
	    			break;
	    			case Constants.STATUS_PAYMENT:
	    			case Constants.STATUS_CHARGE_VERIFY:
	        			keys += addKey(0);
	        			keys += addKey(0);
	        			keys += addKey(0);
	        			keys += addKey(0);
	    			break;	    				
    			}
    			
    		}
    		
    	} else {
    		
    		FrameStatus frame = getFrame("job:details");
    		if( frame != null ) {
    			   			 
    			mParent.setBottomBar(mode, frame);
    			
    		} else {
    			
    			FrameStatus myframe = new FrameStatus();
    			myframe.Id = 0;
    			myframe.Sub = 0;    			
    			
   				int[] pickup = new int[] { 22 };
   				int[] complete = new int[] { 21 };   				
   				int[] left = new int[] { 0 };
   				int[] right = new int[] { 0 };
   				// The left key shows unless the first job is viewed. -1 counts as "has a previous
   				// job". With 3 fares: index 0 gives right only, index 2 gives left only, and -1
   				// gives left only.
   				if( mParent.currJobToView > 0 || mParent.currJobToView == -1 ) {
   					left = new int[] { 40 };
   				}
   				// -1 never gets a right key. With no fares, size()-1 is -1, so index 0 gets no
   				// right key either.
   				if( mParent.currJobToView < (mParent.st.fares.Items.size()-1) && mParent.currJobToView != -1 ) {
   					right = new int[] { 39 };
   				}
   				
				// With peripherals, print and a blank slot go in first. Pickup and complete then
				// move from slots one and two to slots three and four, for six entries instead of
				// four.
				if( !mParent.set.getWithPeripherals().contains("none") ) {   				
	   				int[] print = new int[] { 75 };
	   				int[] nil = new int[] { 0 };   				
	    			myframe.keys.add(print);
	    			myframe.keys.add(nil);
				}
    			
    			myframe.keys.add(pickup);
    			myframe.keys.add(complete);
    			myframe.keys.add(left);
    			myframe.keys.add(right);
    			
    			mParent.setBottomBar(mode, myframe);
    		}
    		
    	}
    	
    	// For every mode except "job:new", the result is "<ul></ul>".
    	keys += "</ul>";
    	
    	return keys;
    }
    
    @JavascriptInterface
    public void showJobItem(String mode) {
    	mParent.showJobItem(mode);
    }    
    
    
    /**
     * Always sets the "receipt" bar and returns "<ul></ul>".
     */
    @JavascriptInterface
    public String getReceiptKeys() {
    	    	
    	String keys = "<ul>";
    	
		keys += "</ul>";
		    	    	
    	FrameStatus myframe = new FrameStatus();
    	myframe.Id = 0;
    	myframe.Sub = 0;    	

		int[] close = new int[] { 24 };
		// Unlike the job-details bar, print keeps its slot as 0 when peripherals are off. The
		// receipt bar therefore always has exactly four keys in a fixed order.
		int[] print = new int[] { 0 };
		int[] left = new int[] { 0 };
		int[] right = new int[] { 0 };
		if( mParent.currJobToView > 0 || mParent.currJobToView == -1 ) {
			left = new int[] { 36 };
		}
		// Same bounds as the job-details navigation: -1 or the last index gets no right key.
		if( mParent.currJobToView < (mParent.st.fares.Items.size()-1) && mParent.currJobToView != -1 ) {
			right = new int[] { 35 };
		}
		
		if( !mParent.set.getWithPeripherals().contains("none") ) {
	    	print = new int[] { 75 };
		}
		
		myframe.keys.add(close);
		myframe.keys.add(print);
		myframe.keys.add(left);
		myframe.keys.add(right);
		
		mParent.setBottomBar("receipt", myframe);
		
    	return keys;
    }    
    
    public String getShiftreportKeys() {
    	
    	String keys = "<ul>";    	
    	
    	keys += addKey(0);
    	keys += addKey(0);
    	keys += addKey(0);
    	keys += addKey(0);	
    	
    	FrameStatus myframe = new FrameStatus();
    	myframe.Id = 0;
    	myframe.Sub = 0;    	

		int[] close = new int[] { 75 };
		    	
		myframe.keys.add(new int[] { 0 });
		myframe.keys.add(close);
		myframe.keys.add(new int[] { 0 });
		myframe.keys.add(new int[] { 0 });
		
		mParent.setBottomBar("shift:report", myframe);		
		
    	keys += "</ul>";
		    	    		
    	return keys;
    }
    
    @JavascriptInterface
    public String getActiveJobListKeys(String key) {
    	    	
    	String keys = "<ul>";    	    	
    	    	
		// A configured "active:list" frame wins. Otherwise all four slots are 0.
		FrameStatus frame = getFrame("active:list");
		if( frame != null ) {
			   			 
			mParent.setBottomBar(key, frame);
			
		} else {
			
			FrameStatus myframe = new FrameStatus();
			myframe.Id = 0;
			myframe.Sub = 0;    			
				
			myframe.keys.add(new int[] { 0 });
			myframe.keys.add(new int[] { 0 });
			myframe.keys.add(new int[] { 0 });
			myframe.keys.add(new int[] { 0 });
		
			mParent.setBottomBar(key, myframe);
		}    	
    	    	    	
		keys += "</ul>";
			    	    		
    	return keys;    	
    }    
    
    @JavascriptInterface
    public String getJobListKeys(String key) {
    	    	
    	String keys = "<ul>";    	    	
    	// "all" looks up the "job:list" frame. Any other key is used directly as the frame name
    	// and as the bar key.
    	if( key.contentEquals("all") ) {
    		
    		FrameStatus frame = getFrame("job:list");
    		if( frame != null ) {
    			   			 
    			mParent.setBottomBar(key, frame);
    			
    		} else {
    			
    			FrameStatus myframe = new FrameStatus();
    			myframe.Id = 0;
    			myframe.Sub = 0;    			
    			
	   			int[] close = new int[] { 23 };   			
	   				
    			myframe.keys.add(new int[] { 0 });
    			myframe.keys.add(close);
    			myframe.keys.add(new int[] { 0 });
    			myframe.keys.add(new int[] { 0 });
    		
    			mParent.setBottomBar(key, myframe);
    		}
    		
    	} else {
    		
    		FrameStatus frame = getFrame(key);
    		if( frame != null ) {
    			   			 
    			mParent.setBottomBar(key, frame);
    			
    		} else {
    			
    			FrameStatus myframe = new FrameStatus();
    			myframe.Id = 0;
    			myframe.Sub = 0;    			
    			
	   			int[] first = new int[] { 165 };
	   			int[] close = new int[] { 168 };
	   			int[] left = new int[] { 167 };
	   			int[] right = new int[] { 169 };	   			    			
    				
    			myframe.keys.add(first);
    			myframe.keys.add(close);
    			myframe.keys.add(left);
    			myframe.keys.add(right);
    		
    			mParent.setBottomBar(key, myframe);
    		}
    	}
		
    	keys += "</ul>";
			    	    		
    	return keys;
    }     
    
    @JavascriptInterface
    public String getJobList(String mode) {
    	
    	// This loading text is returned unchanged when the chosen source is null. If parsing
    	// throws, content keeps whatever it held before the exception.
    	String content = "<center><br /><h4>" + mParent.string(R.string.LOADING,"LOADING") + "</h4></center>";
    	
    	try {
    		
    		if( mode.contentEquals("all") ) {
    			
    			content = getJobHistoryList(mode);
    			
    		} else if( mode.contentEquals("unassigned") ) {
    			
    			if( mParent.st.Unassigned != null ) {
    				// Each source must hold its rows at result.data. A missing level throws and is
    				// swallowed below.
    				content = getUnassigned(mParent.st.Unassigned.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else if( mode.contentEquals("nexthours") ) {
    			
    			if( mParent.st.nextHours != null ) {
    				content = getNextHours(mParent.st.nextHours.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else if( mode.contentEquals("nextday") ) {
    			
    			if( mParent.st.nextDay != null ) {
    				content = getNextDay(mParent.st.nextDay.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else if( mode.contentEquals("preassigned") ) {
    			
    			if( mParent.st.preAssigned != null ) {
    				content = getPreassigned(mParent.st.preAssigned.getJSONObject("result").getJSONArray("data"));
    			}
    			
    		} else {
    			// Any mode not listed above gets the no-info message.
    			content = "<center><br /><h3>" + mParent.string(R.string.FUTURE_JOBS_NO_INFO,"FUTURE_JOBS_NO_INFO") + "</h3></center>";
    		}    		    		    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	    	
    	return content;
    }
    
    private String getUnassigned(JSONArray mArray) {
    	
    	// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared.
    	// Parsing uses the default time zone because the pattern has no zone field.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");		
		
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	// A null array yields an empty list. An empty array yields the "nothing" message
	    	// without any list markup.
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.JOBS_NOTHING,"JOBS_NOTHING") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			int zone = item.getInt("pick_up_zone");
	    			
	    			String position = "";
	    			
	    			// When this flag is set, the position column stays empty. Otherwise the zone
	    			// alias is used, falling back to the numeric zone.
	    			if( !mParent.set.isEnabled6(16384L) ) {
	    				if( item.has("pick_up_zone_alias") ) position = item.getString("pick_up_zone_alias");
	    				if( position.length()==0 ) position = String.valueOf(zone);
	    			}
	    			
	    			int fare_number = item.getInt("fare_number");
	    			// getInt throws for a missing or non-numeric field. The row then never
	    			// appears, and the catch ends the list at the previous item.
	    			item.getInt("passengers_count");
	    			String pickup_address = "";
	    			
	    			if( item.has("pick_up_address") ) pickup_address = item.getString("pick_up_address");
	    			
	    			Date pu = format.parse(item.getString("pick_up_time"));    			
	    			new SimpleDateFormat("HH:mm").format(pu);    			    			
	    			    			
	    			Double pu_lat = item.getDouble("pick_up_lat");
	    			Double pu_lng = item.getDouble("pick_up_lng");    			
	    			
	    			String vehicle_type = "VT:ANY";
	    			JSONArray vehicle_types = item.getJSONArray("vehicle_types");
	    			
	    			// An empty array keeps "VT:ANY". Otherwise the text is "VT:" plus each type
	    			// followed by a space, e.g. "VT:Sedan Van ".
	    			if( vehicle_types!=null ) {
	    				if( vehicle_types.length()>0 ) {
	    					vehicle_type = "VT:";
	    					for( int x=0; x<vehicle_types.length(); x++ ) {
	    						vehicle_type += vehicle_types.getString(x) + " ";
	    					}
	    				}
	    			}
	    			
	    			String distance = mParent.getDistanceTo(pu_lat,pu_lng);
	    			
	    			// A server-supplied distance replaces the locally computed one.
	    			if( item.has("distance") ) {
	    				double dist = item.getDouble("distance");
	    				if( mParent.set.isEnabled2(1073741824L) ) {
	    					// Converts kilometres to miles: 10 km becomes "6.21 mi". String.format
	    					// uses the default locale, so the decimal separator may be a comma.
	    					dist = dist * 0.621371192;
	    					distance = String.format("%.2f mi",dist);
	    				} else {
	    					distance = String.format("%.2f km",dist);
	    				}
	    			}
					
	    			// fare_number is an int, so only digits reach the inline handler.
	    			result += "<li onclick='sendBid(" + fare_number + ");'>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += "#" + fare_number + " " + TextUtils.htmlEncode(pickup_address) + "<br />" + TextUtils.htmlEncode(vehicle_type);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result += TextUtils.htmlEncode(position) + "<br />" + distance;
		    				result += "</td>";
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }
    
    /**
     * Same fields as getUnassigned, but shows pickup time instead of fare and address. Rows are
     * not clickable, and the server distance is ignored.
     */
    private String getNextHours(JSONArray mArray) {
    	
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");		
		
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.FUTURE_JOBS_NOTHING_NEXT_HOURS,"FUTURE_JOBS_NOTHING_NEXT_HOURS") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			int zone = item.getInt("pick_up_zone");
	    			
	    			String position = "";
	    			
	    			if( !mParent.set.isEnabled6(16384L) ) {
	    				if( item.has("pick_up_zone_alias") ) position = item.getString("pick_up_zone_alias");
	    				if( position.length()==0 ) position = String.valueOf(zone);
	    			}
	    			
	    			item.getInt("fare_number");
	    			item.getInt("passengers_count");
	    			
	    			Date pu = format.parse(item.getString("pick_up_time"));    			
	    			// Shows hours and minutes only, e.g. "14:05".
	    			String isodate = new SimpleDateFormat("HH:mm").format(pu);    			    			
	    			    			
	    			Double pu_lat = item.getDouble("pick_up_lat");
	    			Double pu_lng = item.getDouble("pick_up_lng");    			
	    			
	    			String vehicle_type = "VT:ANY";
	    			JSONArray vehicle_types = item.getJSONArray("vehicle_types");
	    			
	    			if( vehicle_types!=null ) {
	    				if( vehicle_types.length()>0 ) {
	    					vehicle_type = "VT:";
	    					for( int x=0; x<vehicle_types.length(); x++ ) {
	    						vehicle_type += vehicle_types.getString(x) + " ";
	    					}
	    				}
	    			}
	    			
	    			String distance = mParent.getDistanceTo(pu_lat,pu_lng);
	    			
	    			result += "<li>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += isodate + "<br />" + TextUtils.htmlEncode(vehicle_type);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result += TextUtils.htmlEncode(position) + "<br />" + distance;
		    				result += "</td>";
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }
    
    private String getNextDay(JSONArray mArray) {
    	
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.FUTURE_JOBS_NOTHING_NEXT_DAY,"FUTURE_JOBS_NOTHING_NEXT_DAY") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			// In this feed "zone" is the number and "pick_up_zone" is the display name.
	    			// The other lists read pick_up_zone as an int.
	    			int zone = item.getInt("zone");
	    			
	    			String zone_name = "";
	    			
	    			if( item.has("pick_up_zone") ) zone_name = item.getString("pick_up_zone");
	    			if( zone_name.length() == 0 ) zone_name = String.valueOf(zone);
	    			
	    			String time_range = item.getString("time_range");
	    			int booking_count = item.getInt("booking_count");
	    			
	    			result += "<li>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += TextUtils.htmlEncode(zone_name);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result += TextUtils.htmlEncode(time_range);
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					// Appended as the plain int.
		    					result += booking_count;
		    				result += "</td>";		    					    				
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }
    
    
    private String getPreassigned(JSONArray mArray) {
    	
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	
    	String result = "<ul class=\"joblist\" >";
    	    	
    	try {
	    	if( mArray != null ) {
	    		
	    		if( mArray.length() == 0 ) return "<center><br /><h4>" + mParent.string(R.string.FUTURE_JOBS_NOTHING_ASSIGNED,"FUTURE_JOBS_NOTHING_ASSIGNED") + "</h4></center>";
	    		
	    		for( int i=0; i<mArray.length(); i++ ) {
	    			JSONObject item = mArray.getJSONObject(i);
	    			
	    			int fare_number = item.getInt("fare_number");
	    			    			    			
	    			Date pu = format.parse(item.getString("pick_up_time"));    			
	    			String isodate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pu);
	    			
	    			String passenger = "";
	    			
	    			JSONArray passengers = item.getJSONArray("passengers");
	    			if( passengers != null ) {
	    				for( int y=0; y<passengers.length(); y++ ) {
	    					JSONObject passengerItem = passengers.getJSONObject(y);
	    					
	    					// "name" takes precedence. "passenger_name" is read only when "name"
	    					// is absent.
	    					if( passengerItem.has("name") ) {	    					
		    					// org.json's getString returns the text "null" for a JSON null, so
		    					// such names are skipped.
		    					if( !passengerItem.getString("name").contentEquals("null") ) {
		    						passenger += "<span class='passenger'>" + TextUtils.htmlEncode(passengerItem.getString("name")) + "</span>";
		    					}
	    					} else if( passengerItem.has("passenger_name") ) {
	    						if( !passengerItem.getString("passenger_name").contentEquals("null") ) {
	    							passenger += "<span class='passenger'>" + TextUtils.htmlEncode(passengerItem.getString("passenger_name")) + "</span>";
	    						}	    						
	    					}
	    					
	    					// Phone numbers appear only when this flag is set.
	    					if( passengerItem.has("phone") && mParent.set.isEnabled6(2L) ) {
	    						Log("http getPreassigned phone:" + passengerItem.getString("phone"));
	    						if( !passengerItem.getString("phone").contentEquals("null") ) {
	    							passenger += "<span class='phone'>" + TextUtils.htmlEncode(passengerItem.getString("phone")) + "</span>";
	    						}
	    					}	    					
	    					
	    					// Checks all passenger text so far, not just this passenger. A later
	    					// passenger with nothing shown still adds a line break.
	    					if( passenger.length()>0 ) passenger += "<br />";	    					
	    				}
	    			}
	    			
	    			String locations = "";
	    			
	    			JSONArray locations_item = item.getJSONArray("locations");
	    			if( locations_item != null ) {
	    				for( int y=0; y<locations_item.length(); y++ ) {
	    					JSONObject location = locations_item.getJSONObject(y);
	    					locations += "&nbsp;&nbsp;&nbsp;<span ";
	    					
	    					if( location.getString("stop_type").contains("Pickup") ) {
	    						locations += "class='address pickup'";
	    					}
	    					if( location.getString("stop_type").contains("Dropoff") ) {
	    						locations += "class='address dropoff'";
	    					} else {
	    						locations += "class='address via'";
	    					}
	    						    					
	    					// Each stop is indented with three non-breaking spaces and ends with a
	    					// line break.
	    					locations += ">" + TextUtils.htmlEncode(location.getString("address")) + "</span><br />";
	    				}
	    			}	    				    						    								
	    			
	    			result += "<li>";	    			
	    				result += "<table width='100%'><tr>";     	    			
		    				result += "<td>";
		    					result += "<span class='time'>" + isodate + "</span>" + " #" + fare_number + "<br/>" + passenger + locations;
		    				result += "</td>";
		    				result += "<td class='right'>";
		    					result = "" + result;
		    				result += "</td>";
	    				result += "</tr></table>";	    				
	    			result += "</li>";
	    		}    			    			    		
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	result += "</ul>";
    	    	
    	return result;
    }    


    @JavascriptInterface
    public String getJobHistoryList(String id) {
        String ret="<ul class=\"joblist\">";

        Time t = new Time(), n = new Time();
        n.setToNow();
        if(mParent.st.fares!=null) {
            // the payment class is kept from one fare to the next unless a fare sets its own
            String stat = "unknown";
            // Rows are built newest first, from the end of Items down to 0, but each row hands its
            // Items index to ShowDetails, so that index must still point at the same fare when the
            // row is clicked.
            for (int i = mParent.st.fares.Items.size()-1; i >= 0; i--) {
                JobState fare = mParent.st.fares.Items.get(i);
                t.set(fare.Received.TimeStamp);
                Log.d("getJobHistoryList", fare.toString());

                // A cancelled fare is not classified and keeps the class of the fare rendered just
                // before it. It also gets the "c" image suffix and no first-line text.
                if (fare.Cancel.TimeStamp==0) {
                    if (fare.Appoval != null) {
                        // Only an approved approval changes the class. An unapproved one, or a
                        // subtype not listed here, leaves the class carried over from the previous
                        // row.
                        switch (fare.Appoval.SubType) {
                            case inPos.CARD_APPROVED:
                            case inPos.CARD_APPROVED_BALANCE:
                                if (fare.Appoval.Approved)
                                    stat = "charge";
                                break;
                            case inPos.ACCOUNT_APPROVED:
                                if (fare.Appoval.Approved)
                                    stat = "account";
                                break;
                            case inPos.CASH_APPROVED:
                                if (fare.Appoval.Approved)
                                    stat = "cash";
                                break;
                            case inPos.THIRD_PARTY_AUTHORIZATION:
                                if (fare.Appoval.Approved)
                                    stat = "charge";
                                break;

                        }
                    } else {
                        // With no approval, the class comes from the matching transaction, and
                        // only when its POSResp is 1.
                        Transaction t2 = mParent.st.transactions.find(fare.Number, fare.Job.JobNumber);
                        if (t2 != null && t2.POSResp == Transaction.RESP_APPROVED)
                            switch (t2.TransSubType) {
                                case Transaction.TRANS_SUB_TYPE_CASH:
                                    stat="cash";
                                    break;
                                case Transaction.TRANS_SUB_TYPE_ACCOUNT:
                                    stat = "account";
                                    break;
                                case Transaction.TRANS_SUB_TYPE_CREDIT:
                                case Transaction.TRANS_SUB_TYPE_DEBIT:
                                case Transaction.TRANS_SUB_TYPE_PLC:
                                case Transaction.TRANS_SUB_TYPE_MAPI:
                                    stat="charge";
                                    break;
                            }
                    }
                    stat.contentEquals("unknown");
                }
                // Shows the date when the day of the month differs from today, otherwise hours and
                // minutes. An uncancelled fare needs a non-null Job, since its FirstLineText is
                // read.
                ret += "<li onclick=\"ShowDetails('" + i + "');"
                        + "\" class=\"" + stat + "\" >"
                        + "<img src=\"../Images/fare" + fare.Type + (fare.Cancel.TimeStamp!=0?"c":"d") + ".png\" />&nbsp;"
                        + (fare.Job!=null && fare.Job.JobNumberAppended ? fare.Job.JobNumber + " " : " ")
                        + t.format(n.monthDay != t.monthDay ? "%D" : "%H:%M")
                        + " " + (fare.Cancel.TimeStamp!=0? "" : htmlText(fare.Job.FirstLineText)) + "..."
                        + "</li>";

            }
        }
        ret += "</ul>";
        return ret;
    }

    @JavascriptInterface
    public void selectActiveJob(long id) {
        mParent.st.fares.selectActiveJob(id);
    }

    @JavascriptInterface
    public String getActiveJobsList(String id) {
        String ret="<ul class=\"joblist\">";

        Time t = new Time(), n = new Time();
        n.setToNow();
        JobState fare;
        if(mParent.st.fares!=null) {
            // Newest active job first.
            for (int i = mParent.st.fares.ActiveItems.size()-1; i >= 0; i--) {
                fare = mParent.st.fares.ActiveItems.get(i);
                t.set(fare.Received.TimeStamp);
                Log.d("getActiveJobsList", fare.toString());
                // With no Job, the list index stands in as the job number, and that value is what
                // selectActiveJob receives on click.
                long jobnum = i;
                if(fare.Job!=null)
                    jobnum = fare.Job.JobNumber;

                String stat = "unknown";
                // Only the row whose number matches the current job is styled "active".
                if(mParent.st.fares.currJob!=null && mParent.st.fares.currJob.Job!=null && mParent.st.fares.currJob.Job.JobNumber==jobnum)
                    stat = "active";
                // Defaults to the received time. A later stage overrides it in the order OnBoard,
                // then Callout, then OnScene, and sI picks the matching keyed icon.
                String sT = (n.monthDay != t.monthDay ? t.format("%D") : t.format("%H:%M")) + " ";
                String sI="80";
                if(fare.OnBoard.TimeStamp>0){
                    t.set(fare.OnBoard.TimeStamp);
                    sT = t.format("%H:%M");
                    sI="2";
                }else
                if(fare.Callout.TimeStamp>0){
                    t.set(fare.Callout.TimeStamp);
                    sT = t.format("%H:%M");
                    sI="6";
                }else
                if(fare.OnScene.TimeStamp>0){
                    t.set(fare.OnScene.TimeStamp);
                    sT = t.format("%H:%M");
                    sI="29";
                }

                String name = fare.Job!=null ? htmlText(fare.Job.PassengerName) : "";
                // The FARE_FLAGGED text is shown only when the pickup address is empty.
                String addr = mParent.string(R.string.FARE_FLAGGED,"FARE_FLAGGED");
                if(fare.Job!=null && fare.Job.PickAddr.length()>0)
                    addr = htmlText(fare.Job.PickAddr);
                ret += "<li onclick=\"DriveLinQ.selectActiveJob(" + jobnum + ");" + "\" class=\"" + stat + "\" >";
                    ret += "<table width='100%'><tr>";
                        ret += "<td>";
                            ret += "<img src=\"../Images/fare" + fare.Type + ".png\" />&nbsp;" + " #" + jobnum;
                        ret += "</td>";
                        ret += "<td>";
                            ret += name + "<br/>" + addr;
                        ret += "</td>";
                        ret += "<td class='right'>";
                            ret += "<img src=\"../Images/keyed" + sI + ".png\" />&nbsp;" + sT;
                        ret += "</td>";
                    ret += "</tr></table>";
                ret += "</li>";

            }
        }
        ret += "</ul>";
        return ret;
    }

    /**
     * String.valueOf turns null into the text "null", so encoding never fails on a null field and
     * shows that text instead.
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    @JavascriptInterface
    public String getMailId() {
        // Returns the current mail index as text, "-1" when the last text message is shown.
        return "" + mParent.currMail;
    }
     @JavascriptInterface
    public static String getTimeBreakdown(double duration) {
        long hours = (long) (duration / 3600.0);
        int minutes = (int) (duration / 60. % 60);
        int seconds = (int) (duration % 60.0);

        return String.format("%d:%02d:%02d",hours,minutes,seconds);
    }
    @JavascriptInterface
    public String getAbout() {
        String version = mParent.set.getVersion();

        int VerRelaseNum = mParent.set.getVersionCode();
        // Above 23000000 the version code itself is appended. Otherwise the CRC is appended, but
        // only when it is non-zero.
        version = version + (VerRelaseNum > 23000000 
                            ? " " + VerRelaseNum
                            : (mParent.MyCRC==0?"":" "+ mParent.MyCRC ) );

        Time tm = new Time();
        tm.setToNow();
        String ret="<div id='about'><table  width=\"100%\" border=\"0\">";
        ret+="<tr >";
	    ret += "<td class='header' width=\"70%\"  >&nbsp;DriveLinQ</td><td class='header' align=\"center\">"+version+"&nbsp;</td>";
        ret+="</tr>";

        ret += "<tr><td colspan=\"2\"><table width=\"100%\">";
        ret += "<tr><td align='right'>";
            ret += mParent.string(R.string.COMPANY);
        ret += "</td><td>";
            ret += getCompany();
        ret += "</td></tr>";

        ret += "<tr><td align='right'>";
            ret += mParent.string(R.string.FLEET);
        ret += "</td><td>";
            ret += getFleet();
            ret += " / ";
            ret += getTag();
        ret += "</td></tr>";

        ret += "<tr><td align='right'>";
            ret += mParent.string(R.string.UNIT);
        ret += "</td><td>";
            ret += getVehicleID();
            ret += "<br />";
            ret += getPhone();
            ret += "<br />";
        ret += mParent.net.getMy10DigitPhoneNumber();

        ret += "</td></tr>";

        try {
            // Any exception while reading the IMEI only drops this row, and the rest of the page
            // is still built.
            if (mParent.set.getIMEI() != null && mParent.set.getIMEI().length() > 0) {
                ret += "<tr><td align='right'>";
                ret += "IMEI";
                ret += "</td><td>";
                ret += mParent.set.getIMEI();
                ret += "</td></tr>";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(mParent.set.getDriverPhone().length()>0) {
            ret += "<tr><td align='right'>";
                ret += mParent.string(R.string.PHONE);
            ret += "</td><td>";
                ret += mParent.set.getDriverPhone();
            ret += "</td></tr>";
        }

        if(mParent.st.now.vehicle.alias.length()>0) {
            ret += "<tr><td align='right'>";
                ret += "";
            ret += "</td><td>";
                ret += getVehicleInfo();
            ret += "</td></tr>";
        }

        long drvID = mParent.st.getDriverID();
        if(drvID!=0)
        {
            ret += "<tr><td align='right'>";
                ret += mParent.string(R.string.DRIVER);
            ret += "</td><td>";
                ret += drvID;
            ret += "</td></tr>";
        }

        ret += "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>";

        // The odometer row appears only when isEnabled3(1) is set.
        if(mParent.set.isEnabled3(1)) {
            double odo = mParent.st.now.Reading.VehOdo;
            String odoStr = "";
            // miles when this flag is set, kilometres otherwise
            if (mParent.set.isEnabled2(1073741824L)) {
                // The reading is treated as metres, and 100 or less produces no row. For example,
                // 160934 gives "100.0 mi", and 5000 gives "5.0 km".
                if (odo > 100) {
                    odoStr = String.format(Locale.getDefault(), "%.1f", odo * 0.000621371192) + " mi";
                }
            } else if (odo >100) {
                    odoStr = String.format(Locale.getDefault(), "%.1f", odo * 0.001) + " km";
            }
            if (odoStr.length() > 0) {
                ret += "<tr><td align='right'>";
                ret += mParent.string(R.string.APP_ODOMETER);
                ret += "</td><td>";
                ret += odoStr;
                ret += "</td></tr>";
                ret += "<tr>";
                ret += "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>";
            }
        }

        if(mParent.taximeter!=null) {
            ret += "<tr><td align='right'>";
                ret +=mParent.string(R.string.TAXIMETER);
            ret += "</td><td>";
                ret += mParent.st.MDTInfo.MeterVer;
                ret += " ";
            ret += "</td></tr>";
            ret += "<tr>";
            // The totals table is shown only when getSystemTotals() is positive.
            if(mParent.taximeter.getSystemTotals()>0) {
                ret += "<tr><td>&nbsp;</td><td>";

                ret += "<table><tr><td>";

                ret += mParent.string(R.string.STATS_TRIPS);
                ret += "</td><td align='right'>";
                ret += mParent.taximeter.totals.Hires;
                ret += "</td></tr><tr><td>" ;

                ret += mParent.string(R.string.STATS_DISTANCE);

                ret += "</td><td align='right'>";
                // Same metre conversion as the odometer, but with three decimals.
                if(mParent.set.isEnabled2(1073741824L))
                    ret += String.format("%.03f",mParent.taximeter.totals.Distance * 0.000621371);
                else
                    ret += String.format("%.03f",mParent.taximeter.totals.Distance * 0.001);
                ret += "</td></tr><tr><td>";

                ret += mParent.string(R.string.STATS_TIME);

                ret += "</td><td align='right'>";
                    // totals.Time is read as seconds and printed as H:MM:SS.
                    ret += getTimeBreakdown(mParent.taximeter.totals.Time);
                ret += "</td></tr><tr><td>";
                ret += mParent.string(R.string.STATS_EXTRAS_COUNT);

                ret += "</td><td align='right'>";
                    ret += String.format("%d", mParent.taximeter.totals.ExtrasCount);
                ret += "</td></tr><tr><td>";

                ret += mParent.string(R.string.STATS_EXTRAS);

                ret += "</td><td align='right'>";
                    ret += String.format("%.02f", mParent.taximeter.totals.Extras);
                ret += "</td></tr><tr><td>";
                ret += mParent.string(R.string.STATS_FARES);

                ret += "</td><td align='right'>";
                    ret += String.format("%.02f", mParent.taximeter.totals.Fares);
                ret += "</td></tr><tr><td>";
                ret += mParent.string(R.string.STATS_TAXES);

                ret += "</td><td align='right'>";
                    ret += String.format("%.02f", mParent.taximeter.totals.Taxes);
                ret += "</td></tr><tr><td>";
                ret += mParent.string(R.string.STATS_TOTAL);

                ret += "</td><td align='right'>";
                    ret += " (" + mParent.taximeter.totals.CurrencyCode + ") ";
                    ret += String.format("%.02f", mParent.taximeter.totals.Total);
                ret += "</td></tr></table>";
                ret += "</td></tr>";
            }

            ret+="<tr><td>&nbsp;</td><td>";
                ret += mParent.taximeter.getRatesDescription();
            ret += "</td></tr>";
            ret += "<tr>";
        }

        // Payment.Name is indexed by Type, so any positive Type must be a valid index into it.
        if(mParent.pay.Type>Payment.PROCESSOR_NONE) {
            ret += "<tr><td align='right'>";
                ret +=mParent.string(R.string.POS_PROCESSOR);
            ret += "</td><td>";
                ret += Payment.Name[mParent.pay.Type];
            ret += "</td></tr>";

            ret += "<tr>";
            // Type 4 shows the merchant token, falling back to the fleet token when that is null.
            // Types 5 and 6 show the app and terminal ids, but only type 5 adds TK and the comm
            // type, while type 6 shows "***". Any other type shows the account and profile ids.
            if(mParent.pay.Type==Payment.PROCESSOR_CMT){
                ret += "<td align='right'>";
                ret += mParent.string(R.string.POS_MERCHANT);
                ret += "</td>";
                ret += "<td>";
                ret += mParent.pay.config.cmtConfig.mCmtMerchantToken!=null ? mParent.pay.config.cmtConfig.mCmtMerchantToken : mParent.pay.config.cmtConfig.mCmtFleetToken;
                ret += mParent.pay.config.cmtConfig.mCmtIsSandbox ? "(SANDBOX)" : "";
                ret += "</td>";
            } else if(mParent.pay.Type!=Payment.PROCESSOR_MIURA && mParent.pay.Type!=Payment.PROCESSOR_BRIBETIX){
                ret += "<td align='right'>";
                ret += mParent.string(R.string.POS_MERCHANT);
                ret += "</td>";
                ret += "<td>";
                    ret += mParent.pay.mAccountID;
                    // A line break follows an id only when it is longer than one character,
                    // otherwise a space does.
                    ret += mParent.pay.mAccountID.length()>1 ? "<br />" : " ";
                    ret += mParent.pay.mProfileID;
                    ret += mParent.pay.mProfileID.length()>1 ? "<br />" : " ";
                    ret += mParent.p != null && mParent.passenger.setup.ECR.length()>0 ? mParent.passenger.setup.ECR : "";
                ret += "</td>";
            }else{
                ret += "<td align='right'>";
                ret += "";
                ret += "</td>";
                ret += "<td>";
                ret += mParent.pay.config.APPID +  " / " +
                       mParent.pay.config.TID +  " / " +
                    (mParent.pay.Type==Payment.PROCESSOR_MIURA? mParent.pay.config.TK + " (" + mParent.pay.config.CommType + ")":"***");

                ret += "</td>";
            }

            ret += "</tr>";
        }

        // The second processor always shows account and profile ids, whatever its Type.
        if(mParent.pay2.Type>Payment.PROCESSOR_NONE) {
            ret += "<tr><td align='right'>";
            ret +=mParent.string(R.string.POS_PROCESSOR2);
            ret += "</td><td>";
            ret += Payment.Name[mParent.pay2.Type];
            ret += "</td></tr>";
            ret += "<tr><td align='right'>";
            ret += mParent.string(R.string.POS_MERCHANT);
            ret += "</td>";
            ret += "<td>";
            ret += mParent.pay2.mAccountID;
            ret += mParent.pay2.mAccountID.length()>1 ? "<br />" : " ";
            ret += mParent.pay2.mProfileID;
            ret += mParent.pay2.mProfileID.length()>1 ? "<br />" : " ";
            ret += "</td></tr>";
        }

        if(mParent.tsConfig!=null && mParent.tsConfig.enabled) {
            ret += "<tr><td align='right'>";
            ret += "Trip Service:";
            ret += "</td><td>";
            ret += mParent.tsConfig.OperatorId;
            ret += "-";
            ret += mParent.tsConfig.ConsumerKey;
            ret += mParent.tsConfig.IsSandbox ? "(TEST)" : "";
            ret += "</td></tr>";
        }

        ret += "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>";

        ret+="<tr><td align='right'>";
        ret += mParent.string(R.string.DEVICE);
        ret +="</td><td>";
        ret += android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        ret +="</td></tr>";

        // Width and height come from the display, and density comes from the metrics filled in
        // just below.
        Display display = mParent.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        mParent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String IDisplay = mParent.set.getDeviceSize() +  "\" " + display.getWidth() + "x" + display.getHeight()+ " "+  metrics.densityDpi +" dpi <br />";

        ret+="<tr><td align='right'>";
        ret += mParent.string(R.string.DISPLAY);
        ret +="</td><td>";
        ret += IDisplay;
        ret +="</td></tr>";

        ret+="<tr><td align='right'>";
        ret += mParent.string(R.string.DATA_USAGE);
        ret +="</td><td>";
        // Multi-line stats text is turned into HTML line breaks.
        ret += mParent.getNetStats().replace("\n", "<br />" );
        ret +="</td></tr>";

        String storage = mParent.StorageInfo();
        if(storage.length()>0){
            ret+="<tr><td align='right'>";

            ret += mParent.string(R.string.AVAIL_STORAGE);
            ret +="</td><td>";
            ret += mParent.StorageInfo().replace("\n", "<br />" );
            ret +="</td></tr>";
        }

        ret+="</table>";

        ret+="</td></tr><tr><td colspan=\"2\" class='footer' align='center'>";
	    ret += mParent.string(R.string.COPYRIGHTS,"COPYRIGHTS");
	    ret += "<br />";
	    // The footer shows the last check time, not the current time.
	    tm.set(mParent.set.getLastCheck());
	    ret += tm.format("%D %H:%M");
        ret+="</td></tr>";
        ret+="</table></div>";

        return ret;
    }



    @JavascriptInterface
    public String getMailDetailsHeader(String id) {
        String ret="";
        Time t = new Time();

        inTextMessage m = null;
        // A currMail of -1 shows the last received text message. Any other value indexes
        // mail.Items and must be in range.
        if(mParent.currMail==-1)
            m = mParent.st.now.lastTextMessage;
        else if(mParent.st.mail!=null)
            m = mParent.st.mail.Items.get(mParent.currMail);

        if(m!=null){
            // The image name and the mailsource entry are both chosen by m.Source, so it must be a
            // valid index into mailsource.
            t.set(m.TimeStamp);
            ret="<table  width=\"100%\" border=\"0\">";
            ret += "<tr><td width=\"70%\"  >";
            ret+="<img class='status' src=\"../Images/" + m.Source +".png\" />&nbsp;";
            ret+=mParent.mailsource[m.Source];
            ret+="</td><td   align=\"center\">" + t.format("%D %H:%M") +
                    "&nbsp;</td></tr>";
            ret+="</table></div>";
        }

        return ret;
    }

    @JavascriptInterface
    public String getMailDetails(String id) {
        String ret="";

        inTextMessage m = null;
        if(mParent.currMail==-1)
            m = mParent.st.now.lastTextMessage;
        else if(mParent.st.mail!=null)
            m = mParent.st.mail.Items.get(mParent.currMail);

        if(m!=null){
            ret="<div id='mail'>";
                // Angle brackets are escaped and CRLF becomes a line break. A bare "\n" is left as
                // is. The patterns contain no regex metacharacters, so replaceAll matches them
                // literally.
                ret += m.Text.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\r\n", "<br />");
            ret+="</div>";

        }

        return ret;
    }

    @JavascriptInterface
    public String getMailDetailsKeys(String id) {
        String ret="";

        // A configured "mail:details" frame takes precedence over the default bottom bar built
        // below.
        FrameStatus frm = getFrame("mail:details");
        if(frm!=null)
            mParent.setBottomBar(id, frm);
        else{
            frm = new FrameStatus();
            // Each slot holds one key code, and 0 leaves that slot without a key.
            int[] backKeys = {43};
            int[] doneKeys = {44};
            int[] upKeys = {0};
            int[] downKeys = {0};

            frm.Id = 0;
            frm.Sub = 0;
            // When showing the last text message, the back slot uses a different key.
            if(mParent.currMail==-1)
                backKeys[0] = 69;
            // Up is offered unless this is the first mail, and it is always offered for the last
            // text message.
            if(mParent.currMail>0 || mParent.currMail==-1)
                upKeys[0] = 42;
            // Down is offered only for a list item that is not the last one.
            if(mParent.currMail<mParent.st.mail.Items.size()-1 && mParent.currMail!=-1)
                downKeys[0] = 41;

            // Slots are added in the order back, done, up, down, and their positions are what the
            // bar reads.
            frm.keys.add(backKeys);
            frm.keys.add(doneKeys);
            frm.keys.add(upKeys);
            frm.keys.add(downKeys);

            mParent.setBottomBar(id, frm);
        }

        // The bar is set as a side effect, and the returned list is always empty.
        ret="<ul>";

        ret+="</ul>";



        return ret;
    }


	
	@JavascriptInterface
	public String getMailKeys(String event) {
		FrameStatus f = getFrame("mail:list");
		
		if (f != null) {
			mParent.setBottomBar(event, f);
		} else {
			f = new FrameStatus();
			f.Id = 0;
			f.Sub = 0;
			int[] key1 = {45};
			int[] key2 = {180};
			int [] key3 = {181};
			int [] key4 = {20};
			f.keys.add(key1);
			f.keys.add(key2);
			f.keys.add(key3);
			f.keys.add(key4);
			
			mParent.setBottomBar(event, f);
		}
		
		String ret = "<ul>";
		
		ret += "</ul>";
		
		return ret;
	}
	
	@JavascriptInterface
	public void showMailItem(String id) {
		mParent.showMailItem(id);
	}
	
	@JavascriptInterface
	public String getMailList(String event) {
		String ret = "<ul class=\"maillist\">";
		
		Time ts = new Time();
		Time today = new Time();
		today.setToNow();
		
		inTextMessage s;
		MailHistory mail = mParent.st.mail;
		
		if (mail != null) {
			for (int i = mParent.st.mail.Items.size()-1; i >= 0; i--) {
				s = mParent.st.mail.Items.get(i);

				if ((mParent.st.mailFilter == -1)||(mParent.st.mailFilter == s.Destination)) {
					ts.set(s.TimeStamp);
					ret += "<li onclick=\"ShowDetails('" + i + "');\" ";
					ret += "><span class=\"dest" + s.Destination + "\">";

					ret += ts.format((today.monthDay != ts.monthDay)?"%D":"%H:%M");
					ret += " " + TextUtils.htmlEncode(s.Text == null ? "" : s.Text) + "...";

					ret += "</span></li>";
				}
			}
		}
		
		ret += "</ul>";
		return ret;
	}
	
	public String addConfigItem(String name, String action, String url) {
		String ret = "<li class=\"arrow\" onclick=\"" + action + "\"><div>";
		
		ret += name;
		ret += "</div></li>";
		
		return ret;
	}
	
	@JavascriptInterface
	public String addConfigItems() {
		String ret = "<ul class=\"list\">";
		
		ret += addConfigItem(mParent.string(R.string.CONFIG_ABOUT),"Config('about');","#");
		ret += addConfigItem(mParent.string(R.string.CONFIG_GPS),"Config('gps');","#");
		ret += addConfigItem(mParent.string(R.string.CONFIG_NET),"Config('connection');","#");
		ret += addConfigItem(mParent.string(R.string.CONFIG_HOST),"Config('host');","#");
		if ((mParent.set.getWithPeripherals().contains("none") == false)||(mParent.set.getCurbType() != 0)) {
			ret += addConfigItem(mParent.string(R.string.CONFIG_PERIPHERALS),"Config('peripherals');","#");
		}
		
		if (mParent.set.isEnabled2(512L) == true) {
			ret += addConfigItem(mParent.string(R.string.CONFIG_REGISTRATION),"Config('registration');","#");
		
			ret += addConfigItem(mParent.string(R.string.CONFIG_IDENTITY),"Config('identity');","#");
		}
		
		ret += addConfigItem(mParent.string(R.string.CONFIG_LANGUAGE),"Config('language');","#");
		
		ret += addConfigItem(mParent.string(R.string.CONFIG_SETTINGS),"Config('android.settings');","#");

		if (mParent.set.isEnabled2(512L) == true) { 
			ret += addConfigItem(mParent.string(R.string.CONFIG_EXIT),"Config('reset');","#");
		}
		
		ret += "</ul>";
		
		return ret;
	}
	
	// Short haptic feedback, at most once every 500 ms
	public void zzz() {
		long ms = SystemClock.uptimeMillis();
		if ((ms - lastZZZ) < 500) return;
		lastZZZ = ms;
		try {
			Vibrator v = (Vibrator)mParent.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(10);
		} catch (Exception e) {
		}
	}

	// Same short haptic feedback as zzz(); sendRequest, saveProfile and the ETA actions call it
	private void vibrate2() { zzz(); }
	
	@JavascriptInterface
	public void getItem(String html, String url) {
		Log("getItem: " + html);
			
		long m = SystemClock.uptimeMillis();
			
		if ((html.contains("panic") == false) && (m - lastJSCall < 1500)) {
			if (lastJSItem.equalsIgnoreCase(html)) {
				Log("getItem: " + html + " ignored as other one has been done within a second");
				return;
			}
		}
		lastJSCall = m;
		lastJSItem = html;

		zzz();

		mParent.postGetItem(html,url,"");    
	}

	@JavascriptInterface
	public void showConfig(String type) {
		zzz();
		mParent.showConfig(type);
	}
		
	@JavascriptInterface
	public boolean refreshList() {
		if (mParent.set.getPIMHost().length() > 0) {
			if (mParent.net != null) {
				return mParent.net.updatedList();
			}
		} else if (mParent.set.getWithPeripherals().contains("bluetooth")) {
			if (mParent.myTaxiLinQs != null) {
				return mParent.myTaxiLinQs.checkDiscovery();
			}
		} else if (mParent.set.getWithPeripherals().contains("net")) {
			if (mParent.net != null) {
				return mParent.net.updatedList();
			}
		}
		return false;
	}
	
	@JavascriptInterface
	public String getList() {
		if (mParent.set.getPIMHost().length() > 0) {
			return getWiFiList();
		} else if (mParent.set.getWithPeripherals().contains("bluetooth")) {
			return getBTList();
		} else if (mParent.set.getWithPeripherals().contains("net")) {
			return getWiFiList();
		}
		return getWiFiList();
	}
	
	@JavascriptInterface
	public String getWiFiList() {
		ArrayList<ListItem> l = mParent.net.getWiFiList();
		
		String ret = "<ul class=\"list\">";
		
		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				ListItem s = l.get(i);
				String style;
				
				if (s.Connected) {
					style = "<p style='color:#88ff88;";
				} else if (s.inView) {
					style = "<p style='color:#ffff88;";
				} else {
					style = "<p style='color:#aaaaaa;";
				}
				
				style += "'>";
				style += "<span style='font-size:150%'>" + htmlText(s.Alias) + "</span>&nbsp;";
				
				if (mParent.Validated() == true) {
					style += htmlText(s.Name);
				}
				
				style += "</p>";
				
				ret += addConfigItem(style,"Connect('" + jsStringEscape(s.Name) + "');","#");
			}
		}
		
		ret += "</ul>";
			
		return ret;
	}
	
	@JavascriptInterface
	public String getBTList() {
		if (mParent.myTaxiLinQs == null) return "";

		String ret = "<ul class=\"list\">";
		
		for (int i = 0; i < mParent.myTaxiLinQs.mPairedDevices.size(); i++) {
			ListItem s = mParent.myTaxiLinQs.mPairedDevices.get(i);
			String style;

			if (s.Address.equalsIgnoreCase(mParent.p.taxilinq.Port)) {
				style = "<p style='color:" + mParent.p.taxilinq.getCommState(APR.MODULE_PIO, 0) + ";";
			} else {
				style = "<p style='";
				
				if (s.inView == true) {
					style += "";
				} else {
					style += "color:#aaaaaa;";
				}
			}

			style += (s.inView == true) ? "font-weight:bold;" : "font-style:italic;";
			style += "'>";
			style += "<span style='font-size:150%'>" + htmlText(s.Alias) + "</span>&nbsp;";
			
			if (mParent.Validated() == true) {
				style += s.Address;
			}
			if (s.level != 0) {
				style += " " + s.level;
			}
			
			style += "</p>";
			
			String addr = "Connect('" + s.Address + "');";
				
			ret += addConfigItem(style,addr,"#");
		}
		
		ret += "</ul>";
			
		return ret;
	}
	
	@JavascriptInterface
	public void connectTo(String address) {
		mParent.connectTo(address, true);
	}
		
	@JavascriptInterface
	public String getPeripherals() {
		CURB curbInfo = mParent.curb;
		
		String ret = "<ul class=\"maillist\">";
		
		if (curbInfo != null) {
			String icon = "<td valign='top' >" + symbol(mParent.sym.find(19,"&#x2207")) + "</td>";
			String style = "<table width='100%'><tr>" + icon;
			style += "<td valign='top' align='right' width='30%'>";
				style += mParent.string(R.string.CURB);
			style += "</td>";
				
			if (mParent.curb.Type != CURB.TYPE_NONE) {
				style += "<td width='60%'><font color='" + mParent.curb.getCommState() + "'>";

				if (mParent.curb.Device.length() > 0) {
					style += mParent.curb.Device;
				} else {
					style += CURB.Names[mParent.curb.Type];
				}
				
				if (mParent.Validated() == true) {
					style += "<br />" + mParent.curb.Port;
					if (mParent.curb.PortId > 1) {
						style += ":" + mParent.curb.PortId;
					}
				}
				style += "</font></td>";
			} else {
				style += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
			}
			
			style += "</tr></table>";
				
			ret = "<ul class=\"maillist\">" + addConfigItem(style,"Config('curb');","#");
		}
		
		if (mParent.p != null) {
			String icon = "<td valign='top' >" + symbol(mParent.sym.find(0,"Q")) + "</td>";
			String style = "<table width='100%'><tr>" + icon;
			style += "<td valign='top' align='right' width='30%'>";
				style += mParent.string(R.string.TAXILINQ);
			style += "</td>";
				
			if (mParent.p.taxilinq.Type != APR.TYPE_NONE) {
				style += "<td width='60%'><font color='" + mParent.p.taxilinq.getCommState(APR.MODULE_PIO, 0) + "'>";

				if (mParent.p.taxilinq.Device.length() > 0) {
					style += mParent.p.taxilinq.Device;
				} else {
					style += APR.Names[mParent.p.taxilinq.Type];
				}
				
				try {
					if (mParent.p.taxilinq.pio.AppVersion.length() > 0) {
						style += "<br />" + mParent.p.taxilinq.pio.VehicleID + " " + mParent.p.taxilinq.pio.AppVersion;
					}
				} catch (Exception e) { }
				
				if (mParent.Validated() == true) {
					style += "<br />" + mParent.p.taxilinq.Port;
					if (mParent.p.taxilinq.PortId > 0) {
						style += ":" + mParent.p.taxilinq.PortId;
					}
					if (mParent.p.taxilinq.Pin > 0) {
						style += "<br />" + mParent.p.taxilinq.Pin;
					}
				}
				style += "</font></td>";
					
			} else {
				style += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
			}
				
			style += "</tr></table>";

			ret += addConfigItem(style,"Config('taxilinq');","#");
				
			icon = "<td valign='top' >" + symbol(mParent.sym.find(1,"M")) + "</td>";
			style = "<table width='100%'><tr>" + icon;
			style += "<td valign='top' align='right' width='30%'>";
				style += mParent.string(R.string.TAXIMETER);
			style += "</td>";
				
			if (mParent.p.MeterType != 0) {
				style += "<td width='60%'><font color='" + mParent.p.meterState() + "'>";

				if (mParent.p.MeterType > CMI.meterNames.length-1) {
					style += "TYPE:" + mParent.p.MeterType;
				} else {
					style += CMI.meterNames[mParent.p.MeterType];
				}
				
				if (mParent.p.taxilinq != null) {
					if (mParent.p.taxilinq.MeterVersion.length() > 0) {
						style += "<br />" + mParent.p.taxilinq.MeterVersion;
					}
					if (mParent.p.taxilinq.MeterSN.length() > 0) {
						style += "<br />" + mParent.p.taxilinq.MeterSN;
					}
				}
				if (mParent.Validated() == true) {
					// Only show detailed info if it's different to taxilinq
					if ((mParent.p.taxilinq.Device.length() == 0) ||
						!mParent.p.MeterDevice.contains(mParent.p.taxilinq.Device)) {
					
						if (mParent.p.MeterDevice.length() > 0) {
							style += "<br />" + mParent.p.MeterDevice;
						}
						style += "<br />" + mParent.p.MeterPort;
						if (mParent.p.MeterPortId > 0) {
							style += ":" + mParent.p.MeterPortId;
						}
					}
				}
				style += "</font></td>";
					
			} else {
				style += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
			}
				
			style += "</tr></table>";

			ret += addConfigItem(style,"Config('meter');","#");

			icon = "<td valign='top' >" + symbol(mParent.sym.find(2,"P")) + "</td>";
			style = "<table width='100%'><tr>" + icon;
			style += "<td valign='top' align='right' width='30%'>";
				style += mParent.string(R.string.PRINTER);
			style += "</td>";
				
			if (mParent.p.PrinterType != 0) {
				style += "<td width='60%'><font color='" + mParent.p.printerState() + "'>";

				if (mParent.p.PrinterType > CMI.printerNames.length-1) {
					style += "TYPE:" + mParent.p.PrinterType;
				} else {
					style += CMI.printerNames[mParent.p.PrinterType];
				}
				
				if (mParent.Validated() == true) {
					if ((mParent.p.taxilinq.Device.length() == 0) ||
						!mParent.p.PrinterDevice.contains(mParent.p.taxilinq.Device)) {
						if (mParent.p.PrinterDevice.length() > 0) {
							style += "<br />" + mParent.p.PrinterDevice;
						}
						style += "<br />" + mParent.p.PrinterPort;
						if (mParent.p.PrinterPortId > 0) {
							style += ":" + mParent.p.PrinterPortId;
						}
					}
				}
				style += "</font></td>";
					
			} else {
				style += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
			}
				
			style += "</tr></table>";

			ret += addConfigItem(style,"Config('printer');","#");
			
			if (mParent.p.POSType != Peripherals.POS_TYPE_NONE) {
				icon = "<td valign='top' >" + symbol(mParent.sym.find(3,"R")) + "</td>";
				style = "<table width='100%'><tr>" + icon;
				style += "<td valign='top' align='right' width='30%'>";
					style += mParent.string(R.string.PINPAD);
				style += "</td>";
				if (mParent.p.POSType != Peripherals.POS_TYPE_NONE) {
					style += "<td width='60%'><font color='" + mParent.p.taxilinq.getCommState(APR.MODULE_PASS, 0) + "'>";

					if (mParent.p.POSType > Peripherals.POSNames.length-1) {
						style += "ID:" + mParent.p.POSType;
					} else {
						style += Peripherals.POSNames[mParent.p.POSType];
					}
					
					if (mParent.Validated() == true) {
						if (!mParent.p.POSDevice.contains(mParent.p.taxilinq.Device)) {
							if (mParent.p.POSDevice.length() > 0) {
								style += "<br />" + mParent.p.POSDevice;
							}
							style += "<br />" + mParent.p.POSPort;
							if (mParent.p.POSPortId > 0) {
								style += ":" + mParent.p.POSPortId;
							}
						}
					}
					style += "</font></td>";
				} else {
					style += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
				}
					
				style += "</tr></table>";
					
				ret += addConfigItem(style,"Config('pos');","#");
			}
			
			if (mParent.p.taxilinq.VEyeCommType != 0) {
				icon = "<td valign='top' >" + symbol(mParent.sym.find(4,"C")) + "</td>";
				style = "<table width='100%'><tr>" + icon;
				style += "<td valign='top' align='right' width='30%'>";
					style += mParent.string(R.string.SENSORS);
				style += "</td>";

				style += "<td width='60%'><font color='" + mParent.p.taxilinq.getCommState(APR.MODULE_VERIFEYE, 0) + "'>";
				style += Peripherals.SensorNames[mParent.p.taxilinq.VEyeCommType];
				style += "</font></td>";
				
				style += "</tr></table>";
					
				ret += addConfigItem(style,"Config('veye');","#");
			}
			
			if (mParent.p.taxilinq.SwipeCommType > 0) {
				icon = "<td valign='top' >" + symbol(mParent.sym.find(5,"S")) + "</td>";
				style = "<table width='100%'><tr>" + icon;
				style += "<td valign='top' width='30%'>";
					style += mParent.string(R.string.SWIPE);
				style += "</td>";

				style += "<td width='60%'><font color='" + mParent.p.taxilinq.SwipeCommState + "'>";
				style += mParent.p.taxilinq.SwipeName;
				style += "</font></td>";
				
				style += "</tr></table>";
					
				ret += addConfigItem(style,";","#");
			}
		}
		
		ret += getOBD();
		
		ret += getPinPadDirect();

		ret += getReader();	
		
		if (mParent.rlc != null) {
			String icon = "<td valign='top' >" + symbol(mParent.sym.find(20,"&#xf2b4")) + "</td>";
			String style = "<table width='100%'><tr>" + icon;
			style += "<td valign='top' align='right' width='30%'>";
				style += mParent.string(R.string.RLC);
			style += "</td>";
				
			if (mParent.rlc.Type != Rooflight.TYPE_NONE) {
				style += "<td width='60%'><font color='" + mParent.rlc.getCommState() + "'>";

				style += Rooflight.Names[mParent.rlc.Type] + "<br />";
				
				if (mParent.Validated() == true) {
					if (mParent.rlc.Device.length() > 0) {
						style += mParent.rlc.Device;
					}
					style += "<br />" + mParent.rlc.Port;
					if (mParent.rlc.PortId > 0) {
						style += ":" + mParent.rlc.PortId;
					}
				}
				style += "</font></td>";
			} else {
				style += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
			}
			
			style += "</tr></table>";
				
			ret += addConfigItem(style,"Config('rlc');","#");
		}
		
		ret += "</ul>";
		
		return ret;
	}
		
	private String getOBD() {
		String ret = "";
		String name;
		
		if (mParent.set.isEnabled6(64L) == true) {
			if (mParent.p != null) {
				if (mParent.p.OBD != null) {
					String icon = "<td valign='top' >" + mdesign(mParent.sym.find(22,"&#xF1FB")) + "</td>";
					String style = "<table width='100%'><tr>" + icon;
					style += "<td valign='top' align='right' width='30%'>";
					style += mParent.string(R.string.OBD);
					style += "</td>";
					
					if (mParent.p.OBD.OBDType != obd.OBD_TYPE_NONE) {
						style += "<td width='60%'><font color='" + mParent.p.OBD.CommState + "'>";
						
						name = obd.OBDNames[mParent.p.OBD.OBDType] + "<br />";
						
						style += name;
						
						if (mParent.Validated() == true) {
							if (mParent.p.OBD.OBDDevice.length() > 0) {
								style += mParent.p.OBD.OBDDevice;
							}
							style += "<br />" + mParent.p.OBD.OBDPort;
							if (mParent.p.OBD.OBDPortId > 0) {
								style += ":" + mParent.p.OBD.OBDPortId;
							}
						}
						
						style += "</font></td>";
					} else {
						style += "<td width='60%'>" + mParent.string(R.string.NONE) + "</td>";
					}
					style += "</tr></table>";
					
					ret += addConfigItem(style,"Config('obd');","#");
				}
			}
		}
		
		return ret;
	}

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
                if (mParent.p.Reader.ReaderType != reader.READER_TYPE_NONE) {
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
        if (mParent.pay != null && mParent.pay.config.POSid == Payment.PROCESSOR_MIURA) {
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
                    if (mParent.ccall.status == CCall.STATUS_CONNECTED)
                        tmp += "<td width='60%'><font color='#88ff88'>";
                    else if (mParent.ccall.status == CCall.STATUS_DISCONNECTED)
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
        } else if (mParent.pay != null && mParent.pay.config.POSid == Payment.PROCESSOR_BRIBETIX) {
            tmp = "<table width='100%'><tr><td valign='top' >";
            tmp += symbol(mParent.sym.find(3, "R"));
            tmp += "</td><td valign='top' align='right' width='30%'>";
            tmp += mParent.string(R.string.POS);
            tmp += "</td>";
            if (mParent.wnetpay != null) {
                if (mParent.wnetpay.getDeviceInfo() != null) {
                    pinpad = mParent.wnetpay.getDeviceInfo();
                    if (mParent.wnetpay.status == BribeTix.STATUS_CONNECTED)
                        tmp += "<td width='60%'><font color='#88ff88'>";
                    else if (mParent.wnetpay.status == BribeTix.STATUS_DISCONNECTED)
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
        } else if (mParent.pay != null && mParent.pay.config.POSid == Payment.PROCESSOR_CMT) {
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
            if (tmpKey.Action.contains("void") && (mParent.p == null || mParent.st.transactions.get().TransType == Transaction.TRANS_TYPE_VOID || mParent.st.transactions.get().POSResp != Transaction.RESP_APPROVED))
                return "";
            // && binds tighter than ||. The key is hidden when p is null, or when taxilinq exists
            // and its state for (4, 0) does not contain #ff8888.
            if (tmpKey.Action.contains("bt:reset") && (mParent.p == null || mParent.p.taxilinq != null && !mParent.p.taxilinq.getCommState(APR.MODULE_PIO, 0).contains("#ff8888")))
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
            else if ((tmpKey.Action.contains("void") || tmpKey.Action.equals("payment")) && (mParent.p == null || mParent.st.transactions.get().TransType == Transaction.TRANS_TYPE_VOID || mParent.st.transactions.get().POSResp != Transaction.RESP_APPROVED))
                return "<li " + classes + " ><div></div></li>";
            else if (tmpKey.Action.contains("bt:reset") && (mParent.p == null || mParent.p.taxilinq != null && !mParent.p.taxilinq.getCommState(APR.MODULE_PIO, 0).contains("#ff8888")))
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
        if (mParent.st.now.waiting == Status.WAITNG_NONE) {
            mParent.Rec.log("DriveLinQ", "PAGE[" + page + "]:" + name + " Nothing to wait. Switch to Home Page");
            mParent.showHome();
        }
        return 0;
    }

    @JavascriptInterface
    public void timedOut(String tmp) {
        // Waiting states 1 and 5 go home at once; all others go through postShowHome. In both
        // cases the waiting state is cleared afterwards.
        if (mParent.st.now.waiting != Status.WAITNG_ACK && mParent.st.now.waiting != Status.WAITNG_AUTO_PAY)
            mParent.postShowHome();
        else mParent.showHome();
        mParent.st.now.waiting = Status.WAITNG_NONE;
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
        if (mParent.st.getCurrent() == Constants.STATUS_DISCONNECTED) {
            mParent.Note = mParent.string(R.string.NOTE_NOT_CONNECTED);
            mParent.reConnect(mParent.set.getVehicleID());
            mParent.refresh();
        } else {
            mParent.Note = "";
            mWaitingPage = mParent.set.getURL() + "Caution.htm";
            mParent.st.setWaiting(Status.WAITNG_POWERUP, 30);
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
            Log.i("sendForm", "Ignored:" + (form != null ? form.length() : 0) + " characters");
            return;
        }
        lastFormSent = now;
        zzz();
        // Saves the current page so that getPageToLoad brings the user back to it after the wait.
        mWaitingPage = mParent.getCurrentURL();
        Log.i("sendForm", (form != null ? form.length() : 0) + " characters");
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
                if (form.Type != FormConfig.TYPE_CREDIT_CARD && form.Type != FormConfig.TYPE_CREDIT_CARD_PREAUTH && form.Type != FormConfig.TYPE_POS_CREDIT && form.Type != FormConfig.TYPE_CARD_BAL_REQ && form.Type != FormConfig.TYPE_ACCOUNT) {
                    tmp = "<img src='../Images/frm" + form.Type + ".png' alt='" + htmlText(form.Title) + "' />&nbsp;" + htmlText(form.Title);
                } else {
                    tmp = "<a href='#' onclick=\"getItem('qrcode')\"'><img src='../Images/frm" + form.Type + ".png' alt='" + htmlText(form.Title) + "' />&nbsp;" + htmlText(form.Title);
                    tmp += "</a>";
                }
            } else if (mParent.currForm == FormConfig.ID_AMOUNT_REPORT_FORM)
                tmp = "<img src='../Images/frm41.png' alt='" + mParent.string(R.string.FRM_AMOUNT_REPORT) + "' />&nbsp;" + mParent.string(R.string.FRM_AMOUNT_REPORT);
            else if (mParent.currForm == FormConfig.ID_FLAT_RATE_FORM)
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
                    if (form.Fields.get(i).Type == FormField.TYPE_COST) {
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
            if (mParent.currForm == FormConfig.ID_AMOUNT_REPORT_FORM)
                return "<Form id=\"" + mParent.currForm + "\" ver=\"0\" flds=\"1\" type=\"41\">";
            if (mParent.currForm == FormConfig.ID_FLAT_RATE_FORM)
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
            } else if (mParent.currForm == FormConfig.ID_AMOUNT_REPORT_FORM)
                tmp = "41";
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
            if (form != null && form.Type != FormConfig.TYPE_CREDIT_CARD && form.Type != FormConfig.TYPE_POS_CREDIT && form.Type != FormConfig.TYPE_CREDIT_CARD_PREAUTH && form.Type != FormConfig.TYPE_CARD_BAL_REQ) {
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

// ---------------------------------------------------------------------------------------------------------------------------------------------------------
    @JavascriptInterface
    public String getFormForm() {
        String Result = "";

        boolean hideField;
        // bProtected is shared by all rows and is not reset per field. It keeps whatever the last
        // hidden-field, amount, textarea or select branch set, and the clear button check reads
        // it.
        boolean bProtected = false;
        boolean hasToll = false;
        boolean hasTax = false;
        boolean hasDiscount = false;
        boolean hasExtra = false;
        boolean hasPinCode = false;

        try {
            String Currency = mParent.set.getCurrency();
            Transaction transData = mParent.st.transactions.TransPreAuth;

            JobState currLeg = mParent.st.fares.currJob;

            if (mParent.st.manifest != null) {
                // The manifest's payment leg, else its current leg, replaces the current job
                if (mParent.st.manifest.paymentLeg != null)
                    currLeg = mParent.st.manifest.paymentLeg;
                else if (mParent.st.manifest.currLeg != null)
                    currLeg = mParent.st.manifest.currLeg;
            }

            AmountData tripCharges;
            // With no leg, a transaction marked NoTrip gets empty amounts. Any other case without
            // a leg falls back to MtrAmounts.
            if (currLeg == null && mParent.st.transactions.get() != null && mParent.st.transactions.get().NoTrip) {
                Log.w("JS", "Out of Trip so no amounts...");
                tripCharges = new AmountData();
            } else if (currLeg != null) {
                // tripCharges refers to the leg's own AmountData, not a copy, so the fare update
                // correction below stays on the leg after this call.
                tripCharges = currLeg.TripCharges;
                // Trip charges below the fare update are replaced by the fare update's amounts
                if (tripCharges.Total() < currLeg.fareUpdate.fare + currLeg.fareUpdate.extras) {
                    mParent.Rec.log("DriveLinQ", "Total:" + tripCharges.Total() + "... Getting amounts from Fare update: " + (currLeg.fareUpdate.fare + currLeg.fareUpdate.extras));
                    tripCharges.Fare(currLeg.fareUpdate.fare);
                    tripCharges.Extras(currLeg.fareUpdate.extras);
                }
                mParent.Rec.log("JS", "On The Trip amounts:" + tripCharges.Total());
            } else {
                tripCharges = mParent.st.fares.MtrAmounts;
                mParent.Rec.log("JS", "After the Trip amounts:" + tripCharges.Total());
            }


            // Without forms or a selected form, a fixed login form is returned, with Driver ID in
            // fld0 and PIN in fld1.
            if (mParent.forms == null || mParent.currForm == -1) {
                Result = "<form name='frm' id='frm' autocomplete='off' onsubmit='return Done();' ><table align='center'>";

                Result += "<tr><td align='right'>Driver ID:</td><td align='left'><input name='fld0' type='number' id='fld0' maxlength='4' />" +
                        "</td><td align='left'><div id='val0' class='Error'>&nbsp;</div></td></tr>";
                Result += "<tr><td align='right'>PIN:</td><td align='left'><input name='fld1' type='number' id='fld1' maxlength='4' class='password' />" +
                        "</td><td align='left'><div id='val1' class='Error'>&nbsp;</div></td></tr>";
            } else {
                FormConfig form;
                // Form ids 200 and 201 are built here instead of looked up. Each has one required
                // money field with Fill 19, so it is handled as the fare below. Form 200 gets Type
                // 41; form 201 keeps Type 201.
                if (mParent.currForm == FormConfig.ID_AMOUNT_REPORT_FORM) {
                    form = new FormConfig();
                    form.Title = mParent.string(R.string.FRM_AMOUNT_REPORT);
                    form.NumberOfFields = 1;
                    form.Version = 0;
                    form.VirtualTotal = false;
                    form.Hidden = true;
                    form.Type = FormConfig.TYPE_AMOUNT_REPORT_FORM;
                    FormField field = new FormField();
                    field.Length = 5;
                    field.Fill = FormField.FILL_FARE_AMOUNT;
                    field.Type = FormField.TYPE_COST;
                    field.Required = true;
                    field.Hidden = false;
                    field.Title = mParent.string(R.string.FRM_FARE_AMOUNT);
                    form.Fields = new ArrayList<>();
                    form.Fields.add(field);
                } else if (mParent.currForm == FormConfig.ID_FLAT_RATE_FORM) {
                    form = new FormConfig();
                    form.Title = mParent.string(R.string.FRM_FLAT_RATE);
                    form.NumberOfFields = 1;
                    form.Version = 0;
                    form.VirtualTotal = false;
                    form.Hidden = true;
                    form.Type = 201;
                    FormField field = new FormField();
                    field.Length = 5;
                    field.Fill = FormField.FILL_FARE_AMOUNT;
                    field.Type = FormField.TYPE_COST;
                    field.Required = true;
                    field.Hidden = false;
                    field.Title = mParent.string(R.string.FRM_FARE_AMOUNT);
                    form.Fields = new ArrayList<>();
                    form.Fields.add(field);
                } else {
                    form = mParent.forms.getFormById(mParent.currForm);
                }
                if (form != null) {
                    // These form types read a card, so the swipe reader is activated
                    if ((form.Type == FormConfig.TYPE_CREDIT_CARD) ||
                            (form.Type == FormConfig.TYPE_POS_CREDIT) ||
                            (form.Type == FormConfig.TYPE_CREDIT_CARD_PREAUTH) ||
                            (form.Type == FormConfig.TYPE_DRIVER_ID) ||
                            (form.Type == FormConfig.TYPE_CARD_BAL_REQ)
                            ) {
                        if (mParent.p != null)
                            mParent.p.activateSwipe(50);
                    }

                    // The flags are collected in a pass of their own because the fare case reads
                    // them, and a tax, toll, discount or extras field may come after the fare
                    // field.
                    for (int j = 0; j < form.Fields.size(); j++) {
                        switch (form.Fields.get(j).Fill) {
                            case FormField.FILL_DRIVER_ID_PIN:
                                hasPinCode = true;
                                break;
                            case FormField.FILL_TOLLS:
                                hasToll = true;
                                break;
                            case FormField.FILL_TAX_AMOUNT:
                                hasTax = true;
                                break;
                            case FormField.FILL_DISCOUNT:
                                hasDiscount = true;
                                break;
                            case FormField.FILL_EXTRAS_AMOUNT:
                                hasExtra = true;
                                break;
                        }
                    }
                    Result = "<form name='frm' id='frm' autocomplete='off' onsubmit='return Done();' ><table align='center'>";

                    int TaxIndex = 0;
                    int AccIndex = 0;
                    for (int i = 0; i < form.Fields.size(); i++) {
                        FormField field = form.Fields.get(i);
                        // hideField starts from the field's Hidden flag. The approval check and a
                        // zero fare can still make a hidden field visible.
                        hideField = field.Hidden;

                        Result += "<tr><td align='right'>";
                        if (!hideField) {
                            Result += htmlText(field.Title) + (field.Type == FormField.TYPE_COST ? " " + Currency : "");
                        } else if (field.Fill != FormField.FILL_FARE_AMOUNT) {
                            bProtected = true;
                        } else if (mParent.set.isEnabled2(256L) && form.Type == FormConfig.TYPE_MUST_AUTH && currLeg != null
                                && currLeg.Appoval != null && !currLeg.Appoval.Approved) {
                            // A hidden fare field is shown while the trip is not approved
                            Result += htmlText(field.Title) + (field.Type == FormField.TYPE_COST ? " " + Currency : "");
                            hideField = false;
                        }

                        Result+= "</td>";
                        Result+= "<td align='left'>";

                        if ((field.Fill == FormField.FILL_TEXT) || (field.Type == FormField.TYPE_MULTI_LINE_ASCI)) {
                            // A field shorter than 40 characters gets five rows, a longer one a row per 40 characters
                            int numLines = (field.Length / 40) + 1;
                            // Length 100 gives 3 rows and 40 gives 2, while 39 gives 1 and is
                            // raised to 5.
                            if (numLines == 1)
                                numLines = 5;
                            Result += "<textarea name='fld" + i + "' id='fld" + i + "' maxlength='" + field.Length + "' cols='40' rows='" + numLines + "' ";
                        } else if (field.Fill == FormField.FILL_PAY_SUBTYPE) {
                            Result += "<select name='fld" + i + "' id='fld" + i + "' ";
                        } else {
                            // Money fields allow one character more than Length, e.g. Length 5
                            // gives maxlength 6.
                            Result += "<input name='fld" + i + "' id='fld" + i + "' maxlength='" + (field.Type == FormField.TYPE_COST ? field.Length + 1 : field.Length) + "' ";
                        }

                        //if protected make it disabled
                        if (field.Protected) {
                            Result += " disabled='true' ";
                            if (field.Type == FormField.TYPE_COST)
                                Result += " class='money_protected' ";
                            else
                                Result += " class='protected' ";
                        } else if (field.Type == FormField.TYPE_COST) {
                            Result += " class='money' ";
                        }

                        //set default value
                        switch (field.Fill) {
                            case FormField.FILL_DRIVER_ID_DRIVER_NUM: // driver id
                                // The card's id comes first. A saved ID is used only when
                                // credentials are kept. DriverId 2 in the last terminal config
                                // locks the field.
                                if (mParent.st.profile.card.id.length() > 0)
                                    Result += " value='" + htmlText(mParent.st.profile.card.id) + "' ";
                                else if (mParent.set.getKeepCredentials())
                                    Result += " value='" + htmlText(mParent.set.getDriverID()) + "' ";
                                else
                                    Result += " value='' ";

                                if (mParent.st.now.lastTerminalConfig != null && mParent.st.now.lastTerminalConfig.DriverId == inTerminalConfig.DRV_ID_FROM_SWIPE_PIN)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case FormField.FILL_DRIVER_ID_PIN: // PIN
                                if (mParent.set.getKeepCredentials())
                                    Result += " value='" + htmlText(mParent.set.getPIN()) + "' ";
                                else
                                    Result += " value='' ";
                                break;
                            case FormField.FILL_CARD_SEQ_NUM: // sequence number
                                // The pre-auth transaction is used only when POSResp and Source
                                // are both 1.
                                if ((transData != null) && (transData.POSResp == Transaction.RESP_APPROVED) && (transData.Source == Transaction.SOURCE_EXTERNAL))
                                    Result += " value='" + htmlText(transData.SeqNum) + "' ";
                                else {
                                    // Both the leg and lastPOS can each append a value attribute.
                                    // HTML keeps the first of duplicate attributes, so the leg's
                                    // number is shown when both exist.
                                    if (currLeg != null)
                                        Result += " value='" + htmlText(currLeg.Job.SequenceNumber) + "' ";
                                    if (mParent.st.now.lastPOS != null)
                                        Result += " value='" + htmlText(mParent.st.now.lastPOS.SequenceNumber) + "' ";
                                }
                                break;
                            case FormField.FILL_CARD_AUTH_NUMBER: // authorisation number
                                if ((transData != null) && (transData.POSResp == Transaction.RESP_APPROVED) && (transData.Source == Transaction.SOURCE_EXTERNAL))
                                    Result += " value='" + htmlText(transData.AuthCode) + "' ";
                                else {
                                    // As with the sequence number, both branches can append a
                                    // value, and the first one written, the leg's, is the one the
                                    // page keeps.
                                    if (currLeg != null)
                                        Result += " value='" + htmlText(currLeg.Job.AuthNumber) + "' ";
                                    if (mParent.st.now.lastPOS != null)
                                        Result += " value='" + htmlText(mParent.st.now.lastPOS.AuthNumber) + "' ";
                                }
                                break;
                            case FormField.FILL_CARD_RAW_TRACK_1: // track 1
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track1Valid)
                                        Result += " value='" + htmlText(singleSwipe.track1Data) + "' ";
                                }
                                break;
                            case 3: { // track 2 after the separator
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid) {
                                        String sValue = singleSwipe.track2Data;
                                        // Example: ";12=3456?" gives "3456". A '=' at position 0
                                        // or no '=' gives an empty value. A '?' placed before the
                                        // '=' makes substring throw, which ends in the outer
                                        // catch.
                                        if (sValue.indexOf("=") > 0) {
                                            if (sValue.indexOf("?") > 0)
                                                sValue = sValue.substring(sValue.indexOf("=") + 1, sValue.indexOf("?"));
                                            else
                                                sValue = sValue.substring(sValue.indexOf("=") + 1);
                                        } else
                                            sValue = "";
                                        Result += " value='" + htmlText(sValue) + "' ";
                                    }
                                }
                                break;
                            }
                            case FormField.FILL_CARD_RAW_TRACK_2: // whole track 2
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid)
                                        Result += " value='" + htmlText(singleSwipe.track2Data) + "' ";
                                }
                                break;
                            case FormField.FILL_CC_TRACK2_ACC_NUM: { // card number from the QR code or the swiped card
                                String sValue = "";
                                if (mParent.lastQRCode.length() > 0) {
                                    // indexOf must be greater than 0, so a key at the very start
                                    // of the code is not matched and the next format is tried.
                                    // After CardNumber= everything to the end is taken. After cn=
                                    // the value stops at the next '&', e.g. "a&cn=123&b=4" gives
                                    // "123".
                                    int stringOffset = mParent.lastQRCode.indexOf("CardNumber=");
                                    int EndOffset;
                                    if (stringOffset > 0) {
                                        stringOffset += 11;
                                        sValue = mParent.lastQRCode.substring(stringOffset);
                                    } else {
                                        // Check for the other format
                                        stringOffset = mParent.lastQRCode.indexOf("cn=");
                                        if (stringOffset > 0) {
                                            stringOffset += 3;
                                            sValue = mParent.lastQRCode.substring(stringOffset);
                                            EndOffset = sValue.indexOf("&");
                                            if (EndOffset > 0)
                                                sValue = sValue.substring(0, EndOffset);
                                        } else {
                                            // Use the maxlength of the field and return what is left
                                            if (mParent.lastQRCode.length() > field.Length)
                                                sValue = mParent.lastQRCode.substring(0, (field.Length - 1));
                                            else
                                                sValue = mParent.lastQRCode;
                                        }
                                    }
                                }
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid) {
                                        String trackValue = singleSwipe.track2Data;
                                        // A leading ';' is dropped and the number ends at '=' or
                                        // else at '?'. For example, ";1234=99?" and "1234?" both
                                        // give "1234".
                                        if (trackValue.startsWith(";") ) {
                                            if (trackValue.indexOf("=") > 0)
                                                sValue = trackValue.substring(1, (trackValue.indexOf("=")));
                                            else if (trackValue.indexOf("?") > 0)
                                                sValue = trackValue.substring(1, (trackValue.indexOf("?")));
                                            else
                                                sValue = trackValue.substring(1);
                                        } else {
                                            if (trackValue.indexOf("=") > 0)
                                                sValue = trackValue.substring(0, (trackValue.indexOf("=")));
                                            else if (trackValue.indexOf("?") > 0)
                                                sValue = trackValue.substring(0, (trackValue.indexOf("?")));
                                            else
                                                sValue = trackValue.substring(0);

                                        }
                                    }
                                    // The value is written only when mParent.p is not null.
                                    // Without it, a number found in the QR code is not put into
                                    // the field. A valid track 2 replaces any QR value.
                                    Result += " value='" + htmlText(sValue) + "' ";
                                }
                                break;
                            }
                            case FormField.FILL_CC_TRACK2_EXP_DATE: { // expiry date from the QR code or the swiped card
                                String sExp = "";
                                if (mParent.lastQRCode.length() > 0) {
                                    int stringOffset = mParent.lastQRCode.indexOf("exp=");
                                    if (stringOffset > 0) {
                                        stringOffset += 4;
                                        sExp = mParent.lastQRCode.substring(stringOffset);
                                        // At most four characters after exp= are used. Four or
                                        // more are cut to four and their two pairs swapped, e.g.
                                        // "251299" gives "1225". Fewer than four are kept as they
                                        // are, e.g. "25" stays "25".
                                        int Length = 4; // Expiry date
                                        if (sExp.length() > Length)
                                            Length = 4;
                                        else
                                            Length = sExp.length();
                                        if (Length == 4)
                                            sExp = sExp.substring(2, 4) + sExp.substring(0, 2);
                                        else
                                            sExp = sExp.substring(0, Length);
                                    }
                                }
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid)
                                        if (singleSwipe.track2Data.indexOf("=") > 0)
                                            sExp = singleSwipe.track2Data.substring(singleSwipe.track2Data.indexOf("=") + 3, singleSwipe.track2Data.indexOf("=") + 5) +
                                                    singleSwipe.track2Data.substring(singleSwipe.track2Data.indexOf("=") + 1, singleSwipe.track2Data.indexOf("=") + 3);
                                }
                                Result += " value='" + htmlText(sExp) + "' ";
                                break;
                            }
                            case FormField.FILL_CARD_SWIPED_FLAG: { // swipe type
                                // Stays "0" unless a valid track 2 is present.
                                String swipeType = "0";
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid)
                                        swipeType = "" + singleSwipe.swipeType;
                                }
                                Result += " value='" + swipeType + "' ";
                                break;
                            }
                            case FormField.FILL_CC_TRANS_TYPE:
                                Result += " value='1' ";
                                break;
                            case FormField.FILL_PAID_DISTANCE:
                            case FormField.FILL_TOTAL_DISTANCE:
                            case FormField.FILL_TOTAL_TAX:
                            case FormField.FILL_TOTAL_EXTRAS:
                            case FormField.FILL_TOTAL_FARES:
                            case FormField.FILL_UNITS:
                            case FormField.FILL_TRIPS: // meter statistics
                                Result += " value='" + mParent.getMeterStatsItem(field.Fill) + "' ";
                                break;
                            case FormField.FILL_EXTRAS_AMOUNT: // extras
                                if (tripCharges.Extras() != 0) {
                                    // A nonzero amount is locked by its own bit, 2 for extras and
                                    // 1 for the fare. Setting 8 of isEnabled2 unlocks it unless
                                    // the 65536 lock is also set. A zero amount gets no value and
                                    // is never locked.
                                    bProtected = tripCharges.AmountLocked(AmountData.FLD_LOCKED_EXTRAS);
                                    if (!tripCharges.AmountLocked(AmountData.FLD_LOCKED_OFFER_FLAT_RATE) && mParent.set.isEnabled2(8L))
                                        bProtected = false;
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Extras()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case FormField.FILL_TAX_AMOUNT: // tax
                                if (tripCharges.Tax() != 0) {
                                    // Tax, discount, tolls and tip are locked only by their own
                                    // bit, with no override by setting 8.
                                    bProtected = tripCharges.AmountLocked(AmountData.FLD_LOCKED_TAX);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Tax()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case FormField.FILL_FARE_AMOUNT: { // fare
                                boolean bShowFare = true;
                                // Under the same condition as the title branch above, the fare
                                // field is shown but left without a value or lock, so an
                                // unapproved trip shows an empty fare.
                                if (mParent.set.isEnabled2(256L) && form.Type == FormConfig.TYPE_MUST_AUTH && currLeg != null) {
                                    if (currLeg.Appoval != null && !currLeg.Appoval.Approved) {
                                        bShowFare = false;
                                        hideField = false;
                                    }
                                    mParent.Rec.log("JS", "APPROVAL:" + (currLeg.Appoval != null ? currLeg.Appoval.Approved : "UNKNOWN"));
                                }
                                if (bShowFare) {
                                    if (tripCharges.Fare() != 0) {
                                        bProtected = tripCharges.AmountLocked(AmountData.FLD_LOCKED_FARE);
                                        if (!tripCharges.AmountLocked(AmountData.FLD_LOCKED_OFFER_FLAT_RATE) && mParent.set.isEnabled2(8L))
                                            bProtected = false;

                                        // Example: fare 1000, extras 200, tax 100, tolls 50 and
                                        // discount 30, with none of those fields on the form, give
                                        // 1000+200+100+50-30 = 1320. With a tax field on the form
                                        // the tax is left out, giving 1220.
                                        int Value = tripCharges.Fare();

                                        // When the 65536 lock is set and the job total is nonzero,
                                        // that total is shown as it is and nothing is added or
                                        // subtracted.
                                        if (tripCharges.AmountLocked(AmountData.FLD_LOCKED_OFFER_FLAT_RATE) && (currLeg != null) &&
                                                (currLeg.Job.TotalAmount() != 0))
                                            Value = currLeg.Job.TotalAmount();
                                        else {
                                            // Amounts that have their own field are not added into the fare
                                            Value += (hasExtra ? 0 : tripCharges.Extras());
                                            Value += (hasTax ? 0 : tripCharges.Tax());
                                            Value += (hasToll ? 0 : tripCharges.Tolls());
                                            Value -= (hasDiscount ? 0 : tripCharges.Discount());
                                        }

                                        Result += " value='" + AmountData.IntToCurrency(Value) + "' ";
                                    } else {
                                        bProtected = false;
                                        hideField = false;
                                    }
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            }
                            case FormField.FILL_DISCOUNT: // discount
                                if (tripCharges.Discount() != 0) {
                                    bProtected = tripCharges.AmountLocked(AmountData.FLD_LOCKED_DISCOUNT);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Discount()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case FormField.FILL_TOLLS: // tolls
                                if (tripCharges.Tolls() != 0) {
                                    bProtected = tripCharges.AmountLocked(AmountData.FLD_LOCKED_TOLLS);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Tolls()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case FormField.FILL_TIP_AMOUNT: // tip
                                if (tripCharges.Tip() != 0) {
                                    bProtected = tripCharges.AmountLocked(AmountData.FLD_LOCKED_TIP);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Tip()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case FormField.FILL_ACCOUNT_NUM: // account number
                                // Filled only for a leg of Type 2 with a nonempty account number;
                                // otherwise the value is empty.
                                Result += " value='" + htmlText(((currLeg != null) && (currLeg.Job.AccountNumber.length() != 0) && currLeg.Type == 2)
                                        ? currLeg.Job.AccountNumber : "") + "' ";
                                break;
                            case FormField.FILL_CHARGE_ID: { // host id of the next charge
                                Charge account = mParent.pay.config.findCharge(AccIndex++);
                                // AccIndex is already incremented here, so a missing charge writes
                                // its 1-based position: the first account field without a charge
                                // gets 1.
                                Result += " value='" + (account == null ? AccIndex : account.HostID) + "' ";
                                break;
                            }
                            case 24: { // tax percent of the next charge
                                Charge tax = mParent.pay.config.findCharge(TaxIndex++);
                                // Like the account case, a missing charge writes the 1-based
                                // count. This one goes into a tax attribute, not the value.
                                Result += " tax='" + (tax == null ? TaxIndex : tax.TaxPercent) + "' ";
                                break;
                            }
                            case 63: // paid distance
                                Result += " value='" + (mParent.st.fares.onJob() ? String.valueOf(currLeg.trip.paidDist) : "") + "' ";
                                break;
                            default:
                                // Take the value from the first matching job item
                                if (currLeg != null && currLeg.Items != null) {
                                    for (int j = 0; j < currLeg.Items.size(); j++) {
                                        Item item = currLeg.Items.get(j);
                                        if ((item.Fill == field.Fill || item.Description.contains(field.Title)) && item.Fill != FormField.FILL_TOTAL_AMOUNT) {
                                            if (field.Type == FormField.TYPE_COST) {
                                                try {
                                                    // Money items hold a whole number shown with two
                                                    // decimals: "1234" gives 12.34 and "5" gives 0.05. A
                                                    // value that is not a number is shown as it is and
                                                    // the error is logged.
                                                    long parseLong = Long.parseLong(item.Value);
                                                    String cents = "" + (parseLong % 100L);
                                                    if (cents.length() < 2)
                                                        cents = "0" + cents;
                                                    Result += " value='" + (parseLong / 100L) + "." + cents + "' ";
                                                } catch (Exception ex) {
                                                    Result += " value='" + htmlText(item.Value) + "' ";
                                                    mParent.Rec.log("JS", "getForm Error in Job items:" + ex.getMessage());
                                                }
                                            } else
                                                Result += " value='" + htmlText(item.Value) + "' ";
                                            break;
                                        }
                                    }
                                }
                                break;
                        }

                        String hiddenType = "type='hidden' ";
                        if (field.Type == FormField.TYPE_COST) {
                            // Every money field except Fill 21 calls SetToCheck on focus.
                            if (field.Fill != FormField.FILL_TOTAL_AMOUNT)
                                Result += " onFocus='SetToCheck();' ";
                            Result += (!hideField ? "type='number' " : hiddenType);
                        } else if ((field.Type == FormField.TYPE_DATE) || (field.Type == FormField.TYPE_EXP) || (field.Type == FormField.TYPE_NUMERIC) || (field.Type == FormField.TYPE_TIME)) {
                            Result += " " + (!hideField ? "type='number' " : hiddenType);
                        } else if (field.Type == FormField.TYPE_NUMERIC_PW) {
                            Result += " " + (!hideField ? "type='number' class='password' " : hiddenType);
                        } else if (field.Type == FormField.TYPE_ASCII_PW) {
                            Result += " " + (!hideField ? "type='password' " : hiddenType);
                        } else {
                            Result += " " + (!hideField ? " " : hiddenType);
                        }

                        if ((field.Fill == FormField.FILL_TEXT) || (field.Type == FormField.TYPE_MULTI_LINE_ASCI)) {
                            // Textarea and select set bProtected, so their row gets no clear
                            // button.
                            Result+= "></textarea>";
                            bProtected = true;
                        }
                        else if (field.Fill == FormField.FILL_PAY_SUBTYPE) {
                            Result+= ">";
                            Result+= fillPaySubType();
                            Result+= "</select>";
                            bProtected = true;
                        } else
                            Result+= "/>";

                        Result+= "</td>";

                        if (!hideField && !bProtected && !field.Protected)
                            Result+= "<td><div id='clear" + i + "' class='symbol' onclick=\"ClearField(" + i + ");\" style='size:200%' > " + mParent.sym.find(17, "&#xF0D2") + "</div></td>";
                        else
                            Result+= "<td></td>";

                        // The error cell starts with a space only for required fields.
                        Result+= "<td><div id='val" + i + "' class='Error'>" + (field.Required ? "&nbsp;" : "") + "</div></td>";
                        // The hidden typeN and fillN cells carry the field's Type and Fill under
                        // the same index as fldN.
                        Result+= "<td class='hidden'><div id='type" + i + "' class='hidden'>" + field.Type + "</div>" +
                                "<div id='fill" + i + "' class='hidden'>" + field.Fill + "</div>";
                        if (field.Fill == FormField.FILL_FEE) {
                            Result+= getFeeValues(i, form.Type);
                        }
                        Result+= "</td>";
                        Result+= "</tr>";
                    }

                    // The total row takes index Fields.size(), one past the last field, with Type
                    // 3 and Fill 33, and cannot be edited.
                    if (form.VirtualTotal) {
                        Result+= "<tr><td align='right'>";
                        Result+= mParent.string(R.string.TOTAL_CAPTION) + Currency;
                        Result+= "</td>";
                        Result+= "<td align='left'>";
                        Result+= "<input name='fld" + form.Fields.size() + "' id='fld" + form.Fields.size() + "' maxlength='10' disabled='true' class='money_protected' />";
                        Result+= "</td>";
                        Result+= "<td align='left'><div id='val" + form.Fields.size() + "' class='Error'>&nbsp;</div></td>";
                        Result+= "<td align='left'><div id='type" + form.Fields.size() + "' class='hidden'>" + String.valueOf(3) + "</div><div id='fill" + form.Fields.size() + "' class='hidden'>" + String.valueOf(33) + "</div></td>";
                        Result+= "</tr>";
                    }
                }

                // An unknown form id leaves form null here, which ends in the catch below
                if (form.Type == FormConfig.TYPE_DRIVER_ID) {
                    // For form Type 6, DriverId 2 or 3 adds a PIN row at index Fields.size() with
                    // Type 8 and Fill 10, unless the form already has a Fill 10 field.
                    if (mParent.st.now.lastTerminalConfig != null && (mParent.st.now.lastTerminalConfig.DriverId == inTerminalConfig.DRV_ID_FROM_SWIPE_PIN || mParent.st.now.lastTerminalConfig.DriverId == inTerminalConfig.DRV_ID_MANUAL_PIN)) {
                        if (!hasPinCode) {
                            Result+= "<tr><td align='right'>";
                            Result+= mParent.string(R.string.PIN_CAPTION);
                            Result+= "</td>";
                            Result+= "<td align='left'>";
                            Result+= "<input name='fld" + form.Fields.size() + "' id='fld" + form.Fields.size() + "' maxlength='4' type='number' class='password' />";
                            Result+= "</td>";
                            Result+= "<td align='left'><div id='val" + form.Fields.size() + "' class='Error'>&nbsp;</div></td>";
                            Result+= "<td align='left'><div id='type" + form.Fields.size() + "' class='hidden'>" + String.valueOf(8) + "</div><div id='fill" + form.Fields.size() + "' class='hidden'>" + String.valueOf(10) + "</div></td>";
                            Result+= "</tr>";
                        }
                    }
                    // Flag 1073741824 of isEnabled adds a remember-me checkbox with Type 1 and
                    // Fill 255, checked while credentials are kept. Its index moves one further
                    // when VirtualTotal is set.
                    if (mParent.set.isEnabled(1073741824L)) {

                        Result+= "<tr><td align='right'>&nbsp;</td><td align='left'><input type='checkbox' name='fld" +
                                (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) +
                                "' id='fld" + (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) +
                                "' " + (mParent.set.getKeepCredentials() ? " checked " : " ") +
                                "/>&nbsp;" + mParent.string(R.string.REMEMBER_ME) +
                                "</td><td align='left'><div id='val" + (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) + "' class='Error'>&nbsp;</div></td>" +
                                "<td><div id='type" + (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) + "' class='hidden'>" +
                                String.valueOf(1) + "</div><div id='fill" +
                                (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) + "' class='hidden'>" +
                                String.valueOf(255) + "</div></td></tr>";
                    }
                }
            }

            Result+= "</table>";
            Result+= "<input type='submit' style='visibility:hidden' value='Go' onclick='Done();' />";
            Result+= "</form>";

            // The form may hold a saved PIN or card data, so only its size is logged
            Log("GetForm:" + Result.length() + " characters");
            return Result;
        } catch (Exception ex) {
            mParent.Rec.log("JS:GetForm", "Error:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Reads option tags from PaySubType.xml in ConfigLocal. Lines are joined without separators
     * and placed inside the select without encoding. A missing, unreadable or empty file gives the
     * four built-in options.
     */
    private String fillPaySubType() {
        String paySubType = "";

        try {
            String path = mParent.ConfigLocal;
            File someFile = new File(path, "PaySubType.xml");
            StringBuilder text = new StringBuilder();
            BufferedReader Reader = new BufferedReader(new FileReader(someFile));
            String line;
            while ((line = Reader.readLine()) != null) {
                text.append(line);
            }
            paySubType = text.toString();
            Reader.close();
            Log.i("JS", "Read PaySubType.xml:" + paySubType);
        } catch (Exception ex) {
             Log.i("JS", "Unable to read PaySubType.xml. Error:" + ex.getMessage());
        }

        if (paySubType.length() == 0) {
            paySubType = "<option value=\"-1\">Select...</option>";
            paySubType += "<option value=\"0\">OTHER</option>";
            paySubType += "<option value=\"1\">TICKET ONLY</option>";
            paySubType += "<option value=\"2\">CASH ONLY</option>";
        }

        return paySubType;
    }

    /**
     * String.valueOf turns null into the text "null" before encoding. Quotes are encoded as well
     * as <, > and &, which the single-quoted attributes these values go into depend on.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
// ---------------------------------------------------------------------------------------------------------------------------------------------------------
    private String getFeeValues(int index, int typeOfCard)
    {
        // Returns hidden divs with the fee settings for the field at index, or an empty string
        // when there is no fee to show.
        String scriptTag = "";
        Payment item = mParent.pay;
        // For form Type 17, pay2 is used instead of pay when pay is not Type 1 and pay2 is.
        if (typeOfCard == FormConfig.TYPE_POS_CREDIT)
        {
            if ((mParent.pay.Type != Payment.PROCESSOR_ADELANTE) && (mParent.pay2.Type == Payment.PROCESSOR_ADELANTE))
                item = mParent.pay2;
        }

        // Divs are written only when the chosen payment has a fee config and is Type 4 or has a
        // fee percent above 0. A null Fee1 or Fee2 is written empty.
        if ((item != null) && ((item.Type == Payment.PROCESSOR_CMT) || ((item.config.getFee() != null) && (item.config.getFee().FeePercent > 0))))
        {
            if (item.config.getFee() != null) {
                // Fee percentage
                scriptTag += "<div id='percent" + index + "' class='hidden'>" + item.config.getFee().FeePercent + "</div>";

                // Minimum fee
                scriptTag += "<div id='minimum" + index + "' class='hidden'>" + item.config.getFee().FeeMinimum + "</div>";
                // Minimum fee value
                scriptTag += "<div id='minVal" + index + "' class='hidden'>" + (item.config.getFee().Fee1 == null ? "" : item.config.getFee().Fee1) + "</div>";

                // Medium fee
                scriptTag += "<div id='medium" + index + "' class='hidden'>" + item.config.getFee().FeeMedium + "</div>";
                // Medium fee value
                scriptTag += "<div id='medVal" + index + "' class='hidden'>" + (item.config.getFee().Fee2 == null ? "" : item.config.getFee().Fee2) + "</div>";
            }
        }
        return scriptTag;
    }

    @JavascriptInterface
    public int getCurrentStateId() {
        return mParent.st.getStatus();
    }


  // Return the divs displaying the form
  @JavascriptInterface
  public String getDivForm()
    {
    AmountData meterTot = mParent.st.fares.MtrAmounts;
    Transaction trans = mParent.st.transactions.TransPreAuth;
    AmountData fees = meterTot;
    JobState job = mParent.st.fares.currJob;

    if (mParent.st.manifest != null)
      {
      if (mParent.st.manifest.paymentLeg != null)
        {
        job = mParent.st.manifest.paymentLeg;
        }
      else if (mParent.st.manifest.currLeg != null)
        {
        job = mParent.st.manifest.currLeg;
        }
      }

    if (job != null) fees = job.TripCharges;

    String currency = mParent.set.getCurrency();
    String html = "<div id='container'><table width='100%'>";
    if (mParent.forms == null || mParent.currForm == -1)
      {
      // default if the forms are not set yet
      html += "<tr><td align='right'>" + "Driver ID:" + "</td><td align='left'><div type='number' id='fld0' maxlength='4' /></div></td><td align='left'><span id='val0' class='Error'>&nbsp;</span></td></tr>";
      html += "<tr><td align='right'>" + "PIN:" + "</td><td align='left'><div type='password' id='fld1' maxlength='4' class='password' /></div></td><td align='left'><span id='val1' class='Error'>&nbsp;</span></td></tr>";
      }
    else
      {
      boolean gotpin = false;
      FormConfig form = mParent.forms.getFormById(mParent.currForm);
      if (form != null)
        {
        if (form.Type == FormConfig.TYPE_CREDIT_CARD
            || form.Type == FormConfig.TYPE_POS_CREDIT
            || form.Type == FormConfig.TYPE_CREDIT_CARD_PREAUTH
            || form.Type == FormConfig.TYPE_DRIVER_ID
            || form.Type == FormConfig.TYPE_CARD_BAL_REQ
            )
          {
          if (mParent.p != null)
            {
            mParent.p.activateSwipe(50);
            }
          }

        // note which amount fields the form already has, so the fare total only adds the others
        boolean kludgetolls = false, kludgeex = false, kludgetax = false, kludgedisc = false;

        for (int i = 0; i < form.Fields.size(); i++)
          {
          FormField field = form.Fields.get(i);
          switch (field.Fill)
            {
            case FormField.FILL_TOLLS:
              kludgetolls = true;
              break;
            case FormField.FILL_EXTRAS_AMOUNT:
              kludgeex = true;
              break;
            case FormField.FILL_DISCOUNT:
              kludgedisc = true;
              break;
            case FormField.FILL_TAX_AMOUNT:
              kludgetax = true;
              break;
            case FormField.FILL_DRIVER_ID_PIN:
              gotpin = true;
            }
          }

        // separate running indexes into the charge list for tax type and tax rate fields
        int taxTypeIndex = 0, taxRateIndex = 0;
        for (int i = 0; i < form.Fields.size(); i++)
        {
          FormField field = form.Fields.get(i);
          String name = "fld" + String.valueOf(i);
          String element = "<tr><td align='right' class='form'>";
          if (!field.Hidden)
            {
            element += field.Title + ((field.Type == FormField.TYPE_COST) ? " " + currency : "");
            }
          element += "</td>";
          element += "<td align='left'  class='form'>";
          if (field.Fill == FormField.FILL_TEXT || field.Type == FormField.TYPE_MULTI_LINE_ASCI)
            {
            element += "<div class='field' id='" + name + "' tabindex='" + i + "' data-fill='" + String.valueOf(field.Fill) + "' onclick='Select(this);' data-maxlength='" + field.Length + "' cols='40' rows='" + ((field.Length / 40) + 1) + "' ";
            }
          else
            {
            element += "<div class='field' id='" + name + "' tabindex='" + i + "' data-fill='" + String.valueOf(field.Fill) + "' onclick='Select(this);' data-maxlength='" + field.Length + "' ";
            }
          if (field.Type == FormField.TYPE_COST)
            {
            element += field.Hidden ? "data-type='hidden' " : "data-type='money' ";
            }
          else if (field.Type == FormField.TYPE_DATE || field.Type == FormField.TYPE_EXP || field.Type == FormField.TYPE_NUMERIC || field.Type == FormField.TYPE_TIME)
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : "data-type='number' ");
            }
          else if (field.Type == FormField.TYPE_NUMERIC_PW)
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : "data-type='password' ");
            }
          else if (field.Type == FormField.TYPE_ASCII_PW)
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : "data-type='password' ");
            }
          else
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : " ");
            }
          if (field.Protected || (job != null && job.Job.AmountLocked))
            {
            element += " " + "data-disabled='true' " + "class='protected' ";
            }
          if (field.Fill == FormField.FILL_DRIVER_ID_DRIVER_NUM)
            {
            if (mParent.st.profile.card.id.length() > 0)
              {
              element += " data-value='" + mParent.st.profile.card.id + "' ";
              } else if (mParent.set.getKeepCredentials())
                {
                element += " data-value='" + mParent.set.getDriverID() + "' ";
                }
              else
                {
                element += " data-value='" + "" + "' ";
                }
            if (mParent.st.now.lastTerminalConfig != null && mParent.st.now.lastTerminalConfig.DriverId == inTerminalConfig.DRV_ID_FROM_SWIPE_PIN)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == FormField.FILL_DRIVER_ID_PIN)
            {
            if (mParent.set.getKeepCredentials())
              {
              element += " data-value='" + mParent.set.getPIN() + "' ";
              }
            else
              {
              element += " data-value='" + "" + "' ";
              }
            }
          else if (field.Fill == FormField.FILL_CARD_SEQ_NUM)
            {
            if (trans == null || trans.POSResp != Transaction.RESP_APPROVED || trans.Source != Transaction.SOURCE_EXTERNAL)
              {
              if (job != null) element += " data-value='" + job.Job.SequenceNumber + "' ";
              if (mParent.st.now.lastPOS != null) element += " data-value='" + mParent.st.now.lastPOS.SequenceNumber + "' ";
              }
            else
              {
              element += " data-value='" + trans.SeqNum + "' ";
              }
            }
          else if (field.Fill == FormField.FILL_CARD_AUTH_NUMBER)
            {
            if (trans == null || trans.POSResp != Transaction.RESP_APPROVED || trans.Source != Transaction.SOURCE_EXTERNAL)
              {
              if (job != null) element += " data-value='" + job.Job.AuthNumber + "' ";
              if (mParent.st.now.lastPOS != null) element += " data-value='" + mParent.st.now.lastPOS.AuthNumber + "' ";
              }
            else
              {
              element += " data-value='" + trans.AuthCode + "' ";
              }
            }
          else if (field.Fill == FormField.FILL_CARD_RAW_TRACK_1)
            {
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track1Valid)
                {
                String data = swipe.track1Data;
                element += " data-value='" + TextUtils.htmlEncode(data) + "' ";
                }
              }
            }
          else if (field.Fill == 3)
            {
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                element += " data-value='" + TextUtils.htmlEncode(data.indexOf("=") > 0 ? (data.indexOf("?") > 0 ? data.substring(data.indexOf("=") + 1, data.indexOf("?")) : data.substring(data.indexOf("=") + 1)) : "") + "' ";
                }
              }
            }
          else if (field.Fill == FormField.FILL_CARD_RAW_TRACK_2)
            {
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                element += " data-value='" + TextUtils.htmlEncode(data) + "' ";
                }
              }
            }
          else if (field.Fill == FormField.FILL_CC_TRACK2_ACC_NUM)
            {
            // prefill the card number from the last QR code (CardNumber= or cn=),
            // a valid track 2 swipe overrides it
            String qvalue = "";
            if (mParent.lastQRCode.length() > 0)
              {
              int qcn = 0;
              qcn = mParent.lastQRCode.indexOf("CardNumber=");
              if (qcn > 0)
                {
                qvalue = mParent.lastQRCode.substring(qcn + 11);
                }
              else
                {
                qcn = mParent.lastQRCode.indexOf("cn=");
                if (qcn > 0)
                  {
                  qvalue = mParent.lastQRCode.substring(qcn + 3);
                  int qdelim = qvalue.indexOf("&");
                  if (qdelim > 0) qvalue = qvalue.substring(0, qdelim);
                  }
                else if (mParent.lastQRCode.length() > field.Length)
                  {
                  qvalue = mParent.lastQRCode.substring(0, field.Length - 1); // truncate long untyped QR codes
                  }
                else
                  {
                  qvalue = mParent.lastQRCode;
                  }
                }
              }
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                //parse off the card number from the track2 data
                if (data.startsWith(";"))
                  {
                  if (data.indexOf("=") > 0)
                    {
                    qvalue = data.substring(1, data.indexOf("="));
                    }
                  else if (data.indexOf("?") > 0)
                    {
                    qvalue = data.substring(1, data.indexOf("?"));
                    }
                  else
                    {
                    qvalue = data.substring(1);
                    }
                  }
                else
                  {
                  if (data.indexOf("=") > 0)
                    {
                    qvalue = data.substring(0, data.indexOf("="));
                    }
                  else if (data.indexOf("?") > 0)
                    {
                    qvalue = data.substring(0, data.indexOf("?"));
                    }
                  else
                    {
                    qvalue = data.substring(0);
                    }
                  }
                }
              element += " data-value='" + TextUtils.htmlEncode(qvalue) + "' ";
              }
            }
          else if (field.Fill == FormField.FILL_CC_TRACK2_EXP_DATE)
            {
            String qvalue = "";
            if (mParent.lastQRCode.length() > 0)
              {
              int qcn = 0;
              qcn = mParent.lastQRCode.indexOf("exp=");
              if (qcn > 0)
                {
                qvalue = mParent.lastQRCode.substring(qcn + 4);
                int len = qvalue.length() > 4 ? 4 : qvalue.length(); //truncate to 4
                if (len == 4) qvalue = qvalue.substring(2, 4) + qvalue.substring(0, 2); // swap the two-digit halves
                else
                  qvalue = qvalue.substring(0, len);
                }
              else
                {
                qvalue = "";
                }
              }
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                if (data.indexOf("=") > 0) qvalue = data.substring(data.indexOf("=") + 3, data.indexOf("=") + 5) + data.substring(data.indexOf("=") + 1, data.indexOf("=") + 3); // swap the two-digit halves of the expiry date
                }
              }
            element += " data-value='" + TextUtils.htmlEncode(qvalue) + "' ";
            }
          else if (field.Fill == FormField.FILL_CARD_SWIPED_FLAG)
            {
            String data = "0";
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                data = swipe.swipeType + "";
                }
              }
            element += " data-value='" + (data) + "' ";
            }
          else if (field.Fill == FormField.FILL_CC_TRANS_TYPE)
            {
            String data = "1"; // hardcoded to 1
            element += " data-value='" + (data) + "' ";
            }
          else if (field.Fill == FormField.FILL_PAID_DISTANCE ||
              field.Fill == FormField.FILL_TOTAL_DISTANCE ||
              field.Fill == FormField.FILL_TOTAL_TAX ||
              field.Fill == FormField.FILL_TOTAL_EXTRAS ||
              field.Fill == FormField.FILL_TOTAL_FARES ||
              field.Fill == FormField.FILL_UNITS ||
              field.Fill == FormField.FILL_TRIPS)
            {
            element += " data-value='" + mParent.getMeterStatsItem(field.Fill) + "' ";
            }
          else if (field.Fill == FormField.FILL_EXTRAS_AMOUNT)
            {
            boolean locked = false;
            if (fees.Extras() != 0)
              {
              locked = fees.AmountLocked(AmountData.FLD_LOCKED_EXTRAS);
              element += " data-value='" + (AmountData.IntToCurrency(fees.Extras())) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == FormField.FILL_TAX_AMOUNT)
            {
            boolean locked = false;
            if (fees.Tax() != 0)
              {
              locked = fees.AmountLocked(AmountData.FLD_LOCKED_TAX);
              element += " data-value='" + (AmountData.IntToCurrency(fees.Tax())) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == FormField.FILL_FARE_AMOUNT)
            {
            boolean locked = false;
            if (fees.Fare() != 0)
              {
              locked = fees.AmountLocked(AmountData.FLD_LOCKED_FARE);
              if (!fees.AmountLocked(AmountData.FLD_LOCKED_OFFER_FLAT_RATE))
                {
                if (!mParent.set.isEnabled2(8L))
                  {
                  //do not alter the lock state of the total
                  }
                else
                  {
                  locked = false;
                  }
                }

              // total it
              int total = fees.Fare();

              if (!kludgeex) total += fees.Extras();
              if (!kludgetax) total += fees.Tax();
              if (!kludgetolls) total += fees.Tolls();
              if (!kludgedisc) total -= fees.Discount();

              element += " data-value='" + (AmountData.IntToCurrency(total)) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == FormField.FILL_DISCOUNT)
            {
            boolean locked = false;
            if (fees.Discount() != 0)
              {
              locked = fees.AmountLocked(AmountData.FLD_LOCKED_DISCOUNT);
              element += " data-value='" + (AmountData.IntToCurrency(fees.Discount())) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == FormField.FILL_TOLLS)
            {
            boolean locked = false;
            if (fees.Tolls() != 0)
              {
              locked = fees.AmountLocked(AmountData.FLD_LOCKED_TOLLS);
              element += " data-value='" + (AmountData.IntToCurrency(fees.Tolls())) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == FormField.FILL_TIP_AMOUNT)
            {
            boolean locked = false;
            if (fees.Tip() != 0)
              {
              locked = fees.AmountLocked(AmountData.FLD_LOCKED_TIP);
              element += " data-value='" + (AmountData.IntToCurrency(fees.Tip())) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == FormField.FILL_ACCOUNT_NUM)
            {
            element += " data-value='" + (((job != null) && (job.Job.AccountNumber.length() != 0) && (job.Type == 2)) ? job.Job.AccountNumber : "") + "' ";
            }
          else if (field.Fill == FormField.FILL_CHARGE_ID)
            {
            Charge ch = mParent.pay.config.findCharge(taxTypeIndex++);
            element += " data-value='" + (ch == null ? taxTypeIndex : ch.HostID) + "' ";
            }
          else if (field.Fill == 24)
            {
            Charge ch = mParent.pay.config.findCharge(taxRateIndex++);
            element += " data-value='" + (ch == null ? taxRateIndex : ch.TaxPercent) + "' ";
            }
          else
            {
            if (job != null)
              {
              // job in context, add any data to set on the form
              if (job.Items != null)
                {
                for (int i1 = 0; i1 < job.Items.size(); i1++)
                  {
                  Item item = job.Items.get(i1);
                  // match on the fill code or on the title
                  if ((item.Fill == field.Fill || item.Description.contains(field.Title)) && item.Fill != FormField.FILL_TOTAL_AMOUNT)
                    {
                    if (field.Type == FormField.TYPE_COST)
                      {
                      try
                        {
                        long thisvalue = Long.parseLong(item.Value);
                        String cents = String.valueOf(thisvalue % 100);
                        element += " data-value='" + (thisvalue / 100) + "." + (cents.length() < 2 ? "0" + cents : cents) + "' ";
                        }
                      catch (Exception e)
                        {
                        element += " data-value='" + (item.Value) + "' ";
                        mParent.Rec.log("JS", "getForm Error:" + e.getMessage());
                        }
                      }
                    else
                      {
                      element += " data-value='" + (item.Value) + "' ";
                      }
                    break;
                    }
                  }
                }
              }
            }
          element += "></div>";
          element += "</td>";
          element += "<td><span id='val" + String.valueOf(i) + "' class='Error'>" + (field.Required ? "&nbsp;" : "") + "</span></td>";
          element += "<td class='hidden'><span id='type" + String.valueOf(i) + "' ";
          element += "class='hidden'>" + String.valueOf(field.Type) + "</span>";
          element += "<span id='fill" + String.valueOf(i) + "' ";
          element += "class='hidden'>" + String.valueOf(field.Fill) + "</span>";
          if (field.Fill == FormField.FILL_FEE)
            {
            element += getFeeValues(i, form.Type);
            }
          element += "</td>";
          element += "</tr>";
          html += element;
          }

        if (form.VirtualTotal)
          {
          html += "<tr><td align='right'>";
          html += mParent.string(R.string.TOTAL_CAPTION) + currency;
          html += "</td>";
          html += "<td align='left'>";
          html +=
              "<span id='fld" + String.valueOf(form.Fields.size()) + "' maxlength='" + String.valueOf(10) + "' disabled='true' class='protected' ></span></td>";
          html += "<td align='left'><span id='val" + String.valueOf(form.Fields.size()) + "' class='Error'>" + "&nbsp;" + "</span></td>";
          html += "<td align='left'><span id='type" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(3) + "</span>";
          html += "<span id='fill" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(33) + "</span></td>";
          html += "</tr>";
          }
        }
      if (form != null && form.Type == FormConfig.TYPE_DRIVER_ID)
        {
        if (mParent.st.now.lastTerminalConfig != null && (mParent.st.now.lastTerminalConfig.DriverId == inTerminalConfig.DRV_ID_FROM_SWIPE_PIN || mParent.st.now.lastTerminalConfig.DriverId == inTerminalConfig.DRV_ID_MANUAL_PIN) && !gotpin)
          {
          html += "<tr><td align='right'>";
          html += mParent.string(R.string.PIN_CAPTION);
          html += "</td>";
          html += "<td align='left'>";
          html += "<div id='fld" + String.valueOf(form.Fields.size()) + "' maxlength='" + String.valueOf(4) + "' type='password' ></div></td>";
          html += "<td align='left'><span id='val" + String.valueOf(form.Fields.size()) + "' class='Error'>" + "&nbsp;" + "</span></td>";
          html += "<td align='left'><span id='type" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(8) + "</span>";
          html += "<span id='fill" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(10) + "</span></td>";
          html += "</tr>";
          }
        if (mParent.set.isEnabled(1073741824L))
          {
          html += "<tr><td align='right'>";
          html += "&nbsp;";
          html += "</td>";
          html += "<td align='left'>";
          html +=
              "<input" + " " + "type='checkbox' name='fld" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' id='fld" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size())
                  + "' ";
          html += (mParent.set.getKeepCredentials() ? " checked" : "") + " " + "/>";
          html += "&nbsp;" + mParent.string(R.string.REMEMBER_ME);
          html += "</td>";
          html += "<td align='left'><span id='val" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' ";
          html += "class='Error'>" + "&nbsp;" + "</span></td>";
          html += "<td><span id='type" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(1) + "</span>";
          html += "<span id='fill" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(255) + "</span></td>";
          html += "</tr>";
          }
        }
      }
    // close the div
    html += "</table>";
    html += "</div>";
    Log("GetDivForm:" + html.length() + " characters");

    return html;
    }


	@JavascriptInterface
	public String getZoneCurrent() {
		// "0" means no zone position has been recorded yet. Otherwise the alias of the primary
		// zone is shown, not the raw number.
		if(mParent.st.now.lastZonePosition!=null) return mParent.getZoneAlias(mParent.st.now.lastZonePosition.PrimaryZoneNumber);
		return "0";
		}

	@JavascriptInterface
	public int getZoneToCenter() {
		int zone=0;
		String message;
		GPS gps=mParent.TaxiLinQGPS;
		// A fix quality above 1 is needed to trust the TaxiLinQ position. Otherwise the platform
		// location is requested and used if one is already available.
		if(gps!=null && gps.status.Qual>1) {
			zone=mParent.grid.In(gps.position.Lat, gps.position.Lng);
			message=String.format("Entered Zone:%d, TL Lat:%f, TL Lon:%f", zone, gps.position.Lat, gps.position.Lng);
			}
		else {
			mParent.requestCurrentLocation();
			if(mParent.CurrentLocation!=null) {
				zone=mParent.grid.In(mParent.CurrentLocation.getLatitude(), mParent.CurrentLocation.getLongitude());
				message=String.format("Entered Zone:%d, Lat:%f, Lon:%f", zone,
						mParent.CurrentLocation.getLatitude(), mParent.CurrentLocation.getLongitude());
				}
			else message="";
			}
		// report only when the detected zone changes
		if(zone!=0 && zone!=gpszone) {
			// Zone 0 is never logged and never stored. Losing the fix therefore does not make the
			// same zone get reported again when the fix returns.
			mParent.Rec.log("DriveLinQ.Zone", message);
			mParent.sendStatus();
			gpszone=zone;
			}
		// A recorded zone position overrides the zone found from GPS. The GPS result only drives
		// the change report above.
		if(mParent.st.now.lastZonePosition!=null) zone=mParent.st.now.lastZonePosition.PrimaryZoneNumber;
		// 0 means no zone, so the city default is returned when a city is configured.
		return (zone==0 && mParent.zones!=null && mParent.zones.City!=null) ? mParent.zones.City.Default : zone;
		}

	@JavascriptInterface
	public int getZonesCount() {return mParent.zones.count;}

	@JavascriptInterface
	public int getCityWidth() {return mParent.zones.City.X;}
	
	@JavascriptInterface
	public String getCityGrid(){
		if(mParent.zones!=null && mParent.zones.count>0)	{
			String result= "<ul id=\"thelist\">";
			result+=mParent.zones.Grid();
			result+= "</ul>";
			return result;
			}
		return getCityStatus("city");
		}
	
	@JavascriptInterface
	public String getZones() {
		String result="";
		// Yields an empty string when no zones are configured.
		if(mParent.zones.count>0) {
			result= "<ul id=\"thelist\">";
			for(int i=0;i<mParent.zones.count;i++){
				CityGridItem item=mParent.zones.City.Items.get(i);
				result+="<li id=\"z"+item.ID+"\"><a id=\""+item.ID+"\" href=\"#\" onclick=\"Request(this.id);\">"+getZoneInfo(item.ID)+"</a></li>";
				}
			result+= "</ul>";
			}
		return result;
		}

	@JavascriptInterface
	public boolean withSWMeter(){ return mParent.set.isEnabled2(2147483648L);}

	@JavascriptInterface
	public String getZone(String current) {
		Time now=new Time();
		String result="";	
		now.setToNow();
		if(mParent.st.now.lastZonePosition!=null) {
			// Shows the time of the last zone position, not the current time, as HH:MM.
			now.set(mParent.st.now.lastZonePosition.TimeStamp);
			String description=mParent.getZoneDescription().replace("\r\n", "<br />");
			result= "<table  width=\"100%\" border=\"0\"><tr ><td width=\"90%\"  class='header' >&nbsp;</td><td  class='header'  align=\"center\">"
					    +now.format("%H:%M")+"&nbsp;</td></tr>";
			result+= "<tr><td colspan=\"2\"><table width=\"100%\"><tr><td>";
			result+= "<h1>"+description+"</h1></td></tr></table>";
			}
		return result;
		}

	public String NumberToString(int number) {
	    String ordinal="";
	    
	    if(mParent.set.getLanguage().contains("en")) {
	    	// 11, 12 and 13 take "th" despite their last digit: 1st, 11th, 21st, 112th, 113th.
	    	// Zero yields an empty string, and non-English languages get the bare number.
	    	int special=number%10;
	    	int teens=number%100;
	    	if(special==1 && teens != 11) ordinal+=number+"st";
	    	else if(special==2 && teens != 12) ordinal+=number+"nd";
	    	else if(special==3 && teens != 13) ordinal+=number+"rd";
	    	else ordinal+=number+"th";
	    	}
	    else ordinal= "" + number;
	    	
	    return (number==0?"":ordinal);
		}	
	
	@JavascriptInterface  
	public String circle(String color){
		return "<div class='circle' style='background-color:"+color+";'>&nbsp;</div>";
	}
	
	@JavascriptInterface  
	public String triangle_up(String color){
		return "<div class='triangle_up' style='border-bottom-color:"+color+";'>&nbsp;</div>";
	}
	
	@JavascriptInterface
	public String triangle_down(String color){
		return "<div class='triangle_down' style='border-top-color:"+color+";'>&nbsp;</div>";
	}
	
	@JavascriptInterface 
	public String square(String color){
		return "<div class='square' style='background-color: "+color+";'>&nbsp;</div>";
	}
	
	@JavascriptInterface
	public String triangle_left(String color){
		return "<div class='triangle_left' style='border-right-color:"+color+";'>&nbsp;</div>";
	}
	
	@JavascriptInterface
	public String triangle_right(String color){
		return "<div class='triangle_right' style='border-left-color:"+color+";'>&nbsp;</div>";
	}
	
	@JavascriptInterface
	public String oval(String color){
		return "<div class='oval' style='background-color:"+color+";'>&nbsp;</div>";
	}

	@JavascriptInterface	
	public void setBrightness(String value){
		try {
			int V=Integer.parseInt(value);
			// Zero and negative values are ignored. Non-numeric input is caught and logged.
			if(V>0) mParent.postMessage(1017, V);
		}
		catch(Exception e){
			Log.e("DriveLinQ", "setBrightness error:"+e.getMessage());
		}
	}

	@JavascriptInterface	
	public int getBrightness(){
		int brightness=50;
		try {
			// screenBrightness is a 0..1 fraction, so 0.75 gives 75. A window with no override
			// reports -1, which becomes -100 here. Only the upper bound is clamped.
			float b=mParent.getWindow().getAttributes().screenBrightness * 100f;
			brightness=(int)b;
			if(brightness>100) brightness=100;
		}
		catch(Exception e){
			Log.e("DriveLinQ", "getBrightness error:"+e.getMessage());
			brightness=50;
		}
		return brightness;
	}
	
	@JavascriptInterface
	public String symbol(String color, String fontentity, String action){
		return "<li  onclick=\""+action+"\"  ><div class='symbol' style='color:"+color+";'>"+fontentity+"</div></li>";
	}


	@JavascriptInterface
	public String symbol(String color, String fontentity){
		return "<li><div class='symbol' style='color:"+color+";'>"+fontentity+"</div></li>";
	}

	@JavascriptInterface
	public String symbol(String fontentity){
		return "<div class='symbol'>"+fontentity+"</div>";
	}

	@JavascriptInterface
	public String symbolspan(String color, String action, String fontentity){
		// Unlike symbol(), the action comes before the font entity here.
		return "<span class='symbolspan' onclick='"+action+"' style='color:\""+color+"\";' >"+fontentity+"</span>";
	}

	@JavascriptInterface
	public String mdesign(String color, String fontentity, String action){
		return "<li  onclick=\""+action+"\"  ><div class='mdesign' style='color:"+color+";'>"+fontentity+"</div></li>";
	}

	@JavascriptInterface
	public String mdesign(String color, String fontentity){
		return "<li><div class='mdesign' style='color:"+color+";'>"+fontentity+"</div></li>";
	}

	@JavascriptInterface
	public String mdesign(String fontentity){
		return "<div class='mdesign'>"+fontentity+"</div>";
	}

	@JavascriptInterface
	public String mdesignspan(String color, String action, String fontentity){
		return "<span class='mdesignspan' onclick='"+action+"' style='color:\""+color+"\";' >"+fontentity+"</span>";
	}
	
	@JavascriptInterface	
	public String getStatus(String value){
		String result="<ul class='status'>";
		// One try covers all device icons in this block. A throwing check drops the icons after
		// it, but the TaxiLinQ, meter and printer icons below and the closing tag are still
		// emitted.
		if(mParent.set.isEnabled2(134217728L)) try {
			String fontentity=mParent.sym.find(11, "&#xF104;");
			if(!mParent.onCharger()) fontentity=mParent.sym.find(10, "&#xF102;"); // discharging
			String action="getItem('config');";
			String color="#88ff88"; // good 
			if(mParent.getBatteryLevelTooLow()) color="#ff8888"; // low battery
			else if(mParent.getBatteryLevel()<40) color="#ffff88"; // low battery
			result+=symbol(color, fontentity, action);
			
			if(mParent.withModem()) {
				fontentity=mParent.sym.find(16, "&#xF100");
				color="#888888"; // not in use
				if(mParent.net.isOnMobile()) {
					color="#ffff88"; // connecting
					if(mParent.net.isConnected()) color="#88ff88"; // good
					}
				result+=symbol(color, fontentity, action);
				}
			
			fontentity=mParent.sym.find(12, "&#xF0FF");
			color="#88ff88"; // good
			if(!mParent.onWiFi()) color="#ffff88"; // connecting
			// The mobile check runs last, so being on mobile greys out the WiFi icon whatever the
			// WiFi state.
			if(mParent.net.isOnMobile()) color="#888888"; // off
			result+=symbol(color, fontentity, action);
		
			if(!mParent.set.isEnabled3(64L)){
				fontentity=mParent.sym.find(6, "&#xF0FF");
				color=(mParent.hasFix()?"#88ff88":"#ffff88"); // good:not good
				result+=symbol(color, fontentity, action);
				}
			
			if(mParent.taximeter!=null) {
				fontentity=mParent.sym.find(14, "&#xF03A");
				color="#ffff88";
				if(mParent.taximeter.getColor()==Color.GREEN) color="#88ff88";
				else if(mParent.taximeter.getColor()!=Color.YELLOW) color="#ff8888";
				result+=symbol(color, fontentity, action);
				if(mParent.taximeter.isOBDEnabled()) {
					String icon=mParent.sym.find(9, "&#xF128");
					color="#ff8888";
					if(mParent.taximeter.getOBDSpeed()>-1) color="#88ff88";
					result+=symbol(color, icon, action);
					}
				}

			if(mParent.pay.config.POSid==Payment.PROCESSOR_MIURA) {
				fontentity=mParent.sym.find(3, "&#xF03A");
				action="getItem('pos:reset')";
				color="#ff8888";
				// A missing POS object shows yellow and status 0 shows grey. Status 1 is OK and
				// clears the reset action, so tapping does nothing. Any other status stays red
				// with the reset action.
				if(mParent.ccall==null) color="#ffff88";
				else {
					if(mParent.ccall.status==CCall.STATUS_CONNECTED) {
						action="";
						color="#88ff88"; // OK
						}
					else if(mParent.ccall.status==CCall.STATUS_DISCONNECTED) color="#888888";
					}
				result+=symbol(color, fontentity, action);
				}
			else if(mParent.pay.config.POSid==Payment.PROCESSOR_BRIBETIX) {
				fontentity=mParent.sym.find(3, "&#xF03A");
				action="getItem('pos:reset')";
				color="#ff8888";
				if(mParent.wnetpay==null) color="#ffff88";
				else {
					if(mParent.wnetpay.status==BribeTix.STATUS_CONNECTED) {
						action="";
						color="#88ff88"; // OK
						}
					else if(mParent.wnetpay.status==BribeTix.STATUS_DISCONNECTED) color="#888888";
					}
				result+=symbol(color, fontentity, action);
				}
			else if(mParent.pay.config.POSid==Payment.PROCESSOR_CMT) {
				if(mParent.usbMan!=null && Ingenico.SN.length()>0) {
					fontentity=mParent.sym.find(3, "&#xF03A");
					// The Ingenico status string is used directly as the icon color.
					color=Ingenico.status;
					action="DriveLinQ.showConfig('peripherals');";
					result+=symbol(color, fontentity, action);
					}
				}
			if(mParent.pim!=null){
				fontentity=mParent.sym.find(17, "&#xF0FB");
				color=mParent.pim.State();
				result+=symbol(color, fontentity, "");
				}
			if(mParent.curb!=null && mParent.curb.Device.length()>0){
				fontentity=mParent.sym.find(19, "&#x2207");
				color=mParent.curb.State();
				result+=symbol(color, fontentity, "");
				}
			if(mParent.rlc!=null && mParent.rlc.Device.length()>0){
				fontentity=mParent.sym.find(20, "&#xf2b4");
				color=mParent.rlc.State();
				result+=symbol(color, fontentity, "");
				}
			if(mParent.set.isEnabled6(64L) && mParent.p!=null 
					&& mParent.p.OBD!=null && mParent.p.OBD.OBDDevice.length()>0){
				fontentity=mParent.sym.find(22, "&#xF1FB");
				color=mParent.p.OBD.CommState;
				result+=mdesign(color, fontentity, "");
				}
			if(mParent.set.isEnabled6(262144L) && mParent.p!=null 
					&& mParent.p.Reader!=null && mParent.p.Reader.ReaderDevice.length()>0){
				fontentity=mParent.sym.find(23, "&#xF19D");
				color=mParent.p.Reader.CommState;
				result+=mdesign(color, fontentity, "DriveLinQ.showConfig('cardreader');");
				}
			} catch (Exception ex){
				Log.e("DriveLinQ", "getStatus Error:"+ex.getMessage());
				ex.printStackTrace();
				}				
			
			if(mParent.p!=null){
				if(mParent.p.taxilinq!=null && mParent.p.taxilinq.Type!=APR.TYPE_NONE) {			
					String color = mParent.p.taxilinq.getCommState(APR.MODULE_PIO, 0);
					result+=symbol(mParent.p.taxilinq.getCommState(APR.MODULE_PIO, 0), mParent.sym.find(0, "Q"), "DriveLinQ.showConfig('peripherals');");
					// The run-line icon appears only when the TaxiLinQ link color contains the
					// good green.
					if(color.contains("#88ff88")) 
						result+=symbol(mParent.st.now.runline!=0 ? "#88ff88" : "#aaaaaa", mParent.sym.find(15, "&#xF231"), "DriveLinQ.showConfig('peripherals');");                    
					if(mParent.TaxiLinQGPS!=null &&  mParent.TaxiLinQGPS.status.Qual!=-1) {
						color="#888888";
						// Order matters: nonzero coordinates give green, then quality 0 forces red
						// and quality 1 forces yellow. Grey remains only for quality 2 or more at
						// 0,0.
						if(mParent.TaxiLinQGPS.position.Lat!=0 || mParent.TaxiLinQGPS.position.Lng!=0) color="#88ff88"; // ok
						if(mParent.TaxiLinQGPS.status.Qual==0) color="#ff8888";
						else if(mParent.TaxiLinQGPS.status.Qual<2) color="#ffff88";
						result+=symbol(color, mParent.sym.find(13, "&#xF38A"), "CenterOn('vehicle');");
						}
					}
				if(mParent.p!=null){
					if(mParent.p.MeterType!=0) result+=symbol(mParent.p.meterState(), mParent.sym.find(1, "M"), "DriveLinQ.showConfig('peripherals');");                 
					if(mParent.p.PrinterType!=0) result+=symbol(mParent.p.printerState(), mParent.sym.find(2, "P"), "DriveLinQ.showConfig('peripherals');");                 
					}
				if(mParent.p.taxilinq!=null){
					if(mParent.p.taxilinq.PosCommType!=0) result+=symbol(mParent.p.taxilinq.getCommState(APR.MODULE_POS, 0), mParent.sym.find(3, "R"), "DriveLinQ.showConfig('peripherals');");                
					if(mParent.p.taxilinq.PassCommType!=0) result+=symbol(mParent.p.taxilinq.getCommState(APR.MODULE_PASS, 0), mParent.sym.find(3, "R"), "DriveLinQ.showConfig('peripherals');");                
					if(mParent.p.POSType!=Peripherals.POS_TYPE_NONE) result+=symbol(mParent.p.taxilinq.getCommState(APR.MODULE_PASS, 0), mParent.sym.find(3, "R"), "DriveLinQ.showConfig('peripherals');");                
					if(mParent.p.taxilinq.VEyeCommType!=0) result+=symbol(mParent.p.taxilinq.getCommState(APR.MODULE_VERIFEYE, 0), mParent.sym.find(4, "C"), "DriveLinQ.showConfig('peripherals');");                
					if(mParent.p.taxilinq.SwipeCommType!=0) result+=symbol(mParent.p.taxilinq.SwipeCommState, mParent.sym.find(5, "S"), "DriveLinQ.showConfig('peripherals');");                  
					}
				}	
			result+="</ul>";
		return result;
		}
	
	@JavascriptInterface
	public String getRunningDistance(){
		double distance = mParent.getRunningDistance();
		// Distances of 0.1 or less render as empty. Larger ones are shown with three decimals.
		return (distance>0.1) ? String.format("%.3f", distance) : "";
		}
	
	@JavascriptInterface
	public void checkPriceForRunningDistance(String distance){
		try {
			double cmp=Double.parseDouble(distance);
			// Uses the same 0.1 threshold as getRunningDistance. Unparsable input is logged and
			// ignored.
			if(cmp>0.1) mParent.checkPriceForRunningDistance(cmp);
			}
		catch(Exception ex) {
			Log.e("JS", "checkPriceForRunningDistance err:" + ex.getMessage());
			}
		}
	
	@JavascriptInterface
	public String getRunningFareAmount(){   
		// Returns empty with no job or for a manifest job.
		if(mParent.st.fares.onJob() && !mParent.st.fares.currJob.Job.ManifestJob) {
			int Amount = mParent.st.fares.currJob.getAmount(false, false);
			// A locked total replaces the computed amount, but only when that total is nonzero.
			if(mParent.st.fares.currJob.Job.AmountLocked  && mParent.st.fares.currJob.Job.TotalAmount()!=0) Amount=mParent.st.fares.currJob.Job.TotalAmount();
			// Amount is in hundredths: 1205 gives "12.05" and 1250 gives "12.50". Zero or negative
			// amounts return empty.
			if(Amount>0) return mParent.set.getCurrency() + "" + (Amount/100) + "." + (Amount%100<10 ? "0" : "") + (Amount%100) ;
			}
		return "";
		}


	@android.webkit.JavascriptInterface
	public String getHeader(String header) {
		String ret = "";
		long TimeStamp = 0;
		try {
			Date currTime = new Date();
			currTime.setTime(System.currentTimeMillis());
			String currTimeStr = "";

			if (DateFormat.is24HourFormat(mParent.getApplicationContext())) {
				currTimeStr = (String) DateFormat.format("HH:mm:ss", currTime);
			} else {
				currTimeStr = (String) DateFormat.format("h:mm:ss a", currTime);
			}

			if (header.equalsIgnoreCase("gps")) {
				ret = "<table  width=\"100%\" border=\"0\"><tr>";
				ret += "<td width=\"90%\">";
				if (mParent.p != null && mParent.p.GPSType == 1)
					ret += mParent.string(R.string.GPS_EXT);
				else
					ret += mParent.string(R.string.GPS_IN);
				ret += "</td><td class=\"currtime\">" + currTimeStr + "</td></tr></table>";
				return ret;
			}
			if (header.equalsIgnoreCase("network")) {
				ret = "<table  width=\"100%\" border=\"0\"><tr><td width=\"90%\">" + mParent.net.state
						+ "</td><td class=\"currtime\">" + currTimeStr + "</td></tr></table>";
				return ret;
			}

			if (header.equalsIgnoreCase("monitor")) {
				ret = "<table  width=\"100%\" border=\"0\"><tr><td width=\"90%\">"
						+ (mParent.isConnected() ? "<font color='#88ff88'>" + mParent.string(R.string.CONNECTED)
								+ "</font>" : "<font color='#ff8888'>" + mParent.string(R.string.DISCONNECTED)
								+ "</font>")
						+ (mParent.st.getSFCount() != 0 ? "...<font size='1'>" + mParent.st.getSFCount()
								+ "</font>" : "") + "</td><td class=\"currtime\">" + currTimeStr + "</td></tr></table>";
				return ret;
			}

			if (header.equalsIgnoreCase("job:new")) {
				return getJobEvents(header);
			}

			String statusDesc = getStatus(header);
			String connMsg = mParent.getStatusDescription().replace("\r\n", "<br />");
			if (!mParent.st.isConnected())
				connMsg = "<font color='#ff8888'>" + connMsg + "</font>";

			if (header.equalsIgnoreCase("city")) {
				if (mParent.st.now.lastFBroadcast != null) {
					TimeStamp = mParent.st.now.lastFBroadcast.TimeStamp;
					if (mParent.st.now.lastTBroadcast != null
							&& mParent.st.now.lastTBroadcast.TimeStamp > mParent.st.now.lastFBroadcast.TimeStamp) {
						TimeStamp = mParent.st.now.lastTBroadcast.TimeStamp;
					}
				} else if (mParent.st.now.lastTBroadcast != null) {
					TimeStamp = mParent.st.now.lastTBroadcast.TimeStamp;
				}
				currTime.setTime(TimeStamp);
			}

			try {
				String speedStr = mParent.getCurrentSpeed();
				ret = "<table  width=\"100%\" border=\"0\"><tr><td>" + statusDesc
						+ "</td><td><a href=\"#\" onclick=\"getItem('brightness:switch');\">"
						+ (mParent.st.getPanic() ? "* " : "") + connMsg
						+ (mParent.st.getSFCount() != 0 ? "...<font size='1'>" + mParent.st.getSFCount()
								+ "</font>" : "") + "</a></td>";
				if (speedStr.length() > 0)
					ret += "<td id='time' class=\"speed\">" + speedStr + "</td>";
				ret += "<td id='currtime' class=\"currtime\">" + currTimeStr + "</td>";
				ret += "</tr></table>";

			} catch (Exception e) {
				mParent.Rec.log("DriveLinQ", "getHeader TimeStamp Error:" + e.getMessage());
			}

		} catch (Exception ex1) {
			mParent.Rec.log("DriveLinQ", "getHeader Error:" + ex1.getMessage());
		}
		return ret;
	}

	@android.webkit.JavascriptInterface
	public String isActionAllowed(String action) {
		if (mParent.isActionAllowed(action)) {
			return "true";
		}
		return "false";
	}

	@android.webkit.JavascriptInterface
	public String getBid(String header) {
		String ret = "";
		BidState bid = mParent.st.bids.getCurrent();
		if (bid != null) {
			ret = "<div class='bid' ><a href='#' onclick=\"sendBid('" + jsArg(bid.bid.BidNumber) + "');\" >"
					+ TextUtils.htmlEncode(bid.bid.Text).replace("\n", "<br />") + "</a></div>";
		}
		return ret;
	}

	@android.webkit.JavascriptInterface
	public String getBidList(String header) {
		String ret = "";
		if (mParent.st.now.lastBidOffer != null) {
			return getMFO();
		}

		Time now = new Time();
		now.setToNow();
		int zone = 0;
		if (mParent.st.getStatus() == Constants.STATUS_BOOKED_IN && mParent.st.now.lastZonePosition != null) {
			zone = mParent.st.now.lastZonePosition.PrimaryZoneNumber;
		}

		try {
			now.set(mParent.st.now.lastBidBroadcast.TimeStamp);
			ret = "<table  width=\"100%\" border=\"0\"><tr ><td width=\"90%\">&nbsp;</td><td align=\"center\">"
					+ now.format("%H:%M") + "&nbsp;</td></tr>";
			ret += "<tr><td colspan=\"2\"><table width=\"100%\">";
			if (mParent.st.now.lastBidBroadcast != null) {
				int col = 0;
				for (int i = 0; i < mParent.st.now.lastBidBroadcast.FieldRecords.size(); i++) {
					ZoneRecord zr = mParent.st.now.lastBidBroadcast.FieldRecords.get(i);
					if (col == 0) {
						ret += "<tr align =\"center\">";
					}
					ret += "<td class=\"" + (zr.ZoneNumber == zone ? "selectedbutton" : "button")
							+ "\" width=\"33%\" onclick=\"sendBid('" + zr.ZoneNumber + "');\">" + zr.ZoneNumber + "-"
							+ zr.ZoneCount + zr.ZoneType + "</td>";

					if (col == 2)
						ret += "</tr>";
					col++;
					if (col > 2)
						col = 0;
				}
				if (col != 0)
					ret += "</tr>";
			}
			ret += "</table></td></tr>";
			ret += "</table>";

		} catch (Exception ex1) {
		}
		return ret;
	}

	@android.webkit.JavascriptInterface
	public String getMFO() {
		String ret = "";
		inBidOffer offer = mParent.st.now.lastBidOffer;
		if (offer != null) {
			ret = "<ul class=\"list\">";
			for (int i = 0; i < offer.Count; i++) {
				inBidItem item = offer.Items.get(i);
				ret += "<li class=\"arrow\" onclick=\"sendBid('" + jsArg(item.BidNumber) + "');\">"
						+ TextUtils.htmlEncode(String.valueOf(item.BidNumber)) + " "
						+ TextUtils.htmlEncode(String.valueOf(item.PickupTime)) + " "
						+ TextUtils.htmlEncode(item.Text).replace("\n", "<br />") + "</li>";
			}
			ret += "</ul>";
		}
		return ret;
	}

	private static String jsArg(Object value) {
		String s = String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
		return TextUtils.htmlEncode(s);
	}

	@android.webkit.JavascriptInterface
	public String getCityStatus(String blah) {
		String ret = null;
		Time now = new Time();
		now.setToNow();

		int zone = 0;
		if (mParent.st.getStatus() == Constants.STATUS_BOOKED_IN && mParent.st.now.lastZonePosition != null) {
			zone = mParent.st.now.lastZonePosition.PrimaryZoneNumber;
		}

		try {
			ret = "<table  width=\"100%\" border=\"0\">";
			if (mParent.st.now.lastFBroadcast != null) {
				now.set(mParent.st.now.lastFBroadcast.TimeStamp);
				ret = "<table  width=\"100%\" border=\"0\"><tr ><td width=\"90%\">"+ mParent.string(R.string.FARES)+ "</td><td align=\"center\">"
						+ now.format("%H:%M") + "&nbsp;</td></tr>";
				ret += "<tr><td colspan=\"2\"><table width=\"100%\">";
				int col = 0;
				for (int i = 0; i < mParent.st.now.lastFBroadcast.FieldRecords.size(); i++) {
					ZoneRecord zr = mParent.st.now.lastFBroadcast.FieldRecords.get(i);
					if (zr.ZoneCount == 0)
						continue;

					if (col == 0) {
						ret += "<tr align =\"center\">";
					}

					ret += "<td class=\"" + (zr.ZoneNumber == zone ? "selectedbutton" : "button")
							+ "\" width=\"33%\" onclick=\"sendBook('" + zr.ZoneNumber + "');\">" + zr.ZoneNumber
							+ "-" + zr.ZoneCount + zr.ZoneType + "</td>";

					if (col == 2)
						ret += "</tr>";
					col++;
					if (col > 2)
						col = 0;
				}
				if (col != 0)
					ret += "</tr>";
				ret += "</table></td></tr>";
			}

			if (mParent.st.now.lastTBroadcast != null) {
				now.set(mParent.st.now.lastTBroadcast.TimeStamp);
				ret += "<tr><td width=\"80%\">"+mParent.string(R.string.TAXIS)+"</td><td align=\"center\">"
						+ now.format("%H:%M") + "&nbsp;</td></tr>";
				ret += "<tr><td colspan=\"2\"><table width=\"100%\">";

				int col = 0;
				for (int i = 0; i < mParent.st.now.lastTBroadcast.FieldRecords.size(); i++) {
					ZoneRecord zr = mParent.st.now.lastTBroadcast.FieldRecords.get(i);
					if (zr.ZoneCount == 0)
						continue;

					if (col == 0) {
						ret += "<tr align =\"center\">";
					}
					ret += "<td class=\"" + (zr.ZoneNumber == zone ? "selectedbutton" : "button")
							+ "\" width=\"33%\" onclick=\"sendBook('" + zr.ZoneNumber + "');\">" + zr.ZoneNumber
							+ "-" + zr.ZoneCount + zr.ZoneType + "</td>";

					if (col == 2)
						ret += "</tr>";
					col++;
					if (col > 2)
						col = 0;
				}
				if (col != 0)
					ret += "</tr>";
				ret += "</table></td></tr>";
				ret += "</table>";
			}
		} catch (Exception ex) {
			mParent.Rec.log("Error", ex.toString());
		}
		return ret;
	}

	@android.webkit.JavascriptInterface
	public String getZoneInfo(String strZone) {
		int zone = Integer.parseInt(strZone);
		return getZoneInfo(zone);
	}

	@android.webkit.JavascriptInterface
	public long getLastUpdate(String info) {

		if (info.contains("fare")) {
			if (mParent.st.now.lastFBroadcast != null) {
				return mParent.st.now.lastFBroadcast.TimeStamp;
			}
		} else {
			if (info.contains("taxi")) {
				if (mParent.st.now.lastTBroadcast != null) {
					return mParent.st.now.lastTBroadcast.TimeStamp;
				}
			}
		}
		return 0;
	}

	@android.webkit.JavascriptInterface
	public boolean isThereNew(String what) {
		boolean isNew = false;
		if (what.contains("fare")) {
			if (mParent.st.now.lastFBroadcast != null
					&& mParent.mLastFBReported != mParent.st.now.lastFBroadcast.TimeStamp) {
				mParent.mLastFBReported = mParent.st.now.lastFBroadcast.TimeStamp;
				isNew = true;
			}
		} else {
			if (what.contains("taxi")) {
				if (mParent.st.now.lastTBroadcast != null
						&& mParent.mLastTBReported != mParent.st.now.lastTBroadcast.TimeStamp) {
					mParent.mLastTBReported = mParent.st.now.lastTBroadcast.TimeStamp;
					isNew = true;
				}
			}
		}
		android.util.Log.v("DriveLinQ:Broadcast", what + " is new:" + isNew);
		return isNew;
	}
	
	@android.webkit.JavascriptInterface
	public String getFares() {
		String fares = "";
		if (mParent.st.now.lastFaresView != null) {
			fares = mParent.st.now.lastFaresView.toString();
			android.util.Log.d("DriveLinQ:Broadcast", "Fares:"+fares);
			return fares;
		}
		
		if (mParent.st.now.lastFBroadcast != null) {
			ZoneRecord zoneRec = null;
			for (int ix = 0; ix < mParent.st.now.lastFBroadcast.FieldRecords.size(); ix++) {
				zoneRec = mParent.st.now.lastFBroadcast.FieldRecords.get(ix);
				if (zoneRec.ZoneCount == 0) {
					fares += zoneRec.ZoneNumber + "-|";
				} 
				else {
					fares += zoneRec.ZoneNumber + "-" + zoneRec.ZoneCount + zoneRec.ZoneType + "|";
				}
			}
		}
		return fares;
	}

	@android.webkit.JavascriptInterface
	public String getTaxis() {
		String taxis = "";
		if (mParent.st.now.lastTaxisView != null) {
			taxis = mParent.st.now.lastTaxisView.toString();
			android.util.Log.d("DriveLinQ:Broadcast", "Taxis:"+taxis);
			return taxis;
		}
		
		if (mParent.st.now.lastTBroadcast != null) {
			ZoneRecord zoneRec = null;
			for (int ix = 0; ix < mParent.st.now.lastTBroadcast.FieldRecords.size(); ix++) {
				zoneRec = mParent.st.now.lastTBroadcast.FieldRecords.get(ix);
				if (zoneRec.ZoneCount == 0) {
					taxis += zoneRec.ZoneNumber + "-|";
				} else {
					taxis += zoneRec.ZoneNumber + "-" + zoneRec.ZoneCount + zoneRec.ZoneType + "|";
				}
			}
		}
		mParent.Rec.log("DriveLinQ","Taxis:"+taxis);
		return taxis;
	}

	//return Zone info by ZoneID
	@android.webkit.JavascriptInterface
	public String getZoneInfo(int zone) {
		
		if (mParent.set.isEnabled(16L)) {
			CityGridItem i = mParent.getZone(zone);
			if(i!=null) return getZoneInfo(i);
		}
		
		String resp = "<div class=\"zone\">" + zone + "</div>";
		resp += "<div class=\"items\">";
		if (zone > 0) {
			boolean farePresent = false;
			if (mParent.st.now.lastFBroadcast != null) {
				for (int ix = 0; ix < mParent.st.now.lastFBroadcast.FieldRecords.size(); ix++) {
					ZoneRecord zoneRec = mParent.st.now.lastFBroadcast.FieldRecords.get(ix);
					if (zoneRec.ZoneNumber == zone) {
						farePresent = true;
						resp += "<p class=\"fare\">" + zoneRec.ZoneCount + zoneRec.ZoneType + "</p>";
						break;
					}
				}
			}
			if (!farePresent) {
				resp += "<p></p>";
			}

			if (mParent.st.now.lastTBroadcast != null) {
				for (int ix = 0; ix < mParent.st.now.lastTBroadcast.FieldRecords.size(); ix++) {
					ZoneRecord zoneRec = mParent.st.now.lastTBroadcast.FieldRecords.get(ix);
					if (zoneRec.ZoneNumber == zone) {
						resp += "<p class=\"taxi\">" + zoneRec.ZoneCount + zoneRec.ZoneType + "</p>";
						break;
					}
				}
			}
		}
		resp += "</div>";
		return resp;
	}

	@android.webkit.JavascriptInterface
	public String getZoneInfo(CityGridItem zn) {
		String resp = "<div class=\"zone\">" + zn.ID + "</div>";
		if (mParent.set.isEnabled(16L) && zn.Description != null && zn.Description.length() > 0) {
			resp = zn.Description.length() > 7 ? "<div class=\"Desc\">" : "<div class=\"zone\">";
			resp += zn.Description + "</div>";
		}
		
		resp += "<div class=\"items\">";
		int zone = zn.ID;
		if (zone > 0) {
			boolean farePresent = false;
			if (mParent.st.now.lastFBroadcast != null) {
				for (int ix = 0; ix < mParent.st.now.lastFBroadcast.FieldRecords.size(); ix++) {
					ZoneRecord zoneRec = mParent.st.now.lastFBroadcast.FieldRecords.get(ix);
					if (zoneRec.ZoneNumber == zone) {
						farePresent = true;
						resp += "<p class=\"fare\">" + zoneRec.ZoneCount + zoneRec.ZoneType + "</p>";
						break;
					}
				}
			}
			if (!farePresent) {
				resp += "<p></p>";
			}

			if (mParent.st.now.lastTBroadcast != null) {
				for (int ix = 0; ix < mParent.st.now.lastTBroadcast.FieldRecords.size(); ix++) {
					ZoneRecord zoneRec = mParent.st.now.lastTBroadcast.FieldRecords.get(ix);
					if (zoneRec.ZoneNumber == zone) {
						resp += "<p class=\"taxi\">" + zoneRec.ZoneCount + zoneRec.ZoneType + "</p>";
						break;
					}
				}
			}
		}
		resp += "</div>";
		return resp;
	}
	
	public String addItemToMenu(int ix) {
		String temp="";
		if (mParent.menu != null && mParent.menu.List.Items.size() > ix) {
			MenuItem mi = mParent.menu.List.Items.get(ix);
			if (mi != null) {
				if (mi.Restriction != null && mi.Restriction.length() > 0) {
					if (mi.Restriction.contains("zones")
							&& (mParent.zones == null || mParent.zones.count == 0)) {
						return "";
					}

					if (mi.Restriction.contains("voice")
							&& !mParent.set.isEnabled(2L)) {
						return "";
					}

					if (mi.Restriction.contains("manifest")
							&& (mParent.st.now.lastTerminalConfig == null || !mParent.st.now.lastTerminalConfig.DoManifest)) {
						return "";
					}
				}

				temp += "<li onclick=\""
						+ ((mi.Action.length() > 0) ? mi.Action : ("window.open('" + mi.Page + "','_self');"))
						+ "\">";
				temp += "<div>";
				temp += "<span><img src=\"../Images/" + mi.Image + "\" alt=\"" + mi.Text + "\" /></span>";
				temp += mi.Text;
				temp += "</div>";
				temp += "</li>";
			}
		}
		return temp;
	}


	@JavascriptInterface
	public String getShortcut(String qry)
	{
		String scuts = "";
		// With no menu list or no shortcut items the result is an empty string, not an empty
		// container.
		if (mParent.menu != null && mParent.menu.List != null && mParent.shortcuts.List != null && mParent.shortcuts.List.Items.size() > 0)
		{
			// Shortcut frames are keyed by status plus a sub key: 1 when out of the car, otherwise
			// 0.
			MenuStatus mf = mParent.shortcuts.find(mParent.st.getStatus(),(mParent.st.now.OutOfCar) ? 1:0);
			if (mf!=null)
			{
				for (int i=0; i<mf.menuitems.size();i++)
				{
					// Shortcuts pass false, so they show only the icon; the item text still ends
					// up in the alt attribute.
					String sc = addShortcut(mf.menuitems.get(i)[0],false);
                    scuts += sc;
				}
			}
		}
		return scuts;
	}

    /**
     * adds a shortcut for a page of the menu
     * with option to add with or without text
     * @param id menuitem Id
     * @param withText whether to append the item text to the shortcut
     */
    private String addShortcut(int id, boolean withText)
    {
        String ret = "";
        // Ids at or beyond the item count give an empty string.
        if (mParent.menu!=null && mParent.menu.List.Items.size() > id) {
            MenuItem mi = mParent.menu.List.Items.get(id);
            if (mi != null) {
                // Check Restriction
                if (mi.Restriction != null && mi.Restriction.length() > 0) {
                    // hide zone items when there are no zones
                    if (mi.Restriction.contains("zones")) {
                        if (mParent.zones == null || mParent.zones.count == 0) {
                            return "";
                        }
                    }
                    // Voice items appear only while setting flag 2 is enabled.
                    if (mi.Restriction.contains("voice") && !mParent.set.isEnabled(2L)) {
                        return "";
                    }
                    if (mi.Restriction.contains("manifest")) {
                        // Manifest items need a last terminal config with DoManifest set.
                        if (mParent.st.now.lastTerminalConfig == null || !mParent.st.now.lastTerminalConfig.DoManifest)
                            return "";
                    }
                }

                String sTxt = mi.Text;
                // An empty Page falls back to href="#", so the onclick Action carries the
                // behaviour.
                ret += "<a " + ((mi.Page.length() == 0) ? "href=\"#\"": ("href=\"" + mi.Page + "\"")) + " onclick=\"" + mi.Action + "\"><span><img src=\"../Images/" + mi.Image + "\" alt=\"" + mi.Text + "\" /></span>";
                if (!withText) sTxt = "";
                ret += sTxt;
                ret += "</a>";
            }
        }
        return ret;
    }

    // gets current menu frame
	private MenuStatus getMenuFrame(String fName)
	{
        MenuStatus mf = null;
        if (mParent.menu!=null && mParent.menu.List != null && mParent.menus.List != null && mParent.menus.List.Items.size() > 0) {
            int st = mParent.st.getStatus();
            // Suspension overrides whatever status is reported and uses frame status 9.
            if (mParent.st.isSuspended()) st = Constants.STATUS_SUSPENDED;
            int fn = 0;
            // fn is the sub-frame key. For status 3 it is 1 when out of the car. For status 4 it
            // is 1 when going home. For status 5 it is 1 with a current manifest job, or 2 when
            // the current fare has an on-scene timestamp. Every other status uses 0.
            switch (st) {
                case Constants.STATUS_LOGGED_IN:
                    fn = (mParent.st.now.OutOfCar) ? 1 : 0;
                    break;
                case Constants.STATUS_BOOKED_IN:
                    fn = (mParent.st.GoingHome()) ? 1 : 0;
                    break;
                case Constants.STATUS_ENROUTE:
                    fn = 0;
                    if (mParent.st.manifest.currJob != null)
                        fn = 1;
                    else if (mParent.st.fares.currJob != null && mParent.st.fares.currJob.OnScene.TimeStamp > 0)
                        fn = 2;
                    break;
            }
            // Offline, sub-frame 3 of the status is tried first, then status 0 with the computed
            // fn.
            if (!mParent.st.isConnected()) {
                mf = mParent.menus.find(st, 3);
                if (mf == null)
                    mf = mParent.menus.find(Constants.STATUS_DISCONNECTED, fn);
            } else {
                mf = mParent.menus.find(st, fn);
            }
        }
		return mf;
	}

    @JavascriptInterface
    public String getMenu(String qry)
    {
		/* Add Brightness Control */
		String menu = "<div id=\"brightness\" class=\"slidercontrol\"><div class=\"slider\"><input type=\"range\" id=\"brightness_input\" min=\"0\" max=\"100\" onchange=\"rangevalue.value=value;setBrightness(value);\"/><output id=\"rangevalue\">50</output></div></div>";
        menu += "<ul>";
		// This part returns early and skips the log call below.
		MenuStatus mf = getMenuFrame(qry);

		if (mf!=null)
		{
			/* build Menu */
			for (int i=0; i<mf.menuitems.size();i++)
			{
				menu += addItemToMenu(mf.menuitems.get(i)[0]);
			}
			return menu + "</ul>";
		}
		else /* default menu by status */
        {
            // Fallback when no frame is configured. This status is not replaced by 9 when
            // suspended. Statuses with no case get only the brightness slider and an empty list.
            int st = mParent.st.getStatus();
            switch (st) {
                case Constants.STATUS_IDLE:
                    menu += addItemToMenu(2);
                    menu += addItemToMenu(4);
                    menu += addItemToMenu(13);
                    break;
                case Constants.STATUS_ENROUTE:
                case Constants.STATUS_HIRED:
                case Constants.STATUS_PAYMENT:
                case Constants.STATUS_CHARGE_VERIFY:
                    menu += addItemToMenu(1);
                    // no break: the items below are added as well
                case Constants.STATUS_LOGGED_IN:
                case Constants.STATUS_BOOKED_IN:
                    menu += addItemToMenu(0);
                    menu += addItemToMenu(2);
                    // The zone item is added only when at least one zone exists.
                    if (mParent.zones.count > 0)
                        menu += addItemToMenu(3);
                    menu += addItemToMenu(4);
                    menu += addItemToMenu(12);
                    menu += addItemToMenu(13);
                    break;
            }
            menu += "</ul>";
		}
        Log("getMenu: returns " + menu);
		return menu;
	}

	// returns the menu keys for the given frame
	@JavascriptInterface
	public String getMenuKeys(String qry)
	{
		String menukeys = "";

        try {

            // These are substring tests and their order decides the result. A query containing
            // both "profile" and "code" gets the profile keys.
            if (qry.contains("profile")) {
                menukeys = getProfileKeys();
            }
            else if (qry.contains("shiftreport")){
                menukeys = getShiftreportKeys();
            }
            else if (qry.contains("code")){
                menukeys = getSendMessageKeys(qry);
            }
            else {
                menukeys = "<ul ";
                // The list is marked red while the battery level is too low.
                if (mParent.getBatteryLevelTooLow())
                    menukeys += "class='red'";
                menukeys += " >";

                FrameStatus fs = getFrame(qry);
                // For "job:new" during a job, an SBR job swaps in the "sbr" frame when one exists.
                // For a manifest job only qry is renamed, and the frame found above is kept.
                if (qry.contains("job:new") && mParent.st.fares.onJob()) {

                    if (mParent.st.fares.getCurrent().Job.SBR) {
                        FrameStatus fs2 = getFrame("sbr");
                        if (fs2 != null)
                            fs = fs2;
                    } else if (mParent.st.manifest != null && mParent.st.manifest.currJob != null || mParent.st.fares.currJob != null && mParent.st.fares.currJob.Job != null && mParent.st.fares.currJob.Job.ManifestJob) {
                        qry = selectManifestFrame();
                    }
                }
                // A configured frame drives the bottom bar. In that case only the opening list tag
                // is returned, with no closing tag.
                if (fs != null) {
                    mParent.setBottomBar(qry, fs);
                    return menukeys;
                } else if (qry.contains("receipt")) {
                    menukeys = getReceiptKeys();
                } else {


                    // For city status, statuses 2, 5 and 6 return an empty string.
                    if (qry.equalsIgnoreCase("citystatus")) {
                        int st = mParent.st.getStatus();
                        switch (st) {
                            case Constants.STATUS_IDLE:
                                return "";
                            case Constants.STATUS_LOGGED_IN:
                                menukeys += addKey(0);
                                menukeys += addKey(0);

                                if (mParent.st.now.OutOfCar)
                                    menukeys += addKey(0);
                                else
                                    menukeys += addKey(0);
                                menukeys += addKey(0);

                                break;
                            case Constants.STATUS_BOOKED_IN:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case Constants.STATUS_ENROUTE:
                            case Constants.STATUS_HIRED:
                                return "";
                        }
                    } else if (qry.equalsIgnoreCase("about")) {
                        menukeys += addKey(0);
                        menukeys += addKey(0);
                        menukeys += addKey(0);
                        menukeys += addKey(0);
                    } else {

                        int st = mParent.st.getStatus();
                        switch (st) {
                            case Constants.STATUS_IDLE:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case Constants.STATUS_LOGGED_IN:
                                menukeys += addKey(0);
                                menukeys += addKey(0);

                                if (mParent.st.now.OutOfCar)
                                    menukeys += addKey(0);
                                else
                                    menukeys += addKey(0);
                                menukeys += addKey(0);

                                break;
                            case Constants.STATUS_BOOKED_IN:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case Constants.STATUS_ENROUTE:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case Constants.STATUS_HIRED:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case Constants.STATUS_PAYMENT:
                            case Constants.STATUS_CHARGE_VERIFY:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;

                        }
                    }

                    menukeys += "</ul>";
                }
            }
        }
        catch (Exception ex)
        {
            mParent.Rec.log("JS", "getMenuKeys:" + qry + "  Error:" + ex.getMessage());
        }

		return menukeys;
	}

    private String getSendMessageKeys(String qry)
    {
        String ret = "";
        FrameStatus fs = getFrame(qry);
        // With no configured frame, a default one is built with Id 0, Sub 0 and four key entries,
        // the last being 163.
        if (fs == null) {
            fs = new FrameStatus();
            fs.Id = 0;
            fs.Sub = 0;
            int[] c;
            c = new int[]{0}; fs.keys.add(c);
            c = new int[]{0}; fs.keys.add(c);
            c = new int[]{0}; fs.keys.add(c);
            c = new int[]{163}; fs.keys.add(c);
        }
        // The bottom bar is set before the HTML is built, from whichever frame was chosen.
        mParent.setBottomBar(qry, fs);
        ret = "<ul>";
        ret += addKey(0);
        ret += addKey(0);
        ret += addKey(0);
        ret += addKey(0);
        ret += "</ul>";
        return ret;

    }

	@JavascriptInterface
	public String getLog(String qry)
	{
		String log = "<font size=1>";

		if (mParent.dList != null)
		{
			// The list is walked from its last entry to its first, so it is shown in reverse of
			// stored order.
			for (int i=mParent.dList.size()-1; i>=0; i--)
			{
				String s = mParent.dList.get(i);
				log += s + "<br />";
			}
		}
		log += "</font>";
		return log;
	}
	@JavascriptInterface
	public String getInfo(String qry)
	{
		String info = "<font size=1>";
		// "network" is checked before "gps", so a query containing both shows network info.
		if (qry.contains("network"))
		{
			if (mParent.net != null)
			{
				// This assignment replaces the opening tag rather than appending, so the tag
				// appears only once.
				info = "<font size=1>" + mParent.net.info();
			}
		}
		else
		if (qry.contains("gps"))
		{
			if (mParent.gps != null)
			{
				info = "<font size=1>" + mParent.gps.info();
			}
			if (mParent.NMEA!=null)
			{
				info += "<hr width='100%'>";
                info += mParent.NMEA.Last.replace("\r\n", "<br />");
			}
			// Shown only when nonzero, with three decimals: 0.12345 becomes "0.123".
			if (mParent.Acceleration!=0)
			{
				info += "<hr width='100%'>";
				info += String.format("%.3f",mParent.Acceleration);
			}
		}
		info += "</font>";
		return info;
	}

	@JavascriptInterface
	public String getLanguages()
	{
		String langs="";
		// English is always listed. Each other language is listed only when its content directory
		// exists. The current language is drawn in green, the others in white.
		langs += addConfigItem("<table><tr><td><img src='../Images/english.png' alt='English' /></td><td valign='middle'><font color='" + (mParent.set.getLanguage().compareTo("en")==0 ? "#88ff88" : "#ffffff") + "'>&nbsp;" + mParent.string(R.string.ENGLISH) + "</font></td></tr></table>","Select('en');","#");

		if ((new File(Settings.CONTENT_PREFIX.substring(Settings.CONTENT_PREFIX.indexOf('/')) + "/en-rGB")).exists())
			langs += addConfigItem("<table><tr><td><img src='../Images/english_gb.png' alt='English' /></td><td valign='middle'><font color='" + (mParent.set.getLanguage().compareTo("en-rGB")==0 ? "#88ff88" : "#ffffff") + "'>&nbsp;" + mParent.string(R.string.ENGLISH_GB) + "</font></td></tr></table>","Select('en-rGB');","#");

		if ((new File(Settings.CONTENT_PREFIX.substring(Settings.CONTENT_PREFIX.indexOf('/')) + "/fr")).exists())
			langs += addConfigItem("<table><tr><td><img src='../Images/french.png' alt='French' /></td><td valign='middle'><font color='" + (mParent.set.getLanguage().compareTo("fr")==0 ? "#88ff88" : "#ffffff")  + "'>&nbsp;" + mParent.string(R.string.FRENCH) + "</font></td></tr></table>","Select('fr');","#");

		if ((new File(Settings.CONTENT_PREFIX.substring(Settings.CONTENT_PREFIX.indexOf('/')) + "/sp")).exists())
			langs += addConfigItem("<table><tr><td><img src='../Images/spanish.png' alt='Spanish' /></td><td valign='middle'><font color='" + (mParent.set.getLanguage().compareTo("sp")==0 ? "#88ff88" : "#ffffff")  + "'>&nbsp;" + mParent.string(R.string.SPANISH) + "</font></td></tr></table>","Select('sp');","#");

		if ((new File(Settings.CONTENT_PREFIX.substring(Settings.CONTENT_PREFIX.indexOf('/')) + "/nl")).exists())
			langs += addConfigItem("<table><tr><td><img src='../Images/dutch.png' alt='Dutch' /></td><td valign='middle'><font color='" + (mParent.set.getLanguage().compareTo("nl")==0 ? "#88ff88" : "#ffffff")  + "'>&nbsp;" + mParent.string(R.string.DUTCH) + "</font></td></tr></table>","Select('nl');","#");

		return "<ul class=\"list\">" + langs + "</ul>";
	}

	@JavascriptInterface
	public void setLanguage(String lang)
	{
		mParent.set.setLanguage(lang);
		// Reloading after storing the language rebuilds the page in that language.
		mParent.reload();
	}

	@JavascriptInterface
	public String getManifestFrame(String Id)
	{
		// -1 marks an Id that did not parse. In that case the plain "manifest" frame is returned.
		int i = -1;
		try {
			i = Integer.parseInt(Id);
		}
		catch(Exception e)
	    {
			mParent.Rec.log("DriveLinQ","Manifest Item Id Error:" + e.getMessage());
		}
        String fName = "manifest";
		if (mParent.st.manifest != null && i != -1)
		{
			JobState js = mParent.st.manifest.Items.get(i);
            // ManifestType 2 maps to the pickup frame and 3 to the dropoff frame. Any other type
            // keeps plain "manifest".
            if (js.Job.ManifestType==2)
            {
                fName = fName + ":pickup";
            } else
            if (js.Job.ManifestType==3)
            {
                fName = fName + ":dropoff";
            }
		}

		return fName;
	}

	@JavascriptInterface
	public String getManifestItem(String Id)
	{
		String DetailsText = "";
		Time now = new Time();
		now.setToNow();

		int i=-1;
		try {
			i = Integer.parseInt(Id);
		}
		catch(Exception e)
	    {
			mParent.Rec.log("DriveLinQ","Manifest Item Id Error:" + e.getMessage());
		}
		if (mParent.st.manifest!= null && i!=-1)
		{
			Time st = new Time();
			// When no leg job is found, an empty string is returned rather than the text built so
			// far.
			JobState js = mParent.st.manifest.selectLegJob(i);
			if (js!=null)
			{
				mParent.Rec.log("DriveLinQ", "Manifest Leg:" + js.Job.JobNumber);
                android.util.Log.d("DriveLinQ", "Manifest Leg:" + js.Job.JobNumber);
				st.set(js.Received.TimeStamp);
				switch (js.Job.ManifestType)
				{
					case 2: DetailsText+="<img src=\"../Images/pickup.png\" />&nbsp;";break;
					case 3: DetailsText+="<img src=\"../Images/dropoff.png\" />&nbsp;"; break;
                    default: DetailsText+="<img src=\"../Images/root.png\" />&nbsp;"; break;
				}

				// Markup in the details is escaped. CRLF is replaced before LF, so "a\r\nb" gives
				// one break, not two.
				DetailsText += " " + htmlText(js.Job.JobNumber) + " " + js.Job.Details.replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\r\n","<br />").replaceAll("\n","<br />") + "<br />";
				// Showing Job.htm is a side effect of fetching the item text.
				mParent.showPage(mParent.set.getURL() + "Job.htm");


			}
            else
            {
                return "";
            }
		}
		return DetailsText;
	}

	@JavascriptInterface
	public String getManifestItemHeader(String Id)
	{
		String DetailsText = "";
		Time now = new Time();
		now.setToNow();

		int i=-1;
		try {
			i = Integer.parseInt(Id);
		}
		catch(Exception e)
	    {
			mParent.Rec.log("DriveLinQ","Manifest Item Id Error:" + e.getMessage());
		}

		if (mParent.st.manifest != null && i!=-1)
		{
			JobState js = mParent.st.manifest.Items.get(i);
			Time st = new Time();
			st.set(js.Received.TimeStamp);
			// The element id and the Select argument both use the index into Items.
			DetailsText = "<li class=\"arrow\" id=\"Item" + i +"\" onclick=\"Select('" +i+ "');\">";
			switch (js.Job.ManifestType)
			{
				// LOADED appears once OnBoard has a nonzero timestamp, and UNLOADED once DropOff
				// does.
				case 2: DetailsText+="<img src=\"../Images/pickup.png\" /> "; if (js.OnBoard.TimeStamp!=0) DetailsText+=" - LOADED - "; break;
				case 3: DetailsText+="<img src=\"../Images/dropoff.png\" /> "; if (js.DropOff.TimeStamp!=0) DetailsText+=" - UNLOADED - "; break;
				default: DetailsText+="<img src=\"../Images/root.png\" />&nbsp;"; break;

			}

			DetailsText += " " + htmlText(js.Job.JobNumber) + " " + htmlText(js.Job.FirstLineText) + "...</li>";

		}
		return DetailsText;
	}

	@JavascriptInterface
	public String getManifest()
	{
		String DetailsText = "<ul class=\"list\">";
		Time now = new Time();
		now.setToNow();

		if (mParent.st.manifest != null)
		{
			// Items are listed from last to first, but each row keeps its Items index, so Select
			// maps back to the right job.
			for (int i = mParent.st.manifest.Items.size()-1; i>=0; i--)
			{
				JobState js = mParent.st.manifest.Items.get(i);
				Time st = new Time();
				st.set(js.Received.TimeStamp);
				DetailsText += "<li class=\"arrow\" id=\"Item" + i +"\" onclick=\"Select('" +i+ "');\">";
				switch (js.Job.ManifestType)
				{
					case 2: DetailsText+="<img src=\"../Images/pickup.png\" /> "; if (js.OnBoard.TimeStamp!=0) DetailsText+=" - LOADED - "; break;
					case 3: DetailsText+="<img src=\"../Images/dropoff.png\" /> "; if (js.DropOff.TimeStamp!=0) DetailsText+=" - UNLOADED - "; break;
					default: DetailsText+="<img src=\"../Images/root.png\" />&nbsp;"; break;

				}

				DetailsText += " " + htmlText(js.Job.JobNumber) + " " + htmlText(js.Job.FirstLineText) + "...</li>";
			}
		}

		DetailsText +="</ul>";

		return DetailsText;
	}


	@JavascriptInterface
	public String selectManifestFrame()
    {
        String fName = "manifest";
        // With no current leg the result is plain "manifest".
        if (mParent.st.manifest.currLeg!=null) {
            JobState js = mParent.st.manifest.currLeg;
            if (js.Job.ManifestType==2)
            {
                fName = fName + ":pickup";
            } else
            if (js.Job.ManifestType==3)
            {
                fName = fName + ":dropoff";
            }
        }
        Log("selectManifestFrame:" + fName);
		return fName;
    }

    @JavascriptInterface
    public int getPIMScreen() { return mParent.getPIMScreen(); }


	
	@JavascriptInterface
    public String getPIMPrompt(String s){
		if (s.equalsIgnoreCase("pimdiag"))
			return mParent.getPIMDiag(s);
		return "<h2><div id='screen'>" + mParent.getPIMPrompt(s).replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\r\n", "<br />")+ "</div></h2>";
	}

	@JavascriptInterface
    public String getPIMKeys(String s)
	{
        return mParent.getPIMKeys(s);
	}

	@JavascriptInterface
    public void donePIMScreen(String s){
		mParent.donePIMScreen(s);
	}
	
	@JavascriptInterface
    public int getPassengerScreen() {
		if (mParent.p != null && mParent.p.taxilinq != null)
			return mParent.passenger.current;
		return -1;
	}

	@JavascriptInterface
    public String getPassengerPrompt(int screen){
		String s = "";
		String s2;
		if (mParent.passenger.extraText != null && mParent.passenger.extraText.length() > 0){
			s2 = mParent.passenger.extraText.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\r\n", "<br />");
		}
		else {
			s = mParent.passenger.getScreen(screen).replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\r\n", "<br />");
			String amt = mParent.passenger.getNote();
			s2 = "<h3>"+s+"</h3>";
			if (amt.length() > 0)
				s2 += "<br />"+amt;
		}
		
		return "<div id='screen'>"+s2+"</div>";
	}	
	
	@JavascriptInterface
    public void donePassengerScreen(int id) {
		Log.d("donePassengerScreen", ""+System.currentTimeMillis());
		mParent.checkPassenger(id);
	}
	
	@JavascriptInterface
    public String getPassengerKeys(int id) {
		FrameStatus frame = new FrameStatus();
		frame.Id = 0;
		frame.Sub = mParent.passenger.current;
		int down[] = { 0 };
		int up[] =  { 0 };
		int menu[] = { 0 };
		int enter[] = { 0 };
		String sRet = "<ul>";
		switch (mParent.passenger.current) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				break;
			case 14:
			case 15:
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(75);
				enter[0] = 75;
				break;
			case 16:
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				break;
			case 28:
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				down[0] = 88;
				menu[0] = 89;
				enter[0] = 90;
				break;
			case 29:
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				enter[0] = 90;
				break;
			case 37:
			case 39:
				mParent.st.now.Events.setPinPadReset();
				enter[0] = 103;
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				break;
			default:
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
		}
		sRet += "</ul>";
		frame.keys.add(down);
		frame.keys.add(up);
		frame.keys.add(menu);
		frame.keys.add(enter);
		mParent.setBottomBar("passenger", frame);

		return sRet;
	}

	@JavascriptInterface
    public String getVoiceStatus(String s){
		String title = "...";
		if (mParent.p != null) {
			if (mParent.rec.recording())
				title = "Recording...";
			else if (mParent.rec.listenning())
				title = "Listenning...";
		}
		
		String sRet = "<table  width=\"100%\" border=\"0\"><tr><td width=\"70%\">"+title+"</td><td align=\"center\"><div id=\"count\"></div></td></tr>";
		
		return sRet;
		}
	
	public String addListItem(String title, String caption, String link, String image) {
		String sSeq = "<li class=\"arrow\" onclick=\""+ caption +"\">";
		sSeq += "<a href=\""+ link +"\">";
		sSeq += "<img src=\""+image+"\">";
		sSeq += title;
		sSeq += "</a></li>";
		return sSeq;
	}

	@JavascriptInterface
    public String getVoicePrompt(String s){
		Time time1 = new Time();
		Time now = new Time();
		now.setToNow();
		String sRet = "";
		if (mParent.p != null) {
			ArrayList<VoiceMessage> messages = mParent.rec.list();
		
			sRet = "<ul class=\"list\">";
			for (int i = 0; i < messages.size(); i++) {
				VoiceMessage message = messages.get(i);
				time1.set(message.TimeStamp);
				String time;
			
				String color = mParent.rec.selectedRecording.contains(message.FileName)?"<span style='color:#88ff88;":"<span style='color:#ffffff;";
				if (now.monthDay == message.TimeStamp.monthDay)
					time = time1.format("%H:%M:%S");
				else
					time = time1.year + "/" + (time1.month + 1) + "/" + time1.monthDay + " " + time1.format("%H:%M:%S");
			
				sRet += addListItem(color + "'>" + "&nbsp;"+time+"</span>", "selectItem('voice',\'" + message.FileName + "\');", "#", "../Images/" + message.Id + ".png");
			}
			sRet += "</ul>";
		}
		
		return sRet;
	}

    @JavascriptInterface
    public void selectItem(String item, String id) {
    	if (item.contentEquals("voice"))
    		mParent.rec.selectedRecording = id;
    }

	@JavascriptInterface
    public void showTransaction(String id) {
        mParent.showTransaction(id);
    }
	
	@JavascriptInterface
    public String showTransactions(String id) {
		Time time = new Time();
		Time now = new Time();
		now.setToNow();
		int j = mParent.st.transactions.Items.size()-1;
		String sResult = "<ul class=\"list\">";
		for (int i=j;i>=0;i--) {
			Transaction t = mParent.st.transactions.Items.get(i);

			if (!mParent.set.isEnabled3(32768L) || t.TransSubType != Transaction.TRANS_SUB_TYPE_CASH) {
				String sAmount = "";
				if (t.Total > 0) {
					String s = ""+(t.Total%100);
					sAmount = mParent.set.getCurrency()+(t.Total/100)+".";
					if (s.length() < 2)
						s = "0"+s;
					sAmount += s;
	     		}
		
				time.set(t.TimeStamp);
				sResult +="<li class=\"arrow\" onclick=\"ShowDetails('"+i+"');\"><table width=\"100%\"><tr><td width=\"35%\"><img src=\"../Images/trans"+t.POSResp+".png\" />&nbsp;"+(now.monthDay != time.monthDay?time.format("%D"):time.format("%H:%M"))+"</td>";
				if (t.AuthCode != null)
					sResult += "<td width=\"35%\">"+t.AuthCode+"&nbsp;</td>";
				else
					sResult += "<td width=\"35%\">&nbsp;</td>";
				sResult += "<td width=\"30%\" align=\"right\">"+sAmount+"&nbsp;&nbsp;&nbsp;</td></td></tr></table></li>";
			}
		}
		sResult += "</ul>";
		return sResult;
	}

	@JavascriptInterface
    public String getTransactionsKeys(String sScr){
		if (sScr.contains("all")) {
			return getMenuKeys("transactions");
		}
		else {
			String sRet = "<ul>";
			if (sScr.contains("all") && mParent.st.transactions.Items.size() > 0) {
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
				sRet += addKey(0);
			}
			sRet += "</ul>";
			return sRet;
		}
	}

	@JavascriptInterface
    public String getBillboard() {
		String url = mParent.set.getPortal()+"?"+mParent.getUnitInfo();
		String sRet = "<iframe src=\""+url+"\" width=\"100%\" height=\"99%\" frameborder=\"0\" seamless=\"seamless\">";
		sRet += "<p>No information is available at this time</p>";
		sRet += "</iframe>";
		return sRet;
	}

	@JavascriptInterface
    public String getWindow() {
		return mParent.getHTMLWindow();
	}

	@JavascriptInterface
    public String getWindow(String sName) {
		return mParent.getWindow(sName);
	}

	@JavascriptInterface
    public String addSignaturePad(){
		String sRet = "<iframe src=\""+"Signature.htm" + "\" width=\"99%\" height=\"200\" frameborder=\"1\">";
		sRet += "<p>Not available</p>";
		sRet += "</iframe>";
		return sRet;
	}

	@JavascriptInterface
    public String get(String sRequest, String sSend){
		String sResult = "";
		try {
   		 sResult = WebRequest.GET(sRequest, sSend);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}
	
	@JavascriptInterface
    public String getDriver(){
		return "Driver:"+mParent.st.getDriverID();
	}

	@JavascriptInterface
    public String getDriverId(){
		return ""+(mParent.st.getDriverID()!=0?mParent.st.getDriverID():"");
	}
	
	@JavascriptInterface
    public String getAPIurl(){
		return mParent.set.getAPIurl();
	}
	
	@JavascriptInterface
    public String getToken() {
		String param = mParent.arcus.token;
		if (param.length() > 0) {
			try {
				param += ":";
				byte[] buf = param.getBytes();
				param = Base64_2.encodeBytes(buf);
				return param;
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	@JavascriptInterface
	public String ArcusAPICall(String method, String path, String host) {
		String result = "";
		if (mParent.arcus != null) {
			if (method.contains("GET"))
				result = "";
		}
		return result;
	}
		
	@JavascriptInterface
    public String getProfileTitle() {
		return "Going Home Settings for Driver:"+mParent.st.getDriverID();
	}

	@JavascriptInterface
    public String getProfile(){
	   String sForm = "<br /><form name='frm'  method='get' autocomplete='off'><table align='center'>";
	   
	   sForm += "<tr><td align='right'>";
	   sForm += "Run-in Distance:";
	   sForm += "</td>";
	   sForm += "<td align='left'>";
       sForm += "<input name='RunIn' id='fld0' maxlength='3' type='number' value='" + mParent.st.profile.RunIn + "'>";  
       sForm += "</SELECT>";
       sForm += "</td>";
       sForm += "<td>&nbsp;miles";
       sForm += "</td></tr>";

       sForm += "<tr><td align='right'>";
 	   sForm += "Sector Angle:";
 	   sForm += "</td>";
 	   sForm += "<td align='left'>";
       sForm += "<input name='Angle' id='fld1' maxlength='3' type='number' value='" + mParent.st.profile.Angle + "'>";  
       sForm += "</td>";
       sForm += "<td>&nbsp;degrees";
       sForm += "</td></tr>";

       sForm += "</form>";
	   return sForm;
	}

	@JavascriptInterface
    public String getProfileKeys(){
		   String sRet = "<ul>";
		   sRet += addKey(0);
		   sRet += "</ul>";
		   return sRet;
    }
	
	@JavascriptInterface
    public void saveProfile(String sData){
 	  vibrate2();
   	  mParent.st.profile.save(sData);
	  Log.i("DriveLinQ", sData);
	  mParent.showHome();
	}

	@JavascriptInterface
    public void sendETA(String sData, String sETA){
		vibrate2();
		Log.i("WebKit", "send ETA:"+sData+" , "+sETA);
		mParent.sendETA(sData, sETA);
	}
	
	@JavascriptInterface
    public void setETA(String sStatus, String sData){
		vibrate2();
		Log.i("WebKit", "set ETA:"+sStatus+" , "+sData);
		if (sStatus.contains("unavailable")) {
			mParent.st.setUnavailable(sData);
			mParent.showHome();
		}
		else 
			mParent.st.setTempETA(sData);
	}
	
	@JavascriptInterface
    public void setETA(String sData){
		vibrate2();
		Log.i("WebKit", "set ETA:"+sData);
		if (mParent.st.getStatus() == Constants.STATUS_HIRED)
			mParent.st.setTempETA(sData);
		else if (mParent.getCurrentURL().contains("FareOffer.htm"))
			mParent.st.setOfferETA(sData);
	}
	
	@JavascriptInterface
    public String getSlider(String name) {
		mParent.st.getStatus();
		return "";
	}

	@JavascriptInterface
    public String getSliderView(String name) {
		int status = mParent.st.getStatus();
		if (status == Constants.STATUS_HIRED)
			return "visible";
		return "hidden";
	}

	@JavascriptInterface
    public String getCaption(int id)	{
		String sCap = "";
		try {
		   Configuration config = mContext.getResources().getConfiguration();			   
		   Log.i("DriveLinQ", "get Caption Language:"+config.locale.getLanguage()+" , Display Language:"+config.locale.getDisplayLanguage());
		   switch (id) {
			   case 0:
				   sCap = mParent.string(R.string.CAPTION_0);
				   break;
			   case 1:
				   sCap = mParent.string(R.string.CAPTION_1);
				   break;
		   }
       } catch (Exception e) {
       }
		return sCap;
	}

	@JavascriptInterface
    public void showSoftInput() {
		try {
			mParent.showSoftInput();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@JavascriptInterface
    public String getVehicleInfo() {
		String sRet = "<table>";
		try {
		  Vehicle vehicle = mParent.st.now.vehicle;
		  Log.i("DriveLinQ", "getVehicleInfo:"+vehicle.number+" , Alias:"+vehicle.alias);
		  if (vehicle.alias.length() > 0) {
			  sRet = "<table><tr><td align='right'>Vehicle:</td><td>"+vehicle.alias;
			  if (vehicle.number > 0)
				  sRet += " ("+vehicle.number+")";
			  sRet += "</td></tr>";
		  }
		  else if (vehicle.number > 0)
			  sRet = "<table><tr><td align='right'>Vehicle:</td><td>"+vehicle.number+"</td></tr>";
		  if (vehicle.manufacturer.length() > 0) {
			  sRet += "<tr><td align='right'>Model:</td><td>";
			  if (vehicle.color.length() > 0)
				  sRet += vehicle.color+" ";
			  sRet += vehicle.manufacturer;
			  if (vehicle.model.length() > 0)
				  sRet += " "+vehicle.model;
			  sRet += "</td></tr>";
		  }
		  if (vehicle.license.length() > 0) {
			  sRet += "<tr><td align='right'>License:</td><td>";
			  sRet += vehicle.license;
			  if (vehicle.licensing_city.length() > 0)
				  sRet += " ("+vehicle.licensing_city+")";
			  sRet += "</td></tr>";
		  }
		}
		catch (Exception e) {			
		}
		return sRet+"</table>";
	}

	@JavascriptInterface
    public String getCURBPrompt(String s){
		return "<h2><div id='screen'>"+((mParent.curb != null)?mParent.curb.CurbStatus.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\r\n", "<br />"):"")+"</div></h2>";
	}
	
	@JavascriptInterface
    public String checkMessage(int id)
	{
		return "";
	}

	@JavascriptInterface
    public String getCURBKeys(String s){
		return mParent.getCURBKeys(s);
	}

	@JavascriptInterface
    public void doneCURBScreen(String s){
		mParent.doneCURBScreen(s);
	}
	
	@JavascriptInterface
    public int getCURBScreen(){
		return 0;
	}

	@JavascriptInterface
	public int getCircle(String name) {
		return 400;
	}

	@JavascriptInterface
    public void doneInspection(String sInsp, String sResult){
		mParent.doneInspection(sInsp, sResult);
	}

	@JavascriptInterface
    public String getFormAddition() {
		return "";
	}
	
	@JavascriptInterface
    public String meterFareUpdate() {
		return "1";
	}

	@JavascriptInterface
    public String getJobInfo(String sTrans) {
		return "";
	}

	@JavascriptInterface
    public String post(String sRequest, String sNamePair, String sSend){
		return "";
	}
}
