/*
 * Carries the raw text returned for one API call, together with its source URL and the id of the
 * request it answers, and parses that text into a JSONObject when asked.
 */
package com.obvitix.core.base;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * api response object
 * 
 * extends APITransaction
 * 
 *
 */
public class APIResponse extends APITransaction implements IAPITransaction {
	public static final String TAG = "APIResponse";
	private String urlString = "";
	private String response = "";
	private String requestId = "";
	
	/**
	 * constructor
	 * 
	 * 
	 */
	public APIResponse() {
		defineTransactionType(TAG);
		Log.d(TAG, String.format("created new open transaction: %s", TAG));
	}
	
	public APIResponse(String urlString) {
		this.urlString = urlString;
	}
	
	public String getURLString() {
		return this.urlString;
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public String getRequestId() {
		return this.requestId;
	}
	
	public void setResponse(String response) {
		// Logs the request id under TAG when it is not the empty default.
		if(this.requestId != "") {
			Log.d(TAG, this.requestId);
		}
		this.response = response;
	}
	
	public String getResponse() {
		return this.response;
	}
	
	/**
	 * Returns null instead of throwing when the stored text is not a JSON object, for example ""
	 * or "[1]".
	 */
	public JSONObject getResponseJSON() {
		JSONObject responseJSON = null;
		try {
			responseJSON = new JSONObject(this.response);
		} catch(JSONException e) {
		}
		return responseJSON;
	}
}
