/*
 * Carries a failed API reply as an IOException with an error code, its description from
 * APIErrorMap, and per-key cause codes. sniffResponse is the entry point: it inspects a parsed
 * reply and throws when the body is missing or holds an "error" member, building the exception
 * from that member.
 */
package com.obvitix.core.base;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIException extends IOException {
	private static final long serialVersionUID = -4829979481761348686L;
	public static final String TAG = "APIException";
	public static final String KEY_CODE = "code";
	public static final String KEY_MESSAGES = "messages";
	private APIErrorMap errorMap = null;

	private String error_code = "";
	private String error_message = "";
	private Bundle error_meta_data = new Bundle();
	private String raw_response = "";
	/**
	 * Maps each key under "messages" to a map from each of its codes to that code's description.
	 * An unknown code maps to an empty string.
	 */
	private HashMap<String, HashMap<String, String>> messages = new HashMap<String, HashMap<String, String>>();
	

	/**
	 * A member missing from the object leaves its default. A "messages" value that is not an array
	 * stops the loop, keeping the keys already added.
	 */
	public APIException(JSONObject json) {
		errorMap = APIErrorMap.getInstance();
		if (json.has(KEY_CODE)) {
			try {
				error_code = json.getString(KEY_CODE);
				error_message = errorMap.fetchString(error_code);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (json.has(KEY_MESSAGES)) {
			try {
				JSONObject jsonMessages = json.getJSONObject(KEY_MESSAGES);
				Iterator<String> iter = jsonMessages.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// pull map holding all message codes for key-cause
					HashMap<String, String> map = new HashMap<String, String>();
					JSONArray array = jsonMessages.getJSONArray(key);

					for (int i = 0; i < array.length(); i++) {

						String code = array.getString(i);
						map.put(code, errorMap.fetchString(code));
					}
					messages.put(key, map);
				}

			} catch (JSONException e) {
				// log and move on
				Log.d(TAG, "error while attempting to extract error messages");

			}

		}
	}

	public APIException() {
		// no error code provided; use generic malformed response code
		errorMap = APIErrorMap.getInstance();
		error_code = APIErrorMap.UNEXPECTED_RESPONSE;
		error_message = errorMap.fetchString(error_code);
	}

	public APIException(String xml) {
		errorMap = APIErrorMap.getInstance();
	}

	public APIException(JSONException e) {
		// malformed response code
		errorMap = APIErrorMap.getInstance();
		error_code = APIErrorMap.UNEXPECTED_RESPONSE;
		error_message = errorMap.fetchString(error_code);
	}

	/**
	 * Returns normally when json is non-null and has no "error". Example: an error object whose
	 * "code" is ERROR_ACCESS_TOKEN_EXPIRED gives ERROR_ACCESS_TOKEN_EXPIRED_STRING as description.
	 * An "error" that is not an object gives UNEXPECTED_RESPONSE.
	 */
	public static void sniffResponse(JSONObject json) throws APIException {
		Log.d(TAG, "sniffing response");
		APIException exception = null;
		if (json == null) {
			exception = new APIException(); // no data in response
		}
		if (json != null && json.has("error")) {
			try {
				JSONObject error = json.getJSONObject("error");
				exception = new APIException(error);
			} catch (JSONException e) {
				exception = new APIException(e);
			}
		}
		if (exception != null)
			throw exception;
	}

	public void setRawResponse(String rawResponse) {
		raw_response = rawResponse;
	}

	public String getRawResponse() {
		return raw_response;
	}

	public void setErrorCode(String errorCode) {
		error_code = errorCode;
	}

	public String getErrorCode() {
		return error_code;
	}

	public void setErrorDescription(String errorDescription) {
		error_message = errorDescription;
	}

	public String getErrorDescription() {
		return error_message;
	}

	public HashMap<String, HashMap<String, String>> getErrorCauses() {
		return messages;
	}

	public void setErrorMetaData(String key, String value) {
		error_meta_data.putString(key, value);
	}

	public Bundle getErrorMetaData() {
		return error_meta_data;
	}

	/**
	 * Lists only the keys, each after a newline, in HashMap order. With one key "email" the result
	 * is a newline then "email"; with none it is empty.
	 */
	public String statMessages() {
		String output = "";
		Set<String> params = messages.keySet();
		Iterator<String> paramIter = params.iterator();
		while (paramIter.hasNext()) {

			String param = paramIter.next();
			output = String.format("%s\n%s", output, param);
		}

		return output;
	}

}
