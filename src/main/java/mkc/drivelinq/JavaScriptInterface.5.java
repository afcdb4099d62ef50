package mkc.drivelinq;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import mkc.drivelinq.comm.pdnpackets.in.Customer;
import mkc.drivelinq.comm.pdnpackets.in.serviceLocation;
import mkc.drivelinq.config.frames.FrameStatus;
import mkc.drivelinq.fares.JobState;

/*
 * Builds the HTML for a job's details, including stops, passengers, pricing and payment
 * rows, and picks the frame to show for a given name.
 */
public class JavaScriptInterface {

    private web mParent;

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
                        case 0:
                            state = " enrouted";
                            break;
                        case 1:
                            state = " onsited";
                            break;
                        case 2:
                            state = " calledout";
                            break;
                        case 3:
                            state = " noshowed";
                            break;
                        case 4:
                            state = " pickedup";
                            break;
                        case 5:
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
                                case 1:
                                    status = " onsite\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 3);\"";
                                    break;
                                case 2:
                                    status = " late\" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
                                    break;
                                case 3:
                                    status = " done\"";
                                    break;
                                default:
                                    status = " \" onclick=\"DriveLinQ.processStop(" + loc.id + ", 1);\"";
                                    break;
                            }

                            if (loc.Type == 2) {
                                String symbol = "";
                                if (mParent.set.isEnabled6(2048L) && loc.Status != 3) {
                                    symbol = " " + symbolspan("#ff7777",
                                            "DriveLinQ.processStop(" + loc.id + ", " + 5 + ");",
                                            mParent.sym.find(21, "&#xF0CE;"));
                                }
                                details = details.replace(loc.Address.trim(), style + "<span class=\"address via" + status + ">" + loc.Address.trim() + "</span>" + symbol + passengers);
                            } else if (loc.Type == 0) {
                                if (mParent.set.isEnabled4(2147483648L) &&
                                        job.OnBoard.TimeStamp != 0 && job.DropOff.TimeStamp == 0)
                                    details = details.replace(loc.Address.trim(), "...");
                                else
                                    details = details.replace(loc.Address.trim(), style + "<span class=\"address pickup" + status + ">" + loc.Address.trim() + "</span>" + passengers);
                            } else if (loc.Type == 1) {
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
                    case 1:
                        payType = mParent.string(R.string.PAY_TYPE_CHARGE) + " " + job.Appoval.AuthNumber + " / " + job.Appoval.SequenceNumber;
                        break;
                    case 3:
                        payType = mParent.string(R.string.PAY_TYPE_ACCOUNT);
                        break;
                    case 5:
                        payType = mParent.string(R.string.PAY_TYPE_CHARGE) + " : " + job.Appoval.AuthNumber + " / " + job.Appoval.SequenceNumber;
                        break;
                    case 11:
                        switch (job.Appoval.PaymentType) {
                            case 1:
                                payType = mParent.string(R.string.PAY_TYPE_ACCOUNT);
                                break;
                            case 0:
                                payType = mParent.string(R.string.PAY_TYPE_CASH);
                                break;
                            case 2:
                            case 3:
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
                status = 9;
            }

            // frame mode that follows from the current status
            int statusMode = 4;
            switch (status) {
                case 3:
                    if (mParent.st.now.OutOfCar ||
                            (mParent.st.now.lastZonePosition != null && mParent.st.now.lastZonePosition.PrimaryZoneNumber == 999)){
                        statusMode = 1;
                    }
                    else{
                        if(!mParent.st.now.ArroAvailable) statusMode = 0;
                    }
                    break;

                case 4:
                    if (mParent.st.GoingHome()) statusMode = 1;
                    else if (!mParent.st.now.ArroAvailable) statusMode = 0;
                    break;

                case 5:
                    if(mParent.st.manifest.currJob != null)
                        statusMode = 1;
                    else if(mParent.st.fares.currJob != null && mParent.st.fares.currJob.OnScene.TimeStamp > 0)
                        statusMode = 2;
                    else statusMode = 0;
                    break;

                case 6:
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
                else if((mParent.taximeter == null || mParent.taximeter.GetStatus() != 2) &&
                        (mParent.p == null || mParent.st.now.iMtrState != 8)){
                    mode = statusMode;
                }
            }
            else {
                mode = statusMode;
            }

            if(!mParent.st.isConnected()){
                ret = mParent.frames.find(name, status, 3);
                if (ret == null)
                    ret = mParent.frames.find(name, 0, mode);
            }
            else {
                ret = mParent.frames.find(name, status, mode);
            }
        }

        return ret;
    }
}
