/*
 * Looks up cached API addresses by key in a local SQLite table. One instance per process is
 * created lazily, with double-checked locking, on the application context. The constructor creates
 * the table when its recorded version differs and records the version only if creation succeeds.
 * Every read runs under the class lock and closes the database afterwards.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EApiCache;
import com.mellatra.utils.DBHelper;

/**
 * 接口地址缓存（ApiCache 表）
 */
public class ApiCache {
	public static final String DATABASE_NAME = "ApiCache.db";
	public static final int DATABASE_VERSION = 1;
	private final String DATABASE_TABLE = "ApiCache";
	private final int TABLE_VERSION = 1;
	private static volatile ApiCache m_Instance;
	private DBHelper dbHelper;

	public ApiCache(Context context) {
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		synchronized (ApiCache.class) {
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(EApiCache.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	public static ApiCache getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (ApiCache.class) {
				if (m_Instance == null)
					m_Instance = new ApiCache(context.getApplicationContext());
			}
		}
		return m_Instance;
	}

	/**
	 * 返回接口地址，未知时返回 ""
	 */
	public String getUri(String key) {
		synchronized (ApiCache.class) {
			String uri = "";
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "] WHERE [key]=?", new String[] { key });
			if (c.moveToNext()) {
				EApiCache model = new EApiCache(c);
				// A missing row and a null uri both give "".
				if (model.uri != null)
					uri = model.uri;
			}
			c.close();
			db.close();
			return uri;
		}
	}
}
