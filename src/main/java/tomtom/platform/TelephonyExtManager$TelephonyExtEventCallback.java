/*
 * Binder stub for SIM status changes from the telephony extension service, with a public mCallback
 * field typed as EventCallback; onSimStatusChanged takes the status code and, like the
 * constructor, throws a RuntimeException.
 */
package tomtom.platform;

import com.obsatro.telephony.ITelephonyExtEventCallback;

final class TelephonyExtManager$TelephonyExtEventCallback extends ITelephonyExtEventCallback.Stub {
	public TelephonyExtManager.EventCallback mCallback;
	
	public TelephonyExtManager$TelephonyExtEventCallback(TelephonyExtManager manager, TelephonyExtManager.EventCallback callback) { throw new RuntimeException("stub"); };

    @Override
    public void onSimStatusChanged(int status) { throw new RuntimeException("stub"); };
}
