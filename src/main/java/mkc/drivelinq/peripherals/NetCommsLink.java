package mkc.drivelinq.peripherals;

import android.content.Context;
import android.os.Handler;

/**
 * Network link to a TaxiLinQ-side peer: the TaxiLinQ box (APR), a CURB unit or a roof-light
 * relay board. Their drivers never reconnect by themselves (a link reset only reconnects when the
 * settings changed), so after a refused or dropped connection this link tries again every
 * APR_TIMEOUT_LINK_RESET ms until stop(). Retries are quiet: the drop is reported once as
 * STATE_IDLE and the return as STATE_CONNECTED. Messages and port ids are as in NetComm.
 */
public class NetCommsLink extends NetComm {

	public NetCommsLink(Context context, Handler handler) {
		super(context, handler);
		retryTime = APR.APR_TIMEOUT_LINK_RESET;
	}
}
