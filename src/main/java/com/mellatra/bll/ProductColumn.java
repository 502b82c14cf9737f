/*
 * Keeps a local SQLite copy of product columns and fills it from a remote call. Construction,
 * normally through getInstance, runs CreateTable. When the table's stored version differs from
 * TABLE_VERSION, CreateTable calls dbHelper.CreateTable and starts a background thread that
 * fetches the column list as JSON and upserts each row. Readers open the shared db handle, run one
 * query, map each cursor row into an EProductColumn, and close the handle before returning, so db
 * is only usable between one OpenDB and its matching CloseDB.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EProductColumn;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Local cache of product columns in Column.db. Every method that locks uses ProductColumn.class,
 * so work is serialized across all instances; getPageCount, getName and getKind take no lock of
 * their own.
 */
public class ProductColumn {
	private String TAG = "Column";
	private Context mContext;
	private DBHelper dbHelper;
	public static final String DATABASE_NAME = "Column.db";
	public static final int DATABASE_VERSION = 2;
	/**
	 * Compared in CreateTable with the version dbHelper has recorded for this table; changing it
	 * makes the next construction call dbHelper.CreateTable again and refetch remote data.
	 */
	public static final int TABLE_VERSION = 8;
	private final String DATABASE_TABLE = "ProductColumn";

	public ProductColumn(Context context) {
		this.mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}

	/**
	 * Shared by every query method of this instance: OpenDB sets it and CloseDB closes it around
	 * each query, so it is normally closed between calls.
	 */
	private SQLiteDatabase db;

	/**
	 * The version is written only when dbHelper.CreateTable returns true, so a failed create
	 * leaves the old version and a later call tries again. Any exception is printed and swallowed,
	 * and the constructor still completes.
	 */
	public void CreateTable() {
		synchronized (ProductColumn.class) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EProductColumn.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
						// The download runs off the calling thread. Its write step locks
						// ProductColumn.class, so it cannot start writing until this block and any
						// other locked call have released the lock.
						new Thread() {
							public void run() {
								getRemoteData();
							}
						}.start();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns only enabled children of ParentID, in SortKey order; ParentID is placed in the SQL
	 * as a numeric literal.
	 */
	public List<EProductColumn> getItems(long ParentID) {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE ParentID=" + ParentID;
			Sql += " AND Enabled=1 Order By SortKey asc";
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();
			return list;
		}
	}

	public List<EProductColumn> getHomeItems() {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			// (Tag|n)=Tag holds only when bit n is already set: Tag 6 passes both tests, while Tag
			// 1 gives 3 and 5 and is dropped.
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			// enabled columns whose Tag has bit 2 or bit 4 set
			Sql += " WHERE Enabled=1 AND ((Tag|2)=Tag OR (Tag|4)=Tag) Order By SortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	/**
	 * Returns every row, disabled ones included, grouped by parentID and then by sortKey.
	 */
	public List<EProductColumn> getItems() {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " order by parentID asc,sortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	public List<EProductColumn> getItems(int PageSize, int CurrentPage) {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			// Pages are 1-based: PageSize 10 and CurrentPage 3 give Limit 10 Offset 20, which
			// returns rows 21 to 30.
			Sql += " Limit " + String.valueOf(PageSize) + " Offset " + String.valueOf((CurrentPage - 1) * PageSize);
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	/**
	 * Rounds up so that a partial last page still counts: 25 rows with PageSize 10 give 2.5,
	 * rounded up to 3, and an empty table gives 0.
	 */
	public int getPageCount(int PageSize) {
		int size = this.getCount();
		return (int) Math.ceil((double) size / PageSize);
	}

	public int getCount() {
		synchronized (ProductColumn.class) {
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE;
			OpenDB();
			Cursor c = db.rawQuery(sql, null);
			// Counts every row through the cursor, disabled ones included, so it matches the
			// unfiltered paging in getItems(PageSize, CurrentPage).
			int result = c.getCount();
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * Returns an empty string when no row matches or the lookup throws, so callers get no
	 * exception from this method.
	 */
	public String getName(long ColumnID) {
		String s = "";
		try {
			EProductColumn model = this.getItem(ColumnID);
			s = model == null ? "" : model.getName();
		} catch (Exception ex) {
		}
		return s;
	}

	/**
	 * Binds ColumnID as a parameter and reads only the first matching row; returns null when none
	 * exists.
	 */
	public EProductColumn getItem(long ColumnID) {
		synchronized (ProductColumn.class) {
			EProductColumn model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE [ColumnID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ColumnID) });
			if (c.moveToNext()) {
				model = new EProductColumn(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	/**
	 * Reuses the handle while it is still open, otherwise asks dbHelper for one.
	 */
	public void OpenDB() {
		if (db == null || !db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Deletes all rows; Insert(JSONArray) calls it before refilling the table.
	 */
	public void Clear() {
		synchronized (ProductColumn.class) {
			OpenDB();
			db.execSQL("DELETE FROM " + DATABASE_TABLE);
			CloseDB();
		}
	}

	public boolean Exists(Long ColumnID) {
		synchronized (ProductColumn.class) {
			OpenDB();
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE;
			sql += " WHERE [ColumnID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ColumnID) });
			boolean flag = c.getCount() > 0;
			c.close();
			CloseDB();
			return flag;
		}
	}

	public void Add(EProductColumn model) {
		synchronized (ProductColumn.class) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EProductColumn model, String Condition, String Fields, String Reject) {
		synchronized (ProductColumn.class) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	public void Update(EProductColumn model) {
		Update(model, "", "", "");
	}

	/**
	 * Upserts by ColumnId. Exists and then Update or Add each take the lock separately, so the
	 * check and the write form one step only when the caller already holds ProductColumn.class, as
	 * getRemoteData does.
	 */
	public void Insert(EProductColumn model) {
		Helper.Debug(TAG, "更新数据");
		if (Exists(model.getColumnId())) {
			Update(model);
		} else {
			Add(model);
		}
	}

	/**
	 * An empty array leaves the existing rows in place, while a non-empty one replaces them all.
	 * An entry that fails to parse is skipped, and the rest are still inserted.
	 */
	private void Insert(JSONArray data) {
		if (data.length() > 0) {
			Clear();
		}
		for (int i = 0; i < data.length(); i++) {
			try {
				Insert(new EProductColumn(data.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * The HTTP call runs with no parameters and outside the lock. The lock, which is reentrant, is
	 * then held across Clear and every insert, so locked readers never see a half-refilled table.
	 * A reply that is not a JSON array is printed and leaves the table unchanged.
	 */
	public void getRemoteData() {
		Helper.Debug(TAG, "开始 获取远程数据");
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		try {
			JSONArray json = new JSONArray(HttpHelper.invoke("lawyerproduct", "getcolumns", data));
			synchronized (ProductColumn.class) {
				Insert(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static volatile ProductColumn m_Instance;

	/**
	 * Uses double-checked locking on the volatile field and holds the application context, so the
	 * single instance does not keep an Activity alive.
	 */
	public static ProductColumn getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (ProductColumn.class) {
				if (m_Instance == null) {
					m_Instance = new ProductColumn(context.getApplicationContext());
				}
			}
		}
		return m_Instance;
	}

	/**
	 * Returns 0 when no row has this ColumnID.
	 */
	public int getKind(long ColumnID) {
		EProductColumn item = this.getItem(ColumnID);
		return item == null ? 0 : item.getKind();
	}
}
