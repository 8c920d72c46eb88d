package com.obvitix.core.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvitix.core.util.LewaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps HTTP calls to the remote API: raw GET reads, form-encoded POST/PUT, and retrying request
 * objects that report to a Handler. One instance is shared, so per-call state such as the custom
 * retry count lives on that shared instance.
 */
public class APIClient {

	/**
	 * Constants
	 */
	public final static String TAG 									= "APIClient";
	
	/**
	 * User-agent identifier string
	 */
	public static final String USER_AGENT 							= "Lewa-MindJouster-V0.92";
	
	/**
	 * Request types
	 */
	public static final String REQUEST_TYPE_GET						= "get";
	public static final String REQUEST_TYPE_POST					= "post";
	public static final String REQUEST_TYPE_PUT						= "put";
	public static final String REQUEST_TYPE_DELETE					= "delete";
	
	/**
	 * Request header keys
	 */
	public static final String REQUEST_HEADER_STRING_USER_AGENT		= "User-Agent";
	public static final String REQUEST_HEADER_STRING_CONTENT_TYPE	= "Content-Type";
	public static final String REQUEST_HEADER_STRING_AUTHORIZATION	= "Authorization";
	
	/**
	 * Request parameter strings
	 */
	public final static String PARAM_SIGNATURE 						= "signature";
	public final static String PARAM_SECRET							= "secret";
	public final static String PARAM_FUDGE							= "fudge";
	public final static String PARAM_OK								= "ok";
	public final static String PARAM_DH								= "dh";
	public final static String PARAM_VERSION						= "version";
	public final static String PARAM_CID							= "cid";
	public final static String PARAM_IMEI							= "imei";
	public final static String PARAM_REG_TOKEN						= "reg_token";
	public final static String PARAM_ACCESS_TOKEN					= "access_token";
	
	public final static String PARAM_EMAIL							= "email";
	public final static String PARAM_EMAIL_NEW						= "new_email";
	public final static String PARAM_PASSWORD						= "password";
	public final static String PARAM_PASSWORD_NEW					= "new_password";
	
	public final static String PARAM_SERIALIZED_PACKAGES 			= "packages";
	public final static String PARAM_HASH							= "hash";
	
	public final static String PARAM_ITEMS							= "items";
	
	/**
	 * Response String Keys
	 */
	public final static String PAYLOAD_USER 						= "user";
	public final static String PAYLOAD_USER_EMAIL 					= "email";
	
	public final static String PAYLOAD_PACKAGES						= "packages";
	
	public final static String PAYLOAD_THEMES						= "themes";
	
	public final static String PAYLOAD_ERROR						= "error";
	public final static String PAYLOAD_ERROR_CODE					= "code";
	
	public final static String PAYLOAD_DH							= "dh";
	public final static String PAYLOAD_OK							= "ok";
	public final static String PAYLOAD_DEFINITIONS					= "definitions";
	
	/**
	 * Keys for 3rd party service access / permissions
	 */
	public final static String PARAM_ENTITY_UUID					= "entity";
	public final static String PARAM_ACCESS_KEY_PRIMARY				= "access_key_primary";
	public final static String PARAM_ACCESS_KEY_SECONDARY			= "access_key_secondary";
	public final static String PARAM_ACCESS_META_DATA				= "access_meta_data";	
	public final static String PAYLOAD_THIRDPARTY_KEYS				= "keys";
	public final static String PAYLOAD_ENTITY_ID					= "entity_id";
	public final static String PAYLOAD_ENTITY_UUID					= "entity_uuid";
	public final static String PAYLOAD_ENTITY_NAME					= "entity_name";
	public final static String PAYLOAD_ACCESS_KEY_PRIMARY			= "access_key_primary";
	public final static String PAYLOAD_ACCESS_KEY_SECONDARY			= "access_key_secondary";
	public final static String PAYLOAD_ACCESS_META_DATA				= "access_meta_data";
	
