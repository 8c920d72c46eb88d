/*
 * Keeps the table of service URLs in one Bundle, defs, which the URL getters read. getInstance
 * fills it with the two metadata base URLs and any definitions JSON stored through the DAO.
 * getDefinitions then either requests that JSON with a threaded GET answered by handler or, when a
 * stored copy exists, announces a load at once. handler compares the reply's "dh" hash with the
 * last one to decide whether setDefinitions stores the reply again. getApiURL joins a base URL
 * with a metadata endpoint path, or returns a full login, signup, CDN or store URL.
 */
package com.obvitix.core.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvitix.core.util.LewaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the service URLs. Base API URLs come from the metadata bundle. Login, signup
 * and CDN URLs come from the server's definitions document. Endpoint paths come from the metadata
 * bundle. Each successful load is announced with ACTION_DEFINITIONS_LOADED, and a failed fetch with
 * ACTION_DEFINITIONS_NOT_LOADED.
 */
public class APIDefinitions {
	public static final String TAG = "APIDefinitions";
	/**
	 * Both actions are broadcast through the client's application context with no extras, so
	 * receivers learn only the outcome.
	 */
	public static final String ACTION_DEFINITIONS_LOADED = "com.obvitix.core.base.APIDefinitions.loaded";
	public static final String ACTION_DEFINITIONS_NOT_LOADED = "com.obvitix.core.base.APIDefinitions.notloaded";
	// Definition Response Parameters
	public static final String KEY_DEFS = "definitions"; 
	/**
	 * These are the defs keys for the HTTP and HTTPS base URLs. setBaseURL writes these same
	 * strings as literals, so a change here needs that method changed too.
	 */
	public static final String KEY_URL_API_HTTP = "api-http";
	public static final String KEY_URL_API_HTTPS = "api-https";
	public static final String KEY_FAILURE_LOGIN_URL = "login-url";
	public static final String KEY_FAILURE_SIGNUP_URL = "signup-url";
	/**
	 * KEY_URI_ values serve three uses: metadata keys for endpoint paths, defs keys where
	 * setDefinitions copies a path, and urlType values for getApiURL.
	 */
	public static final String KEY_URI_ACCESS_TOKEN = "access-token-uri";
	public static final String KEY_URI_CHECK_PASSWORD = "check-password-uri";
	public static final String KEY_URI_STORE_FRONT = "store-front-uri";
	public static final String KEY_URI_STORE_FRONT_ITEM = "store-front-item-uri";
	public static final String KEY_URI_STORE_DOWNLOAD = "store-download";
	public static final String KEY_URI_CHANGE_EMAIL = "change-email";
	public static final String KEY_URI_CHANGE_PASSWORD = "change-password";
	public static final String KEY_URI_THIRD_PARTY_KEYS = "client-third-party-keys-uri";
	public static final String KEY_URI_STORE_PACKAGE_DOWNLOAD_COMPLETED = "store-package-download-completed";
	public static final String KEY_URI_STORE_PACKAGE_DOWNLOAD_LIST = "store-package-download-list";
	public static final String KEY_URI_STORE_PACKAGE_VERSIONS_LIST = "store-package-updates-list";
	public static final String KEY_URI_UPDATE_ACCOUNT_INFO = "update-account-info";
	public static final String KEY_URI_RESEND_PASSWORD = "resend-password";
	public static final String KEY_URI_RESEND_CONFIRMATION_EMAIL = "resend-confirmation-email";
	public static final String KEY_URL_SIGNUP = "url.signup";
	public static final String KEY_URL_LOGIN = "url.login";
	public static final String KEY_URL_ACCOUNT = "url.account";
	public static final String KEY_URL_STORE = "url.store";
	public static final String KEY_URL_CDN = "url.cdn";
	private static APIDefinitions instance = null;
	/**
	 * Provides the application context for every broadcast and runs the definitions request.
	 */
	private APIClient client = null;
	private LewaContentDAO contentDAO = null;
	private Bundle metaData = null;
	private Bundle defs = null;
	/**
	 * Hash of the definitions last applied. It stays empty until a setDefinitions call reaches its
	 * "dh" read, so until then handler treats any reply as new.
	 */
	private String definitionsHash = "";
	private boolean cached = false;
	public static boolean loaded = false;

