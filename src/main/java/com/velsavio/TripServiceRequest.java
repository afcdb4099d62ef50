/*
 * Builds the JSON requests for authorize, reverse and timeout-reversal calls by filling the
 * method, requestUrl and body fields inherited from TSRequest, taking values from a TransReqInfo
 * and the parent app's payment config. A caller first runs one of the Cmt*Req builders, which
 * return false when given null or when a JSON put fails. It then calls sendRequest(), which hands
 * processRequest()'s result to TripServiceResponse for parsing. toString() and toXMLString() give
 * a loggable copy of the body in which track data, account number and expiry are masked by three
 * string-scanning helpers.
 */
package com.velsavio;

import android.text.format.Time;

import mkc.drivelinq.netutils.OAuthClient;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.web;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class TripServiceRequest extends TSRequest {
	private web mParent = null;

    public TripServiceRequest(final OAuthClient oauth,
                              final web parentApp) {
        super(oauth);
        mParent = parentApp;
    }

    /**
     * Chooses between two request shapes. With bCmtFleetPaymentAPI set, it builds a fleet/device
     * authorize call carrying AmountToApprove() and the fare breakdown. Otherwise it builds a
     * merchant authorize call with SubTotal() plus Tip, sending the terminal as deviceName and the
     * driver as employeeId.
     */
    public boolean CmtPurchaseReq(TransReqInfo req_info){
		if (req_info==null)
			return false;

		method = "POST";
		// body is replaced before the try, so a failed put leaves a partly filled body alongside
		// the false result.
		body = new JSONObject();
		try {
			if(mParent.pay.cmt.config.bCmtFleetPaymentAPI) {
				requestUrl = "fleet/"+mParent.pay.cmt.config.mCmtFleetToken+"/device/"+req_info.Terminal + "/authorize";

				body.put("transactionType", "S");
				body.put("amount", req_info.AmountToApprove());

				// Manual, tap and swipe map to "2", "1" and "0"; any other reader method leaves
				// cardReaderMethod out of the body.
				if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_MANUAL){
					body.put("cardReaderMethod", "2");
				}else if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_TAP){
					body.put("cardReaderMethod", "1");
				}else if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_SWIPE){
					body.put("cardReaderMethod", "0");
				}

				// With the 65536L setting enabled, shiftUuid carries ShiftUUid; otherwise it
				// repeats ReferenceId.
				if(mParent.set.isEnabled3(65536L)){
					body.put("shiftUuid", req_info.ShiftUUid);
				}else{
					body.put("shiftUuid", req_info.ReferenceId);
				}

				body.put("customerReferenceNumber", req_info.ReferenceId);
				// Keyed entries send account number, expiry, ZIP and CVV; read cards send only the
				// track 2 data.
				if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_MANUAL) {
					body.put("accountNumber", req_info.CardNumber);
					body.put("expiryDate", req_info.Expiry);
					body.put("zipCode", req_info.ZipCode);
					body.put("cvv2", req_info.CVV);
				}else{
					body.put("track2Data", req_info.Track2Data());
				}

				// timestamp formatted in UTC
				Time T = new Time();
				T.set(req_info.iTimeStamp);
				T.switchTimezone("UTC");
				// After switchTimezone("UTC") the pattern yields date, T, time and offset, shaped
				// like YYYY-MM-DDTHH:MM:SS+0000.
				String fddt = T.format("%FT%T%z");
				body.put("transactionDate", fddt);

				// An empty JobId falls back to JobIdInternal.
				body.put("tripId", ((req_info.JobId.length()>0)?req_info.JobId:req_info.JobIdInternal) );
				// Concatenating with "" sends the driver ID as a JSON string rather than a number.
				body.put("driverId", ""+req_info.DriverId);
				body.put("fare", req_info.Fare);
				body.put("extras", req_info.Extras);
				body.put("surcharge", req_info.Surcharge);
				body.put("tolls", req_info.Tolls);
				body.put("tip", req_info.Tip);
				body.put("tax", req_info.Tax);
				body.put("convenienceFee", req_info.Fee);
			}else{
				requestUrl = "merchants/"+mParent.pay.cmt.config.mCmtMerchantToken+"/authorize";

				body.put("transactionType", "S");
				body.put("amount", req_info.SubTotal() + req_info.Tip);

				if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_MANUAL){
					body.put("cardReaderMethod", "2");
				}else if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_TAP){
					body.put("cardReaderMethod", "1");
				}else if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_SWIPE){
					body.put("cardReaderMethod", "0");
				}

				body.put("customerReferenceNumber", req_info.ReferenceId);
				body.put("deviceName", ""+req_info.Terminal);
				body.put("employeeId", ""+req_info.DriverId);

				if(req_info.CardReaderMethod == TransReqInfo.CARD_READER_MANUAL) {
					body.put("accountNumber", req_info.CardNumber);
					body.put("expiryDate", req_info.Expiry);
					body.put("zipCode", req_info.ZipCode);
					body.put("cvv2", req_info.CVV);
				}else{
					body.put("track2Data", req_info.Track2Data());
				}
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Reverses an earlier transaction by TransactionId and always uses the fleet URL, whatever
	 * bCmtFleetPaymentAPI says.
	 */
	public boolean CmtVoidReq(TransReqInfo req_info){
		if (req_info==null)
			return false;

		method = "POST";
		body = new JSONObject();
		requestUrl = "fleet/"+mParent.pay.cmt.config.mCmtFleetToken+"/device/" + req_info.Terminal +"/reverse";

		try {
			body.put("transactionId", req_info.TransactionId);
			body.put("amount", req_info.SubTotal() + req_info.Tip);
			body.put("driverId", ""+req_info.DriverId);
			body.put("tripId", ((req_info.JobId.length()>0)?req_info.JobId:req_info.JobIdInternal) );

			if(mParent.set.isEnabled3(65536L)){
				body.put("shiftUuid", req_info.ShiftUUid);
			}else{
				body.put("shiftUuid", req_info.ReferenceId);
			}

		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike the void, this request identifies the transaction by customerReferenceNumber and
	 * timestamp rather than by a transaction ID.
	 */
	public boolean CmtTimeoutReversalReq(TransReqInfo req_info){
		if (req_info==null)
			return false;

		method = "POST";
		body = new JSONObject();
		requestUrl = "fleet/"+mParent.pay.cmt.config.mCmtFleetToken+"/device/"+req_info.Terminal + "/timeoutReversal";
		try {
			body.put("customerReferenceNumber", req_info.ReferenceId);
			body.put("transactionType", "S");

			// timestamp formatted in UTC
			Time T = new Time();
			T.set(req_info.iTimeStamp);
			T.switchTimezone("UTC");
			String fddt = T.format("%FT%T%z");
			body.put("transactionDate", fddt);

			body.put("amount", req_info.SubTotal() + req_info.Tip);
			body.put("driverId", ""+req_info.DriverId);
			body.put("tripId", ((req_info.JobId.length()>0)?req_info.JobId:req_info.JobIdInternal) );

			if(mParent.set.isEnabled3(65536L)){
				body.put("shiftUuid", req_info.ShiftUUid);
			}else{
				body.put("shiftUuid", req_info.ReferenceId);
			}

		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * A null result still yields a response object, which its constructor marks as failed.
	 */
	public TripServiceResponse sendRequest(){
		return new TripServiceResponse(processRequest());
	}

	@Override
	public String toString(){
		String xml_string = "";
		String xml = this.body.toString();
		try {
			xml = maskTrackData(xml);
			xml = maskAccountNum(xml);
			xml = maskExpiry(xml);

			xml_string = "RequestURL: " + this.mOAuth.APIBaseUrl + requestUrl + "\n\t" + "XML: " + xml;

		}catch(Exception ignored){}
		finally{
			return xml_string;
		}
	}

	/**
	 * Masks the text first, then reparses it and converts it to XML with org.json's XML.toString;
	 * any failure returns an empty string.
	 */
	public String toXMLString(){
		String xmlResp = "";
		String xml = this.body.toString();
		try {

			xml = maskTrackData(xml);
			xml = maskAccountNum(xml);
			xml = maskExpiry(xml);

			JSONObject json = new JSONObject(xml);
			xmlResp = XML.toString(json);

		}catch(Exception ignored){}
		finally{
			return xmlResp;
		}
	}

	/**
	 * Leaves the first character and the four characters before '=' visible, so a value
	 * A123456789=9912 becomes A*****6789*****. len covers every character after the first, up to
	 * the closing quote. sepIndex is the position of '=' counted from that second character.
	 */
	private String maskTrackData(String xml) {
		String lookFor = "\"track2Data\":\"";
		int startIdx = xml.indexOf(lookFor);

		if(startIdx != -1) {
			final int dataStart = startIdx + lookFor.length();
			// The value's end is found at the "," sequence that opens the next key.
			final int dataEnd = xml.indexOf("\",\"", dataStart);

			final int len = (dataEnd - dataStart) - 1;
			final int sepIndex = (xml.indexOf("=", dataStart) - dataStart) - 1;

			// the first character of the track data is left unmasked
			int stIdx = dataStart + 1;
			for ( int eIdx = 0; eIdx < len; ++eIdx, ++stIdx )
			{
				if ( eIdx < sepIndex )
				{
					if ( eIdx < (sepIndex - 4) )
						xml = replaceCharAt( xml, stIdx, '*' );
				}
				else
				{
					xml = replaceCharAt( xml, stIdx, '*' );
				}
			}
		}

		return xml;
	}

	/**
	 * Keeps only the last four characters: 12345678 becomes ****5678.
	 */
	private String maskAccountNum(String xml) {
		String lookFor = "\"accountNumber\":\"";
		int startIdx = xml.indexOf(lookFor);

		if(startIdx != -1) {
			final int dataStart = startIdx + lookFor.length();
			final int dataEnd = xml.indexOf("\",\"", dataStart);

			final int len = dataEnd - dataStart;

			int stIdx = dataStart;
			for ( int eIdx = 0; eIdx < len; ++eIdx, ++stIdx )
			{
				if ( eIdx < (len - 4) )
					xml = replaceCharAt( xml, stIdx, '*' );
			}
		}

		return xml;
	}

	/**
	 * Masks every character of the expiry value.
	 */
	private String maskExpiry(String xml) {
		String lookFor = "\"expiryDate\":\"";
		int startIdx = xml.indexOf(lookFor);

		if(startIdx != -1) {
			final int dataStart = startIdx + lookFor.length();
			final int dataEnd = xml.indexOf("\",\"", dataStart);

			final int len = dataEnd - dataStart;

			int stIdx = dataStart;
			for ( int eIdx = 0; eIdx < len; ++eIdx, ++stIdx )
			{
				xml = replaceCharAt( xml, stIdx, '*' );
			}
		}

		return xml;
	}

	/**
	 * Strings are immutable, so each masked character builds a new string from the two halves
	 * around pos.
	 */
	private String replaceCharAt(String s, int pos, char c) {
		return s.substring(0, pos) + c + s.substring(pos+1);
	}

}
