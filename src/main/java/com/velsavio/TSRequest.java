/*
 * Holds one HTTP call's method, URL, JSON body and name/value parameters, and sends it through the
 * OAuthClient given to the constructor.
 */
package com.velsavio;

import com.mk.utils.ResponseInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mkc.drivelinq.netutils.NameValue;
import mkc.drivelinq.netutils.OAuthClient;

import org.json.JSONObject;

public class TSRequest {

    public String               method = "";
    public String               requestUrl = null;
    public JSONObject body = null;

    OAuthClient                 mOAuth = null;
    public final List<NameValue>	params  = new ArrayList<NameValue>();
    public final List<NameValue>	headers   = new ArrayList<NameValue>();

    public TSRequest(OAuthClient aOAuth)
    {
        mOAuth = aOAuth;
    }

    /**
     * This form sends the body field and no params. The bearer-token forms send params, and the
     * two-argument form sends its own body argument rather than the field.
     */
    public ResponseInfo processRequest(){
        return mOAuth.sendRequest(this.method, this.requestUrl, body, true);
    }

    public ResponseInfo processRequest(String bearerToken){
        return mOAuth.sendRequest(this.method, this.requestUrl, params, bearerToken, true);
    }

    public ResponseInfo processRequest(String bearerToken, JSONObject body){
        return mOAuth.sendRequest(this.method, this.requestUrl, params, bearerToken, body, true);
    }

    /**
     * Builds a query string from params, encoding values as UTF-8 but leaving names as they are.
     * The pairs (q, "a b") and (n, "1") give "?q=a+b&n=1", and no params give an empty string.
     */
    public String QueryString() throws Exception
    {
        String queryString = "";
        if ( params.size() > 0 )
        {
            for ( int i = 0 ; i < params.size() ; i++ ) {
                queryString += ( ( i == 0 ) ? "?" : "&" )
                        + ( params.get( i ).getName() + "=" + URLEncoder.encode( params.get( i ).getValue(), "UTF-8" ) );
            }
        }
        return queryString;
    }

}
