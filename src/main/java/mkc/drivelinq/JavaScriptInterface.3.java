package mkc.drivelinq;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.google.gson.Gson;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.peripherals.Template;

public class JavaScriptInterface {
	private web mParent;

	private String mWaitingPage;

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
			if (tmpPOS == null || (tmpPOS != null && tmpPOS.SubType != 10)) {
				tmpPOS = new inPos();
				tmpPOS.SubType = 10; // Third-party payment notification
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
				case 0x01:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_CHARGE_APPROVED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"approved\">"
							+ mParent.string(R.string.POS_AUTH_CODE)
							+ htmlEncode(tmpPOS.AuthNumber) + "</div>";
					break;
				// InitialChargeDenied (02)
				case 0x02:
					Title = "<font color='#ff8888'>"
							+ mParent.string(R.string.POS_CARD_DENIED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"error\">"
							+ htmlEncode(tmpPOS.Reason) + "</div>";
					break;
				// InitialAccountChargeApproved (03)
				case 0x03:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_ACCOUNT_APPROVED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"approved\">"
							+ mParent.string(R.string.POS_AUTH_CODE)
							+ htmlEncode(tmpPOS.AuthNumber) + "</div>";
					break;
				// InitialAccountChargeDenied (04)
				case 0x04:
					Title = "<font color='#ff8888'>"
							+ mParent.string(R.string.POS_ACCOUNT_DENIED)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"error\">"
							+ htmlEncode(tmpPOS.Reason) + "</div>";
					break;
				// InitialAccountChargeApprovedWithBalance (05)
				case 0x05:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_CHARGE_APPROVED_WITH_BALANCE)
							+ "</font>";
					Resp = "<div id=\"pos_head\" class=\"approved\">"
							+ mParent.string(R.string.POS_AUTH_CODE)
							+ htmlEncode(tmpPOS.AuthNumber) + "</div>";
					break;
				// CashApproved (08)
				case 0x08:
					Title = "<font color='#88ff88'>"
							+ mParent.string(R.string.POS_CASH_APPROVED)
							+ "</font>";
					break;

				case 0x07:// Balance Response
					Title = mParent.string(R.string.POS_CARD_BALANCE_RESPONSE);
					Resp = "<div id=\"receipt\">";
					Resp += mParent.string(R.string.POS_CARD)
							+ htmlEncode(tmpPOS.CardNumber) + "<br />";
					Resp += mParent.string(R.string.POS_CARD_BALANCE_REMAINING)
							+ tmpPOS.BalanceRemaining + "<br />";
					Resp += "</div>";
					break;
				case 0x0A:// Notification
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
				case 0x0B:// Now - notification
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
				if (tmpPOS.SubType == 0x0A || tmpPOS.SubType == 0x07) {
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
							rVal = item.Job.Details.replace(item.Job.PassPhoneNum.trim(), "");
						}
					} else {
						rVal = item.Job.Details;
					} 
					if(item.Job.ExtraInfoAppended || (item.Job.ExtraInfo!=null && item.Job.ExtraInfo.length()>0))
						rVal +="<br />"+item.Job.ExtraInfo;
					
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
				
				str = str.replaceFirst(link, "<br /><a href='javascript:showFrame(\""+newString+"\");'>" + mParent.string(R.string.MORE_DETAILS) + "</a><br />");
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

			if (CurrJob.contains("job:new")) {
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
}
