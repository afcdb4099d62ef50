package mkc.drivelinq;

import android.text.TextUtils;
import android.text.format.Time;
import android.webkit.JavascriptInterface;
import java.io.File;
import mkc.drivelinq.config.Settings;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.config.menu.MenuItem;
import mkc.drivelinq.config.menu.MenuStatus;
import mkc.drivelinq.fares.JobState;

public class JavaScriptInterface
{
    private web mParent;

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
            if (mParent.st.isSuspended()) st = 9;
            int fn = 0;
            // fn is the sub-frame key. For status 3 it is 1 when out of the car. For status 4 it
            // is 1 when going home. For status 5 it is 1 with a current manifest job, or 2 when
            // the current fare has an on-scene timestamp. Every other status uses 0.
            switch (st) {
                case 3:
                    fn = (mParent.st.now.OutOfCar) ? 1 : 0;
                    break;
                case 4:
                    fn = (mParent.st.GoingHome()) ? 1 : 0;
                    break;
                case 5:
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
                    mf = mParent.menus.find(0, fn);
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
                case 2:
                    menu += addItemToMenu(2);
                    menu += addItemToMenu(4);
                    menu += addItemToMenu(13);
                    break;
                case 5:
                case 6:
                case 7:
                case 10:
                    menu += addItemToMenu(1);
                    // no break: the items below are added as well
                case 3:
                case 4:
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
                            case 2:
                                return "";
                            case 3:
                                menukeys += addKey(0);
                                menukeys += addKey(0);

                                if (mParent.st.now.OutOfCar)
                                    menukeys += addKey(0);
                                else
                                    menukeys += addKey(0);
                                menukeys += addKey(0);

                                break;
                            case 4:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case 5:
                            case 6:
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
                            case 2:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case 3:
                                menukeys += addKey(0);
                                menukeys += addKey(0);

                                if (mParent.st.now.OutOfCar)
                                    menukeys += addKey(0);
                                else
                                    menukeys += addKey(0);
                                menukeys += addKey(0);

                                break;
                            case 4:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case 5:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case 6:
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                menukeys += addKey(0);
                                break;
                            case 7:
                            case 10:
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

    private static String htmlText(Object value)
    {
        // String.valueOf lets numbers and null pass through; null is shown as the text "null".
        return TextUtils.htmlEncode(String.valueOf(value));
    }

}
