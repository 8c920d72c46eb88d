/*
 * Tests request signing. The secret saved through APISecurityHelper feeds makeSignature, and the
 * stub server checks signatures made that way. The first test signs up to get a client id and a
 * registration token, then polls access-token twice: once signed with the saved secret and once
 * with a different one. The server's error code shows whether each signature passed.
 * RequestSignature is checked against a digest computed by hand.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.Bundle;

import com.obvitix.core.Fresh;
import com.obvitix.core.StandIn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APISecurityHelperTest {
    private APIClient client;
    private APISecurityHelper security;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.up();
    }

    @Before
    public void setUp() {
        Application app = Fresh.app();
        LewaComponentCache cache = LewaComponentCache.getInstance(app);
        client = (APIClient) cache.getComponent(LewaComponentCache.COMPONENT_CLIENT);
        security = (APISecurityHelper) cache.getComponent(LewaComponentCache.COMPONENT_SECURITY);
    }

    @Test
    public void theServerAcceptsTheSignatureMadeWithTheSavedSecret() throws Exception {
        // The secret is saved before sign-up because the same saved secret is sent in the form and
        // later signs the poll.
        security.saveNewSecretToken(security.makeNewSecretToken());
        APIRequest signup = client.getNewRequest();
        signup.setURL(StandIn.BASE + "signup");
        signup.setParams(StandIn.signupForm(UUID.randomUUID() + "@example.com", APISecurityHelper.getSecret(), "358240051111110"));
        JSONObject client1 = client.makeTypedRequest(signup, APIClient.REQUEST_TYPE_POST).getResponseJSON();

        Bundle params = new Bundle();
        params.putString(APIClient.PARAM_CID, client1.getString(APIClient.PARAM_CID));
        params.putString(APIClient.PARAM_REG_TOKEN, client1.getString(APIClient.PARAM_REG_TOKEN));
        // makeSignature is computed over the params already in the Bundle, so the signature is
        // added last.
        params.putString(APIClient.PARAM_SIGNATURE, APISecurityHelper.makeSignature(params));
        APIRequest poll = client.getNewRequest();
        poll.setURL(StandIn.BASE + "access-token");
        poll.setParams(params);
        // A valid signature gets past the server's check, and the poll then fails only because the
        // new user is not verified.
        assertEquals(APIErrorMap.ERROR_USER_NOT_VERIFIED,
                assertThrows(APIException.class, () -> client.makeGetRequest(poll)).getErrorCode());

        security.saveNewSecretToken("another");
        // Re-signing after the saved secret has changed to one the server never received makes the
        // server answer ERROR_FORBIDDEN instead.
        params.remove(APIClient.PARAM_SIGNATURE);
        params.putString(APIClient.PARAM_SIGNATURE, APISecurityHelper.makeSignature(params));
        assertEquals(APIErrorMap.ERROR_FORBIDDEN,
                assertThrows(APIException.class, () -> client.makeGetRequest(poll)).getErrorCode());
    }

    @Test
    public void signatureFollowsTheSavedSecret() {
        Bundle params = new Bundle();
        params.putString("a", "1");
        security.saveNewSecretToken("one");
        String first = APISecurityHelper.makeSignature(params);
        // The same params and the same secret always produce the same signature.
        assertEquals(first, APISecurityHelper.makeSignature(params));

        String made = security.makeNewSecretToken();
        // makeNewSecretToken returns a different value on each call and does not save it, so
        // getSecret still returns "one".
        assertNotEquals(made, security.makeNewSecretToken());
        assertEquals("one", APISecurityHelper.getSecret());

        security.saveNewSecretToken(made);
        assertEquals(made, APISecurityHelper.getSecret());
        assertNotEquals(first, APISecurityHelper.makeSignature(params));
    }

    @Test
    public void hashSignsSortedPairsWithTheSecretAndTheFudgeLast() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        RequestSignature signature = new RequestSignature();
        signature.setSecret("S");
        signature.setFudge("F");
        // The expected input is the pairs sorted by key, each written as key=value and followed by
        // the secret, then __fudge= and the fudge value. For a=1, b=2, secret S and fudge F that
        // is a=1Sb=2S__fudge=F, hashed with SHA-256 and Base64-encoded.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("a=1Sb=2S__fudge=F".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(digest), signature.getHash(params));
    }
}
