/*
 * Runs one HTTP request at a time through OkHttp for a webRequest and writes the reply body to a
 * file named after the request Id inside a given folder, reporting the outcome through a Process
 * callback. get and post copy the request's ids, URL, headers and credentials into shared fields,
 * build a request with Basic authorization and enqueue it; OkHttp's callback then reads those
 * fields back. A GET streams the body through process into the InputStream save, while a POST
 * reads the whole body as a string into the String save. The mInProgress flag turns away a second
 * request until the current one fails or gets its reply.
 */
package com.mk.taxilinq;

import android.util.Log;

import com.mk.utils.Base64_2;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mkc.drivelinq.peripherals.webRequest;

public class TLDownload {

    /**
     * Decoded POST payload, rebuilt by each post call.
     */
    protected  byte[] mPostData = null;

    protected String mUrl = null;
    protected webRequest mWebR = null;
    protected String mDest = null;
    protected String mHeader = null;
    /**
     * Set by get or post before the call is enqueued, and cleared first thing in either OkHttp
     * callback or in the setup catch; while it is set, a further get or post is turned away with
     * code 4.
     */
    private boolean mInProgress = false;

    /**
     * Body stream of the latest successful GET, kept after save has read it to the end.
     */
    protected InputStream mResponse = null;

    /**
     * Ids of the request in flight; every callback after enqueue reads these rather than the
     * method arguments, so they must not change until the reply arrives, which mInProgress guards.
     */
    protected int mRequestId ;
    protected int mRequestModuleId ;
    protected long mRequestEventId ;
    /**
     * Holds the POST reply text, or the fixed error XML after any failure.
     */
    protected String mstrResponse = null;
    protected String mData = null;
    protected String mFile = null;

    /**
     * Overwritten from webr.AuthUser and webr.AuthPass at the start of each accepted get or post,
     * before they are used.
     */
    private String username="USERNAME_PLACEHOLDER", password="PASSWORD_PLACEHOLDER";

 /**
  * onDone receives the number of bytes written and the full path "folder/Id". The BUSY rejection
  * sends errorCode 4, and network, HTTP, setup or write failures send 0.
  */
 public interface Process {
        void onDone(int requestId, int moduleId, long eventId, webRequest webr, long bytesIn, String path);
        void onError(int requestId, int moduleId, long eventId, webRequest webr, int errorCode, String errorText);
    }

    private Process mCallbacks=null;

    /**
     * With the callback dropped, every later save and failure path skips onDone and onError,
     * though a request already enqueued still runs.
     */
    public void release() {
        mCallbacks = null;
    }

    /**
     * The argument must implement Process, otherwise the cast throws ClassCastException here.
     */
    public TLDownload(Object callback){

        mCallbacks  = (Process) callback;

    }


    /**
     * Only logs the text. On a network, HTTP or setup failure, the fixed error XML reaches this
     * method after onError.
     */
    public void response(String url, String data, String response){
        try {
            Log.d("TLDownload", "Response: " + response);
        }
        catch(Exception ex) {
            Log.d("TLDownload", "Response:: Error: " + ex.toString() + " |response " + response);
            ex.printStackTrace();
        }

    }


