package mkc.drivelinq;

import android.graphics.Color;
import android.text.format.Time;
import android.util.Log;
import android.webkit.JavascriptInterface;
import mkc.drivelinq.cmi.Ingenico;
import mkc.drivelinq.config.CityGridItem;
import mkc.external.gps.GPS;

/**
 * Bridge whose annotated methods page script can call. Most return HTML fragments that the page
 * inserts, with colors and actions used verbatim.
 */
public class JavaScriptInterface {
	private web mParent;
	private int gpszone=0;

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

			if(mParent.pay.config.POSid==5) {
				fontentity=mParent.sym.find(3, "&#xF03A");
				action="getItem('pos:reset')";
				color="#ff8888";
				// A missing POS object shows yellow and status 0 shows grey. Status 1 is OK and
				// clears the reset action, so tapping does nothing. Any other status stays red
				// with the reset action.
				if(mParent.ccall==null) color="#ffff88";
				else {
					if(mParent.ccall.status==1) {
						action="";
						color="#88ff88"; // OK
						}
					else if(mParent.ccall.status==0) color="#888888";
					}
				result+=symbol(color, fontentity, action);
				}
			else if(mParent.pay.config.POSid==6) {
				fontentity=mParent.sym.find(3, "&#xF03A");
				action="getItem('pos:reset')";
				color="#ff8888";
				if(mParent.wnetpay==null) color="#ffff88";
				else {
					if(mParent.wnetpay.status==1) {
						action="";
						color="#88ff88"; // OK
						}
					else if(mParent.wnetpay.status==0) color="#888888";
					}
				result+=symbol(color, fontentity, action);
				}
			else if(mParent.pay.config.POSid==4) {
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
				if(mParent.p.taxilinq!=null && mParent.p.taxilinq.Type!=0) {			
					String color = mParent.p.taxilinq.getCommState(4, 0);
					result+=symbol(mParent.p.taxilinq.getCommState(4, 0), mParent.sym.find(0, "Q"), "DriveLinQ.showConfig('peripherals');");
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
					if(mParent.p.taxilinq.PosCommType!=0) result+=symbol(mParent.p.taxilinq.getCommState(5, 0), mParent.sym.find(3, "R"), "DriveLinQ.showConfig('peripherals');");                
					if(mParent.p.taxilinq.PassCommType!=0) result+=symbol(mParent.p.taxilinq.getCommState(6, 0), mParent.sym.find(3, "R"), "DriveLinQ.showConfig('peripherals');");                
					if(mParent.p.POSType!=0) result+=symbol(mParent.p.taxilinq.getCommState(6, 0), mParent.sym.find(3, "R"), "DriveLinQ.showConfig('peripherals');");                
					if(mParent.p.taxilinq.VEyeCommType!=0) result+=symbol(mParent.p.taxilinq.getCommState(20, 0), mParent.sym.find(4, "C"), "DriveLinQ.showConfig('peripherals');");                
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

}
