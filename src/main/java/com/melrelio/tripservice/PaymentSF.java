package com.melrelio.tripservice;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * The store-and-forward queue, written whole to TripServiceSF.obj in the config folder after
 * each change. The head is sent first.
 */
public class PaymentSF implements Serializable {
	private static final long serialVersionUID = 1L;

	public LinkedList<PaymentAct> MsgQ = new LinkedList<PaymentAct>();
}
