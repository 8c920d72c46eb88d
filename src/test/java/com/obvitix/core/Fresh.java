/*
 * Clears the library's static singletons by reflection, then returns Robolectric's current
 * Application, so that every component built afterwards is built against that app. Tests call
 * app() in their setup before they touch any component.
 */
package com.obvitix.core;

import android.app.Application;

import com.obvitix.core.base.APIClient;
import com.obvitix.core.base.APIDefinitions;
import com.obvitix.core.base.APISecurityHelper;
import com.obvitix.core.base.LewaComponentCache;
import com.obvitix.core.base.LewaContentDAO;
import com.obvitix.core.base.LewaUser;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The library's singletons keep the first Application they see, and Robolectric makes a new one
 * for each test: this drops them so that each test starts as a freshly started app.
 */
public final class Fresh {
    private Fresh() {
    }

    /**
     * The order of the drops does not matter, because every field is cleared before getApplication
     * runs, and a field that is already null simply stays null. A singleton missing from this list
     * keeps the Application it was given in an earlier test.
     */
    public static Application app() {
        drop(LewaContentDAO.class, "instance");
        drop(APISecurityHelper.class, "instance");
        drop(APIClient.class, "instance");
        drop(APIDefinitions.class, "instance");
        drop(LewaComponentCache.class, "instance");
        drop(LewaUser.class, "user");
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Passing null as the target works only because each field is static, and setAccessible lets
     * private fields be written. A renamed or missing field fails the test at once with an
     * AssertionError, so stale state cannot pass unnoticed.
     */
    private static void drop(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
