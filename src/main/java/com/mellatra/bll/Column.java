/*
 * Keeps legal columns in a SQLite table, ordered by how often each was picked. Rows arrive from a
 * bundled raw database or from the server and are upserted by ColumnID without losing their click
 * counts, and Click bumps the count that drives the order. All database access holds the class
 * lock. That lock is reentrant, so Insert can call getItem while holding it.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EColumn;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 法律栏目（Column.db 的 Columns 表）：初始数据来自 raw/column.db，之后由服务器更新；点击次数多的排在前面
 */
public class Column {
	private static final String TAG = "Column";
	private final String DATABASE_TABLE = "Columns";
	private final int TABLE_VERSION = 1;
	private static volatile Column m_Instance;
	private Context mContext;
	private DBHelper dbHelper;

	public Column(Context context) {
		mContext = context;
		// Opens the database under ProductColumn's name and version, so both tables live in the
		// same file.
		dbHelper = new DBHelper(context, ProductColumn.DATABASE_NAME, null, ProductColumn.DATABASE_VERSION);
		synchronized (Column.class) {
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(EColumn.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	public static Column getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (Column.class) {
				if (m_Instance == null) {
					m_Instance = new Column(context.getApplicationContext());
				}
			}
		}
		return m_Instance;
	}

	List<EColumn> query(String Condition, String[] args, String Limit) {
		synchronized (Column.class) {
			List<EColumn> result = new ArrayList<EColumn>();
			SQLiteDatabase db = dbHelper.get();
			// Condition and Limit are pasted in as given and must start with a space; ties in
			// clicks fall back to SortKey and then to ColumnID.
			Cursor c = db.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "]" + Condition
					+ " ORDER BY [Clicks] desc,[SortKey] asc,[ColumnID] asc" + Limit, args);
			while (c.moveToNext()) {
				result.add(new EColumn(c));
			}
			c.close();
			db.close();
			return result;
		}
	}

	public List<EColumn> getItems() {
		return query("", null, "");
	}

	/**
	 * Page 从 1 开始
	 */
	public List<EColumn> getItems(int PageSize, int Page) {
		// Page 3 with size 20 gives Limit 20 Offset 40.
		return query("", null, " Limit " + PageSize + " Offset " + (Page - 1) * PageSize);
	}

	public int getPageCount(int PageSize) {
		// Loads every row just to count them: 45 rows at size 20 give ceil(2.25) = 3 pages.
		return (int) Math.ceil((double) getItems().size() / PageSize);
	}

	EColumn getItem(int ColumnID) {
		List<EColumn> list = query(" WHERE [ColumnID]=?", new String[] { String.valueOf(ColumnID) }, "");
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 未找到时返回 ""
	 */
	public String getTitle(int ColumnID) {
		EColumn item = getItem(ColumnID);
		return item == null ? "" : item.Title;
	}

	/**
	 * 记录一次选择
	 */
	public void Click(int ColumnID) {
		synchronized (Column.class) {
			SQLiteDatabase db = dbHelper.get();
			// ifnull makes a null count start from 0.
			db.execSQL("UPDATE [" + DATABASE_TABLE + "] SET [Clicks]=ifnull([Clicks],0)+1 WHERE [ColumnID]=?",
					new Object[] { ColumnID });
			db.close();
		}
	}

	/**
	 * 按 ColumnID 新增或更新，保留点击次数
	 */
	private void Insert(EColumn model) {
		synchronized (Column.class) {
			if (getItem(model.ColumnID) != null) {
				dbHelper.UpdateItem(model, "", "", "Clicks");
			} else {
				dbHelper.CreateItem(model);
			}
		}
	}

	/**
	 * 从 raw/column.db 导入初始栏目
	 */
	public void InitRawDB() throws Exception {
		File file = new File(Helper.getCacheDir(mContext), "column_raw.db");
		SQLiteDatabase raw = dbHelper.OpenRawDB(file.toString(), R.raw.column);
		List<EColumn> list = new ArrayList<EColumn>();
		Cursor c = raw.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "]", null);
		while (c.moveToNext()) {
			list.add(new EColumn(c));
		}
		c.close();
		raw.close();
		// All rows are read, and the temporary copy is closed and deleted, before any insert.
		file.delete();
		for (EColumn item : list) {
			Insert(item);
		}
		Helper.Debug(TAG, String.format("导入 %1$d 条", list.size()));
	}

	/**
	 * 从服务器更新栏目
	 */
	public void getRemoteData() {
		try {
			JSONArray array = new JSONArray(HttpHelper.invoke("Client", "getColumns", new ArrayList<NameValuePair>()));
			for (int i = 0; i < array.length(); i++) {
				// Rows are upserted one by one, so a parse error midway keeps the rows already
				// stored.
				Insert(new EColumn(array.getJSONObject(i)));
			}
			Helper.Debug(TAG, String.format("更新 %1$d 条", array.length()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
