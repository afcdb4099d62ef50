/*
 * Turns a ResponseInfo from an authorization call into fields: the body is parsed as JSON, the
 * HTTP status and reason are kept, and the JSON is also rendered as XML. success stays true only
 * when the JSON responseCode is exactly the string "1". UpdatePOSResp then writes this outcome
 * onto a Transaction, taking approval fields from the JSON on success or building a declined
 * reason otherwise.
 */
package mkc.drivelinq.cmt;

import android.text.format.Time;
import android.util.Log;

import com.mk.utils.Common;
import com.mk.utils.ResponseInfo;

import java.text.DateFormat;
import java.util.Date;

import mkc.drivelinq.transactions.Transaction;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class CmtAuthorizationResponse
{
    public JSONObject jsonBody;
    /**
     * Starts true and is cleared at the end of the constructor unless responseCode equals "1".
     */
    public boolean success = true;

    public String httpStatusCode = "";
    public String jsonStatusCode = "";
    public String httpReasonPhrase = "";
    public String jsonResponseMessage = ""; //description

    public String responseInXML = "";
    public String finalResponseMessage = "";

    public CmtAuthorizationResponse(ResponseInfo response)
    {
        try
        {
            // A null response is replaced by a built-in failure body and HTTP status 400, so later
            // lookups see a responseCode other than "1".
            if (response != null)
            {
                Log.d("CmtAuthResponse", "response:"+response.body);
                jsonBody = Common.stringInJson(response.body);
                httpReasonPhrase = response.desc;
                httpStatusCode = ""+response.state;
                responseInXML = XML.toString(jsonBody);
            }
            else
            {
                jsonBody = Common.stringInJson("{ \"responseCode\": 700, \"responseMessage\": \"FAILED REQUEST\" }");
                httpReasonPhrase = "RESPONSE IS NULL";
                httpStatusCode = "400";
                responseInXML = XML.toString(jsonBody);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.d("CmtAuthResponse", "err:"+e.getMessage());
            e.printStackTrace();
        }

        // If jsonBody is still null or lacks a key, each lookup throws and is ignored, leaving the
        // empty default; an empty code then fails the success check below.
        try { jsonStatusCode = jsonBody.getString("responseCode"); } catch (Exception e) { }
        try { jsonResponseMessage = jsonBody.getString("responseMessage"); } catch (Exception e) { }
        if (jsonStatusCode.equals("1") == false) success = false;
    }

    /**
     * Returns false on every path; the outcome is written into t, and a null t changes nothing.
     */
    public boolean UpdatePOSResp(Transaction t)
    {
        if (t != null)
        {
            try
            {
                Time time  = new Time();
                time.setToNow();
                Date d = new Date();
                t.TimeStamp = time.toMillis(false);
                t.TransRecordId = String.valueOf(t.TimeStamp);
                t.TransDate = DateFormat.getDateInstance(DateFormat.SHORT).format(d);
                // Time.month counts from zero, hence the +1; the year keeps all its digits, so the
                // text is year-month-day with two-digit month and day.
                t.TransDate = String.format("%02d-%02d-%02d", time.year, time.month + 1, time.monthDay);
                t.TransTime = String.format("%02d:%02d", time.hour, time.minute);
                t.POSResp = Transaction.RESP_DECLINED;
                if (success)
                {
                    t.POSResp = Transaction.RESP_APPROVED;
                    // A missing key throws JSONException, and the catch below still records
                    // XMLResponse; fields assigned before that key stay set and POSResp stays
                    // approved.
                    t.AuthCode = jsonBody.getString("authorizationCode");
                    t.SeqNum = jsonBody.getString("transactionId");
                    String sAmt = jsonBody.getString("amount");
                    t.ApprovedAmount = Integer.valueOf(sAmt);
                    t.CardType = jsonBody.getString("cardType");
                }
                else
                {
                    // The HTTP pair, e.g. "400 - RESPONSE IS NULL", is the fallback; it is
                    // replaced by the JSON code and message only when both keys can be read.
                    t.DeclinedReason = httpStatusCode + " - " + httpReasonPhrase;
                    if (jsonBody != null)
                        t.DeclinedReason = jsonBody.getString("responseCode") + " - " + jsonBody.getString("responseMessage");
                    if(t.DeclinedReason.length() == 0) //just in case nothing got downloaded into this
                    {
                        t.DeclinedReason = jsonBody.getString("authorizationCode");
                    }
                }
                // The HTTP status is put in its own element ahead of the XML rendering of the
                // body.
                t.XMLResponse = "<httpStatus>" + this.httpStatusCode + "</httpStatus>" + this.responseInXML;
            }
            catch (JSONException e)
            {
                t.XMLResponse = "<httpStatus>" + this.httpStatusCode + "</httpStatus>" + this.responseInXML;
                e.printStackTrace();
            }
            catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    public String toString()
    {
        String retVal = "";
        try
        {
            retVal = "ReasonPhrase: "+httpReasonPhrase + "\n\tStatus Code: "+httpStatusCode + "\n\tXML: "+responseInXML;
        }
        catch (Exception ex){}
        return retVal;
    }
}
