/*
 * Wraps one OkHttpClient to call a REST service whose endpoint paths are the static strings below,
 * appended to a base URL the caller supplies. Every request carries a Basic Authorization header
 * built from the token field plus a colon, and parse fills token in when a response for a
 * get-access-token URL arrives. Most methods enqueue their call and report on an OkHttp worker
 * thread through the Process callbacks, while both postSignature overloads and postJSON block on
 * execute and report before returning. Outcomes go to onDone or onError, whose int is the HTTP
 * status, 0 for most transport or parsing failures, or 2 for a BUSY refusal. The fields mUrl and
 * mData are shared: post and get set them, and several response handlers read mData later.
 */
package com.mk.arcus;

import android.util.Log;

import com.google.gson.JsonObject;
import com.mk.utils.Base64_2;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one callback target at a time, and every request path concatenates baseUrl directly with a
 * relative path, so baseUrl must end with a slash for paths like dispatcher/fare to join
 * correctly.
 */
public class Arcus {
    /**
     * String.format fills this in checkVehicleAvailability in the order vehicle number, company
     * id, driver number, pin; e.g. 12, 3, 45 and 9 give vehicles/check-usage/12/3/45?pin=9.
     */
    public static String GET_CHECK_AVAIL= "vehicles/check-usage/%s/%s/%s?pin=%s";
    /**
     * parse tests response URLs with contains, so any URL holding this text has its
     * result.access_token stored as token; this test runs before the POST_DRV_PORTAL_ACCESS test.
     */
    public static String GET_TOKEN = "get-access-token";

    /**
     * getDriverPortalAccess posts to baseUrl plus this path, and it also passes this bare path as
     * the url to parse and onError, which lets parse's contains test copy
     * result.authentication_token into auth.
     */
    public static String POST_DRV_PORTAL_ACCESS = "driver/authentication-token";
    public static String GET_VEHICLE_INFO = "vehicles/%s/%s?part=general_info,license";
    public static String GET_DRIVER_INFO = "drivers/%s/%s?part=info";
    public static String GET_POST_RECEIPT = "driver-manager/send-payment-receipt";
    /**
     * The only slot takes the company id in checkStopsForAccount; its query parameters are
     * appended after formatting.
     */
    public static String GET_TRIP_CLOSEST_ADDR = "account/%s/trip/closest-addresses";
    public static String GET_PRICE_BETWEEN_POINTS = "fare/flat-rate/calculate-price";
    public static String GET_PRICE_FOR_DIST = "fare/calculatePriceByDistance";
    public static String GET_IN_PRICE_ZONE = "fare/flat-rate/check-location";
    /**
     * Both %d slots take longs, driver id first and then vehicle id: 7 and 9 give
     * driver-manager/vehicle-inspection/7/9/images.
     */
    public static String POST_VEHICLE_IMAGES = "driver-manager/vehicle-inspection/%d/%d/images";
    public static String POST_VEHICLES_ACTION = "vehicles/action";
    public static String POST_ADD_STOP = "add-stop";
    /**
     * The eleven-argument postSignature appends this after dispatcher/fare/<jobId>/.
     */
    public static String POST_VIA_SIGNATURE = "vias-signature";
    /**
     * The four-argument postSignature appends this the same way, for the multipart upload.
     */
    public static String POST_PAY_SIGNATURE = "payment-signature";
    /**
     * checkUnassignedJobs extends this prefix with /company/driver/unaccepted and a query string.
     */
    public static String GET_FARES = "dispatcher/fares";
    /**
     * checkNextHoursJobs, checkZoneBookings and checkPreAssignedJobs build on this prefix, each
     * adding /company/driver and its own last segment.
     */
    public static String GET_FUTURE_FARES = "dispatcher/future-fares";

    /**
     * Holds the last URL built by post or get, with spaces replaced by %20; the outer catch in
     * those methods reports errors under it.
     */
    protected String mUrl;
    /**
     * Holds the request data last set by post, get or getDriverPortalAccess. The check methods and
     * getDriverPortalAccess's success path read it only when a response arrives, so they see
     * whatever the most recent of those calls left there.
     */
    protected String mData;
    private final static MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    private  final static MediaType MEDIA_TYPE_JSON= MediaType.parse("application/json; charset=utf-8");
    private  final static MediaType MEDIA_TYPE_FORM= MediaType.parse("application/x-www-form-urlencoded");
    /**
     * While this is true, post and get refuse with a BUSY error; each response handler and each
     * completed blocking call resets it to false.
     */
    private boolean mInProgress=false;
    private String username = "YOUR_USERNAME";
    private String password = "YOUR_PASSWORD";
    /**
     * Sent as the Basic username, with an empty password, on every request. It starts empty and
     * parse replaces it with result.access_token from a get-access-token response; being public,
     * callers can also set it directly.
     */
    public String token="";
    /**
     * parse fills this from result.authentication_token on a driver/authentication-token response.
     */
    public String auth="";
    /**
     * One client serves every call, and setConnectTimeout changes it in place. The 20-second
     * connect timeout set by several methods therefore stays in force for every later request,
     * including those from post and get.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Receives every outcome. Each handler checks it for null at the moment it reports, so after
     * release or set, responses already in flight report to the current value.
     */
    private Process mCallbacks=null;