	/**
	 * defs must exist before setBaseURL writes to it. The base URLs go in before reloadFromCache
	 * so they stay when nothing is stored or the stored text fails to parse.
	 */
	private APIDefinitions(APIClient c, LewaContentDAO cDAO, Bundle mData) {
		client = c;
		contentDAO = cDAO;
		metaData = mData;
		defs =new Bundle();
		setBaseURL();
		reloadFromCache();
		
	}

	/**
	 * The arguments are used only on the first call, which also reads the cached definitions. Later
	 * calls keep the original client, DAO and metadata, re-apply the base URLs and re-read the
	 * cached definitions.
	 */
	public static APIDefinitions getInstance(APIClient c, LewaContentDAO cDAO,
			Bundle mData) {
		if (instance == null)
			instance = new APIDefinitions(c, cDAO, mData);
		else {
			instance.setBaseURL();
			instance.reloadFromCache();
		}
		return instance;
	}
	/**
	 * Bundle.getString returns null for an absent key, so a missing base URL is stored as null
	 * rather than failing here.
	 */
	private void setBaseURL(){
		defs.putString("api-http", metaData.getString("api-http"));
		defs.putString("api-https", metaData.getString("api-https"));
	}

	/**
	 * An empty stored string means nothing has been saved. Stored JSON is applied with cached true
	 * so setDefinitions does not write it back. Text that is not valid JSON is only printed, and
	 * defs stays as it was.
	 */
	private void reloadFromCache() {
		try {
			String temp = contentDAO.getData(LewaContentDAO.DATA_SOURCE_DATABASE, "definitions");
			if (!temp.equals("")) {
				JSONObject json = new JSONObject(temp);
				setDefinitions(json, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds defs from the JSON, then layers base URLs and metadata paths on top. Login, signup
	 * and CDN come from the nested "definitions" object, and the hash comes from top-level "dh". A
	 * missing key aborts before caching and is announced with ACTION_DEFINITIONS_NOT_LOADED, but
	 * setters that already ran keep their values. A null or empty object leaves defs as it is.
	 */
	public void setDefinitions(JSONObject json, boolean cached) {

		// validate object, if not null it passes
		if (json == null || json.length() == 0) {
			Log.e(TAG,
					"json is null or having 0 length, aborting attempt to set urls");
			return;
		} else {
			// defs now refers to a new bundle built from the reply, so earlier entries, including
			// setApiURL overrides, no longer apply; setBaseURL then puts the metadata base URLs
			// back.
			defs = LewaUtils.jsonToBundle(json);
			Log.d(TAG, json.toString());
			try {
				setBaseURL();
				// getJSONObject and getString throw when "definitions" or one of its fields is
				// absent, which skips every later setter.
				setLoginURL(json.getJSONObject(KEY_DEFS).getString(KEY_URL_LOGIN));
				setSignupURL(json.getJSONObject(KEY_DEFS).getString(KEY_URL_SIGNUP));
				setCdnURL(json.getJSONObject(KEY_DEFS).getString(KEY_URL_CDN));
				// An absent metadata path comes back as null from Bundle.getString and is stored
				// as null without aborting.
				setChangeEmailURL(metaData.getString(KEY_URI_CHANGE_EMAIL));
				setChangePasswordURL(metaData.getString(KEY_URI_CHANGE_PASSWORD));
				setUpdateAccountInfoURL(metaData.getString(KEY_URI_UPDATE_ACCOUNT_INFO));
				setResetPasswordURL(metaData.getString(KEY_URI_RESEND_PASSWORD));
				setResendConfirmationEmailURL(metaData.getString(KEY_URI_RESEND_CONFIRMATION_EMAIL));
				setThirdPartyKeysURL(metaData.getString(KEY_URI_THIRD_PARTY_KEYS));
				setStoreDownloadURL(metaData.getString(KEY_URI_STORE_DOWNLOAD));
				setPackageDownloadCompletedURL(metaData.getString(KEY_URI_STORE_PACKAGE_DOWNLOAD_COMPLETED));
				setPackageDownloadListURL(metaData.getString(KEY_URI_STORE_PACKAGE_DOWNLOAD_LIST));
				setPackageVersionsListURL(metaData.getString(KEY_URI_STORE_PACKAGE_VERSIONS_LIST));
				// The hash is read last, so a reply lacking "dh" still leaves its URLs in defs
				// while being reported as not loaded.
				definitionsHash = json.getString("dh");
				stat();
			} catch (JSONException e) {
				Log.e(TAG, "Failed to set definition");
				client.getApplicationContext().sendBroadcast(new Intent(ACTION_DEFINITIONS_NOT_LOADED));
				return;
			}
			// This is the parameter, which shadows the field. It is true for JSON read back from
			// the DAO and for a reply whose hash matches, and then nothing is written.
			if (!cached) {
				contentDAO.setData(LewaContentDAO.DATA_SOURCE_DATABASE, "definitions", json.toString());
				contentDAO.setData(LewaContentDAO.DATA_SOURCE_DATABASE, "definitions_hash", definitionsHash);
			} else {
				Log.d(TAG, "definitions from cache, skipping...");
			}
			// loaded is set and the broadcast sent only after defs is complete, so a receiver
			// calling the getters sees the new URLs.
			loaded = true;
			Intent intent = new Intent();
			intent.setAction(ACTION_DEFINITIONS_LOADED);
			client.getApplicationContext().sendBroadcast(intent);
		}
	}

	/**
	 * The local defs holds the stored JSON text and shadows the field. An empty value sends a GET
	 * to the address under "definitions" in metadata, and handler takes the reply. Otherwise the
	 * stored copy, already applied by reloadFromCache in getInstance, is announced without a
	 * request.
	 */
	public void getDefinitions(APIRequest request, boolean refresh) {
		Log.d(TAG, "getDefinitions()");
		String defs = contentDAO.getData(LewaContentDAO.DATA_SOURCE_DATABASE, "definitions");
		if (defs.equals("")) {
			String defsURL = metaData.getString(KEY_DEFS);
			request.setURL(defsURL);
			request.setRequestId(KEY_DEFS);
			client.makeThreadedGetRequest(request, handler);
		} else {
			loaded = true;
			Intent intent = new Intent();
			intent.setAction(ACTION_DEFINITIONS_LOADED);
			client.getApplicationContext().sendBroadcast(intent);
		}

	}

	/**
	 * Handles the definitions reply. A failure message, which carries an APIException, is
	 * announced with ACTION_DEFINITIONS_NOT_LOADED and leaves the definitions as they are; so is a
	 * reply that sniffResponse rejects: an error reply, or one that is not JSON.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what != APIClient.WHAT_SUCCESS) {
				client.getApplicationContext().sendBroadcast(new Intent(ACTION_DEFINITIONS_NOT_LOADED));
				return;
			}
			APIResponse response = (APIResponse) message.obj;
			response.setRequestId(KEY_DEFS);
			JSONObject json = response.getResponseJSON();
			if (json != null)
				Log.d(TAG, json.toString());
			// sniffResponse also throws for a null body, so json is non-null past this point.
			try {
				APIException.sniffResponse(json);
			} catch (APIException e) {
				e.printStackTrace();
				client.getApplicationContext().sendBroadcast(new Intent(ACTION_DEFINITIONS_NOT_LOADED));
				return;
			}
			try {
				// An empty stored hash skips the comparison, so the first reply is always saved.
				// Example: stored hash "a1" and reply "dh" "a1" give cached true, so defs is
				// rebuilt and the load announced but the DAO is not written. With a stored hash, a
				// reply lacking "dh" throws here and is only printed, so no broadcast is sent.
				if (!definitionsHash.equals("")
						&& json.getString("dh").equals(definitionsHash)) {
					Log.i(TAG, "definitions match, skip caching");
					cached = true;
				} else {
					Log.i(TAG, "definitions are different, saving new defs");
					cached = false;
				}
				setDefinitions(json, cached);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	public String getDH() {
		return definitionsHash;
	}

	/**
	 * The override lasts until the next setDefinitions or getInstance call, where setBaseURL
	 * restores the metadata value.
	 */
	public void setApiURL(String apiURL, boolean https) {
		if (!https) {
			defs.putString(KEY_URL_API_HTTP, apiURL);
		} else {
			defs.putString(KEY_URL_API_HTTPS, apiURL);
		}
	}

	/**
	 * Login and signup return the definitions URL, or the metadata fallback when that URL is null,
	 * empty or contains the text "null". CDN and url.store return defs values with no base. Each
	 * KEY_URI_ type returns the chosen base followed by its metadata path, and any other type
	 * returns the base alone. Example: https true with KEY_URI_CHANGE_EMAIL gives defs "api-https"
	 * followed by metadata "change-email".
	 */
	public String getApiURL(String urlType, boolean https) {
		String apiURL = "";
		String apiURI = "";
		if (!https)
			apiURL = defs.getString(KEY_URL_API_HTTP);
		else
			apiURL = defs.getString(KEY_URL_API_HTTPS);

		if (urlType.equals(KEY_URL_LOGIN)) {
			if (getLoginURL() == null || getLoginURL().contains("null")
					|| getLoginURL().equals("")) {
				return metaData.get(KEY_FAILURE_LOGIN_URL).toString();
			} else {
				return this.getLoginURL();
			}
		} else if (urlType.equals(KEY_URL_SIGNUP)) {
			if (getSignupURL() == null || getSignupURL().contains("null")
					|| getSignupURL().equals("")) {
				return metaData.getString(KEY_FAILURE_SIGNUP_URL).toString();
			} else {
				return this.getSignupURL();
			}
		} else if (urlType.equals(KEY_URL_CDN)) {
			return this.getCdnURL();
		} else if (urlType.equals(KEY_URL_STORE)) {
			return this.getStoreDownloadURL();
		} else if (urlType.equals(KEY_URI_ACCESS_TOKEN)) {
			apiURI = metaData.getString(KEY_URI_ACCESS_TOKEN);
		} else if (urlType.equals(KEY_URI_STORE_FRONT)) {
			apiURI = metaData.getString(KEY_URI_STORE_FRONT);
		} else if (urlType.equals(KEY_URI_STORE_FRONT_ITEM)) {
			apiURI = metaData.getString(KEY_URI_STORE_FRONT_ITEM);
		} else if (urlType.equals(KEY_URI_STORE_DOWNLOAD)) {
			apiURI = metaData.getString(KEY_URI_STORE_DOWNLOAD);
		} else if (urlType.equals(KEY_URI_RESEND_PASSWORD)) {
			apiURI = metaData.getString(KEY_URI_RESEND_PASSWORD);
		} else if (urlType.equals(KEY_URI_CHECK_PASSWORD)) {
			apiURI = metaData.getString(KEY_URI_CHECK_PASSWORD);
		} else if (urlType.equals(KEY_URI_CHANGE_EMAIL)) {
			apiURI = metaData.getString(KEY_URI_CHANGE_EMAIL);
		} else if (urlType.equals(KEY_URI_CHANGE_PASSWORD)) {
			apiURI = metaData.getString(KEY_URI_CHANGE_PASSWORD);
		} else if (urlType.equals(KEY_URI_UPDATE_ACCOUNT_INFO)) {
			apiURI = metaData.getString(KEY_URI_UPDATE_ACCOUNT_INFO);
		} else if (urlType.equals(KEY_URI_RESEND_CONFIRMATION_EMAIL)) {
			apiURI = metaData.getString(KEY_URI_RESEND_CONFIRMATION_EMAIL);
		} else if (urlType.equals(KEY_URI_THIRD_PARTY_KEYS)) {
			apiURI = metaData.getString(KEY_URI_THIRD_PARTY_KEYS);
		} else if (urlType.equals(KEY_URI_STORE_PACKAGE_DOWNLOAD_COMPLETED)) {
			apiURI = metaData
					.getString(KEY_URI_STORE_PACKAGE_DOWNLOAD_COMPLETED);
		} else if (urlType.equals(KEY_URI_STORE_PACKAGE_DOWNLOAD_LIST)) {
			apiURI = metaData.getString(KEY_URI_STORE_PACKAGE_DOWNLOAD_LIST);
		} else if (urlType.equals(KEY_URI_STORE_PACKAGE_VERSIONS_LIST)) {
			apiURI = metaData.getString(KEY_URI_STORE_PACKAGE_VERSIONS_LIST);
		}

		// Java concatenation turns a null base or path into the text "null", so an absent metadata
		// entry ends up inside the returned string.
		return apiURL + apiURI;

	}

	public void setSignupURL(String regURL) {
		defs.putString(KEY_URL_SIGNUP, regURL);
	}

	public String getSignupURL() {
		return defs.getString(KEY_URL_SIGNUP);
	}

	public void setLoginURL(String loginURL) {
		defs.putString(KEY_URL_LOGIN, loginURL);
	}

	public String getLoginURL() {
		return defs.getString(KEY_URL_LOGIN);
	}

	public void setCdnURL(String cdnURL) {
		defs.putString(KEY_URL_CDN, cdnURL);
	}

	public String getCdnURL() {
		return defs.getString(KEY_URL_CDN);
	}

	public void setChangeEmailURL(String changeEmailURL) {
		defs.putString(KEY_URI_CHANGE_EMAIL, changeEmailURL);
	}

	public String getChangeEmailURL() {
		return defs.getString(KEY_URI_CHANGE_EMAIL);
	}

	public void setChangePasswordURL(String changePasswordURL) {
		defs.putString(KEY_URI_CHANGE_PASSWORD, changePasswordURL);
	}

	public String getChangePasswordURL() {
		return defs.getString(KEY_URI_CHANGE_PASSWORD);
	}

	public void setUpdateAccountInfoURL(String updateAccountInfoURL) {
		defs.putString(KEY_URI_UPDATE_ACCOUNT_INFO, updateAccountInfoURL);
	}

	public String getUpdateAccountInfoURL() {
		return defs.getString(KEY_URI_UPDATE_ACCOUNT_INFO);
	}

	public void setResetPasswordURL(String resetPasswordURL) {
		defs.putString(KEY_URI_RESEND_PASSWORD, resetPasswordURL);
	}

	public String getResetPasswordURL() {
		return defs.getString(KEY_URI_RESEND_PASSWORD);
	}

	public void setResendConfirmationEmailURL(String resendConfirmationEmailURL) {
		defs.putString(KEY_URI_RESEND_CONFIRMATION_EMAIL,
				resendConfirmationEmailURL);
	}

	public String getResendConfirmationEmailURL() {
		return defs.getString(KEY_URI_RESEND_CONFIRMATION_EMAIL);
	}
	
	public void setThirdPartyKeysURL(String thirdPartyKeysURL) {
		defs.putString(KEY_URI_THIRD_PARTY_KEYS, thirdPartyKeysURL);
	}

	public String getThirdPartyKeysURL() {
		return defs.getString(KEY_URI_THIRD_PARTY_KEYS);
	}
	
	public void setStoreDownloadURL(String downloadURL) {
		defs.putString(KEY_URI_STORE_DOWNLOAD, downloadURL);
	}

	public String getStoreDownloadURL() {
		return defs.getString(KEY_URI_STORE_DOWNLOAD);
	}
	
	public void setPackageDownloadCompletedURL(String packageDownloadCompletedURL) {
		defs.putString(KEY_URI_STORE_PACKAGE_DOWNLOAD_COMPLETED, packageDownloadCompletedURL);
	}

	public String getPackageDownloadCompletedURL() {
		return defs.getString(KEY_URI_STORE_PACKAGE_DOWNLOAD_COMPLETED);
	}
	
	public void setPackageDownloadListURL(String packageDownloadListURL) {
		defs.putString(KEY_URI_STORE_PACKAGE_DOWNLOAD_LIST, packageDownloadListURL);
	}

	public String getPackageDownloadListURL() {
		return defs.getString(KEY_URI_STORE_PACKAGE_DOWNLOAD_LIST);
	}
	
	public void setPackageVersionsListURL(String packageVersionsListURL) {
		defs.putString(KEY_URI_STORE_PACKAGE_VERSIONS_LIST, packageVersionsListURL);
	}

	public String getPackageVersionsListURL() {
		return defs.getString(KEY_URI_STORE_PACKAGE_VERSIONS_LIST);
	}

	/**
	 * setDefinitions calls this once all URLs and the hash are set, to log the base, login, signup
	 * and CDN URLs.
	 */
	public void stat() {
		Log.d(TAG, "pub: " + defs.getString(KEY_URL_API_HTTP));
		Log.d(TAG, "sec: " + defs.getString(KEY_URL_API_HTTPS));
		Log.d(TAG, "lgn: " + this.getLoginURL());
		Log.d(TAG, "reg: " + this.getSignupURL());
		Log.d(TAG, "cdn: " + this.getCdnURL());
	}

	public String resolveUrlType(String type) {
		return "";
	}
}
