/*
 * Holds settings for the CMT payment API: fleet and merchant tokens, consumer key and secret,
 * sandbox and production hosts, URL scheme and version, and boolean flags.
 */
package mkc.drivelinq.cmt;

public class CmtConfig {

    public String mCmtFleetToken = "";
    public String mCmtMerchantToken = "";
    public String mCmtConsumerKey = "";
    public String mCmtConsumerSecretKey = "";
    public String mCmtSandboxBaseUrl = "payment-sandbox.cmtapi.com";
    public String mCmtUrlScheme = "https";
    public String mCmtBaseUrl = "payment.cmtapi.com";
    public String mCmtVersion = "v2";
    public boolean mCmtIsSandbox = true;
    public boolean mCmtOAuthIsSentInQueryString = false;

    public boolean bCmtFleetPaymentAPI = false;
}
