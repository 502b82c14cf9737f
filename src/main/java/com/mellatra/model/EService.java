/*
 * Purchased service row in the Service table with its remaining Balance, loaded from a stored row
 * or a server JSON object.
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
 * 用户已购服务（剩余次数）
 */
@TableInfo("Service")
public class EService {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int ServiceID;
	@FieldInfo
	public int UserID;
	@FieldInfo
	public int TaskID;
	@FieldInfo
	public int ServiceType;
	@FieldInfo
	public int ProductID;
	@FieldInfo
	public int Balance;
	@FieldInfo
	public Date Created;

	public EService(Cursor c) {
		ServiceID = c.getInt(c.getColumnIndex("ServiceID"));
		UserID = c.getInt(c.getColumnIndex("UserID"));
		TaskID = c.getInt(c.getColumnIndex("TaskID"));
		ServiceType = c.getInt(c.getColumnIndex("ServiceType"));
		ProductID = c.getInt(c.getColumnIndex("ProductID"));
		Balance = c.getInt(c.getColumnIndex("Balance"));
		// The stored column is read as a millisecond count, so this Date is never null.
		Created = new Date(c.getLong(c.getColumnIndex("Created")));
	}

	public EService(JSONObject json) throws JSONException {
		ServiceID = JsonUtils.getInt(json, "ServiceID");
		UserID = JsonUtils.getInt(json, "UserID");
		TaskID = JsonUtils.getInt(json, "TaskID");
		ServiceType = JsonUtils.getInt(json, "ServiceType");
		ProductID = JsonUtils.getInt(json, "ProductID");
		Balance = JsonUtils.getInt(json, "Balance");
		// Unlike the Cursor path, a missing or null Created stays null here.
		Created = json.isNull("Created") ? null : TimeHelper.strToDate(json.getString("Created"));
	}
}
