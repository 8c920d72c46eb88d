/*
 * Holds a fixed table from error code strings to readable descriptions and serves it through one
 * shared instance. The constructor pairs each code constant with its _STRING text. fetchString
 * looks a code up and returns an empty string for any code not in the table. APIException uses it
 * to fill its own description and the text for each cause code it reads from a reply.
 */
package com.obvitix.core.base;

import java.util.HashMap;

public class APIErrorMap {
	/**
	 * Each code constant is a map key paired with the _STRING constant of the same stem.
	 * APIException looks up codes read from a reply against these keys, so a server code only gets
	 * a description if it equals one of these values exactly.
	 */
	public static final String UNEXPECTED_RESPONSE = "FUCK";
	public static final String CLIENT_IO_EXCEPTION = "DAMN";
	public static final String CLIENT_FORBIDDEN = "USER_NOT_REGISTERED";
	public static final String CLIENT_DATABASE_BROKEN = "CLIENT_DB_PROBLEMS";
	public static final String YII_SERVER_ERROR = "HTTP404";
			
	// General HTTP Status Codes	
	public static final String ERROR_FAILED_TO_CONNECT = "ERROR_FAILED_TO_CONNECT";
	public static final String ERROR_BAD_REQUEST = "E400";
	public static final String ERROR_FORBIDDEN = "E403";
	public static final String ERROR_NOT_FOUND = "E404";
	public static final String ERROR_ILLEGAL_VERB = "E405";
	public static final String ERROR_CONFLICT = "E409";
	public static final String ERROR_SERVER_ERROR = "E500";
	public static final String ERROR_SERVICE_UNAVAILABLE = "E503";
	
	// Application Error Codes
	public static final String ERROR_USER_NOT_VERIFIED = "E600";
	public static final String ERROR_ACCESS_TOKEN_EXPIRED = "E601";
	public static final String ERROR_VELOCITY_EXCEEDED = "E602";
	
	// Client Depedent Error Codes
	public static final String STRING_VALUE_MISSING = "S100";
	public static final String STRING_VALUE_INVALID = "S101";
	public static final String STRING_VALUE_CONFLICT = "S102";
	public static final String STRING_VALUE_DOES_NOT_IDENTIFY_KNOWN_RESOURCE = "S103";
	
	// General HTTP Status Codes
	public static final String ERROR_FAILED_TO_CONNECT_STRING = "The client could not connect to remote API　server";
	public static final String ERROR_BAD_REQUEST_STRING = "The client suppled insufficient or bad parameters. Client may retry the request with correct parameters.";
	public static final String ERROR_FORBIDDEN_STRING = "Client is forbidden from accessing the requested resource. The client should not retry the request unless it acquires sufficient privileges to perform the operation.";
	public static final String ERROR_NOT_FOUND_STRING = "The client attempted to access a non-existent resource. Client should not retry the request.";
	public static final String ERROR_ILLEGAL_VERB_STRING = "The client requested a resource with an illegal or unrecognized HTTP verb (e.g., POST, GET).";
	public static final String ERROR_CONFLICT_STRING = "Client attempted to alter a resource in a way that would create a conflict. The client should resolve the conflict then retry the request.";
	public static final String ERROR_SERVER_ERROR_STRING = "The server encountered an unexpected condition which prevented it from  satisfying the request. The client may repeat the request at a later time.";
	public static final String ERROR_SERVICE_UNAVAILABLE_STRING = "The server is currently unable to handle the request due to a temporary  overloading or maintenance of the server. The client may repeat the  request at a later time.";
	
	// Application Error Codes
	public static final String ERROR_USER_NOT_VERIFIED_STRING = "The server could not satisfy the request because the user's account is not verified.";
	public static final String ERROR_ACCESS_TOKEN_EXPIRED_STRING = "The client attempted to access a protected resource with an expired  access token. The client should acquire a new access token and repeat the request.";
	public static final String ERROR_VELOCITY_EXCEEDED_STRING = "Server denied the request because the client is making requests too quickly. The client should repeat the request at a later time.";
	
