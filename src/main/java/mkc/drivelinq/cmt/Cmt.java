/*
 * Creates transaction records and runs card authorizations against the CMT host through an OAuth
 * client. The constructor and initCmt both settle the config and build that client from
 * buildBaseUrl. This must happen before authorizeTransaction, because every request is made with
 * that client. InitTransaction copies a TransReqInfo into a new Transaction with the card number
 * masked. authorizeTransaction builds the request for the sub-type, logs masked copies, sends it,
 * passes the transaction to the response's UpdatePOSResp and keeps the last answered response in
 * AuthorizedResponse.
 */
package mkc.drivelinq.cmt;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mkc.drivelinq.netutils.OAuthClient;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;
import mkc.drivelinq.web;

public class Cmt {

	// Config
    public CmtConfig config = new CmtConfig();
	
	// Context
    private web mParent = null;
    
    // OAuth Client
    private OAuthClient oAuth = null;

    // Authorized Response
    public CmtAuthorizationResponse AuthorizedResponse = null;

    
    
    
    
    // Constructor
    public Cmt(web context, CmtConfig initConfig) {
        
        // Set the context
        this.mParent = context;
        
        // Config Object
        if (initConfig != null) { this.config = initConfig; }

        // OAuth Client Instance
        setOAuthClient( new OAuthClient(buildBaseUrl(), config.mCmtConsumerKey, config.mCmtConsumerSecretKey,mParent) );
    }
    
    // build host url
    protected String buildHostUrl() {
        // Picks the sandbox or production base and appends the version, giving "<base>/<version>/"
        // without a scheme.
        return (config.mCmtIsSandbox ? config.mCmtSandboxBaseUrl : config.mCmtBaseUrl)
            + "/" + config.mCmtVersion + "/";
    }
    
