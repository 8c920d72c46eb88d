/*
 * Builds signed URLs for downloading store packages. The constructor wires up the shared DAO,
 * security helper, API client and API definitions from the app's manifest meta-data.
 * `getDownloadURL` fills the store-download URL template, adds the user's credentials and a
 * signature, and returns the full URL without making a request.
 */
package com.obvitix.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.obvitix.core.base.APIClient;
import com.obvitix.core.base.APIDefinitions;
import com.obvitix.core.base.APIRequest;
import com.obvitix.core.base.APISecurityHelper;
import com.obvitix.core.base.LewaContentDAO;
import com.obvitix.core.base.LewaUser;
import com.obvitix.core.base.StorePackage;

public class LewaDownloadableContentUtil {

    private Context context;
    private Bundle metaData;
    private APIClient client;
    private APISecurityHelper sec;
    private LewaContentDAO dao;
    private APIDefinitions defs;
    public static final String TAG = "LewaDownloadableContentUtil";

    public LewaDownloadableContentUtil(Context context) {
	this.context = context;
	try {
	    // If the package lookup fails, `metaData` stays null and that null is passed on to the
	    // helpers below.
	    this.metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
	} catch (PackageManager.NameNotFoundException e) {
	}
	this.dao = LewaContentDAO.getInstance(context);
	this.sec = APISecurityHelper.getInstance(dao, metaData);
	this.client = APIClient.getInstance(context);
	this.defs = APIDefinitions.getInstance(client, dao, metaData);
    }

    public String getDownloadURL(StorePackage item) {
	// The template takes the package name first and then the type as its format arguments.
	String base = String.format(defs.getApiURL("store-download", false), item.getPackage(), item.getType());
	Log.d(TAG, "base: " + base);
	LewaUser user = LewaUser.getInstance(context);
	APIRequest request = client.getNewRequest();
	Bundle params = new Bundle();
	params.putString("cid", user.getClientID());
        params.putString("access_token", user.getAccessToken());
        // The signature is computed over the parameters present so far, so `cid` and
        // `access_token` must be added before it.
        params.putString("signature", APISecurityHelper.makeSignature(params));
	request.setURL(base);
	request.setParams(params);
	return request.getFullURL();
    }
}
