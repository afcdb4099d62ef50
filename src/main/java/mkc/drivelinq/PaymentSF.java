/*
 * Serializable holder for a LinkedList queue of TransReqInfo requests, so the whole queue
 * serializes as one object.
 */
package mkc.drivelinq;

import java.io.Serializable;
import java.util.LinkedList;

import mkc.drivelinq.transactions.TransReqInfo;

public class PaymentSF implements Serializable {

	private static final long serialVersionUID = 1L;
	public LinkedList<TransReqInfo> MsgQ = new LinkedList<TransReqInfo>();
}
