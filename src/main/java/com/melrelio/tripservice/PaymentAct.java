package com.melrelio.tripservice;

import java.io.Serializable;

/**
 * One entry of the store-and-forward queue: obj is a PaymentEvent or a PaymentCommit, as type
 * says.
 */
public class PaymentAct implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int PAYMENT_EVENT = 1;
	public static final int PAYMENT_COMMIT = 2;

	public int type = 0;
	public Object obj = null;
}
