package mkc.drivelinq;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import java.util.Date;

import mkc.drivelinq.bids.BidState;
import mkc.drivelinq.comm.pdnpackets.in.ZoneRecord;
import mkc.drivelinq.comm.pdnpackets.in.inBidItem;
import mkc.drivelinq.comm.pdnpackets.in.inBidOffer;
import mkc.drivelinq.config.CityGridItem;
import mkc.drivelinq.config.menu.MenuItem;

public class JavaScriptInterface {
	private web mParent;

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
		if (mParent.st.getStatus() == 4 && mParent.st.now.lastZonePosition != null) {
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
				if (col != 2)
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
		if (mParent.st.getStatus() == 4 && mParent.st.now.lastZonePosition != null) {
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
				if (col != 2)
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
				if (col != 2)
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
		boolean foo = false;
		if (what.contains("fare")) {
			if (mParent.st.now.lastFBroadcast != null
					&& mParent.mLastFBReported != mParent.st.now.lastFBroadcast.TimeStamp) {
				mParent.mLastFBReported = mParent.st.now.lastFBroadcast.TimeStamp;
				foo = true;
			}
		} else {
			if (what.contains("taxi")) {
				if (mParent.st.now.lastTBroadcast != null
						&& mParent.mLastTBReported != mParent.st.now.lastTBroadcast.TimeStamp) {
					mParent.mLastTBReported = mParent.st.now.lastTBroadcast.TimeStamp;
					foo = true;
				}
			}
		}
		android.util.Log.v("DriveLinQ:Broadcast", what + " is new:" + foo);
		return foo;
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
		if (mParent.set.isEnabled(16L) && zn.Description.length() > 0) {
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


}