    // build base url; the "CmtURL" setting (scheme://host[:port][/path]) stands for scheme and host
    public String buildBaseUrl() {
        // The setting lives in the app's private preferences named after the package; the empty
        // default falls back to the config values.
        String url = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE).getString("CmtURL", "");
        if (url.length() > 0)
            return url.replaceAll("/+$", "") + "/" + config.mCmtVersion + "/";
        return config.mCmtUrlScheme + "://" + buildHostUrl();
    }
    
    // date now in UTC
    protected static String dateNow() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        df.setTimeZone(tz);
        // Gives a minutes-only UTC stamp with a literal Z; Locale.US keeps the digits ASCII.
        return df.format(new Date());
    }

    public void initCmt(CmtConfig initConfig) {
        // Rebuilding the client makes a new config's keys and base URL take effect; a null config
        // keeps the current one but still rereads the URL setting.
        if (initConfig != null) { this.config = initConfig; }
        // OAuth Client Instance
        setOAuthClient(new OAuthClient(buildBaseUrl(),config.mCmtConsumerKey,config.mCmtConsumerSecretKey,mParent));
    }
    
    // Allow setting of oauth client
    public void setOAuthClient(OAuthClient client) {
        this.oAuth = client;
    }
    
    
    
    // Create an init Transaction
    public Transaction InitTransaction(TransReqInfo r) {
    	Transaction t = null;

    	if (r != null) {
			t = new Transaction();

			t.NoTrip = r.bNoTrip;
			// Only the stored state marks the record as store-and-forward.
			if (r.iState == TransReqInfo.TRANS_STATE_STORED) t.bStoredForward = true;

			// Process Card Number
			StringBuilder sb = new StringBuilder();
			// All but the last four characters become '*', so "123456789" is kept as "*****6789";
			// a number of four characters or fewer is copied as is.
			for (int i = 0; i < r.CardNumber.length(); i++) {
				if (r.CardNumber.length() > 4) {
					if (i < r.CardNumber.length()-4) {
		    			sb.append('*');
					}
					else {
		    			sb.append(r.CardNumber.charAt(i));
					}
				}
				else {
	    			sb.append(r.CardNumber.charAt(i));
				}
    		}
			
			t.Terminal			= r.Terminal;
			t.User = r.User;
			t.DriverId 			= r.DriverId;
			t.Source = Transaction.SOURCE_EXTERNAL;
			t.TransType = Transaction.TRANS_TYPE_SALE;
			t.TransSubType = Transaction.TRANS_SUB_TYPE_CREDIT;
			t.CardType			= r.CardType();
			t.CardNumber	= sb.toString();
			// The real expiry is not carried into the record; a fixed placeholder is stored
			// instead.
			t.ExpiryDate = "XX/XX";
			
			t.Fare			= r.Fare;
			t.Extras		= r.Extras;
			t.Tax			= r.Tax;
			t.Tolls			= r.Tolls;
			t.Surcharge		= r.Surcharge;
			t.Fee			= r.Fee;

			t.Tip			= r.Tip;

			t.Discount		= r.Discount;
			// Total is SubTotal() plus the tip, not a sum of the fields copied above.
			t.Total			= r.SubTotal() + r.Tip;

			t.TripId = r.JobId;
			t.InternalTripId = r.JobIdInternal;
			t.ShiftUUid = r.ShiftUUid;
			t.ReferenceId = r.ReferenceId;

			t.Provider = r.Provider;
    	}
    	
    	return t;
    }

    /**
     * An empty string gives 0; any other text goes to Integer.parseInt, which throws on
     * non-numeric input.
     */
    int parseInt(String s) {
       int val = 0;

       if (!s.isEmpty()) {
           val = Integer.parseInt(s);
       }
       return val;
    }


	///////////////////////////////////////////////////
	// Authorize Transaction
	///////////////////////////////////////////////////
    public CmtAuthorizationResponse authorizeTransaction(Transaction t, TransReqInfo r) {
    	
    	// Response
    	CmtAuthorizationResponse response = null;
    	
    	try {
    		// Request
    		CmtAuthorizationRequest req = new CmtAuthorizationRequest(oAuth,mParent);
    		
    		// Build the request for the transaction sub-type
           	switch (r.iTransSubType) {
	           	// All three sale sub-types send the same purchase request; a sub-type outside the
	           	// listed cases changes neither t nor the request.
	           	case TransReqInfo.TRANS_SUB_TYPE_PURCHASE:
	           	case TransReqInfo.TRANS_SUB_TYPE_PRE_AUTH:
	           	case TransReqInfo.TRANS_SUB_TYPE_PRE_AUTH_COMPLETE:
                    t.TransType = Transaction.TRANS_TYPE_SALE;
	                req.CmtPurchaseReq(r);
	                break;
	            case TransReqInfo.TRANS_SUB_TYPE_VOID:
                    t.TransType = Transaction.TRANS_TYPE_VOID;
                    req.CmtVoidReq(r);
	                break;
	            case TransReqInfo.TRANS_SUB_TYPE_TIMEOUT_REVERSAL:
                    // A timeout reversal is recorded as a void.
                    t.TransType = Transaction.TRANS_TYPE_VOID;
                    req.CmtTimeoutReversalReq(r);
	                break;
           	}
            Log.d("DriveLinQ CMT", "Request: " + req.toString());
            mParent.passenger.TransRec.log("CMT", "Request: " + req.toString());
            // The reporter gets the XML form of the masked body before the call is made.
            mParent.pReporter.PaymentStartReqData(req.toXMLString());
    		// Call the request
    		response = req.sendRequest(false);
            // The client's own "400 FAILED" with no body: the host was not reached, which is no
            // answer at all and goes to store and forward.
            if (response.jsonStatusCode.length() == 0 && "FAILED".equals(response.httpReasonPhrase))
                throw new java.io.IOException("no answer from the host");

            Log.d("DriveLinQ CMT", "Response: " + response.toString());
    		mParent.passenger.TransRec.log ( "CMT", "Response: " + response.toString() );
            response.UpdatePOSResp(t);

            // The host's message wins when present; otherwise the HTTP status is used, for example
            // "500 - Internal Server Error".
            if (!response.jsonResponseMessage.equals("")) {
                response.finalResponseMessage = response.jsonResponseMessage;
            } else {
                response.finalResponseMessage  = response.httpStatusCode + " - " + response.httpReasonPhrase;
            }
            // This is set only after an answer, so a failed call leaves the previous response in
            // place.
            AuthorizedResponse = response;
    	}
    	catch(Exception e) {
            Log.d("DriveLinQ CMT", "authorizeTransaction: exception:" + e.getMessage());
    		mParent.passenger.TransRec.log ( "CMT", "Authorization Exception: " + e.getMessage() );
    		// The IOException thrown above for an unreached host also lands here, so callers see
    		// null both for errors and for missing answers.
    		response = null;
    	}
    	
    	return response;
    }
}
