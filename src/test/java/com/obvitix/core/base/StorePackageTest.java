package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvitix.core.Fresh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorePackageTest {

    @Test
    public void savedPackageReadsBackWhole() {
        StorePackage item = new StorePackage(LewaContentDAO.getInstance(Fresh.app()));
        item.setProperties("{\"id\": \"o1\", \"package\": \"42\", \"fqn\": \"com.example.theme\", \"type\": \"theme\","
                + " \"name\": \"N\", \"version\": \"1.2\", \"version_code\": \"12\", \"access\": \"1\", \"size\": \"2048\","
                + " \"category\": \"c\", \"desc\": \"d\", \"published\": \"p\", \"created\": \"cr\", \"modified\": \"m\","
                + " \"hash\": \"h1\", \"screenshots\": 3, \"publisher\": {\"name\": \"P\"}}");
        item.save();

        StorePackage back = item.findStorePackage(42);
        assertEquals(item.save(), back.save());
        assertEquals("o1", back.getOfferId());
        assertEquals("com.example.theme", back.getFQN());
        assertEquals("2048", back.getSize());
        assertEquals("h1", back.hash);
        assertEquals(3, back.getScreenshotCount());
        assertEquals("P", back.getPublisher().optString("name"));
        assertNull(item.findStorePackage(43));
    }

    @Test
    public void missingFieldsReadAsDefaults() {
        StorePackage item = new StorePackage();
        item.setProperties("{\"package\": \"7\", \"access\": null}");
        assertEquals(7, item.getPackageInt());
        assertEquals("0", item.getAccess());
        assertEquals("0", item.getSize());
        assertEquals("", item.getName());
        assertEquals(0, item.getScreenshotCount());
        assertEquals(0, item.getPublisher().length());
        assertNull(item.findStorePackage(7).getPackage());
    }
}
