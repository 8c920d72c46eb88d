/*
 * Polls the server for an access token on a background thread and, once one arrives, broadcasts it
 * inside the app and stops. Until `elapsed` reaches `offset` the loop only sleeps in `offset_tick`
 * steps. After that, each pass sends a signed GET request with the user's client ID and
 * registration token. Between polls it waits for whatever the shared `ACounter` returns next.
 * Other threads stop it by clearing the volatile `mStop` flag through `terminate`, and polling
 * also ends once `elapsed` passes `max`.
 */
package com.obvitix.core.threads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvitix.core.base.APIClient;
import com.obvitix.core.base.APIDefinitions;
import com.obvitix.core.base.APIException;
import com.obvitix.core.base.APIRequest;
import com.obvitix.core.base.APIResponse;
import com.obvitix.core.base.APISecurityHelper;
import com.obvitix.core.base.DeviceInfo;
import com.obvitix.core.base.LewaContentDAO;
import com.obvitix.core.base.LewaUser;
import com.obvitix.core.util.ACounter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenThread extends Thread implements IThread {

    public static final String TAG = "AccessTokenThread";

    private Context context;
    private Bundle device;
    private Bundle metaData;
    private LewaContentDAO pdm;
    private APIDefinitions defs;
    private APIClient client;
    private APIRequest request;
    private APIResponse response;
    private ACounter counter;

    /**
     * Both values are in ms and come from app meta-data: `offset` is the wait before the first
     * poll, and `offset_tick` is the step by which `elapsed` advances while waiting.
     */
    private int offset_tick = 0;
    private int offset = 0;
    private int elapsed = 0;
    /**
     * 5,400,000 ms is 90 minutes of counted time.
     */
    private long max = 5400000;

    /**
     * Volatile because `terminate` runs on another thread while `run` reads the flag on every
     * pass.
     */
    private volatile boolean mStop = true;

    /**
    * constructor
    */
    public AccessTokenThread(Context context, DeviceInfo device, Bundle metaData, LewaContentDAO pdm, APIDefinitions defs, APIClient client) throws IOException {
	this.context = context;
	this.defs = defs;
	this.pdm = pdm;
	this.client = client;
	this.device = device.getDeviceInfo();
	this.metaData = metaData;
	this.request = client.getNewRequest();

	// A missing meta-data key reads as 0, so an offset of 0 starts polling on the first pass.
	offset = metaData.getInt("api-backoff-offset-ms");
	offset_tick = metaData.getInt("api-backoff-tick-ms");
    }

    @Override
    public void setCounter(ACounter counter) {
	this.counter = counter;
    }

    @Override
    public void run() {
	// Clearing the flag here means a `terminate` call made before `start()` has no effect.
	mStop = false;
	Log.d(TAG, "running...");
	Log.d(TAG, String.format("elapsed: %d, offset_tick: %d, offset: %d, max: %d, mStop: %s", elapsed, offset_tick, offset, max, mStop));
	while (!mStop) {
	    // Setting the flag does not cut the current pass short: one more poll can still run before
	    // the loop exits.
	    if (elapsed > max) {
		mStop = true;
		Log.d(TAG, "maximum polling time reached, stopping access token check thread");
	    }
	    if (elapsed >= offset) {
		/* make the call to check the server for an access token */
		try {
		    // A poll that fails leaves no response, so an earlier one is not handled again.
		    response = null;
		    Bundle params = new Bundle();
		    LewaUser user = LewaUser.getInstance(context);
		    params.putString("cid", user.getClientID());
		    params.putString("reg_token", user.getRegistrationToken());
		    params.putString("signature", APISecurityHelper.makeSignature(params));
		    request.setURL(defs.getApiURL("access-token-uri", false));
		    request.setParams(params);
		    response = client.makeGetRequest(request);
		} catch (NullPointerException npe) {
		    Log.i(TAG, "no internet connectivity, loop");
		} catch (APIException e) {
		    Log.w(TAG, "api exception error");
		    // `elapsed` grows by `offset_tick` here, not by the time actually slept, so each API
		    // error counts as one tick toward `max`.
		    int sleep = counter.getNext();
		    Log.d(TAG, String.format("%s - %s", e.getErrorCode(), e.getErrorDescription()));
		    Log.d(TAG, String.format("sleep is %d, sleeping...", sleep));
		    try {
			sleep(sleep);
		    } catch (InterruptedException e1) {
			e1.printStackTrace();
		    }
		    elapsed += offset_tick;
		    continue;
		} catch (IOException e) {
		    Log.w(TAG, "ioexception");
		} /* end try */

		JSONObject responseJSON = (response != null) ? response.getResponseJSON() : null;
		try {
		    if (responseJSON != null) {
			// A response without an "ok" key throws `JSONException`, which is logged before the
			// usual backoff.
			if (responseJSON.getBoolean("ok")) {
			    if (responseJSON.has("error")) {
				/* an 'error' object with code E600: poll again right away */
				JSONObject errorJSON = responseJSON.getJSONObject("error");
				if (errorJSON.getString("code").equals("E600")) {
				    // This `continue` skips both the backoff sleep and the `elapsed` update.
				    continue;
				}
			    } /* end if */

			    /* response was good, got access token out of response */
			    String accessToken = responseJSON.getString("access_token");
			    Log.d(TAG, "got remote access token");

			    /* hand the token to listeners */
			    Bundle extras = new Bundle();
			    extras.putString("access_token", accessToken);
			    Intent intent = new Intent();
			    intent.setAction("action-return-access-token");
			    // Setting the package keeps the broadcast, and the token in it, inside this app.
			    intent.setPackage(context.getPackageName());
			    intent.putExtras(extras);
			    context.sendBroadcast(intent);
			    // Only the flag is set here, so the backoff sleep below still runs once before the
			    // loop ends.
			    terminate("AccessTokenThread.run()");
			} /* end if */
		    } /* end if */
		} catch (JSONException jse) {
		    Log.e(TAG, "error while attempting to extract response key/values");
		}
		try {
		    // This wait follows every poll that doesn't end in `APIException` or E600, including
		    // the successful one.
		    int sleep = counter.getNext();
		    Log.d(TAG, String.format("sleep is %d, sleeping...", sleep));
		    sleep(sleep);
		} catch (InterruptedException ie) {
		    Log.d(TAG, String.format("failed to get access token, backing off"));
		}
	    } else {
		/* waiting for offset.... */
		try {
		    Log.d(TAG, String.format("sleeping %d ms", offset_tick));
		    sleep(offset_tick);
		} catch (InterruptedException interrupted) {
		    Log.e(TAG, "sleep interrupted");
		}
		elapsed += offset_tick;
	    }
	}
	Log.d(TAG, "marked as stop... thread finishing run");
    }

    /**
     * Clears the stop flag without starting the thread.
     */
    public void enable() {
	mStop = false;
    }

    @Override
    public void terminate(String terminator) {
	Log.d(TAG, "terminate called by: " + terminator);
	mStop = true;
    }
}
