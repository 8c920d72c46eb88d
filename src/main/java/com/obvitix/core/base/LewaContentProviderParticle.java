/*
 * Describes the two columns of the content provider's table, _id and json, both as a Bundle of
 * column to SQL type and as a map of column names.
 */
package com.obvitix.core.base;

import android.os.Bundle;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * base data particle for the content provider
 * 
 *
 */
public class LewaContentProviderParticle {

	public static final class Particles implements BaseColumns {
		public static final String TAG = "LewaContentProviderParticles";
		public static final String FIELD_ID = BaseColumns._ID;
		public static final String FIELD_JSON = "json";
		
		public static Bundle getFields() {
			Bundle fields = new Bundle();
			fields.putString(FIELD_ID, "TEXT");
			fields.putString(FIELD_JSON, "BLOB");
			return fields;
		}
		
		/**
		 * Each of the two column names maps to itself, so looking up a column returns the same
		 * name.
		 */
		public static HashMap<String, String> getHashMap() {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put(FIELD_ID, FIELD_ID);
			hashMap.put(FIELD_JSON, FIELD_JSON);
			return hashMap;
		}
	}
}