	/**
	 * Metadata keys for backoff strategy
	 */
	public final static String METADATA_BACKOFF_TICK_MS				= "api-backoff-tick-ms";
	public final static String METADATA_BACKOFF_OFFSET_MS			= "api-backoff-offset-ms";
	public final static String METADATA_BACKOFF_MIN_MS				= "api-backoff-min-ms";
	public final static String METADATA_BACKOFF_MAX_MS				= "api-backoff-max-ms";
	
	/**
	 * Broadcast actions
	 */
	public final static String ACTION_RETURN_ACCESS_TOKEN			= "action-return-access-token";
	public final static String ACTION_REGISTRATION_COMPLETE			= "event-registration-complete";
	
	/**
	 * Broadcast event: api request failed due to error
	 */
	public final static String EVENT_FAILED_DUE_TO_ERROR			= "event-failed-due-to-error";
	public final static String ERROR_INTERNET_CONNECTIVITY 			= "error-internet-connectivity";
	public final static String ERROR_CONNECTING_TO_HOST				= "error-connecting-to-host";
	public final static String KEY_ERROR_IN_INTENT_PAYLOAD			= "error";
	
	public final static String KEY_STAT_CONNECTION_IN_INTENT_PAYLOAD = "connection-state";
	public final static String KEY_STAT_CONNECTION_RETRIES			 = "connection-retries";
	public final static String KEY_STAT_VERBOSE_ERROR_MESSAGE		= "verbose-error-message";
	public final static String KEY_STAT_VERBOSE_ERROR_MESSAGE_LOCALIZED	= "verbose-error-message-localized";
	public final static String KEY_STAT_VERBOSE_ERROR_CAUSE			= "verbose-error-cause";
	
	/**
	 * Stock handler 'WHAT' codes
	 */
	public final static int WHAT_FAILURE 							= 3;
	/**
	 * Request objects report WHAT_SUCCESS with an APIResponse in obj, or WHAT_FAILURE with an
	 * APIException in obj; the request classes here never send WHAT_ERROR.
	 */
	public final static int WHAT_ERROR 								= 2;
	public final static int WHAT_SUCCESS							= 1;

	/**
	 * Stock retry and timeout constants for HTTP operations
	 */
	public static int RETRIES_MAX									= 10;
	/**
	 * Pause between attempts, in ms. With the default 10 attempts, sleeping alone adds up to 10 ×
	 * 2.5 s = 25 s before a failure is reported, because both retry loops also sleep after the
	 * last failed attempt.
	 */
	public final static int RETRY_SLEEP								= 2500;
	/**
	 * Used as both connect and read timeout, in ms, by the HttpClient-based POST/PUT paths.
	 */
	public final static int SOCKET_TIMEOUT							= 10000;
	
	// static attributes
	private static APIClient instance								= null;
	
	// internal state
	private Context context;
	private String tempBuffer										= "";
	
	/**
	 * One-shot override of the attempt count. Zero or negative means RETRIES_MAX is used; each
	 * request object sets it back to 0 when its loop ends, so it applies to one request only.
	 */
	private int customMaxRetries 									= 0;
	
	private APIClient(Context context) {
		this.context = context;
	}
	
	/**
	 * Retrieves the singleton instance of the API client
	 * 
	 * @param context
	 * 		Activity or service context for receiving state / service updates
	 * @return
	 * 		The API client for making and sniffing API requests / responses
	 */
	public static APIClient getInstance(Context context) {
		// Only the context given on the first call is kept; contexts passed on later calls are
		// ignored.
		if (APIClient.instance == null) {
			APIClient.instance = new APIClient(context);
		}
		return APIClient.instance;
	}
	
	/**
	 * Retrieves the application context for the API client.
	 * 
	 * @return
	 * 		The context used upon API client instantiation
	 */
	public Context getApplicationContext() {
		return this.context;
	}
	
	/**
	 * Sets a temporary buffer value
	 * (for temporarily storing the response from a request
	 * that needs to be processed further before presented back to the requester)
	 * 
	 * @param buffer
	 * 		The buffer as an arbitrary textual String
	 */
	public void setTempBuffer(String buffer) {
		this.tempBuffer = buffer;
	}
	
