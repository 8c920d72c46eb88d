/*
 * Tests how APIDefinitions fetches, stores and resolves the server's URL definitions. Definitions
 * come from the stub's definitions endpoint and are written through LewaContentDAO to the database
 * source, as a hash field and a JSON field, and are served from there afterwards. When nothing is
 * stored, URLs fall back to the manifest's base URL. Tests that stop the server restart it in a
 * finally block so that later tests and classes still find it running.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvitix.core.Fresh;
import com.obvitix.core.StandIn;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIDefinitionsTest {
    /**
     * Every stored value in these tests is read from the database source, never from the cache
     * source.
     */
    private static final int DATABASE = LewaContentDAO.DATA_SOURCE_DATABASE;

    private Application app;
    private APIClient client;
    private APIDefinitions defs;
    private LewaContentDAO dao;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.up();
    }

    @Before
    public void setUp() {
        app = Fresh.app();
        LewaComponentCache cache = LewaComponentCache.getInstance(app);
        client = (APIClient) cache.getComponent(LewaComponentCache.COMPONENT_CLIENT);
        defs = (APIDefinitions) cache.getComponent(LewaComponentCache.COMPONENT_DEFINITIONS);
        dao = (LewaContentDAO) cache.getComponent(LewaComponentCache.COMPONENT_DAO);
    }

    /**
     * The actions of all broadcasts sent to the app since the last clear, in the order they were
     * sent.
     */
    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /**
     * Reads the hash the server currently serves directly from the endpoint, bypassing
     * APIDefinitions, so it can be compared with what was stored.
     */
    private static String servedHash() throws Exception {
        return new JSONObject(APIClient.makeRawRequest(StandIn.BASE + "definitions")).getString(APIClient.PAYLOAD_DH);
    }

    @Test
    public void fetchedDefinitionsAreStoredThenAnsweredFromTheCache() throws Exception {
        String served = servedHash();
        // One fetch must store both the hash and the whole payload, set getDH, make the CDN URL
        // resolvable and send exactly one ACTION_DEFINITIONS_LOADED.
        defs.getDefinitions(client.getNewRequest(), false);
        assertEquals(served, dao.getData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS_HASH));
        assertEquals(served, new JSONObject(dao.getData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS)).getString("dh"));
        assertEquals(served, defs.getDH());
        assertEquals(StandIn.BASE + "cdn/", defs.getApiURL(APIDefinitions.KEY_URL_CDN, false));
        assertEquals(List.of(APIDefinitions.ACTION_DEFINITIONS_LOADED), broadcasts());

        // Calling setUp again drops the singletons and builds new components while the database
        // written above survives, as it would after a restart.
        setUp(); // the app starts again
        shadowOf(app).clearBroadcastIntents();
        // With the server down, the second fetch must still report the definitions as loaded and
        // resolve the CDN URL from what was stored.
        StandIn.down();
        try {
            defs.getDefinitions(client.getNewRequest(), false);
        } finally {
            StandIn.up();
        }
        assertEquals(List.of(APIDefinitions.ACTION_DEFINITIONS_LOADED), broadcasts());
        assertEquals(StandIn.BASE + "cdn/", defs.getApiURL(APIDefinitions.KEY_URL_CDN, false));
    }

    @Test
    public void replyWithoutJsonLeavesTheDefinitions() throws Exception {
        // Seeds a known hash and CDN URL so the test can see whether the non-JSON reply changes
        // them.
        defs.setDefinitions(new JSONObject("{\"dh\": \"x\", \"definitions\": "
                + "{\"url.login\": \"http://login/\", \"url.signup\": \"http://signup/\", \"url.cdn\": \"http://cdn/\"}}"), true);
        APIResponse response = new APIResponse();
        response.setResponse("<html>busy</html>");
        Message message = new Message();
        message.what = APIClient.WHAT_SUCCESS;
        message.obj = response;
        // Delivers a successful reply whose body is not JSON straight to the definitions handler.
        defs.handler.handleMessage(message);
        // Passing null with false must keep the current definitions, so the seeded CDN URL and
        // hash still come back.
        defs.setDefinitions(null, false);
        assertEquals("http://cdn/", defs.getApiURL(APIDefinitions.KEY_URL_CDN, false));
        assertEquals("x", defs.getDH());
    }

    @Test
    public void serverDownLeavesTheDefinitionsAndSaysNotLoaded() throws Exception {
        // RETRIES_MAX is a shared static. It is lowered to 1 here and restored in finally, even if
        // the fetch throws.
        int retries = APIClient.RETRIES_MAX;
        APIClient.RETRIES_MAX = 1;
        StandIn.down();
        try {
            defs.getDefinitions(client.getNewRequest(), false);
        } finally {
            APIClient.RETRIES_MAX = retries;
            StandIn.up();
        }
        assertTrue(broadcasts().contains(APIDefinitions.ACTION_DEFINITIONS_NOT_LOADED));
        assertTrue(!broadcasts().contains(APIDefinitions.ACTION_DEFINITIONS_LOADED));
        // A failed fetch stores nothing, and the login URL still resolves from the manifest's base
        // URL.
        assertEquals("", dao.getData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS));
        assertEquals(StandIn.BASE + "login", defs.getApiURL(APIDefinitions.KEY_URL_LOGIN, false));
    }

    @Test
    public void replyWithAnotherHashRefreshesTheDefinitions() throws Exception {
        String served = servedHash();
        APIRequest request = client.getNewRequest();
        request.setURL(StandIn.BASE + "confirm");
        Handler ignore = new Handler(Looper.getMainLooper());

        // When the stored hash matches the server's, the /confirm call leaves the definitions
        // field empty, so no refresh took place.
        dao.setData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS_HASH, served);
        client.makeThreadedGetRequest(request, ignore);
        assertEquals("", dao.getData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS));

        // When the stored hash differs, the same call fetches and stores the definitions and
        // updates both the stored hash and getDH.
        dao.setData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS_HASH, "older");
        client.makeThreadedGetRequest(request, ignore);
        assertEquals(served, dao.getData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS_HASH));
        assertEquals(served, defs.getDH());
        assertTrue(dao.getData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS).contains(served));
    }

    @Test
    public void urlsResolveFromBaseMetaDataAndDefinitions() throws Exception {
        // With no definitions stored, a URI key resolves to the base URL plus its path, and an
        // unknown key with true resolves to the base URL alone.
        assertEquals(StandIn.BASE + "access-token", defs.getApiURL(APIDefinitions.KEY_URI_ACCESS_TOKEN, false));
        assertEquals(StandIn.BASE, defs.getApiURL("unknown", true));
        assertEquals(StandIn.BASE + "login", defs.getApiURL(APIDefinitions.KEY_URL_LOGIN, false));

        // Stored values of "null" or the empty string count as absent, so login and signup fall
        // back to the base URL plus their path, while a real value is used exactly as given.
        defs.setDefinitions(new JSONObject("{\"dh\": \"x\", \"definitions\": "
                + "{\"url.login\": \"null\", \"url.signup\": \"\", \"url.cdn\": \"http://cdn/\"}}"), true);
        assertEquals(StandIn.BASE + "login", defs.getApiURL(APIDefinitions.KEY_URL_LOGIN, false));
        assertEquals(StandIn.BASE + "signup", defs.getApiURL(APIDefinitions.KEY_URL_SIGNUP, false));
        assertEquals("http://cdn/", defs.getApiURL(APIDefinitions.KEY_URL_CDN, false));
        // A key that none of the definitions supply resolves to its path template with no base URL
        // in front.
        assertEquals("store/download/%s/%s", defs.getApiURL(APIDefinitions.KEY_URL_STORE, false));

        // setApiURL with false changes the base URL for later lookups without writing anything to
        // the database.
        defs.setApiURL("http://other/", false);
        assertEquals("http://other/store-front", defs.getApiURL(APIDefinitions.KEY_URI_STORE_FRONT, false));
        assertEquals("", dao.getData(DATABASE, LewaContentDAO.FIELD_DEFINITIONS));
    }
}