    /**
     * Callback contract for all requests. onDone gets the url, the request data and either the
     * response body or the status message, with that text's length. onError gets the url, a short
     * context string (often Unexpected Response plus the code, not the request data), the error
     * text and a code.
     */
    public interface Process {
        void onDone(String url, String data, String response, long length);
        void onError(String url, String data, String error, int httpCode);
    }

    /**
     * Accesses the service api.
     */
    public Arcus() {
        init();
    }
    /**
     * Accesses the service api.
     */
    public Arcus(Object callbacks) {
        // The cast throws ClassCastException when callbacks does not implement Process; null
        // passes the cast and leaves reporting off.
        init();
        mCallbacks=(Arcus.Process) callbacks;
    }
    /**
     * Drops the callbacks.
     */
    public void release(){
        // Requests already sent still complete and reset mInProgress, but they report nothing.
        mCallbacks=null;
    }



    /**
     * Reads the whole file into memory and returns it as Base64_2 text; postSignature and
     * postVehicleImages use it to embed images as JSON strings.
     */
    private String encodeFileToBase64Binary(String fileName) throws IOException {

        File file = new File(fileName);
        byte[] bytes = loadFile( file );
        byte[] encoded = Base64_2.encodeBytes(bytes).getBytes();

        return new String(encoded);
    }
    /**
     * Sizes the buffer from file.length() and reads until the buffer is full or read returns -1; a
     * zero-length file yields an empty array without any read.
     */
    private static byte[] loadFile(File file ) throws IOException{
        InputStream is = new FileInputStream(file);

        long length = file.length();
        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than requested, so offset advances by each partial count;
        // e.g. a 10-byte file read as 6 and then 4 ends with offset 10 and leaves the loop.
        while ( offset < bytes.length && ( numRead = is.read( bytes, offset, bytes.length-offset ))>=0 )
        {
            offset+=numRead;
        }

        // Ensure all bytes are read
        if ( offset < bytes.length )
        {
            // Reached when the stream ends before the buffer fills, for instance when the file
            // shrank after length() was taken.
            throw new IOException( "Could not completely read file " + file.getName() );
        }
        is.close();
        return bytes;
    }

    /**
     * Blocking call: execute runs on the calling thread, so Android callers must invoke it from a
     * background thread. It sends one stop as a JSON array to
     * dispatcher/fare/<jobId>/vias-signature with the image inlined as text. IOExceptions from
     * reading the file or from the network propagate to the caller instead of reaching onError.
     */
    public void postSignature(String baseUrl, String jobId, String fileName, String fileImageCapture, int via, Boolean addVia, int stopId, double lat, double lng, long timeStamp, int meterAmount) throws Exception {

        // Any negative via falls back to the multipart payment-signature upload, and fileName is
        // used only on that path.
        if( via < 0 ){
            postSignature(baseUrl, jobId, fileName, fileImageCapture);
            return;
        }

        // The property names are the server's JSON keys; type carries via and add_via carries
        // addVia.
        JsonObject obj = new JsonObject();
        obj.addProperty("id", stopId);
        obj.addProperty("type", via);
        obj.addProperty("lat", lat);
        obj.addProperty("lng", lng);
        obj.addProperty("add_via", addVia);
        obj.addProperty("meter_amount", meterAmount);

        // The pattern has no zone or offset, so the text is the device's default-zone local time,
        // down to milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // timeStamp is taken as epoch milliseconds; the Date is created at 0 and then moved to it.
        Date resultdate = new Date(0);
        resultdate.setTime(timeStamp);

        obj.addProperty("timestamp", sdf.format(resultdate));
        obj.addProperty("signature", encodeFileToBase64Binary(fileImageCapture));
        JSONArray array = new JSONArray();
        array.put(obj);
        // Wrapping the single object in brackets produces a one-element array such as [{...}], and
        // that string is what gets sent.
        String data = "[" + obj.toString() + "]";

        Log.d("Arcus", "Job Via Signature Post:Job:" + jobId + " " + data);
        final RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, data );

        // Basic credentials are token as username and an empty password, so the header is Basic
        // followed by the Base64_2 form of token plus a colon.
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization", "Basic " + auth2)
                .url(baseUrl + "dispatcher/fare" + "/" + jobId + "/" + POST_VIA_SIGNATURE)
                .post(body)
                .build();
        // This changes the shared client, so the 20-second connect timeout also applies to all
        // later calls.
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        Response response = client.newCall(request).execute();
        mInProgress = false;
        // The body is read before the status check so that the error path can include it in the
        // error text.
        String respBody = response.body().string();