	/**
	 * Retrieves the previously set temporary buffer value
	 * 
	 * @return
	 * 		The buffer as an arbitrary String; or, blank
	 */
	public String getTempBuffer() {
		return this.tempBuffer;
	}
	
	/**
	 * Retrieves a fresh instance of an API-compatible request object; used for making service calls to Lewa.
	 * 
	 * @return
	 * 		The API request object ready for use
	 */
	public APIRequest getNewRequest() {
		LewaComponentCache componentCache	= LewaComponentCache.getInstance(this.context);
		return new APIRequest((APISecurityHelper) componentCache.getComponent("APISecurityHelper"));
	}
	
	/**
	 * Retrieves a new API client response object; used for housing and sniffing the results of API calls
	 * 
	 * @return
	 * 		The fresh API client response object; ready to make use of
	 */
	public APIResponse getNewResponse() {
		return new APIResponse();
	}
	
	/**
	 * A failed connection throws IOException: makeRequest returns null, and readLine on the null
	 * reader raises NullPointerException. Read errors after a connection opens propagate too, once
	 * the reader is closed.
	 */
	public static String makeRawRequest(String url) throws IOException {
		BufferedReader reader = APIClient.SimpleHTTP.makeRequest(url);
		String output = "";
		String row = "";
		
		try {
			// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
			while ((row = reader.readLine()) != null) {
				output += row;
			}
		} catch (IOException ioException) {
			reader.close();
			throw ioException;
		} catch (NullPointerException npException) {
			// no reader available: the connection failed
			throw new IOException("could not connect to " + url);
		}
		
		if (reader != null) {
			reader.close();
		}
		
		return output;
	}
	
