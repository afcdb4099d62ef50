/*
 * Describes one HTTP call (method, URL, JSON body, query parameters and headers) and hands the
 * sending to the OAuthClient given at construction, signed or unsigned.
 */
package mkc.drivelinq.cmt;

import com.mk.utils.ResponseInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mkc.drivelinq.netutils.NameValue;
import mkc.drivelinq.netutils.OAuthClient;

import org.json.JSONObject;

public class CmtRequest
{
    public String method = "";
    public String requestUrl = null;
    public JSONObject body = null;

    OAuthClient mOAuth = null;

    public CmtRequest(OAuthClient auth)
    {
        mOAuth = auth;
    }

    public final List<NameValue> params = new ArrayList<NameValue>();
    public final List<NameValue> headers = new ArrayList<NameValue>();

    protected ResponseInfo processRequest(boolean signed)
    {
        return mOAuth.sendRequest(method, requestUrl, body, signed);
    }

    /**
     * Unlike the other overload, this one passes the params list and a string body rather than the
     * body field.
     */
    protected ResponseInfo processRequest(String body, boolean signed)
    {
        return mOAuth.sendRequest(method, requestUrl, params, body, signed);
    }

    /**
     * Builds "?name=value&..." with values URL-encoded as UTF-8 and names used as they are; e.g.
     * a=1 and b="x y" give "?a=1&b=x+y", and an empty list gives "".
     */
    protected String QueryString() throws Exception
    {
        String retVal = "";

        if (params.size() > 0)
            for (int i = 0; i < params.size(); i++)
                retVal += (i == 0 ? "?" : "&") + params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8");

        return retVal;
    }
}
