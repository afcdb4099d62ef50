/*
 * Sends a file to a server in fixed-size parts, each posted as a form body that carries an XML
 * report, and also posts short status notices. upload splits the file into UploadItem entries in
 * Items and calls run, which removes the head item, builds its report with build (headed by the
 * stored settings from getPreferences) and posts it asynchronously. Each part's successful answer
 * reaches response, which calls run again, so parts go out one at a time, gated by mSending. When
 * run finds the queue empty, response calls notify(String, String), and notify(int, int) posts
 * status codes through the same post path.
 */
package mkc.drivelinq.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mk.utils.Base64_2;
import com.mk.utils.Constants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.web;

public class Reporter {
    public static final int OTA_TYPE_GENERAL = 0;
    public static final int OTA_TYPE_TICKER = 1;
    public static final int OTA_TYPE_CONTENT = 2;
    public static final int OTA_TYPE_SOFTWARE = 3;
    public static final int OTA_TYPE_DYNAMIC = 4;
    public static final int OTA_TYPE_KEY = 5;
    public static final int OTA_TYPE_LAST = 6;

    public static final int OTA_REPORT_STAT_FAILURE = 0x00;
    public static final int OTA_REPORT_STAT_CHECK_FOR_UPDATES = 0x01;
    public static final int OTA_REPORT_STAT_NO_UPDATES_FOUND = 0x02;
    public static final int OTA_REPORT_STAT_DOWNLOAD_START = 0x03;
    public static final int OTA_REPORT_STAT_DOWNLOAD_COMPLETED = 0x04;
    public static final int OTA_REPORT_STAT_DOWNLOAD_APPLIED = 0x05;
    public static final int OTA_REPORT_STAT_VERSION_CONFLICT = 0x06;

    /**
     * Part size of 65536 bytes; upload and build both use it, so part i covers bytes i*65536 up to
     * the next boundary or the end of the file.
     */
    public static final int MAX_SIZE = (8 * 8 * 1024);
    public static final String REPORTER_FILE_MODE_CREATE_NEW_STR = "CreateNew";
    public static final String REPORTER_FILE_MODE_CREATE_STR = "Create";
    public static final String REPORTER_FILE_MODE_OPEN_STR = "Open";
    public static final String REPORTER_FILE_MODE_OPEN_OR_CREATE_STR = "OpenOrCreate";
    public static final String REPORTER_FILE_MODE_TRUNCATE_STR = "Truncate";
    public static final String REPORTER_FILE_MODE_APPEND_STR = "Append";
    /**
     * Queue of parts waiting to be posted, head first; it is changed under the instance lock in
     * run, upload, add and reset.
     */
    public ArrayList<UploadItem> Items = null;
    protected String mstrResponse;
    protected InputStream mResponse;
    protected String mUrl;
    protected String mData;
    protected String mFile;
    protected int mPart;
    /**
     * Report ID counter; each getPreferences call uses the current value and then increments it.
     */
    protected int mCount = 0;
    /**
     * True while a part posted by run awaits its answer; it is volatile because OkHttp callbacks
     * clear it on a dispatcher thread.
     */
    private volatile boolean mSending = false;
    private web mParent = null;

    public Reporter(web _p) {
        mParent = _p;
        Items = new ArrayList<UploadItem>();
    }

    public String parse(String _xml) {
        return _xml;
    }

    public void post(String _url, String _data) {
        post(_url, _data, false);
    }

