/*
 * Caches service types in ServiceType.db and replaces the whole table from the server's
 * getServiceTypes list. Reads go through query, which holds the ServiceType.class lock and orders
 * by SortKey and then TypeID; overloads add a group filter and LIMIT/OFFSET paging. getInstance
 * shares one instance built on the application context, and the constructor creates the table when
 * its recorded version differs.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EServiceType;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 服务类型（本地 ServiceType.db，由服务器更新）；GroupID 小于等于 0 表示全部分组
 */
public class ServiceType {
	private static final String TAG = "ServiceType";
	public static final String DATABASE_NAME = "ServiceType.db";
	public static final int DATABASE_VERSION = 1;
	private final String DATABASE_TABLE = "ServiceType";
	private final int TABLE_VERSION = 1;
	private static volatile ServiceType m_Instance;
	private DBHelper dbHelper;

	public ServiceType(Context context) {
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		synchronized (ServiceType.class) {
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(EServiceType.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	public static ServiceType getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (ServiceType.class) {
				if (m_Instance == null) {
					m_Instance = new ServiceType(context.getApplicationContext());
				}
			}
		}
		return m_Instance;
	}

	/**
	 * Condition includes its own WHERE, and Limit its own leading space; args may be null when
	 * Condition has no ? marks.
	 */
	private List<EServiceType> query(String Condition, String[] args, String Limit) {
		synchronized (ServiceType.class) {
			List<EServiceType> result = new ArrayList<EServiceType>();
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "]" + Condition
					+ " ORDER BY [SortKey] asc,[TypeID] asc" + Limit, args);
			while (c.moveToNext()) {
				result.add(new EServiceType(c));
			}
			c.close();
			db.close();
			return result;
		}
	}

	public List<EServiceType> getItems() {
		return query("", null, "");
	}

	public List<EServiceType> getItems(int GroupID) {
		// A GroupID of 0 or less means no group filter.
		return GroupID > 0 ? query(" WHERE [GroupID]=?", new String[] { String.valueOf(GroupID) }, "") : getItems();
	}

	/**
	 * 前 n 项
	 */
	public List<EServiceType> getItems(int GroupID, int n) {
		return getItems(GroupID, n, 1);
	}

	/**
	 * Page 从 1 开始
	 */
	public List<EServiceType> getItems(int GroupID, int PageSize, int Page) {
		// Example: PageSize 5 and Page 2 give Limit 5 Offset 5, the sixth to tenth rows; Page 1
		// gives Offset 0.
		String Limit = " Limit " + PageSize + " Offset " + (Page - 1) * PageSize;
		return GroupID > 0 ? query(" WHERE [GroupID]=?", new String[] { String.valueOf(GroupID) }, Limit)
				: query("", null, Limit);
	}

	public int getPageCount(int GroupID, int PageSize) {
		// Loads the whole group to count it; 7 rows at PageSize 3 give ceil(2.33) = 3.
		return (int) Math.ceil((double) getItems(GroupID).size() / PageSize);
	}

	public EServiceType getItem(int TypeID) {
		List<EServiceType> list = query(" WHERE [TypeID]=?", new String[] { String.valueOf(TypeID) }, "");
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 在后台线程下载服务类型并替换本地数据
	 */
	public void getRemoteData() {
		new Thread() {
			public void run() {
				try {
					// Everything is parsed into a list before the lock is taken, so a bad reply
					// throws JSONException and leaves the current table intact.
					JSONArray array = new JSONArray(HttpHelper.invoke("Client", "getServiceTypes",
							new ArrayList<NameValuePair>()));
					List<EServiceType> list = new ArrayList<EServiceType>();
					for (int i = 0; i < array.length(); i++) {
						list.add(new EServiceType(array.getJSONObject(i)));
					}
					synchronized (ServiceType.class) {
						SQLiteDatabase db = dbHelper.get();
						// The whole table is cleared, whatever the group. The delete and the
						// reinsert share the lock, so reads wait until the new set is complete.
						db.execSQL("DELETE FROM [" + DATABASE_TABLE + "]");
						db.close();
						for (EServiceType item : list) {
							dbHelper.CreateItem(item);
						}
					}
					Helper.Debug(TAG, String.format("取到 %1$d 条", list.size()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
