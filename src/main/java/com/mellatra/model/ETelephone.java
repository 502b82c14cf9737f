/*
 * Saved phone number for a user, mapped to the UserTelephone table and loaded from a stored row or
 * a server JSON object.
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
 * 用户常用联系电话
 */
@TableInfo("UserTelephone")
public class ETelephone {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int TelID;
	@FieldInfo
	public int UserID;
	@FieldInfo(Length = 20)
	public String Telephone;
	@FieldInfo
	public Date Updated;

	public ETelephone() {
	}

	public ETelephone(Cursor c) {
		TelID = c.getInt(c.getColumnIndex("TelID"));
		UserID = c.getInt(c.getColumnIndex("UserID"));
		Telephone = c.getString(c.getColumnIndex("Telephone"));
		Updated = new Date(c.getLong(c.getColumnIndex("Updated")));
	}

	public ETelephone(JSONObject json) throws JSONException {
		TelID = JsonUtils.getInt(json, "TelID");
		UserID = JsonUtils.getInt(json, "UserID");
		Telephone = JsonUtils.getString(json, "Telephone");
		// A missing or null Updated stays null here. The Cursor path always builds a Date from the
		// stored millisecond count.
		Updated = json.isNull("Updated") ? null : TimeHelper.strToDate(json.getString("Updated"));
	}
}
