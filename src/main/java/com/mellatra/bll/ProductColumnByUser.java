/*
 * Gives the user side a read-only view of enabled product columns. It reads the ProductColumn
 * table in ProductColumn's database file directly and maps four of its columns into
 * EProductColumnByUser. Building the instance asks the ProductColumn singleton for its row count
 * and starts a background download when the table is empty. Every read filters on Enabled=1, sorts
 * by parent and then sort key, and runs under the ProductColumn.class lock, sharing that monitor
 * with any code synchronized on ProductColumn.class.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EProductColumnByUser;
import com.mellatra.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户端可选的产品栏目：读取 ProductColumn 表中启用的栏目
 */
public class ProductColumnByUser {
	private static ProductColumnByUser m_Instance;
	private DBHelper dbHelper;

	public ProductColumnByUser(Context context) {
		final ProductColumn pc = ProductColumn.getInstance(context);
		dbHelper = new DBHelper(context, ProductColumn.DATABASE_NAME, null, ProductColumn.DATABASE_VERSION);
		// 栏目为空（如首次下载失败）时重新下载
		if (pc.getCount() < 1) {
			// The download runs on its own thread and the constructor returns at once, so the
			// first getItems may still find no rows.
			new Thread() {
				public void run() {
					pc.getRemoteData();
				}
			}.start();
		}
	}

	public static ProductColumnByUser getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (ProductColumnByUser.class) {
				if (m_Instance == null) {
					m_Instance = new ProductColumnByUser(context.getApplicationContext());
				}
			}
		}
		return m_Instance;
	}

	/**
	 * ids 为逗号分隔的栏目ID；为空时返回全部
	 */
	public List<EProductColumnByUser> getItems(String ids) {
		List<String> args = new ArrayList<String>();
		String Condition = "";
		if (!TextUtils.isEmpty(ids)) {
			List<String> marks = new ArrayList<String>();
			// Example: "4, 9" binds ["4","9"] to AND [ColumnID] IN (?,?), which is appended after
			// the fixed Enabled=1 filter.
			for (String id : ids.split(",")) {
				marks.add("?");
				args.add(id.trim());
			}
			Condition = " AND [ColumnID] IN (" + TextUtils.join(",", marks) + ")";
		}
		return query(Condition, "", args);
	}

	/**
	 * Where 为附加的 SQL 条件（如 "parentid>0"）；Page 从 1 开始
	 */
	public List<EProductColumnByUser> getItems(int PageSize, int Page, String Where) {
		// Where is wrapped in parentheses so an OR inside it cannot escape the Enabled filter.
		// Example: PageSize 10 and Page 3 give Limit 10 Offset 20.
		return query(TextUtils.isEmpty(Where) ? "" : " AND (" + Where + ")",
				" Limit " + PageSize + " Offset " + (Page - 1) * PageSize, new ArrayList<String>());
	}

	public int getPageCount(int PageSize, String Where) {
		// Counts by loading every matching row; for example, 25 rows at PageSize 10 give ceil(2.5)
		// = 3, and no rows give 0.
		int size = query(TextUtils.isEmpty(Where) ? "" : " AND (" + Where + ")", "", new ArrayList<String>()).size();
		return (int) Math.ceil((double) size / PageSize);
	}

	private List<EProductColumnByUser> query(String Condition, String Limit, List<String> args) {
		synchronized (ProductColumn.class) {
			List<EProductColumnByUser> result = new ArrayList<EProductColumnByUser>();
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery("SELECT * FROM [ProductColumn] WHERE [Enabled]=1" + Condition
					+ " ORDER BY [ParentID] asc,[SortKey] asc" + Limit, args.toArray(new String[args.size()]));
			while (c.moveToNext()) {
				EProductColumnByUser model = new EProductColumnByUser();
				model.columnId = c.getLong(c.getColumnIndex("ColumnID"));
				model.parentID = c.getLong(c.getColumnIndex("ParentID"));
				model.name = c.getString(c.getColumnIndex("Name"));
				model.SearchLawColumnIds = c.getString(c.getColumnIndex("SearchLawColumnIds"));
				result.add(model);
			}
			c.close();
			db.close();
			return result;
		}
	}
}
