/*
 * Sends device registration, status and sign-in requests to a backend over HTTP from background
 * threads, and writes the settings it gets back into the app's shared preferences. Each public
 * network method builds its request inside an AsyncTask run on the thread pool executor, uses the
 * one shared OkHttpClient, and reports back through methods of the hosting activity, which every
 * request path casts to web. Sign-in is a chain: verify posts to /auth/check, and for a known,
 * allowed code during init it stores driver details and calls login with the same body. login
 * keeps the returned token in mToken and mSN and calls getFleet, and processFleetInfo saves that
 * reply before asking the activity to show the vehicle sign-in form. getCompaniesList later reuses
 * mToken and mSN to build an HTML list of fleets near a position, and failures are logged, with
 * most paths also clearing the loading indicator.
 */
package com.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

import com.mk.utils.Constants;

import mkc.drivelinq.R;
import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.config.Settings;
import mkc.drivelinq.status.Status;
import mkc.drivelinq.web;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one activity that every request reads its context from and reports its outcome to; an
 * instance also carries the token and serial from its last successful login, so later calls depend
 * on earlier ones made through the same instance.
 */
public class updater {

    /**
     * Log tag used by every message written from these tasks.
     */
    public static final String TAG = "updater";

    /**
     * Static, so every instance and every background task shares one client and its connection
     * pool; each request runs synchronously through execute() on the task's own worker thread.
     */
    private static final OkHttpClient mHttpClient = new OkHttpClient();

    /**
     * Every network method casts this to web, so the activity passed in must be one for those
     * calls to reach the activity's callbacks.
     */
    private Activity mAct;

    public  updater(Activity act)
    {
        mAct=act;
    }


    /**
     * Reads versionName for this package; if the lookup throws, the empty string is returned
     * instead, so a request then carries an app field such as "pkg:" with nothing after the colon.
     */
    public String getVersion()
    {
        String CurrentVersion = "";
        try {
            // Flag 0 asks for no extra package details; only versionName is needed.
            PackageInfo pi = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
            CurrentVersion = pi.versionName;
        } catch (Exception ex) {
        }

        return CurrentVersion;
    }

