package com.melrelio.tripservice;

import com.mk.utils.Common;
import com.mk.utils.ResponseInfo;

import org.json.JSONObject;

/**
 * The trip service's answer to one request. The body is JSON with responseCode and
 * responseMessage; a body that is not JSON leaves jsonBody empty. finalResponseMessage is left
 * for TripService to fill.
 */
public class PostedEvent {

	public String httpStatusCode = "";
	public String httpReasonPhrase = "";
	public String jsonResponseMessage = "";
	public String finalResponseMessage = "";

	public JSONObject jsonBody = new JSONObject();

	/**
	 * A null response counts as HTTP 400 with code 700, so it is always a failure; so does a failed
	 * request without a body.
	 */
	public PostedEvent(ResponseInfo response) {
		if (response != null) {
			httpStatusCode = "" + response.state;
			httpReasonPhrase = response.desc != null ? response.desc : "";
			if (response.body != null && response.body.length() > 0)
				jsonBody = Common.stringInJson(response.body);
			else if (response.state >= 300) // no answer (refused, timed out) or an error without a body
				jsonBody = Common.stringInJson("{\"responseCode\":700,\"responseMessage\":\"FAILED REQUEST\"}");
		} else {
			httpStatusCode = "400";
			httpReasonPhrase = "RESPONSE IS NULL";
			jsonBody = Common.stringInJson("{\"responseCode\":700,\"responseMessage\":\"FAILED REQUEST\"}");
		}
		jsonResponseMessage = jsonBody.optString("responseMessage", "");
	}

	@Override
	public String toString() {
		return httpStatusCode + " " + httpReasonPhrase + " " + jsonBody;
	}
}
