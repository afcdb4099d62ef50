package com.melrelio.tripservice;

import com.mk.utils.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import mkc.drivelinq.netutils.OAuthClient;
import mkc.drivelinq.web;

/**
 * One trip-service request: a paymentX call sets the path (requestUrl, relative to the
 * OAuthClient's base URL) and the JSON body, then Post or Get sends it, signed with OAuth 1.0
 * (consumer key and secret).
 */
public class TSRequest {

	public String requestUrl = null;
	public JSONObject body = null;

	private OAuthClient mOAuth = null;
	private web mParent = null;

	public TSRequest(OAuthClient aOAuth, web parent) {
		mOAuth = aOAuth;
		mParent = parent;
	}

	public void paymentEvent(PaymentEvent event) throws JSONException {
		requestUrl = "payments/events";
		body = new JSONObject();
		body.put("operatorId", event.operatorId);
		body.put("transactionIdGuid", event.transactionIdGuid);
		body.put("storeAndForward", event.storeAndForward);
	}

	public void paymentCommit(PaymentCommit commit) throws JSONException {
		requestUrl = "payments/commits";
		body = new JSONObject();
		body.put("operatorId", commit.operatorId);
		body.put("transactionIdGuid", commit.transactionIdGuid);
	}

	/**
	 * The operator goes in the path: a GET carries no body.
	 */
	public void paymentConfig(PaymentConfig config) {
		requestUrl = "payments/config/" + config.operatorId;
		body = null;
	}

	public PostedEvent Post() {
		return send("POST");
	}

	public PostedEvent Get() {
		return send("GET");
	}

	private PostedEvent send(String method) {
		if (body != null && mParent != null && mParent.Rec != null)
			mParent.Rec.log("TripService", method + " " + requestUrl + " " + body);
		ResponseInfo ri = mOAuth.sendRequest(method, requestUrl, body, false);
		return new PostedEvent(ri);
	}
}
