package mkc.drivelinq;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.config.Charge;
import mkc.drivelinq.fares.Item;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.transactions.Transaction;

//================================================================================================
// Interface for Web page
//================================================================================================
public class JavaScriptInterface
  {
  private web mParent;

  // Return the divs displaying the form
  @JavascriptInterface
  public String getDivForm()
    {
    AmountData meterTot = mParent.st.fares.MtrAmounts;
    Transaction trans = mParent.st.transactions.TransPreAuth;
    AmountData fees = meterTot;
    JobState job = mParent.st.fares.currJob;

    if (mParent.st.manifest != null)
      {
      if (mParent.st.manifest.paymentLeg != null)
        {
        job = mParent.st.manifest.paymentLeg;
        }
      else if (mParent.st.manifest.currLeg != null)
        {
        job = mParent.st.manifest.currLeg;
        }
      }

    if (job != null) fees = job.TripCharges;

    String currency = mParent.set.getCurrency();
    String html = "<div id='container'><table width='100%'>";
    if (mParent.forms == null || mParent.currForm == -1)
      {
      // default if the forms are not set yet
      html += "<tr><td align='right'>" + "Driver ID:" + "</td><td align='left'><div type='number' id='fld0' maxlength='4' /></div></td><td align='left'><span id='val0' class='Error'>&nbsp;</span></td></tr>";
      html += "<tr><td align='right'>" + "PIN:" + "</td><td align='left'><div type='password' id='fld1' maxlength='4' class='password' /></div></td><td align='left'><span id='val1' class='Error'>&nbsp;</span></td></tr>";
      }
    else
      {
      boolean gotpin = false;
      FormConfig form = mParent.forms.getFormById(mParent.currForm);
      if (form != null)
        {
        if (form.Type == 3
            || form.Type == 17
            || form.Type == 15
            || form.Type == 6
            || form.Type == 13
            )
          {
          if (mParent.p != null)
            {
            mParent.p.activateSwipe(50);
            }
          }

        // note which amount fields the form already has, so the fare total only adds the others
        boolean kludgetolls = false, kludgeex = false, kludgetax = false, kludgedisc = false;

        for (int i = 0; i < form.Fields.size(); i++)
          {
          FormField field = form.Fields.get(i);
          switch (field.Fill)
            {
            case 23:
              kludgetolls = true;
              break;
            case 45:
              kludgeex = true;
              break;
            case 55:
              kludgedisc = true;
              break;
            case 44:
              kludgetax = true;
              break;
            case 10:
              gotpin = true;
            }
          }

        // separate running indexes into the charge list for tax type and tax rate fields
        int taxTypeIndex = 0, taxRateIndex = 0;
        for (int i = 0; i < form.Fields.size(); i++)
        {
          FormField field = form.Fields.get(i);
          String name = "fld" + String.valueOf(i);
          String element = "<tr><td align='right' class='form'>";
          if (!field.Hidden)
            {
            element += field.Title + ((field.Type == 3) ? " " + currency : "");
            }
          element += "</td>";
          element += "<td align='left'  class='form'>";
          if (field.Fill == 58 || field.Type == 9)
            {
            element += "<div class='field' id='" + name + "' tabindex='" + i + "' data-fill='" + String.valueOf(field.Fill) + "' onclick='Select(this);' data-maxlength='" + field.Length + "' cols='40' rows='" + ((field.Length / 40) + 1) + "' ";
            }
          else
            {
            element += "<div class='field' id='" + name + "' tabindex='" + i + "' data-fill='" + String.valueOf(field.Fill) + "' onclick='Select(this);' data-maxlength='" + field.Length + "' ";
            }
          if (field.Type == 3)
            {
            element += field.Hidden ? "data-type='hidden' " : "data-type='money' ";
            }
          else if (field.Type == 5 || field.Type == 4 || field.Type == 1 || field.Type == 6)
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : "data-type='number' ");
            }
          else if (field.Type == 8)
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : "data-type='password' ");
            }
          else if (field.Type == 7)
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : "data-type='password' ");
            }
          else
            {
            element += " " + (field.Hidden ? "data-type='hidden' " : " ");
            }
          if (field.Protected || (job != null && job.Job.AmountLocked))
            {
            element += " " + "data-disabled='true' " + "class='protected' ";
            }
          if (field.Fill == 9)
            {
            if (mParent.st.profile.card.id.length() > 0)
              {
              element += " data-value='" + mParent.st.profile.card.id + "' ";
              } else if (mParent.set.getKeepCredentials())
                {
                element += " data-value='" + mParent.set.getDriverID() + "' ";
                }
              else
                {
                element += " data-value='" + "" + "' ";
                }
            if (mParent.st.now.lastTerminalConfig != null && mParent.st.now.lastTerminalConfig.DriverId == 2)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == 10)
            {
            if (mParent.set.getKeepCredentials())
              {
              element += " data-value='" + mParent.set.getPIN() + "' ";
              }
            else
              {
              element += " data-value='" + "" + "' ";
              }
            }
          else if (field.Fill == 8)
            {
            if (trans == null || trans.POSResp != 1 || trans.Source != 1)
              {
              if (job != null) element += " data-value='" + job.Job.SequenceNumber + "' ";
              if (mParent.st.now.lastPOS != null) element += " data-value='" + mParent.st.now.lastPOS.SequenceNumber + "' ";
              }
            else
              {
              element += " data-value='" + trans.SeqNum + "' ";
              }
            }
          else if (field.Fill == 7)
            {
            if (trans == null || trans.POSResp != 1 || trans.Source != 1)
              {
              if (job != null) element += " data-value='" + job.Job.AuthNumber + "' ";
              if (mParent.st.now.lastPOS != null) element += " data-value='" + mParent.st.now.lastPOS.AuthNumber + "' ";
              }
            else
              {
              element += " data-value='" + trans.AuthCode + "' ";
              }
            }
          else if (field.Fill == 41)
            {
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track1Valid)
                {
                String data = swipe.track1Data;
                element += " data-value='" + TextUtils.htmlEncode(data) + "' ";
                }
              }
            }
          else if (field.Fill == 3)
            {
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                element += " data-value='" + TextUtils.htmlEncode(data.indexOf("=") > 0 ? (data.indexOf("?") > 0 ? data.substring(data.indexOf("=") + 1, data.indexOf("?")) : data.substring(data.indexOf("=") + 1)) : "") + "' ";
                }
              }
            }
          else if (field.Fill == 42)
            {
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                element += " data-value='" + TextUtils.htmlEncode(data) + "' ";
                }
              }
            }
          else if (field.Fill == 1)
            {
            // prefill the card number from the last QR code (CardNumber= or cn=),
            // a valid track 2 swipe overrides it
            String qvalue = "";
            if (mParent.lastQRCode.length() > 0)
              {
              int qcn = 0;
              qcn = mParent.lastQRCode.indexOf("CardNumber=");
              if (qcn > 0)
                {
                qvalue = mParent.lastQRCode.substring(qcn + 11);
                }
              else
                {
                qcn = mParent.lastQRCode.indexOf("cn=");
                if (qcn > 0)
                  {
                  qvalue = mParent.lastQRCode.substring(qcn + 3);
                  int qdelim = qvalue.indexOf("&");
                  if (qdelim > 0) qvalue = qvalue.substring(0, qdelim);
                  }
                else if (mParent.lastQRCode.length() > field.Length)
                  {
                  qvalue = mParent.lastQRCode.substring(0, field.Length - 1); // truncate long untyped QR codes
                  }
                else
                  {
                  qvalue = mParent.lastQRCode;
                  }
                }
              }
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                //parse off the card number from the track2 data
                if (data.startsWith(";"))
                  {
                  if (data.indexOf("=") > 0)
                    {
                    qvalue = data.substring(1, data.indexOf("="));
                    }
                  else if (data.indexOf("?") > 0)
                    {
                    qvalue = data.substring(1, data.indexOf("?"));
                    }
                  else
                    {
                    qvalue = data.substring(1);
                    }
                  }
                else
                  {
                  if (data.indexOf("=") > 0)
                    {
                    qvalue = data.substring(0, data.indexOf("="));
                    }
                  else if (data.indexOf("?") > 0)
                    {
                    qvalue = data.substring(0, data.indexOf("?"));
                    }
                  else
                    {
                    qvalue = data.substring(0);
                    }
                  }
                }
              element += " data-value='" + TextUtils.htmlEncode(qvalue) + "' ";
              }
            }
          else if (field.Fill == 2)
            {
            String qvalue = "";
            if (mParent.lastQRCode.length() > 0)
              {
              int qcn = 0;
              qcn = mParent.lastQRCode.indexOf("exp=");
              if (qcn > 0)
                {
                qvalue = mParent.lastQRCode.substring(qcn + 4);
                int len = qvalue.length() > 4 ? 4 : qvalue.length(); //truncate to 4
                if (len == 4) qvalue = qvalue.substring(2, 4) + qvalue.substring(0, 2); // swap the two-digit halves
                else
                  qvalue = qvalue.substring(0, len);
                }
              else
                {
                qvalue = "";
                }
              }
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                String data = swipe.track2Data;
                if (data.indexOf("=") > 0) qvalue = data.substring(data.indexOf("=") + 3, data.indexOf("=") + 5) + data.substring(data.indexOf("=") + 1, data.indexOf("=") + 3); // swap the two-digit halves of the expiry date
                }
              }
            element += " data-value='" + TextUtils.htmlEncode(qvalue) + "' ";
            }
          else if (field.Fill == 6)
            {
            String data = "0";
            if (mParent.p != null)
              {
              CmiInterface.SwipeData swipe = mParent.p.getSwipe();
              if (swipe != null && swipe.track2Valid)
                {
                data = swipe.swipeType + "";
                }
              }
            element += " data-value='" + (data) + "' ";
            }
          else if (field.Fill == 5)
            {
            String data = "1"; // hardcoded to 1
            element += " data-value='" + (data) + "' ";
            }
          else if (field.Fill == 31 ||
              field.Fill == 32 ||
              field.Fill == 27 ||
              field.Fill == 28 ||
              field.Fill == 26 ||
              field.Fill == 30 ||
              field.Fill == 29)
            {
            element += " data-value='" + mParent.getMeterStatsItem(field.Fill) + "' ";
            }
          else if (field.Fill == 45)
            {
            boolean locked = false;
            if (fees.Extras() != 0)
              {
              locked = fees.AmountLocked(2);
              element += " data-value='" + (AmountData.IntToCurrency(fees.Extras())) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == 44)
            {
            boolean locked = false;
            if (fees.Tax() != 0)
              {
              locked = fees.AmountLocked(4);
              element += " data-value='" + (AmountData.IntToCurrency(fees.Tax())) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == 19)
            {
            boolean locked = false;
            if (fees.Fare() != 0)
              {
              locked = fees.AmountLocked(1);
              if (!fees.AmountLocked(65536))
                {
                if (!mParent.set.isEnabled2(8L))
                  {
                  //do not alter the lock state of the total
                  }
                else
                  {
                  locked = false;
                  }
                }

              // total it
              int total = fees.Fare();

              if (!kludgeex) total += fees.Extras();
              if (!kludgetax) total += fees.Tax();
              if (!kludgetolls) total += fees.Tolls();
              if (!kludgedisc) total -= fees.Discount();

              element += " data-value='" + (AmountData.IntToCurrency(total)) + "' ";
              }
            if (locked)
              {
              element += " " + "data-disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == 55)
            {
            boolean locked = false;
            if (fees.Discount() != 0)
              {
              locked = fees.AmountLocked(128);
              element += " value='" + (AmountData.IntToCurrency(fees.Discount())) + "' ";
              }
            if (locked)
              {
              element += " " + "disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == 23)
            {
            boolean locked = false;
            if (fees.Tolls() != 0)
              {
              locked = fees.AmountLocked(32);
              element += " value='" + (AmountData.IntToCurrency(fees.Tolls())) + "' ";
              }
            if (locked)
              {
              element += " " + "disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == 20)
            {
            boolean locked = false;
            if (fees.Tip() != 0)
              {
              locked = fees.AmountLocked(256);
              element += " value='" + (AmountData.IntToCurrency(fees.Tip())) + "' ";
              }
            if (locked)
              {
              element += " " + "disabled='true'" + " class='protected' ";
              }
            }
          else if (field.Fill == 22)
            {
            element += " data-value='" + (((job != null) && (job.Job.AccountNumber.length() != 0) && (job.Type == 2)) ? job.Job.AccountNumber : "") + "' ";
            }
          else if (field.Fill == 25)
            {
            Charge ch = mParent.pay.config.findCharge(taxTypeIndex++);
            element += " data-value='" + (ch == null ? taxTypeIndex : ch.HostID) + "' ";
            }
          else if (field.Fill == 24)
            {
            Charge ch = mParent.pay.config.findCharge(taxRateIndex++);
            element += " data-value='" + (ch == null ? taxRateIndex : ch.TaxPercent) + "' ";
            }
          else
            {
            if (job != null)
              {
              // job in context, add any data to set on the form
              if (job.Items != null)
                {
                for (int i1 = 0; i1 < job.Items.size(); i1++)
                  {
                  Item item = job.Items.get(i1);
                  // match on the fill code or on the title
                  if ((item.Fill == field.Fill || item.Description.contains(field.Title)) && item.Fill != 21)
                    {
                    if (field.Type == 3)
                      {
                      try
                        {
                        long thisvalue = Long.parseLong(item.Value);
                        String cents = String.valueOf(thisvalue % 100);
                        element += " data-value='" + (thisvalue / 100) + "." + (cents.length() < 2 ? "0" + cents : cents) + "' ";
                        }
                      catch (Exception e)
                        {
                        element += " data-value='" + (item.Value) + "' ";
                        mParent.Rec.log("JS", "getForm Error:" + e.getMessage());
                        }
                      }
                    else
                      {
                      element += " data-value='" + (item.Value) + "' ";
                      }
                    break;
                    }
                  }
                }
              }
            }
          element += "></div>";
          element += "</td>";
          element += "<td><span id='val" + String.valueOf(i) + "' class='Error'>" + (field.Required ? "&nbsp;" : "") + "</span></td>";
          element += "<td class='hidden'><span id='type" + String.valueOf(i) + "' ";
          element += "class='hidden'>" + String.valueOf(field.Type) + "</span>";
          element += "<span id='fill" + String.valueOf(i) + "' ";
          element += "class='hidden'>" + String.valueOf(field.Fill) + "</span>";
          if (field.Fill == 43)
            {
            element += getFeeValues(i, form.Type);
            }
          element += "</td>";
          element += "</tr>";
          html += element;
          }

        if (form.VirtualTotal)
          {
          html += "<tr><td align='right'>";
          html += mParent.string(R.string.TOTAL_CAPTION) + currency;
          html += "</td>";
          html += "<td align='left'>";
          html +=
              "<span id='fld" + String.valueOf(form.Fields.size()) + "' maxlength='" + String.valueOf(10) + "' disabled='true' class='protected' ></span></td>";
          html += "<td align='left'><span id='val" + String.valueOf(form.Fields.size()) + "' class='Error'>" + "&nbsp;" + "</span></td>";
          html += "<td align='left'><span id='type" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(3) + "</span>";
          html += "<span id='fill" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(33) + "</span></td>";
          html += "</tr>";
          }
        }
      if (form != null && form.Type == 6)
        {
        if (mParent.st.now.lastTerminalConfig != null && (mParent.st.now.lastTerminalConfig.DriverId == 2 || mParent.st.now.lastTerminalConfig.DriverId == 3) && !gotpin)
          {
          html += "<tr><td align='right'>";
          html += mParent.string(R.string.PIN_CAPTION);
          html += "</td>";
          html += "<td align='left'>";
          html += "<div id='fld" + String.valueOf(form.Fields.size()) + "' maxlength='" + String.valueOf(4) + "' type='password' ></div></td>";
          html += "<td align='left'><span id='val" + String.valueOf(form.Fields.size()) + "' class='Error'>" + "&nbsp;" + "</span></td>";
          html += "<td align='left'><span id='type" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(8) + "</span>";
          html += "<span id='fill" + String.valueOf(form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(10) + "</span></td>";
          html += "</tr>";
          }
        if (mParent.set.isEnabled(1073741824L))
          {
          html += "<tr><td align='right'>";
          html += "&nbsp;";
          html += "</td>";
          html += "<td align='left'>";
          html +=
              "<input" + " " + "type='checkbox' name='fld" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' id='fld" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size())
                  + "' ";
          html += (mParent.set.getKeepCredentials() ? " checked" : "") + " " + "/>";
          html += "&nbsp;" + mParent.string(R.string.REMEMBER_ME);
          html += "</td>";
          html += "<td align='left'><span id='val" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' ";
          html += "class='Error'>" + "&nbsp;" + "</span></td>";
          html += "<td><span id='type" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(1) + "</span>";
          html += "<span id='fill" + String.valueOf(form.VirtualTotal ? (form.Fields.size() + 1) : form.Fields.size()) + "' ";
          html += "class='hidden'>" + String.valueOf(255) + "</span></td>";
          html += "</tr>";
          }
        }
      }
    // close the div
    html += "</table>";
    html += "</div>";
    Log("GetDivForm:" + html);

    return html;
    }

  }
