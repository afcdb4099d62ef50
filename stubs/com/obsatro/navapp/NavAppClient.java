// Stand-in for com.obsatro.navapp.NavAppClient of the TomTom NavApp SDK (IPC client of the NavApp); a client connects to the NavApp running in this process (stubs.navapp.NavApp), and with none it reports a connection error and stays unconnected.
package com.obsatro.navapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.navapp.NavApp;

/**
 * A connection to the NavApp with its request managers.
 */
public class NavAppClient {

    /** Makes clients. */
    public static final class Factory {
        private Factory() {
        }

        /**
         * Starts connecting to the NavApp; the connection is made, or fails to the error callback,
         * on the main thread.
         */
        public static NavAppClient make(Context context, ErrorCallback errorCallback) {
            final NavAppClient client = new NavAppClient(context);
            final NavAppError error = new NavAppError("No NavApp to connect to");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    NavApp navApp = NavApp.running();
                    if (client.mClosed) {
                        return;
                    }
                    if (navApp == null) {
                        errorCallback.onError(error);
                    } else {
                        client.mNavApp = navApp;
                        client.mTripManager.connected(navApp);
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
    private volatile NavApp mNavApp;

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
        mTripManager.connected(null);
        mNavApp = null;
    }

    /** Requests need a connected NavApp. */
    NavApp checkConnected() {
        if (mNavApp == null) {
            throw new IllegalStateException(mClosed ? "NavApp client closed" : "Not connected to a NavApp from " + mContext.getPackageName());
        }
        return mNavApp;
    }
}
