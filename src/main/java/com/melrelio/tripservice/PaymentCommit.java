package com.melrelio.tripservice;

import java.io.Serializable;

/**
 * Confirms to the trip service that the payment event with the same transactionIdGuid is final.
 * Queued like PaymentEvent; operatorId is stamped when it leaves the queue.
 */
public class PaymentCommit implements Serializable {
	private static final long serialVersionUID = 1L;

	public String operatorId = "";
	public String transactionIdGuid = "";

	@Override
	public String toString() {
		return "PaymentCommit{operatorId=" + operatorId + ", transactionIdGuid=" + transactionIdGuid + "}";
	}
}
