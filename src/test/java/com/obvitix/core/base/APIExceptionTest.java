/*
 * Checks how APIException.sniffResponse turns an error reply into a code, a description and
 * per-field causes, and that APIErrorMap has text for the codes the client reports. A reply with
 * no error key passes without an exception; null, or an error value that is not an object, becomes
 * UNEXPECTED_RESPONSE.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIExceptionTest {

    @Test
    public void errorReplyGivesCodeDescriptionAndCauses() throws Exception {
        // Repeated codes under one field collapse, so email's three entries give two causes. A
        // code APIErrorMap does not know maps to an empty string.
        JSONObject reply = new JSONObject("{\"error\": {\"code\": \"E400\", \"messages\": "
                + "{\"email\": [\"S100\", \"S101\", \"S100\"], \"imei\": [\"S999\"]}}}");
        APIException e = assertThrows(APIException.class, () -> APIException.sniffResponse(reply));

        assertEquals(APIErrorMap.ERROR_BAD_REQUEST, e.getErrorCode());
        assertEquals(APIErrorMap.ERROR_BAD_REQUEST_STRING, e.getErrorDescription());
        HashMap<String, String> email = e.getErrorCauses().get("email");
        assertEquals(2, email.size());
        assertEquals(APIErrorMap.STRING_VALUE_INVALID_STRING, email.get(APIErrorMap.STRING_VALUE_INVALID));
        assertEquals("", e.getErrorCauses().get("imei").get("S999"));
        // String.split drops trailing empty strings, so for this reply the text must contain three
        // non-empty lines separated by two line breaks.
        String stat = e.statMessages();
        assertEquals(2, stat.split("\n").length - 1);
    }

    @Test
    public void repliesWithoutAReadableErrorObject() throws Exception {
        // A reply with no error key returns without throwing.
        APIException.sniffResponse(new JSONObject("{\"ok\": true}"));
        assertEquals(APIErrorMap.UNEXPECTED_RESPONSE,
                assertThrows(APIException.class, () -> APIException.sniffResponse(null)).getErrorCode());
        JSONObject notAnObject = new JSONObject("{\"error\": \"broken\"}");
        assertEquals(APIErrorMap.UNEXPECTED_RESPONSE,
                assertThrows(APIException.class, () -> APIException.sniffResponse(notAnObject)).getErrorCode());
    }

    @Test
    public void everyCodeTheClientReportsHasADescription() {
        APIErrorMap map = APIErrorMap.getInstance();
        assertEquals(APIErrorMap.ERROR_FAILED_TO_CONNECT_STRING, map.fetchString(APIErrorMap.ERROR_FAILED_TO_CONNECT));
        assertEquals(APIErrorMap.ERROR_USER_NOT_VERIFIED_STRING, map.fetchString(APIErrorMap.ERROR_USER_NOT_VERIFIED));
        // An unknown code gives an empty string, not null.
        assertEquals("", map.fetchString("E999"));
    }
}