	// LEWA CLient Errors
	public static final String UNEXPECTED_RESPONSE_STRING = "Some shit happened... the server returned some shit that I am not able parse";
	public static final String CLIENT_IO_EXCEPTION_STRING = "Damn, client's internet connection dropped";
	public static final String CLIENT_FORBIDDEN_STRING = "The user has not been registered, prohibiting access";
	public static final String CLIENT_DATABASE_BROKEN_STRING = "The user's database has some problems saving";
	public static final String YII_SERVER_ERROR_STRING = "This server uri is invalid";
	
	// API Client Depedent Error Codes	
	public static final String STRING_VALUE_MISSING_STRING = "Expected parameter is missing";
	public static final String STRING_VALUE_INVALID_STRING = "Supplied parameter is invalid";
	public static final String STRING_VALUE_CONFLICT_STRING = "Supplied parameter cannot be accepted due to a conflict";
	public static final String STRING_VALUE_DOES_NOT_IDENTIFY_KNOWN_RESOURCE_STRING = "Could not locate the resource matching supplied parameter";
	
	
	/**
	 * Created eagerly when the class initializes, so getInstance needs no null check and always
	 * returns this same object.
	 */
	private static final APIErrorMap instance = new APIErrorMap();
	/**
	 * No method here adds or removes entries after construction.
	 */
	private HashMap<String, String> map = null;
	
	
	/**
	 * Registers 20 pairs, and every code value is currently distinct. If two constants ever shared
	 * a value, the later put would replace the earlier description, and fetchString would return
	 * only that one.
	 */
	private APIErrorMap() {
		map = new HashMap<String, String>();
		map.put(UNEXPECTED_RESPONSE, UNEXPECTED_RESPONSE_STRING);
		map.put(CLIENT_IO_EXCEPTION, CLIENT_IO_EXCEPTION_STRING);
		map.put(CLIENT_FORBIDDEN, CLIENT_FORBIDDEN_STRING);
		map.put(CLIENT_DATABASE_BROKEN, CLIENT_DATABASE_BROKEN_STRING);
		map.put(YII_SERVER_ERROR, YII_SERVER_ERROR_STRING);
		
		
		map.put(ERROR_FAILED_TO_CONNECT, ERROR_FAILED_TO_CONNECT_STRING);
		map.put(ERROR_BAD_REQUEST, ERROR_BAD_REQUEST_STRING);
		map.put(ERROR_FORBIDDEN, ERROR_FORBIDDEN_STRING);
		map.put(ERROR_NOT_FOUND, ERROR_NOT_FOUND_STRING);
		map.put(ERROR_ILLEGAL_VERB, ERROR_ILLEGAL_VERB_STRING);
		map.put(ERROR_CONFLICT, ERROR_CONFLICT_STRING);
		map.put(ERROR_SERVER_ERROR, ERROR_SERVER_ERROR_STRING);
		map.put(ERROR_SERVICE_UNAVAILABLE, ERROR_SERVICE_UNAVAILABLE_STRING);		
		map.put(ERROR_USER_NOT_VERIFIED, ERROR_USER_NOT_VERIFIED_STRING);
		map.put(ERROR_ACCESS_TOKEN_EXPIRED, ERROR_ACCESS_TOKEN_EXPIRED_STRING);
		map.put(ERROR_VELOCITY_EXCEEDED, ERROR_VELOCITY_EXCEEDED_STRING);
		map.put(STRING_VALUE_MISSING, STRING_VALUE_MISSING_STRING);
		map.put(STRING_VALUE_INVALID, STRING_VALUE_INVALID_STRING);
		map.put(STRING_VALUE_CONFLICT, STRING_VALUE_CONFLICT_STRING);
		map.put(STRING_VALUE_DOES_NOT_IDENTIFY_KNOWN_RESOURCE,
				STRING_VALUE_DOES_NOT_IDENTIFY_KNOWN_RESOURCE_STRING);
	}
	
	/**
	 * Returns the shared table. The private constructor leaves no way to build another.
	 */
	public static APIErrorMap getInstance() {
		return instance;
	}
	
	/**
	 * containsKey guards the lookup, so an unknown code gives an empty string rather than null. A
	 * null code is also absent and gives an empty string. Example: fetchString(ERROR_CONFLICT)
	 * returns ERROR_CONFLICT_STRING, while a code the map lacks returns an empty string.
	 */
	public String fetchString(String code) {
		if(map.containsKey(code))
			return map.get(code);
		else
			return "";
		
	}
	
}
