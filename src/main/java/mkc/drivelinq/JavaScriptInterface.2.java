package mkc.drivelinq;

import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.webkit.JavascriptInterface;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.peripherals.Template;
import mkc.drivelinq.transactions.Transaction;

public class JavaScriptInterface {
	private web mParent;
	private long lastJSCall=0;
	private String lastJSItem=" ";

	// Test State
	@JavascriptInterface  
	public boolean getState(String State1) {
		// True, with the home screen shown, only for "joboffer" while the status is 5.
		if ((State1.equalsIgnoreCase("joboffer")) &&
			(mParent.st.getStatus()==5)) {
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
				if ( mParent.st.getStatus()==6) {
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
			if (mParent.st.now.lastMessageResponse.ResponseType==0){ 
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
		String html="<dev id='screen'>"+toHtmlText(mParent.st.now.InternalMessage).replaceAll("\n", "<br />") + "</dev>";
		return html;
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
		return ((mParent.st.now.lastPOS != null) && ((mParent.st.now.lastPOS.SubType == 1) || (mParent.st.now.lastPOS.SubType == 3) || (mParent.st.now.lastPOS.SubType == 8)));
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
				case 0:
				case 2:
					if (transactionReceipt.TransSubType != 11) {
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
				case 1:
					switch (transactionReceipt.TransSubType) {
						case 0:
						case 1:
						case 2:
						case 4:
							POSStatus = "<font color='#88ff88'>" + mParent.string(R.string.POS_CHARGE_APPROVED) + "</font>";
							PosHtml = "<div id=\"pos_head\" class=\"approved\">" + mParent.string(R.string.POS_AUTH_CODE) + toHtmlText(transactionReceipt.AuthCode) + "</div>";
							break;
						case 11:
							POSStatus = "<font color='#88ff88'>" + mParent.string(R.string.POS_ACCOUNT_APPROVED) + "</font>";
							PosHtml = "<div id=\"pos_head\" class=\"approved\">" + mParent.string(R.string.POS_AUTH_CODE) + toHtmlText(transactionReceipt.AuthCode) + "</div>";
							break;
						default:
							POSStatus= "<font color='#88ff88'>" + mParent.string(R.string.POS_CASH_APPROVED) + "</font>";
					}
					break;
				case 3:
					if (transactionReceipt.TransType!=4) {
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
				case 1:
					POSStatus="<font color='#88ff88'>"+mParent.string(R.string.POS_CHARGE_APPROVED)+"</font>";
					// Subtype 10 shows no auth code line.
					if (transaction.TransSubType!=10) {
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
				case 0:
				case 2:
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


	    chunk=chunk.replaceAll("\uFFFD", "&pound;");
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
}
