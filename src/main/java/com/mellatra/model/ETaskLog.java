/*
 * Order log entry in the TaskLog table, loaded from a stored row or a server JSON object.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单日志
 */
@TableInfo("TaskLog")
public class ETaskLog {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int LogID;
	@FieldInfo
	public int TaskID;
	@FieldInfo
	public int LogType;
	@FieldInfo
	public String Body;
	@FieldInfo
	public Date Created;

	public ETaskLog(Cursor c) {
		LogID = c.getInt(c.getColumnIndex("LogID"));
		TaskID = c.getInt(c.getColumnIndex("TaskID"));
		LogType = c.getInt(c.getColumnIndex("LogType"));
		Body = c.getString(c.getColumnIndex("Body"));
		// Read as a millisecond count, so Created is never null on this path.
		Created = new Date(c.getLong(c.getColumnIndex("Created")));
	}

	public ETaskLog(JSONObject json) throws JSONException {
		LogID = JsonUtils.getInt(json, "LogID");
		TaskID = JsonUtils.getInt(json, "TaskID");
		LogType = JsonUtils.getInt(json, "LogType");
		Body = JsonUtils.getString(json, "Body");
		// A missing or null Created stays null, whereas the Cursor constructor always builds a
		// Date.
		Created = json.isNull("Created") ? null : TimeHelper.strToDate(json.getString("Created"));
	}
}
