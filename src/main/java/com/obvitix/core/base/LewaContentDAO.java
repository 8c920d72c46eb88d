/*
 * Stores the app's persisted key/value strings in one of two places, chosen by a source constant.
 * DATA_SOURCE_CACHE uses private SharedPreferences; DATA_SOURCE_DATABASE uses one JSON document
 * held in the content provider's table. Database reads go through getJSON, which queries the
 * provider and parses the first row. Database writes read that document, add the key and write the
 * whole text back. getInstance creates the single instance, and the inner DBOpenHelper can build a
 * CREATE TABLE statement from a field Bundle.
 */
package com.obvitix.core.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * content data access object for persisting data
 * 
 * 
 */
public class LewaContentDAO {
	public static final String TAG = "LewaContentDAO";
	public static final int DATA_SOURCE_CACHE = 0;
	public static final int DATA_SOURCE_DATABASE = 1;
	private SharedPreferences prefs;
	private LewaContentProvider provider;
	
	public static final String TABLE_NAME = "lewa";
	public static final String FIELD_ID = BaseColumns._ID;
	public static final String FIELD_DEFINITIONS = "definitions";
	public static final String FIELD_DEFINITIONS_HASH = "definitions_hash";
	public static final String FIELD_USER_ID = "user_id";
	public static final String FIELD_CLIENT_ID = "client_id";
	public static final String FIELD_REG_EMAIL = "email";
	public static final String FIELD_REG_TOKEN = "reg_token";
	public static final String FIELD_SECRET_TOKEN = "secret_token";
	public static final String FIELD_ACCESS_TOKEN = "access_token";
	public static final String FIELD_3RD_PARTY_TOKEN = "third_party_token";
	public static final String FIELD_X_EMAIL = "email_x";
	public static final String FIELD_STORE_FRONT_DATA = "store_front_data";
	public static final String FIELD_STORE_FRONT_HASH = "store_front_hash";
	public static final String FIELD_STORE_ITEM = "store_item_%d";
	public static final String FIELD_STORE_PACKAGE = "store_package_%d";
	public static final String FIELD_THIRD_PARTY_KEYS = "third_party_keys";
	private Bundle fields;
	private Context context;
	/**
	 * Static singleton: the Context from the first getInstance call is the one all later calls
	 * use.
	 */
	private static LewaContentDAO instance = null;
	
	/**
	 * LewaContentDAO constructor
	 * 
	 * @param ctx
	 * 		Context instance.
	 */
	private LewaContentDAO(Context ctx) {
		this.context = ctx;
		setupFields();
		this.prefs = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		this.provider = new LewaContentProvider();
	}
	
	/**
	 * get the singleton instance of LewaContentDAO
	 * 
	 * @param ctx
	 * 		Context instance.
	 * @return
	 * 		LewaContentDAO instance.
	 */
	public static LewaContentDAO getInstance(Context ctx) {
		if(LewaContentDAO.instance == null) {
			LewaContentDAO.instance = new LewaContentDAO(ctx);
		}
		return LewaContentDAO.instance;
	}
	
	/**
	 * Maps each column name to its SQL type; store_front_data is the only BLOB column.
	 */
	private void setupFields() {
		this.fields = new Bundle();
		this.fields.putString(FIELD_DEFINITIONS, "TEXT");
		this.fields.putString(FIELD_DEFINITIONS_HASH, "TEXT");
		this.fields.putString(FIELD_CLIENT_ID, "TEXT");
		this.fields.putString(FIELD_REG_EMAIL, "TEXT");
		this.fields.putString(FIELD_REG_TOKEN, "TEXT");
		this.fields.putString(FIELD_SECRET_TOKEN, "TEXT");
		this.fields.putString(FIELD_ACCESS_TOKEN, "TEXT");
		this.fields.putString(FIELD_3RD_PARTY_TOKEN, "TEXT");
		this.fields.putString(FIELD_STORE_FRONT_DATA, "BLOB");
		this.fields.putString(FIELD_STORE_FRONT_HASH, "TEXT");
	}
	
