package mkc.drivelinq;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.Time;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.mk.media.VoiceMessage;
import com.mk.utils.Base64_2;
import com.mk.utils.WebRequest;
import java.util.ArrayList;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.status.Vehicle;
import mkc.drivelinq.transactions.Transaction;

public class JavaScriptInterface {

    private web mParent;
	private Context mContext;

	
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

			if (!mParent.set.isEnabled3(32768L) || t.TransSubType != 10) {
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
		if (mParent.st.getStatus() == 6)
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
		if (status == 6)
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
		String sData = "";
		return sData;
	}

	@JavascriptInterface
    public String post(String sRequest, String sNamePair, String sSend){
		return "";
	}

}
