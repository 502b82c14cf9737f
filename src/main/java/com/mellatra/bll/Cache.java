/*
 * Stores the latest reply of each API call under a key in a local SQLite table. A single instance
 * is built lazily on the application context, and the table is created when its recorded version
 * differs. Every read and write runs under the class lock, opening and closing the database each
 * time.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.ECache;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.TimeHelper;

/**
 * 接口数据的本地缓存（按键保存最后一次的回复）
 */
public class Cache {
	public static final String DATABASE_NAME = "Cache.db";
	public static final int DATABASE_VERSION = 1;
	private final String DATABASE_TABLE = "Cache";
	private final int TABLE_VERSION = 1;
	private static volatile Cache m_Instance;
	private DBHelper dbHelper;

	public Cache(Context context) {
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		synchronized (Cache.class) {
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(ECache.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	public static Cache getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (Cache.class) {
				if (m_Instance == null) {
					m_Instance = new Cache(context.getApplicationContext());
				}
			}
		}
		return m_Instance;
	}

	/**
	 * 无缓存时返回 null
	 */
	public ECache getItem(String key) {
		synchronized (Cache.class) {
			ECache model = null;
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "] WHERE [key]=?", new String[] { key });
			if (c.moveToNext()) {
				model = new ECache(c);
			}
			c.close();
			db.close();
			return model;
		}
	}

	public void setCache(ECache model) {
		synchronized (Cache.class) {
			// Overwrites the caller's model with the current time, which is stored as epoch
			// milliseconds.
			model.updated = TimeHelper.getDate();
			SQLiteDatabase db = dbHelper.get();
			// Whether an older entry with the same key is replaced depends on the key constraint
			// of the table built from ECache.
			db.execSQL("INSERT OR REPLACE INTO [" + DATABASE_TABLE + "]([key],[data],[updated])VALUES(?,?,?)",
					new Object[] { model.key, model.data, model.updated.getTime() });
			db.close();
		}
	}
}
