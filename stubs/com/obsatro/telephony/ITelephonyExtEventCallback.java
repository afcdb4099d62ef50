// Stand-in for the AIDL interface com.obsatro.telephony.ITelephonyExtEventCallback of the TomTom platform telephony extension service.
package com.obsatro.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback the telephony extension service calls when the SIM status changes.
 */
public interface ITelephonyExtEventCallback extends IInterface {

    void onSimStatusChanged(int status) throws RemoteException;

    /** Local-side base of a callback object. */
    abstract class Stub extends Binder implements ITelephonyExtEventCallback {
        private static final String DESCRIPTOR = "com.obsatro.telephony.ITelephonyExtEventCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
