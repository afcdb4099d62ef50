/*
 * Sends HTTP GET requests with a Basic authorization header built from one parameter, reads the
 * response body into a single string, and checks whether the device has a connected active
 * network. GET passes its response stream to convertInputStreamToString, while isConnected stands
 * apart and only needs a Context.
 */
package com.mk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebRequest {
    public static String GET(String path, String params) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            // The header value is "Basic " plus the Base64_2 encoding of params followed by a
            // colon, so "abc" is sent as "abc:", a user name with an empty password.
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64_2.encodeBytes((params + ":").getBytes()));

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            urlConnection.getResponseCode();

            InputStream inputStream = urlConnection.getInputStream();
            String result = "";
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only after an exception, so callers get this JSON error text rather than the
        // empty string GET returns for an empty body.
        return "{ \"error\":[\"EXCEPTION\"]}";
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }
}
