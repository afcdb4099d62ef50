/*
 * Adapts TLDownload to the Activity's Process callback: request prepares the app's taxilinqs files
 * folder, removes any old file for the request Id, and sends a POST for Type 1 or a GET for Type
 * 2. The TLDownload callbacks this class implements are passed on to the Activity.
 */
package com.mk.taxilinq;

import android.app.Activity;
import android.util.Log;

import java.io.File;

import mkc.drivelinq.peripherals.webRequest;

public class TLsetup implements TLDownload.Process {

    private Activity act = null;
    private TLDownload config = null;
    private Process mCallbacks=null;
    private int count = 0;

    public interface Process {
        void onDone(int dequeueid, long timeIndex, int requestModuleId, int polltype, int bytesIn, String path);
        void onError(int dequeueid, long timeIndex, int requestModuleId, int polltype, int errorCode, String errorText);
    }

    /**
     * The Activity must implement Process, otherwise the cast throws ClassCastException.
     */
    public TLsetup(Activity a){
        act = a;
        mCallbacks = (Process) a;
        config = new TLDownload(this);
    }

    @Override
    public void onDone(int dequeueid, int requestModuleId, long timeIndex, webRequest webr, long bytesIn, String path) {
        try {
            if (mCallbacks != null) {
                mCallbacks.onDone(requestModuleId, timeIndex, dequeueid, webr.Id, (int) bytesIn, path);
            }
        }catch (Exception e){
            Log.e("TLSetup", "onDone Error:"+e.getMessage());
        }

    }

    @Override
    public void onError(int dequeueid, int requestModuleId, long timeIndex, webRequest webr, int errorCode, String errorText) {

        try {
            if (mCallbacks != null) {
                mCallbacks.onError(requestModuleId, timeIndex, dequeueid, webr.Id, errorCode, errorText);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    public void request(int dequeueid, int requestModuleId, int polltype, webRequest webr){

        try {

            String dir = act.getFilesDir().getAbsolutePath();
            String path = dir + "/taxilinqs";
            File dirs = new File(path);
            dirs.mkdir();

            File myRFile = new File(path, String.valueOf(webr.Id));
            // Any earlier file for this Id is removed before the request, so after a failure no
            // file with that name is left.
            if (myRFile.exists())
                myRFile.delete();


            if (config != null) {
                // polltype is passed as TLDownload's eventId; any other Type value sends nothing,
                // and no callback follows.
                switch (webr.Type) {
                    case 1:
                        config.post(dequeueid, requestModuleId, polltype, webr, path);
                        break;
                    case 2:
                        config.get(dequeueid, requestModuleId, polltype, webr, path);
                        break;
                    default:
                        break;
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
