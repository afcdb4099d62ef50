package mkc.drivelinq;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.webkit.JavascriptInterface;
import android.widget.Toast;
import mkc.drivelinq.config.requests.Request;
import mkc.drivelinq.config.requests.RequestList;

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
	private long lastFormCall = 0;
	private long lastFormSent = 0;
	private long lastZZZ = 0;
	private String pinpad = "pinpad";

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
		Log("LoginWithVehicle:" + Driver + " '" + PIN + "' '" + VehNum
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
				case 1:
					if (mParent.p != null
							&& mParent.p.CMIHandle != null
							&& mParent.p.CMIHandle.isMeterOn())
						Text = mParent.string(R.string.NOTE_POS_3);
					else
						Text = mParent.string(R.string.NOTE_POS_3_1);
					break;
				case 0:
					Text = mParent.string(R.string.NOTE_POS_4);
					break;
				case 2:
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
				String sectId = sect.Id == null ? "" : sect.Id;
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
		if (mParent.st.getStatus() == 6) {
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
		if (mParent.st.getStatus() == 6) {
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

}
