/*
 * Keeps per-order log entries in the TaskLog table of Task.db. getRemoteData asks the server for
 * one page, copies its totals into the ERequest and upserts each row by LogID. getItems pages the
 * local rows with the same ERequest fields and recomputes the totals from the local count. Every
 * database access holds the TaskLog.class lock. ERequest is both the input (TaskID, page, size,
 * order) and the output carrying RecordCount and PageCount.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskLog;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单日志（Task.db 的 TaskLog 表，由服务器 Task/getLogs 更新）
 */
public class TaskLog {
	private final String DATABASE_TABLE = "TaskLog";
	private final int TABLE_VERSION = 1;
	private Context mContext;
	private DBHelper dbHelper;

	public TaskLog(Context context) {
		mContext = context;
		dbHelper = new DBHelper(context, Task.DATABASE_NAME, null, Task.DATABASE_VERSION);
		synchronized (TaskLog.class) {
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(ETaskLog.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	public ETaskLog getItem(int LogID) {
		synchronized (TaskLog.class) {
			ETaskLog model = null;
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "] WHERE [LogID]=?",
					new String[] { String.valueOf(LogID) });
			if (c.moveToNext()) {
				model = new ETaskLog(c);
			}
			c.close();
			db.close();
			return model;
		}
	}

	/**
	 * 本地读取订单的一页日志（CurrentPage 小于等于 0 时全部），并设置 RecordCount、PageCount
	 */
	public List<ETaskLog> getItems(ERequest request) {
		synchronized (TaskLog.class) {
			String[] args = new String[] { String.valueOf(request.TaskID) };
			// LogID breaks ties, so entries sharing a Created value keep a stable order in both
			// directions.
			String Sql = "SELECT * FROM [" + DATABASE_TABLE + "] WHERE [TaskID]=? ORDER BY [Created] "
					+ (request.Ascending ? "asc" : "desc") + ",[LogID] " + (request.Ascending ? "asc" : "desc");
			// With CurrentPage 0 or less, no LIMIT is added and all logs of the task are returned.
			if (request.CurrentPage > 0) {
				Sql += " Limit " + request.PageSize + " Offset " + (request.CurrentPage - 1) * request.PageSize;
			}
			List<ETaskLog> result = new ArrayList<ETaskLog>();
			SQLiteDatabase db = dbHelper.get();
			// The count ignores paging, so RecordCount is the task's full local total. Example: 45
			// logs at PageSize 20 give PageCount 3, and CurrentPage 3 reads Offset 40, returning 5
			// rows.
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM [" + DATABASE_TABLE + "] WHERE [TaskID]=?", args);
			request.RecordCount = c.moveToNext() ? c.getInt(0) : 0;
			c.close();
			request.PageCount = (int) Math.ceil((double) request.RecordCount / request.PageSize);
			c = db.rawQuery(Sql, args);
			while (c.moveToNext()) {
				result.add(new ETaskLog(c));
			}
			c.close();
			db.close();
			return result;
		}
	}

	/**
	 * 从服务器取一页日志并保存；无回复时抛出异常
	 */
	public ERequest getRemoteData(ERequest request) throws Exception {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("TaskID", String.valueOf(request.TaskID)));
		data.add(new BasicNameValuePair("Page", String.valueOf(request.CurrentPage)));
		data.add(new BasicNameValuePair("rows", String.valueOf(request.PageSize)));
		data.add(new BasicNameValuePair("order", request.Ascending ? "asc" : "desc"));
		String tmp = HttpHelper.invoke("Task", "getLogs", true, data);
		// An empty reply is reported as a network failure with a localized message; a missing
		// total, pagecount or rows key throws JSONException instead.
		if (TextUtils.isEmpty(tmp)) {
			throw new Exception(mContext.getString(R.string.network_connection_failure));
		}
		JSONObject json = new JSONObject(tmp);
		// The server's totals overwrite the request before any row is saved, so they describe the
		// server's data, not the local table.
		request.RecordCount = json.getInt("total");
		request.PageCount = json.getInt("pagecount");
		JSONArray rows = json.getJSONArray("rows");
		synchronized (TaskLog.class) {
			for (int i = 0; i < rows.length(); i++) {
				ETaskLog model = new ETaskLog(rows.getJSONObject(i));
				// Each row is stamped with the requested TaskID so getItems finds it by task.
				model.TaskID = request.TaskID;
				SQLiteDatabase db = dbHelper.get();
				// Delete by LogID, then create, makes the save an upsert; logs absent from this
				// page are left alone.
				db.execSQL("DELETE FROM [" + DATABASE_TABLE + "] WHERE [LogID]=?", new Object[] { model.LogID });
				db.close();
				dbHelper.CreateItem(model);
			}
		}
		return request;
	}
}
