package com.melrelio.tripservice;

import java.io.Serializable;

/**
 * A payment taken on a trip, reported to the trip service. It waits in the store-and-forward
 * queue (PaymentSF) until sent, so it is Serializable; operatorId is stamped when it leaves the
 * queue. storeAndForward tells the service the payment was taken while offline.
 */
public class PaymentEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	public String operatorId = "";
	public String transactionIdGuid = "";
	public boolean storeAndForward = false;

	@Override
	public String toString() {
		return "PaymentEvent{operatorId=" + operatorId + ", transactionIdGuid=" + transactionIdGuid
				+ ", storeAndForward=" + storeAndForward + "}";
	}
}