    /**
     * Replaces any existing file with the string's bytes in the platform default charset. onDone
     * fires only after the whole write succeeds. An IOException sends onError with code 0.
     */
    protected int save(String path, String filename, String value)
    {
        int total=0;
        File dir = new File(path);
        // mkdir creates only the last folder level and its result is ignored; if the parent is
        // missing, createNewFile below throws IOException and onError follows.
        dir.mkdir();
        File myFile = new File(dir, filename);

        try {
            myFile.delete();
            // If createNewFile returns false without throwing, neither callback fires and 0 is
            // returned.
            if (myFile.createNewFile()) {
                OutputStream out = new FileOutputStream(myFile);

                byte buf[] = value.getBytes();
                int len = buf.length;
                out.write(buf, 0, len);
                total += len;
                out.close();

                if (mCallbacks != null) {
                    Log.d("TLDownload", "SAVED " + path + "/" + filename + " CALLBACK");
                    mCallbacks.onDone(mRequestId, mRequestModuleId, mRequestEventId, mWebR, total, path + "/" + filename);
                }
            }
        }
        catch(IOException ioex) {
            Log.i("DriveLinQ", "Download::"+filename+": Write IO Exception");
            if (mCallbacks != null) {
                mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, ioex.getMessage());
            }
        }
        return total;

    }

    /**
     * Copies the stream to the file in chunks of up to 1024 bytes and counts them; for a 2500-byte
     * body the reads might give 1024, 1024 and 452, so total is 2500 and onDone gets 2500 with
     * path "folder/filename". Callbacks follow the String version: onDone after the copy, onError
     * with code 0 on IOException, nothing if the file cannot be created.
     */
    protected int save(String path, String filename, InputStream stream)
    {
        int total=0;
        File dir = new File(path);
        dir.mkdir();

        File myFile = new File(dir, filename);

        try {
            myFile.delete();
            if (myFile.createNewFile()) {

                OutputStream out = new FileOutputStream(myFile);

                byte buf[] = new byte[1024];
                int len;
                // The loop ends when read returns -1 at the end of the stream; a read failure
                // mid-copy goes to the catch after part of the file may already be on disk.
                while((len=stream.read(buf))>0)
                {
                    out.write(buf, 0, len);
                    total += len;
                }
                out.close();

                if (mCallbacks != null) {
                    mCallbacks.onDone(mRequestId, mRequestModuleId, mRequestEventId, mWebR, total, path + "/" + filename);
                }
            }
        }
        catch(IOException ioex) {
            Log.i("DriveLinQ", "Download::"+filename+": Write IO Exception");
            if (mCallbacks != null) {
                mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, ioex.getMessage());
            }
        }
        return total;

    }

    /**
     * Saves a GET body; url is only carried along. Exceptions other than IOException from save are
     * caught here and only printed, so no callback follows them.
     */
    public void process(String url, String path, String filename, InputStream response){

        try {

            int total = save(path, filename, response);

            Log.d("TLDownload", "File:" + filename + " " + total + " Bytes Saved in " + path);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Replaces the callback, with the same cast rule as the constructor.
     */
    public void set(Object callback){
        mCallbacks  = (Process) callback;
    }

    /**
     * The request's ExtraHeaders, one "Name: value" line each. The headers set after them replace
     * one of the same name.
     */
    private Headers extraHeaders() {
        Headers.Builder headers = new Headers.Builder();
        if (mHeader != null)
            for (String line : mHeader.split("\r?\n"))
                if (line.trim().length() > 0) headers.add(line);
        return headers.build();
    }

    public void get(int requestid, int moduleid, int eventid, webRequest webr, String folder){

        // A rejected call answers with its own arguments and leaves the fields of the request in
        // flight untouched.
        if (mInProgress) {
            Log.d("TLDownload", webr.HostUrl+" IGNORED... Busy with "+mUrl);
            if (mCallbacks != null) {
                mCallbacks.onError(requestid, moduleid, eventid, webr, 4, "BUSY");
            }
            return;
        }

        mInProgress = true;
        mRequestId = requestid;
        mRequestModuleId = moduleid;
        mRequestEventId = eventid;
        mWebR=webr;

        mUrl = webr.HostUrl.replaceAll(" ", "%20");
        mDest = folder;
        mHeader = webr.ExtraHeaders;
        // The saved file is named by the request Id, e.g. Id 17 gives "folder/17".
        mFile = String.valueOf(webr.Id);
        username = webr.AuthUser;
        password = webr.AuthPass;

        Log.d("TLDownload", mUrl + " GETTING... " +mFile );

        try {


            // The Authorization value is Base64 of "user:pass"; user "a" and password "b" give
            // "a:b" and the header "Basic YTpi". A null user or password becomes the text "null".
            String credentials = username + ":" + password;
            final String base64EncodedCredentials = com.mk.utils.Base64_2.encodeBytes(credentials.getBytes());
            Request request  = new Request.Builder()
                    .headers(extraHeaders())
                    .header("Authorization", "Basic " + base64EncodedCredentials)
                    .header("User-Agent", "DRIVELINQ")
                    .url(mUrl)                      //location url
                    .get()
                    .build();

            // A new client per call; enqueue returns at once and the callbacks run on an OkHttp
            // worker thread, not on the caller's thread.
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Clearing the flag before onError lets the callback start another request
                    // right away.
                    mInProgress = false;
                    e.printStackTrace();
                    Log.e("TLDownload", mUrl + " GET1 Error:" + e.getMessage());
                    if (mCallbacks != null) {
                        mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, e.getMessage());
                    }
                    String errorResponse = "<Error ID=\"Service Center Is Unavailable. Please Try Again Later...\"/>";
                    mstrResponse = errorResponse;
                    response(mUrl, mData, errorResponse);
                }
                @Override
                public void onResponse(Response response) throws IOException {
                    mInProgress = false;
                    // Any status outside 200-299 counts as failure; the body is not saved and
                    // onError carries the status message with code 0.
                    if (!response.isSuccessful()) {

                        if (mCallbacks != null) {
                            mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, response.message());
                        }

                        String errorResponse = "<Error ID=\"Service Center Is Unavailable. Please Try Again Later...\"/>";
                        mstrResponse = errorResponse;
                        response(mUrl, mData, errorResponse);
                        Log.d("TLDownload", mUrl + " GET2 Error:" + response.message());

                    } else {
                        // save reads the body stream to its end on this worker thread and then
                        // fires onDone.
                        mResponse = response.body().byteStream();
                        process(mUrl, mDest, mFile, mResponse);
                        Log.d("TLDownload", mUrl + " GET:" + response.message());
                    }

                }
            });

        }catch (Exception e){
            // Reached when building or enqueueing throws, e.g. an ExtraHeaders line with no colon
            // makes Headers.Builder.add throw, or the URL cannot be parsed; the flag is cleared so
            // later calls are accepted.
            mInProgress = false;
            // The inner try keeps an exception thrown by a callback or by response from escaping
            // get.
            try{
                if (mCallbacks != null) {
                    mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, "");
                }
                String errorResponse = "<Error ID=\"Service Center Is Unavailable. Please Try Again Later...\"/>";
                mstrResponse = errorResponse;
                response(mUrl, mData, errorResponse);
                Log.d("TLDownload", mUrl + " GET4 Error:" + e.getMessage());

                e.printStackTrace();
            }
            catch (Exception e2){
                Log.d("TLDownload", "GET5 Double Error:" + e2.getMessage());
            }

        }
    }

    /**
     * Same flow as get, but webr.Content is sent as the body and the reply is saved whole through
     * the String save. Content is Base64 that is decoded, then turned back into text with the
     * platform default charset and sent as text/plain.
     */
    public void post(int requestid, int moduleid, int eventid, webRequest webr, String folder){

        if (mInProgress) {
            Log.d("TLDownload", webr.HostUrl+" Ignored... Busy with "+mUrl);
            if (mCallbacks != null) {
                mCallbacks.onError(requestid, moduleid, eventid, webr, 4, "BUSY");
            }
            return;
        }

        mInProgress = true;
        mRequestId = requestid;
        mRequestModuleId = moduleid;
        mRequestEventId = eventid;
        mWebR=webr;

        mUrl = webr.HostUrl.replaceAll(" ", "%20");
        mDest = folder;
        mHeader = webr.ExtraHeaders;
        mFile = String.valueOf(webr.Id);
        username = webr.AuthUser;
        password = webr.AuthPass;

        if (mPostData != null) {
            mPostData = null;
        }
        // If decoding below throws IOException, this array of ContentLength zero bytes is what
        // gets sent.
        mPostData = new byte[webr.ContentLength];

        try {
            mPostData = com.mk.utils.Base64_2.decode(webr.Content);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            String sres = new String(mPostData);
            MediaType type = MediaType.parse("text/plain");
            RequestBody body = RequestBody.create(type, sres);

            String credentials = username + ":" + password;
            final String base64EncodedCredentials = com.mk.utils.Base64_2.encodeBytes(credentials.getBytes());

            Request request = new Request.Builder()
                    .headers(extraHeaders())
                    .header("Authorization", "Basic " + base64EncodedCredentials)
                    .header("Content-Type", "text/plain")
                    .header("User-Agent", "DRIVELINQ")
                    .url(mUrl)                      //location url
                    .post(body)
                    .build();

            Log.d("TLDownload", mUrl + " POST:" +sres);

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    mInProgress = false;
                    e.printStackTrace();
                    Log.e("TLDownload", mUrl + " POST1 Error:" + e.getMessage());
                    if (mCallbacks != null) {
                        mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, e.getMessage());
                    }
                    String errorResponse = "<Error ID=\"Service Center Is Unavailable. Please Try Again Later...\"/>";
                    mstrResponse = errorResponse;
                    response(mUrl, mData, errorResponse);
                }
                @Override
                public void onResponse(Response response) throws IOException {
                    mInProgress = false;
                    if (!response.isSuccessful()) {

                        if (mCallbacks != null) {
                            mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, response.message());
                        }

                        String errorResponse = "<Error ID=\"Service Center Is Unavailable. Please Try Again Later...\"/>";
                        mstrResponse = errorResponse;
                        response(mUrl, mData, errorResponse);
                        Log.d("TLDownload", mUrl + " POST2 Error:" + response.message());

                    } else {
                        // string() reads the whole body into memory before save writes it;
                        // mstrResponse keeps that text.
                        mstrResponse = response.body().string();
                        save(mDest, mFile, mstrResponse);
                        Log.d("TLDownload", mUrl + " POSTED:" + response.message());
                    }

                }
            });

        }
        catch (Exception e){
            // An IOException from decoding is handled above, so this catch sees failures from
            // building or enqueueing the request.
            mInProgress = false;
            try{
                if (mCallbacks != null) {
                    mCallbacks.onError(mRequestId, mRequestModuleId, mRequestEventId, mWebR, 0, "");
                }
                String errorResponse = "<Error ID=\"Service Center Is Unavailable. Please Try Again Later...\"/>";
                mstrResponse = errorResponse;
                response(mUrl, mData, errorResponse);

                Log.d("TLDownload", mUrl + " POST4 Error:" + e.getMessage());

                e.printStackTrace();
            }
            catch (Exception e2){
                Log.d("TLDownload", "POST5 Double Error:" + e2.getMessage());
            }

        }

    }
}
