/*
 * Parses a ResponseInfo from the payment service into status fields and, on request, copies the
 * result onto a Transaction. The constructor turns the reply body into a JSONObject and an XML
 * rendering, using a built-in failure body when the reply is null. It then reads responseCode and
 * responseMessage. UpdatePOSResp() relies on the success flag and jsonBody set there to stamp the
 * transaction approved or declined.
 */
package com.velsavio;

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

public class TripServiceResponse {

	/**
	 * Starts true, and the constructor clears it unless responseCode reads exactly "1".
	 */
	public boolean success = true;

	public String httpStatusCode = "";
	public String jsonStatusCode = "";
	public String httpReasonPhrase = "";
	public String jsonResponseMessage = "";
	public String responseInXML = "";
	public String finalResponseMessage = "";

	public JSONObject jsonBody;

	public TripServiceResponse(final ResponseInfo response)
	{
		try{
			Log.d("CmtAuthResponse", "response:"+(response != null ? response.body : null));
			if (response != null)
			{
				jsonBody = Common.stringInJson(response.body);

				httpReasonPhrase = response.desc;
				httpStatusCode = "" + response.state;

				responseInXML = XML.toString(jsonBody);
			}
			else
			{
				// A null reply gets code 700 and HTTP status 400, so success ends false.
				String json_err = "{ \"responseCode\": 700, \"responseMessage\": \"FAILED REQUEST\" }";
				jsonBody = Common.stringInJson(json_err);

				httpReasonPhrase = "RESPONSE IS NULL";
				httpStatusCode = "400";

				responseInXML = XML.toString(jsonBody);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(Exception e){
			Log.d("CmtAuthResponse", "err:" + e.getMessage());
			e.printStackTrace();
		}
		

		try{
			// If jsonBody was never set, getString throws, jsonStatusCode stays empty and the
			// reply counts as failed.
			jsonStatusCode = jsonBody.getString("responseCode");
		}
		catch(Exception ignored){}

		try{
			jsonResponseMessage = jsonBody.getString("responseMessage");
		}
		catch(Exception ignored){}

		/* update success status if needed */
		if(!jsonStatusCode.equals("1")){
			success = false;
		}
	}
	
	/**
	 * Returns false on every path; results reach the caller through the fields set on trans.
	 */
	public boolean UpdatePOSResp( Transaction trans ) 
	{
		if ( trans != null )
		{
			try
			{
				final Date NOW = new Date();
				Time t = new Time();
				t.setToNow();

				trans.TimeStamp = t.toMillis(false);
				trans.TransRecordId = String.valueOf(trans.TimeStamp);
				trans.TransDate = DateFormat.getDateInstance(DateFormat.SHORT).format(NOW);
				// Overwrites the locale date from the line above; Time months count from 0, so
				// January gives 01.
				trans.TransDate = String.format("%02d-%02d-%02d", t.year, (t.month+1), t.monthDay);
				trans.TransTime = String.format("%02d:%02d", t.hour, t.minute);

				// Declined is set first, so a missing cardType stops the copy before the status
				// turns approved.
				trans.POSResp = Transaction.RESP_DECLINED;

				if(success){
					trans.CardType = jsonBody.getString("cardType");
					trans.POSResp = Transaction.RESP_APPROVED;

					trans.AuthCode = jsonBody.getString("authorizationCode");
					trans.SeqNum = jsonBody.getString("transactionId");
					// The amount text is parsed as a whole number.
					trans.ApprovedAmount = Integer.valueOf(jsonBody.getString("amount"));
				}else{
					trans.DeclinedReason = httpStatusCode + " - " + httpReasonPhrase;

					//try and get the json info
					trans.DeclinedReason = jsonBody.getString("responseCode")  + " - " + jsonBody.getString("responseMessage");

					if(trans.DeclinedReason.length()==0) {
						trans.DeclinedReason = jsonBody.getString("authorizationCode");
					}
				}

				// The HTTP status is prefixed as its own element ahead of the body's XML.
				trans.XMLResponse = "<httpStatus>" + httpStatusCode + "</httpStatus>" + responseInXML;
			}
			catch(JSONException e){
				e.printStackTrace();
			}
			catch(IndexOutOfBoundsException e){
				e.printStackTrace();
			}

		}
		return false;
	}
	
	@Override
	public String toString() 
	{
		String rtrnString = "";
		
		try{
			rtrnString =  "ReasonPhrase: " + httpReasonPhrase + "\n\t" +
						  "Status Code: " + httpStatusCode + "\n\t" +
						  "XML: " + responseInXML;
						
		}catch(Exception ignored){}
		finally{
			return rtrnString;
		}
	}	
}
