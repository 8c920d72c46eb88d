/*
 * Stores rows in a single SQLite table, lewatable in the database lewadb, and exposes them through
 * CONTENT_URI, which is built from AUTHORITY and the particle path. Only that exact URI is
 * matched: query, update, delete and insert throw IllegalArgumentException for anything else,
 * including a row URI with an id appended. When the table is empty, query inserts a seed record so
 * that a row always exists; LewaContentDAO depends on this before it reads or updates its JSON
 * document. The table's columns come from LewaContentProviderParticle.Particles.
 */
package com.obvitix.core.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

/**
 * content provider for persisting data
 * 
 * 
 */
public class LewaContentProvider extends ContentProvider {
	public static final String TAG = "LewaContentProvider";
	public static final String DATABASE_NAME = "lewadb";
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_TABLE_NAME = "lewatable";
	public static final String AUTHORITY = "com.obvitix.core.base.lewacontentprovider";
	public static final String CONTENT_BASE_PATH = "particle";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, CONTENT_BASE_PATH));
	public static final int CONTENT_PARTICLE = 100;
	protected DatabaseHelper dbHelper;
	protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Registers the only match code; any other path, such as particle/1, makes match return
		// NO_MATCH.
		uriMatcher.addURI(AUTHORITY, CONTENT_BASE_PATH, CONTENT_PARTICLE);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private String fieldsAsString;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// With Particles.getFields this builds a list such as "_id TEXT, json BLOB", in the
			// order of the Bundle's keys.
			fieldsAsString = buildFieldString(LewaContentProviderParticle.Particles.getFields());
		}
		
		private String buildFieldString(Bundle fields) {
			String formatStr = "%s %s%s";
			String fieldId = "";
			String fieldType = "";
			String fieldsAsString = "";
			String delimeter = "";
			Iterator<String> i = fields.keySet().iterator();
			while(i.hasNext()) {
				fieldId = i.next();
				fieldType = fields.get(fieldId).toString();
				delimeter = (i.hasNext()) ? ", " : "";
				fieldsAsString += String.format(formatStr, fieldId, fieldType, delimeter);
			}
			return fieldsAsString;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = String.format("CREATE TABLE %s (%s);", DATABASE_TABLE_NAME, this.fieldsAsString);
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.w(TAG,
	                "Upgrading database from version " + oldVersion + " to "
	                        + newVersion + ", which will destroy all old data");
	        // Any upgrade drops the table and recreates it empty; the next query then seeds it
	        // again.
	        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME);
	        onCreate(db);
		}
	}

	public String getType(Uri uri) {
		// Returns null for every URI, so no MIME type is reported.
		return null;
	}

	public boolean onCreate() {
		// The helper only records its settings here; the database file is opened or created on the
		// first getReadableDatabase or getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// delete database content.
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db;
        int rowsDeleted = 0;
        switch (uriType) {
          case CONTENT_PARTICLE:  
            db = dbHelper.getWritableDatabase();
            rowsDeleted = db.delete(DATABASE_TABLE_NAME, 
                                         selection, 
                                         selectionArgs);
            break;
          default: 
        	  Log.d(TAG, "IllegalArgument");
            throw new IllegalArgumentException("Unknown URI");
        }
        // Observers of the URI are notified after a delete even when no rows matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;	
	}


	public Uri insert(Uri uri, ContentValues initialValues) {
		// insert content into database

        // Validate the requested uri
        int uriType = uriMatcher.match(uri);
        if (uriType != CONTENT_PARTICLE) {
            throw new IllegalArgumentException("Unknown URI");
        }
        
		ContentValues values;
		if (initialValues != null) {
			// The caller's values are copied, and null is treated as an empty set.
			values = new ContentValues(initialValues);
        }
		else {
			values = new ContentValues();
		}
		
        SQLiteDatabase db = dbHelper.getWritableDatabase();
                
        long rowId = db.insert(DATABASE_TABLE_NAME, null, values);
        // SQLite row ids start at 1, so a positive id means success. The returned URI has the id
        // appended, for example particle/1; a failed insert (-1) raises SQLException.
        if (rowId > 0) {
            Uri particleURI = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(particleURI, null);
            return particleURI;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }


	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db;
        int rowsUpdated = 0;
        switch (uriType) {
          case CONTENT_PARTICLE: 
            db = dbHelper.getWritableDatabase();
            rowsUpdated = db.update(DATABASE_TABLE_NAME, 
                                        values, 
                                        selection,
                                        selectionArgs);
            break;
          default: 
            throw new IllegalArgumentException("Unknown URI");
        }
        // Listeners on the URI are notified after every matched update, including one that changed
        // no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;	
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
	    // Uisng SQLiteQueryBuilder instead of query() method
	   SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	    
	   int uriType = uriMatcher.match(uri);	   
	    switch (uriType) {
	      // setTables is the only builder setting, so projection, selection and sort order go
	      // straight to SQLite.
	      case CONTENT_PARTICLE: queryBuilder.setTables(DATABASE_TABLE_NAME);
	        break;
	      default: 
	        throw new IllegalArgumentException("Unknown URI");
	    }
	    
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    Cursor cursor = queryBuilder.query(db, 
	                      projection, 
	                      selection, 
	                      selectionArgs, 
	                      null, 
	                      null, 
	                      sortOrder);        
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    // On an empty table the seed row is inserted and the query run again, so the cursor
	    // returned already holds the record.
	    if(cursor.getCount() > 0) {
	    	cursor.moveToFirst();
	    } else {
	    	// seed the table with an empty json record
	    	ContentValues cv = new ContentValues();
	    	// The seed document has one key, json, with an empty value, so LewaContentDAO.getJSON
	    	// parses it to {"json":""} before any key is set.
	    	cv.put("json", "{\"json\": \"\"}");
	    	insert(CONTENT_URI, cv);
	    	// The first cursor is closed before it is replaced so it is not left open. The second
	    	// query runs on the same db and builder, so it sees the new row.
	    	cursor.close();
	    	cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    	cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    }
	    return cursor;
	}
}
