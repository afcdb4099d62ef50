// Stand-in for com.obsatro.navapp.NavAppClient of the TomTom NavApp SDK (IPC client of the NavApp); there is no NavApp to bind to, so every client reports a connection error and stays unconnected.
package com.obsatro.navapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A connection to the NavApp with its request managers.
 */
public class NavAppClient {

    /** Makes clients. */
    public static final class Factory {
        private Factory() {
        }

        /**
         * Starts connecting to the NavApp. Failures reach the error callback on the main thread.
         */
        public static NavAppClient make(Context context, ErrorCallback errorCallback) {
            final NavAppClient client = new NavAppClient(context);
            final NavAppError error = new NavAppError("No NavApp to connect to");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!client.mClosed) {
                        errorCallback.onError(error);
                    }
                }
            });
            return client;
        }
    }

    private final Context mContext;
    private final Utils mUtils = new Utils();
    private final TripManager mTripManager = new TripManager(this);
    private final GeoCoder mGeoCoder = new GeoCoder(this);
    private final TripEventManager mTripEventManager = new TripEventManager();
    private volatile boolean mClosed;

    private NavAppClient(Context context) {
        mContext = context;
    }

    public Utils getUtils() {
        return mUtils;
    }

    public TripManager getTripManager() {
        return mTripManager;
    }

    public GeoCoder getGeoCoder() {
        return mGeoCoder;
    }

    public TripEventManager getTripEventManager() {
        return mTripEventManager;
    }

    /** Ends the connection; the client cannot be used afterwards. */
    public void close() {
        mClosed = true;
    }

    /** Requests need a connected NavApp, which this client never has. */
    void checkConnected() {
        throw new IllegalStateException(mClosed ? "NavApp client closed" : "Not connected to a NavApp from " + mContext.getPackageName());
    }
}
