/*
 * Static helpers used across the app. They match and mask email addresses, check password length,
 * and convert between `Bundle`, `ContentValues`, `HashMap`, JSON and query strings. They also read
 * network state and app version info and build random letter strings. The methods share no state
 * apart from the constants and the public `letters` array.
 */
package com.obvitix.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LewaUtils {

    public final static String TAG = "LewaUtils";
    public final static String REGEX_EXTRACT_EMAIL_DOMAIN = ".*?@(.*?\\.\\w{2,4})";
    public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
	    "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    public final static int strNums = 4;
    public final static String OBFUSCATION_STRING = "*";

    /**
     * extracts the domain from the passed in email address and returns it, or an empty string if no matches were found
     * 
     * @param emailAddress
     */
    public static String extractEmailAddressDomain(String emailAddress) {
	String emailDomain = "";
	Pattern pattern = Pattern.compile(REGEX_EXTRACT_EMAIL_DOMAIN);
	Matcher matcher = pattern.matcher(emailAddress);
	boolean hasMatches = matcher.matches();
	if (hasMatches) {
	    /* extract domain */
	    emailDomain = matcher.group(1);
	    Log.d(TAG, "email domain: " + emailDomain);
	}
	return emailDomain;
    }

    /**
     * matches the address against an email pattern; returns its domain or the address itself,
     * or an empty string if it does not match
     */
    public static String validateEmail(String emailAddress, boolean returnDomain) {
	String emailDomain = "";
	Log.d(TAG, "attempting to match on: " + emailAddress);

	Pattern pattern = Pattern.compile(".+@(.+\\.[a-z0-9]{2,4})");
	Matcher matcher = pattern.matcher(emailAddress);
	boolean hasMatches = matcher.matches();
	int limit = matcher.groupCount();
	Log.d(TAG, String.format("has matches? %s, number of groups: %d", hasMatches, limit));
	if (hasMatches) {
	    emailDomain = matcher.group(1);
	    for (int i = 0; i <= limit; i++) {
		Log.d(TAG, String.format("match: %s", matcher.group(i)));
	    }
	} else {
	    // With no match, both the domain and the address are empty strings, whichever one
	    // `returnDomain` picks.
	    emailAddress = "";
	}
	if (returnDomain) {
	    return emailDomain;
	} else {
	    return emailAddress;
	}
    }

    public static boolean validatePassword(String password) {
	boolean passwordOK = false;
	// Accepts lengths 6 to 20 inclusive; the password must not be null.
	if (password.length() >= 6 && password.length() <= 20) {
	    passwordOK = true;
	}
	Log.d(TAG, "password ok? " + passwordOK);
	return passwordOK;
    }

    public static String replaceUserNameInEmail(String emailAddress) {
	Log.d(TAG, "attempt to break down email address: " + emailAddress);
	String newEmailAddress = "";
	// Group 1 is everything before the first '@', and group 2 is the rest, which may not contain
	// '$'.
	Pattern pattern = Pattern.compile("([^@]+)@([^$]+)");
	Matcher matcher = pattern.matcher(emailAddress);
	boolean hasMatches = matcher.matches();
	int limit = matcher.groupCount();
	Log.d(TAG, String.format("has matches? %s, number of groups: %d", hasMatches, limit));
	if (hasMatches) {
	    String userName = matcher.group(1);
	    String domain = matcher.group(2);
	    Log.d(TAG, String.format("u: %s..., d: %s", userName.substring(0, 1), domain));
	    if (userName.length() >= 3) {
		for (int i = 0; i < userName.length(); i++) {
		    if (i == 0) {
			// first
			newEmailAddress += userName.substring(i, (i + 1));
		    } else if ((i + 1) == userName.length()) {
			// last
			newEmailAddress += userName.substring(i);
		    } else {
			// middle
			newEmailAddress += OBFUSCATION_STRING;
		    }
		}
		Log.d(TAG, "new email: " + newEmailAddress);
		newEmailAddress = String.format("%s@%s", newEmailAddress, domain);
	    } else {
		// A user part shorter than 3 characters returns just "**", without the domain.
		newEmailAddress += "**";
	    }
	} else {
	    Log.e(TAG, "failed to x out email address");
	}
	return newEmailAddress;
    }

    public static void statBundle(Bundle bundle) {
	Iterator<String> iter = bundle.keySet().iterator();

	while (iter.hasNext()) {
	    String key = iter.next();
	    // is it a bundle?
	    if (bundle.get(key) instanceof Bundle) {
		statBundle((Bundle) bundle.get(key));
	    } else {
		// Nested bundles are walked recursively; any other value that isn't a String reads back as
		// null.
		String value = bundle.getString(key);
		Log.i(TAG, String.format("k: %s, v: %s", key, value));
	    }
	}
    }

    /**
     * Values are read with `getString`, so values that aren't strings come through as null.
     */
    public static ContentValues bundleToContentValues(Bundle data) {
	ContentValues cv = new ContentValues();
	Iterator<String> i = data.keySet().iterator();
	String key = "";
	String value = "";
	while (i.hasNext()) {
	    key = i.next().toString();
	    value = data.getString(key);
	    cv.put(key, value);
	}
	return cv;
    }

    public static Bundle hashMapToBundle(HashMap<String, String> hashMap) {
	Bundle bundle = new Bundle();
	Iterator<String> i = hashMap.keySet().iterator();
	String key = "";
	String value = "";
	while (i.hasNext()) {
	    key = i.next().toString();
	    value = hashMap.get(key);
	    bundle.putString(key, value);
	}
	return bundle;
    }

    public static HashMap<String, String> bundleToHashMap(Bundle bundle) {
	HashMap<String, String> hashMap = new HashMap<String, String>();
	Iterator<String> i = bundle.keySet().iterator();
	String key = "";
	String value = "";
	while (i.hasNext()) {
	    key = i.next().toString();
	    value = bundle.getString(key);
	    hashMap.put(key, value);
	}
	return hashMap;
    }

    /**
     * Android's `JSONObject.put` with a null value removes the key, so entries that aren't strings
     * are left out of the result.
     */
    public static JSONObject bundleToJSON(Bundle bundle) {
	JSONObject json = new JSONObject();
	Iterator<String> i = bundle.keySet().iterator();
	String key = "";
	String value = "";
	while (i.hasNext()) {
	    key = i.next().toString();
	    value = bundle.getString(key);
	    try {
		json.put(key, value);
	    } catch (JSONException j) {
		Log.d(TAG, String.format("failed to add elements into jsonObject; key: %s, value: %s", key, value));
	    }
	}
	return json;
    }

    /** recursive */
    public static Bundle jsonToBundle(JSONObject json) {
	Bundle bundle = new Bundle();
	Iterator<String> i = json.keys();
	String key = "";
	while (i.hasNext()) {
	    key = i.next().toString();
	    try {
		// Each value is tried as JSON object text, so `{"a":{"b":"1"},"c":2}` becomes `a` as a
		// nested Bundle {b:"1"} and `c` as the string "2".
		JSONObject temp = new JSONObject(json.getString(key));
		Bundle innerBundle = jsonToBundle(temp);
		bundle.putBundle(key, innerBundle);
	    } catch (JSONException e1) {
		// Values that don't parse as an object, such as arrays or numbers, are stored as their
		// string form.
		try {
		    bundle.putString(key, json.getString(key));
		} catch (JSONException e2) {
		}
	    }
	}
	return bundle;
    }

    /**
     * Joins pairs as key=value separated by '&', in the bundle's key order, for example
     * "cid=7&x=y". Values are inserted as given, so they must already be URL-safe.
     */
    public static String bundleToParams(Bundle bundle) {
	String params = "";
	Iterator<String> i = bundle.keySet().iterator();
	String key = "";
	String value = "";
	String delim = "";
	while (i.hasNext()) {
	    key = i.next().toString();
	    value = bundle.getString(key);
	    delim = (i.hasNext()) ? "&" : "";
	    params += String.format("%s=%s%s", key, value, delim);
	}
	return params;
    }

    /**
     * check for the availability of network information
     * 
     * @param context
     * @return 0 for no connection, 1 for wifi connection, and 3 for mobile connection
     */
    public static int checkNetworkInfo(Context context) {
	ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	// Mobile is checked first, so 3 is returned when both are connected. A device without one of
	// them has no info for it.
	NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	NetworkInfo.State mobile = (mobileInfo != null) ? mobileInfo.getState() : null;
	NetworkInfo.State wifi = (wifiInfo != null) ? wifiInfo.getState() : null;

	if (mobile == NetworkInfo.State.CONNECTED) {
	    return 3;
	} else if (wifi == NetworkInfo.State.CONNECTED) {
	    return 1;
	}

	return 0;
    }

    /**
     * Picks 4 of the 36 characters, each preceded by two spaces, giving a 12-character result such
     * as "  K  3  A  Z".
     */
    public static String getRandomStr() {
	String str = "";
	for (int i = 0; i < strNums; i++) {
	    int r = (int) (Math.random() * letters.length);
	    str += "  " + letters[r];
	}
	return str;
    }

    public static int getLocalVersionCode(Context context) {
	PackageManager pm = context.getPackageManager();
	try {
	    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
	    return info.versionCode;
	} catch (PackageManager.NameNotFoundException e) {
	    // -1 signals that the app's own package could not be found.
	    return -1;
	}
    }

    public static String getLocalVersionName(Context context) {
	PackageManager pm = context.getPackageManager();
	try {
	    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
	    return info.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    return "";
	}
    }
}