    /**
     * Runtime check through ContextCompat; true only for PERMISSION_GRANTED, so a denied
     * permission or one never requested both give false.
     */
    private boolean checkPermission(String strPermission) {
        int result = ContextCompat.checkSelfPermission(mAct, strPermission);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /** The last known location of the best provider, or null when there is none or it can't be read. */
    private Location lastLocation(LocationManager locationManager)
    {
        try
        {
            // With enabledOnly false the chosen provider may be switched off, and its last known
            // location may then be null; a SecurityException when location permission is not
            // granted, or an exception from a null provider, lands in the catch below.
            String provider = locationManager.getBestProvider(new Criteria(), false);
            return locationManager.getLastKnownLocation(provider);
        }
        catch (Exception ex)
        {
            // The error is only logged; callers treat the null result as position 0.0, 0.0.
            Log.d(TAG, "location Error:" + ex.getMessage());
            return null;
        }
    }

    /**
     * Gives the device id from TelephonyManager, or "N/A" when READ_PHONE_STATE is not granted,
     * when the call throws, or when it returns null; request builders call it again for each field
     * that needs it rather than caching it.
     */
    public String getIMEI()
    {
        String deviceIMEI = "N/A";
        try {
            // Without the runtime permission the telephony service is never touched and "N/A"
            // stays.
            if (checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) mAct.getSystemService(Context.TELEPHONY_SERVICE);
                // On recent Android releases this call can throw or return null for ordinary apps;
                // both outcomes end in "N/A" through the catch or the null test below.
                deviceIMEI = telephonyManager.getDeviceId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Needed because getDeviceId may return null, for example on a device without telephony,
        // and the value is later formatted into request text.
        if(deviceIMEI == null)
            deviceIMEI = "N/A";

        return  deviceIMEI;
    }


    /**
     * Set by login from the token value of a successful /auth reply and sent raw as the
     * Authorization header by getCompaniesList; it is empty until a login succeeds.
     */
    private String mToken = "";
    /**
     * Serial sent as the UUID header by getCompaniesList; login sets it, and getCompaniesList
     * fills it from its own uuid argument only while it is still empty.
     */
    private String mSN = "";

    /**
     * Posts a status check to /register/check with device, fleet and position details; a 2xx reply
     * may store verified, allowed and active values, and outside init a nonzero config asks the
     * activity for a config check. Nothing is returned to the caller, who cannot wait for the
     * result.
     */
    public void check(final String uuid, final String token, final Settings set, final Status st, final boolean fromInit)
    {
        // The task takes no parameters and its string result is always empty; all outcomes go
        // through side effects on settings and the activity.
        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>()
        {
            @Override
            protected String doInBackground(Object... aurl)
            {
                try
                {
                    TelephonyManager telephonyManager = (TelephonyManager) mAct.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

                    String serviceName = Context.LOCATION_SERVICE;
                    LocationManager locationManager = (LocationManager)mAct.getSystemService(serviceName);
                    // lastLocation swallows its own errors, so a missing fix never aborts the
                    // request.
                    Location location = lastLocation(locationManager);
                    // Stays 0.0 when there is no fix, so the body then carries lat 0.000000 and
                    // lon 0.000000.
                    Double latitude = 0.0, longitude = 0.0;
                    if(location != null)
                    {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                    // The URL is passed through the activity's Settings onService before use, so
                    // the final address is whatever that method returns for this path.
                    String url=((web)mAct).set.onService(settings.APP_URL + "/register/check");

                    // Package name and version joined by a colon, for example "pkg:1.4", or "pkg:"
                    // when getVersion failed.
                    String app = mAct.getApplicationContext().getPackageName() + ":" + getVersion();
                    String installed = settings.getInstallationTimeAsString(mAct.getApplicationContext());
                    // Pipe-separated key:value pairs, for example
                    // "company:A|fleet:F|tag:T|vehicle:12|code:555|imei:N/A"; the code field
                    // carries set.getPhone().
                    String desc = String.format("company:%s|fleet:%s|tag:%s|vehicle:%s|code:%s|imei:%s",
                            set.getCompany(), set.getFleet(), set.getTag(), set.getVehicleID(), set.getPhone(), getIMEI());
                    // JSON members without surrounding braces, spliced at the end of the post
                    // object below; values go in as they are, so the body stays valid JSON only
                    // while none of them contains a quote or backslash.
                    String device = String.format("\"company\":\"%s\", \"fleet\":\"%s\", \"tag\":\"%s\", \"vehicle\":\"%s\", \"code\":\"%s\", \"device\":\"%s\", \"imei\":\"%s\", \"installed\":\"%s\" ",
                                                  set.getCompany(), set.getFleet(), set.getTag(), set.getVehicleID(), set.getPhone(), Build.FINGERPRINT.trim(), getIMEI(), installed);

                    // Point-of-sale and meter details are appended only when MDT info has been
                    // received.
                    if(st.MDTInfo != null)
                    {
                        String pos = "";
                        // A trimmed POSID of one character or none adds nothing; "P7" adds
                        // "|pos:P7".
                        if (st.MDTInfo.POSID.trim().length() > 1)
                            pos = "|pos:" + st.MDTInfo.POSID.trim();

                        // Type 0 is excluded and the type must be a valid index into
                        // meterNamesForComms; type 2 with version "1.0" appends "|meter:" plus
                        // that name, a space and "1.0".
                        if (st.MDTInfo.MeterType > 0 && st.MDTInfo.MeterType < CMI.meterNamesForComms.length)
                        {
                            // The trim covers the whole appended text, so an empty MeterVer leaves
                            // no trailing space.
                            pos += ("|meter:" + CMI.meterNamesForComms[st.MDTInfo.MeterType] + " " + st.MDTInfo.MeterVer).trim();
                        }

                        desc = desc + pos;
                    }

                    // Locale.US keeps a decimal point in %f whatever the device locale, so 52.52
                    // prints as 52.520000 rather than with a comma; %f always gives six decimals.
                    String post = String.format(Locale.US, "{\"id\":\"%s\", \"app_id\":\"%s\", \"token\":\"%s\", \"desc\":\"%s\", \"lat\":%f, \"lon\":%f, %s }",
                            uuid,  app, token, desc, latitude, longitude, device);

                    // The JSON text is sent unchanged but labelled
                    // application/x-www-form-urlencoded, so the server has to accept that pairing.
                    RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), post);

                    // header sets User-Agent to the package name, replacing any default;
                    // Authorization comes from settings.getAuthenticationHeader for this uuid and
                    // APP_ID, and the uuid is also sent as Serial.
                    final Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent", mAct.getApplicationContext().getPackageName())
                            .addHeader("Authorization",settings.getAuthenticationHeader(uuid,settings.APP_ID))
                            .addHeader("Serial", uuid)
                            .post(body)
                            .build();

                    // Blocks this worker thread until the reply arrives; reading the body with
                    // string() consumes and closes it.
                    Response response = mHttpClient.newCall(request).execute();
                    // A non-2xx reply is only logged; no setting changes and the activity is not
                    // told.
                    if (!response.isSuccessful())
                    {
                        Log.d(TAG, url + " post Error Response:" + response.body().string());
                    }
                    else
                    {
                        String rdata = response.body().string();
                        Log.d(TAG, url+ " post: " + post + "\nResponse:" + response.message() + " " + rdata);
                        // A body that is not a JSON object throws here and ends in the catch, with
                        // only a log entry.
                        JSONObject json = new JSONObject(rdata);
                        if(json.has("result"))
                        {
                            JSONObject result = json.getJSONObject("result");

                            if(result.has("update"))
                            {
                                result.getString("update");
                            }

                            if(result.has("allowed"))
                            {
                                // Both the verification time and the allowed value are stored for
                                // every reply that carries allowed, so verified advances even when
                                // allowed is 0.
                                int allowed = result.getInt("allowed");
                                Log.d(TAG, "Application allowed:" + allowed);
                                settings.setLong(mAct.getApplicationContext(), "verified", System.currentTimeMillis());
                                settings.setLong(mAct.getApplicationContext(), "allowed", allowed);
                                // A zero allowed value also stores active as 0 and sends a report
                                // through settings.sendEmail with the device id, install time,
                                // check time, company, vehicle and build fingerprint.
                                if (allowed == 0)
                                {
                                    Date time = new Date();
                                    time.setTime(System.currentTimeMillis());
                                    settings.setLong(mAct.getApplicationContext(), "active", allowed);
                                    settings.sendEmail(mAct.getApplicationContext(),"support@mail.example", "Issue with " + app, "Installation Issues Report:\n\n" + getIMEI() +"\nInstalled: " + settings.getInstallationTimeAsString(mAct.getApplicationContext())  + "\nVerified: " + time.toString() + "\n" + set.getCompany()+", " + set.getVehicleID() + ", " + Build.FINGERPRINT);
                                }
                            }

                            if(result.has("config"))
                            {
                                int config = result.getInt("config");
                                Log.d(TAG, "Application config check:" + config);
                                // During init a nonzero config is only logged; otherwise the
                                // activity is asked for a config check with the argument 1000.
                                if (config != 0 && !fromInit)
                                    ((web)mAct).postConfigCheck(1000);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.d(TAG, "post Error:" + ex.getMessage());
                    ex.printStackTrace();
                }
                // The return value is never read.
                return "";
            }
        };
        // The thread pool executor lets this task run alongside other tasks instead of queueing
        // behind them, as the default serial executor of execute() would.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts a report to /register/report with the same fields as check plus driver, sn and os; the
     * reply handling matches check except that a config value is only logged and never starts a
     * config check.
     */
    public void report(final String uuid, final String token, final Settings set, final Status st)
    {
        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>()
        {
            @Override
            protected String doInBackground(Object... aurl)
            {
                try
                {
                    TelephonyManager telephonyManager = (TelephonyManager) mAct.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

                    String serviceName = Context.LOCATION_SERVICE;
                    LocationManager locationManager = (LocationManager)mAct.getSystemService(serviceName);
                    Location location = lastLocation(locationManager);
                    Double latitude = 0.0, longitude = 0.0;
                    if(location != null)
                    {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                    String url=((web)mAct).set.onService(settings.APP_URL + "/register/report");

                    String app = mAct.getApplicationContext().getPackageName() + ":" + getVersion();
                    String installed = settings.getInstallationTimeAsString(mAct.getApplicationContext());
                    String desc = String.format("company:%s|fleet:%s|tag:%s|vehicle:%s|code:%s|imei:%s",
                            set.getCompany(), set.getFleet(), set.getTag(), set.getVehicleID(), set.getPhone(), getIMEI());
                    // driver is inserted without quotes, so st.getDriverID() must print as a JSON
                    // number or literal, for example 42 giving "driver":42; sn comes from
                    // set.getSN().
                    String device = String.format("\"company\":\"%s\", \"fleet\":\"%s\", \"tag\":\"%s\", \"vehicle\":\"%s\", \"driver\":%s, \"code\":\"%s\",\"sn\":\"%s\", \"device\":\"%s\", \"imei\":\"%s\", \"installed\":\"%s\" ",
                            set.getCompany(), set.getFleet(), set.getTag(), set.getVehicleID(), st.getDriverID(), set.getPhone(), set.getSN(), Build.FINGERPRINT.trim(), getIMEI(), installed);

                    if(st.MDTInfo != null)
                    {
                        String pos = "";
                        if (st.MDTInfo.POSID.trim().length() > 1)
                            pos = "|pos:" + st.MDTInfo.POSID.trim();

                        // Same bounds as in check: type 0 and out-of-range types add no meter
                        // text.
                        if(st.MDTInfo.MeterType > 0 && st.MDTInfo.MeterType < CMI.meterNamesForComms.length)
                            pos += ("|meter:" + CMI.meterNamesForComms[st.MDTInfo.MeterType] + " " + st.MDTInfo.MeterVer).trim();

                        desc = desc + pos;
                    }

                    // Manufacturer and model are joined with no space, so "Maker" and "M1" on
                    // release 9 give "MakerM1 Android 9".
                    String os = Build.MANUFACTURER + Build.MODEL + " Android " + Build.VERSION.RELEASE;
                    // os sits between lon and the device members; Locale.US keeps the decimal
                    // point in lat and lon.
                    String post = String.format(Locale.US, "{\"id\":\"%s\", \"app_id\":\"%s\", \"token\":\"%s\", \"desc\":\"%s\", \"lat\":%f, \"lon\":%f, \"os\":\"%s\", %s }",
                            uuid,  app, token, desc, latitude, longitude, os, device);

                    RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), post);

                    final Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent", mAct.getApplicationContext().getPackageName())
                            .addHeader("Authorization",settings.getAuthenticationHeader(uuid,settings.APP_ID))
                            .addHeader("Serial", uuid)
                            .post(body)
                            .build();

                    Response response = mHttpClient.newCall(request).execute();
                    if (!response.isSuccessful())
                    {
                        Log.d(TAG, url + " post Error Response:" + response.body().string());
                    }
                    else
                    {
                        String rdata = response.body().string();
                        Log.d(TAG, url+ " post: " + post + "\nResponse:" + response.message() + " " + rdata);
                        JSONObject json = new JSONObject(rdata);
                        if(json.has("result"))
                        {
                            JSONObject result = json.getJSONObject("result");

                            if(result.has("update"))
                            {
                                result.getString("update");
                            }

                            if(result.has("allowed"))
                            {
                                int allowed = result.getInt("allowed");
                                Log.d(TAG, "Application allowed:" + allowed);
                                // As in check, the verification time is stored whenever allowed is
                                // present.
                                settings.setLong(mAct.getApplicationContext(), "verified", System.currentTimeMillis());
                                settings.setLong(mAct.getApplicationContext(), "allowed", allowed);
                                // A zero value stores active as 0 and sends the same installation
                                // report as check.
                                if (allowed == 0)
                                {
                                    Date time = new Date();
                                    time.setTime(System.currentTimeMillis());
                                    settings.setLong(mAct.getApplicationContext(), "active", allowed);
                                    settings.sendEmail(mAct.getApplicationContext(),"support@mail.example", "Issue with " + app, "Installation Issues Report:\n\n" + getIMEI() +"\nInstalled: " + settings.getInstallationTimeAsString(mAct.getApplicationContext())  + "\nVerified: " + time.toString() + "\n" + set.getCompany()+", " + set.getVehicleID() + ", " + Build.FINGERPRINT);
                                }
                            }

                            if(result.has("config"))
                            {
                                // Only logged here; report never schedules a config check.
                                int config = result.getInt("config");
                                Log.d(TAG, "Application config check:" + config);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.d(TAG, "post Error:" + ex.getMessage());
                    ex.printStackTrace();
                }
                return "";
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers the device by posting a form to the service URL's Registration.aspx; an XML reply
     * is handed to the activity's cfg.response and the main interface is shown, and any other
     * outcome reaches postRegisterFailed. The loading indicator is shown with REG_GOING during the
     * call.
     */
    public void register(final String uuid, final String token, final String company, final String phone)
    {
        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>()
        {
            @Override
            protected String doInBackground(Object... aurl)
            {
                try
                {
                    TelephonyManager telephonyManager = (TelephonyManager) mAct.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

                    String serviceName = Context.LOCATION_SERVICE;
                    LocationManager locationManager = (LocationManager)mAct.getSystemService(serviceName);
                    Location location = lastLocation(locationManager);
                    Double latitude = 0.0, longitude = 0.0;
                    if(location != null)
                    {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                    String url= ((web)mAct).set.onService(Constants.getServiceURL() + "Registration.aspx");
                    // FormBody URL-encodes each field; txtSN carries uuid, txtModel the build
                    // fingerprint and txtMAC the value from getIMEI.
                    FormBody formBody = new FormBody.Builder()
                            .add("txtCompany", company)
                            .add("txtPhone", phone)
                            .add("txtSN", uuid)
                            .add("txtVersion", getVersion())
                            .add("txtModel", Build.FINGERPRINT)
                            .add("txtMAC", getIMEI())
                            .build();

                    // Same Authorization and Serial headers as check, but the User-Agent prefixes
                    // the package name with a fixed label.
                    final Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent", "Android Example OTAU " + mAct.getApplicationContext().getPackageName())
                            .addHeader("Authorization",settings.getAuthenticationHeader(uuid,settings.APP_ID))
                            .addHeader("Serial", uuid)
                            .post(formBody)
                            .build();

                    // The indicator is turned on just before the blocking call and off right after
                    // it, so it covers only network time; the catch turns it off if the call
                    // throws.
                    OkHttpClient ocl = mHttpClient;
                    ((web)mAct).PostLoading(true, ((web)mAct).string(R.string.REG_GOING));

                    Response response = ocl.newCall(request).execute();

                    ((web)mAct).PostLoading(false,"");

                    // HTTP failure passes the status code and reason phrase to postRegisterFailed.
                    if (!response.isSuccessful())
                    {
                        Log.d(TAG, url + " post Error Response:" + response.body().string());
                        ((web)mAct).postRegisterFailed(response.code(), response.message());
                    }
                    else
                    {
                        String data = response.body().string();
                        // Any body containing "<?xml" counts as success; a 2xx reply without it is
                        // reported as a failure with its code, for example 200, and the body text
                        // as message.
                        if(data.contains("<?xml"))
                        {
                            ((web)mAct).PostLoading(true, ((web)mAct).string(R.string.REFRESHING));
                            ((web)mAct).cfg.response(url,"",data);
                            ((web)mAct).PostShowMainInterface();
                            ((web)mAct).PostLoading(false,"");
                        }
                        else
                            ((web)mAct).postRegisterFailed(response.code(), data);

                        // The field count logged is the six fields added above.
                        Log.d(TAG, url+ " post: Fields:" + formBody.size() + "\nResponse:" + response.message() + " Data:" + data);
                    }
                }
                catch (Exception ex)
                {
                    ((web)mAct).PostLoading(false,"");
                    ((web)mAct).postRegisterFailed(0, String.valueOf(ex.getMessage()));
                    // The catch reports code 0, which separates exceptions from HTTP failures;
                    // String.valueOf turns a null exception message into "null".
                    Log.d(TAG, "post Error:" + ex.getMessage());
                    ex.printStackTrace();
                }
                return "";
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Checks a driver code against /auth/check; during init a known and allowed code has its
     * driver details stored and leads to login, an unknown or refused one shows REG_FAIL_NOEXIST,
     * and outside init a refused one calls Decomission(false). HTTP errors and exceptions both
     * show REG_FAIL_VERIFY formatted with the code.
     */
    public void verify(final String code, final String uuid, final String token, final boolean fromInit)
    {
        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>()
        {
            @Override
            protected String doInBackground(Object... aurl)
            {
                try
                {
                    TelephonyManager telephonyManager = (TelephonyManager) mAct.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

                    String serviceName = Context.LOCATION_SERVICE;
                    LocationManager locationManager = (LocationManager)mAct.getSystemService(serviceName);
                    Location location = lastLocation(locationManager);
                    Double latitude = 0.0, longitude = 0.0;
                    if(location != null)
                    {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                    // Same onService step as the other requests, here for the auth check path.
                    String url = ((web)mAct).set.onService(settings.APP_URL + "/auth/check");

                    String app = mAct.getApplicationContext().getPackageName() + ":" + getVersion();
                    // Spaces are removed from manufacturer plus model before the release is added,
                    // so "Maker" and "Model X" on release 10 give "MakerModelX Android 10".
                    String os = Build.MANUFACTURER + Build.MODEL;
                    os = os.replace(" ", "") + " Android " + Build.VERSION.RELEASE;

                    // The token fills both the oauth token and device_token members and the code
                    // is the entity id; this same text is later the body of login, so both
                    // requests must accept one format.
                    String post = String.format(Locale.US, "{\"origin\": { \"auth_origin_oauth_token\":\"%s\", \"auth_origin_name\":\"local\", \"auth_origin_entity_id\":\"%s\", \"device_token\":\"%s\", \"device_id\":\"%s\", \"app_version\":\"%s\", \"os_version\":\"%s\", \"lat\":%f, \"lon\":%f }}",
                            token, code, token, uuid, app, os, latitude, longitude);

                    Log.d(TAG, url+ " post:" + post);
                    // Declared as JSON here, unlike the form-labelled bodies of check and report.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), post);

                    final Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent",app)
                            .addHeader("Authorization",settings.getAuthenticationHeader(uuid,settings.APP_ID))
                            .addHeader("UUID", uuid)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .post(body)
                            .build();

                    Response response = mHttpClient.newCall(request).execute();
                    // On an HTTP error the body is still parsed; a body that is not JSON throws
                    // into the catch, which shows the same REG_FAIL_VERIFY message, so the user
                    // sees one message either way.
                    if (!response.isSuccessful())
                    {
                        String rdata = response.body().string();
                        Log.d(TAG, url + " post Error Response:" + rdata);
                        Log.d(TAG, url+ " post: " + post + "\nResponse:" + response.message() + " " + rdata);

                        JSONObject json = new JSONObject(rdata);

                        if (json.has("exists"))
                            json.getBoolean("exists");

                        if (json.has("allowed"))
                            json.getInt("allowed");

                        ((web)mAct).postVerify(String.format(((web)mAct).string(R.string.REG_FAIL_VERIFY), code));
                        ((web)mAct).PostLoading(false, "");
                    }
                    else
                    {
                        String rdata = response.body().string();
                        Log.d(TAG, url+ " post: " + post + "\nResponse:" + response.message() + " " + rdata);
                        JSONObject json = new JSONObject(rdata);

                        // Without an exists member the code counts as unknown and the failure
                        // branch runs.
                        boolean exists = false;
                        if (json.has("exists"))
                            exists = json.getBoolean("exists");

                        // Without an allowed member the code counts as permitted, so
                        // {"exists":true} proceeds while {"exists":true,"allowed":0} fails.
                        int allowed = 1;
                        if (json.has("allowed"))
                            allowed = json.getInt("allowed");

                        if (exists && allowed > 0)
                        {
                            // Outside init a confirmed code needs no further step here, and no
                            // callback is made.
                            if (fromInit)
                            {
                                // processDriverInfo runs synchronously on this worker thread, so
                                // its edits are applied before login starts its own task.
                                processDriverInfo(code, uuid, json); //data = driver info stored from json, if was sent
                                login(code, uuid, post);
                            }
                        }
                        else
                        {
                            // Outside init a code that is unknown or refused decommissions through
                            // the activity instead of showing a message.
                            if(fromInit)
                            {
                                ((web) mAct).postVerify(String.format(((web) mAct).string(R.string.REG_FAIL_NOEXIST), code));
                                ((web) mAct).PostLoading(false, "");
                            }
                            else
                                ((web) mAct).Decomission(false);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ((web)mAct).postVerify(String.format(((web)mAct).string(R.string.REG_FAIL_VERIFY), code));
                    ((web)mAct).PostLoading(false, "");

                    // Reached for network errors, bad JSON and formatting errors alike; the
                    // activity has already been told before the log entry.
                    Log.d(TAG, "post Error:" + ex.getMessage());
                    ex.printStackTrace();
                }
                return "";
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the driver code and the driver id, fleet and tag from a successful auth check into
     * the package-named private preferences; values are compared case-insensitively and the editor
     * is applied once, only when at least one value differs.
     */
    private void processDriverInfo(String code,String uuid, JSONObject data)
    {
        final Settings set = ((web) mAct).set;

        try
        {
            SharedPreferences sp = mAct.getSharedPreferences(mAct.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            int changed = 0;

            // An empty code is never stored, and a code differing only in letter case from the
            // stored Phone is not rewritten.
            if(code.length() > 0 && (!sp.getString("Phone", "").equalsIgnoreCase(code)))
            {
                Log.d(TAG, "Phone / Code: " + code);
                editor.putString("Phone", code);
                changed++;
            }

            if (data.has("id"))
            {
                // The id is kept as a string; the default "0" and an empty string both compare as
                // 0.
                String drvID = sp.getString("RegDriverId", "0");
                long driverID = 0;
                if (drvID.length() > 0) {
                    // A non-numeric stored id throws NumberFormatException, which lands in the
                    // catch and drops every pending edit, including a new Phone.
                    driverID = Long.parseLong(drvID);
                }

                long newID = data.getLong("id");
                // Compared against RegDriverId only, but both DriverId and RegDriverId receive the
                // new id, so a server id of 15 against a stored 0 writes "15" to both.
                if(driverID != newID)
                {
                    Log.d(TAG, "Driver Id: " + newID);
                    editor.putString("DriverId", String.valueOf(newID));
                    editor.putString("RegDriverId", String.valueOf(newID));
                    changed++;
                }
            }

            if(data.has("fleet"))
            {
                String OldFleet = sp.getString("Fleet", "");
                String NewFleet = data.getString("fleet");
                // Case-insensitive, so a fleet changing only from "North" to "north" is not saved.
                if(!OldFleet.equalsIgnoreCase(NewFleet))
                {
                    Log.d(TAG, "Fleet: " + NewFleet);
                    editor.putString("Fleet", NewFleet);
                    changed++;
                }
            }

            if(data.has("tag"))
            {
                String OldTag = sp.getString("Tag", "");
                String NewTag = data.getString("tag");
                // Same case-insensitive rule as fleet.
                if(!OldTag.equalsIgnoreCase(NewTag))
                {
                    Log.d(TAG, "TAG: " + NewTag);
                    editor.putString("Tag", NewTag);
                    changed++;
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background; with no changes nothing is written.
            if(changed > 0)
                editor.apply();

        }
        catch(Exception ex)
        {
            // Any JSON or parse error here is only logged, and verify still goes on to login.
            Log.e(TAG, "processFleetInfo Error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Posts the body built by verify to /auth; a token value in the reply is kept in mToken and
     * mSN and getFleet is started, leaving the loading indicator for getFleet to clear. A 2xx
     * reply without a token member ends the task with no callback to the activity.
     */
    public void login(final String code, final String uuid, final String post)
    {
        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>()
        {
            @Override
            protected String doInBackground(Object... aurl)
            {
                try
                {
                    String url = ((web)mAct).set.onService(settings.APP_URL + "/auth");

                    String app = mAct.getApplicationContext().getPackageName() + ":" + getVersion();

                    // Logs the full body, which includes the token supplied to verify.
                    Log.d(TAG, url+ " post:" + post);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), post);

                    final Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent",app)
                            .addHeader("Authorization",settings.getAuthenticationHeader(uuid,settings.APP_ID))
                            .addHeader("UUID", uuid)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .post(body)
                            .build();

                    Response response = mHttpClient.newCall(request).execute();
                    // On HTTP failure the indicator is cleared before the body is read, then
                    // REG_FAIL_VERIFY is shown with the code.
                    if (!response.isSuccessful())
                    {
                        ((web)mAct).PostLoading(false,"");
                        String rdata = response.body().string();
                        Log.d(TAG, url + " post Error Response:" + rdata);
                        Log.d(TAG, url+ " post: " + post + "\nResponse:" + response.message() + " " + rdata);

                        ((web)mAct).postVerify(String.format(((web)mAct).string(R.string.REG_FAIL_VERIFY), code));
                    }
                    else
                    {
                        String rdata = response.body().string();
                        Log.d(TAG, url+ " post: " + post + "\nResponse:" + response.message() + " " + rdata);
                        JSONObject json = new JSONObject(rdata);
                        if(json.has("token"))
                        {
                            // token must be an object here; a plain string under that name throws
                            // into the catch and shows REG_FAIL_VERIFY.
                            JSONObject token = json.getJSONObject("token");
                            if (token.has("value"))
                            {
                                String oauth_token = token.getString("value");
                                // Both fields are written on this worker thread; getCompaniesList
                                // reads them later for its headers.
                                mSN = uuid;
                                mToken = oauth_token;
                                Log.d(TAG, " New token received");
                                // Chains the fleet lookup, passing the new token raw as its
                                // Authorization header.
                                getFleet(uuid, oauth_token);
                            }
                            else
                            {
                                ((web)mAct).PostLoading(false,"");
                                ((web)mAct).postVerify(String.format(((web)mAct).string(R.string.REG_FAIL_VERIFY), code));
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ((web)mAct).PostLoading(false,"");
                    ((web)mAct).postVerify(String.format(((web)mAct).string(R.string.REG_FAIL_VERIFY), code));
                    Log.d(TAG, "post Error:" + ex.getMessage());
                    ex.printStackTrace();
                }
                return "";
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the fleet affiliations for a token with a GET to /affiliations/fleets and hands the
     * first fleet that has a name to processFleetInfo; both outcomes of the call clear the loading
     * indicator. An HTTP error is only logged, while an exception also shows REG_FAIL_FLEET_LOAD.
     */
    public void getFleet(final String uuid, final String token)
    {
        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>()
        {
            @Override
            protected String doInBackground(Object... aurl)
            {
                try
                {
                    String url = ((web)mAct).set.onService(settings.APP_URL + "/affiliations/fleets");

                    String app = mAct.getApplicationContext().getPackageName() + ":" + getVersion();

                    // The token goes into Authorization as given, with no scheme prefix added
                    // here.
                    final Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent",app)
                            .addHeader("Authorization",token)
                            .addHeader("UUID", uuid)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .get()
                            .build();

                    Response response = mHttpClient.newCall(request).execute();
                    if (!response.isSuccessful())
                    {
                        ((web)mAct).PostLoading(false,"");
                        String rdata = response.body().string();
                        Log.d(TAG, url + " get Error Response:" + rdata);
                    }
                    else
                    {
                        ((web)mAct).PostLoading(false,"");
                        String data = response.body().string();
                        Log.d(TAG, url+ " get: " + "\nResponse:" + response.message() + " " + data);

                        // The reply is treated as an array whenever the text contains "["
                        // anywhere, so an object reply holding a nested array is parsed as an
                        // array, throws, and ends in the catch.
                        if(data.contains("["))
                        {
                            JSONArray json = new JSONArray(data);
                            // Only the first fleet is used; later entries are ignored, and an
                            // empty array leaves all settings unchanged and shows no form.
                            if(json.length() > 0)
                            {
                                // The cast throws if the first element is not an object, which
                                // lands in the catch.
                                JSONObject item = (JSONObject) json.get(0);
                                if (item.has("name"))
                                {
                                    processFleetInfo(item);
                                }
                            }
                        }
                        else
                        {
                            JSONObject json = new JSONObject(data);
                            // An object without a name is ignored, so processFleetInfo does not
                            // run and the sign-in form is not shown.
                            if (json.has("name"))
                            {
                                processFleetInfo(json);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ((web)mAct).PostLoading(false,"");
                    ((web)mAct).postVerify(((web)mAct).string(R.string.REG_FAIL_FLEET_LOAD));
                    Log.d(TAG, "post Error:" + ex.getMessage());
                    ex.printStackTrace();
                }
                return "";
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves company, gate hosts, URL and API settings from a fleet object into the package-named
     * preferences, applies them once if anything changed, then lets the activity react: a config
     * check for nonzero config, an API restart when the API URL or key changed, and always the
     * vehicle sign-in form unless an exception occurs first.
     */
    private void processFleetInfo(JSONObject item)
    {
        final Settings set = ((web) mAct).set;

        try
        {
            SharedPreferences sp = mAct.getSharedPreferences(mAct.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            int changed = 0;
            // Case-insensitive comparison, as with the other stored strings, so a change in letter
            // case alone is not saved.
            if (item.has("name"))
            {
                String OldCompany = sp.getString("Company", "");
                String NewCompany = item.getString("name");
                if (!OldCompany.equalsIgnoreCase(NewCompany))
                {
                    Log.d(TAG, "Company: " + NewCompany);
                    editor.putString("Company", NewCompany);
                    changed++;
                }
            }

            if (item.has("description"))
            {
                String OldDesc = sp.getString("CompanyDesc", "");
                String NewDesc = item.getString("description");
                if (!OldDesc.equalsIgnoreCase(NewDesc))
                {
                    Log.d(TAG, "Company Description: " + NewDesc);
                    editor.putString("CompanyDesc", NewDesc);
                    changed++;
                }
            }

            // gates holds space-separated host:port entries; an empty string leaves the stored
            // gates and hosts untouched.
            if (item.has("gates"))
            {
                String gates = item.getString("gates");
                if(gates.length() > 0)
                {
                    String oldGates = sp.getString("gates", "");
                    Log.d(TAG, "Gates: '" + oldGates + "' New: '" + gates + "'");
                    // Hosts are rewritten when the gates text changed or when no Host is stored
                    // yet, so a first sign-in fills them even if gates already match.
                    if (!oldGates.equalsIgnoreCase(gates) || sp.getString("Host", "").length() == 0)
                    {
                        Log.d(TAG, "Gates: " + gates);
                        editor.putString("gates", gates);
                        changed++;
                        if(gates.contains(" "))
                        {
                            // Entry i fills slot i, so "h1:9000 h2:9001" sets Host h1 and HostPort
                            // 9000, then Host2 h2 and HostPort2 9001; slots beyond the given
                            // entries keep their old values.
                            String[] hosts = gates.split(" ");
                            if (hosts != null)
                            {
                                for (int i = 0; i < hosts.length; i++)
                                {
                                    String[] adr = hosts[i].split(":");
                                    // An entry without a colon is skipped but still uses up its
                                    // slot number, and any fifth or later entry has no slot; with
                                    // extra colons only the first two parts are kept.
                                    if (adr != null && adr.length > 1)
                                    {
                                        switch (i)
                                        {
                                            case 0:
                                                editor.putString("Host", adr[0]);
                                                editor.putString("HostPort", adr[1]);
                                            break;
                                            case 1:
                                                editor.putString("Host2", adr[0]);
                                                editor.putString("HostPort2", adr[1]);
                                            break;
                                            case 2:
                                                editor.putString("Host3", adr[0]);
                                                editor.putString("HostPort3", adr[1]);
                                            break;
                                            case 3:
                                                editor.putString("Host4", adr[0]);
                                                editor.putString("HostPort4", adr[1]);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A single entry such as "h1:9000" fills only Host and HostPort.
                            String[] adr = gates.split(":");
                            if (adr != null && adr.length > 1)
                            {
                                editor.putString("Host", adr[0]);
                                editor.putString("HostPort", adr[1]);
                            }
                        }
                    }
                }
            }

            if (item.has("arcus_url"))
            {
                // The fleet URL is stored under the key "arcus".
                String OldUrl = sp.getString("arcus", "");
                String NewUrl = item.getString("arcus_url");
                if (!OldUrl.equalsIgnoreCase(NewUrl))
                {
                    Log.d(TAG, "Arcus URL: " + NewUrl);
                    editor.putString("arcus", NewUrl);
                    changed++;
                }
            }

            // Set only when the API URL or key actually changes, so an unchanged reply does not
            // restart the API.
            Boolean arcusAPI = false;

            if (item.has("arcus_api"))
            {
                JSONObject arcus_api = item.getJSONObject("arcus_api");
                if (arcus_api.has("url"))
                {
                    String OldUrl = sp.getString("api", "");
                    String NewUrl = arcus_api.getString("url");
                    if (!OldUrl.equalsIgnoreCase(NewUrl))
                    {
                        Log.d(TAG, "Arcus API URL: " + NewUrl);
                        editor.putString("api", NewUrl);
                        changed++;
                        arcusAPI = true;
                    }
                }
                if (arcus_api.has("key"))
                {
                    String OldAPIKey = sp.getString("key", "");
                    String NewAPIKey = arcus_api.getString("key");
                    if (!OldAPIKey.equalsIgnoreCase(NewAPIKey))
                    {
                        // Only the fact of a change is logged, not the key itself.
                        Log.d(TAG, "Arcus API KEY changed");
                        editor.putString("key", NewAPIKey);
                        changed++;
                        arcusAPI = true;
                    }
                }
            }

            // A reply without config counts as 0, so no config check is asked for.
            int config = 0;
            if (item.has("config"))
                config = item.getInt("config");

            // Applied before the activity calls below, so they read the new values from the
            // in-memory preferences.
            if(changed > 0)
                editor.apply();

            // Asks the activity to check config files with the argument 1.
            if (config != 0)
                ((web)mAct).checkConfigFiles(1);

            if (arcusAPI)
                ((web)mAct).initArcusAPI();

            ((web)mAct).showtSignInWithVehicleForm();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "processFleetInfo Error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Builds an HTML list of fleets near a position from a GET to /fleets/lat/lng and always
     * passes the result to the activity's showCompaniesList, falling back to a fixed message when
     * the reply is empty, refused or unreadable. Each listed fleet URL is added to the activity's
     * permitted list before its link is written.
     */
    public void getCompaniesList(final double lat, final double lng, final String uuid)
    {
        // Fallback HTML shown whenever no fleet can be listed.
        final String result0 = "<center><h3>Nothing is available today<br />Please try again later</h3>";

        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>()
        {
            @Override
            protected String doInBackground(Object... aurl)
            {
                // On failure the list built so far is shown
                String data = result0;
                try
                {
                    // After a login the stored serial wins; before one, this call's uuid is kept
                    // and used by later calls too.
                    if(mSN.length() == 0)
                    {
                        mSN = uuid;
                    }
                    // Locale.US and %f give six decimals with a point, so 52.5 and 13.4 give
                    // ".../fleets/52.500000/13.400000" before onService is applied.
                    String url = ((web)mAct).set.onService(String.format(Locale.US, "%s/fleets/%f/%f", settings.APP_URL, lat, lng));
                    String app = mAct.getApplicationContext().getPackageName() + ":" + getVersion();

                    // Sends a fixed Authentication value and mToken as Authorization; before any
                    // login the token is the empty string.
                    final Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent",app)
                            .addHeader("Authentication","AUTHENTICATION_SECRET_PLACEHOLDER")
                            .addHeader("Authorization",mToken)
                            .addHeader("UUID", mSN)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .get()
                            .build();

                    Response response = mHttpClient.newCall(request).execute();
                    if (!response.isSuccessful())
                    {
                        ((web)mAct).PostLoading(false,"");
                        String rdata = response.body().string();
                        Log.d(TAG, url + " get Error code:" + response.code()  + " Response: " + rdata);

                        // An HTTP error shows the fallback text.
                        data = result0;
                    }
                    else
                    {
                        ((web)mAct).PostLoading(false,"");
                        String rdata = response.body().string();
                        Log.d(TAG, url+ " get: " + "\nResponse:" + response.message() + " " + rdata);

                        // Reset first so an empty array, or entries that all have an empty
                        // arcus_url, still show the fallback.
                        data = result0;

                        // Same "[" test as getFleet, with the same effect on object replies that
                        // contain an array.
                        if(rdata.contains("["))
                        {
                            JSONArray json = new JSONArray(rdata);
                            if(json.length() > 0)
                            {
                                data = "<ul>";
                                for(int i=0; i<json.length(); i++)
                                {
                                    JSONObject item = (JSONObject) json.get(i);
                                    // Each item must carry arcus_url, logo_url_small, description
                                    // and city, plus logo_url or name when the first two are
                                    // empty; a missing one throws mid-loop.
                                    String arcus_url = item.getString("arcus_url");
                                    // Items with an empty URL are skipped without adding a list
                                    // entry.
                                    if(arcus_url.length() > 0)
                                    {
                                        ((web)mAct).addToPermittedList(arcus_url);
                                        data += "<li><a href=\"";
                                        // Each link goes to the fleet URL's enrollment page with
                                        // the serial as the uuid query value, for example
                                        // "U/drivers/enrollment?uuid=S".
                                        data += arcus_url + "/drivers/enrollment?uuid=" + mSN + "\">";
                                        data += "<img src=\"";
                                        // The small logo is preferred and the full logo is used
                                        // only when the small one is empty.
                                        data += item.getString("logo_url_small").length() == 0 ? item.getString("logo_url") : item.getString("logo_url_small");
                                        data += "\"><br />";
                                        // The description is preferred, falling back to the name
                                        // when it is empty, and is followed by a comma and the
                                        // city.
                                        data += item.getString("description").length() == 0 ? item.getString("name") : item.getString("description");
                                        data += ", ";
                                        data += item.getString("city");
                                        data += "</a></li>";
                                    }
                                }
                                data += "</ul>";
                            }
                        }
                        else
                        {
                            // A single object reply gives a one-entry list built from the same
                            // fields.
                            JSONObject json = new JSONObject(rdata);
                            String arcus_url = json.getString("arcus_url");
                            if(arcus_url.length() > 0)
                            {
                                ((web)mAct).addToPermittedList(arcus_url);
                                ((web)mAct).addToPermittedList(arcus_url);
                                data = "<ul>";
                                data += "<li><a href=\"";
                                data += arcus_url + "/drivers/enrollment?uuid=" + mSN + "\">";
                                data += "<img src=\"";
                                data += json.getString("logo_url_small").length() == 0 ? json.getString("logo_url") : json.getString("logo_url_small");
                                data += "\"><br />";
                                data += json.getString("description").length() == 0 ? json.getString("name") : json.getString("description");
                                data += ", ";
                                data += json.getString("city");
                                data += "</a></li>";
                                data += "</ul>";
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ((web)mAct).PostLoading(false,"");
                    // After an exception data keeps whatever was assigned last, which may be the
                    // fallback or a list cut short.
                    Log.d(TAG, "get Error:" + ex.getMessage());
                    ex.printStackTrace();
                }

                // Runs after both success and failure, so the activity always receives some HTML;
                // the returned value is never read.
                Log.d(TAG, "getCompaniesList: " + data);
                ((web)mAct).showCompaniesList(data);

                return data;
            }
        };
        // Runs on the thread pool executor like the other requests, so it may overlap with a login
        // still in progress that would set mToken and mSN.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