	/**
	 * set data to the given source
	 * 
	 * @param source
	 * 		the data source.
	 * @param key
	 * 		the key value.
	 * @param value
	 * 		the field value.
	 */
	public void setData(int source, String key, String value) {
		// Values for any source other than the two constants are dropped without notice.
		if(source == LewaContentDAO.DATA_SOURCE_CACHE) {
			SharedPreferences.Editor e = this.prefs.edit();
			e.putString(key, value);
			e.commit();
		} else if(source == LewaContentDAO.DATA_SOURCE_DATABASE) {
			Uri uri = LewaContentProvider.CONTENT_URI;
			// On an empty table the provider's query seeds the record, so getJSON returns it.
			JSONObject json = getJSON();
			if(json != null) {
				try {
					// Overwrites any earlier value for the key. For example, setting secret_token
					// to "abc" on the seed {"json":""} gives {"json":"","secret_token":"abc"}.
					json.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ContentValues cv = new ContentValues();
				cv.put("json", json.toString());
				ContentResolver cr = context.getContentResolver();
				// With a null selection, the update rewrites the json column of every row in the
				// table with the merged document.
				cr.update(uri, cv, null, null);
			}
		} 
	}

	/**
	 * get the requested value from the given source
	 * 
	 * @param source
	 * 		the data source.
	 * @param key
	 * 		the key value.
	 * @return
	 * 		the record value.
	 */
	public String getData(int source, String key) {
		
		// Every miss returns the empty string: an unknown source, a key missing from the
		// preferences or the JSON document, or a document that could not be read or parsed.
		String out = "";
		if(source == LewaContentDAO.DATA_SOURCE_CACHE) {
			out = this.prefs.getString(key, "");
		} else if(source == LewaContentDAO.DATA_SOURCE_DATABASE) {
			JSONObject json = getJSON();
			if(json != null) {
				if(json.has(key)) {
					try {
						out = json.getString(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return out;
	}
	
	/**
	 * get the json object record
	 * 
	 * @return
	 * 		the JSON object with responses stored.
	 */
	public JSONObject getJSON() {
		JSONObject json = null;
		Uri uri = LewaContentProvider.CONTENT_URI;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		

		if(cursor != null) {
			// Takes the second column (index 1) of the first row as the JSON text. If that text is
			// not a JSON object, json stays null, as it does for a null cursor or an empty result.
			if(cursor.getCount() > 0) {
				try {
					cursor.moveToFirst();
					json = new JSONObject(cursor.getString(1));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The cursor is closed whenever it is non-null, including after a parse failure.
			cursor.close();
		}
		
		return json;
	}
	
	public void testClear() {
		this.prefs.edit().remove(LewaContentDAO.FIELD_ACCESS_TOKEN).commit();
	}

	/**
	 * Removes the preference whose key is the argument itself, not the access_token key that
	 * testClear removes.
	 */
	public void clear(String accessToken) {
		prefs.edit().remove(accessToken).commit();
	}
	
	/**
	 * database open helper class for LewaContentDAO integration
	 * 
	 */
	public class DBOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private Bundle fields;
		private String tableName;
		private String fieldsAsString;
		
		public DBOpenHelper(Context ctx, String tableName, Bundle fields) {
			super(ctx, tableName, null, DATABASE_VERSION);
			this.tableName = tableName;
			this.fields = fields;
			this.fieldsAsString = buildFieldString();
		}
		
		/**
		 * Builds the column list for CREATE TABLE in the Bundle's key order, putting ", " only
		 * between entries; for example {a: TEXT, b: BLOB} becomes "a TEXT, b BLOB".
		 */
		private String buildFieldString() {
			String formatStr = "%s %s%s";
			String fieldId = "";
			String fieldType = "";
			String fieldsAsString = "";
			String delimeter = "";
			Iterator<String> i = this.fields.keySet().iterator();
			while(i.hasNext()) {
				fieldId = i.next();
				fieldType = this.fields.get(fieldId).toString();
				delimeter = (i.hasNext()) ? ", " : "";
				fieldsAsString += String.format(formatStr, fieldId, fieldType, delimeter);
			}
			return fieldsAsString;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, ">> db path: " + db.getPath());
			// An _id column is always put first, so the field Bundle should not list _id as well,
			// or SQLite rejects the duplicate column.
			String sqlFormat = "CREATE TABLE %s (_id integer primary key autoincrement, %s);";
			String sql = String.format(sqlFormat, this.tableName, this.fieldsAsString);
			Log.d(LewaContentDAO.TAG, sql);
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			Log.d(TAG, "onOpen()");
		}
	}
}
