/*
 * Service type row in the ServiceType table, loaded from a stored row or a server JSON object.
 * Balance has no FieldInfo and neither constructor sets it, so it stays 0 until the caller fills
 * it.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务类型
 */
@TableInfo("ServiceType")
public class EServiceType {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int TypeID;
	@FieldInfo
	public int GroupID;
	@FieldInfo(Length = 50)
	public String Name;
	@FieldInfo
	public float Price;
	@FieldInfo
	public String Intro;
	@FieldInfo
	public int SortKey;

	/**
	 * 剩余次数（来自 Service 表）
	 */
	public int Balance;

	public EServiceType(Cursor c) {
		TypeID = c.getInt(c.getColumnIndex("TypeID"));
		GroupID = c.getInt(c.getColumnIndex("GroupID"));
		Name = c.getString(c.getColumnIndex("Name"));
		Price = c.getFloat(c.getColumnIndex("Price"));
		Intro = c.getString(c.getColumnIndex("Intro"));
		SortKey = c.getInt(c.getColumnIndex("SortKey"));
	}

	public EServiceType(JSONObject json) throws JSONException {
		TypeID = JsonUtils.getInt(json, "TypeID");
		GroupID = JsonUtils.getInt(json, "GroupID");
		Name = JsonUtils.getString(json, "Name");
		Price = JsonUtils.getFloat(json, "Price");
		Intro = JsonUtils.getString(json, "Intro");
		SortKey = JsonUtils.getInt(json, "SortKey");
	}
}
