package com.obvitix.core.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.obvitix.core.Fresh;
import com.obvitix.core.StandIn;
import com.obvitix.core.base.APIClient;
import com.obvitix.core.base.APIDefinitions;
import com.obvitix.core.base.APIException;
import com.obvitix.core.base.APIRequest;
import com.obvitix.core.base.APISecurityHelper;
import com.obvitix.core.base.DeviceInfo;
import com.obvitix.core.base.LewaComponentCache;
import com.obvitix.core.base.LewaContentDAO;
import com.obvitix.core.base.LewaUser;
import com.obvitix.core.util.ExponentialCounter;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenThreadTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.up();
    }

    @Test
    public void pollsUntilTheAccountIsConfirmedThenBroadcastsTheToken() throws Exception {
        Application app = Fresh.app();
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        LewaComponentCache cache = LewaComponentCache.getInstance(app);
        LewaContentDAO dao = (LewaContentDAO) cache.getComponent(LewaComponentCache.COMPONENT_DAO);
        APISecurityHelper security = (APISecurityHelper) cache.getComponent(LewaComponentCache.COMPONENT_SECURITY);
        APIClient client = (APIClient) cache.getComponent(LewaComponentCache.COMPONENT_CLIENT);
        APIDefinitions defs = (APIDefinitions) cache.getComponent(LewaComponentCache.COMPONENT_DEFINITIONS);
        Bundle metaData = (Bundle) cache.getComponent(LewaComponentCache.COMPONENT_METADATA);
        DeviceInfo device = (DeviceInfo) cache.getComponent(LewaComponentCache.COMPONENT_DEVICE);

        security.saveNewSecretToken(security.makeNewSecretToken());
        APIRequest signup = client.getNewRequest();
        signup.setURL(defs.getApiURL(APIDefinitions.KEY_URL_SIGNUP, false));
        signup.setParams(StandIn.signupForm(UUID.randomUUID() + "@example.com", APISecurityHelper.getSecret(),
                device.getDeviceInfo().getString(DeviceInfo.KEY_IMEI)));
        JSONObject reply = client.makeTypedRequest(signup, APIClient.REQUEST_TYPE_POST).getResponseJSON();
        APIException.sniffResponse(reply);
        String cid = reply.getString(APIClient.PARAM_CID);

        LewaUser user = LewaUser.getInstance(app);
        user.setClientID(cid);
        user.setRegistrationToken(reply.getString(APIClient.PARAM_REG_TOKEN));
        user.save("signup");

        AccessTokenThread thread = new AccessTokenThread(app, device, metaData, dao, defs, client);
        thread.setCounter(new ExponentialCounter(20, 100));
        thread.start();
        Thread.sleep(800);
        assertTrue(thread.isAlive());
        assertTrue(tokens(app).isEmpty());

        APIClient.makeRawRequest(StandIn.BASE + "confirm?cid=" + cid);
        thread.join(10000);
        assertFalse(thread.isAlive());

        APIRequest poll = client.getNewRequest();
        Bundle params = new Bundle();
        params.putString(APIClient.PARAM_CID, cid);
        params.putString(APIClient.PARAM_REG_TOKEN, user.getRegistrationToken());
        params.putString(APIClient.PARAM_SIGNATURE, APISecurityHelper.makeSignature(params));
        poll.setURL(defs.getApiURL(APIDefinitions.KEY_URI_ACCESS_TOKEN, false));
        poll.setParams(params);
        String served = client.makeGetRequest(poll).getResponseJSON().getString(APIClient.PARAM_ACCESS_TOKEN);
        assertEquals(List.of(served), tokens(app));
    }

    private static List<String> tokens(Application app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> APIClient.ACTION_RETURN_ACCESS_TOKEN.equals(intent.getAction()))
                .map(intent -> intent.getStringExtra(APIClient.PARAM_ACCESS_TOKEN))
                .collect(Collectors.toList());
    }
}
