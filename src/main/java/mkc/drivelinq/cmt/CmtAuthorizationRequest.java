/*
 * Builds the JSON body, HTTP method and relative URL for three CMT host calls from a TransReqInfo:
 * a sale authorization, a reversal and a timeout reversal. One of the three builders must run
 * before sendRequest, toString or toXMLString, because those read the body and URL it sets. Config
 * and settings flags are read through the parent object. sendRequest hands off to the inherited
 * processRequest and wraps its result in a CmtAuthorizationResponse. The two string methods give
 * log copies in which track data, account number, expiry and CVV are starred inside the serialized
 * JSON text.
 */
package mkc.drivelinq.cmt;

import android.text.format.Time;

import com.mk.utils.ResponseInfo;

import mkc.drivelinq.netutils.OAuthClient;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.web;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class CmtAuthorizationRequest extends CmtRequest {
    /**
     * Gives the builders the shared CMT config and the settings flags.
     */
    private web mParent = null;
    // Constructor
    public CmtAuthorizationRequest(OAuthClient aOAuth,web aParent) {
        super(aOAuth);
        mParent = aParent;
    }
    
    
    ////////////////////////////////////////////////
    // Simple Purchase
    ////////////////////////////////////////////////
    public boolean CmtPurchaseReq(TransReqInfo r) {
    	
        // A null request leaves method, URL and body untouched and returns false.
        if (r == null) { return false; }

        this.method = "POST";
        // A new body for each build keeps fields of an earlier build out of this one.
        body = new JSONObject();

        try {
        	// The fleet API addresses the device under the fleet token and sends
        	// AmountToApprove(); the merchant API uses the merchant token and SubTotal() plus tip.
        	if (mParent.pay.cmt.config.bCmtFleetPaymentAPI) {
            	this.requestUrl = "fleet/"+mParent.pay.cmt.config.mCmtFleetToken+"/device/"+r.Terminal+"/authorize";
                
	    		body.put("transactionType", "S");
	            body.put("amount", r.AmountToApprove());  // amount

	         	// Manual entry is sent as "2", tap as "1" and swipe as "0"; any other reader
	         	// method leaves the key out.
	         	switch (r.CardReaderMethod) {
	           	case TransReqInfo.CARD_READER_MANUAL:
	           		body.put("cardReaderMethod", "2"); break;
	           	case TransReqInfo.CARD_READER_TAP:
		           	body.put("cardReaderMethod", "1"); break;
	           	case TransReqInfo.CARD_READER_SWIPE:
		        	body.put("cardReaderMethod", "0"); break;
	           	}

	         	// With this settings flag on, the shift UUID goes in shiftUuid; without it the
	         	// reference id fills that field.
	         	if (mParent.set.isEnabled3(65536L)) {
	         		body.put("shiftUuid", r.ShiftUUid);
	         	}
	         	else {
	         		body.put("shiftUuid", r.ReferenceId);  
	         	}

	         	body.put("customerReferenceNumber", r.ReferenceId); 
	         	
	         	// Manual entry sends the keyed card fields and every other method sends only track
	         	// 2, which decides which mask helpers find a value to star.
	         	if (r.CardReaderMethod == TransReqInfo.CARD_READER_MANUAL) {
	            	body.put("accountNumber", r.CardNumber);  // account number
	            	body.put("expiryDate", r.Expiry); //expiry date
	            	body.put("zipCode", r.ZipCode);   // zipcode            	
	                body.put("cvv2", r.CVV);          // cvv
	         	}
	         	else {
	         		body.put("track2Data", r.Track2Data());  
				}
		         		    
	            // Format in ISO time
	            Time time = new Time(); 
	            time.set(r.iTimeStamp); 
	            time.switchTimezone ( "UTC" );
	            
	            // %F and %T give the ISO date and time, and %z the zone offset of the time just
	            // switched to UTC.
	            body.put("transactionDate", time.format("%FT%T%z"));	
	            
	            // The internal job id stands in when the job id is empty.
	            body.put("tripId", r.JobId.length() > 0 ? r.JobId : r.JobIdInternal );   // jobid
	            // Concatenating with "" sends the driver id as a JSON string, not a number.
	            body.put("driverId", "" + r.DriverId); // driver id
	            body.put("fare", r.Fare);        // fare
	            body.put("extras", r.Extras);    // extras
	            body.put("surcharge", r.Surcharge);        
	            body.put("tolls", r.Tolls);
	            body.put("tip", r.Tip);         // tip
	            body.put("tax", r.Tax);         // tax
	            body.put("convenienceFee", r.Fee);      // convenience fee

        	} else {
            	this.requestUrl = "merchants/"+mParent.pay.cmt.config.mCmtMerchantToken+"/authorize";
        		
	    		body.put("transactionType", "S");
	            body.put("amount", r.SubTotal() + r.Tip);  // amount

	         	switch (r.CardReaderMethod) {
	           	case TransReqInfo.CARD_READER_MANUAL:
	           		body.put("cardReaderMethod", "2"); break;
	           	case TransReqInfo.CARD_READER_TAP:
		           	body.put("cardReaderMethod", "1"); break;
	           	case TransReqInfo.CARD_READER_SWIPE:
		        	body.put("cardReaderMethod", "0"); break;
	           	}
	         	
	         	body.put("customerReferenceNumber", r.ReferenceId); 
	         	// The merchant API names the terminal and driver deviceName and employeeId, both
	         	// sent as strings.
	         	body.put("deviceName", "" + r.Terminal); 
	         	body.put("employeeId", "" + r.DriverId); 
	         	
	         	if (r.CardReaderMethod == TransReqInfo.CARD_READER_MANUAL) {
	            	body.put("accountNumber", r.CardNumber);  // account number
	            	body.put("expiryDate", r.Expiry); //expiry date
	            	body.put("zipCode", r.ZipCode);   // zipcode            	
	                body.put("cvv2", r.CVV);          // cvv	                
	         	}
	         	else {
	         		body.put("track2Data", r.Track2Data());  
				}
        	}

         	// A JSONException returns false with the URL already set and the body only partly
         	// filled.
         	return true;
        }
        catch (JSONException e) {
        	
        }
        return false;
    }

    
	// ////////////////////////////////////////////////
	// // Void
	// // ////////////////////////////////////////////////
    public boolean CmtVoidReq(TransReqInfo r) {
        if (r == null) { return false; }

        this.method = "POST";
        body = new JSONObject();

        // Reversals use the fleet path whatever bCmtFleetPaymentAPI says.
        this.requestUrl = "fleet/"+mParent.pay.cmt.config.mCmtFleetToken+"/device/"+r.Terminal+"/reverse";

        try {
            // The host transaction id names the sale being reversed.
            body.put("transactionId", r.TransactionId); 
            body.put("amount", r.SubTotal() + r.Tip);
            body.put("driverId", "" + r.DriverId);      			    			 
            body.put("tripId", r.JobId.length() > 0 ? r.JobId : r.JobIdInternal );   // jobid
            if (mParent.set.isEnabled3(65536L)) {
             	body.put("shiftUuid", r.ShiftUUid);
            }
            else {
             	body.put("shiftUuid", r.ReferenceId);  
            }
     	           
            return true;
        }
        catch (JSONException e) {
        	
        }
        return false;
    }

	// ////////////////////////////////////////////////
	// // Timeout Reversal
	// ////////////////////////////////////////////////
    public boolean CmtTimeoutReversalReq(TransReqInfo r) {
        if (r == null) { return false; }

        this.method = "POST";
        body = new JSONObject();

        // A timeout reversal names the sale by reference number, type, date and amount rather than
        // by a transaction id.
        this.requestUrl = "fleet/"+mParent.pay.cmt.config.mCmtFleetToken+"/device/"+r.Terminal+"/timeoutReversal";

        try {
        	
        	body.put("customerReferenceNumber", r.ReferenceId);
     			 		 
     		body.put("transactionType", "S");

            // Format in ISO time
            Time time = new Time(); 
            time.set(r.iTimeStamp); 
            time.switchTimezone ( "UTC" );

          
            
            body.put("transactionDate", time.format("%FT%T%z"));	

            // The amount is SubTotal() plus tip, as in the merchant purchase and the void.
            body.put("amount", r.SubTotal() + r.Tip);   
              		
            body.put("driverId", "" + r.DriverId);      			    			 
            body.put("tripId", r.JobId.length() > 0 ? r.JobId : r.JobIdInternal );   // jobid
            
            if (mParent.set.isEnabled3(65536L)) {
             	body.put("shiftUuid", r.ShiftUUid);
            }
            else {
             	body.put("shiftUuid", r.ReferenceId);  
            }
     	           
            return true;
        }
        catch (JSONException e) {
        	
        }
        return false;
    }

    
    
    
    ////////////////////////////////////////////////
    // Send This Request
    ////////////////////////////////////////////////
    public CmtAuthorizationResponse sendRequest(boolean autoIncrement) {
        // process request
        ResponseInfo response = processRequest(autoIncrement);
        
        // return a formatted response
        return new CmtAuthorizationResponse(response);
    }
    
    @Override
    public String toString() {
        String sLog = body.toString();
        
        String xml = "";
        try {
            sLog = maskTrackData(sLog);
            sLog = maskAccountNum(sLog);
            sLog = maskExpiry(sLog);
            sLog = maskCvv(sLog);
            // Any exception while masking or building leaves an empty string as the result.
            xml = "RequestURL: " + mOAuth.APIBaseUrl + requestUrl
                    + "\n\t"
                    + "XML: " + sLog;
            
        }
        catch (Exception e) {
        	
        }

        return xml;
    }


    public String toXMLString() {
        String sLog = body.toString();

        String xml = "";
        try {
            sLog = maskTrackData(sLog);
            sLog = maskAccountNum(sLog);
            sLog = maskExpiry(sLog);
            sLog = maskCvv(sLog);
            // The masked JSON text is parsed again and converted to XML; a failure returns an
            // empty string.
            xml = XML.toString(new JSONObject(sLog));
        }
        catch (Exception e) {

        }

        return xml;
    }

    /**
     * The track value runs to the next "," or, when it is the last value, to its closing quote. Of
     * the characters before '=', all but the last four are starred, and '=' and everything after
     * it are starred too. For example, ";123456789=999?" becomes ";*****6789*****". Without an
     * '=', iNum is negative and every character after the first is starred.
     */
    private String maskTrackData(String sInput) {
        String sLog = sInput;

        String sTrack2 = "\"track2Data\":\"";
        int iStart = sLog.indexOf(sTrack2);
        if (iStart != -1) {
            iStart += sTrack2.length();
            int iEnd = sLog.indexOf("\",\"", iStart);
            // track data may be the last value in the object
            if (iEnd == -1) iEnd = sLog.indexOf("\"", iStart);
            int iCount = iEnd - iStart - 1;
            int iNum = sLog.indexOf("=", iStart) - iStart - 1; // find =  char
            // the first character (start sentinel) is left as is
            for (int i = 0; i < iCount; i++) {
                if (i < iNum) {
                    if (i < iNum - 4) {
                        sLog = replaceCharAt(sLog, iStart + i + 1, '*');
                    }
                }
                else {
                    sLog = replaceCharAt(sLog, iStart + i + 1, '*');
                }
            }
        }
        return sLog;
    }

    private String maskAccountNum(String sInput) {
        String sLog = sInput;

        String sAcctNum = "\"accountNumber\":\"";
        int iStart = sLog.indexOf(sAcctNum);
        if (iStart != -1) {
            iStart += sAcctNum.length();
            int iEnd = sLog.indexOf("\",\"", iStart);
            // The value ends at the next ",", and all but its last four characters are starred, so
            // "12345678" becomes "****5678" while four or fewer stay as they are.
            int iCount = iEnd - iStart;
            for (int i = 0; i < iCount; i++) {
                if (i < iCount - 4) {
                    sLog = replaceCharAt(sLog, iStart + i, '*');
                }
            }
        }
        return sLog;
    }

    private String maskExpiry(String sInput) {
        String sLog = sInput;

        String sExpDate = "\"expiryDate\":\"";
        int iStart = sLog.indexOf(sExpDate);
        if (iStart != -1) {
            iStart += sExpDate.length();
            int iEnd = sLog.indexOf("\",\"", iStart);
            // Every character of the expiry is starred.
            int iCount = iEnd - iStart;
            for (int i = 0; i < iCount; i++) {
                sLog = replaceCharAt(sLog, iStart + i, '*');
            }
        }
        return sLog;
    }

    private String maskCvv(String sInput) {
        String sLog = sInput;

        String sCvv = "\"cvv2\":\"";
        int iStart = sLog.indexOf(sCvv);
        if (iStart != -1) {
            iStart += sCvv.length();
            // The CVV ends at its closing quote, and all of it is starred.
            int iEnd = sLog.indexOf("\"", iStart);
            int iCount = iEnd - iStart;
            for (int i = 0; i < iCount; i++) {
                sLog = replaceCharAt(sLog, iStart + i, '*');
            }
        }
        return sLog;
    }

    private String replaceCharAt(String s, int pos, char c) {
        // Strings are immutable, so each replacement builds a new one; pos must lie inside s.
        return s.substring(0,pos) + c + s.substring(pos+1);
    }
}