    /**
     * _part marks an upload part posted by run(): its answer or failure ends the part in flight.
     */
    private void post(String _url, String _data, final boolean _part) {
        // url is final so the callback hands this request's own URL to response, while mUrl is
        // shared by every post and holds the latest one.
        final String url = _url.replaceAll(" ", "%20");
        mUrl = url;
        try {
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), _data);
            Request request = new Request.Builder().header("Content-Type", "text/plain")
                                                   .header("User-Agent", "Android DriveLinQ OTAU")
                                                   .url(mUrl)
                                                   .post(body)
                                                   .build();
            Log.d("Reporter", mUrl + " POST:" + _data);
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Only part posts clear the flag, so an answer to a notify post cannot release
                    // the chain while a part is still in flight.
                    if (_part) mSending = false;
                    e.printStackTrace();
                    Log.e("Reporter", mUrl + " POST1 Error:" + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The flag is cleared before response runs so that the run call inside it can
                    // post the next part; a failed or unsuccessful part does not call run, and the
                    // remaining items stay queued until upload calls run again.
                    if (_part) mSending = false;
                    if (!response.isSuccessful()) {
                        Log.d("Reporter", mUrl + " POST Error:" + response.message());
                    } else {
                        mstrResponse = response.body().string();
                        response(url, mstrResponse);
                        Log.d("Reporter", mUrl + " POSTED:" + response.message());
                    }
                }
            });
        } catch (Exception e) {
            // If the request cannot even be built, clearing the flag keeps the queue from staying
            // blocked.
            if (_part) mSending = false;
            Log.d("Reporter", mUrl + " POST Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the report header, one Data element for part _part of _of, and the closing Report
     * tag. For a 150000-byte file with 3 parts, part 2 gets offset 131072, size
     * 150000-131072=18928, FileMode Append and EOF true, while part 0 gets Create.
     */
    private String build(String _path, String _file, int _part, int _of) {
        int size = MAX_SIZE;
        String fileMode;
        long offset, s = 0;
        String result = getPreferences();
        File folder = new File(_path);
        // If the file cannot be read, the result is just the header and the closing tag, with no
        // Data element.
        folder.mkdir();
        File f = new File(_path, _file);
        try {
            if (f.canRead()) {
                s = f.length();
                InputStream is = new FileInputStream(f);
                offset = _part * MAX_SIZE;
                // Only the last part is shorter than MAX_SIZE; every earlier part reads a full
                // 65536 bytes.
                if ((s - offset) < MAX_SIZE) size = (int) s - (int) offset;
                fileMode = (_part == 0) ? REPORTER_FILE_MODE_CREATE_STR : REPORTER_FILE_MODE_APPEND_STR;
                result += "<Data FileSize=\"" + s + "\" EOF=\"" + ((_part == (_of - 1)) ? "true" : "false") + "\">";
                result += "<FileMode>" + fileMode + "</FileMode>";
                result += "<FileName>" + _file + "</FileName>";
                byte[] buffer = new byte[size];
                // The Base64 text encodes the whole buffer of size bytes.
                is.skip(offset);
                if (is.read(buffer, 0, size) != -1)
                    result += "<Base64>" + Base64_2.encodeBytes(buffer) + "</Base64>";
                result += "</Data>";
                is.close();
            }
        } catch (IOException e) {
            Log.i("DriveLinQ", "Reporter::build Read IO Exception");
        }
        result += "</Report>";
        return result;
    }

    /**
     * run returns the queue size from before its removal, so left is 0 only when nothing was
     * queued as this answer arrived, which is the answer to the final part.
     */
    public void response(String _url, String _response) {
        try {
            Log.d("DriveLinQ", "Reporter:response:: " + parse(_response));
            int left = run();
            if (left == 0) notify(_url, _response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notify(String _url, String _response) {
        try {
            // listen is called only for URLs containing the media-in URL; exceptions, for example
            // from null settings, are printed and swallowed.
            if (_url.contains(mParent.set.getMediaInURL())) mParent.rec.listen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized int run() {
        // The returned count includes the item removed below, so 1 means the last part has just
        // been sent. While a part is in flight nothing is posted; its answer posts the next one.
        int sz = Items.size();
        if (sz > 0 && !mSending) {
            UploadItem ui = Items.get(0);
            String url = ui.url;
            String path = ui.path;
            String file = ui.file;
            int id = ui.id;
            int total = ui.total;
            // The item is removed under the lock before it is posted, so no concurrent run can
            // send the same part twice.
            Items.remove(0);
            Log.d("DriveLinQ", "Reporter:run:: " + file + " To Post Part:" + id);
            String data = build(path, file, id, total);
            // The flag is set under the lock after build, and post's callbacks clear it when the
            // answer or failure arrives.
            mSending = true;
            post(url, data, true);
        }
        return sz;
    }

    public synchronized void upload(String _url, String _path, String _file) {
        File folder = new File(_path);
        folder.mkdir();
        File f = new File(_path, _file);
        int size = (int) f.length();
        // Ceiling division: 131072 bytes give 2 parts and 131073 give 3. An empty or missing file
        // gives 0 parts, so nothing is queued.
        int parts = (size / MAX_SIZE) + ((size % MAX_SIZE) != 0 ? 1 : 0);
        for (int i = 0; i < parts; i++) {
            UploadItem ui = new UploadItem();
            ui.url = _url;
            ui.path = _path;
            ui.file = _file;
            ui.size = size;
            ui.id = i;
            ui.total = parts;
            Items.add(ui);
        }
        Log.d("DriveLinQ", "Reporter:upload:: " + _file + " in " + parts + " piece(s)");
        // Starts the chain unless a part is already in flight; then the new parts follow in
        // queue order.
        run();
    }

    /**
     * add does not call run, so the item waits until a later answer or an upload call runs the
     * queue.
     */
    public synchronized void add(UploadItem _ui) {
        Items.add(_ui);
    }

    public synchronized void reset() {
        // Empties the queue; a part already in flight still completes, and its answer finds
        // nothing more to send.
        Items.removeAll(Items);
    }

    /**
     * Posts a form with the type and stat codes (the OTA_TYPE_* and OTA_REPORT_STAT_* values) to
     * the notify service URL. Its answer also goes through response and run, but because it is not
     * a part post it never touches mSending.
     */
    public void notify(int _type, int _stat) {
        SharedPreferences sp = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        String ver = "N/A";
        String uid = sp.getString("Vehicle", "N/A");
        String sn = sp.getString("DeviceUUID", "");
        String company = sp.getString("Company", "");
        try {
            PackageInfo pInfo =
                    mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0);
            // The version name is followed by MyCRC only when MyCRC is nonzero; if the package
            // lookup fails, ver stays "N/A".
            ver = pInfo.versionName +
                  ((mParent.MyCRC != 0x0000) ? (" " + mParent.MyCRC) : "");
        } catch (PackageManager.NameNotFoundException e) {
        }
        String data = "cmp=" + company +
                      "&uid=" + uid +
                      "&sn=" + sn +
                      "&type=" + _type +
                      "&ver=" + ver +
                      "&code=0" +
                      "&stat=" + _stat +
                      "&mac=" + mParent.set.getSN();
        Log.d("DriveLinQ", "Reporter:Download:Notify:: " + Constants.URL_NOTIFY + "?" + data);
        post(mParent.set.onService(Constants.URL_NOTIFY), data);
    }

    /**
     * Sends an asynchronous PUT with a 20-second connect timeout; results are only logged.
     */
    private void put(String _url, String _data) {
        mUrl = _url.replaceAll(" ", "%20");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("plain/text"), _data);
        Request request = new Request.Builder().header("User-Agent", "Android DriveLinQ OTAU")
                                               .url(_url)
                                               .put(body)
                                               .build();
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.d("Reporter",
                          response.request().urlString() + " PUT Error:" + response.message());
                } else {
                    Log.d("Reporter",
                          response.request().urlString() + " PUT:" + response.message());
                }
            }
        });
    }

    /**
     * Builds the form prefix "uid=...&report=<Report ...>" from shared preferences, using "N/A"
     * for missing settings and an empty default for SerialNum. The Report tag is left open for
     * build to fill and close.
     */
    public String getPreferences() {
        SharedPreferences sp = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        String unit = sp.getString("Vehicle", "N/A");
        String company = sp.getString("Company", "N/A");
        String fleet = sp.getString("Fleet", "N/A");
        String tag = sp.getString("Tag", "N/A");
        String host = sp.getString("Host", "N/A");
        String hostPort = sp.getString("HostPort", "N/A");
        String host2 = sp.getString("Host2", "N/A");
        String host2Port = sp.getString("HostPort2", "N/A");
        String host3 = sp.getString("Host3", "N/A");
        String host3Port = sp.getString("HostPort3", "N/A");
        String host4 = sp.getString("Host4", "N/A");
        String host4Port = sp.getString("HostPort4", "N/A");
        String phone = sp.getString("Phone", "N/A");
        String sn = sp.getString("DeviceUUID", "");
        String ver;
        try {
            PackageInfo pInfo =
                    mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0);
            ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ver = "N/A";
        }
        String data =
                "uid=" + unit + "&report=<Report ID=\"" + (mCount++) + "\" Type=\"DATA\" Unit=\"" +
                unit + "\" Company=\"" + company + "\" Fleet=\"" + fleet + "\" Tag=\"" + tag +
                "\" SerialNum=\"" + sn + "\" Phone=\"" + phone + "\" Host=\"" + host +
                "\" HostPort=\"" + hostPort + "\" Host2=\"" + host2 + "\" HostPort2=\"" + host2Port +
                "\" Host3=\"" + host3 + "\" HostPort3=\"" + host3Port + "\" Host4=\"" + host4 +
                "\" HostPort4=\"" + host4Port + "\" Version=\"" + ver + "\">";
        return data;
    }
}
