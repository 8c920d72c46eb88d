package com.obvitix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LewaUtilsTest {

    @Test
    public void emailsAreCheckedAndObscured() {
        assertEquals("example.com", LewaUtils.extractEmailAddressDomain("jo@example.com"));
        assertEquals("", LewaUtils.extractEmailAddressDomain("nobody"));
        assertEquals("example.com", LewaUtils.validateEmail("jo@example.com", true));
        assertEquals("jo@example.com", LewaUtils.validateEmail("jo@example.com", false));
        assertEquals("", LewaUtils.validateEmail("jo@example", false));

        assertEquals("j**n@example.com", LewaUtils.replaceUserNameInEmail("john@example.com"));
        assertEquals("**", LewaUtils.replaceUserNameInEmail("jo@example.com"));
        assertEquals("", LewaUtils.replaceUserNameInEmail("nobody"));
    }

    @Test
    public void passwordsAreSixToTwentyCharacters() {
        assertFalse(LewaUtils.validatePassword("12345"));
        assertTrue(LewaUtils.validatePassword("123456"));
        assertTrue(LewaUtils.validatePassword("12345678901234567890"));
        assertFalse(LewaUtils.validatePassword("123456789012345678901"));
    }

    @Test
    public void conversionsKeepStringValues() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("b", "x y");
        Bundle bundle = LewaUtils.hashMapToBundle(map);
        assertEquals(map, LewaUtils.bundleToHashMap(bundle));
        ContentValues values = LewaUtils.bundleToContentValues(bundle);
        assertEquals("x y", values.getAsString("b"));
        assertEquals(new JSONObject(map).toString(), LewaUtils.bundleToJSON(bundle).toString());

        Bundle nested = LewaUtils.jsonToBundle(new JSONObject("{\"a\": \"1\", \"inner\": {\"c\": \"2\"}}"));
        assertEquals("1", nested.getString("a"));
        assertEquals("2", nested.getBundle("inner").getString("c"));
        LewaUtils.statBundle(nested);

        Bundle one = new Bundle();
        one.putString("k", "v w");
        assertEquals("k=v w", LewaUtils.bundleToParams(one));
        assertEquals("", LewaUtils.bundleToParams(new Bundle()));
        assertEquals(12, LewaUtils.getRandomStr().length());
    }

    @Test
    public void networkStateAndLocalVersion() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, LewaUtils.getLocalVersionCode(app));
        assertEquals("1.0", LewaUtils.getLocalVersionName(app));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertEquals(3, LewaUtils.checkNetworkInfo(app));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals(1, LewaUtils.checkNetworkInfo(app));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, LewaUtils.checkNetworkInfo(app));

        // a device with wifi and no mobile network
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals(1, LewaUtils.checkNetworkInfo(app));
    }

    private static NetworkInfo network(int type, NetworkInfo.State state) {
        boolean up = state == NetworkInfo.State.CONNECTED;
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, state);
    }
}
