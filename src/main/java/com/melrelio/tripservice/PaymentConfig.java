package com.melrelio.tripservice;

/**
 * Asks the trip service for the payment configuration of an operator (TripService.sendConfigCheck).
 */
public class PaymentConfig {

	public String operatorId = "";
}