        if (!response.isSuccessful()){
            if (mCallbacks!=null) {
                Log.d("Arcus", "Job Via Signature Post Error Response:" + respBody);
                // On failure, the second argument carries the status code text and the third
                // carries the status message and server body.
                mCallbacks.onError(baseUrl + "dispatcher/fare" + "/" + jobId + "/" + POST_VIA_SIGNATURE, "Unexpected Response: " + response.code(),
                        "ERROR '" + response.message() + "' " + respBody, response.code());
            }
        } else {
            if (mCallbacks != null) {
                Log.d("Arcus", "Job Via Signature Post: " + body.toString() + " Response:" + response.message());
                // On success only the HTTP status message is passed, not the body, and the length
                // is that message's length.
                mCallbacks.onDone(baseUrl + "dispatcher/fare" + "/" + jobId + "/" + POST_VIA_SIGNATURE, "", response.message(), response.message().length());
            }
        }
        System.out.println(respBody);
    }

    /**
     * Blocking multipart upload of the image file at fileImageCapture as a single form part named
     * signature. fileName is the filename the server sees, and the target is
     * dispatcher/fare/<jobId>/payment-signature.
     */
    public void postSignature(String baseUrl, String jobId, String fileName, String fileImageCapture) throws Exception {
        // RequestBody.create with a File reads the file when the request is written, not here, so
        // file problems surface during execute.
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"signature\"; filename=\"" + fileName + "\" "),
                        RequestBody.create(MEDIA_TYPE_JPEG, new File(fileImageCapture)))
                .build();

        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization", "Basic " + auth2)
                .url(baseUrl + "dispatcher/fare" + "/" + jobId + "/" + POST_PAY_SIGNATURE)
                .post(body)
                .build();
        System.out.println(request.toString());

        // A network failure throws out of this method rather than calling onError.
        Response response = client.newCall(request).execute();
        mInProgress = false;
        String respBody = response.body().string();

        if (!response.isSuccessful()){
            if(mCallbacks != null) {
                mCallbacks.onError(baseUrl + "dispatcher/fare" + "/" + jobId + "/" + POST_PAY_SIGNATURE, "Unexpected Response: " + response.code(),
                        "ERROR '" + response.message() + "' " + respBody, response.code());
            }

        } else {
            if(mCallbacks != null) {
                // As in the longer overload, success reports the status message rather than the
                // body.
                mCallbacks.onDone(baseUrl + "dispatcher/fare" + "/" + jobId + "/" + POST_PAY_SIGNATURE, "", response.message(), response.message().length());
            }
        }
        System.out.println(respBody);
    }


    /**
     * Sends data as an application/x-www-form-urlencoded POST to baseUrl plus fn and returns at
     * once. On success the body goes to parse, so token or auth may be updated before onDone
     * fires. data is sent as given, so the caller must already have encoded it.
     */
    public void post(String baseUrl, String fn, String data) {

        // A busy instance reports BUSY with code 2, passing data as the second argument, and sends
        // nothing.
        if (mInProgress) {
            if(mCallbacks!=null){
                mCallbacks.onError(baseUrl, data, "BUSY", 2);
            }
            return;
        }

        String url = baseUrl + fn;
        // Only spaces are escaped; e.g. an fn of account/My Co becomes account/My%20Co.
        mUrl = url.replaceAll(" ", "%20");
        mData = data;
        final String reqUrl = mUrl;
        final String reqData = mData;
        try {
            Log.d("Arcus", mUrl + " " + mData);
            final RequestBody body = RequestBody.create(MEDIA_TYPE_FORM, mData );
            String authString = token + ":";
            String auth2 = Base64_2.encodeBytes( authString.getBytes());
            Request request = new Request.Builder()
                    .header("Authorization", "Basic " + auth2)
                    .url(mUrl)
                    .post(body)
                    .build();

            // The callback runs on an OkHttp worker thread. It reports under this request's url
            // and data (reqUrl, reqData); only its log lines read mData when the response
            // arrives.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Resetting the flag before any reporting lets a callback start the next post
                    // or get immediately without a BUSY refusal.
                    mInProgress = false;
                    if (mCallbacks!=null) {
                        Log.d("Arcus", "getDriverPortalAccess Post Error Response:" + e.getMessage());
                        // Transport failures such as a refused connection or a timeout report code
                        // 0.
                        mCallbacks.onError(reqUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    mInProgress = false;
                    if (!response.isSuccessful()) {

                        if (mCallbacks!=null) {
                            try {
                                int code = response.code();
                                String message = response.message();
                                // Reading the body can throw, which is why this sits in a try
                                // whose catch reports code 0.
                                String data = response.body().string();
                                mCallbacks.onError(reqUrl, "Unexpected Response: " + code, "ERROR '" + message + "' " + data, code);
                                Log.d("Arcus", "post Error Response:" + data);
                            } catch (Exception e) {
                                mCallbacks.onError(reqUrl, "ERROR", "ERROR :" + e.getMessage(), 0);
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (mCallbacks!=null) {
                            try {
                                int code = response.code();
                                String message = response.message();
                                String respData = response.body().string();
                                Log.d("Arcus", "post: " + mData + " Response:" + message);
                                // Success goes through parse, which extracts the result object and
                                // calls onDone or onError itself.
                                parse(reqUrl, reqData, respData);
                            } catch (Exception e) {
                                // Reached when reading the body fails. Exceptions inside parse,
                                // including those thrown by onDone, are caught there and never
                                // reach this catch.
                                mCallbacks.onError(reqUrl, "ERROR", "ERROR :" + e.getMessage(), 0);
                                e.printStackTrace();

                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Covers failures while building the request, for example a URL that Request.Builder
            // rejects, reported under mUrl with code 0.
            if (mCallbacks!=null) {
                Log.d("Arcus", "post Error Response:" + e.getMessage());
                mCallbacks.onError(mUrl, "Unexpected Response: " + e.getMessage(),
                        "ERROR '" + e.getMessage() + "'", 0);
            }
        }
    }

    /**
     * GET counterpart of post: data becomes the query string instead of a body, and success also
     * goes through parse.
     */
    public void get(final String baseUrl, final String fn, final String data) {
         if (mInProgress) {
             if(mCallbacks!=null){
                 mCallbacks.onError(baseUrl, data, "BUSY", 2);
             }
             return;
         }

         // data is joined with & when fn already has a query and with ? otherwise. fn
         // vehicles/1/2?part=info with data pin=9 gives vehicles/1/2?part=info&pin=9, while
         // drivers/5 gives drivers/5?pin=9; an empty data still appends the separator.
         String url = baseUrl + fn + (fn.contains("?")?"&":"?") + data;
         // Spaces anywhere, including in data, become %20; no other characters are escaped.
         mUrl = url.replaceAll(" ", "%20");
         mData = data;
         final String reqUrl = mUrl;
         final String reqData = mData;
         try {
             Log.d("Arcus", mUrl);
             String authString = token + ":";
             String auth2 = Base64_2.encodeBytes( authString.getBytes());
             Request request = new Request.Builder()
                     .header("Authorization", "Basic " + auth2)
                     .url(mUrl)
                     .get()
                     .build();

             // As in post, the handler reports under this request's url and data.
             client.newCall(request).enqueue(new Callback() {
                 @Override
                 public void onFailure(Request request, IOException e) {
                     // As in post, the flag is reset first so a callback can issue a new request.
                     mInProgress = false;
                     if (mCallbacks!=null) {
                         Log.d("Arcus", "getDriverPortalAccess Post Error Response:" + e.getMessage());
                         mCallbacks.onError(reqUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                     }
                 }

                 @Override
                 public void onResponse(Response response) throws IOException {
                     mInProgress = false;
                     if (!response.isSuccessful()) {

                         if (mCallbacks!=null) {
                             try {
                                 int code = response.code();
                                 String message = response.message();
                                 String data = response.body().string();
                                 Log.d("Arcus", "get Error Response:" + data);
                                 mCallbacks.onError(reqUrl, "Unexpected Response: " + code, "ERROR '" + message + "' " + data, code);
                             } catch (Exception e) {
                                 mCallbacks.onError(reqUrl, "ERROR", "ERROR :" + e.getMessage(), 0);
                                 e.printStackTrace();
                             }
                         }
                     } else {
                         if (mCallbacks!=null) {
                             try {
                                 int code = response.code();
                                 String message = response.message();
                                 String respData = response.body().string();
                                 Log.d("Arcus", "get: " + mData + " Response:" + message);
                                 // reqData, not the shared mData, is handed to parse and so to
                                 // onDone.
                                 parse(reqUrl, reqData, respData);
                             } catch (Exception e) {
                                 mCallbacks.onError(reqUrl, "ERROR", "ERROR :" + e.getMessage(), 0);
                                 e.printStackTrace();

                             }
                         }
                     }
                 }
             });

         } catch (Exception e) {
             if (mCallbacks!=null) {
                 Log.d("Arcus", "post Error Response:" + e.getMessage());
                 mCallbacks.onError(mUrl, "Unexpected Response: " + e.getMessage(),
                         "ERROR '" + e.getMessage() + "'", 0);
             }
         }
     }

    /**
     * Expects the body to be a JSON object whose result member is itself an object. Anything else,
     * including a missing or non-object result, throws and goes to onError with code 0 and the
     * exception message. The url decides which credential, if any, is copied out, and onDone then
     * receives the whole raw body and its length.
     */
    public void parse(String url, String reqData, String data){
        Log.d("Arcus", "Parse: " + data);
        try {

            // get returns the member as Object, so the cast fails with ClassCastException when
            // result is an array or a primitive, and control lands in the catch.
            JSONObject json = (JSONObject) new JSONObject(data).get("result");
            // A url containing both constants only updates token, because the token test comes
            // first.
            if(url.contains(GET_TOKEN)){
                // getString throws when access_token is absent, so onDone is skipped and onError
                // fires instead.
                token = json.getString("access_token");

            }else if(url.contains(POST_DRV_PORTAL_ACCESS)){
               auth = json.getString("authentication_token");
                Log.v("Arcus", "authentication_token received");
            }
            // Reached for every other endpoint too, so a result object alone is enough for onDone.
            if(mCallbacks!=null){
                mCallbacks.onDone(url, reqData, data, data.length());
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown by the onDone implementation also lands here and becomes an
            // onError call for the same request.
            if(mCallbacks!=null){
                mCallbacks.onError(url, reqData, e.getMessage(), 0);
            }
        }
    }


    /**
     * Posts company id, driver number and pin as JSON to driver/authentication-token. Unlike post,
     * it ignores mInProgress and sends immediately; the outcome arrives on a worker thread.
     */
    public void getDriverPortalAccess(String baseUrl, final long company, long driver, String pin) throws Exception {
        JsonObject obj = new JsonObject();
        obj.addProperty("company_id", company);
        obj.addProperty("driver_number", driver);
        obj.addProperty("driver_pin", pin);
        // Stored in the shared mData so the success path can pass it to parse; a post or get
        // issued before the response arrives replaces it.
        mData = obj.toString();
        Log.d("Arcus", "getDriverPortalAccess: company " + company + " driver " + driver);
        final RequestBody body = RequestBody.create( MEDIA_TYPE_JSON, mData );
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization",  "Basic " + auth2 )
                .url(baseUrl + POST_DRV_PORTAL_ACCESS)
                .post(body)
                .build();

        // Changes the shared client's connect timeout for this and every later call.
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks!=null) {
                    Log.d("Arcus", "getDriverPortalAccess Post Error:" + e.getMessage());
                    // Errors here are reported under the bare path constant, not the full URL.
                    mCallbacks.onError(POST_DRV_PORTAL_ACCESS, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                // The body is read once up front, and both branches reuse data.
                String data = response.body().string();

                if (!response.isSuccessful()) {

                    if (mCallbacks != null) {
                        Log.d("Arcus", "getDriverPortalAccess Post Error Response:" + data);

                        try {

                            JSONObject json = new JSONObject(data);
                            // Error bodies are expected as JSON with an error array. getJSONArray
                            // throws when the key is missing or is not an array, which falls to
                            // the catch.
                            JSONArray perror = json.getJSONArray("error");

                            // With a non-empty array, the first element's text becomes the error
                            // message and the second argument reads Response: plus the code. An
                            // empty array falls back to the generic form with the raw body.
                            if (perror != null && perror.length() > 0) {
                                String message = perror.get(0).toString();
                                mCallbacks.onError(POST_DRV_PORTAL_ACCESS, "Response: " + response.code(), message, response.code());
                            } else {
                                mCallbacks.onError(POST_DRV_PORTAL_ACCESS, "Unexpected Response: " + response.code(),
                                        "ERROR '" + response.message() + "' " + data, response.code());
                            }
                        } catch (Exception e) {

                            // Non-JSON error bodies end up here in the same generic form, with the
                            // status message and raw body.
                            mCallbacks.onError(POST_DRV_PORTAL_ACCESS, "Unexpected Response: " + response.code(),
                                    "ERROR '" + response.message() + "' " + data, response.code());
                        }
                    }

                } else {
                    if (mCallbacks != null) {
                        Log.d("Arcus", "getDriverPortalAccess Response:" + data);

                        // Passing the bare path as url makes parse's contains test match
                        // POST_DRV_PORTAL_ACCESS and store the authentication token.
                        parse(POST_DRV_PORTAL_ACCESS, mData, data);
                    }
                }
            }
        });
    }

    /**
     * Queries vehicle usage for a vehicle, company, driver and pin. It ignores mInProgress and
     * hands the raw body to onDone without going through parse, so token and auth stay untouched.
     */
    public void checkVehicleAvailability( String baseUrl, String companyId, String vehicleNumber, String driverNumber, String pin ){
        // The arguments are reordered for the template: vehicleNumber fills the first slot, then
        // companyId, driverNumber and pin.
        String sUrl = baseUrl + String.format( GET_CHECK_AVAIL, vehicleNumber, companyId, driverNumber, pin);

        Log.d("Arcus", "checkVehicleAvailability: " + sUrl);
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization",  "Basic " + auth2 )
                .url(sUrl)
                .get()
                .build();

        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks!=null) {
                    Log.d("Arcus", "checkVehicleAvailability Error:" + e.getMessage());
                    // Transport failures report the unformatted template here, while HTTP errors
                    // use the full sUrl.
                    mCallbacks.onError(GET_CHECK_AVAIL, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                String data = response.body().string();

                if (!response.isSuccessful()) {

                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkVehicleAvailability Error Response:" + data);

                        try {

                            JSONObject json = new JSONObject(data);
                            JSONArray perror = json.getJSONArray("error");

                            if (perror != null && perror.length() > 0) {
                                String message = perror.get(0).toString();
                                mCallbacks.onError(sUrl, "Response: " + response.code(), message, response.code());
                            } else {
                                mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                        "ERROR '" + response.message() + "' " + data, response.code());
                            }
                        } catch (Exception e) {

                            // Unlike the other check methods, an unparseable error body here
                            // reports code 500 with the exception message instead of the real
                            // status and body.
                            mCallbacks.onError(sUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 500);
                        }
                    }

                } else {
                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkVehicleAvailability Response:" + data);
                        // This method does not set mData, so the value passed is whatever the last
                        // post, get or getDriverPortalAccess stored.
                        mCallbacks.onDone(sUrl,mData, data, data.length());
                    }
                }
            }
        });
    }

    /**
     * Fetches a page of upcoming fares with time_delta, page, limit and a position. E.g. company
     * 3, driver 45, time 2, page 1 and limit 20 give
     * dispatcher/future-fares/3/45/next-hours?time_delta=2&page=1&limit=20&lat=...&lng=...
     */
    public void checkNextHoursJobs( String baseUrl, String companyId, String driverId, int time, int page, int limit, double lat, double lng){
        // Doubles are appended in Java's default string form, so 51.5 and -0.1 appear as
        // lat=51.5&lng=-0.1, while a value as small as 0.0001 would appear as 1.0E-4.
        String sUrl = baseUrl + GET_FUTURE_FARES + "/" + companyId + "/"+driverId+"/next-hours?time_delta="+time+"&page="+page+"&limit="+limit +"&lat="+lat +"&lng="+lng;

        Log.d("Arcus", "checkNextHoursJobs: " + sUrl);
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization",  "Basic " + auth2 )
                .url(sUrl)
                .get()
                .build();

        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks!=null) {
                    Log.d("Arcus", "checkNextHoursJobs Error:" + e.getMessage());
                    // Unlike checkVehicleAvailability, transport failures here report the full
                    // sUrl.
                    mCallbacks.onError(sUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                String data = response.body().string();

                if (!response.isSuccessful()) {

                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkNextHoursJobs Error Response:" + data);

                        try {

                            JSONObject json = new JSONObject(data);
                            // Error handling follows getDriverPortalAccess: the first entry of the
                            // error array if present, otherwise the status message and raw body.
                            JSONArray perror = json.getJSONArray("error");

                            if (perror != null && perror.length() > 0) {
                                String message = perror.get(0).toString();
                                mCallbacks.onError(sUrl, "Response: " + response.code(), message, response.code());
                            } else {
                                mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                        "ERROR '" + response.message() + "' " + data, response.code());
                            }
                        } catch (Exception e) {

                            mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                    "ERROR '" + response.message() + "' " + data, response.code());
                        }
                    }

                } else {
                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkNextHoursJobs Response:" + data);
                        // The raw body goes straight to onDone, and parse is not used.
                        mCallbacks.onDone(sUrl, mData, data, data.length());
                    }
                }
            }
        });
    }

    /**
     * Follows the checkNextHoursJobs pattern against
     * dispatcher/fares/<company>/<driver>/unaccepted with the same query parameters.
     */
    public void checkUnassignedJobs( String baseUrl, String companyId, String driverId, int time, int page, int limit, double lat, double lng){
        String sUrl = baseUrl + GET_FARES + "/" + companyId + "/"+driverId+"/unaccepted?time_delta="+time+"&page="+page+"&limit="+limit+"&lat="+lat+"&lng="+lng;
        Log.d("Arcus", "checkUnassignedJobs: " + sUrl);
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization",  "Basic " + auth2 )
                .url(sUrl)
                .get()
                .build();

        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks!=null) {
                    Log.d("Arcus", "checkUnassignedJobs Error:" + e.getMessage());
                    mCallbacks.onError(sUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                String data = response.body().string();

                if (!response.isSuccessful()) {

                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkUnassignedJobs Error Response:" + data);

                        try {

                            JSONObject json = new JSONObject(data);
                            JSONArray perror = json.getJSONArray("error");

                            if (perror != null && perror.length() > 0) {
                                String message = perror.get(0).toString();
                                mCallbacks.onError(sUrl, "Response: " + response.code(), message, response.code());
                            } else {
                                mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                        "ERROR '" + response.message() + "' " + data, response.code());
                            }
                        } catch (Exception e) {

                            // Error bodies that are not JSON or lack an error array keep their
                            // real status code here.
                            mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                    "ERROR '" + response.message() + "' " + data, response.code());
                        }
                    }

                } else {
                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkUnassignedJobs Response:" + data);
                        mCallbacks.onDone(sUrl, mData, data, data.length());
                    }
                }
            }
        });
    }

    /**
     * Zone bookings take only page and limit, with no time_delta or coordinates.
     */
    public void checkZoneBookings( String baseUrl, String companyId, String driverId,  int page, int limit){
        // E.g. company 3, driver 45, page 0 and limit 10 give
        // dispatcher/future-fares/3/45/zone-bookings?page=0&limit=10.
        String sUrl = baseUrl + GET_FUTURE_FARES + "/" + companyId + "/"+driverId+"/zone-bookings?page="+page+"&limit="+limit;

        Log.d("Arcus", "checkZoneBookings: " + sUrl);
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization",  "Basic " + auth2 )
                .url(sUrl)
                .get()
                .build();

        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks!=null) {
                    Log.d("Arcus", "checkZoneBookings Error:" + e.getMessage());
                    mCallbacks.onError(sUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                String data = response.body().string();

                if (!response.isSuccessful()) {

                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkZoneBookings Error Response:" + data);

                        try {

                            JSONObject json = new JSONObject(data);
                            JSONArray perror = json.getJSONArray("error");

                            if (perror != null && perror.length() > 0) {
                                String message = perror.get(0).toString();
                                mCallbacks.onError(sUrl, "Response: " + response.code(), message, response.code());
                            } else {
                                mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                        "ERROR '" + response.message() + "' " + data, response.code());
                            }
                        } catch (Exception e) {

                            mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                    "ERROR '" + response.message() + "' " + data, response.code());
                        }
                    }

                } else {
                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkZoneBookings Response:" + data);
                        mCallbacks.onDone(sUrl, mData, data, data.length());
                    }
                }
            }
        });
    }


    /**
     * Requests the preassigned list with time_delta, page and limit but no coordinates, reporting
     * like the other check methods.
     */
    public void checkPreAssignedJobs( String baseUrl, String companyId, String driverId, int time,  int page, int limit){
        String sUrl = baseUrl + GET_FUTURE_FARES + "/" + companyId + "/"+driverId+"/preassigned?time_delta="+time+"&page="+page+"&limit="+limit;

        Log.d("Arcus", "checkPreAssignedJobs: " + sUrl);
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization",  "Basic " + auth2 )
                .url(sUrl)
                .get()
                .build();

        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks!=null) {
                    Log.d("Arcus", "checkPreAssignedJobs Error:" + e.getMessage());
                    mCallbacks.onError(sUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                String data = response.body().string();

                if (!response.isSuccessful()) {

                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkPreAssignedJobs Error Response:" + data);

                        try {

                            JSONObject json = new JSONObject(data);
                            JSONArray perror = json.getJSONArray("error");

                            if (perror != null && perror.length() > 0) {
                                String message = perror.get(0).toString();
                                mCallbacks.onError(sUrl, "Response: " + response.code(), message, response.code());
                            } else {
                                mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                        "ERROR '" + response.message() + "' " + data, response.code());
                            }
                        } catch (Exception e) {

                            mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                    "ERROR '" + response.message() + "' " + data, response.code());
                        }
                    }

                } else {
                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkPreAssignedJobs Response:" + data);
                        mCallbacks.onDone(sUrl, mData, data, data.length());
                    }
                }
            }
        });
    }

    /**
     * Searches addresses near a point for one account. The radius is fixed at 1000 in the query,
     * and the caller cannot change it.
     */
    public void checkStopsForAccount( String baseUrl, String companyId, double lat, double lng){
        // E.g. company 3 at 51.5, -0.1 gives
        // account/3/trip/closest-addresses?location_lat=51.5&location_lng=-0.1&radius=1000.
        String sUrl = baseUrl + String.format( GET_TRIP_CLOSEST_ADDR, companyId) + "?location_lat=" + lat + "&location_lng=" + lng + "&radius=1000";

        Log.d("Arcus", "checkStopsForAccount: " + sUrl);
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                .header("Authorization",  "Basic " + auth2 )
                .url(sUrl)
                .get()
                .build();

        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks!=null) {
                    Log.d("Arcus", "checkStopsForAccount Error:" + e.getMessage());
                    mCallbacks.onError(sUrl, "Unexpected Response", "ERROR '" + e.getMessage(), 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                String data = response.body().string();

                if (!response.isSuccessful()) {

                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkStopsForAccount Error Response:" + data);

                        try {

                            JSONObject json = new JSONObject(data);
                            JSONArray perror = json.getJSONArray("error");

                            if (perror != null && perror.length() > 0) {
                                String message = perror.get(0).toString();
                                mCallbacks.onError(sUrl, "Response: " + response.code(), message, response.code());
                            } else {
                                mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                        "ERROR '" + response.message() + "' " + data, response.code());
                            }
                        } catch (Exception e) {

                            mCallbacks.onError(sUrl, "Unexpected Response: " + response.code(),
                                    "ERROR '" + response.message() + "' " + data, response.code());
                        }
                    }

                } else {
                    if (mCallbacks != null) {
                        Log.d("Arcus", "checkStopsForAccount Response:" + data);
                        mCallbacks.onDone(sUrl, mData, data, data.length());
                    }
                }
            }
        });
    }

    public void getToken() {
    }

    /**
     * Replaces the callback target with the same cast rules as the constructor, and responses
     * already in flight report to the new target.
     */
    public void set(Object callbacks){
        mCallbacks=(Arcus.Process) callbacks;
    }

    public void reset(){
    }

    private void init() {

    }

    /**
     * Blocking JSON POST to a complete url, with no base joined on. Success reports the status
     * message with the sent data, HTTP errors report the server body, and network failures throw
     * to the caller.
     */
    public void postJSON(String url, JsonObject objApp) throws Exception {
        String data = objApp.toString();
        Log.d("Arcus", url + " " + data);
        final RequestBody body = RequestBody.create( MEDIA_TYPE_JSON, data );
        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
            final Request request = new Request.Builder()
                    .header("Authorization", "Basic " + auth2)
                    .url(url)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            mInProgress = false;

            if (!response.isSuccessful()){
                if (mCallbacks != null) {
                    // The error body is read only when a callback is set.
                    String errorBody = response.body().string();
                    Log.d("Arcus", "postJSON Error Response:" + errorBody);
                    mCallbacks.onError(url, "Unexpected Response: " + response.code(),
                            "ERROR '" + response.message() + "' " + errorBody, response.code());
                }

            } else{

                if (mCallbacks != null) {
                    Log.d("Arcus", "postJSON: " + data + " Response:" + response.message());
                    mCallbacks.onDone(url, data, response.message(), response.message().length());
                }
            }
            // Closes the response body on every path, so the connection is released even when the
            // body was never read.
            response.body().close();
    }


    /**
     * Uploads one inspection image. The file is read and encoded on the calling thread before the
     * request is enqueued, so file errors throw here while network outcomes arrive through the
     * callbacks.
     */
    public void postVehicleImages(String baseUrl, String imei, String fileImageCapture, long driverId, long vehicleId) throws Exception {

        String url = baseUrl + String.format(Arcus.POST_VEHICLE_IMAGES, driverId, vehicleId);

        JsonObject objApp = new JsonObject();

        objApp.addProperty("extension", "jpg" );
        String encodedFile = encodeFileToBase64Binary(fileImageCapture);
        objApp.addProperty("source", encodedFile );

        JSONArray array = new JSONArray();
        array.put(objApp);
        // The body is assembled by concatenation: {"images":[{"extension":"jpg","source":<encoded
        // text>}]}.
        String data = "{\"images\":[" + objApp.toString() + "]}";

        Log.d("Arcus", "Images Vehicle:" + vehicleId + " by Driver:" + driverId + " " + data);
        final RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, data);

        String authString = token + ":";
        String auth2 = Base64_2.encodeBytes( authString.getBytes());
        Request request = new Request.Builder()
                    .header("Authorization", "Basic " + auth2)
                    .url(url)
                    .post(body)
                    .build();

        // No timeout is set here; the shared client keeps whatever connect timeout earlier calls
        // left.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mInProgress = false;
                if (mCallbacks != null) {
                    Log.d("Arcus", "Images Post Error : " + e.getMessage());
                    // getLocalizedMessage goes into the second argument and getMessage into the
                    // third.
                    mCallbacks.onError(url, "Unexpected Response: " + e.getLocalizedMessage(),
                            "ERROR '" + e.getMessage() + "'", 0);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                mInProgress = false;

                String data = response.body().string();

                if (!response.isSuccessful()){

                    if (mCallbacks != null) {
                        Log.d("Arcus", "Images Post Error Response:" + data);
                        mCallbacks.onError(url, "Unexpected Response: " + response.code(),
                                "ERROR '" + response.message() + "' " + data, response.code());
                    }

                } else{

                    if (mCallbacks != null) {
                        Log.d("Arcus", "Images Post: " + url + " Response:" + response.message());
                        // Success reports the status message with empty data, not the response
                        // body.
                        mCallbacks.onDone(url, "", response.message(), response.message().length());
                    }
                }
            }
        });
    }
}
