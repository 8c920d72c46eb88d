/*
 * Tests LewaUser's ids and tokens, which save() writes through LewaContentDAO and a new instance
 * reads back. save() also notifies a registered Handler. getRegistrationState depends on which
 * tokens are saved, and delete() clears them.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvitix.core.Fresh;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LewaUserTest {
    private Application app;
    private LewaContentDAO dao;

    @Before
    public void setUp() {
        app = Fresh.app();
        dao = LewaContentDAO.getInstance(app);
    }

    @Test
    public void savedIdsAndTokensReadBackAndTheHandlerIsTold() {
        List<Integer> told = new ArrayList<>();
        LewaUser user = LewaUser.getInstance(app);
        // The handler is told through the main looper, so the test idles the looper before
        // checking; one save must send exactly one message, with what set to 0.
        user.registerSaveHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                told.add(message.what);
            }
        });
        // The value read back is "u1", without the surrounding spaces.
        user.setUserID(" u1 ");
        user.setClientID("c1");
        user.setSecretToken("s1");
        user.setRegistrationToken("r1");
        user.setThirdPartyToken("t1");
        user.save("test");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), told);

        // A change made after save is not seen by the new instance, which reads only what save
        // stored.
        user.setClientID("unsaved");
        LewaUser again = LewaUser.getInstance(app);
        assertEquals("u1", again.getUserID());
        assertEquals("c1", again.getClientID());
        assertEquals("s1", again.getSecretToken());
        assertEquals("r1", again.getRegistrationToken());
        assertEquals("t1", again.getThirdPartyToken());
        // The client id lives in the database source and the registration token in the cache
        // source.
        assertEquals("c1", dao.getData(LewaContentDAO.DATA_SOURCE_DATABASE, LewaContentDAO.FIELD_CLIENT_ID));
        assertEquals("r1", dao.getData(LewaContentDAO.DATA_SOURCE_CACHE, LewaContentDAO.FIELD_REG_TOKEN));
    }

    @Test
    public void registrationStateFollowsTheTokensUntilDeleted() {
        LewaUser user = LewaUser.getInstance(app);
        // The state moves from not authenticated, to registered but not verified once a
        // registration token is saved, to registered once access and secret tokens are saved; that
        // last save also clears the registration token.
        assertEquals(LewaUser.USER_IS_NOT_AUTHENTICATED, user.getRegistrationState());

        user.setRegistrationToken("r1");
        user.save("test");
        assertEquals(LewaUser.USER_IS_REGISTERED_BUT_NOT_VERIFIED, user.getRegistrationState());

        user.setAccessToken("a1");
        user.setSecretToken("s1");
        user.save("test");
        assertEquals("", user.getRegistrationToken());
        assertEquals(LewaUser.USER_IS_REGISTERED, LewaUser.getInstance(app).getRegistrationState());

        // delete removes the tokens from the database as well, so a new instance is back to not
        // authenticated.
        user.delete("test");
        LewaUser after = LewaUser.getInstance(app);
        assertEquals(LewaUser.USER_IS_NOT_AUTHENTICATED, after.getRegistrationState());
        assertEquals("", dao.getData(LewaContentDAO.DATA_SOURCE_DATABASE, LewaContentDAO.FIELD_ACCESS_TOKEN));
        assertEquals("", dao.getData(LewaContentDAO.DATA_SOURCE_DATABASE, LewaContentDAO.FIELD_SECRET_TOKEN));
        assertEquals("", after.getSecretToken());
    }
}
