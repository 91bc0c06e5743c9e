/*
 * Stores JSON text in a SQLite table, one row per cache key. A static helper is created lazily on
 * first use. Both public methods are synchronized on the class, so calls share that helper one at
 * a time.
 */
package com.solvolia.twooranges.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * 列表 JSON 缓存（SQLite），以请求地址为 key
 */
public class CacheViewUtil {
	private static final String TABLE = "list_json_cache";
	private static SQLiteOpenHelper helper = null;

	private static SQLiteDatabase getDatabase(Context con) {
		if (null == helper) {
			// Uses the application context, so the static helper does not hold an Activity.
			// onUpgrade is empty, so at version 1 the table exists only from onCreate.
			helper = new SQLiteOpenHelper(con.getApplicationContext(), "twooranges_cache.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + TABLE + " (cache_key TEXT PRIMARY KEY, json TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	/**
	 * 取缓存：[0] 为缓存的 JSON 文本，没有缓存时返回 null
	 */
	public static synchronized String[] getCache(String key, Context con) {
		// Returns a one-element array or null, so callers can tell a missing row apart from an
		// empty stored value.
		Cursor cursor = getDatabase(con).query(TABLE, new String[] { "json" }, "cache_key = ?",
				new String[] { key }, null, null, null);
		String[] result = null;
		if (cursor.moveToFirst())
			result = new String[] { cursor.getString(0) };
		cursor.close();
		return result;
	}

	/**
	 * 保存（或替换）key 对应的 JSON
	 */
	public static synchronized void insertIntoListJsonCache(String key, JSONObject json, Context con) {
		ContentValues values = new ContentValues();
		values.put("cache_key", key);
		values.put("json", json.toString());
		// replace removes any row with the same cache_key before inserting, so saving a key twice
		// keeps only the latest JSON.
		getDatabase(con).replace(TABLE, null, values);
	}
}
