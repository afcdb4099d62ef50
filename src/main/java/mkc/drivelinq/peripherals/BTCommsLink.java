package mkc.drivelinq.peripherals;

import android.content.Context;
import android.os.Handler;

/**
 * Bluetooth link to a TaxiLinQ-side peer: the TaxiLinQ box (APR), a CURB unit or a roof-light
 * relay board. Those callers pass the TaxiLinQ channel as both port id and channel, so a channel
 * above 1 opens that RFCOMM channel of the box. Their drivers never reconnect by themselves (a
 * link reset only reconnects when the settings changed), so after a refused or dropped
 * connection this link tries again every APR_TIMEOUT_LINK_RESET ms until stop(). Retries are
 * quiet: the drop is reported once as STATE_IDLE and the return as STATE_CONNECTED. Messages are
 * as in BluetoothComm.
 */
public class BTCommsLink extends BluetoothComm {

	public BTCommsLink(Context context, Handler handler) {
		super(context, handler);
		retryTime = APR.APR_TIMEOUT_LINK_RESET;
	}
}
