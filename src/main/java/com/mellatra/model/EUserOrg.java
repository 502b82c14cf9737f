/*
 * Organisation a user belongs to, with its member discount, mapped to the UserOrg table. It is
 * built from a server JSON object or a stored row. discount is a fraction: MyOrgActivity shows
 * discount times 10 when the value lies strictly between 0 and 1.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONObject;

/**
 * 用户所属机构（折扣）
 */
@TableInfo("UserOrg")
public class EUserOrg {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public long userid;
	@FieldInfo
	public String name;
	@FieldInfo
	public float discount;
	@FieldInfo
	public Date joinTime;
	@FieldInfo
	public int status;
	@FieldInfo
	public Date lastUpdated;

	/**
	 * lastUpdated is not read from JSON and stays null on this path.
	 */
	public EUserOrg(JSONObject json) {
		userid = json.optLong("userid");
		name = json.optString("name");
		// A missing discount reads as 0, which MyOrgActivity treats as no discount.
		discount = (float) json.optDouble("discount", 0);
		joinTime = json.isNull("joinTime") ? null : TimeHelper.strToDate(json.optString("joinTime"));
		status = json.optInt("status");
	}

	public EUserOrg(Cursor c) {
		userid = c.getLong(c.getColumnIndex("userid"));
		name = c.getString(c.getColumnIndex("name"));
		discount = c.getFloat(c.getColumnIndex("discount"));
		// Both dates come from their stored millisecond counts through TimeHelper.getDate.
		joinTime = TimeHelper.getDate(c.getLong(c.getColumnIndex("joinTime")));
		status = c.getInt(c.getColumnIndex("status"));
		lastUpdated = TimeHelper.getDate(c.getLong(c.getColumnIndex("lastUpdated")));
	}
}
