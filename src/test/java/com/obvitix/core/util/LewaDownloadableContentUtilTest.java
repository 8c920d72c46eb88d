package com.obvitix.core.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.obvitix.core.Fresh;
import com.obvitix.core.StandIn;
import com.obvitix.core.base.APISecurityHelper;
import com.obvitix.core.base.LewaUser;
import com.obvitix.core.base.StorePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LewaDownloadableContentUtilTest {

    @Test
    public void downloadUrlIsTheStorePatternFilledAndSigned() {
        Application app = Fresh.app();
        LewaDownloadableContentUtil util = new LewaDownloadableContentUtil(app);
        APISecurityHelper.getInstance(null, null).saveNewSecretToken("s1");
        LewaUser user = LewaUser.getInstance(app);
        user.setClientID("c1");
        user.setAccessToken("a1");
        user.save("test");
        StorePackage item = new StorePackage();
        item.setProperties("{\"package\": \"42\", \"type\": \"theme\"}");

        Uri url = Uri.parse(util.getDownloadURL(item));

        assertEquals(StandIn.BASE + "store/download/42/theme", url.buildUpon().clearQuery().build().toString());
        assertEquals("c1", url.getQueryParameter("cid"));
        assertEquals("a1", url.getQueryParameter("access_token"));
        Bundle signed = new Bundle();
        signed.putString("cid", "c1");
        signed.putString("access_token", "a1");
        assertEquals(APISecurityHelper.makeSignature(signed), url.getQueryParameter("signature"));
    }
}
