/*
 * Sends JSON requests through OkHttp and returns the outcome as a ResponseInfo holding the status
 * code, message and body. Each request carries an Authorization header: either an OAuth 1.0
 * HMAC-SHA1 signature built from the consumer key and secret, or a Bearer value of key:secret.
 * getSignature signs only the five oauth_ parameters, which URLEncodedUtils joins and encode
 * percent-encodes; those parameters can also be appended to the URL. Requests go to ProxyBaseUrl
 * after the first constructor and to APIBaseUrl otherwise, while the signed URL is always built on
 * APIBaseUrl.
 */
package mkc.drivelinq.netutils;

import android.net.Uri;
import android.util.Log;

import com.mk.utils.Base64_2;
import com.mk.utils.Common;
import com.mk.utils.ResponseInfo;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mkc.drivelinq.web;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthClient {

   private String HMAC_SHA1 = "HmacSHA1";
   private String HMAC_SHA256 = "HmacSHA256";
   private String ENC = "UTF-8";
   /**
    * Empty unless a constructor sets it; with an empty secret the signing key is just "&".
    */
   public String ConsumerKey = "";
   public String ConsumerSecret = "";
   public String ProxyBaseUrl = "";
   public String APIBaseUrl = "";
   private boolean mUseProxy = false;
   /**
    * When true, the oauth_ parameters are also sent in the URL query, in addition to the header.
    */
   public boolean OAuthInQueryString = false;
   web mParent = null;
   OkHttpClient httpClient = new OkHttpClient();
   /**
    * Holds the last response; each request overwrites it.
    */
   Response response = null;
   /**
    * Used by URLEncodedUtils to join pairs as name=value&name=value.
    */
   private static final String PARAMETER_SEPARATOR = "&";
   private static final String NAME_VALUE_SEPARATOR = "=";

   /**
    * The only constructor that sends requests to ProxyBaseUrl.
    */
   public OAuthClient(String apiBaseUrl, String consumerKey, String consumerSecret, String proxyBaseUrl, web parent) {
      this.APIBaseUrl = apiBaseUrl;
      this.ConsumerKey = consumerKey;
      this.ConsumerSecret = consumerSecret;
      this.ProxyBaseUrl = proxyBaseUrl;
      this.mUseProxy = true;
      this.mParent = parent;
   }

   public OAuthClient(String apiBaseUrl, String consumerKey, String consumerSecret, web parent) {
      this.APIBaseUrl = apiBaseUrl;
      this.ConsumerKey = consumerKey;
      this.ConsumerSecret = consumerSecret;
      this.mParent = parent;
   }

   /**
    * Key and secret stay empty, so OAuth headers are signed with the key "&" and a bearer header
    * becomes "Bearer :".
    */
   public OAuthClient(String apiBaseUrl, web parent) {
      this.APIBaseUrl = apiBaseUrl;
      this.mParent = parent;
   }


   /**
    * Returns the Base64 HMAC-SHA1 of METHOD&enc(APIBaseUrl+APIUrl)&enc(params), keyed with
    * ConsumerSecret followed by "&" because no token secret is used. It returns null if any step
    * throws. The list is encoded in the order given, so it must already be sorted by name; both
    * sendRequest methods add the five oauth_ entries in that order. The body and query string are
    * not signed.
    */
   private String getSignature(String httpMethod, String APIUrl, List<NameValue> paramsList) {
      try {
         // normalizing parameters to conform with OAuth signature
         String params = URLEncoder.encode(URLEncodedUtils(paramsList, ENC), ENC);
         Log.d("sendRequest", "encodedParams:" + params);

         String baseHttpmatchURL = URLEncoder.encode(APIBaseUrl + APIUrl, ENC);
         Log.d("sendRequest", "encodedUrl:" + baseHttpmatchURL);

         // Upper-casing with Locale.US turns "get" into "GET" whatever the device locale is.
         String baseString = httpMethod.toUpperCase(Locale.US) + "&" + baseHttpmatchURL + "&" + params;
         Log.d("sendRequest", "base:" + baseString);
         byte[] signatureBytes;
         byte[] keyBytes = (ConsumerSecret + "&").getBytes(ENC);
         SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1);

         Mac mac = Mac.getInstance(HMAC_SHA1);
         mac.init(signingKey);
         signatureBytes = mac.doFinal(baseString.getBytes(ENC));
         return Base64_2.encodeBytes(signatureBytes);
      } catch (InvalidKeyException e) {
         e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Starts from a 400 "FAILED" result with an empty body and overwrites it only when a response
    * arrives. The JSON body is serialized with an indent of 3, and no caller query string is added
    * in this overload.
    */
   public ResponseInfo sendRequest(String httpMethod, String APIUrl, JSONObject params, boolean Bearer_OAuth) {
      String queryString = "";
      String postParams = "";
      if (params != null) {
         try {
            postParams = params.toString(3);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
      ResponseInfo ri = new ResponseInfo();
      ri.state = 400;
      ri.desc = "FAILED";
      ri.body = "";

      try {
         List<NameValue> nvpValues = new ArrayList<NameValue>();
         List<NameValue> headerValues = new ArrayList<NameValue>();
         String nonce = getNonce(30);
         String timestamp = System.currentTimeMillis() / 1000 + "";

         String signature = "";
         String paramStr = "";

         if (Bearer_OAuth == false) {
            Log.d("sendRequest", " with headers " + httpMethod + " ");
            nvpValues.add(Common.getNvp("oauth_consumer_key", ConsumerKey));
            nvpValues.add(Common.getNvp("oauth_nonce", nonce));
            nvpValues.add(Common.getNvp("oauth_signature_method", "HMAC-SHA1"));
            nvpValues.add(Common.getNvp("oauth_timestamp", timestamp));
            nvpValues.add(Common.getNvp("oauth_version", "1.0"));

            // The header lists the same values as the signed list but in a different order; that
            // is harmless because each value is sent with its name.
            headerValues.add(Common.getNvp("oauth_nonce", nonce));
            headerValues.add(Common.getNvp("oauth_timestamp", timestamp));
            headerValues.add(Common.getNvp("oauth_version", "1.0"));
            headerValues.add(Common.getNvp("oauth_signature_method", "HMAC-SHA1"));
            headerValues.add(Common.getNvp("oauth_consumer_key", ConsumerKey));
            signature = getSignature(httpMethod, APIUrl, nvpValues);
            headerValues.add(new NameValue("oauth_signature", signature));

            // Builds, for example, OAuth oauth_nonce="123", oauth_timestamp="456", ...,
            // oauth_signature="..." with a comma and space between pairs and no trailing comma.
            paramStr = "OAuth ";
            for (int i = 0; i < headerValues.size(); i++) {
               NameValue nvp = headerValues.get(i);
               // Uri.encode percent-encodes characters such as the Base64 "+", "/" and "=" in the
               // signature.
               paramStr = paramStr + nvp.getName() + "=\"" + Uri.encode(nvp.getValue());
               paramStr += (i < headerValues.size() - 1) ? "\", " : "\"";
            }
         } else { // bearer token
            // No signature is computed here and nvpValues stays empty.
            paramStr = "Bearer " + ConsumerKey + ":" + ConsumerSecret;
         }



         // When OAuthInQueryString is true, the oauth_ pairs follow a "?"; in bearer mode the list
         // is empty, so only the "?" is appended.
         String url = (mUseProxy ? ProxyBaseUrl : APIBaseUrl) + APIUrl + (OAuthInQueryString ? "?" + URLEncodedUtils(nvpValues, ENC) : queryString);
         Log.d("sendRequest", httpMethod + " " + url);
         MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
         // The body is built for every method but attached only to non-GET requests.
         RequestBody body = com.squareup.okhttp.RequestBody.create(JSON, postParams);

         Request request;

         if (httpMethod.equalsIgnoreCase("GET")) {
            request = new Request.Builder()
                    .addHeader("Authorization", paramStr)
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-type", "application/json; charset=UTF-8")
                    .url(url)
                    .get()
                    .build();
         } else {
            request = new Request.Builder()
                    .addHeader("Authorization", paramStr)
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-type", "application/json; charset=UTF-8")
                    .url(url)
                    .post(body)
                    .build();
         }

         // execute blocks the calling thread until the response arrives; a new client is created
         // for each call.
         response = new OkHttpClient().newCall(request).execute();

         // Non-2xx responses are returned rather than thrown. Both branches fill the same fields,
         // and only the log text differs.
         if (!response.isSuccessful()) {
            ri.state = response.code();
            ri.desc = response.message();
            ri.body = response.body().string();
            Log.d("sendRequest", "HTTP POST Error Response:[" + ri.state + " " + ri.desc + "] " + ri.body);
         } else {
            ri.state = response.code();
            ri.desc = response.message();
            ri.body = response.body().string();
            Log.d("sendRequest", "HTTP POST Response:[" + ri.state + " " + ri.desc + "] " + ri.body);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return ri;
   }

   /**
    * Converts the checked encoding exception into an unchecked one so callers need not handle it.
    */
   private static String encode(String content, String charset) {
      try {
         return URLEncoder.encode(content, charset);
      } catch (UnsupportedEncodingException problem) {
         throw new IllegalArgumentException(problem);
      }
   }

   /**
    * Joins pairs in list order as form-encoded name=value text. A null value gives an empty value,
    * and spaces become "+", for example [(a,"x y"),(b,null)] becomes a=x+y&b=.
    */
   private String URLEncodedUtils(List<NameValue> parameters, String charset) {
      final StringBuilder result = new StringBuilder();
      for (final NameValue parameter : parameters) {
         final String encodedName = encode(parameter.getName(), charset);
         final String value = parameter.getValue();
         final String encodedValue = value != null ? encode(value, charset) : "";
         if (result.length() > 0) {
            result.append(PARAMETER_SEPARATOR);
         }
         result.append(encodedName);
         result.append(NAME_VALUE_SEPARATOR);
         result.append(encodedValue);
      }
      return result.toString();
   }

   /**
    * Passes a null JSON object, so the request body is empty.
    */
   public ResponseInfo sendRequest(String request, String api, List<NameValue> params, String queryString, boolean oauth) {
      return sendRequest(request, api, params, queryString, null, oauth);
   }

   /**
    * Unlike the JSON-only overload, this one appends the caller's queryString to the URL, sets its
    * headers with header instead of addHeader, and sends no Content-type header.
    */
   public ResponseInfo sendRequest(String httpMethod, String APIUrl, List<NameValue> paramsList, String queryString, JSONObject params, boolean Bearer_OAuth) {
      String postParams = "";
      if (params != null) {
         try {
            postParams = params.toString(3);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
      ResponseInfo ri = new ResponseInfo();
      ri.state = 400;
      ri.desc = "FAILED";
      ri.body = "";

      try {
         List<NameValue> nvpValues = new ArrayList<NameValue>();
         List<NameValue> headerValues = new ArrayList<NameValue>();
         String nonce = getNonce(30);
         String timestamp = System.currentTimeMillis() / 1000 + "";
         String signature = "";
         String paramStr = "";

         if (Bearer_OAuth == false) {
            nvpValues.add(Common.getNvp("oauth_consumer_key", ConsumerKey));
            nvpValues.add(Common.getNvp("oauth_nonce", nonce));
            nvpValues.add(Common.getNvp("oauth_signature_method", "HMAC-SHA1"));
            nvpValues.add(Common.getNvp("oauth_timestamp", timestamp));
            nvpValues.add(Common.getNvp("oauth_version", "1.0"));

            headerValues.add(Common.getNvp("oauth_nonce", nonce));
            headerValues.add(Common.getNvp("oauth_timestamp", timestamp));
            headerValues.add(Common.getNvp("oauth_version", "1.0"));
            headerValues.add(Common.getNvp("oauth_signature_method", "HMAC-SHA1"));
            headerValues.add(Common.getNvp("oauth_consumer_key", ConsumerKey));
            signature = getSignature(httpMethod, APIUrl, nvpValues);
            headerValues.add(new NameValue("oauth_signature", signature));
            paramStr = "OAuth ";
            for (int i = 0; i < headerValues.size(); i++) {
               NameValue nvp = headerValues.get(i);
               paramStr = paramStr + nvp.getName() + "=\"" + Uri.encode(nvp.getValue());
               paramStr += (i < headerValues.size() - 1) ? "\", " : "\"";
            }
         } else {
            paramStr = "Bearer " + ConsumerKey + ":" + ConsumerSecret;
         }
         // With queryString "?id=5" and OAuthInQueryString set, the URL ends
         // ?id=5&oauth_consumer_key=...; without a "?" in queryString, the pairs start with "?".
         String url = (mUseProxy ? ProxyBaseUrl : APIBaseUrl) + APIUrl + queryString +
                 (OAuthInQueryString ? ((queryString != null && queryString.contains("?")) ? "&" : "?") + URLEncodedUtils(nvpValues, ENC) : "");
         Log.d("sendRequest", httpMethod + " " + url);

         com.squareup.okhttp.MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
         com.squareup.okhttp.RequestBody body = com.squareup.okhttp.RequestBody.create(JSON, postParams);

         Request request;

         if (httpMethod.equalsIgnoreCase("GET")) {
            request = new Request.Builder().header("Authorization", paramStr).header("Accept", "application/json").url(url).get().build();
         } else {
            request = new Request.Builder().header("Authorization", paramStr).header("Accept", "application/json").url(url).post(body).build();
         }

         response = new OkHttpClient().newCall(request).execute();
         if (!response.isSuccessful()) {
            ri.state = response.code();
            ri.desc = response.message();
            ri.body = response.body().string();


            Log.d("sendRequest", "post Error Response:" + ri.body);
         } else {
            ri.state = response.code();
            ri.desc = response.message();
            ri.body = response.body().string();


            Log.d("sendRequest", "post: " + postParams + " Response:" + ri.body);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return ri;
   }

   /**
    * Returns the requested number of decimal digits, each drawn from SecureRandom; 30 gives a
    * 30-character string of 0 to 9.
    */
   String getNonce(int digits) {
      String myRandomString = "";
      SecureRandom random = new SecureRandom();
      for (int i = 0; i < digits; i++) {
         myRandomString += random.nextInt(10);
      }
      return myRandomString;
   }

   /**
    * Orders pairs by name using String.compareTo, so the comparison is case-sensitive and
    * uppercase letters sort before lowercase.
    */
   public class ByName implements Comparator<NameValue> {
      public int compare(NameValue ti, NameValue to) {
         return ti.getName().toString().compareTo(to.getName().toString());
      }
   }
}
