/*
 * Implements TelephonyExtManager.Operator over an internal OperatorInfo, built with the owning
 * manager. The getters cover long and short alphabetic names, the numeric identifier and an int
 * state, and getOperatorInfo is typed to return that OperatorInfo. Each method throws a
 * RuntimeException.
 */
package tomtom.platform;

import com.android.internal.telephony.OperatorInfo;

class TelephonyExtManager$OperatorImpl implements TelephonyExtManager.Operator {
	public TelephonyExtManager$OperatorImpl(TelephonyExtManager manager, OperatorInfo operatorInfo) { throw new RuntimeException("stub"); }
	
	@Override
	public String getAlphaLong() { throw new RuntimeException("stub"); }

	@Override
	public String getAlphaShort() { throw new RuntimeException("stub"); }
	
	@Override
	public String getNumeric() { throw new RuntimeException("stub"); }

	@Override
	public int getState() { throw new RuntimeException("stub"); }

	public OperatorInfo getOperatorInfo() { throw new RuntimeException("stub"); }
}
