/*
 * Mutable settings for the payment service connection: credentials, hosts, URL scheme, API version
 * and flags, read by TripService when it builds its base URL and OAuthClient.
 */
package com.velsavio;

public class TSConfig {
    // cmt support

    public String  mCmtFleetToken = "";

    public String  mCmtMerchantToken = "";
    public String  mCmtConsumerKey = "";
    public String  mCmtConsumerSecretKey = "";
    public String  mCmtSandboxBaseUrl = "payment-sandbox.cmtapi.com";
    public String  mCmtUrlScheme = "https";
    public String  mCmtBaseUrl = "payment.cmtapi.com";
    public String  mCmtVersion = "v2";

    /**
     * When true, TripService.buildHostUrl picks the sandbox host instead of the live one.
     */
    public boolean mCmtIsSandbox = true;
    public boolean mCmtOAuthIsSentInQueryString = false;

    public boolean bCmtFleetPaymentAPI = false;
}
