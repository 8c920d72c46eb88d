/*
 * Checks how APIRequest builds its parameter string and full URL. Parameters are URL-encoded,
 * removed keys drop out, and with no parameters the full URL is the bare URL with no question
 * mark.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.obvitix.core.Fresh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {

    @Test
    public void fullUrlCarriesTheEncodedParams() {
        APIRequest request = APIClient.getInstance(Fresh.app()).getNewRequest();
        request.setURL("http://host/path");
        assertEquals("http://host/path", request.getFullURL());

        Bundle params = new Bundle();
        // Form encoding turns the space into + and the & into %26, giving q=a+b%26c. Removing a
        // key that is absent changes nothing.
        params.putString("q", "a b&c");
        params.putString("x", "1");
        request.setParams(params);
        request.removeParam("x");
        request.removeParam("absent");
        assertEquals("q=a+b%26c", request.getParamString());
        assertEquals("http://host/path?q=a+b%26c", request.getFullURL());
    }

    @Test
    public void requestMadeWithAnIdIsReadyToUse() {
        // A request built directly with an id, rather than through the client, reports that id,
        // has APIRequest.TAG as its transaction type and has an empty parameter string.
        APIRequest request = new APIRequest(APISecurityHelper.getInstance(null, null), "r1");
        assertEquals("r1", request.getRequestId());
        assertEquals(APIRequest.TAG, request.getTransactionType());
        assertEquals("", request.getParamString());
        request.setURL("http://host/path");
        assertEquals("http://host/path", request.getFullURL());
    }
}
