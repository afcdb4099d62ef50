package mkc.drivelinq;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.Time;
import android.webkit.JavascriptInterface;
import com.eldatro.obd;
import java.util.ArrayList;
import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.mail.MailHistory;
import mkc.drivelinq.peripherals.APR;
import mkc.drivelinq.peripherals.CURB;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.peripherals.Rooflight;
import mkc.drivelinq.peripherals.config.ListItem;

public class JavaScriptInterface {
	private web mParent;
	private long lastJSCall = 0L;
	private String lastJSItem = " ";
	private long lastZZZ = 0L;

	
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
				style += "<span style='font-size:150%'>" + s.Alias + "</span>&nbsp;";
				
				if (mParent.Validated() == true) {
					style += s.Name;
				}
				
				style += "</p>";
				
				ret += addConfigItem(style,"Connect('" + s.Name + "');","#");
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

			if (s.Name.contains(mParent.p.taxilinq.Device)) {
				style = "<p style='color:" + mParent.p.taxilinq.getCommState(4, 0) + ";";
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
			style += "<span style='font-size:150%'>" + s.Alias + "</span>&nbsp;";
			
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
				
			if (mParent.curb.Type != 0) {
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
				
			if (mParent.p.taxilinq.Type != 0) {
				style += "<td width='60%'><font color='" + mParent.p.taxilinq.getCommState(4, 0) + "'>";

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
			
			if (mParent.p.POSType != 0) {
				icon = "<td valign='top' >" + symbol(mParent.sym.find(3,"R")) + "</td>";
				style = "<table width='100%'><tr>" + icon;
				style += "<td valign='top' align='right' width='30%'>";
					style += mParent.string(R.string.PINPAD);
				style += "</td>";
				if (mParent.p.POSType != 0) {
					style += "<td width='60%'><font color='" + mParent.p.taxilinq.getCommState(6, 0) + "'>";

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

				style += "<td width='60%'><font color='" + mParent.p.taxilinq.getCommState(20, 0) + "'>";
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
				
			if (mParent.rlc.Type != 0) {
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
					
					if (mParent.p.OBD.OBDType != 0) {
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
}
