/*
 * Supplies the per-install secret used to sign API requests. The single instance, created by
 * getInstance, stores the data access object in a static field. The static getSecret and
 * makeSignature read the secret_token value from that object's database record, so getInstance
 * must run before either is called. makeNewSecretToken only produces a value, and
 * saveNewSecretToken then persists it.
 */
package com.obvitix.core.base;

import android.os.Bundle;

import com.obvitix.core.util.LewaUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * security class for communicating with the lewa api
 * 
 * implements the singleton pattern
 * 
 * 
 */
public class APISecurityHelper {
	public static final String TAG = "APISecurityHelper";
	private static APISecurityHelper instance = null;
	private static LewaContentDAO pdm = null;
	@SuppressWarnings("unused") private static Bundle metaData = null;
	public static String fake = "";
	
	/*
	 * private constructor
	 */
	private APISecurityHelper(LewaContentDAO pdm, Bundle metaData) {
		APISecurityHelper.pdm = pdm;
		APISecurityHelper.metaData = metaData;
	}
	
	/**
	 * get the singleton instance
	 * 
	 * 
	 * @param pdm
	 * 		persistent data manager instance
	 * @return
	 * 		returns the APISecurityHelper object.
	 */
	public static APISecurityHelper getInstance(LewaContentDAO pdm, Bundle metaData) {
		// Only the first call's arguments are kept; later calls return the existing instance and
		// ignore pdm and metaData.
		if(APISecurityHelper.instance == null) {
			APISecurityHelper.instance = new APISecurityHelper(pdm, metaData);
		}
		return APISecurityHelper.instance;
	}
	
	public static void setFake(String fakeSignature) {
		APISecurityHelper.fake = fakeSignature;
	}
	
	public static String makeSignature(Bundle params) {
		HashMap<String, String> paramMap = LewaUtils.bundleToHashMap(params);
		RequestSignature sig = new RequestSignature();
		sig.setSecret(APISecurityHelper.getSecret());
		return sig.getHash(paramMap);
	}
	
	public static String getSecret() {
		return APISecurityHelper.pdm.getData(LewaContentDAO.DATA_SOURCE_DATABASE, LewaContentDAO.FIELD_SECRET_TOKEN);
	}
	
	public String makeNewSecretToken() {
		String secret = APISecurityHelper.getSecret();
		// Returns a fresh random UUID string of 36 characters with hyphens, without storing it.
		secret = UUID.randomUUID().toString();
		return secret;
	}
	
	public void saveNewSecretToken(String secretToken) {
		APISecurityHelper.pdm.setData(LewaContentDAO.DATA_SOURCE_DATABASE, LewaContentDAO.FIELD_SECRET_TOKEN, secretToken);
	}
}
