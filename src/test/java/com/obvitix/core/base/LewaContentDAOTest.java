/*
 * Tests LewaContentDAO's two data sources. DATA_SOURCE_DATABASE keeps every field in a single JSON
 * record behind LewaContentProvider, while DATA_SOURCE_CACHE is a separate key-value store that
 * testClear empties. Reading a missing key gives an empty string.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.obvitix.core.Fresh;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LewaContentDAOTest {
    private static final int CACHE = LewaContentDAO.DATA_SOURCE_CACHE;
    private static final int DATABASE = LewaContentDAO.DATA_SOURCE_DATABASE;

    private Application app;
    private LewaContentDAO dao;

    @Before
    public void setUp() {
        app = Fresh.app();
        dao = LewaContentDAO.getInstance(app);
    }

    @Test
    public void firstReadAndWriteOnFreshDatabaseWork() {
        // On a new database the first read gives an empty string instead of failing, and the first
        // write creates the record.
        assertEquals("", dao.getData(DATABASE, LewaContentDAO.FIELD_SECRET_TOKEN));
        dao.setData(DATABASE, LewaContentDAO.FIELD_SECRET_TOKEN, "s1");
        assertEquals("s1", dao.getData(DATABASE, LewaContentDAO.FIELD_SECRET_TOKEN));
    }

    @Test
    public void databaseKeysShareOneJsonRecordBehindTheProvider() throws Exception {
        dao.setData(DATABASE, LewaContentDAO.FIELD_CLIENT_ID, "c1");
        dao.setData(DATABASE, LewaContentDAO.FIELD_ACCESS_TOKEN, "a1");

        // Queries the provider directly to see how the values are stored: one row, with every
        // field inside its json column.
        Cursor cursor = app.getContentResolver().query(LewaContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        JSONObject record = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        cursor.close();
        assertEquals("c1", record.getString(LewaContentDAO.FIELD_CLIENT_ID));
        assertEquals("a1", record.getString(LewaContentDAO.FIELD_ACCESS_TOKEN));
        // Values written to the database source are not visible through the cache source.
        assertEquals("", dao.getData(CACHE, LewaContentDAO.FIELD_CLIENT_ID));
    }

    @Test
    public void deletingTheRecordReseedsAnEmptyOne() {
        dao.setData(DATABASE, LewaContentDAO.FIELD_CLIENT_ID, "c1");
        // The provider deletes the single row. The DAO then reads an empty value, and its next
        // write creates a new record, so callers need not handle a missing row.
        assertEquals(1, app.getContentResolver().delete(LewaContentProvider.CONTENT_URI, null, null));
        assertEquals("", dao.getData(DATABASE, LewaContentDAO.FIELD_CLIENT_ID));
        dao.setData(DATABASE, LewaContentDAO.FIELD_CLIENT_ID, "c2");
        assertEquals("c2", dao.getData(DATABASE, LewaContentDAO.FIELD_CLIENT_ID));
    }

    @Test
    public void providerRefusesOtherUris() {
        ContentResolver resolver = app.getContentResolver();
        Uri other = Uri.parse("content://" + LewaContentProvider.AUTHORITY + "/other");
        // Only CONTENT_URI is served; any other path under the same authority makes query and
        // delete throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
    }

    @Test
    public void preferencesKeepValuesUntilCleared() {
        dao.setData(CACHE, "k", "v");
        dao.setData(CACHE, LewaContentDAO.FIELD_ACCESS_TOKEN, "a1");
        dao.setData(DATABASE, LewaContentDAO.FIELD_ACCESS_TOKEN, "a1");
        assertEquals("v", dao.getData(CACHE, "k"));

        // clear removes a single key from the cache source.
        dao.clear("k");
        assertEquals("", dao.getData(CACHE, "k"));

        // testClear empties the cache source but leaves the database record untouched.
        dao.testClear();
        assertEquals("", dao.getData(CACHE, LewaContentDAO.FIELD_ACCESS_TOKEN));
        assertEquals("a1", dao.getData(DATABASE, LewaContentDAO.FIELD_ACCESS_TOKEN));
    }

    @Test
    public void unknownSourceIsIgnored() {
        // A source number other than the two constants neither stores nor reads anything, and
        // nothing written with it appears in either real source.
        dao.setData(7, "k", "v");
        assertEquals("", dao.getData(7, "k"));
        assertEquals("", dao.getData(CACHE, "k"));
        assertEquals("", dao.getData(DATABASE, "k"));
    }
}
