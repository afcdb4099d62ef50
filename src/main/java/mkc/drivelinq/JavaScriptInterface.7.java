package mkc.drivelinq;

import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.JavascriptInterface;
import java.util.Locale;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.transactions.Transaction;

public class JavaScriptInterface {

    private web mParent;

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
                            case 1:
                            case 5:
                                if (fare.Appoval.Approved)
                                    stat = "charge";
                                break;
                            case 3:
                                if (fare.Appoval.Approved)
                                    stat = "account";
                                break;
                            case 8:
                                if (fare.Appoval.Approved)
                                    stat = "cash";
                                break;
                            case 11:
                                if (fare.Appoval.Approved)
                                    stat = "charge";
                                break;

                        }
                    } else {
                        // With no approval, the class comes from the matching transaction, and
                        // only when its POSResp is 1.
                        Transaction t2 = mParent.st.transactions.find(fare.Number, fare.Job.JobNumber);
                        if (t2 != null && t2.POSResp == 1)
                            switch (t2.TransSubType) {
                                case 10:
                                    stat="cash";
                                    break;
                                case 11:
                                    stat = "account";
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                case 4:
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
                if(mParent.st.fares.currJob!=null && mParent.st.fares.currJob.Job.JobNumber==jobnum)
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

                String name = htmlText(fare.Job.PassengerName);
                // The FARE_FLAGGED text is shown only when the pickup address is empty.
                String addr = mParent.string(R.string.FARE_FLAGGED,"FARE_FLAGGED");
                if(fare.Job.PickAddr.length()>0)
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
        if(mParent.pay.Type>0) {
            ret += "<tr><td align='right'>";
                ret +=mParent.string(R.string.POS_PROCESSOR);
            ret += "</td><td>";
                ret += Payment.Name[mParent.pay.Type];
            ret += "</td></tr>";

            ret += "<tr>";
            // Type 4 shows the merchant token, falling back to the fleet token when that is null.
            // Types 5 and 6 show the app and terminal ids, but only type 5 adds TK and the comm
            // type, while type 6 shows "***". Any other type shows the account and profile ids.
            if(mParent.pay.Type==4){
                ret += "<td align='right'>";
                ret += mParent.string(R.string.POS_MERCHANT);
                ret += "</td>";
                ret += "<td>";
                ret += mParent.pay.config.cmtConfig.mCmtMerchantToken!=null ? mParent.pay.config.cmtConfig.mCmtMerchantToken : mParent.pay.config.cmtConfig.mCmtFleetToken;
                ret += mParent.pay.config.cmtConfig.mCmtIsSandbox ? "(SANDBOX)" : "";
                ret += "</td>";
            } else if(mParent.pay.Type!=5 && mParent.pay.Type!=6){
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
                    (mParent.pay.Type==5? mParent.pay.config.TK + " (" + mParent.pay.config.CommType + ")":"***");

                ret += "</td>";
            }

            ret += "</tr>";
        }

        // The second processor always shows account and profile ids, whatever its Type.
        if(mParent.pay2.Type>0) {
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

}