	/**
	 * Synchronous, single-attempt form request. type must be exactly "post" or "put"
	 * (case-sensitive), because the response is read unconditionally after execution. An
	 * IOException from execute, a protocol error among them, propagates, and so does a failure to
	 * get the content; encoding and read errors are only logged.
	 */
	public APIResponse makeTypedRequest(APIRequest request, String type) throws IOException {
		Log.d("APIClient", String.format("makeTypedRequest() type: %s", type));
		
		HttpPost httpPost		= null;
		HttpPut httpPut			= null;
		
		HttpParams httpParameters = new BasicHttpParams();
        
		HttpConnectionParams.setConnectionTimeout(httpParameters, SOCKET_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        
        if (type.equals("post")) {
        	httpPost = new HttpPost(request.getURL());
        }
        
        if (type.equals("put")) {
        	httpPut = new HttpPut(request.getURL());
        }
        
        Log.d("APIClient", "done...");

		// The capacity of 2 is only an initial size; the list grows to hold every parameter.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		Bundle params		= request.getParams();
		Iterator<String> iter = params.keySet().iterator();
		
		while (iter.hasNext()) {
			String key	= iter.next();
			// Bundle.getString yields null for a key whose value is not a String.
			String value = params.getString(key);
			
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}
	    
		try {
			if (type.equals("post")) {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			
			if (type.equals("put")) {
				httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			
		} catch (UnsupportedEncodingException e) {
					Log.e("APIClient", ("UnsupportedEncodingException: " + e.getMessage()));
		}
		
		HttpResponse httpResponse = null;
		
	    try {
	    	if (type.equals("post")) {
				httpResponse = httpClient.execute(httpPost);
			}
	    	
	    	if (type.equals("put")) {
				httpResponse = httpClient.execute(httpPut);
			}
		} catch (ClientProtocolException e) {
					Log.e("APIClient", ("ClientProtocolException: " + e.getMessage()));
					throw e;
		} 
	    
	    HttpEntity entity = httpResponse.getEntity();

	    InputStream stream = null;
	    
		try {
			stream = entity.getContent();
		} catch (IllegalStateException e) {
					Log.e("APIClient", ("IllegalStateException: " + e.getMessage()));
					throw new IOException(e);
		} catch (IOException e) {
					Log.e("APIClient", ("IOException: " + e.getMessage()));
					throw e;
		}
	    
	    // No charset is given, so the body is decoded with the platform default.
	    InputStreamReader reader = new InputStreamReader(stream);
	    BufferedReader buffer = new BufferedReader(reader);
	    
	    String output = "";
	    String row = "";
	    
	    try {
			while ((row = buffer.readLine()) != null) {
				Log.d(APIClient.TAG, row);
				
				output += row;
			}
			buffer.close();
		} catch (IOException e) {
			
			Log.e("APIClient", ("IOException: " + e.getMessage()));
		}
	    
	    APIResponse response = new APIResponse();
	    response.setResponse(output);
	    
		return response;		
	}
	
	/**
	 * Makes an on-the-calling thread request to the remote API server and sniffs the response for errors.
	 * 
	 * @param request
	 * 		The request to be made
	 * 
	 * @return
	 * 					The response, free of error conditions
	 * 
	 * @throws APIException
	 * 					In the event that the response indicates an error condition
	 * @throws IOException
	 *	 				Probably a connectivity problem with the device, or the API server is offline
	 */
	public APIResponse makeGetRequest(APIRequest request) throws APIException, IOException {
		APIResponse response 	= new APIResponse();
		
		// fetch raw response
		String fullURL			= request.getFullURL();
		String rawResponse 		= APIClient.makeRawRequest(fullURL);

		// set raw response back
		response.setResponse(rawResponse);
		JSONObject json = response.getResponseJSON();

		// sniff the response for exceptions
		APIException.sniffResponse(json);
		
		// should reach this point only in the absence of thrown APIException
		return response;
	}
	// end makeGetRequest...
	
	/**
	 * Makes a GET request to the remote API server through a ThreadedGetRequest, whose run method
	 * is invoked directly; the result is delivered to the handler
	 * 
	 * @param request
	 * 		The request to make
	 * @param responseHandler
	 * 		The response handler to process the result
	 * 
	 * @return
	 * 				The request thread object
	 */
	public ThreadedGetRequest makeThreadedGetRequest(APIRequest request, Handler responseHandler) {
		// run() is called directly rather than start(), so the retry loop, its sleeps and the
		// handler callback all execute on the calling thread before this returns; the returned
		// Thread is never started.
		ThreadedGetRequest thread = new ThreadedGetRequest(request, responseHandler);
		thread.run();
		return thread;
	}
	
	/**
	 * Makes a single GET request; and, will attempt to retry the specified number of times before failing.
	 * 
	 * @param request
	 * 				The request to be made
	 * @param responseHandler
	 * 				The response handler to process the result
	 * @param maxRetries
	 * 				The number of times to retry should the connection request fail before giving up
	 * @return
	 * 				The request thread object
	 */
	public ThreadedGetRequest makeThreadedGetRequest(APIRequest request, Handler responseHandler, int maxRetries) {
		// Stored on the shared instance and consumed by the run below, which resets it to 0.
		this.customMaxRetries = maxRetries;
		ThreadedGetRequest thread = new ThreadedGetRequest(request, responseHandler);
		thread.run();
		return thread;
	}
	
	/**
	 * Makes a non-GET request type to the remote API server; as defined by the input request type, through a
	 * ThreadedTypedRequest whose run method is invoked directly.
	 * 
	 * @param request
	 * 		The request to be made
	 * @param responseHandler
	 * 		The response handler to process the result
	 * 
	 * @return
	 * 				The request thread object
	 */
	public ThreadedTypedRequest makeThreadedTypedRequest(APIRequest request, String type, Handler responseHandler) {
		ThreadedTypedRequest thread = new ThreadedTypedRequest(request, type, responseHandler);
		thread.run();
		return thread;
	}
	
	public ThreadedTypedRequest makeThreadedTypedRequest(APIRequest request, String type, Handler responseHandler, int maxRetries) {
		this.customMaxRetries = maxRetries;
		ThreadedTypedRequest thread = new ThreadedTypedRequest(request, type, responseHandler);
		thread.run();
		return thread;
	}
	
	/**
	 * Attempts a GET up to retries_max times, broadcasting each failure, then reports to the
	 * handler exactly once.
	 */
	class ThreadedGetRequest extends Thread {
		
		public APIRequest request;
		
		private Handler handler;
		
		public ThreadedGetRequest(APIRequest request, Handler responseHandler) {
			this.request	= request;
			this.handler	= responseHandler;
		}
		
		public void run() {
			int retry			= 0;
			// Example: customMaxRetries 3 gives at most 3 attempts; 0 falls back to RETRIES_MAX.
			int retries_max		= (customMaxRetries > 0) ? customMaxRetries : RETRIES_MAX;
			APIResponse response 	= null;
			String output		= "";
			boolean errors		= false;
			
			Log.d(APIClient.TAG, String.format("threaded get running: %s", request.getRequestId()));
			
			Log.d(APIClient.TAG, request.getFullURL());
			
			while (retry < retries_max) {
				if (retry > 0) {
					Log.i(APIClient.TAG, String.format("attempting retry... (%d/%d)", retry, retries_max));
				}
				
				// reset output
				output = "";
				
				// obtain response as raw text
				errors = false;
				BufferedReader buffer	= null;
				URL urlObj  			= null;
				
				// Placeholder only; a fresh response is built once a body has been read.
				response = new APIResponse(request.getFullURL());
				
				String row = "";
				
				try {
					urlObj = new URL(request.getFullURL());
					URLConnection urlConn = urlObj.openConnection();
					InputStreamReader sReader = new InputStreamReader(urlConn.getInputStream());
					buffer = new BufferedReader(sReader);
					
					if (!"".equals(request.getRequestId())) {
						Log.d(APIClient.TAG, ("buffering response: " + request.getRequestId()));	
					}
										
					while ((row = buffer.readLine()) != null) {
						output += row;
					}					
					
					buffer.close();
					Log.d(APIClient.TAG, output);
				
				} catch (IOException ioException) {
					
					// Sent on every failed attempt, not just the last, so listeners may receive
					// several broadcasts for one request.
					Intent intent = new Intent(EVENT_FAILED_DUE_TO_ERROR);
					intent.putExtra(KEY_ERROR_IN_INTENT_PAYLOAD, ERROR_CONNECTING_TO_HOST);
					
					// check for general internet connectivity
					intent.putExtra(KEY_STAT_CONNECTION_IN_INTENT_PAYLOAD, LewaUtils.checkNetworkInfo(context));
					
					// Zero-based count of earlier failures: the first failure reports 0.
					intent.putExtra(KEY_STAT_CONNECTION_RETRIES, retry);
					
					// add the i/o exception details as data to intent
					intent.putExtra(KEY_STAT_VERBOSE_ERROR_MESSAGE, ioException.getMessage());
					intent.putExtra(KEY_STAT_VERBOSE_ERROR_MESSAGE_LOCALIZED, ioException.getLocalizedMessage());
					intent.putExtra(KEY_STAT_VERBOSE_ERROR_CAUSE, ioException.getCause());
					
					// send it off
					context.sendBroadcast(intent);					
					
					// set errors flag
					errors = true;
					
					retry += 1;
					
					// log error
					Log.e(APIClient.TAG, "failed to connect...");
					
					// sleep
					try {
						// An interrupt only cuts this sleep short; the loop carries on with the
						// next attempt.
						sleep(RETRY_SLEEP);
					} catch (InterruptedException interrupted) {
						interrupted.printStackTrace();
					}
				}
				
				// Output is reset at the top of each attempt, so text from a failed read never
				// carries into a later successful one.
				if (!errors) {
					break;
				}
			}
			
			// reset custom retry property
			customMaxRetries = 0;
			
			Log.d(APIClient.TAG, ("errors? " + errors));
			
			if (!errors) {
				// create new response object and set the raw text
				Log.d(APIClient.TAG, "create new response object, prepare to deliver to caller");
				response = new APIResponse();
				response.setRequestId(request.getRequestId());
				response.setResponse(output);
				
				// customMaxRetries was already reset above, so a definitions fetch started from
				// here uses the default attempt count rather than this request's override.
				checkDefinitions(request, response);
				
				// obtain a new message so that it can be associated with the handler
				Message message = handler.obtainMessage();
				
				// build success message
				message.what = APIClient.WHAT_SUCCESS;
				// handleMessage is called directly instead of sending the message, so the
				// Handler's Looper is bypassed and the callback runs on this thread.
				message.obj = response;
				
				Log.d(APIClient.TAG, String.format("%s -> sending back to handler", request.getRequestId()));
				
				// invoke callback
				handler.handleMessage(message);
				
				return;
			}
			
			// if at this point, errors obviously occurred
			// send exception back
			Log.d(APIClient.TAG, String.format("%s -> sending exception back to handler", request.getRequestId()));
			
			// create new exception object
			APIException exception = new APIException();
			exception.setErrorCode("ERROR_FAILED_TO_CONNECT");
			// The gap between "API" and "server" is U+3000, not an ASCII space; code matching this
			// text must match it exactly.
			exception.setErrorDescription("The client could not connect to remote API\u3000server");
			
			// obtain a new message so that it can be associated with the handler
			Message message = handler.obtainMessage();
			
			// build send
			message.what = APIClient.WHAT_FAILURE;
			message.obj = exception;
			
			// invoke callback
			handler.handleMessage(message);
		}
		
	}
	// end internal class ThreadedGetRequest...
	
	/**
	 * Overrides the normal thread method of run;
	 */
	class ThreadedTypedRequest extends Thread {
		/**
		 * Expected to be "post" or "put"; matching is exact and case-sensitive.
		 */
		private String type;
		public APIRequest request;
		
		private Handler handler;
		
		public ThreadedTypedRequest(APIRequest request, String type, Handler responseHandler) {
			this.request				= request;
			this.type					= type;
			this.handler				= responseHandler;
		}
		
		public void run() {
			int retry			= 0;
			int retries_max		= (customMaxRetries > 0) ? customMaxRetries : RETRIES_MAX;
			String output		= "";
			boolean errors		= false;
			
			Log.d(APIClient.TAG, "ThreadedTypedRequest running...");
			
			while (retry < retries_max) {
				
				Log.d(APIClient.TAG, String.format("retry: %d, max_retries: %d, errors: %s", retry, retries_max, errors));
				
				// reset output
				output = "";
				
				// Each attempt starts clear; any stage below that fails sets the flag, which
				// triggers another attempt.
				errors = false;

				Log.d(APIClient.TAG, String.format("threaded %s running having id: %s", type.toUpperCase(), request.getRequestId()));
				
				HttpPost httpPost		= null;
				HttpPut httpPut			= null;
				
				HttpParams httpParameters = new BasicHttpParams();
		        
				HttpConnectionParams.setConnectionTimeout(httpParameters, SOCKET_TIMEOUT);
		        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		        
		        // A new client is built for each attempt, so no connection state carries over
		        // between retries.
		        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		        
		        if (type.equals("post")) {
		        	httpPost = new HttpPost(request.getURL());
		        }
		        
		        if (type.equals("put")) {
		        	httpPut = new HttpPut(request.getURL());
		        }

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				
				Bundle params		= request.getParams();
				Iterator<String> iter = params.keySet().iterator();
				
				while (iter.hasNext()) {
					String key	= iter.next();
					String value = params.getString(key);
					
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}
			    
				try {
					if (type.equals("post")) {
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					}
					
					if (type.equals("put")) {
						httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					}
					
				} catch (UnsupportedEncodingException e) {
							Log.e("APIClient", ("UnsupportedEncodingException: " + e.getMessage()));
							
							errors = true;
				}
				
				HttpResponse httpResponse = null;
				
			    try {
			    	if (type.equals("post")) {
						httpResponse = httpClient.execute(httpPost);
					}
			    	
			    	if (type.equals("put")) {
						httpResponse = httpClient.execute(httpPut);
					}
				} catch (ClientProtocolException e) {
							Log.e("APIClient", ("ClientProtocolException: " + e.getMessage()));
							
							errors = true;
				} catch (IOException e) {
							Log.e("APIClient", ("httpClient.execute() - IOException: " + e.getMessage()));
							
							errors = true;
				}
			    
			    // A null response means execution failed or no request was built, and reading is
			    // skipped.
			    if (httpResponse != null) {
			    	HttpEntity entity = httpResponse.getEntity();
			    	
			    	InputStream stream = null;
				    
					try {
						stream = entity.getContent();
					} catch (IllegalStateException e) {
								Log.e("APIClient", ("IllegalStateException: " + e.getMessage()));
								
								errors = true;
					} catch (IOException e) {
								Log.e("APIClient", ("entity.getContent() - IOException: " + e.getMessage()));
								
								errors = true;
					}
				    
				    // Without a stream errors is already set, and the attempt is retried.
				    if (stream != null) {
					    InputStreamReader reader = new InputStreamReader(stream);
					    BufferedReader buffer = new BufferedReader(reader);
				    
					    String row = "";
				    
					    Log.d("APIClient", "begin reading from output buffer");
				    
					    try {
							while ((row = buffer.readLine()) != null) {
								Log.d("APIClient", ("line: " + row));
							
								output += row;
							}
						
							buffer.close();
						} catch (IOException e) {						
							Log.e("APIClient", ("buffer.readLine() - IOException: " + e.getMessage()));
							Log.e("APIClient", "occured while reading from output buffer");
						
							errors = true;
						}
				    }
				    Log.d("APIClient", "finished reading from buffer");
			    }
			    
			    
			    Log.d(APIClient.TAG, ("errors? " + errors));
			    
			    
			    if (!errors) {
			    	break;
			    }
				
			    // Reached only after a failed attempt; the sleep below also runs after the final
			    // one.
			    retry += 1;
				
				// log error
				Log.e(APIClient.TAG, "failed to connect...");
				
				// sleep
				try {
					sleep(APIClient.RETRY_SLEEP);
				} catch (InterruptedException interrupted) {
					interrupted.printStackTrace();
				}
				
				Log.i(APIClient.TAG, String.format("attempting retry... (%d/%d)", retry, retries_max));
			}
			
			// reset custom retry property
			customMaxRetries = 0;
			
			if (!errors) {
				// create new response object and set the raw text
				APIResponse response = new APIResponse();
				response.setRequestId(request.getRequestId());
				response.setResponse(output);
				
				// Same rule as the GET path: customMaxRetries is already 0 here, so any follow-up
				// fetch uses the default attempt count.
				checkDefinitions(request, response);
				
				// obtain a new message so that it can be associated with the handler
				Message message = handler.obtainMessage();
				
				// build success message
				message.what = APIClient.WHAT_SUCCESS;
				message.obj = response;
				
				// invoke callback
				handler.handleMessage(message);
				
				return;
			}
			
			// if at this point, errors obviously occurred
			
			// create new exception object
			APIException exception = new APIException();
			exception.setErrorCode("ERROR_FAILED_TO_CONNECT");
			exception.setErrorDescription("The client could not connect to remote API\u3000server");
			
			// obtain a new message so that it can be associated with the handler
			Message message = handler.obtainMessage();
			
			// build send
			message.what = APIClient.WHAT_FAILURE;
			message.obj = exception;
			
			// invoke callback
			handler.handleMessage(message);
		}
		
	}
	
	/**
	 * Compares the hash in the response's "dh" field with the stored definitions hash and, when
	 * they differ, fetches fresh definitions through defsHandler. Whether or not a fetch is made,
	 * the cache instance is released at the end.
	 */
	private void checkDefinitions(APIRequest request, APIResponse response) {
		// The definitions fetch is itself a GET that ends up here; without this check, each fetch
		// would start another one.
		if (request.getRequestId().equals("definitions")) {
			// recursion prevention
			return;
		}
		
		// obtain current definitions hash
		LewaComponentCache componentCache	= LewaComponentCache.getInstance(this.context);
		LewaContentDAO dao 					= (LewaContentDAO) componentCache.getComponent("LewaContentDAO");
		
		String localDH 						= dao.getData(LewaContentDAO.DATA_SOURCE_DATABASE, "definitions_hash");
		String remoteDH						= null;
		
		try {
			JSONObject json		= response.getResponseJSON();
			if (json != null && json.has(APIClient.PAYLOAD_DH)) {
				remoteDH = json.getString(APIClient.PAYLOAD_DH);	
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, String.format("ldefs [%s] : rdefs [%s]", localDH, remoteDH));
		
		// If "dh" is absent or the reply is not JSON, no comparison or fetch happens. A null
		// stored hash together with any remote hash triggers a fetch.
		if (remoteDH != null) {
			// perform comparison
			if (!remoteDH.equals(localDH)) {
				Log.d(TAG, "get new definitions");
				
				// get new ones
				Bundle meta = (Bundle) componentCache.getComponent("MetaData");
				
				// make a get request to grab the data
				request = getNewRequest();
				request.setURL(meta.getString("definitions"));
				request.setRequestId("definitions");
				
				// Runs synchronously, so on success defsHandler has already handled the new
				// definitions before this method goes on.
				makeThreadedGetRequest(request, defsHandler);
				
			} else {
				Log.d(TAG, "definitions up-to-date, nothing left to do");
			}
		}

		// release cache instance
		componentCache.nullifyInstance();
	}
	
	/**
	 * Receives the result of the definitions fetch. Errors found by sniffResponse are only logged;
	 * definitions are stored only when the reply is JSON, "ok" is true and a "definitions" key is
	 * present.
	 */
	private Handler defsHandler	= new Handler() {
		@Override
		public void handleMessage(Message message) {
			// failure messages carry an APIException rather than a response
			if (message.what != APIClient.WHAT_SUCCESS) {
				return;
			}
			
			APIResponse response = (APIResponse) message.obj;
			
			response.setRequestId("definitions");
			
			JSONObject json = response.getResponseJSON();
			
			try {
				APIException.sniffResponse(json);
			} catch (APIException e1) {
				e1.printStackTrace();
			}
			
			try {
				if (json != null && json.has(APIClient.PAYLOAD_OK) && json.getBoolean(APIClient.PAYLOAD_OK)) {
					if (json.has(APIClient.PAYLOAD_DEFINITIONS)) {
						LewaComponentCache componentCache	= LewaComponentCache.getInstance(context);
						
						APIDefinitions defs = (APIDefinitions) componentCache.getComponent("APIDefinitions");
						defs.setDefinitions(json, false);
						
						// release cache instance
						componentCache.nullifyInstance();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
	};
	
	
	/**
	 * Opens a plain URLConnection and returns a reader over its body, or null when the URL is
	 * malformed or the connection fails. It never throws, and the caller must close the reader.
	 */
	public static class SimpleHTTP {
		public static final String TAG = "SimpleHTTP";
		
		public static BufferedReader makeRequest(String url) {
			BufferedReader buffer	= null;
			URL urlObj  			= null;
			
			try {
				urlObj = new URL(url);
				URLConnection urlConn = urlObj.openConnection();
				InputStreamReader sReader = new InputStreamReader(urlConn.getInputStream());
				buffer = new BufferedReader(sReader);
				
			} catch (MalformedURLException muException) {
				Log.e(TAG, "malformed URL");
				
			} catch (IOException ioException) {
				Log.e(TAG, "i/o exception while iter");
			}
			
			Log.d(TAG, String.format("BufferedReader is null? %s", (buffer == null)));
			
			return buffer;
		}
	}
	
	class InputStreamReaderException extends Exception {
		
		/**
		 * serial uid
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * message for exception
		 */
		private String message = "Input stream reader failing to ready";
		
		public InputStreamReaderException() {
			
		}
		
		/**
		 * Always returns the same fixed text.
		 */
		@Override
		public String getMessage() {
			return this.message;
		}
	}
}
