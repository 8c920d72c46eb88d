/*
 * Exercises APIClient against the running stub server: form requests by POST and PUT, error
 * replies turned into APIException, raw requests, and the threaded variants that report to a
 * Handler. Each test takes the client from LewaComponentCache on a fresh Application, so the
 * client is wired from the manifest's metadata. The threaded tests read the captured reply right
 * after each call, so they expect the Handler message to be delivered by the time the call
 * returns.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvitix.core.Fresh;
import com.obvitix.core.StandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {
    private Application app;
    private APIClient client;
    /**
     * The last message the handler received; each threaded call overwrites it, so every assertion
     * reads the reply to the call just made.
     */
    private Message reply;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            reply = message;
        }
    };

    /**
     * Runs once per class; StandIn.up returns at once if another class has already started the
     * server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.up();
    }

    @Before
    public void setUp() {
        app = Fresh.app();
        client = (APIClient) LewaComponentCache.getInstance(app).getComponent(LewaComponentCache.COMPONENT_CLIENT);
    }

    /**
     * Builds a sign-up request with a fixed secret and IMEI. Callers pass newEmail() so that every
     * sign-up uses an address the server has not seen before.
     */
    private APIRequest signup(String email) {
        APIRequest request = client.getNewRequest();
        request.setURL(StandIn.BASE + "signup");
        request.setParams(StandIn.signupForm(email, "s", "358240051111110"));
        return request;
    }

    /**
     * A random UUID keeps repeated runs against a long-lived server from reusing an address.
     */
    private static String newEmail() {
        return UUID.randomUUID() + "@example.com";
    }

    @Test
    public void formsGoByPostAndPut() throws Exception {
        // Both request types must return a reply that sniffResponse accepts and that carries a
        // non-empty client id.
        for (String type : new String[] {APIClient.REQUEST_TYPE_POST, APIClient.REQUEST_TYPE_PUT}) {
            JSONObject json = client.makeTypedRequest(signup(newEmail()), type).getResponseJSON();
            APIException.sniffResponse(json);
            assertFalse(json.getString(APIClient.PARAM_CID).isEmpty());
        }
    }

    @Test
    public void emptyEmailComesBackAsMissing() throws Exception {
        // The error reply comes back as an ordinary response. Only sniffResponse turns it into an
        // APIException with ERROR_BAD_REQUEST and a missing-value cause under the email field.
        APIResponse response = client.makeTypedRequest(signup(""), APIClient.REQUEST_TYPE_POST);
        APIException e = assertThrows(APIException.class, () -> APIException.sniffResponse(response.getResponseJSON()));
        assertEquals(APIErrorMap.ERROR_BAD_REQUEST, e.getErrorCode());
        assertEquals(APIErrorMap.STRING_VALUE_MISSING_STRING,
                e.getErrorCauses().get(APIClient.PARAM_EMAIL).get(APIErrorMap.STRING_VALUE_MISSING));
    }

    @Test
    public void rawRequestReadsTheBodyOrThrowsWhenNoServerAnswers() throws Exception {
        // makeRawRequest returns the body as text; parsing it here checks that the definitions
        // payload includes the signup URL key.
        JSONObject json = new JSONObject(APIClient.makeRawRequest(StandIn.BASE + "definitions"));
        assertTrue(json.getJSONObject(APIClient.PAYLOAD_DEFINITIONS).has(APIDefinitions.KEY_URL_SIGNUP));
        // Nothing listens on port 1, so the raw call throws the connection's IOException.
        assertThrows(IOException.class, () -> APIClient.makeRawRequest(StandIn.UNREACHABLE));

        APIRequest request = client.getNewRequest();
        request.setURL(StandIn.UNREACHABLE + "confirm");
        // When nothing answers, makeGetRequest throws a plain IOException rather than an
        // APIException, which lets callers tell a network failure from a server error.
        IOException e = assertThrows(IOException.class, () -> client.makeGetRequest(request));
        assertFalse(e instanceof APIException);
    }

    @Test
    public void getRequestThrowsOnAnErrorReply() {
        APIRequest request = client.getNewRequest();
        request.setURL(StandIn.BASE + "confirm");
        Bundle params = new Bundle();
        params.putString(APIClient.PARAM_CID, "nobody");
        request.setParams(params);

        // Unlike makeTypedRequest, makeGetRequest itself throws the APIException when the server
        // does not know the client id, with no separate sniffResponse step.
        APIException e = assertThrows(APIException.class, () -> client.makeGetRequest(request));
        assertEquals(APIErrorMap.ERROR_NOT_FOUND, e.getErrorCode());
        assertTrue(e.getErrorCauses().get(APIClient.PARAM_CID)
                .containsKey(APIErrorMap.STRING_VALUE_DOES_NOT_IDENTIFY_KNOWN_RESOURCE));
    }

    @Test
    public void threadedRequestsReportSuccessToTheHandler() throws Exception {
        APIRequest get = client.getNewRequest();
        get.setURL(StandIn.BASE + "definitions");
        client.makeThreadedGetRequest(get, handler);
        assertEquals(APIClient.WHAT_SUCCESS, reply.what);
        assertTrue(((APIResponse) reply.obj).getResponseJSON().getBoolean(APIClient.PAYLOAD_OK));

        client.makeThreadedTypedRequest(signup(newEmail()), APIClient.REQUEST_TYPE_PUT, handler);
        assertEquals(APIClient.WHAT_SUCCESS, reply.what);
        assertTrue(((APIResponse) reply.obj).getResponseJSON().has(APIClient.PARAM_CID));
    }

    @Test
    public void threadedRequestHandsOnAReplyThatIsNotJson() throws Exception {
        // A file: URI gives the client a body that is not JSON without involving the server;
        // WHAT_SUCCESS and the raw text must still reach the handler.
        File page = File.createTempFile("page", ".html");
        Files.writeString(page.toPath(), "<html>busy</html>");
        APIRequest get = client.getNewRequest();
        get.setURL(page.toURI().toString());
        client.makeThreadedGetRequest(get, handler);
        assertEquals(APIClient.WHAT_SUCCESS, reply.what);
        assertEquals("<html>busy</html>", ((APIResponse) reply.obj).getResponse());
    }

    @Test
    public void unreachableServerReportsFailureToTheHandler() {
        APIRequest get = client.getNewRequest();
        get.setURL(StandIn.UNREACHABLE + "definitions");
        // With the last argument set to 1, the broadcast checked below reports 0 connection
        // retries for this failure.
        client.makeThreadedGetRequest(get, handler, 1);
        assertFailedToConnect();
        // A failure is also broadcast to the app. Exactly one EVENT_FAILED_DUE_TO_ERROR must be
        // sent, carrying ERROR_CONNECTING_TO_HOST and the retry count.
        List<Intent> failures = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> APIClient.EVENT_FAILED_DUE_TO_ERROR.equals(intent.getAction()))
                .collect(Collectors.toList());
        assertEquals(1, failures.size());
        assertEquals(APIClient.ERROR_CONNECTING_TO_HOST, failures.get(0).getStringExtra(APIClient.KEY_ERROR_IN_INTENT_PAYLOAD));
        assertEquals(0, failures.get(0).getIntExtra(APIClient.KEY_STAT_CONNECTION_RETRIES, -1));

        APIRequest post = signup(newEmail());
        post.setURL(StandIn.UNREACHABLE + "signup");
        // The typed threaded variant must fail in the same way as the GET variant.
        client.makeThreadedTypedRequest(post, APIClient.REQUEST_TYPE_POST, handler, 1);
        assertFailedToConnect();
    }

    /**
     * A connect failure arrives as WHAT_FAILURE with an APIException whose description is the text
     * APIErrorMap holds for its code.
     */
    private void assertFailedToConnect() {
        assertEquals(APIClient.WHAT_FAILURE, reply.what);
        APIException e = (APIException) reply.obj;
        assertEquals(APIErrorMap.ERROR_FAILED_TO_CONNECT, e.getErrorCode());
        assertEquals(APIErrorMap.getInstance().fetchString(e.getErrorCode()), e.getErrorDescription());
    }
}
