/*
 * Binder stub for Android's internal network query callback, built from an owning
 * TelephonyExtManager and a NetworkQueryCallback. onQueryComplete takes the OperatorInfo results
 * and a status code, and, like the constructor, throws a RuntimeException.
 */
package tomtom.platform;

import com.android.internal.telephony.INetworkQueryServiceCallback;
import com.android.internal.telephony.OperatorInfo;

import java.util.List;

class TelephonyExtManager$NetworkQueryServiceCallback extends INetworkQueryServiceCallback.Stub {
	public TelephonyExtManager$NetworkQueryServiceCallback(TelephonyExtManager manager, TelephonyExtManager.NetworkQueryCallback callback) { throw new RuntimeException("stub"); };
	
	@Override
	public void onQueryComplete(List<OperatorInfo> queryResult, int status) { throw new RuntimeException("stub"); }
}
