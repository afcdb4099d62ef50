/*
 * Turns payment request data into Transaction records and sends authorization requests to the
 * payment service through an OAuthClient. The constructor and initCmt take a TSConfig, replacing
 * the current one only when it is non-null, and build the client from its base URL, key and
 * secret. Later config changes therefore reach the client only through initCmt.
 * authorizeTransaction builds a TripServiceRequest with that client, logs and reports it, sends
 * it, copies the result into the Transaction and keeps the last success in AuthorizedResponse.
 */
package com.velsavio;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mkc.drivelinq.netutils.OAuthClient;
import mkc.drivelinq.transactions.TransReqInfo;
import mkc.drivelinq.transactions.Transaction;

public class TripService {

    public TSConfig             config = new TSConfig();
    private OAuthClient         oAuth = null;
    private mkc.drivelinq.web mParent = null;

    public TripServiceResponse  AuthorizedResponse = null;

    public TripService(mkc.drivelinq.web aParent, TSConfig tsConfig)
    {
        mParent = aParent;
        if (null != tsConfig)
            config = tsConfig;
        setOAuthClient(new OAuthClient(buildBaseUrl(), config.mCmtConsumerKey, config.mCmtConsumerSecretKey, aParent));
    }

    protected String buildHostUrl()
    {
        // Picks the sandbox or live host by mCmtIsSandbox and appends the version as a path
        // segment. With version "v2" the result is host + "/v2/", and buildBaseUrl then prefixes
        // the scheme and "://".
        return ( config.mCmtIsSandbox ? config.mCmtSandboxBaseUrl : config.mCmtBaseUrl ) +
                "/" + config.mCmtVersion + "/";
    }

    public String buildBaseUrl()
    {
        return config.mCmtUrlScheme + "://" + buildHostUrl();
    }

    protected static String dateNow()
    {
        // Formats the current UTC time to the minute, dropping seconds. A new formatter is made
        // per call, since SimpleDateFormat is not safe to share across threads.
        TimeZone gmt = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        sdf.setTimeZone(gmt);
        Date dt = new Date();
        return sdf.format(dt);
    }

    public void initCmt(TSConfig tsConfig)
    {
        if (null != tsConfig)
            config = tsConfig;
        setOAuthClient(new OAuthClient(buildBaseUrl(), config.mCmtConsumerKey, config.mCmtConsumerSecretKey, mParent));

    }

    public void setOAuthClient(OAuthClient aOAuth)
    {
        oAuth = aOAuth;
    }

    public Transaction InitTransaction(TransReqInfo req)
    {
        Transaction tr = null;

        // A null request gives a null Transaction.
        if (req != null)
        {
            tr = new Transaction();
            tr.NoTrip = req.bNoTrip;
            if (req.iState == TransReqInfo.TRANS_STATE_STORED)
            {
                tr.bStoredForward = true;
            }
            // mask all but the last four digits of the card number
            StringBuilder cardNum = new StringBuilder();
            for ( int i = 0; i < req.CardNumber.length(); i++ )
            {
                // Numbers longer than four characters keep only the last four: "123456789" becomes
                // "*****6789". Numbers of four or fewer characters are copied unchanged.
                if ( req.CardNumber.length() > 4 )
                {
                    if ( i < req.CardNumber.length() - 4 )
                        cardNum.append( '*' );
                    else
                        cardNum.append( req.CardNumber.charAt( i ) );
                }
                else
                {
                    cardNum.append( req.CardNumber.charAt( i ) );
                }
            }
            tr.Terminal = req.Terminal;
            tr.User = req.User;
            tr.DriverId = req.DriverId;
            tr.Source = Transaction.SOURCE_EXTERNAL;
            tr.TransType = Transaction.TRANS_TYPE_SALE;
            tr.TransSubType = Transaction.TRANS_SUB_TYPE_CREDIT;
            tr.CardType = req.CardType();
            tr.CardNumber = cardNum.toString();
            // The expiry date is never copied; a fixed placeholder is stored instead.
            tr.ExpiryDate = "XX/XX";
            tr.Fare = req.Fare;
            tr.Extras = req.Extras;
            tr.Tax = req.Tax;
            tr.Tolls = req.Tolls;
            tr.Surcharge = req.Surcharge;
            tr.Fee = req.Fee;
            tr.Tip = req.Tip;
            tr.Discount = req.Discount;
            tr.Total = req.SubTotal() + req.Tip;
            tr.TripId = req.JobId;
            tr.InternalTripId = req.JobIdInternal;
            tr.ShiftUUid = req.ShiftUUid;
            tr.ReferenceId = req.ReferenceId;
            tr.Provider = req.Provider;
        }

        return tr;
    }

    int parseInt( String value )
    {
        int i = 0;
        // Empty text gives 0. Other text goes to Integer.parseInt, which throws
        // NumberFormatException if it is not a number.
        if ( ! value.isEmpty() ) i = Integer.parseInt( value );
        return i;
    }

    public TripServiceResponse authorizeTransaction(Transaction t, TransReqInfo req)
    {
        TripServiceResponse response = null;
        try
        {

            TripServiceRequest request = new TripServiceRequest(oAuth, mParent);

            // Purchase and both pre-auth kinds are sent as sales, and void and timeout reversal as
            // voids. Any other sub type matches no case, so no request builder runs and t keeps
            // its type.
            switch ( req.iTransSubType )
            {
                case TransReqInfo.TRANS_SUB_TYPE_PURCHASE:
                case TransReqInfo.TRANS_SUB_TYPE_PRE_AUTH:
                case TransReqInfo.TRANS_SUB_TYPE_PRE_AUTH_COMPLETE:
                    t.TransType = Transaction.TRANS_TYPE_SALE;
                    request.CmtPurchaseReq(req);
                    break;
                case TransReqInfo.TRANS_SUB_TYPE_VOID:
                    t.TransType = Transaction.TRANS_TYPE_VOID;
                    request.CmtVoidReq(req);
                    break;
                case TransReqInfo.TRANS_SUB_TYPE_TIMEOUT_REVERSAL:
                    t.TransType = Transaction.TRANS_TYPE_VOID;
                    request.CmtTimeoutReversalReq(req);
                    break;
            }

            Log.d("DriveLinQ CMT", "Request: " + request.toString());
            mParent.passenger.TransRec.log("CMT", "Request: " + request.toString());
            mParent.pReporter.PaymentStartReqData( request.toXMLString() );
            response = request.sendRequest();
            Log.d("DriveLinQ CMT", "Response: " + response.toString());
            mParent.passenger.TransRec.log("CMT", "Response: " + response.toString());
            response.UpdatePOSResp( t );
            // The JSON message is used when it is non-empty. Otherwise the HTTP status and reason
            // are joined, for example "404 - Not Found".
            if ( ! response.jsonResponseMessage.equals( "" ) )
            {
                response.finalResponseMessage = response.jsonResponseMessage;
            }
            else
            {
                response.finalResponseMessage = response.httpStatusCode + " - " + response.httpReasonPhrase;
            }
            // This is set only on success; after an exception the previous value stays.
            AuthorizedResponse = response;
        }
        catch (Exception aException)
        {
            Log.d("DriveLinQ CMT", "authorizeTransaction: exception:" + aException.getMessage());
            mParent.passenger.TransRec.log("CMT", "Authorization Exception: " + aException.getMessage());
            // Any failure, even one after a response arrived, returns null to the caller.
            response = null;
        }
        return response;
    }
}
