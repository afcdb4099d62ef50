package mkc.drivelinq;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import mkc.drivelinq.cmi.CmiInterface;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.config.Charge;
import mkc.drivelinq.config.POSConfig;
import mkc.drivelinq.fares.Item;
import mkc.drivelinq.fares.JobState;
import mkc.drivelinq.transactions.AmountData;
import mkc.drivelinq.transactions.Transaction;

public class JavaScriptInterface {
    private web mParent;
// ---------------------------------------------------------------------------------------------------------------------------------------------------------
    @JavascriptInterface
    public String getFormForm() {
        String Result = "";

        boolean hideField;
        // bProtected is shared by all rows and is not reset per field. It keeps whatever the last
        // hidden-field, amount, textarea or select branch set, and the clear button check reads
        // it.
        boolean bProtected = false;
        boolean hasToll = false;
        boolean hasTax = false;
        boolean hasDiscount = false;
        boolean hasExtra = false;
        boolean hasPinCode = false;

        try {
            String Currency = mParent.set.getCurrency();
            Transaction transData = mParent.st.transactions.TransPreAuth;

            JobState currLeg = mParent.st.fares.currJob;

            if (mParent.st.manifest != null) {
                // The manifest's payment leg, else its current leg, replaces the current job
                if (mParent.st.manifest.paymentLeg != null)
                    currLeg = mParent.st.manifest.paymentLeg;
                else if (mParent.st.manifest.currLeg != null)
                    currLeg = mParent.st.manifest.currLeg;
            }

            AmountData tripCharges;
            // With no leg, a transaction marked NoTrip gets empty amounts. Any other case without
            // a leg falls back to MtrAmounts.
            if (currLeg == null && mParent.st.transactions.get() != null && mParent.st.transactions.get().NoTrip) {
                Log.w("JS", "Out of Trip so no amounts...");
                tripCharges = new AmountData();
            } else if (currLeg != null) {
                // tripCharges refers to the leg's own AmountData, not a copy, so the fare update
                // correction below stays on the leg after this call.
                tripCharges = currLeg.TripCharges;
                // Trip charges below the fare update are replaced by the fare update's amounts
                if (tripCharges.Total() < currLeg.fareUpdate.fare + currLeg.fareUpdate.extras) {
                    mParent.Rec.log("DriveLinQ", "Total:" + tripCharges.Total() + "... Getting amounts from Fare update: " + (currLeg.fareUpdate.fare + currLeg.fareUpdate.extras));
                    tripCharges.Fare(currLeg.fareUpdate.fare);
                    tripCharges.Extras(currLeg.fareUpdate.extras);
                }
                mParent.Rec.log("JS", "On The Trip amounts:" + tripCharges.Total());
            } else {
                tripCharges = mParent.st.fares.MtrAmounts;
                mParent.Rec.log("JS", "After the Trip amounts:" + tripCharges.Total());
            }


            // Without forms or a selected form, a fixed login form is returned, with Driver ID in
            // fld0 and PIN in fld1.
            if (mParent.forms == null || mParent.currForm == -1) {
                Result = "<form name='frm' id='frm' autocomplete='off' onsubmit='return Done();' ><table align='center'>";

                Result += "<tr><td align='right'>Driver ID:</td><td align='left'><input name='fld0' type='number' id='fld0' maxlength='4' />" +
                        "</td><td align='left'><div id='val0' class='Error'>&nbsp;</div></td></tr>";
                Result += "<tr><td align='right'>PIN:</td><td align='left'><input name='fld1' type='number' id='fld1' maxlength='4' class='password' />" +
                        "</td><td align='left'><div id='val1' class='Error'>&nbsp;</div></td></tr>";
            } else {
                FormConfig form;
                // Form ids 200 and 201 are built here instead of looked up. Each has one required
                // money field with Fill 19, so it is handled as the fare below. Form 200 gets Type
                // 41; form 201 keeps Type 201.
                if (mParent.currForm == 200) {
                    form = new FormConfig();
                    form.Title = mParent.string(R.string.FRM_AMOUNT_REPORT);
                    form.NumberOfFields = 1;
                    form.Version = 0;
                    form.VirtualTotal = false;
                    form.Hidden = true;
                    form.Type = 41;
                    FormField field = new FormField();
                    field.Length = 5;
                    field.Fill = 19;
                    field.Type = 3;
                    field.Required = true;
                    field.Hidden = false;
                    field.Title = mParent.string(R.string.FRM_FARE_AMOUNT);
                    form.Fields = new ArrayList<>();
                    form.Fields.add(field);
                } else if (mParent.currForm == 201) {
                    form = new FormConfig();
                    form.Title = mParent.string(R.string.FRM_FLAT_RATE);
                    form.NumberOfFields = 1;
                    form.Version = 0;
                    form.VirtualTotal = false;
                    form.Hidden = true;
                    form.Type = 201;
                    FormField field = new FormField();
                    field.Length = 5;
                    field.Fill = 19;
                    field.Type = 3;
                    field.Required = true;
                    field.Hidden = false;
                    field.Title = mParent.string(R.string.FRM_FARE_AMOUNT);
                    form.Fields = new ArrayList<>();
                    form.Fields.add(field);
                } else {
                    form = mParent.forms.getFormById(mParent.currForm);
                }
                if (form != null) {
                    // These form types read a card, so the swipe reader is activated
                    if ((form.Type == 3) ||
                            (form.Type == 17) ||
                            (form.Type == 15) ||
                            (form.Type == 6) ||
                            (form.Type == 13)
                            ) {
                        if (mParent.p != null)
                            mParent.p.activateSwipe(50);
                    }

                    // The flags are collected in a pass of their own because the fare case reads
                    // them, and a tax, toll, discount or extras field may come after the fare
                    // field.
                    for (int j = 0; j < form.Fields.size(); j++) {
                        switch (form.Fields.get(j).Fill) {
                            case 10:
                                hasPinCode = true;
                                break;
                            case 23:
                                hasToll = true;
                                break;
                            case 44:
                                hasTax = true;
                                break;
                            case 55:
                                hasDiscount = true;
                                break;
                            case 45:
                                hasExtra = true;
                                break;
                        }
                    }
                    Result = "<form name='frm' id='frm' autocomplete='off' onsubmit='return Done();' ><table align='center'>";

                    int TaxIndex = 0;
                    int AccIndex = 0;
                    for (int i = 0; i < form.Fields.size(); i++) {
                        FormField field = form.Fields.get(i);
                        // hideField starts from the field's Hidden flag. The approval check and a
                        // zero fare can still make a hidden field visible.
                        hideField = field.Hidden;

                        Result += "<tr><td align='right'>";
                        if (!hideField) {
                            Result += htmlText(field.Title) + (field.Type == 3 ? " " + Currency : "");
                        } else if (field.Fill != 19) {
                            bProtected = true;
                        } else if (mParent.set.isEnabled2(256L) && form.Type == 46 && currLeg != null
                                && currLeg.Appoval != null && !currLeg.Appoval.Approved) {
                            // A hidden fare field is shown while the trip is not approved
                            Result += htmlText(field.Title) + (field.Type == 3 ? " " + Currency : "");
                            hideField = false;
                        }

                        Result+= "</td>";
                        Result+= "<td align='left'>";

                        if ((field.Fill == 58) || (field.Type == 9)) {
                            // A field shorter than 40 characters gets five rows, a longer one a row per 40 characters
                            int numLines = (field.Length / 40) + 1;
                            // Length 100 gives 3 rows and 40 gives 2, while 39 gives 1 and is
                            // raised to 5.
                            if (numLines == 1)
                                numLines = 5;
                            Result += "<textarea name='fld" + i + "' id='fld" + i + "' maxlength='" + field.Length + "' cols='40' rows='" + numLines + "' ";
                        } else if (field.Fill == 69) {
                            Result += "<select name='fld" + i + "' id='fld" + i + "' ";
                        } else {
                            // Money fields allow one character more than Length, e.g. Length 5
                            // gives maxlength 6.
                            Result += "<input name='fld" + i + "' id='fld" + i + "' maxlength='" + (field.Type == 3 ? field.Length + 1 : field.Length) + "' ";
                        }

                        //if protected make it disabled
                        if (field.Protected) {
                            Result += " disabled='true' ";
                            if (field.Type == 3)
                                Result += " class='money_protected' ";
                            else
                                Result += " class='protected' ";
                        } else if (field.Type == 3) {
                            Result += " class='money' ";
                        }

                        //set default value
                        switch (field.Fill) {
                            case 9: // driver id
                                // The card's id comes first. A saved ID is used only when
                                // credentials are kept. DriverId 2 in the last terminal config
                                // locks the field.
                                if (mParent.st.profile.card.id.length() > 0)
                                    Result += " value='" + htmlText(mParent.st.profile.card.id) + "' ";
                                else if (mParent.set.getKeepCredentials())
                                    Result += " value='" + htmlText(mParent.set.getDriverID()) + "' ";
                                else
                                    Result += " value='' ";

                                if (mParent.st.now.lastTerminalConfig != null && mParent.st.now.lastTerminalConfig.DriverId == 2)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case 10: // PIN
                                if (mParent.set.getKeepCredentials())
                                    Result += " value='" + htmlText(mParent.set.getPIN()) + "' ";
                                else
                                    Result += " value='' ";
                                break;
                            case 8: // sequence number
                                // The pre-auth transaction is used only when POSResp and Source
                                // are both 1.
                                if ((transData != null) && (transData.POSResp == 1) && (transData.Source == 1))
                                    Result += " value='" + htmlText(transData.SeqNum) + "' ";
                                else {
                                    // Both the leg and lastPOS can each append a value attribute.
                                    // HTML keeps the first of duplicate attributes, so the leg's
                                    // number is shown when both exist.
                                    if (currLeg != null)
                                        Result += " value='" + htmlText(currLeg.Job.SequenceNumber) + "' ";
                                    if (mParent.st.now.lastPOS != null)
                                        Result += " value='" + htmlText(mParent.st.now.lastPOS.SequenceNumber) + "' ";
                                }
                                break;
                            case 7: // authorisation number
                                if ((transData != null) && (transData.POSResp == 1) && (transData.Source == 1))
                                    Result += " value='" + htmlText(transData.AuthCode) + "' ";
                                else {
                                    // As with the sequence number, both branches can append a
                                    // value, and the first one written, the leg's, is the one the
                                    // page keeps.
                                    if (currLeg != null)
                                        Result += " value='" + htmlText(currLeg.Job.AuthNumber) + "' ";
                                    if (mParent.st.now.lastPOS != null)
                                        Result += " value='" + htmlText(mParent.st.now.lastPOS.AuthNumber) + "' ";
                                }
                                break;
                            case 41: // track 1
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track1Valid)
                                        Result += " value='" + htmlText(singleSwipe.track1Data) + "' ";
                                }
                                break;
                            case 3: { // track 2 after the separator
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid) {
                                        String sValue = singleSwipe.track2Data;
                                        // Example: ";12=3456?" gives "3456". A '=' at position 0
                                        // or no '=' gives an empty value. A '?' placed before the
                                        // '=' makes substring throw, which ends in the outer
                                        // catch.
                                        if (sValue.indexOf("=") > 0) {
                                            if (sValue.indexOf("?") > 0)
                                                sValue = sValue.substring(sValue.indexOf("=") + 1, sValue.indexOf("?"));
                                            else
                                                sValue = sValue.substring(sValue.indexOf("=") + 1);
                                        } else
                                            sValue = "";
                                        Result += " value='" + htmlText(sValue) + "' ";
                                    }
                                }
                                break;
                            }
                            case 42: // whole track 2
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid)
                                        Result += " value='" + htmlText(singleSwipe.track2Data) + "' ";
                                }
                                break;
                            case 1: { // card number from the QR code or the swiped card
                                String sValue = "";
                                if (mParent.lastQRCode.length() > 0) {
                                    // indexOf must be greater than 0, so a key at the very start
                                    // of the code is not matched and the next format is tried.
                                    // After CardNumber= everything to the end is taken. After cn=
                                    // the value stops at the next '&', e.g. "a&cn=123&b=4" gives
                                    // "123".
                                    int stringOffset = mParent.lastQRCode.indexOf("CardNumber=");
                                    int EndOffset;
                                    if (stringOffset > 0) {
                                        stringOffset += 11;
                                        sValue = mParent.lastQRCode.substring(stringOffset);
                                    } else {
                                        // Check for the other format
                                        stringOffset = mParent.lastQRCode.indexOf("cn=");
                                        if (stringOffset > 0) {
                                            stringOffset += 3;
                                            sValue = mParent.lastQRCode.substring(stringOffset);
                                            EndOffset = sValue.indexOf("&");
                                            if (EndOffset > 0)
                                                sValue = sValue.substring(0, EndOffset);
                                        } else {
                                            // Use the maxlength of the field and return what is left
                                            if (mParent.lastQRCode.length() > field.Length)
                                                sValue = mParent.lastQRCode.substring(0, (field.Length - 1));
                                            else
                                                sValue = mParent.lastQRCode;
                                        }
                                    }
                                }
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid) {
                                        String trackValue = singleSwipe.track2Data;
                                        // A leading ';' is dropped and the number ends at '=' or
                                        // else at '?'. For example, ";1234=99?" and "1234?" both
                                        // give "1234".
                                        if (trackValue.startsWith(";") ) {
                                            if (trackValue.indexOf("=") > 0)
                                                sValue = trackValue.substring(1, (trackValue.indexOf("=")));
                                            else if (trackValue.indexOf("?") > 0)
                                                sValue = trackValue.substring(1, (trackValue.indexOf("?")));
                                            else
                                                sValue = trackValue.substring(1);
                                        } else {
                                            if (trackValue.indexOf("=") > 0)
                                                sValue = trackValue.substring(0, (trackValue.indexOf("=")));
                                            else if (trackValue.indexOf("?") > 0)
                                                sValue = trackValue.substring(0, (trackValue.indexOf("?")));
                                            else
                                                sValue = trackValue.substring(0);

                                        }
                                    }
                                    // The value is written only when mParent.p is not null.
                                    // Without it, a number found in the QR code is not put into
                                    // the field. A valid track 2 replaces any QR value.
                                    Result += " value='" + htmlText(sValue) + "' ";
                                }
                                break;
                            }
                            case 2: { // expiry date from the QR code or the swiped card
                                String sExp = "";
                                if (mParent.lastQRCode.length() > 0) {
                                    int stringOffset = mParent.lastQRCode.indexOf("exp=");
                                    if (stringOffset > 0) {
                                        stringOffset += 4;
                                        sExp = mParent.lastQRCode.substring(stringOffset);
                                        // At most four characters after exp= are used. Four or
                                        // more are cut to four and their two pairs swapped, e.g.
                                        // "251299" gives "1225". Fewer than four are kept as they
                                        // are, e.g. "25" stays "25".
                                        int Length = 4; // Expiry date
                                        if (sExp.length() > Length)
                                            Length = 4;
                                        else
                                            Length = sExp.length();
                                        if (Length == 4)
                                            sExp = sExp.substring(2, 4) + sExp.substring(0, 2);
                                        else
                                            sExp = sExp.substring(0, Length);
                                    }
                                }
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid)
                                        if (singleSwipe.track2Data.indexOf("=") > 0)
                                            sExp = singleSwipe.track2Data.substring(singleSwipe.track2Data.indexOf("=") + 3, singleSwipe.track2Data.indexOf("=") + 5) +
                                                    singleSwipe.track2Data.substring(singleSwipe.track2Data.indexOf("=") + 1, singleSwipe.track2Data.indexOf("=") + 3);
                                }
                                Result += " value='" + htmlText(sExp) + "' ";
                                break;
                            }
                            case 6: { // swipe type
                                // Stays "0" unless a valid track 2 is present.
                                String pinValue = "0";
                                if (mParent.p != null) {
                                    CmiInterface.SwipeData singleSwipe = mParent.p.getSwipe();
                                    if (singleSwipe != null && singleSwipe.track2Valid)
                                        pinValue = "" + singleSwipe.swipeType;
                                }
                                Result += " value='" + pinValue + "' ";
                                break;
                            }
                            case 5:
                                Result += " value='1' ";
                                break;
                            case 31:
                            case 32:
                            case 27:
                            case 28:
                            case 26:
                            case 30:
                            case 29: // meter statistics
                                Result += " value='" + mParent.getMeterStatsItem(field.Fill) + "' ";
                                break;
                            case 45: // extras
                                if (tripCharges.Extras() != 0) {
                                    // A nonzero amount is locked by its own bit, 2 for extras and
                                    // 1 for the fare. Setting 8 of isEnabled2 unlocks it unless
                                    // the 65536 lock is also set. A zero amount gets no value and
                                    // is never locked.
                                    bProtected = tripCharges.AmountLocked(2);
                                    if (!tripCharges.AmountLocked(65536) && mParent.set.isEnabled2(8L))
                                        bProtected = false;
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Extras()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case 44: // tax
                                if (tripCharges.Tax() != 0) {
                                    // Tax, discount, tolls and tip are locked only by their own
                                    // bit, with no override by setting 8.
                                    bProtected = tripCharges.AmountLocked(4);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Tax()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case 19: { // fare
                                boolean bShowFare = true;
                                // Under the same condition as the title branch above, the fare
                                // field is shown but left without a value or lock, so an
                                // unapproved trip shows an empty fare.
                                if (mParent.set.isEnabled2(256L) && form.Type == 46 && currLeg != null) {
                                    if (currLeg.Appoval != null && !currLeg.Appoval.Approved) {
                                        bShowFare = false;
                                        hideField = false;
                                    }
                                    mParent.Rec.log("JS", "APPROVAL:" + (currLeg.Appoval != null ? currLeg.Appoval.Approved : "UNKNOWN"));
                                }
                                if (bShowFare) {
                                    if (tripCharges.Fare() != 0) {
                                        bProtected = tripCharges.AmountLocked(1);
                                        if (!tripCharges.AmountLocked(65536) && mParent.set.isEnabled2(8L))
                                            bProtected = false;

                                        // Example: fare 1000, extras 200, tax 100, tolls 50 and
                                        // discount 30, with none of those fields on the form, give
                                        // 1000+200+100+50-30 = 1320. With a tax field on the form
                                        // the tax is left out, giving 1220.
                                        int Value = tripCharges.Fare();

                                        // When the 65536 lock is set and the job total is nonzero,
                                        // that total is shown as it is and nothing is added or
                                        // subtracted.
                                        if (tripCharges.AmountLocked(65536) && (currLeg != null) &&
                                                (currLeg.Job.TotalAmount() != 0))
                                            Value = currLeg.Job.TotalAmount();
                                        else {
                                            // Amounts that have their own field are not added into the fare
                                            Value += (hasExtra ? 0 : tripCharges.Extras());
                                            Value += (hasTax ? 0 : tripCharges.Tax());
                                            Value += (hasToll ? 0 : tripCharges.Tolls());
                                            Value -= (hasDiscount ? 0 : tripCharges.Discount());
                                        }

                                        Result += " value='" + AmountData.IntToCurrency(Value) + "' ";
                                    } else {
                                        bProtected = false;
                                        hideField = false;
                                    }
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            }
                            case 55: // discount
                                if (tripCharges.Discount() != 0) {
                                    bProtected = tripCharges.AmountLocked(128);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Discount()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case 23: // tolls
                                if (tripCharges.Tolls() != 0) {
                                    bProtected = tripCharges.AmountLocked(32);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Tolls()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case 20: // tip
                                if (tripCharges.Tip() != 0) {
                                    bProtected = tripCharges.AmountLocked(256);
                                    Result += " value='" + AmountData.IntToCurrency(tripCharges.Tip()) + "' ";
                                } else bProtected = false;
                                if (bProtected)
                                    Result += " disabled='true' class='protected' ";
                                break;
                            case 22: // account number
                                // Filled only for a leg of Type 2 with a nonempty account number;
                                // otherwise the value is empty.
                                Result += " value='" + htmlText(((currLeg != null) && (currLeg.Job.AccountNumber.length() != 0) && currLeg.Type == 2)
                                        ? currLeg.Job.AccountNumber : "") + "' ";
                                break;
                            case 25: { // host id of the next charge
                                POSConfig posInf2 = mParent.pay.config;
                                Charge account = posInf2.findCharge(AccIndex++);
                                // AccIndex is already incremented here, so a missing charge writes
                                // its 1-based position: the first account field without a charge
                                // gets 1.
                                Result += " value='" + (account == null ? AccIndex : account.HostID) + "' ";
                                break;
                            }
                            case 24: { // tax percent of the next charge
                                POSConfig posInf = mParent.pay.config;
                                Charge tax = posInf.findCharge(TaxIndex++);
                                // Like the account case, a missing charge writes the 1-based
                                // count. This one goes into a tax attribute, not the value.
                                Result += " tax='" + (tax == null ? TaxIndex : tax.TaxPercent) + "' ";
                                break;
                            }
                            case 63: // paid distance
                                Result += " value='" + (mParent.st.fares.onJob() ? String.valueOf(currLeg.trip.paidDist) : "") + "' ";
                                break;
                            default:
                                // Take the value from the first matching job item
                                if (currLeg != null && currLeg.Items != null) {
                                    for (int j = 0; j < currLeg.Items.size(); j++) {
                                        Item item = currLeg.Items.get(j);
                                        if ((item.Fill == field.Fill || item.Description.contains(field.Title)) && item.Fill != 21) {
                                            if (field.Type == 3) {
                                                try {
                                                    // Money items hold a whole number shown with two
                                                    // decimals: "1234" gives 12.34 and "5" gives 0.05. A
                                                    // value that is not a number is shown as it is and
                                                    // the error is logged.
                                                    long parseLong = Long.parseLong(item.Value);
                                                    String cents = "" + (parseLong % 100L);
                                                    if (cents.length() < 2)
                                                        cents = "0" + cents;
                                                    Result += " value='" + (parseLong / 100L) + "." + cents + "' ";
                                                } catch (Exception ex) {
                                                    Result += " value='" + htmlText(item.Value) + "' ";
                                                    mParent.Rec.log("JS", "getForm Error in Job items:" + ex.getMessage());
                                                }
                                            } else
                                                Result += " value='" + htmlText(item.Value) + "' ";
                                            break;
                                        }
                                    }
                                }
                                break;
                        }

                        String hiddenType = "type='hidden' ";
                        if (field.Type == 3) {
                            // Every money field except Fill 21 calls SetToCheck on focus.
                            if (field.Fill != 21)
                                Result += " onFocus='SetToCheck();' ";
                            Result += (!hideField ? "type='number' " : hiddenType);
                        } else if ((field.Type == 5) || (field.Type == 4) || (field.Type == 1) || (field.Type == 6)) {
                            Result += " " + (!hideField ? "type='number' " : hiddenType);
                        } else if (field.Type == 8) {
                            Result += " " + (!hideField ? "type='number' class='password' " : hiddenType);
                        } else if (field.Type == 7) {
                            Result += " " + (!hideField ? "type='password' " : hiddenType);
                        } else {
                            Result += " " + (!hideField ? " " : hiddenType);
                        }

                        if ((field.Fill == 58) || (field.Type == 9)) {
                            // Textarea and select set bProtected, so their row gets no clear
                            // button.
                            Result+= "></textarea>";
                            bProtected = true;
                        }
                        else if (field.Fill == 69) {
                            Result+= ">";
                            Result+= fillPaySubType();
                            Result+= "</select>";
                            bProtected = true;
                        } else
                            Result+= "/>";

                        Result+= "</td>";

                        if (!hideField && !bProtected && !field.Protected)
                            Result+= "<td><div id='clear" + i + "' class='symbol' onclick=\"ClearField(" + i + ");\" style='size:200%' > " + mParent.sym.find(17, "&#xF0D2") + "</div></td>";
                        else
                            Result+= "<td></td>";

                        // The error cell starts with a space only for required fields.
                        Result+= "<td><div id='val" + i + "' class='Error'>" + (field.Required ? "&nbsp;" : "") + "</div></td>";
                        // The hidden typeN and fillN cells carry the field's Type and Fill under
                        // the same index as fldN.
                        Result+= "<td class='hidden'><div id='type" + i + "' class='hidden'>" + field.Type + "</div>" +
                                "<div id='fill" + i + "' class='hidden'>" + field.Fill + "</div>";
                        if (field.Fill == 43) {
                            Result+= getFeeValues(i, form.Type);
                        }
                        Result+= "</td>";
                        Result+= "</tr>";
                    }

                    // The total row takes index Fields.size(), one past the last field, with Type
                    // 3 and Fill 33, and cannot be edited.
                    if (form.VirtualTotal) {
                        Result+= "<tr><td align='right'>";
                        Result+= mParent.string(R.string.TOTAL_CAPTION) + Currency;
                        Result+= "</td>";
                        Result+= "<td align='left'>";
                        Result+= "<input name='fld" + form.Fields.size() + "' id='fld" + form.Fields.size() + "' maxlength='10' disabled='true' class='money_protected' />";
                        Result+= "</td>";
                        Result+= "<td align='left'><div id='val" + form.Fields.size() + "' class='Error'>&nbsp;</div></td>";
                        Result+= "<td align='left'><div id='type" + form.Fields.size() + "' class='hidden'>" + String.valueOf(3) + "</div><div id='fill" + form.Fields.size() + "' class='hidden'>" + String.valueOf(33) + "</div></td>";
                        Result+= "</tr>";
                    }
                }

                // An unknown form id leaves form null here, which ends in the catch below
                if (form.Type == 6) {
                    // For form Type 6, DriverId 2 or 3 adds a PIN row at index Fields.size() with
                    // Type 8 and Fill 10, unless the form already has a Fill 10 field.
                    if (mParent.st.now.lastTerminalConfig != null && (mParent.st.now.lastTerminalConfig.DriverId == 2 || mParent.st.now.lastTerminalConfig.DriverId == 3)) {
                        if (!hasPinCode) {
                            Result+= "<tr><td align='right'>";
                            Result+= mParent.string(R.string.PIN_CAPTION);
                            Result+= "</td>";
                            Result+= "<td align='left'>";
                            Result+= "<input name='fld" + form.Fields.size() + "' id='fld" + form.Fields.size() + "' maxlength='4' type='number' class='password' />";
                            Result+= "</td>";
                            Result+= "<td align='left'><div id='val" + form.Fields.size() + "' class='Error'>&nbsp;</div></td>";
                            Result+= "<td align='left'><div id='type" + form.Fields.size() + "' class='hidden'>" + String.valueOf(8) + "</div><div id='fill" + form.Fields.size() + "' class='hidden'>" + String.valueOf(10) + "</div></td>";
                            Result+= "</tr>";
                        }
                    }
                    // Flag 1073741824 of isEnabled adds a remember-me checkbox with Type 1 and
                    // Fill 255, checked while credentials are kept. Its index moves one further
                    // when VirtualTotal is set.
                    if (mParent.set.isEnabled(1073741824L)) {

                        Result+= "<tr><td align='right'>&nbsp;</td><td align='left'><input type='checkbox' name='fld" +
                                (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) +
                                "' id='fld" + (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) +
                                "' " + (mParent.set.getKeepCredentials() ? " checked " : " ") +
                                "/>&nbsp;" + mParent.string(R.string.REMEMBER_ME) +
                                "</td><td align='left'><div id='val" + (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) + "' class='Error'>&nbsp;</div></td>" +
                                "<td><div id='type" + (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) + "' class='hidden'>" +
                                String.valueOf(1) + "</div><div id='fill" +
                                (form.VirtualTotal ? form.Fields.size() + 1 : form.Fields.size()) + "' class='hidden'>" +
                                String.valueOf(255) + "</div></td></tr>";
                    }
                }
            }

            Result+= "</table>";
            Result+= "<input type='submit' style='visibility:hidden' value='Go' onclick='Done();' />";
            Result+= "</form>";

            // The form may hold a saved PIN or card data, so only its size is logged
            Log("GetForm:" + Result.length() + " characters");
            return Result;
        } catch (Exception ex) {
            mParent.Rec.log("JS:GetForm", "Error:" + ex.getMessage());
        }
        return "";
    }

    /**
     * Reads option tags from PaySubType.xml in ConfigLocal. Lines are joined without separators
     * and placed inside the select without encoding. A missing, unreadable or empty file gives the
     * four built-in options.
     */
    private String fillPaySubType() {
        String paySubType = "";

        try {
            String path = mParent.ConfigLocal;
            File someFile = new File(path, "PaySubType.xml");
            StringBuilder text = new StringBuilder();
            BufferedReader Reader = new BufferedReader(new FileReader(someFile));
            String line;
            while ((line = Reader.readLine()) != null) {
                text.append(line);
            }
            paySubType = text.toString();
            Reader.close();
            Log.i("JS", "Read PaySubType.xml:" + paySubType);
        } catch (Exception ex) {
             Log.i("JS", "Unable to read PaySubType.xml. Error:" + ex.getMessage());
        }

        if (paySubType.length() == 0) {
            paySubType = "<option value=\"-1\">Select...</option>";
            paySubType += "<option value=\"0\">OTHER</option>";
            paySubType += "<option value=\"1\">TICKET ONLY</option>";
            paySubType += "<option value=\"2\">CASH ONLY</option>";
        }

        return paySubType;
    }

    /**
     * String.valueOf turns null into the text "null" before encoding. Quotes are encoded as well
     * as <, > and &, which the single-quoted attributes these values go into depend on.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
// ---------------------------------------------------------------------------------------------------------------------------------------------------------
    private String getFeeValues(int index, int typeOfCard)
    {
        // Returns hidden divs with the fee settings for the field at index, or an empty string
        // when there is no fee to show.
        String scriptTag = "";
        Payment item = mParent.pay;
        // For form Type 17, pay2 is used instead of pay when pay is not Type 1 and pay2 is.
        if (typeOfCard == 17)
        {
            if ((mParent.pay.Type != 1) && (mParent.pay2.Type == 1))
                item = mParent.pay2;
        }

        // Divs are written only when the chosen payment has a fee config and is Type 4 or has a
        // fee percent above 0. A null Fee1 or Fee2 is written empty.
        if ((item != null) && ((item.Type == 4) || ((item.config.getFee() != null) && (item.config.getFee().FeePercent > 0))))
        {
            if (item.config.getFee() != null) {
                // Fee percentage
                scriptTag += "<div id='percent" + index + "' class='hidden'>" + item.config.getFee().FeePercent + "</div>";

                // Minimum fee
                scriptTag += "<div id='minimum" + index + "' class='hidden'>" + item.config.getFee().FeeMinimum + "</div>";
                // Minimum fee value
                scriptTag += "<div id='minVal" + index + "' class='hidden'>" + (item.config.getFee().Fee1 == null ? "" : item.config.getFee().Fee1) + "</div>";

                // Medium fee
                scriptTag += "<div id='medium" + index + "' class='hidden'>" + item.config.getFee().FeeMedium + "</div>";
                // Medium fee value
                scriptTag += "<div id='medVal" + index + "' class='hidden'>" + (item.config.getFee().Fee2 == null ? "" : item.config.getFee().Fee2) + "</div>";
            }
        }
        return scriptTag;
    }

    @JavascriptInterface
    public int getCurrentStateId() {
        return mParent.st.getStatus();
    }

}
