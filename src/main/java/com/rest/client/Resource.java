/*
 * Shared base for the REST resource helpers. It holds callback interfaces for reporting errors and
 * turns a RetrofitError into a message for the user. A 401 status gives a fixed authorization
 * message. Otherwise the server's error body is used when it holds a message.
 */
package com.rest.client;

import android.util.Log;

import com.mk.utils.Common;
import com.mk.utils.ErrorMessage;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Resource {
    private static final String TAG = Resource.class.getSimpleName();

    public interface CallbackError {
        void callbackError(String msg, boolean isError);
    }

    public interface UpdatePhotoCallback extends CallbackError {
        void updatePhotoCallback();
    }

    /**
     * Network errors carry no response, so they count as not unauthorized.
     */
    public static boolean isUnauthorized(RetrofitError retrofitError) {
        Response response = retrofitError.getResponse();
        if (response == null) return false;
        return response.getStatus() == 401; //401 code is unauthorized
    }

    /**
     * Keeps the passed msg unless a 401 or a non-empty server message replaces it, and logs the
     * result.
     */
    public static String prepareMsg(String msg, RetrofitError retrofitError) {
        try {
            if (isUnauthorized(retrofitError)) {
                msg = "Authorization failed. Please try again...";
            } else {
                ErrorMessage errMsg = (ErrorMessage) retrofitError.getBodyAs(ErrorMessage.class);
                if (!Common.isEmpty(errMsg) && !Common.isEmpty(errMsg.getMessage())) {
                    msg = errMsg.getMessage();
                }
            }
        } catch (Exception ex) {
            // If the body can't be read as ErrorMessage, the incoming msg is kept.
            Log.e(TAG, "Exception during getting body from error message", retrofitError);
        }
        Log.e(TAG, msg, retrofitError);
        return msg;
    }
}
