/*
 * Keeps grouped key/value entries in a local SQLite table and refreshes one group at a time from
 * the server. The constructor creates the table when its recorded version differs from
 * TABLE_VERSION, and getInstance hands out one shared instance built on the application context.
 * getItems and getValue read the table, while getRemoteData replaces one group's rows. Every
 * database access holds the Dictionary.class lock and opens and closes the database inside it, so
 * a read through this class waits until a group replacement has finished.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EDictionary;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 数据字典（按组保存键值，组 1、2 为服务方式）
 */
public class Dictionary {
	private static final String TAG = "Dictionary";
	public static final String DATABASE_NAME = "Dictionary.db";
	public static final int DATABASE_VERSION = 1;
	private final String DATABASE_TABLE = "Dictionary";
	private final int TABLE_VERSION = 1;
	private static volatile Dictionary m_Instance;
	private DBHelper dbHelper;

	public Dictionary(Context context) {
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		synchronized (Dictionary.class) {
			// The version check runs under the class lock so two instances built at once do not
			// both create the table. The version is recorded only when CreateTable reports
			// success, so a failed creation is tried again by the next constructor.
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(EDictionary.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	/**
	 * Double-checked lazy creation; m_Instance is volatile so other threads see a fully built
	 * object. The application context is kept instead of the caller's, so an Activity passed in is
	 * not held.
	 */
	public static Dictionary getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (Dictionary.class) {
				if (m_Instance == null) {
					m_Instance = new Dictionary(context.getApplicationContext());
				}
			}
		}
		return m_Instance;
	}

	/**
	 * 未找到时返回 ""
	 */
	public String getValue(int GroupID, String key) {
		List<EDictionary> items = getItems(GroupID, key);
		// When a key appears more than once in the group, the first row in insertion order wins.
		return items.size() > 0 ? items.get(0).value : "";
	}

	/**
	 * ids 为逗号分隔的键；为空时返回整组
	 */
	public List<EDictionary> getItems(int GroupID, String ids) {
		synchronized (Dictionary.class) {
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(GroupID));
			String Sql = "SELECT * FROM [" + DATABASE_TABLE + "] WHERE [GroupID]=?";
			// Each comma piece, trimmed, becomes its own bound parameter: ids "a, b" gives args
			// [GroupID, "a", "b"] and the clause AND [key] IN (?,?).
			if (!TextUtils.isEmpty(ids)) {
				List<String> marks = new ArrayList<String>();
				for (String id : ids.split(",")) {
					marks.add("?");
					args.add(id.trim());
				}
				Sql += " AND [key] IN (" + TextUtils.join(",", marks) + ")";
			}
			// rowid order returns rows as they were inserted, which after getRemoteData is the
			// order of the server array.
			Sql += " ORDER BY rowid";
			List<EDictionary> result = new ArrayList<EDictionary>();
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery(Sql, args.toArray(new String[args.size()]));
			while (c.moveToNext()) {
				result.add(new EDictionary(c));
			}
			c.close();
			db.close();
			return result;
		}
	}

	/**
	 * 从服务器取一组字典，替换本地的该组数据
	 */
	public void getRemoteData(int GroupID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("GroupID", String.valueOf(GroupID)));
		try {
			// The reply is parsed before the old rows are deleted, so a reply that is not a JSON
			// array throws JSONException here and leaves the local group untouched.
			JSONArray array = new JSONArray(HttpHelper.invoke("Client", "getDictionary", data));
			synchronized (Dictionary.class) {
				SQLiteDatabase db = dbHelper.get();
				// Only this group's rows are removed. The delete and the inserts share one lock,
				// so readers see either the old or the new group.
				db.execSQL("DELETE FROM [" + DATABASE_TABLE + "] WHERE [GroupID]=?", new Object[] { GroupID });
				db.close();
				for (int i = 0; i < array.length(); i++) {
					dbHelper.CreateItem(new EDictionary(GroupID, array.getJSONObject(i)));
				}
			}
			Helper.Debug(TAG, String.format("组 %1$d 取到 %2$d 条", GroupID, array.length()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * GroupID must be a decimal string. It is parsed on the new thread, and the call returns at
	 * once without waiting for the download.
	 */
	public void getRemoteDataThread(final String GroupID) {
		new Thread() {
			public void run() {
				getRemoteData(Integer.parseInt(GroupID));
			}
		}.start();
	}
}
