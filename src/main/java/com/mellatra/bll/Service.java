/*
 * Stores EService records in the Service table of UserInfo.db and reads them back by ServiceID, by
 * user, type and product, or as a filtered and paged list. Exists, Add, Update and both getItem
 * overloads lock on this instance's dbHelper, open the shared handle around one query and close it
 * again. Insert upserts by ServiceID through Exists followed by Update or Add. getInstance keeps a
 * single instance built on the application context.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.ERequest;
import com.mellatra.model.EService;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class Service {
	/**
	 * Used as the lock object for this instance. It is per instance, so only calls made through
	 * the same Service are serialized, which is why getInstance matters.
	 */
	public DBHelper dbHelper;
	private final String DATABASE_TABLE = "Service";
	private final String DATABASE_NAME = "UserInfo.db";
	private static String TAG = "Service";
	private final int DATABASE_VERSION = 12;
	/**
	 * Compared with the version dbHelper records for the Service table; a mismatch makes
	 * CreateTable call dbHelper.CreateTable again.
	 */
	private final int TABLE_VERSION = 1;
	private SQLiteDatabase db;
	private Context mContext;

	public Service(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}

	private static Service m_Instance;

	/**
	 * The whole method is synchronized on Service.class, so concurrent first calls still build
	 * only one instance.
	 */
	public static synchronized Service getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new Service(context.getApplicationContext());
		}
		return m_Instance;
	}

	/**
	 * Opens db but does not close it here, so after construction the handle stays open until a
	 * later query closes it. The version is recorded only when dbHelper.CreateTable returns true,
	 * and exceptions are printed and swallowed.
	 */
	public void CreateTable() {
		synchronized (dbHelper) {
			OpenDB();
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EService.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public boolean Exists(int ServiceID) {
		synchronized (dbHelper) {
			OpenDB();
			String sql = "SELECT [ServiceID] FROM " + DATABASE_TABLE;
			sql += " WHERE [ServiceID]=?";
			Helper.Debug(TAG, sql);
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ServiceID) });
			boolean flag = c.getCount() > 0;
			c.close();
			CloseDB();
			return flag;
		}
	}

	public void Add(EService model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EService model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * A null model is ignored. Otherwise it updates the row with the same ServiceID or adds a new
	 * one.
	 */
	public void Insert(EService model) {
		if (model != null) {
			if (Exists(model.ServiceID)) {
				Update(model, "", "", "");
			} else {
				Add(model);
			}
		}
	}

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
	 * Filters by TaskID only when it is positive and sorts by Created in the direction given by
	 * Ascending. Paging applies only when CurrentPage is above 0, otherwise every matching row is
	 * returned. For example, PageSize 20 and CurrentPage 2 give Limit 20 Offset 20.
	 */
	public List<EService> getItems(ERequest request) {
		List<EService> result = new ArrayList<EService>();
		String Sql = "SELECT * FROM " + DATABASE_TABLE;
		String Condition = "";

		if (request.TaskID > 0) {
			Condition = DBHelper.JoinSqlCondition(Condition, " [TaskID]=" + request.TaskID);
		}
		if (!TextUtils.isEmpty(Condition)) {
			Sql += " WHERE " + Condition;
		}
		Sql += " ORDER BY [Created] " + (request.Ascending ? "asc" : "desc");
		if (request.CurrentPage > 0) {
			Sql += " Limit " + String.valueOf(request.PageSize) + " Offset " + String.valueOf((request.CurrentPage - 1) * request.PageSize);
		}
		OpenDB();
		// PageCount comes from the RecordCount the caller supplies, not from this query, and is
		// written back into request: RecordCount 45 with PageSize 20 gives 3.
		request.PageCount = (int) Math.ceil((double) request.RecordCount / request.PageSize);
		Cursor c = db.rawQuery(Sql, null);
		while (c.moveToNext()) {
			result.add(new EService(c));
		}
		c.close();
		Helper.Debug(TAG, Sql);
		Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
		CloseDB();
		return result;
	}

	/**
	 * The loop keeps the last matching row; returns null when none matches.
	 */
	public EService getItem(long ServiceID) {
		synchronized (dbHelper) {
			EService model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE [ServiceID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ServiceID) });
			while (c.moveToNext()) {
				model = new EService(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	/**
	 * All three values are bound as parameters; when several rows match, the last one read is
	 * returned, and null when none matches.
	 */
	public EService getItem(int UserID, int ServiceType, int ProductID) {
		synchronized (dbHelper) {
			EService model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE [UserID]=? AND [ServiceType]=? AND ProductID=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID), String.valueOf(ServiceType), String.valueOf(ProductID) });
			while (c.moveToNext()) {
				model = new EService(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

}
