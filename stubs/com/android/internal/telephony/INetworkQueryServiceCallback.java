// Stand-in for the hidden AOSP AIDL interface com.android.internal.telephony.INetworkQueryServiceCallback (not in the public android.jar).
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback of the network query service with the operators found.
 */
public interface INetworkQueryServiceCallback extends IInterface {

    void onQueryComplete(List<OperatorInfo> networkInfoArray, int status) throws RemoteException;

    /** Local-side base of a callback object. */
    abstract class Stub extends Binder implements INetworkQueryServiceCallback {
        private static final String DESCRIPTOR = "com.android.internal.telephony.INetworkQueryServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
