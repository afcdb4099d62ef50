/*
 * Downloads a URL into a file. download() stores the listener and starts a DownloadFile task; the
 * task creates the folder and file, calls downloadFile to stream the response in 1 MiB chunks, and
 * then passes "dir/name" to the listener. The listener is a single shared field, so a second
 * download() started before the first one finishes replaces the listener for both tasks. onDone
 * runs on the background thread and is called even when the download failed.
 */
package com.mk.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    private OnCompleteListener mListener = null;

    public void download(String url, String filename, String dirPath, OnCompleteListener listener) {
        this.mListener = listener;
        // executeOnExecutor with the thread pool lets several downloads run at once instead of
        // queuing on the default serial executor. It exists only from API 11, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= 11) {
            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, filename, dirPath});
        } else {
            new DownloadFile().execute(new String[]{url, filename, dirPath});
        }
    }
    /**
     * Errors are only printed, never thrown. A read or write error deletes the file, so no partial
     * download is left behind.
     */
    public static void downloadFile(String fileURL, File file) {
        HttpURLConnection c = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(fileURL);
            c = (HttpURLConnection)url.openConnection();
            c.connect();
            inputStream = c.getInputStream();
            fos = new FileOutputStream(file);
            Log.d("OBBMount", "Downloading " + c.getContentLength() + " from:" + fileURL);

            byte[] buffer = new byte[MEGABYTE];
            int bufferLength = 0;
            // read returns -1 at end of stream, which ends the loop; each chunk written is at most
            // 1 MiB.
            while ((bufferLength = inputStream.read(buffer)) > 0 ){
                fos.write(buffer, 0, bufferLength);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Streams are closed before the connection is released.
            if (c != null) c.disconnect();
        }
    }
    private static final int  MEGABYTE = 1024 * 1024;
    private class DownloadFile extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            String fileUrl = strings[0];
            String fileName = strings[1];
            String dirName = strings[2];
            File folder = new File(dirName);
            // mkdir creates only the final path level and returns false when the folder already
            // exists; that result is not checked.
            folder.mkdir();

            File file = new File(folder, fileName);

            try {
                // Creates an empty file ahead of the download; an IOException here is only
                // printed, and the download is still attempted.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("OBBMount", "Start Download from:" + fileUrl);
            downloadFile(fileUrl, file);
            Log.d("OBBMount", "Finish Download from:" + fileUrl);
            if (mListener != null) {
                // The path is joined with "/" and reported whether or not downloadFile succeeded,
                // so the listener has to check the file itself.
                mListener.onDone(dirName + "/" + fileName);
            }
            return null;
        }
    }

}
