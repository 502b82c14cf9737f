/*
 * Membership of a user in an organisation, mapped to the UserOrgUsers table and built from a
 * stored row or a server JSON object. No field is marked as primary key.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONObject;

/**
 * 机构成员；status 位 4 有效，0x10 删除
 */
@TableInfo("UserOrgUsers")
public class EUserOrgUser {
	@FieldInfo
	public long id;
	@FieldInfo
	public long userid;
	@FieldInfo
	public long orgid;
	@FieldInfo
	public int userRole;
	@FieldInfo(Length = 10)
	public String alif;
	@FieldInfo
	public Date joinTime;
	@FieldInfo
	public int status;

	public EUserOrgUser() {
	}

	public EUserOrgUser(Cursor c) {
		id = c.getLong(c.getColumnIndex("id"));
		userid = c.getLong(c.getColumnIndex("userid"));
		orgid = c.getLong(c.getColumnIndex("orgid"));
		userRole = c.getInt(c.getColumnIndex("userRole"));
		alif = c.getString(c.getColumnIndex("alif"));
		joinTime = TimeHelper.getDate(c.getLong(c.getColumnIndex("joinTime")));
		status = c.getInt(c.getColumnIndex("status"));
	}

	public EUserOrgUser(JSONObject json) {
		id = json.optLong("id");
		userid = json.optLong("userid");
		orgid = json.optLong("orgid");
		userRole = json.optInt("userRole");
		// A missing or null alif becomes an empty string.
		alif = json.isNull("alif") ? "" : json.optString("alif");
		// A missing or null joinTime stays null. MyOrgActivity checks for that before printing a
		// join date.
		joinTime = json.isNull("joinTime") ? null : TimeHelper.strToDate(json.optString("joinTime"));
		status = json.optInt("status");
	}
}
