/*
 * Keeps a per-user list of telephone numbers in the local SQLite table UserTelephone, and has
 * DBHelper create that table from ETelephone when its stored table version is not 2. Each database
 * call made here runs while holding the DBHelper monitor, and the query methods open the shared
 * connection with OpenDB, run one statement and close it again with CloseDB. Insert(int,String)
 * handles a single number: it looks the row up, either adds it or refreshes its Updated time, then
 * trims the user's list to the three newest rows. Insert(ETelephone) and Insert(JSONArray) merge
 * incoming records, matching first on TelID and then on user plus number.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.ETelephone;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

//用户电话本
public class UserTelephone {
	private final String DATABASE_TABLE = "UserTelephone";
	private final String DATABASE_NAME = "UserInfo.db";
	/**
	 * Stored per table by DBHelper; changing this value makes the constructor call CreateTable
	 * again on its next run.
	 */
	private final int TABLE_VERSION = 2;
	public DBHelper dbHelper;
	private SQLiteDatabase db;
	private Context mContext = null;

	public UserTelephone(Context context) {
		mContext = context;
		// The 12 is DBHelper's own database version argument, separate from TABLE_VERSION.
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, 12);
		CreateTable();
	}

	public void CreateTable() {
		synchronized (dbHelper) {
			try {
				// The version is written only after CreateTable reports success, so a failed
				// creation is tried again on the next construction.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(ETelephone.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				// Failures are only printed, so the object is still constructed even if the table
				// could not be created.
				e.printStackTrace();
			}
		}
	}

	public void OpenDB() {
		// Reuses the connection while it is open; callers pair this with CloseDB inside the same
		// synchronized block.
		if (db == null || (!db.isOpen()))
			db = dbHelper.get();
	}

	public void CloseDB() {
		if (db != null && db.isOpen())
			db.close();
	}

	public void Add(ETelephone model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(ETelephone model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * 根据TelID判断电话记录是否存在
	 * 
	 * @param TelID
	 */
	public boolean Exists(int TelID) {
		boolean flag = false;
		synchronized (dbHelper) {
			OpenDB();
			String sql = "SELECT [TelID] FROM " + DATABASE_TABLE
					+ " WHERE [TelID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(TelID) });
			if (c.getCount() > 0)
				flag = true;
			c.close();
			CloseDB();
		}
		return flag;
	}

	public boolean Exists(int UserID, String Telephone) {
		boolean flag = false;
		synchronized (dbHelper) {
			OpenDB();
			String sql = "SELECT [TelID] FROM " + DATABASE_TABLE
					+ " WHERE [UserID]=? AND [Telephone]=?";
			Cursor c = db.rawQuery(sql,
					new String[] { String.valueOf(UserID), Telephone });
			if (c.getCount() > 0)
				flag = true;
			c.close();
			CloseDB();
		}
		return flag;
	}

	public void Insert(int UserID, String Telephone) {
		ETelephone item = getItem(UserID, Telephone);
		if (item == null) {
			item = new ETelephone();
			item.Updated = TimeHelper.getDate();
			item.UserID = UserID;
			item.Telephone = Telephone;
			// Math.random() is below 1, so the cast gives an ID from 0 to 99,999,998.
			item.TelID = (int) (9.9999999e7 * Math.random());
			Add(item);
		} else {
			item.Updated = TimeHelper.getDate();
			// For an existing row only the Updated column is written back.
			Update(item, "", "Updated", "");
		}
		// After every add or refresh, only the three most recently updated rows for this user are
		// kept.
		ClearItem(UserID, 3);
	}
	public void ClearItem(int UserID, int Reserve) {
		// Example: with Reserve 3 and five rows for the user, the subquery picks the three newest
		// TelIDs and the DELETE removes the other two; Reserve is an int joined into the SQL text.
		String Sql = "DELETE FROM [UserTelephone] WHERE [UserID]=? AND TelID Not IN(Select TelID From [UserTelephone] WHERE [UserID]=? ORDER BY Updated DESC LIMIT "
				+ Reserve + " )";
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL(Sql, new String[] { String.valueOf(UserID),
					String.valueOf(UserID) });
			CloseDB();
		}
	}
	public void Insert(ETelephone model) {
		// Records without a positive TelID are skipped.
		if (model.TelID < 1) {
			return;
		}
		// A TelID match takes priority; failing that, a row with the same user and number is
		// updated through a condition string in which single quotes are doubled.
		if (Exists(model.TelID)) {
			Update(model, "", "", "");
		} else if (Exists(model.UserID, model.Telephone)) {
			// 转义单引号，避免拼接进条件语句时出错
			Update(model, String.format("UserID=%1$d AND Telephone='%2$s'",
					model.UserID, model.Telephone.replace("'", "''")), "", "");
		} else
			Add(model);
	}

	/**
	 * 批量添加电话本
	 * 
	 * @param array
	 */
	public void Insert(JSONArray array) {
		// A null array does nothing; an element that fails to parse is printed and skipped, and
		// the remaining elements still load.
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					Insert(new ETelephone(array.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取本地电话本
	 * 
	 * @param UserID
	 * @return
	 */
	public List<ETelephone> getItems(int UserID) {
		List<ETelephone> list = null;
		synchronized (dbHelper) {
			OpenDB();
			list = new ArrayList<ETelephone>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE UserID="
					+ UserID;
			// Rows come back newest first; UserID is an int, so joining it into the SQL text keeps
			// the statement well formed.
			Sql += "  Order By Updated desc";
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new ETelephone(c));
			}
			c.close();
			CloseDB();
		}
		return list;
	}

	/**
	 * 根据UserID 和 Telephone 获取单个电话
	 * 
	 * @param UserID
	 * @param Telephone
	 * @return
	 */
	public ETelephone getItem(int UserID, String Telephone) {
		ETelephone model = null;
		synchronized (dbHelper) {
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [UserID]=? AND [Telephone]=?";
			Cursor c = db.rawQuery(Sql,
					new String[] { String.valueOf(UserID), Telephone });
			// If several rows match, the last one read is returned; null when none match.
			while (c.moveToNext()) {
				model = new ETelephone(c);
			}
			c.close();
			CloseDB();
		}
		return model;
	}

	/**
	 * 根据TelID获取单个电话
	 * 
	 * @param TelID
	 * @return
	 */
	public ETelephone getItem(int TelID) {
		ETelephone model = null;
		synchronized (dbHelper) {
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [TelID]=?";
			Cursor c = db
					.rawQuery(Sql, new String[] { String.valueOf(TelID) });
			while (c.moveToNext()) {
				model = new ETelephone(c);
			}
			c.close();
			CloseDB();
		}
		return model;
	}

}
