/*
 * Checks that LewaComponentCache hands out the library's singletons, the app and its manifest
 * metadata by name, and that a rebuilt cache returns the same definitions component. The metadata
 * supplies the base API URL and the backoff tick.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.obvitix.core.Fresh;
import com.obvitix.core.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LewaComponentCacheTest {

    @Test
    public void handsOutComponentsWiredFromTheManifest() {
        Application app = Fresh.app();
        LewaComponentCache cache = LewaComponentCache.getInstance(app);

        assertSame(LewaContentDAO.getInstance(app), cache.getComponent(LewaComponentCache.COMPONENT_DAO));
        // Each named component is the same object its class's getInstance returns; an unknown name
        // gives null.
        assertSame(APISecurityHelper.getInstance(null, null), cache.getComponent(LewaComponentCache.COMPONENT_SECURITY));
        assertSame(APIClient.getInstance(app), cache.getComponent(LewaComponentCache.COMPONENT_CLIENT));
        assertSame(app, cache.getComponent(LewaComponentCache.COMPONENT_CONTEXT));
        assertTrue(cache.getComponent(LewaComponentCache.COMPONENT_DEVICE) instanceof DeviceInfo);
        assertNull(cache.getComponent("nothing"));

        Bundle metaData = (Bundle) cache.getComponent(LewaComponentCache.COMPONENT_METADATA);
        assertEquals(StandIn.BASE, metaData.getString(APIDefinitions.KEY_URL_API_HTTP));
        // The manifest's metadata points the base URL at the stub server and sets a backoff tick
        // of 50.
        assertEquals(50, metaData.getInt(APIClient.METADATA_BACKOFF_TICK_MS));

        APIDefinitions defs = (APIDefinitions) cache.getComponent(LewaComponentCache.COMPONENT_DEFINITIONS);
        assertEquals(StandIn.BASE + "access-token", defs.getApiURL(APIDefinitions.KEY_URI_ACCESS_TOKEN, false));

        // nullifyInstance drops only the cache. The new cache hands back the same APIDefinitions,
        // so components outlive the cache that handed them out.
        cache.nullifyInstance();
        LewaComponentCache rebuilt = LewaComponentCache.getInstance(app);
        assertNotSame(cache, rebuilt);
        assertSame(defs, rebuilt.getComponent(LewaComponentCache.COMPONENT_DEFINITIONS));
    }
}
