/*
 * Holds the pieces of one outgoing API call: a base URL, a Bundle of parameters, a request id, a
 * user agent, a content type and a body entity. Callers fill it through setters. getFullURL then
 * joins the URL with the URL-encoded query string that getParamString builds from the Bundle. The
 * constructor sets the transaction type and calls reset, so a new request starts with an empty URL
 * and empty parameters.
 */
package com.obvitix.core.base;

import android.os.Bundle;

import java.net.URLEncoder;
import java.util.Iterator;

/**
 * api request object
 * 
 *
 */
public class APIRequest extends APITransaction implements IAPITransaction {
	public static final String TAG = "APIRequest";
	private String url = null;
	private Bundle params = null;
	private String requestId = "";
	private String userAgent = "";
	private String contentType = "";
	private String entity = "";
	
	private APISecurityHelper security;
	
	/**
	 * constructor
	 * 
	 * @param security
	 * 		security helper
	 */
	public APIRequest(APISecurityHelper security) {
		defineTransactionType(TAG);
		this.security = security;
		// reset has to run here so that params is a non-null Bundle before getParamString or
		// removeParam read it.
		reset();
	}
	
	/**
	 * The first constructor, with the request id set as well.
	 */
	public APIRequest(APISecurityHelper security, String requestId) {
		this(security);
		this.requestId = requestId;
	}
	
	public void reset() {
		this.url = "";
		this.params = new Bundle();
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public String getRequestId() {
		return this.requestId;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public void setParams(Bundle params) {
		this.params = params;
		Iterator<String> i = this.params.keySet().iterator();
		while(i.hasNext()) {
			String key = i.next();
			String value = this.params.getString(key);
		}
	}
	
	public void removeParam(String key) {
		if(this.params.containsKey(key)) {
			this.params.remove(key);
		}
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public String getUserAgent() {
		return this.userAgent;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getContentType() {
		return this.contentType;
	}
	
	public void setEntity(String entity) {
		this.entity = entity;
	}
	
	public String getEntity() {
		return this.entity;
	}
	
	public String getURL() {
		return this.url;
	}
	
	public Bundle getParams() {
		return this.params;
	}
	
	public String getSecret() {
		return APISecurityHelper.getSecret();
	}
	
	/**
	 * Writes each Bundle entry as key=encodedValue, in the Bundle's key order, with '&' between
	 * entries but not after the last one; for {a:"1 2", b:"x"} it yields "a=1+2&b=x". An empty
	 * Bundle returns "".
	 */
	public String getParamString() {
		String paramString = "";
		Iterator<String> i = params.keySet().iterator();
		while(i.hasNext()) {
			String key = i.next();
			String value = URLEncoder.encode(params.getString(key));
			String delim = (i.hasNext()) ? "&" : "";
			paramString += String.format("%s=%s%s", key, value, delim);
		}
		return paramString;
	}
	
	public String getFullURL() {
		String delim = "";
		if(url.substring(url.length()-1).equals("/")) {
			delim = "";
		} else {
			delim = "";
		}
		String dataDelim = (getParamString() == "") ? "" : "?";
		return String.format("%s%s%s%s", url, delim, dataDelim, getParamString());
	}
}
